/*
 * Builds property delegates that read a typed value from SharedPreferences on every get and write
 * it back on every set, optionally posting the new value to a LiveData as well. The four public
 * factories differ only in the typed get and put lambdas they pass to the shared private class.
 */
package ru.cynetra.safediary

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private class PreferenceProperty<T>(
    private val sharedPreferences: SharedPreferences,
    private val key: String,
    private val defaultValue: T,
    private val getter: (preferences: SharedPreferences, key: String, defaultValue: T) -> T,
    private val setter: (editor: SharedPreferences.Editor, key: String, value: T) -> SharedPreferences.Editor,
    private val liveData: MutableLiveData<T>?
) : ReadWriteProperty<Any, T> {

    /**
     * No caching: each read goes to SharedPreferences, so a missing key yields defaultValue.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): T =
        getter(sharedPreferences, key, defaultValue)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // postValue delivers the value to observers later on the main thread, so a setter may run
        // on any thread.
        liveData?.postValue(value)
        setter(sharedPreferences.edit(), key, value).apply()
    }
}

fun boolean(pref: SharedPreferences, key: String, default: Boolean, live: MutableLiveData<Boolean>? = null):
        ReadWriteProperty<Any, Boolean> =
    PreferenceProperty(pref, key, default, { p, k, d -> p.getBoolean(k, d) }, { e, k, v -> e.putBoolean(k, v) }, live)

fun int(pref: SharedPreferences, key: String, default: Int, live: MutableLiveData<Int>? = null):
        ReadWriteProperty<Any, Int> =
    PreferenceProperty(pref, key, default, { p, k, d -> p.getInt(k, d) }, { e, k, v -> e.putInt(k, v) }, live)

fun long(pref: SharedPreferences, key: String, default: Long, live: MutableLiveData<Long>? = null):
        ReadWriteProperty<Any, Long> =
    PreferenceProperty(pref, key, default, { p, k, d -> p.getLong(k, d) }, { e, k, v -> e.putLong(k, v) }, live)

/**
 * The cast only widens the LiveData's type argument to String?, so a null written here is posted
 * to observers typed as String.
 */
@Suppress("UNCHECKED_CAST")
fun string(pref: SharedPreferences, key: String, default: String?, live: MutableLiveData<String>? = null):
        ReadWriteProperty<Any, String?> =
    PreferenceProperty(pref, key, default, { p, k, d -> p.getString(k, d) }, { e, k, v -> e.putString(k, v) },
        live as MutableLiveData<String?>?)
