/*
 * Names the three modes a PIN code dialog can run in.
 */
package ru.cynetra.safediary.fragments.dialogs

enum class PincodeDialogMode {
    SET_PIN,
    CHANGE_PIN,
    REMOVE_PIN
}
