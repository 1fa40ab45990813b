/*
 * Carries an entry source through a Parcel, together with an optional date range and search text.
 * writeToParcel writes source, dateBegin, dateEnd and text in that order, and the Parcel
 * constructor reads them back in the same order. writeValue keeps null dates null, while a missing
 * source makes the !! throw.
 */
package ru.cynetra.safediary

import android.os.Parcel
import android.os.Parcelable

class EntrySourceBundle(val source: EntrySource, val dateBegin: Long?, val dateEnd: Long?, val text: String?) : Parcelable {

    constructor(parcel: Parcel) : this(
        source = parcel.readParcelable<EntrySource>(EntrySource::class.java.classLoader)!!,
        dateBegin = parcel.readValue(Long::class.java.classLoader) as? Long,
        dateEnd = parcel.readValue(Long::class.java.classLoader) as? Long,
        text = parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(source, flags)
        parcel.writeValue(dateBegin)
        parcel.writeValue(dateEnd)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EntrySourceBundle> {
        override fun createFromParcel(parcel: Parcel): EntrySourceBundle {
            return EntrySourceBundle(parcel)
        }

        override fun newArray(size: Int): Array<EntrySourceBundle?> {
            return arrayOfNulls(size)
        }
    }
}
