package ru.cynetra.safediary

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Each read goes to SharedPreferences and is not cached, so the default shows until a value is
 * saved.
 */
private class PreferenceProperty<T>(
    private val sharedPreferences: SharedPreferences,
    private val key: String,
    private val defaultValue: T,
    private val getter: (preferences: SharedPreferences, key: String, defaultValue: T) -> T,
    private val setter: (editor: SharedPreferences.Editor, key: String, value: T) -> SharedPreferences.Editor,
    private val liveData: MutableLiveData<T>?
) : ReadWriteProperty<Any, T> {

    override fun getValue(thisRef: Any, property: KProperty<*>): T =
        getter(sharedPreferences, key, defaultValue)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // postValue lets the setter run off the main thread. Observers may be notified before the
        // asynchronous apply() finishes writing.
        liveData?.postValue(value)
        setter(sharedPreferences.edit(), key, value).apply()
    }
}
