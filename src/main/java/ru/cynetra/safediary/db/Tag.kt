/*
 * Room entity for a named tag with a count; checked and style are not persisted.
 */
package ru.cynetra.safediary.db

import android.graphics.Typeface
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "tags")
class Tag(

    /**
     * id in database
     */
    @PrimaryKey
    var id: Long?,

    /**
     * name of the tag
     */
    @ColumnInfo(name = "tag")
    var name: String,

    var number: Long

) : Comparable<Tag> {

    /**
     * is the tag checked
     */
    @Ignore
    var checked: Boolean = false

    /**
     * style of the tag
     */
    @Ignore
    var style: Pair<Int, Typeface?>? = null

    /**
     * Larger number sorts first, then case-insensitive name: number 5 precedes 3, and equal
     * numbers put apple before Banana.
     */
    override fun compareTo(other: Tag): Int {
        if (number > other.number) return -1
        return if (number < other.number) 1 else String.CASE_INSENSITIVE_ORDER.compare(name, other.name)
    }

    override fun toString(): String = "[name=$name, number=$number, style=$style]"

}
