/*
 * Holds the state of the screen for one diary entry: the entry with its attachments, plus the ids
 * of the previous and next entries. loadDiaryEntry picks the pair of DAO queries for previous and
 * next from where the entry was opened (home list, calendar range, or one of three searches). It
 * must run before entryWithAttachments, prevEntryId or nextEntryId are read, because they are
 * lateinit. A repeat call with the same id keeps the LiveData it already has, and onCleared stops
 * the voice notes adapter if one was set.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import ru.cynetra.safediary.EntrySource
import ru.cynetra.safediary.EntrySourceBundle
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryEntryWithAttachments
import ru.cynetra.safediary.voice.VoiceNotesAdapter

class EntryModel : ViewModel() {
    private val dao = DiaryDatabase.instance.diaryDao()
    /**
     * -1 means nothing is loaded yet; an entry whose id really was -1 would be taken as already
     * loaded.
     */
    var entryId: Long = -1
    lateinit var entryWithAttachments: LiveData<DiaryEntryWithAttachments>
    lateinit var nextEntryId: LiveData<Long>
    lateinit var prevEntryId: LiveData<Long>
    var entry: DiaryEntry? = null
    var mediaFiles: MutableList<DiaryAttachment> = mutableListOf()
    var voiceNotes: MutableList<DiaryAttachment> = mutableListOf()
    var voiceNotesAdapter: VoiceNotesAdapter? = null
    var notLoadedFlag = false

    fun loadDiaryEntry(entryId: Long, entrySourceBundle: EntrySourceBundle) {
        // Returning early keeps the same LiveData objects, so a repeat call for the same entry
        // runs no new queries.
        if (this.entryId == entryId) {
            return //this entry is already loaded
        }
        entryWithAttachments = dao.getWithAttachmentsLiveData(entryId)
        when (entrySourceBundle.source) {
            EntrySource.HOME -> {
                prevEntryId = dao.getPreviousEntryId(entryId)
                nextEntryId = dao.getNextEntryId(entryId)
            }
            // CALENDAR needs both dateBegin and dateEnd set; a null throws here.
            EntrySource.CALENDAR -> {
                prevEntryId = dao.getPreviousEntryId(
                    entryId,
                    entrySourceBundle.dateBegin!!,
                    entrySourceBundle.dateEnd!!
                )
                nextEntryId = dao.getNextEntryId(
                    entryId,
                    entrySourceBundle.dateBegin!!,
                    entrySourceBundle.dateEnd!!
                )
            }
            // All three search sources need text to be set; a null text throws here, as with the
            // calendar dates.
            EntrySource.SEARCH_TEXT -> {
                prevEntryId = dao.getPreviousEntryIdSearchText(entryId, entrySourceBundle.text!!)
                nextEntryId = dao.getNextEntryIdSearchText(entryId, entrySourceBundle.text!!)
            }
            EntrySource.SEARCH_TAG -> {
                prevEntryId = dao.getPreviousEntryIdSearchTag(entryId, entrySourceBundle.text!!)
                nextEntryId = dao.getNextEntryIdSearchTag(entryId, entrySourceBundle.text!!)
            }
            EntrySource.SEARCH_TAG_AND_TEXT -> {
                prevEntryId = dao.getPreviousEntryIdSearchTagAndText(entryId, entrySourceBundle.text!!)
                nextEntryId = dao.getNextEntryIdSearchTagAndText(entryId, entrySourceBundle.text!!)
            }
        }
        // This is set only after every query is assigned, so if a !! throws, entryId keeps its old
        // value and the next call tries again.
        this.entryId = entryId
    }

    override fun onCleared() {
        voiceNotesAdapter?.stop()
    }

}
