/*
 * Describes one selectable font by id, display name, font resource and file name.
 */
package ru.cynetra.safediary

import androidx.annotation.FontRes

class Font(
    val id: Int,
    val name: String,
    @FontRes val typeface: Int,
    val fileName: String,
    val fontType: String = "truetype"
)
