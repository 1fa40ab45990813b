/*
 * Identifies which screen a list of entries came from. It is parcelled as its ordinal and restored
 * by indexing values(), so reordering the constants changes how saved parcels decode.
 */
package ru.cynetra.safediary

import android.os.Parcel
import android.os.Parcelable

enum class EntrySource : Parcelable {
    HOME,
    CALENDAR,
    SEARCH_TEXT,
    SEARCH_TAG,
    SEARCH_TAG_AND_TEXT;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ordinal)
    }

    companion object CREATOR : Parcelable.Creator<EntrySource> {
        override fun createFromParcel(parcel: Parcel): EntrySource {
            return values()[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<EntrySource?> {
            return arrayOfNulls(size)
        }
    }
}
