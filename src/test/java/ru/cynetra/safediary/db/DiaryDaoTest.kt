/*
 * Robolectric tests of DiaryDao on DiaryDatabase.instance: storing entries with tags and
 * attachments, removal and tag counts, an entry's draft, mood statistics, whole-tag search and
 * sync flags. setUp swaps Room's architecture task executor for one that runs everything on the
 * calling thread, then empties the data with clearAll(true). This lets LiveData and paged queries
 * give results at once, and tearDown passes null to return to the default executor.
 */
package ru.cynetra.safediary.db

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.room.paging.LimitOffsetDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiaryDaoTest {

    private lateinit var dao: DiaryDao

    @Before
    fun setUp() {
        // Runs Room's LiveData queries on the calling thread, so observed values are ready at once.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        dao = DiaryDatabase.instance.diaryDao()
        dao.clearAll(true)
    }

    @After
    fun tearDown() {
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    /**
     * Every entry gets time 1000 and mood 2 unless told otherwise. Passing id 0 stores the entry
     * that the other tests treat as the draft.
     */
    private fun addEntry(text: String, tags: List<String>, mood: Int = 2, id: Long? = null): Long =
        dao.add(DiaryEntry(id, text, 1000L, tags.toMutableList(), "", mood))

    private fun attachment(ownerId: Long) =
        DiaryAttachment(null, ownerId, "/no/such/file.jpg", 640, 480, AttachmentType.IMAGE, true)

    @Test
    fun addStoresTextTagsAndAttachment() {
        val id = addEntry("Dear diary", listOf("work", "home"))
        dao.add(listOf(attachment(id)))

        val stored = dao.getWithAttachments(id)
        assertEquals("Dear diary", stored.diaryEntry.text)
        assertEquals(listOf("work", "home"), stored.diaryEntry.tags)
        assertEquals(listOf("/no/such/file.jpg"), stored.attachments.map { it.path })
        // A tag's number counts the entries that carry it; here only one does.
        assertEquals(1L, dao.getTagByName("work")!!.number)
    }

    @Test
    fun removeDropsAttachmentAndLowersTagCounts() {
        val id = addEntry("first", listOf("work", "home"))
        addEntry("second", listOf("work"))
        dao.add(listOf(attachment(id)))

        dao.removeEntryWithAttachments(id)

        assertNull(dao.getDiaryEntry(id))
        assertEquals(0, dao.getAttachments(id).size)
        assertEquals(1L, dao.getTagByName("work")!!.number)
        // work was on two entries and loses one. home drops to 0 but its row stays, since
        // getTagByName still finds it.
        assertEquals(0L, dao.getTagByName("home")!!.number)
    }

    @Test
    fun pinningOrRemovingAnEntryReachesItsDraft() {
        val id = addEntry("entry", listOf())
        // The draft has id 0, with originalId pointing at the saved entry; pinning or removing
        // that entry by its own id reaches the draft too.
        dao.add(DiaryEntry(0, "edited", 1000L, mutableListOf(), "", 2).apply { originalId = id })

        dao.setEntryPinned(id, 1)
        assertEquals(true, dao.getDiaryEntry(0)!!.pinned)
        dao.removeEntryWithAttachments(id)
        assertNull(dao.getDiaryEntry(0))
    }

    @Test
    fun moodStatCountsEntriesPerMoodWithoutDraft() {
        addEntry("a", listOf(), mood = 1)
        addEntry("b", listOf(), mood = 1)
        addEntry("c", listOf(), mood = 3)
        addEntry("draft", listOf(), mood = 3, id = 0)

        // A LiveData query runs only while observed. The synchronous executor then sets its value
        // before observeForever returns.
        val stat = dao.getMoodStat().also { it.observeForever {} }.value!!

        // Mood 3 counts 1, not 2, because the draft with id 0 is left out.
        assertEquals(mapOf(1 to 2, 3 to 1), stat.associate { it.mood to it.count })
    }

    @Test
    fun tagSearchMatchesWholeTagsOnly() {
        addEntry("homework", listOf("homework"))
        val id = addEntry("work", listOf("home", "work"))

        // searchTag returns a paging factory, and loading rows straight from the
        // LimitOffsetDataSource it creates avoids a PagedList.
        val found = (dao.searchTag("work").create() as LimitOffsetDataSource<DiaryEntry>).loadRange(0, 10)

        // Only the entry with the tag work matches; homework, which contains that text, does not.
        assertEquals(listOf(id), found.map { it.id })
    }

    @Test
    fun newEntryIsUploadedUntilMarkedSynced() {
        val id = addEntry("new", listOf())

        // A newly added entry is listed as not synced until setEntrySynced clears its syncNeeded
        // flag.
        assertEquals(listOf(id), dao.getNotSyncedEntries().map { it.diaryEntry.id })
        dao.setEntrySynced(id)
        assertEquals(0, dao.getNotSyncedEntriesNumber())
        assertEquals(false, dao.getDiaryEntry(id)!!.syncNeeded)
    }
}
