/*
 * Moves a media file's URI, name, size and attachment type between Android components through a
 * Parcel.
 */
package ru.cynetra.safediary

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ru.cynetra.safediary.db.AttachmentType

class MediaInfo(val uri: Uri, val fileName: String, val size: Long, val type: AttachmentType)
    : Parcelable  {

    /**
     * Fields are read in the same order writeToParcel writes them, and a changed order would
     * misread the values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readLong(),
        AttachmentType.values()[parcel.readInt()])

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(fileName)
        parcel.writeLong(size)
        // Writes the enum position, so reordering AttachmentType's constants changes what written
        // parcels decode to.
        parcel.writeInt(type.ordinal)
    }

    override fun describeContents(): Int { return 0 }

    companion object CREATOR : Parcelable.Creator<MediaInfo> {
        override fun createFromParcel(parcel: Parcel): MediaInfo {
            return MediaInfo(parcel)
        }

        override fun newArray(size: Int): Array<MediaInfo?> {
            return arrayOfNulls(size)
        }
    }



}
