package ru.cynetra.safediary.db

import android.graphics.Typeface

class Tag(

    /**
     * id in database
     */
    var id: Long?,

    /**
     * name of the tag
     */
    var name: String,

    var number: Long

) : Comparable<Tag> {

    /**
     * is the tag checked
     */
    var checked: Boolean = false

    /**
     * style of the tag
     */
    var style: Pair<Int, Typeface?>? = null

    /**
     * Higher number sorts first; equal numbers fall back to name, ignoring case. Number 5 precedes
     * 3, and "apple" precedes "Banana".
     */
    override fun compareTo(other: Tag): Int {
        if (number > other.number) return -1
        return if (number < other.number) 1 else String.CASE_INSENSITIVE_ORDER.compare(name, other.name)
    }

    override fun toString(): String = "[name=$name, number=$number, style=$style]"

}
