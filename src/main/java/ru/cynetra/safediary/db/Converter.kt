/*
 * Room type converters that turn attachment kinds, map modes, tag lists and integer arrays into
 * column values and back, one method per direction. Reading an unknown enum code never fails
 * because it falls back to a default.
 */
package ru.cynetra.safediary.db

import androidx.room.TypeConverter
import ru.cynetra.safediary.fragments.MapMode

class Converter {
    /**
     * FILE is stored as 4, not 3. intToAttachType sends every code other than 0 to 2 to FILE, so 4
     * still reads back as FILE.
     */
    @TypeConverter
    fun attachTypeToInt(input: AttachmentType): Int {
        return when(input) {
            AttachmentType.IMAGE -> 0
            AttachmentType.VOICE -> 1
            AttachmentType.VIDEO -> 2
            AttachmentType.FILE -> 4
        }
    }

    /**
     * Values are joined with commas and no spaces, so [3, 17, 5] gives "3,17,5". Null and empty
     * both give "", which stringToIntArr turns into an empty array, so null is not kept.
     */
    @TypeConverter
    fun intArrToString(input: IntArray?): String {
        if (input == null || input.isEmpty())
            return ""
        val buf = StringBuffer()
        for (c in input.indices) {
            buf.append(input[c])
            if (c != input.size - 1)
                buf.append(',')
        }
        return buf.toString()
    }

    @TypeConverter
    fun intToAttachType(input: Int): AttachmentType {
        return when(input) {
            0 -> AttachmentType.IMAGE
            1 -> AttachmentType.VOICE
            2 -> AttachmentType.VIDEO
            else -> AttachmentType.FILE
        }
    }

    /**
     * Any unknown code reads as MAP_DEFAULT, the same as 0.
     */
    @TypeConverter
    fun intToMapMode(input: Int): MapMode {
        return when(input) {
            0 -> MapMode.MAP_DEFAULT
            1 -> MapMode.MAP_HYBRID
            2 -> MapMode.MAP_TERRAIN
            else -> MapMode.MAP_DEFAULT
        }
    }

    @TypeConverter
    fun stringToStringList(input: String): List<String> {
        if (input.isEmpty())
            return listOf()
        // Splitting "|work|home|" leaves empty pieces at both ends, which the filter drops, giving
        // [work, home].
        return input.split("|").filter { it.isNotEmpty() }
    }

    @TypeConverter
    fun mapModeToInt(input: MapMode): Int {
        return when(input) {
            MapMode.MAP_DEFAULT -> 0
            MapMode.MAP_HYBRID -> 1
            MapMode.MAP_TERRAIN -> 2
        }
    }

    @TypeConverter
    fun stringToIntArr(input: String?): IntArray {
        if (input == null || input.isEmpty())
            return IntArray(0)
        val list = input.split(",")
        val result = IntArray(list.size)
        for (c in list.indices) {
            // A blank or non-numeric piece, as in "3,,5", makes toInt throw NumberFormatException.
            result[c] = list[c].toInt()
        }
        return result
    }

    @TypeConverter
    fun stringListToString(input: List<String>): String {
        // Tags sit between '|' characters, as DiaryDao's tag searches expect: "|work|home|". An
        // empty list gives "||", which reads back as an empty list.
        return input.joinToString("|", "|", "|")
    }
}

/**
 * The sync column holds 1 once an entry is uploaded, the opposite of syncNeeded.
 */
class SyncConverter {
    @TypeConverter
    fun syncToSyncNeeded(sync: Int): Boolean {
        return sync == 0
    }

    @TypeConverter
    fun syncNeededToSync(syncNeeded: Boolean): Int {
        return if (syncNeeded) 0 else 1
    }
}
