/*
 * Runs diary searches: search() normalizes the query, splits it into words and #tags, and picks
 * one of three DAO queries. The paged results go into a fresh PagedEntryAdapter while state moves
 * through NO_REQUEST, SEARCHING and then RESULTS or NO_RESULTS. entrySource and searchString
 * record which query ran, and getEntrySourceBundle() reports them. Each search detaches the
 * previous list observer, and onCleared() detaches the last one.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import ru.cynetra.safediary.Application
import ru.cynetra.safediary.EntrySource
import ru.cynetra.safediary.EntrySourceBundle
import ru.cynetra.safediary.PagedEntryAdapter
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.fragments.SearchUiState
import ru.cynetra.safediary.log

class SearchModel() : ViewModel() {

    var state: MutableLiveData<SearchUiState> = MutableLiveData()
    /**
     * Pages of 100 entries with no placeholders, so PagedList.size counts only loaded entries,
     * which decides RESULTS versus NO_RESULTS.
     */
    private val config = PagedList.Config.Builder()
        .setEnablePlaceholders(false)
        .setInitialLoadSizeHint(100)
        .setPageSize(100)
        .build()

    var request: String? = null
    private var entrySource: EntrySource
    private var searchString: String
    var adapter: PagedEntryAdapter? = null
    private var pagedLists: LiveData<PagedList<DiaryEntry>>? = null
    private var pagedListObserver: Observer<PagedList<DiaryEntry>>? = null
    var lastButtonVisibility = false

    fun getEntrySourceBundle(): EntrySourceBundle {
        return EntrySourceBundle(entrySource, null, null, searchString)
    }

    init {
        state.value = SearchUiState.NO_REQUEST
        entrySource = EntrySource.SEARCH_TEXT
        searchString = ""
    }

    fun search(rawRequest: String) {

        // The work is skipped only when the raw text equals the normalized query kept from the
        // last run.
        if (rawRequest == request) {
            log.w("Ignoring the same request ... ")
            return
        }

        // Quotes are dropped and whitespace runs collapse, e.g. ' "foo"   #bar ' becomes 'foo
        // #bar', giving text [foo] and tags [bar]; a lone '#' is dropped.
        var r = rawRequest.replace("\"", "")
        r = r.replace("\\s+".toRegex(), " ").trim()

        val text = mutableListOf<String>()
        val tags = mutableListOf<String>()

        r.split(" ").forEach {
            if (it.startsWith("#")) {
                val t = it.removePrefix("#")
                if (t.isNotEmpty())
                    tags.add(t)
            } else {
                if (it.isNotEmpty())
                    text.add(it)
            }
        }

        val dataSource: DataSource.Factory<Int, DiaryEntry>

        if (tags.isEmpty() && text.isEmpty()) {
            log.i("Empty search request!")
            // Returns before touching the adapter or the observed list; the old observer stays
            // attached, but its query no longer equals request, so it cannot change state.
            request = ""
            state.value = SearchUiState.NO_REQUEST
            entrySource = EntrySource.SEARCH_TEXT
            searchString = ""
            return
        }

        if (tags.isEmpty() && text.isNotEmpty()) {
            log.i("Search text only")
            dataSource = DiaryDatabase.instance.diaryDao().searchText(r)
            entrySource = EntrySource.SEARCH_TEXT
            searchString = r
        }
        else if (tags.isNotEmpty() && text.isEmpty()) {
            // Tags are joined without their '#', e.g. '#a #b' gives 'a b'.
            val t = tags.joinToString(" ")
            log.i("Search tags only")
            dataSource = DiaryDatabase.instance.diaryDao().searchTag(t)
            entrySource = EntrySource.SEARCH_TAG
            searchString = t
        }
        else {
            val t = tags.joinToString(" ")
            // Mixed queries are packed into one string, e.g. 'foo #bar' gives 'text: foo tags:
            // bar'.
            val s = "text: " + text.joinToString(" ") + " tags: " + t
            log.i("Search text and tags")
            dataSource = DiaryDatabase.instance.diaryDao().searchTagAndText(s)
            entrySource = EntrySource.SEARCH_TAG_AND_TEXT
            searchString = s
        }

        state.value = SearchUiState.SEARCHING

        request = r
        // A new adapter is made on every non-empty search, so callers must read adapter again
        // after search() to show the new results.
        adapter = PagedEntryAdapter(PagedEntryAdapter.itemCallback)

        // Page loads are posted to Application.dbWorker.
        val pagedListLiveData = LivePagedListBuilder(dataSource, config)
            .setFetchExecutor { handler -> Application.dbWorker.post(handler) }
            .build()

        // The previous search's list stops delivering, so its results never reach this adapter.
        pagedListObserver?.let { pagedLists?.removeObserver(it) }
        pagedLists = pagedListLiveData
        pagedListObserver = Observer<PagedList<DiaryEntry>> { pagedList ->
            adapter?.submitList(pagedList)
            // r is the query this observer was built for; once request changes, for example to an
            // empty query, its updates still reach the adapter but no longer change state.
            if (r == request) {
                if (pagedList.size > 0)
                    state.value = SearchUiState.RESULTS
                else
                    state.value = SearchUiState.NO_RESULTS
            }
            else {
                if (false) {
                    log.w("Ignoring old request ($text) ... ")
                } else {
                    log.w("Ignoring old request ... ")
                }
            }
        }.also { pagedListLiveData.observeForever(it) }
    }

    override fun onCleared() {
        // observeForever is not tied to a lifecycle, so the observer has to be removed here or it
        // would keep this model reachable.
        pagedListObserver?.let { pagedLists?.removeObserver(it) }
    }
}
