/*
 * Kinds of diary attachment; Converter stores each one as an integer code.
 */
package ru.cynetra.safediary.db

enum class AttachmentType {
    IMAGE,
    VOICE,
    VIDEO,
    FILE
}
