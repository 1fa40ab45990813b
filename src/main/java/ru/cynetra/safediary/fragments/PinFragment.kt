/*
 * Implements a PIN lock screen that sits on top of the back stack and removes itself once the user
 * proves who they are. Tapped digits go into both the on-screen password view and the view model's
 * string, and every tap compares that string with the stored PIN and with the one-time restore
 * code. Biometric unlock and a forgotten-PIN flow offer other ways out, and any listed dialog
 * still open underneath is closed. onCreateView must set the binding before onViewCreated wires up
 * the listeners.
 */
package ru.cynetra.safediary.fragments

import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.vibrate
import ru.cynetra.safediary.databinding.FrgPinBinding
import ru.cynetra.safediary.fragments.dialogs.CheckForUpdatesDialog
import ru.cynetra.safediary.fragments.dialogs.DarkThemeDialog
import ru.cynetra.safediary.fragments.dialogs.DateTimePicker
import ru.cynetra.safediary.fragments.dialogs.DeleteEntriesDialog
import ru.cynetra.safediary.fragments.dialogs.DeleteEntryDialog
import ru.cynetra.safediary.fragments.dialogs.ExitEditModeDialog
import ru.cynetra.safediary.fragments.dialogs.FeedbackDialog
import ru.cynetra.safediary.fragments.dialogs.FontDialog
import ru.cynetra.safediary.fragments.dialogs.HiddenSettingsDialog
import ru.cynetra.safediary.fragments.dialogs.LogoutDialog
import ru.cynetra.safediary.fragments.dialogs.NoPermissionsDialog
import ru.cynetra.safediary.fragments.dialogs.NotificationsDisabledDialog
import ru.cynetra.safediary.fragments.dialogs.PinTimeoutDialog
import ru.cynetra.safediary.fragments.dialogs.PwdChangeSuggestionDialog
import ru.cynetra.safediary.fragments.dialogs.SetPincodeDialog
import ru.cynetra.safediary.fragments.dialogs.SwitchUserDialog
import ru.cynetra.safediary.fragments.dialogs.ThemeDialog
import ru.cynetra.safediary.fragments.dialogs.ToolbarSettings
import ru.cynetra.safediary.fragments.models.PinModel
import ru.cynetra.safediary.log

class PinFragment : BaseFragment(), View.OnClickListener {
    /**
     * Kept in a ViewModel so the typed digits survive view recreation; onViewCreated replays them
     * into the password view.
     */
    private val model: PinModel by viewModels()

    private lateinit var binding: FrgPinBinding

