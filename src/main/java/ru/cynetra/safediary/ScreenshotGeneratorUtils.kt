/*
 * Seeds the diary database with a fixed set of demo posts for screenshots. On its first successful
 * call in a process, addDemoData unpacks a media archive from the device's Download folder into
 * the app's files directory. It then clears the database and inserts seven written posts dated the
 * 1st to the 7th of the current month, with tags, image, video and voice attachments and map
 * locations. Next it builds 25 placeholder entries across the four previous months, shuffles them
 * with a fixed seed, gives 18 of them set moods, and inserts them all. The module-level mediaAdded
 * flag is the only state kept between calls.
 */
package ru.cynetra.safediary

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Collections
import java.util.GregorianCalendar
import java.util.Random
import java.util.zip.ZipInputStream
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryLocation
import ru.cynetra.safediary.fragments.MapMode

const val screenshotCreationMode = false

/**
 * Holds for the life of the process and is set only after every archive entry has been written, so
 * an exception partway through makes the next call extract the whole archive again.
 */
private var mediaAdded = false

/**
 * Builds number entries with placeholder text, an empty mutable tag list, an empty path and the
 * given mood, one calendar day apart, starting at the calendar's current time. It moves the
 * caller's calendar forward: starting on the 1st with number 9 gives entries on days 1 to 9 and
 * leaves the calendar on day 10.
 */
private fun generateDummyEntries(calendar: GregorianCalendar, number: Int, mood: Int = 2) : List<DiaryEntry> {
    val list = ArrayList<DiaryEntry>()

    for(i in 0 until number) {
        val entry = DiaryEntry(null, "[Dummy]", calendar.timeInMillis, ArrayList<String>(), "", mood)
        // GregorianCalendar is lenient by default, so setting day 31 + 1 rolls over into the 1st
        // of the next month rather than throwing.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1)

        list.add(entry)
    }

    return list
}

/**
 * Resolves each string resource id to its text in argument order. It returns a new ArrayList that
 * callers may append to, and an empty list when no ids are given.
 */
private fun getTagsArray(context: Context, vararg refs: Int): MutableList<String> {
    val list = ArrayList<String>()
    for(ref in refs) {
        list.add(context.resources.getString(ref))
    }
    return list
}

/**
 * Throws if the archive is missing or empty, or if any entry resolves outside filesDir. Extraction
 * runs before clearAll, so a failure here leaves the existing database contents untouched.
 */
