/*
 * Covers the PIN lock: setting, changing and removing it in settings, the lock screen keypad,
 * biometric unlock, the lock timeout, and recovering a forgotten PIN through the local server.
 * controller holds the activity under test and is assigned only by openSettings or launchLocked,
 * so one of them must run before activity is read. launchLocked stores a PIN, enables it and moves
 * the clock forward before launching, so the app opens on the lock screen. Helpers click views by
 * id and then idle, fill SetPincodeDialog's fields, and read a field's error text.
 */
package ru.cynetra.safediary

import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PinTest {
    /**
     * Each list index equals its digit, so type can find a character's button by subtracting '0'.
     */
    private val digits = listOf(R.id.pin_btn_0, R.id.pin_btn_1, R.id.pin_btn_2, R.id.pin_btn_3, R.id.pin_btn_4,
        R.id.pin_btn_5, R.id.pin_btn_6, R.id.pin_btn_7, R.id.pin_btn_8, R.id.pin_btn_9)
    /**
     * Reading activity before controller has been assigned throws, because it is lateinit.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        freshApp()
        LocalServer.start()
    }

    @After
    fun tearDown() = LocalServer.stop()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Fails if no fragment has the tag or the fragment has no dialog.
     */
    private fun dialog(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    /** Fills SetPincodeDialog's fields (null leaves a field as it is) and presses OK. */
    private fun pinDialog(old: String? = null, pin1: String? = null, pin2: String? = null, email: String? = null) {
        val d = dialog("SetPincodeDialog")
        listOf(R.id.oldPin to old, R.id.pin1 to pin1, R.id.pin2 to pin2, R.id.email to email)
            .forEach { (id, text) -> if (text != null) d.findViewById<EditText>(id).setText(text) }
        d.findViewById<View>(R.id.ok).performClick()
        idle()
    }

    /**
     * The error shown on the TextInputLayout with this id in the PIN dialog, or null when there is
     * none.
     */
    private fun error(id: Int) = dialog("SetPincodeDialog").findViewById<TextInputLayout>(id).error?.toString()

    private fun openSettings() {
        controller = launch()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
    }

    /** Starts the app locked: the device has been up longer than the timeout. */
    private fun launchLocked() {
        Settings.pinCode = "1234"
        Settings.pinEnabled = true
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        controller = launch()
        assertEquals("PinFragment", activity.topScreen())
    }

    /**
     * For "12", taps button 1 and then button 2.
     */
    private fun type(pin: String) = pin.forEach { click(digits[it - '0']) }

    @Test
    fun setChangeAndRemoveThePinFromSettings() {
        openSettings()
        // Before a PIN exists, the options that depend on it are disabled.
        for (id in listOf(R.id.changePin, R.id.timeOut, R.id.biometry))
            assertFalse(activity.findViewById<View>(id).isEnabled)

        click(R.id.enablePin)
        // The confirmation does not match: the error appears on the second field and no PIN is
        // stored.
        pinDialog(pin1 = "1234", pin2 = "1243", email = "me@example.com")
        assertEquals(activity.getString(R.string.pins_do_not_match), error(R.id.inputPin2))
        assertNull(Settings.pinCode)
        // The other fields keep their text, so only the confirmation needs correcting.
        pinDialog(pin2 = "1234")
        assertTrue(Settings.pinEnabled)
        assertEquals("1234" to "me@example.com", Settings.pinCode to Settings.pinRestoreEmail)
        assertTrue(activity.findViewById<View>(R.id.changePin).isEnabled)

        click(R.id.changePin)
        // A wrong old PIN blocks the change and puts the error on the old-PIN field.
        pinDialog(old = "9999", pin1 = "5678", pin2 = "5678")
        assertEquals(activity.getString(R.string.wrong_pin), error(R.id.inputOldPin))
        // The new-PIN fields still hold 5678, so only the old PIN is retyped.
        pinDialog(old = "1234")
        assertEquals("5678", Settings.pinCode)

        // The same toggle turns the PIN off once the current PIN is entered.
        click(R.id.enablePin)
        pinDialog(old = "5678")
        assertFalse(Settings.pinEnabled)
        assertFalse(activity.findViewById<View>(R.id.changePin).isEnabled)
    }

    @Test
    fun lockScreenTypesDeletesClearsAndTakesTheTemporaryPin() {
        // A temporary PIN that the lock screen accepts.
        Settings.pinCodeTmp = "555"
        launchLocked()
        val password = activity.findViewById<TextView>(R.id.password)
        type("12")
        // The newest digit is shown and earlier ones are masked; after one second the newest digit
        // is masked too.
        assertEquals("•2", password.text.toString())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        idle()
        assertEquals("••", password.text.toString())
        // Delete removes one digit, and a long press clears the rest, so "555" is typed into an
        // empty field.
        click(R.id.pin_btn_delete)
        assertEquals("•", password.text.toString())
        activity.findViewById<View>(R.id.pin_btn_delete).performLongClick()
        type("555")

        assertEquals("HomeFragment", activity.topScreen())
        // The temporary PIN becomes the real PIN and is cleared, and the app then suggests
        // changing it.
        assertEquals("555" to null, Settings.pinCode to Settings.pinCodeTmp)
        (dialog("PwdChangeSuggestionDialog") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // When opened from the suggestion, the old-PIN field is hidden, so only the new PIN is
        // needed.
        assertEquals(View.GONE, dialog("SetPincodeDialog").findViewById<View>(R.id.inputOldPin).visibility)
        pinDialog(pin1 = "2468", pin2 = "2468")
        assertEquals("2468", Settings.pinCode)
    }

    @Test
    fun biometricsUnlockAndItsErrorsKeepTheLock() {
        // The device is made to report that biometric authentication is available.
        Shadow.extract<ShadowBiometricManager>(Application.instance.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Settings.pinUseBiometry = true
        launchLocked()

        // An error reply leaves the lock screen in place; the biometric button then starts a new
        // prompt, which succeeds.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        idle()
        assertEquals("PinFragment", activity.topScreen())
        click(R.id.pin_btn_biometr)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals("HomeFragment", activity.topScreen())
    }

    @Test
    fun theChosenTimeoutIsStoredAndLocksOnReturn() {
        Settings.pinCode = "1234"
        Settings.pinEnabled = true
        openSettings()
        click(R.id.timeOut)
        dialog("PinTimeoutDialog").apply {
            // Picker value 2 is stored as 60 seconds and shown as "1 minute".
            findViewById<NumberPicker>(R.id.pinTimeoutPicker).value = 2
            findViewById<View>(R.id.ok).performClick()
        }
        idle()
        assertEquals(60, Settings.pinTimeOut)
        assertEquals("1 minute", activity.findViewById<TextView>(R.id.pinTimeout).text.toString())

        // 50 seconds away is under the one-minute timeout, so settings stay on top; 61 seconds is
        // over it, so the lock screen appears.
        for ((away, screen) in listOf(50L to "SettingsFragment", 61L to "PinFragment")) {
            controller.pause().stop()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(away))
            controller.restart().resume()
            idle()
            assertEquals(screen, activity.topScreen())
        }
    }

    @Test
    fun forgottenPinIsMailedByTheServerAndUnlocks() {
        launchLocked()
        click(R.id.forgotPwd)
        // With no recovery address stored, the only result is a toast.
        assertEquals(activity.getString(R.string.no_email_address), ShadowToast.getTextOfLatestToast())

        Settings.pinRestoreEmail = "me@example.com"
        click(R.id.forgotPwd)
        // With the server stopped, sending fails with the no-network message.
        LocalServer.stop()
        val send = dialog("ForgotPasswordFragment").findViewById<View>(R.id.sendPassword)
        send.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sign_in_no_network_error) }

        LocalServer.start()
        send.performClick()
        // Once the server is back, a temporary PIN is stored, and the mail in the outbox names the
        // recipient and carries that PIN.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.password_sent) && Settings.pinCodeTmp != null }
        val newPin = Settings.pinCodeTmp!!
        assertTrue(File(LocalServer.dir, "outbox").listFiles()!!.any { it.readText().run { contains("To: me@example.com") && contains(newPin) } })
        // Typing the mailed PIN unlocks the app.
        type(newPin)
        assertEquals("HomeFragment", activity.topScreen())
    }
}
