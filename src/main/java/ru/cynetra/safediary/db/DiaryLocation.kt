/*
 * Room entity for a named map location tied to a diary entry through ownerId, also
 * Jackson-serializable (local ids skipped, unknown fields ignored) and Parcelable. Its coordinates
 * and camera fields build a Maps CameraPosition. The parcel constructor and writeToParcel must
 * keep the same field order.
 */
package ru.cynetra.safediary.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import ru.cynetra.safediary.fragments.MapMode

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity(tableName = "locations", indices = [Index("ownerId")])
class DiaryLocation (
    /**
     * id in a local database
     */
    @JsonIgnore
    @PrimaryKey
    var id: Long?,

    /**
     * id of a diary entry that location belongs to
     */
    @JsonIgnore
    var ownerId: Long,

    var name: String,

    var mapMode: MapMode,

    var latitude: Double,

    var longitude: Double,

    var zoom: Float = 0f,

    /**
     * camera tilt angle
     */
    var tilt: Float = 0f,

    /**
     * the bearing of a map
     */
    var bearing: Float = 0f,

    var camera: Boolean = false

) : Parcelable {
    /**
     * No-argument form with ownerId -1, zero coordinates and zero camera values, for callers that
     * need a default-constructed object.
     */
    constructor() : this(null, -1L, "default", MapMode.MAP_DEFAULT, 0.0, 0.0, 0f, 0f, 0f, false)

    /**
     * Combines the stored bearing, zoom and tilt with a latitude/longitude target; JsonIgnore
     * keeps this getter out of serialized output.
     */
    @JsonIgnore
    fun getCameraPosition(): CameraPosition {
        return CameraPosition
                .builder()
                .bearing(bearing)
                .zoom(zoom)
                .tilt(tilt)
                .target(LatLng(latitude, longitude)).build()
    }

    /**
     * Fixed prefix, then name and coordinates, so name Home at 1.5, 2.0 ends in "Home: [1.5,2.0]".
     */
    override fun toString(): String {
        return "\uD83D\uDCCD $name: [$latitude,$longitude]"
    }

    /**
     * Reads fields in the order writeToParcel writes them; a null id survives through readValue,
     * while a null name or mapMode throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readParcelable(MapMode::class.java.classLoader)!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeLong(ownerId)
        parcel.writeString(name)
        parcel.writeParcelable(mapMode, flags)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeFloat(zoom)
        parcel.writeFloat(tilt)
        parcel.writeFloat(bearing)
        // Stored as byte 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte(if (camera) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DiaryLocation> {
        override fun createFromParcel(parcel: Parcel): DiaryLocation {
            return DiaryLocation(parcel)
        }

        override fun newArray(size: Int): Array<DiaryLocation?> {
            return arrayOfNulls(size)
        }
    }
}
