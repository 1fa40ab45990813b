/*
 * Feeds every diary entry into a PagedEntryAdapter, 100 at a time, with the pages fetched on
 * Application.dbWorker. The LiveData of paged lists is observed forever from the moment the model
 * is built, and each new list goes to the adapter. The observer is removed only in onCleared.
 * Other fields hold the draft id and entry count read when the model is built, and the state of
 * the toolbar.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.PagedEntryAdapter
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry

class HomeFragmentModel : ViewModel() {
    private val config =
        PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(100)
            .setPageSize(100)
            .build()
    val adapter = PagedEntryAdapter(PagedEntryAdapter.itemCallback)
    var toolbarExpanded = true
    var draft: Long? = DiaryDatabase.instance.diaryDao().getDraft()
    var isRateNeeded =
        Settings.rateNeeded &&
                Settings.launchCounter >= FirebaseRemoteConfig.getInstance()
            .getLong("rate_app_delay")
        get() = false
    val entryCount = DiaryDatabase.instance.diaryDao().getEntriesCount()
    var toolbarTipsShown = false
    private val listObserver = Observer<PagedList<DiaryEntry>> { adapter.submitList(it) }
    val livePagedList =
        LivePagedListBuilder(DiaryDatabase.instance.diaryDao().getAll(), config)
            .setFetchExecutor { Application.dbWorker.post(it) }
            .build()
            .apply { observeForever(listObserver) }

    /**
     * Without this the forever observer would keep the adapter alive after the model is gone.
     */
    override fun onCleared() = livePagedList.removeObserver(listObserver)
}
