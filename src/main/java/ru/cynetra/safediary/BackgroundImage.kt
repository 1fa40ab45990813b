/*
 * Pairs a background id with its drawable resource.
 */
package ru.cynetra.safediary

class BackgroundImage (
        val id: Int?,
        val img: Int
) {
}