@Throws(Exception::class)
fun addDemoData(context: Context) {
    if(!mediaAdded) {
        val f = FileInputStream("/sdcard/Download/media-files-to-create-screenshots.zip")
        val zipStream = ZipInputStream(f)
        var ze = zipStream.nextEntry
        // A null first entry means the stream holds no readable zip entries, and the call stops
        // here.
        if (ze != null) {
            // The same 256 KiB buffer is reused for every file entry.
            val buffer = ByteArray(256*1024)
            // Canonical form is needed so the prefix test below compares like with like, even if
            // filesDir is reached through a symbolic link.
            val baseDir = context.filesDir.canonicalFile
            while (ze != null) {
                val newFile = File(context.filesDir, ze.name)
                val targetPath = newFile.canonicalPath
                // An entry named like ../x canonicalizes outside baseDir and is rejected.
                // Appending the separator stops a sibling path such as .../files-other/a from
                // passing the prefix test for .../files.
                if (targetPath != baseDir.path && !targetPath.startsWith(baseDir.path + File.separator)) {
                    throw Exception("Archive entry is outside of target directory: ${ze.name}")
                }
                // A file entry needs its parent directory to exist already, for example from an
                // earlier directory entry in the archive; otherwise FileOutputStream throws.
                if (ze.isDirectory) newFile.mkdirs() else {
                    val fos = FileOutputStream(newFile)
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this loop copies exactly one file.
                    var len = zipStream.read(buffer)
                    while (len >= 0) {
                        fos.write(buffer, 0, len)
                        len = zipStream.read(buffer)
                    }
                    fos.close()
                    log.d("File extracted: ${ze.name} size: ${readableFileSize(newFile.length())}", true, "[Demo data]")
                }
                ze = zipStream.nextEntry
            }
        } else {
            throw Exception("Archive is empty or corrupted file")
        }

        // Set only after the loop finishes, so later calls skip extraction and reuse the files
        // already on disk.
        mediaAdded = true
    }

    val r = context.resources
    val dao = DiaryDatabase.instance.diaryDao();
    // Wiping first means repeated calls replace the demo data instead of duplicating the posts.
    dao.clearAll(false)

    val calendar = GregorianCalendar()
    calendar.timeInMillis = System.currentTimeMillis()

    // first post
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    calendar.set(Calendar.HOUR_OF_DAY, 12)
    calendar.set(Calendar.MINUTE, 50)
    calendar.set(Calendar.MILLISECOND, 0)
    // The posts share one calendar, so each keeps the month, year and seconds left by the previous
    // steps and changes only the fields it sets. This first post gets no attachments, so its
    // generated id is not kept.
    val firstItem = DiaryEntry(null, context.getString(R.string.post_0_text), calendar.timeInMillis,
            getTagsArray(context, R.string.tag_sea, R.string.tag_sun), "", 2)
    firstItem.pinned = true
    dao.add(firstItem)

    // second post
    calendar.set(Calendar.HOUR_OF_DAY, 14)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.DAY_OF_MONTH, 7)
    val secondItem = DiaryEntry(null, context.getString(R.string.post_1_text), calendar.timeInMillis,
            getTagsArray(context, R.string.tag_friends, R.string.tag_holiday, R.string.tag_party), "/data/user/0/ru.cynetra.safediary/files/images/20211008_143705_071.jpg", 0)
    // dao.add returns the generated row id. Writing it back onto the entry lets the attachments
    // reference it; the non-null assertions below depend on this assignment.
    secondItem.id = dao.add(secondItem)
    val secondMedia = listOf(
        DiaryAttachment(null, secondItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211008_143705_071.jpg", 1299, 1328, AttachmentType.IMAGE, true, null, 0, null)
    )
    dao.add(secondMedia)

    // third post
    calendar.set(Calendar.HOUR_OF_DAY, 19)
    calendar.set(Calendar.MINUTE, 25)
    calendar.set(Calendar.DAY_OF_MONTH, 6)
    val thirdItem = DiaryEntry(null, context.getString(R.string.post_2_text), calendar.timeInMillis,
            getTagsArray(context, R.string.tag_home, R.string.tag_rain), "", 2)
    dao.add(thirdItem)

    // fourth post
    calendar.set(Calendar.HOUR_OF_DAY, 17)
    calendar.set(Calendar.MINUTE, 15)
    calendar.set(Calendar.DAY_OF_MONTH, 5)
    val fourthItem = DiaryEntry(null, context.getString(R.string.post_3_text), calendar.timeInMillis,
            getTagsArray(context, R.string.tag_travel, R.string.tag_dublin, R.string.tag_adventures, R.string.tag_places, R.string.tag_ireland), "", 2)
    fourthItem.id = dao.add(fourthItem)
    // Both locations point to the same post id and differ in coordinates, zoom and the final flag.
    val fourthLocations = listOf(
        DiaryLocation(null, fourthItem.id!!, "most", MapMode.MAP_DEFAULT,
            53.3472663, -6.2590961, 16.526466f,
            0f, 0f, false),
        DiaryLocation(null, fourthItem.id!!, "[cam]", MapMode.MAP_DEFAULT,
            53.34746616900169, -6.259089633822441, 16.443129f,
            0f,0f, true)
    )
    dao.addLocations(fourthLocations)

    // fifth post
    calendar.set(Calendar.HOUR_OF_DAY, 10)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.DAY_OF_MONTH, 4)
    val fifthItem = DiaryEntry(null, context.getString(R.string.post_4_text), calendar.timeInMillis,
            getTagsArray(context, R.string.tag_sun, R.string.tag_travel, R.string.tag_voice, R.string.tag_friends, R.string.tag_nature, R.string.tag_me), "/data/user/0/ru.cynetra.safediary/files/images/20211008_151332_907.jpg", 2)
    fifthItem.id = dao.add(fifthItem)
    val fifthItem1 = DiaryAttachment(null, fifthItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211008_151332_907.jpg", 1994, 1329, AttachmentType.IMAGE, true, null, 0, null)
    val fifthItem2 = DiaryAttachment(null, fifthItem.id!!, "/data/user/0/ru.cynetra.safediary/files/voice/voice-15-04-09-2021-10-08.mp4", 0, 0, AttachmentType.VOICE, false, intArrayOf(0, 89, 75, 97, 78, 92, 75, 32734, 32751, 32765, 32767, 32758, 32730, 32179, 28566, 4574, 62, 85, 129, 136, 89, 73, 84, 78, 1282, 9791, 20383, 21181, 23349, 26857, 26581, 15748, 17283, 14595, 1697, 142, 152, 145, 82, 98, 76, 78, 78, 72, 19977, 29179, 25706, 31297, 32704, 32722, 32730, 32702, 786, 105, 99, 114, 117, 94, 97, 92, 152, 357, 280, 32767, 32750, 32753, 20398, 2799, 4692, 1543, 126, 181, 110, 96, 99, 129, 99, 79, 73, 81, 21876, 32693, 32720, 32767, 32767, 18178, 20207, 217, 128, 167, 176, 83, 105, 114, 69, 74, 78, 3766, 32750, 32767, 32767, 32759, 32767, 7094, 169, 156, 104, 115, 80, 79, 271, 73), 11285, null)
    val fifthItem3 = DiaryAttachment(null, fifthItem.id!!, "/data/user/0/ru.cynetra.safediary/files/voice/voice-15-06-15-2021-10-08.mp4", 0, 0, AttachmentType.VOICE, false, intArrayOf(0, 106, 337, 296, 1458, 630, 334, 218, 1305, 976, 765, 1018, 2775, 1573, 841, 720, 2542, 2303, 2225, 1607, 2091, 1374, 1813, 1242, 1878, 1862, 1665, 1265, 2309, 1433, 1252, 745, 1770, 1535, 1056, 744, 1206, 865, 348, 1013, 1512, 1111, 414, 478, 1415, 895, 401, 767, 1291, 1287, 1828, 1541, 2304, 1413, 540, 1477, 998, 1675, 871, 1186, 1790, 2022, 613, 1200, 662, 1028, 1213, 1081, 698, 1146, 874, 525, 382, 657, 944, 444, 635, 1506, 906, 977, 1511, 1569, 1106, 560, 245, 1056, 290, 928, 726, 1052, 881, 656, 358, 1320, 754, 386, 848, 1520, 868, 738, 463, 1029, 789, 120, 181), 10635, null)
    // All three attachments go in one list call after the post's id is known.
    dao.add(listOf(fifthItem1, fifthItem2, fifthItem3))

    // sixth post
    calendar.set(Calendar.HOUR_OF_DAY, 13)
    calendar.set(Calendar.MINUTE, 45)
    calendar.set(Calendar.DAY_OF_MONTH, 3)
    val sixthItem = DiaryEntry(null, context.getString(R.string.post_5_text), calendar.timeInMillis,
            getTagsArray(context, R.string.tag_travel, R.string.tag_beach, R.string.tag_lighthouse, R.string.tag_sea), "/data/user/0/ru.cynetra.safediary/files/images/20211012_101030_937.JPG", 2)
    sixthItem.background = 1
    sixthItem.id = dao.add(sixthItem)
    val sixthItem1 = DiaryAttachment(null, sixthItem.id!!, "", 0, 0, AttachmentType.VOICE, false, intArrayOf(0, 88, 161, 249, 366, 284, 257, 277, 27187, 31232, 28248, 13454, 228, 237, 244, 284, 192, 213, 161, 184, 216, 32717, 28898, 20192, 32693, 23914, 16911, 5356, 212, 235, 431, 700, 255, 226, 32758, 24888, 27527, 20546, 20182, 182, 217, 323, 217, 161, 184, 186, 6149, 3841, 3524, 3582, 3417, 1234, 410, 182, 223, 222, 195, 252, 8606, 1454, 235, 388, 12516, 1237, 306, 299, 166, 161, 167, 183, 247, 3048, 10914, 5910, 7435, 21328, 7521, 163, 9013, 373, 32627, 10512, 3968, 10349, 217, 19263, 228, 315, 7556, 1859, 14763, 276, 8472, 282, 4163, 1122, 11287, 477, 24165, 19231, 7377), 10310, null)
    val sixthItem2 = DiaryAttachment(null, sixthItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211012_101030_937.JPG", 4032, 3024, AttachmentType.IMAGE, true, null, 0, null)
    val sixthItem3 = DiaryAttachment(null, sixthItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211012_101030_980.JPG", 4032, 3024, AttachmentType.IMAGE, false, null, 0, null)
    val sixthItem4 = DiaryAttachment(null, sixthItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211012_101031_088.JPG", 4032, 3024, AttachmentType.IMAGE, false, null, 0, null)
    val sixthItem5 = DiaryAttachment(null, sixthItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211012_101031_132.JPG", 4032, 3024, AttachmentType.IMAGE, false, null, 0, null)
    // The voice attachment and the four images share the post id assigned just above.
    dao.add(listOf(sixthItem1, sixthItem2, sixthItem3, sixthItem4, sixthItem5))

    // seventh post
    calendar.set(Calendar.DAY_OF_MONTH, 2)
    calendar.set(Calendar.HOUR_OF_DAY, 20)
    calendar.set(Calendar.MINUTE, 10)
    val seventhItem = DiaryEntry(null, context.getString(R.string.post_6_text), calendar.timeInMillis,
            getTagsArray(context, R.string.tag_animals, R.string.tag_sharks), "/data/user/0/ru.cynetra.safediary/files/images/20211010_153642_984.mp4", 2)
    seventhItem.id = dao.add(seventhItem)
    val seventhItem1 = DiaryAttachment(null, seventhItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211010_153642_984.mp4", 1080, 1920, AttachmentType.VIDEO, true, null, 4115, null)
    val seventhItem2 = DiaryAttachment(null, seventhItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211010_153643_103.mp4", 1080, 1920, AttachmentType.VIDEO, false, null, 4115, null)
    val seventhItem3 = DiaryAttachment(null, seventhItem.id!!, "/data/user/0/ru.cynetra.safediary/files/images/20211010_153643_240.mp4", 1080, 1920, AttachmentType.VIDEO, false, null, 4115, null)
    // The three video attachments all have the same dimensions and the same numeric value of 4115.
    dao.add(listOf(seventhItem1, seventhItem2, seventhItem3))

    ///////////////////////////////////////////////////
    // add some random stuff

    // one month back
    calendar.add(Calendar.MONTH, -1)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    val entries = ArrayList<DiaryEntry>()
    var dummyEntries = generateDummyEntries(calendar, 9)
    // Every entry gets the travel tag, and earlier indexes get more. Index 0 ends with nine tags,
    // index 1 with six, indexes 2 and 3 with two, and indexes 4 to 8 with one.
    for(i in 0 until dummyEntries.size) {
        val e = dummyEntries[i]
        e.tags.add(r.getString(R.string.tag_travel))
        if(i < 2) {
            e.tags.add(r.getString(R.string.tag_friends))
            e.tags.add(r.getString(R.string.tag_sun))
            e.tags.add(r.getString(R.string.tag_family))
            e.tags.add(r.getString(R.string.tag_work))
        }
        if(i < 4) {
            e.tags.add(r.getString(R.string.tag_private))
        }
        if(i < 1) {
            e.tags.add(r.getString(R.string.tag_hobby))
            e.tags.add(r.getString(R.string.tag_nature))
            e.tags.add(r.getString(R.string.tag_party))
        }
    }
    entries.addAll(dummyEntries)


    // two months back
    calendar.add(Calendar.MONTH, -1)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    dummyEntries = generateDummyEntries(calendar, 3)
    for(e in dummyEntries) {
        e.tags.add(context.resources.getString(R.string.tag_travel))
        e.tags.add(context.resources.getString(R.string.tag_sea))
        e.tags.add(context.resources.getString(R.string.tag_home))
    }
    entries.addAll(dummyEntries)

    // three months back
    calendar.add(Calendar.MONTH, -1)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    // These 8 entries and the 5 below keep their empty tag lists, so in total 9 + 3 + 8 + 5 = 25
    // entries come before the shuffle.
    entries.addAll(generateDummyEntries(calendar, 8))

    // four months back
    calendar.add(Calendar.MONTH, -1)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    entries.addAll(generateDummyEntries(calendar, 5))

    // A seeded Random gives the same order on every run, so the screenshots can be reproduced.
    // Shuffling before moods are assigned keeps moods from following date order.
    Collections.shuffle(entries, Random(42))

    // moods
    val moods = ArrayList<Int>()
    // Eighteen values in total: three 0s, five 1s, one 2, five 3s and four 4s.
    for(i in 0 until 3) { moods.add(0) }
    for(i in 0 until 5) { moods.add(1) }
    moods.add(2)
    for(i in 0 until 5) { moods.add(3) }
    for(i in 0 until 4) { moods.add(4) }

    // Only the first 18 shuffled entries are changed; the other 7 keep mood 2 from
    // generateDummyEntries. The mood list must not be longer than entries, or the index goes out
    // of bounds.
    for(i in 0 until moods.size) {
        entries[i].mood = moods[i]
    }

    // add all together
    for(e in entries) {
        // Each entry is inserted separately, and the returned ids are dropped because no
        // attachments follow.
        dao.add(e)
    }

}