    /**
     * Every digit button shares this listener, and the check runs after each tap with no length
     * limit. For example, with pinCode "1234", the screen unlocks on the fourth tap, when pwd
     * becomes "1234".
     */
    override fun onClick(v: View?) {
        log.v("Pincode digit is clicked", print = true, tag = "ui")

        // Assumes the clicked view is a TextView with non-empty text, since first() throws on an
        // empty string.
        val inputChar: Char = (v as TextView).text.first()
        binding.password.append(inputChar)
        model.pwd += inputChar

        if (model.pwd == Settings.pinCode) {
            log.v("Pincode is correct! Unlocking...", print = true, tag = "ui")
            parentFragmentManager.popBackStack()
        } else if (model.pwd == Settings.pinCodeTmp) {
            log.v("Pincode (restore) is correct! Unlocking...", print = true, tag = "ui")

            // Shown on the parent manager so the dialog stays visible after this fragment is
            // popped.
            PwdChangeSuggestionDialog().show(
                parentFragmentManager,
                PwdChangeSuggestionDialog::class.simpleName
            )

            // The restore code becomes the real PIN and is then cleared, so it can unlock only
            // once.
            Settings.pinCode = Settings.pinCodeTmp
            Settings.pinCodeTmp = null
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FrgPinBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(false)

        // The observer keeps the toolbar background in step with the setting for as long as the
        // view exists. The value -1 means no image.
        Settings.backgroundIdLive.observe(viewLifecycleOwner) { backgroundId ->
            if (backgroundId == -1)
                binding.toolbarImage.setImageDrawable(null)
            else {
                // The !! throws if the live value is null.
                val toolbarBackground = ToolbarSettings.ToolbarBackgroundAdapter.getToolbarBackgroundById(backgroundId!!)
                val bitmap = BitmapFactory.decodeResource(resources, toolbarBackground.img)

                // REPEAT on both axes tiles the bitmap across the whole toolbar instead of
                // stretching it.
                val tiledDrawable = BitmapDrawable(resources, bitmap).apply {
                    setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                }
                binding.toolbarImage.setImageDrawable(tiledDrawable)
            }
        }

        binding.pinBtn1.setOnClickListener(this)
        binding.pinBtn2.setOnClickListener(this)
        binding.pinBtn3.setOnClickListener(this)
        binding.pinBtn4.setOnClickListener(this)
        binding.pinBtn5.setOnClickListener(this)
        binding.pinBtn6.setOnClickListener(this)
        binding.pinBtn7.setOnClickListener(this)
        binding.pinBtn8.setOnClickListener(this)
        binding.pinBtn9.setOnClickListener(this)
        binding.pinBtn0.setOnClickListener(this)

        binding.pinBtnDelete.setOnClickListener {
            log.v(""""Clear pincode digit" is clicked""", print = true, tag = "ui")
            // The view and the model are trimmed together so the dots and the compared string stay
            // the same length.
            binding.password.deleteLastChar()

            if (model.pwd.isNotEmpty())
                model.pwd = model.pwd.dropLast(1)
        }

        binding.pinBtnDelete.setOnLongClickListener {
            log.v(""""Clear pincode digit" is long clicked""", print = true, tag = "ui")
            binding.password.reset(true)
            model.pwd = ""
            vibrate()
            // Returning true consumes the long press, so the single-delete click does not also
            // fire.
            return@setOnLongClickListener true
        }

        // Restore already typed digits without revealing them
        binding.password.setShowPassword(false)
        model.pwd.forEach {
            binding.password.append(it)
        }

        // Turned back on only after the replay, so just the restored digits were added with
        // display off.
        binding.password.setShowPassword(true)

        val biometricManager = BiometricManager.from(Application.instance)
        // The biometric button appears only when the device reports usable biometrics and the user
        // has enabled them in settings.
        if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS &&
            Settings.pinUseBiometry
        ) {
            binding.pinBtnBiometr.visibility = View.VISIBLE
            val executor = ContextCompat.getMainExecutor(requireActivity())
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                // Errors, including dismissal with the negative button, are only logged, so the
                // PIN pad stays available.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    log.e("Biometric authentication error ($errorCode)! Description: $errString")
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    log.w("Biometric authentication failed")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        // Wrapped because the callback can arrive after the fragment is detached,
                        // and parentFragmentManager then throws IllegalStateException.
                        parentFragmentManager.popBackStack()
                    } catch (error: Exception) {
                        log.e("Can't leave pincode screen", error, print = true)
                    }
                }
            }
            val biometricPrompt = BiometricPrompt(this, executor, callback)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.pinDlgTitle))
                .setSubtitle(getString(R.string.pinDlgSubTitle))
                .setNegativeButtonText(getString(R.string.enterPin))
                .build()

            // The prompt opens at once when the screen appears; the button below reopens it after
            // it has been dismissed.
            biometricPrompt.authenticate(promptInfo)

            binding.pinBtnBiometr.setOnClickListener {
                log.v("biometricPrompt is clicked", print = true, tag = "ui")
                biometricPrompt.authenticate(promptInfo)
            }
        } else
            binding.pinBtnBiometr.visibility = View.INVISIBLE

        binding.forgotPwd.setOnClickListener {
            log.v("forgotPwd is clicked", print = true, tag = "ui")

            // The restore flow needs an email address, so without one the user only gets a
            // warning.
            if (Settings.pinRestoreEmail.isNullOrEmpty()) {
                Toasty.warning(
                    requireActivity(),
                    getString(R.string.no_email_address),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                ForgotPasswordFragment().show(parentFragmentManager, "ForgotPasswordFragment")
            }
        }

        // Close any dialogs left open behind the pincode screen
        @Suppress("NestedBlockDepth")
        listOf(
            CheckForUpdatesDialog::class,
            DarkThemeDialog::class,
            DateTimePicker::class,
            DeleteEntryDialog::class,
            ExitEditModeDialog::class,
            FeedbackDialog::class,
            LogoutDialog::class,
            NoPermissionsDialog::class,
            NotificationsDisabledDialog::class,
            PinTimeoutDialog::class,
            SetPincodeDialog::class,
            SwitchUserDialog::class,
            ThemeDialog::class,
            PwdChangeSuggestionDialog::class,
            DeleteEntriesDialog::class,
            FontDialog::class,
            ToolbarSettings::class,
            HiddenSettingsDialog::class
        ).forEach {
            // Dialogs are looked up by their class's simple name as the tag, the same tag used
            // when PwdChangeSuggestionDialog is shown above.
            val fragmentToBeHidden = parentFragmentManager.findFragmentByTag(it.simpleName)

            if (fragmentToBeHidden != null) {
                log.v("Try to hide dialog $fragmentToBeHidden")
                // commit() is asynchronous, so each removal takes effect on a later pass of the
                // main thread.
                parentFragmentManager.beginTransaction().remove(fragmentToBeHidden).commit()
            }
        }

        // Only the bottom system-bar inset is applied as padding, so the keypad clears the
        // navigation bar. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.root.setPadding(0, 0, 0, insets.bottom)
            windowInsets
        }
    }
}
