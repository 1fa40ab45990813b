/*
 * Keeps the calendar screen's state across configuration changes: the first moment of the shown
 * month, the date range of the last search, a paged adapter and a UI state for the screen to
 * observe. search() asks the DAO for entries in a range, wraps them in a paged live list and
 * observes it forever. Each delivered page goes to a new adapter, and state is set to RESULTS or
 * NO_RESULTS. Starting a new range removes the previous observer first, and onCleared removes the
 * last one.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.EntrySource
import ru.cynetra.safediary.EntrySourceBundle
import ru.cynetra.safediary.PagedEntryAdapter
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryEntryDateAndMood
import ru.cynetra.safediary.fragments.CalendarUiState
import ru.cynetra.safediary.log

class CalendarModel : ViewModel() {
    /**
     * Last data returned by getMonthResult
     */
    var lastMonthResult: LiveData<List<DiaryEntryDateAndMood>>? = null
    var lastSelectedDate: Date? = null
    var yearSelectorVisible = false
    var state: MutableLiveData<CalendarUiState> = MutableLiveData()
    /**
     * Together with endDate, -1 marks that no search has run, so the first search with real times
     * is never skipped.
     */
    var beginDate = -1L
    var endDate = -1L
    var adapter: PagedEntryAdapter? = null
    private var liveList: LiveData<PagedList<DiaryEntry>>? = null
    private var listObserver: Observer<PagedList<DiaryEntry>>? = null

    var monthDate: Date

    init {
        state.value = CalendarUiState.SEARCHING
        // Moves the current time back to midnight on day 1 of the month in the default time zone,
        // so a time of 14:30 on day 17 becomes 00:00:00.000 on day 1.
        monthDate = GregorianCalendar().let {
            it.timeInMillis = System.currentTimeMillis()
            it.set(Calendar.DAY_OF_MONTH, 1)
            it.set(Calendar.HOUR_OF_DAY, 0)
            it.set(Calendar.MINUTE, 0)
            it.set(Calendar.SECOND, 0)
            it.set(Calendar.MILLISECOND, 0)
            Date(it.timeInMillis)
        }
    }

    private val config = PagedList.Config.Builder()
        .setEnablePlaceholders(false)
        .setInitialLoadSizeHint(100)
        .setPageSize(100).build()

    val entrySourceBundle
        get() = EntrySourceBundle(
            EntrySource.CALENDAR,
            beginDate,
            endDate,
            null
        )

    /**
     * Each call starts a new DAO query and replaces lastMonthResult with it.
     */
    fun getMonthResult(beginTime: Long, endTime: Long): LiveData<List<DiaryEntryDateAndMood>> {
        val data = DiaryDatabase.instance.diaryDao().getForMonth(beginTime, endTime)
        lastMonthResult = data
        return data
    }

    /**
     * Loads paged entries between two dates and updates [state].
     * @param begin The beginning of the search period in millis.
     * @param end The ending of the search period in millis.
     */
    fun search(begin: Long, end: Long) {
        Date(begin).let {
            Date(end).apply {
                log.i("Searching entries between $it ------ $this")
            }
        }
        // Asking again for the same range keeps the existing adapter, list and state without
        // querying again.
        if (beginDate == begin && endDate == end)
            return
        val liveEntries = DiaryDatabase.instance.diaryDao()
            .getBetweenDates(begin, end)
        state.value = CalendarUiState.SEARCHING
        beginDate = begin
        endDate = end
        adapter = PagedEntryAdapter(PagedEntryAdapter.itemCallback)
        Observer<PagedList<DiaryEntry>> {
            adapter?.submitList(it)
            // Compares the range captured by this observer with the current fields, so a page for
            // a superseded range does not change state.
            if (beginDate == begin && endDate == end) {
                // Placeholders are disabled, so size counts only the entries actually loaded.
                if (it.size > 0)
                    state.value = CalendarUiState.RESULTS
                else
                    state.value = CalendarUiState.NO_RESULTS
            } else {
                log.w("Ignoring old request  ... ")
            }
        }.apply {
            // Paging loads run on Application.dbWorker. observeForever is not tied to any
            // lifecycle, so it keeps delivering as the table changes until the next range or
            // onCleared removes it.
            listObserver?.let { liveList?.removeObserver(it) }
            listObserver = this
            liveList = LivePagedListBuilder<Int, DiaryEntry>(liveEntries, config)
                .setFetchExecutor { runnable: Runnable ->  Application.dbWorker.post(runnable) }
                .build()
                .also { it.observeForever(this) }
        }
    }

    override fun onCleared() {
        listObserver?.let { liveList?.removeObserver(it) }
    }
}
