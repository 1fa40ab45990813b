/*
 * Exposes the stored user as LiveData for a settings screen, saves edits through the DAO and
 * counts entries not yet synced.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import ru.cynetra.safediary.db.DiaryDao
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.User

class SettingsModel() : ViewModel() {

    private val dao: DiaryDao = DiaryDatabase.instance.diaryDao()
    val userLiveData: LiveData<User> = dao.getUserLiveData()

    fun saveUser(user: User) {
        dao.saveUser(user)
    }

    /**
     * Runs a DAO query on every read.
     */
    val notSyncedEntriesNumber: Int
        get() = dao.getNotSyncedEntriesNumber()

}
