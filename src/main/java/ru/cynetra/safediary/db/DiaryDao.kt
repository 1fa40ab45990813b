/*
 * Stores diary entries split across a base row in diary_entries and a text row in
 * diary_entries_text, both keyed by the same id, with attachments and locations linked to an entry
 * by ownerId. Writes go through add and removeEntryWithAttachments. These keep each tag's number
 * in the tags table in step with the tags of saved entries, and removal can queue cloud deletions
 * in entries_to_delete. Id 0 is a draft row whose originalId names the entry it edits, so removing
 * or pinning that entry also touches row 0. The single users row holds sync state that the clear,
 * backup and restore methods reset.
 */
package ru.cynetra.safediary.db

import android.os.SystemClock
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.sqlite.db.SupportSQLiteQuery
import java.io.File
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.fragments.models.EntriesStat
import ru.cynetra.safediary.fragments.models.MoodStat
import ru.cynetra.safediary.log

@Dao
abstract class DiaryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun _internal_add(entry: DiaryEntryBase) : Long
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun _internal_add(entry: DiaryEntryText) : Long

    /**
     * Saves an entry with its text row and locations, and returns the base row's id. For an
     * existing id (not null, not 0) the tags of the stored text row are decremented first, then
     * the new tags are incremented. So for old tags [a, b] and new [b, c], a drops by one, b ends
     * unchanged and c rises by one or is created with number 1. The draft id 0 skips both tag
     * steps, so draft tags are never counted. The method opens no transaction itself;
     * saveEntryAndAttachments and saveEntryAndAttachmentsSync call it inside one.
     */
    fun add(entry: DiaryEntry): Long {
        if (entry.id != null && entry.id != 0L ) {
            val prevText = getDiaryEntryText(entry.id!!)
            if ( prevText != null ) {
                prevText.tags.forEach {
                    val tag =  getTagByName(it)
                    if (tag != null) {
                        // A count is not floored, and a tag reaching 0 keeps its row.
                        tag.number--
                        add(tag)
                    } else {
                        log.w("Entry ${entry.id} has tag [***] but can't find it in tag table ", print = true)
                    }
                }
            } else {
                log.w("Can't find entry ${entry.id}.", print = true)
            }
        }

        // update tags
        if (entry.id == null || entry.id != 0L) {
            entry.tags.forEach {
                // An unknown tag starts at 0 and is stored as a new row with number 1 after the
                // increment below.
                val tag = getTagByName(it) ?: Tag(null, it, 0)
                tag.number++
                add(tag)
            }
        }

        // REPLACE keeps the given id for an existing entry. The returned id keys the text row and
        // the locations below.
        val id = _internal_add(entry)


        val textEntry = DiaryEntryText(id, entry.text, entry.tags)

        // update locations
        entry.locations.forEach { it.ownerId = id }

        // Old locations are deleted first because addLocations aborts on a primary-key conflict,
        // and re-saved locations that still carry their ids would make that insert fail.
        removeLocations(id)
        addLocations(entry.locations)

        // The text row gets the same id so the JOIN in the read queries pairs it with the base
        // row.
        _internal_add(textEntry)

        return id
    }


    @Insert( onConflict = OnConflictStrategy.ABORT)
    abstract fun addLocations(locations : List<DiaryLocation> )

    @Query("DELETE FROM locations WHERE ownerId = :id")
    abstract fun removeLocations( id: Long)

    @Query("DELETE from diary_entries where id = :id")
    abstract fun removeEntryBase(id: Long)

    @Query("DELETE from diary_entries_text where id = :id")
    abstract fun removeEntryText(id: Long)

    @Query("DELETE from attachments where ownerId = :id")
    abstract fun removeAttachments(id: Long )

    @Query("DELETE from diary_entries")
    abstract fun _clearDiaryEntries(  )
    @Query("DELETE from diary_entries_text")
    abstract fun _clearDiaryEntriesText()
    @Query("DELETE from tags")
    abstract fun _clearTags()
    @Query("DELETE from attachments")
    abstract fun _clearAttachments()
    @Query("DELETE from entries_to_delete")
    abstract fun _clearEntriesToBeDeleted()
    @Query("DELETE from locations")
    abstract fun _clearLocations()

    /**
     * Empties the six entry-related tables. With removeUser the user row is deleted. Otherwise the
     * user row is kept and only its page token and first-sync flag are reset; this needs the row
     * to exist, since savePageToken and setFirstSyncDone only log when it is missing.
     */
    fun clearAll( removeUser: Boolean = false) {
        _clearDiaryEntries()
        _clearDiaryEntriesText()
        _clearTags()
        _clearAttachments()
        _clearEntriesToBeDeleted()
        _clearLocations()

        if (removeUser) {
            deleteUser()
        } else {
            // reset syncStateToken
            savePageToken("")
            setFirstSyncDone(false)
        }
    }

    /**
     * Deletes an entry with its text, attachments and locations. The entry is read first because
     * its tags and fileId are needed after its rows are gone. removeFiles deletes the attachment
     * files from disk and gathers their cloud fileIds. removeFromCloud then queues an
     * EntryToBeDeleted holding the entry's fileId and those ids, so with removeFiles false the
     * queued list is empty. If the draft edits this entry, the draft rows under id 0 are removed
     * as well.
     */
    fun removeEntryWithAttachments(id: Long, removeFiles: Boolean = true, removeFromCloud: Boolean = true) {

        val entry = getDiaryEntry(id)

        // update tags
        if (id != 0L) {
            Application.logEvent("diary_remove_entry", bundleOf("id" to id))

            if (entry != null) {
                entry.tags.forEach {
                    val tag = getTagByName(it)
                    if (tag != null) {
                        tag.number--
                        add(tag)
                    } else {
                        log.w("Entry $id has tag [***] but can't find it in tag table ", print = true)
                    }
                }
            } else {
                log.w("Can't delete entry $id. (not found)", print = true)
            }
        }

        val fileIds = ArrayList<String>()
        if (removeFiles) {
            getAttachments(id).forEach {
                // A failed file delete is only logged, and the row removal below still goes ahead.
                if (!File(it.path).delete()) {
                    log.e("Can't delete file ${it.path} EntryId: $id fileId: ${it.fileId}", print = true)
                } else {
                    log.v("File was removed ${it.path} EntryId: $id fileId: ${it.fileId}")
                }
                it.fileId?.let { fileId -> fileIds.add(fileId) }
            }
        }

        // An entry that has no fileId queues nothing for the cloud.
        if (removeFromCloud && entry != null && entry.fileId != null) {
            add(EntryToBeDeleted(entry.fileId!!, fileIds))
        }

        val draftId = getDraft()
        // getDraft yields the draft's originalId, so this matches only when the draft edits this
        // entry.
        if (draftId != null && id == draftId) {
            log.d("Draft entry found. (originalId = $id). Let's remove it (removeFiles = $removeFiles)", print = true)
            if (removeFiles) {
                getAttachments(0).forEach {
                    if (!File(it.path).delete()) {
                        log.e("[draft] Can't delete file ${it.path} EntryId: $id fileId: ${it.fileId}", print = true)
                    } else {
                        log.v("[draft] File was removed ${it.path} EntryId: $id fileId: ${it.fileId}")
                    }
                }
            }

            // The draft's own rows live under id 0, not under the id of the entry it edits.
            removeEntryBase(0)
            removeEntryText(0)
            removeAttachments(0)
            removeLocations(0)
        }

        removeEntryBase(id)
        removeEntryText(id)
        removeAttachments(id)
        removeLocations(id)
    }

    /**
     * Finds the local entry by its cloud fileId and removes it with its files, without queuing a
     * cloud deletion. An unknown fileId does nothing.
     */
    fun removeEntryWithAttachments(fileId: String) {
        val entryBase = getDiaryEntryBase(fileId)
        if (entryBase != null ) {
            removeEntryWithAttachments(entryBase.id!!, true, false)
        }
    }

    /**
     * Uses the default flags, so files are deleted and a cloud deletion is queued for each entry
     * that has a fileId.
     */
    fun removeEntriesWithAttachments(ids: LongArray) {
        ids.forEach {
            removeEntryWithAttachments(it)
        }
    }

    /**
     * Pinned entries sort before the rest, and each group is newest first.
     */
    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d JOIN diary_entries_text t ON d.id = t.id ORDER BY pinned DESC, date DESC")
    abstract fun getAll() : DataSource.Factory<Int, DiaryEntry>

    /**
     * The pattern needs a | on both sides of the tag in the stored tags string, so searching for
     * work does not match homework.
     */
    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE (t.tags like '%|' || :tag || '|%') ORDER BY pinned DESC, date DESC" )
    abstract fun searchTag(tag: String) : DataSource.Factory<Int, DiaryEntry>

    /**
     * Substring match anywhere in the entry text.
     */
    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE (t.text like '%' || :txt || '%') ORDER BY pinned DESC, date DESC" )
    abstract fun searchText(txt: String) : DataSource.Factory<Int, DiaryEntry>

    /**
     * Matches the condition either as a whole tag or as a substring of the text.
     */
    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE (t.tags like '%|' || :condition || '|%' OR t.text like '%' || :condition || '%') ORDER BY pinned DESC, date DESC" )
    abstract fun searchTagAndText(condition : String) : DataSource.Factory<Int, DiaryEntry>

    /**
     * Readies the database to be copied as a backup. Attachment paths lose the filesPath part,
     * every entry is marked unsynced, and the user row and the deletion queue are dropped.
     * prepareDbForRestore undoes the path change: root/a.jpg with filesPath root/ becomes a.jpg
     * here and root/a.jpg again after restore.
     */
    fun prepareDbForCopy(filesPath: String) {
        _prepareAttachmentsTableForBackup(filesPath)
        _prepareEntriesTableForBackup(filesPath)
        deleteUser()
        _clearEntriesToBeDeleted()
    }

    // prepare attachments table for backup
    @Query( "UPDATE attachments SET path = REPLACE(path, :filesPath, '')" )
    abstract fun _prepareAttachmentsTableForBackup(filesPath: String)

    /**
     * The filesPath condition is true for any non-null argument, so every row gets sync 0.
     */
    @Query("UPDATE diary_entries SET sync=0 WHERE :filesPath IS NOT NULL")
    abstract fun _prepareEntriesTableForBackup(filesPath: String)

    /**
     * Prepends filesPath to every attachment path and marks all entries unsynced. Run it once per
     * restored database, since a second call would prepend the prefix again.
     */
    fun prepareDbForRestore(filesPath: String) {
        _prepareAttachmentsTableForRestore(filesPath)
        _prepareEntriesTableForRestore(filesPath)
    }


    // prepare attachments table for restore
    @Query( "UPDATE attachments SET path = :filesPath || path" )
    abstract fun _prepareAttachmentsTableForRestore(filesPath: String)

    /**
     * The same always-true filter as the backup step, so every entry is marked unsynced.
     */
    @Query("UPDATE diary_entries SET sync=0 WHERE :filesPath IS NOT NULL")
    abstract fun _prepareEntriesTableForRestore(filesPath: String)


    /**
     * Looks up a base row by its cloud fileId, or null when none matches.
     */
    @Query("SELECT * FROM diary_entries WHERE fileId = :fileId" )
    abstract fun getDiaryEntryBase(fileId: String) : DiaryEntryBase?

    @Query("SELECT id, text, tags FROM diary_entries_text WHERE id = :id" )
    abstract fun getDiaryEntryText(id: Long) : DiaryEntryText?

    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d JOIN diary_entries_text t ON d.id = t.id WHERE d.id = :id" )
    abstract fun getDiaryEntry(id: Long) : DiaryEntry?

    @Query("SELECT * FROM entries_to_delete")
    abstract fun getEntriesToBeDeleted(): List<EntryToBeDeleted>

    /**
     * Number of queued cloud deletions, observed live.
     */
    @Query("SELECT count(*) FROM entries_to_delete")
    abstract fun getEntriesToBeDeletedLive(): LiveData<Int>

    @Query("SELECT id FROM diary_entries")
    abstract fun getAllEntryIds(): List<Long>

    @Query("SELECT id FROM diary_entries WHERE sync = 1")
    abstract fun _getAllUploadedEntryIds(): List<Long>

    /**
     * Removes the local copies of all entries with sync = 1, deleting their files but queuing no
     * cloud deletion. The time taken is measured with the monotonic elapsedRealtime clock.
     */
    fun removeAllSyncedEntries() {
        val allUploadedIds = _getAllUploadedEntryIds()
        log.d("Removing entries (${allUploadedIds.size}) successfully uploaded to the cloud")

        val time = SystemClock.elapsedRealtime()
        allUploadedIds.forEach {
            removeEntryWithAttachments(it, true, false)
        }
        log.d("Entries removed for ${SystemClock.elapsedRealtime() - time} msec")
    }



    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d JOIN diary_entries_text t ON d.id = t.id WHERE d.id = :id" )
    abstract fun getWithAttachments(id: Long) : DiaryEntryWithAttachments

    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d JOIN diary_entries_text t ON d.id = t.id WHERE d.id = :id" )
    abstract fun getWithAttachmentsLiveData(id: Long) : LiveData<DiaryEntryWithAttachments>

    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d JOIN diary_entries_text t ON d.id = t.id WHERE fileId = :fileId" )
    abstract fun getWithAttachmentsByFileId(fileId: String) : DiaryEntryWithAttachments?

    @Transaction
    open fun saveEntryAndAttachments(entry: DiaryEntry, attachments: List<DiaryAttachment> ) {
        // entry.id must be non-null here. Attachments are re-keyed by entry.id, not by the id add
        // returns, and the given list replaces that id's old attachment rows.
        add(entry)
        removeAttachments(entry.id!!)
        add(attachments)
    }

    // add attachments for a new entry and updates 'ownerId' for each attachment
    // removes previous entry if 'removeOriginal' set to true
    @Transaction
    open fun saveEntryAndAttachmentsSync(entry: DiaryEntry, attachments: List<DiaryAttachment>, removeOriginal: Boolean = false ) {
        // Removing first keeps the files and the cloud copy and decrements the old tags. add then
        // finds no previous text, only logs, and counts the new tags afresh.
        if (removeOriginal) {
            removeEntryWithAttachments(entry.id!!, false, false)
        }
        val id = add(entry)
        // Attachments take the id add returned, which for a null entry id is the newly assigned
        // one.
        attachments.forEach { it.ownerId = id }
        add(attachments)
    }

    /**
     * ABORT makes an attachment whose id already exists throw, so callers remove the owner's old
     * attachments before re-adding them.
     */
    @Insert( onConflict = OnConflictStrategy.ABORT)
    abstract fun add(attachments : List<DiaryAttachment>)
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun add(entry : EntryToBeDeleted)

    @Delete
    abstract fun delete(entry: EntryToBeDeleted)

    @Query("SELECT * FROM attachments WHERE ownerId = :ownerId")
    abstract fun getAttachments(ownerId: Long) : List<DiaryAttachment>

    @Query("SELECT * FROM attachments WHERE fileId = :fileId")
    abstract fun getAttachment(fileId: String) : DiaryAttachment?

    @Query("SELECT count(*) FROM attachments")
    abstract fun getAttachementsCount(): Int

    /**
     * REPLACE acts as an upsert by primary key and serves both new tags and count changes.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun add(tag : Tag)

    // get by name
    @Query("SELECT id, tag, number FROM tags WHERE tag = :name")
    abstract fun getTagByName(name: String) : Tag?

    @Query("SELECT id, tag, number FROM tags ORDER BY tag ASC")
    abstract fun getTags(): List<Tag>

    @Query("SELECT id, tag, number FROM tags ORDER BY tag ASC")
    abstract fun getTagsLive(): LiveData<MutableList<Tag>>

    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d JOIN diary_entries_text t ON d.id = t.id WHERE sync == 0")
    abstract fun getNotSyncedEntries(): List<DiaryEntryWithAttachments>

    @Query("SELECT COUNT() FROM diary_entries WHERE sync == 0")
    abstract fun getNotSyncedEntriesNumber(): Int

    @Query("SELECT COUNT() FROM diary_entries WHERE sync == 0")
    abstract fun getNotSyncedEntriesNumberLive(): LiveData<Int>

    @Query("UPDATE diary_entries SET fileId = :fileId WHERE id = :id")
    abstract fun setEntryFileId(id: Long, fileId: String)

    @Query("UPDATE attachments SET fileId = :fileId WHERE id = :id")
    abstract fun setAttachmentFileId(id: Long, fileId: String)

    @Query("UPDATE diary_entries SET sync = 1 WHERE id = :id")
    abstract fun setEntrySynced(id: Long)

    /**
     * Marks the entry synced only while its syncVersion still equals version; a row with any other
     * syncVersion is left unchanged.
     */
    @Query("UPDATE diary_entries SET sync = 1 WHERE fileId = :fileId AND syncVersion = :version")
    abstract fun setEntrySynced(fileId: String, version: Long)

    /**
     * Newest entries first with the draft excluded; ties on date go to the higher id.
     */
    @Query("SELECT id FROM diary_entries WHERE id != 0 ORDER BY date DESC, id DESC LIMIT :count ")
    abstract fun getFirstEntryIds(count:Int): List<Long>

    /**
     * Removes the count entries listed by getFirstEntryIds, deleting their files and queuing cloud
     * deletions.
     */
    fun deleteFirst(count: Int) {
        getFirstEntryIds(count).forEach {
            removeEntryWithAttachments(it)
        }
    }

    /**
     * Only one user row is read, whichever SQLite returns first.
     */
    @Query("SELECT * from users LIMIT 1")
    abstract fun getUser(): User?
    @Query("SELECT * from users LIMIT 1")
    abstract fun getUserLiveData(): LiveData<User>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveUser(user: User)

    @Query("DELETE FROM users")
    abstract fun deleteUser()

    /**
     * Read-modify-write of the single user row. With no user it only logs and stores nothing.
     */
    fun savePageToken(pageToken: String) {
        val user = getUser()
        if ( user != null ) {
            user.pageToken = pageToken
            saveUser(user)
        } else {
            log.w("Can't save pageToken. User is null!", true)
        }
    }

    /**
     * Same pattern as savePageToken; the default true marks the first sync as complete.
     */
    fun setFirstSyncDone(isDone:Boolean = true) {
        val user = getUser()
        if ( user != null ) {
            user.firstSyncDone = isDone
            saveUser(user)
        } else {
            log.w("Can't setFirstSyncDone(). User is null!", true)
        }
    }

    fun setLastSyncTime(time: Long) {
        val user = getUser()
        if (user != null) {
            user.lastSyncTime = time
            saveUser(user)
        } else {
            log.e("Can't set last sync time. User is null!", true)
        }
    }

    // get all entries grouped by month+year
    @Query("SELECT strftime('%m%Y',date / 1000, 'unixepoch') dateMonthYear, COUNT(*) sum, strftime('%m-%Y',date / 1000, 'unixepoch') monthAndYear FROM diary_entries WHERE diary_entries.date BETWEEN :beginDate AND :endDate GROUP BY dateMonthYear ORDER BY dateMonthYear DESC")
    abstract fun getEntriesStat(beginDate: Long, endDate: Long) : LiveData<List<EntriesStat>>

    /**
     * Both bounds are exclusive and the draft is left out. getEntriesStat differs: its BETWEEN
     * includes both ends and its rows may include the draft.
     */
    @Query("SELECT mood, date FROM diary_entries d WHERE d.date > :startDate AND d.date < :endDate AND id != 0 ORDER BY date DESC")
    abstract fun getForMonth( startDate: Long, endDate: Long ) : LiveData<List<DiaryEntryDateAndMood>>

    /**
     * A synchronous count that includes the draft row; getEntriesCount is the LiveData form.
     */
    @Query("SELECT count(*) FROM diary_entries;")
    abstract fun _getEntriesCount() : Int

    /**
     * Counts entries per mood, one row for each mood in use. The draft (id 0) is not counted.
     */
    @Query("SELECT count(*) count, mood FROM diary_entries WHERE id != 0 GROUP BY mood")
    abstract fun getMoodStat() : LiveData<List<MoodStat>>

    // =============== next/prev entry ======================

    @Query("SELECT id FROM diary_entries d WHERE id != 0 AND d.date > :beginDate AND d.date < :endDate AND date > (SELECT date from diary_entries WHERE id = :id) ORDER BY date, id LIMIT 1")
    abstract fun getNextEntryId(id: Long, beginDate: Long, endDate: Long): LiveData<Long>

    /**
     * The previous entry is the latest one dated strictly before the given entry, inside the
     * exclusive range. Entries sharing its exact date are skipped, and among several at the
     * previous date the highest id wins. The next-entry queries mirror this in ascending order.
     */
    @Query("SELECT id FROM diary_entries d WHERE id != 0 AND d.date > :beginDate AND d.date < :endDate AND date < (SELECT date from diary_entries WHERE id = :id) ORDER BY date DESC, id DESC LIMIT 1")
    abstract fun getPreviousEntryId(id: Long, beginDate: Long, endDate: Long): LiveData<Long>

    /**
     * Same stepping without a date range.
     */
    @Query("SELECT id FROM diary_entries d WHERE id != 0 AND date > (SELECT date from diary_entries WHERE id = :id) ORDER BY date, id LIMIT 1")
    abstract fun getNextEntryId(id: Long): LiveData<Long>

    @Query("SELECT id FROM diary_entries d WHERE id != 0 AND date < (SELECT date from diary_entries WHERE id = :id) ORDER BY date DESC, id DESC LIMIT 1")
    abstract fun getPreviousEntryId(id: Long): LiveData<Long>


    /**
     * Search-aware stepping: the neighbour must also contain the text, and no date range applies.
     */
    @Query("SELECT d.id FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE d.date < (SELECT date from diary_entries WHERE id = :id) AND " +
            "(t.text like '%' || :text || '%' ) " +
            "ORDER BY date DESC, d.id DESC LIMIT 1")
    abstract fun getPreviousEntryIdSearchText(id: Long, text:String): LiveData<Long>


    @Query("SELECT d.id FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE d.date > (SELECT date from diary_entries WHERE id = :id) AND " +
            "(t.text like '%' || :text || '%' ) " +
            "ORDER BY date LIMIT 1")
    abstract fun getNextEntryIdSearchText(id: Long, text:String): LiveData<Long>


    /**
     * Tag stepping uses the same |tag| pattern as searchTag.
     */
    @Query("SELECT d.id FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE d.date < (SELECT date from diary_entries WHERE id = :id) AND " +
            "(t.tags like '%|' || :tag || '|%') " +
            "ORDER BY date DESC, d.id DESC LIMIT 1")
    abstract fun getPreviousEntryIdSearchTag(id: Long, tag:String): LiveData<Long>

    @Query("SELECT d.id FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE d.date > (SELECT date from diary_entries WHERE id = :id) AND " +
            "(t.tags like '%|' || :tag || '|%' ) " +
            "ORDER BY date LIMIT 1")
    abstract fun getNextEntryIdSearchTag(id: Long, tag:String): LiveData<Long>

    /**
     * The neighbour may match the condition as a tag or as text, as in searchTagAndText.
     */
    @Query("SELECT d.id FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE d.date < (SELECT date from diary_entries WHERE id = :id) AND " +
            "(t.tags like '%|' || :condition || '|%' OR t.text like '%' || :condition || '%') " +
            "ORDER BY date DESC, d.id DESC LIMIT 1")
    abstract fun getPreviousEntryIdSearchTagAndText(id: Long, condition : String) : LiveData<Long>

    @Query("SELECT d.id FROM diary_entries d " +
            "LEFT JOIN diary_entries_text t on d.id = t.id " +
            "WHERE d.date > (SELECT date from diary_entries WHERE id = :id) AND " +
            "(t.tags like '%|' || :condition || '|%' OR t.text like '%' || :condition || '%') " +
            "ORDER BY date LIMIT 1")
    abstract fun getNextEntryIdSearchTagAndText(id: Long, condition : String) : LiveData<Long>


    /**
     * Runs a query built by the caller and returns its single Int result.
     */
    @RawQuery
    abstract fun executeRawRequest( query : SupportSQLiteQuery) : Int

    @Query("SELECT count(*) FROM diary_entries")
    abstract fun getEntriesCount() : LiveData<Int>

    @Query("UPDATE diary_entries SET pinned = :pinned WHERE id = :id")
    abstract fun _setEntryPinned( id: Long, pinned: Int)

    /**
     * Pins or unpins an entry. When the draft edits this entry, the flag is copied onto the draft
     * row so both rows agree.
     */
    fun setEntryPinned( id: Long, pinned: Int) {
        _setEntryPinned(id, pinned)
        val draftId = getDraft()
        if (draftId != null && id == draftId) {
            log.d("Entry $id has draft, change pinned flag for it too (pinned=$pinned)")
            _setEntryPinned(0, pinned)
        }
    }

    /**
     * Yields the id of the entry that the draft row edits (0 for a new entry) when a draft row
     * exists, otherwise null.
     */
    @Query("SELECT originalId FROM diary_entries WHERE id = 0")
    abstract fun getDraft(): Long?

    @Query("SELECT d.*, t.text, t.tags FROM diary_entries d JOIN diary_entries_text t ON d.id = t.id WHERE date BETWEEN :beginDate AND :endDate " +
            "ORDER BY date DESC")
    /**
     * BETWEEN includes both ends. Rows join diary_entries with their diary_entries_text row.
     */
    abstract fun getBetweenDates( beginDate: Long, endDate: Long  ): DataSource.Factory<Int, DiaryEntry>

}
