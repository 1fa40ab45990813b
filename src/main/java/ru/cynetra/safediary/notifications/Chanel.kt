/*
 * Lists notification channels; each constant's name is the channel id.
 */
package ru.cynetra.safediary.notifications

enum class Chanel {
        REMINDER
}
