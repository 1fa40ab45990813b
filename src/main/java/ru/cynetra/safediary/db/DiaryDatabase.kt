/*
 * Declares the Room database over the diary tables at schema version 6 and exposes DiaryDao. The
 * companion holds one migration per version step from 1 to 6, and Room chains them. A version 2
 * database therefore runs 2_3, 3_4, 4_5 and 5_6 in that order, each logging its step. instance
 * builds the database lazily on first access from the application context and shares it
 * afterwards.
 */
package ru.cynetra.safediary.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.log

/**
 * Adding an entity or column needs a higher version and a matching entry in migrations. Room fails
 * to open an older database when no chain of migrations reaches the new version.
 */
@TypeConverters(Converter::class)
@Database(entities = [DiaryEntryBase::class, DiaryEntryText::class, DiaryAttachment::class, Tag::class, EntryToBeDeleted::class, User::class, SavedQuery::class, DiaryLocation::class], version = 6, exportSchema = true)
abstract class DiaryDatabase : RoomDatabase() {

    abstract fun diaryDao(): DiaryDao

    companion object {

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get NULL, since the column has no default.
                database.execSQL("ALTER TABLE diary_entries ADD COLUMN background INTEGER")
                printMessage(this)
            }
        }


        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {

                // NOT NULL columns need a default so existing rows can be filled; those rows get
                // -1.
                database.execSQL("ALTER TABLE diary_entries ADD COLUMN fontSize INTEGER NOT NULL DEFAULT -1")
                database.execSQL("ALTER TABLE diary_entries ADD COLUMN fontId INTEGER NOT NULL DEFAULT -1")
                printMessage(this)
            }
        }


        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // This SQL must match the DiaryLocation entity, since Room checks the migrated
                // tables against its entities when opening.
                database.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`id` INTEGER, `ownerId` INTEGER NOT NULL, `name` TEXT NOT NULL, `mapMode` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `zoom` REAL NOT NULL, `tilt` REAL NOT NULL, `bearing` REAL NOT NULL, `camera` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_locations_ownerId` ON `locations` (`ownerId`)")
                printMessage(this)
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing entries start unpinned.
                database.execSQL("ALTER TABLE diary_entries ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
                printMessage(this)
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing attachments get draft 0.
                database.execSQL("ALTER TABLE attachments ADD COLUMN draft INTEGER NOT NULL DEFAULT 0")
                printMessage(this)
            }
        }

        private fun printMessage(m : Migration )
        {
            log.i("DB has been upgraded from ${m.startVersion} to ${m.endVersion}", print = true, tag = "DiaryDatabase")
        }

        val migrations = arrayOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)

        /**
         * allowMainThreadQueries lets the DAO's synchronous methods run on the main thread without
         * Room's thread check throwing.
         */
        val instance by lazy {
            Room.databaseBuilder(Application.instance, DiaryDatabase::class.java, "diary_database")
                    .allowMainThreadQueries()
                    .addMigrations(*migrations)
                    .build()
        }

    }


}
