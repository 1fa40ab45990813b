/*
 * Lists the map display modes and maps each one to a GoogleMap map type paired with a resource id.
 * It is made Parcelable by storing only the ordinal.
 */
package ru.cynetra.safediary.fragments

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.GoogleMap

import ru.cynetra.safediary.R

enum class MapMode(): Parcelable{
    MAP_DEFAULT,
    MAP_HYBRID,
    MAP_TERRAIN;

    constructor(parcel: Parcel) : this()


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Decoding depends on the constant order, so reordering the constants changes what
        // existing parcels decode to.
        parcel.writeInt(ordinal)
    }

    companion object CREATOR : Parcelable.Creator<MapMode> {
        override fun createFromParcel(parcel: Parcel): MapMode {
            // An out-of-range stored index throws ArrayIndexOutOfBoundsException.
            return MapMode.values()[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<MapMode?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * MAP_DEFAULT falls to the else branch and gets MAP_TYPE_NORMAL.
     */
    val codes: Pair<Int, Int> get() {
        return when (this) {
                MAP_HYBRID -> Pair(GoogleMap.MAP_TYPE_HYBRID, R.id.map_hybrid)
                MAP_TERRAIN -> Pair(GoogleMap.MAP_TYPE_TERRAIN, R.id.map_terrin)
                else -> Pair(GoogleMap.MAP_TYPE_NORMAL, R.id.map_default)
        }
    }

}
