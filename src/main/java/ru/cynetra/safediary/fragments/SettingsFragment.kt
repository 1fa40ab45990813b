/*
 * Builds the settings screen: each row of the inflated layout is bound to a value in the global
 * Settings object, either read once or kept current through Settings live-data observers, and user
 * edits are written straight back to Settings. Most actions open a dialog or push another fragment
 * onto parentFragmentManager. Google sign-in leaves the app through startActivityForResult with
 * REQUEST_ID, and onActivityResult then saves the account through SettingsModel and starts
 * DiarySynchronizer. Several switches share onCheckedChanged, which picks the setting by view id.
 * Enabling the reminder may first need the POST_NOTIFICATIONS permission, and
 * onRequestPermissionsResult decides the switch's final state.
 */
package ru.cynetra.safediary.fragments

import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.core.view.setPadding
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.BuildConfig
import ru.cynetra.safediary.FontProvider
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.FrgSettingsBinding
import ru.cynetra.safediary.db.User
import ru.cynetra.safediary.formatPostDate
import ru.cynetra.safediary.fragments.dialogs.BackupDialog
import ru.cynetra.safediary.fragments.dialogs.DarkThemeDialog
import ru.cynetra.safediary.fragments.dialogs.ExportDialog
import ru.cynetra.safediary.fragments.dialogs.FontDialog
import ru.cynetra.safediary.fragments.dialogs.HiddenSettingsDialog
import ru.cynetra.safediary.fragments.dialogs.LogoutDialog
import ru.cynetra.safediary.fragments.dialogs.NotificationsDisabledDialog
import ru.cynetra.safediary.fragments.dialogs.PinTimeoutDialog
import ru.cynetra.safediary.fragments.dialogs.PincodeDialogMode
import ru.cynetra.safediary.fragments.dialogs.SetPincodeDialog
import ru.cynetra.safediary.fragments.dialogs.SwitchUserDialog
import ru.cynetra.safediary.fragments.dialogs.ThemeDialog
import ru.cynetra.safediary.fragments.dialogs.ToolbarSettings
import ru.cynetra.safediary.fragments.models.SettingsModel
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.log
import ru.cynetra.safediary.notifications.Chanel
import ru.cynetra.safediary.notifications.isNotificationChanelEnabled
import ru.cynetra.safediary.notifications.reminder.DiaryReminder
import ru.cynetra.safediary.sync.DiarySynchronizer
import ru.cynetra.safediary.sync.SyncState
import java.util.Locale

/**
 * Implements CompoundButton.OnCheckedChangeListener so the update-check, reminder, screenshot,
 * attachments and mood switches can share one handler, onCheckedChanged, which tells them apart by
 * view id.
 */
class SettingsFragment : BaseFragment(R.layout.frg_settings), CompoundButton.OnCheckedChangeListener {
    /**
     * Assigned in onCreateView and read by onViewCreated and the callbacks. updateTitles checks
     * isInitialized because it may run before the view exists.
     */
    private lateinit var binding: FrgSettingsBinding
    /**
     * Built in onViewCreated from the sign-in options. The sync row launches its sign-in intent,
     * and onActivityResult signs it out when the Drive scope is missing.
     */
    private lateinit var signInClient: GoogleSignInClient
    /**
     * Fragment-scoped view model that supplies the signed-in user as live data, the count of
     * unsynced entries read by logout, and saveUser used after a successful sign-in.
     */
    private val model: SettingsModel by viewModels()

    /**
     * Request code for the sign-in activity and the Play services error dialog. onActivityResult
     * acts only on results that carry this code.
     */
    private val REQUEST_ID = 123
    /**
     * Request code for the notification permission request; onRequestPermissionsResult ignores
     * every other code.
     */
    private val POST_NOTIFICATIONS_REQUEST = 1010

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FrgSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStop() {
        super.onStop()
        // Drops focus from the line-count field when the fragment stops. A value typed but not
        // confirmed with Done is not saved by this.
        binding.numberOfLines.clearFocus()
    }

    /**
     * Asks the Home and Calendar fragments to rebuild their entry lists after a display setting
     * changes. Each one is looked up by the tag of its simple class name, and the nullable cast
     * turns a missing fragment into a skipped call.
     */
    private fun updateLists() {
        val homeF = parentFragmentManager.findFragmentByTag(HomeFragment::class.simpleName) as HomeFragment?
        homeF?.updateEntryList()

        val calendarF = parentFragmentManager.findFragmentByTag(CalendarFragment::class.simpleName) as CalendarFragment?
        calendarF?.updateEntryList()
    }

    /**
     * Returns early when the fragment is detached or the view is not yet inflated, so it is safe
     * to call at any point in the lifecycle.
     */
    override fun updateTitles() {
        val activity = this.activity ?: return
        if(!this::binding.isInitialized) return

        val main = activity as MainActivity
        // Makes this screen's toolbar the activity's action bar, so the options menu from
        // onCreateOptionsMenu is shown on it.
        main.setSupportActionBar(binding.toolbar)
        // The navigation icon leaves the screen by popping the parent back stack.
        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        binding.toolbar.title = getString(R.string.nav_title_settings)
        binding.toolbar.subtitle = null

        main.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
        val mainActivity = activity as MainActivity

        binding.numberOfLines.setText(Settings.numberOfLines.toString())
        binding.numberOfLines.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Text that is empty or not a number becomes -1, which is outside the accepted
                    // range. For example "7" is saved and refreshes the lists, while "25", "abc"
                    // or "" leave Settings unchanged and show the 1..20 error on the field.
                    val newValue = binding.numberOfLines.text.toString().toIntOrNull() ?: -1
                    when (newValue) {
                        in 1..20 -> {
                            Settings.numberOfLines = newValue
                            Application.logEvent("max_lines_changed")
                            updateLists()
                            hideKeyboard()
                            binding.numberOfLines.clearFocus()
                        }
                        else -> binding.numberOfLines.error = getString(R.string.linesInterval, 1, 20)
                    }
                    // Done is reported as handled whether or not the value was valid. On an
                    // invalid value the field keeps focus and shows its error.
                    return@setOnEditorActionListener true
                }
            }
            // Other IME actions return false, so the default handling still applies.
            return@setOnEditorActionListener false
        }
        // Tapping anywhere on the row focuses the field, opens the keyboard and puts the cursor
        // after the existing digits.
        binding.numberOfLinesItem.setOnClickListener {
            showKeyboard(binding.numberOfLines)
            binding.numberOfLines.setSelection(binding.numberOfLines.text.length)
        }


        val biometricMgr = BiometricManager.from(Application.instance)
        // The observer runs with the current value and again on each change. Biometry can be used
        // only when a PIN is set and the device reports BIOMETRIC_SUCCESS, while the timeout and
        // change-PIN rows follow the PIN state alone.
        Settings.pinEnabledLive.observe(viewLifecycleOwner) { pinEnabled ->
            binding.enablePinSwitch.isChecked = pinEnabled

            if(pinEnabled && biometricMgr.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                // Children are toggled as well as the container because setting isEnabled on a
                // ViewGroup does not pass the change to its child views.
                binding.biometry.apply { children.forEach { it.isEnabled = true } }
                binding.biometry.isEnabled = true
            } else {
                binding.biometry.apply { children.forEach { it.isEnabled = false } }
                binding.biometry.isEnabled = false
            }
            binding.timeOut.isEnabled = pinEnabled
            binding.changePin.isEnabled = pinEnabled
        }
        Settings.pinTimeoutLive.observe(viewLifecycleOwner) { timeout ->
            binding.pinTimeout.text = PinTimeoutDialog.getTimeoutString(timeout, requireActivity())
        }

        binding.export.setOnClickListener {
            ExportDialog().show(parentFragmentManager, "ExportDialog")
        }

        // The dialog mode depends on the current PIN state: with a PIN set the row removes it,
        // otherwise it sets one. The enum name goes under the "mode" argument key.
        binding.enablePin.setOnClickListener {
            log.d("enablePin is clicked (SettingsFragment)", print=true, tag="ui")

            val mode = if(Settings.pinEnabled) PincodeDialogMode.REMOVE_PIN else PincodeDialogMode.SET_PIN
            SetPincodeDialog().apply {
                arguments = Bundle().apply {
                    putString("mode", mode.name)
                }
            }.show(parentFragmentManager, "SetPincodeDialog")
        }
        binding.changePin.setOnClickListener {
            log.v("changePin is clicked", print=true, tag="ui")
            // Passes the literal "CHANGE_PIN" under the same "mode" key that the enable row fills
            // with enum names.
            SetPincodeDialog().apply {
                arguments = Bundle().apply {
                    putString("mode", "CHANGE_PIN")
                }
            }.show(parentFragmentManager, "SetPincodeDialog")
        }

        binding.timeOut.setOnClickListener {
            log.d("timeOut is clicked (SettingsFragment)", print=true, tag="ui")
            PinTimeoutDialog().show(parentFragmentManager, "PinTimeoutDialog")
        }

        // The row click flips the switch and writes the setting. The switch's own listener then
        // fires on that flip and writes the same value, so both paths leave Settings matching the
        // switch.
        binding.biometrySwitch.isChecked = Settings.pinUseBiometry
        binding.biometry.setOnClickListener {
            log.d("biometry is clicked (SettingsFragment)", print=true, tag="ui")
            binding.biometrySwitch.isChecked = !binding.biometrySwitch.isChecked
            Settings.pinUseBiometry = binding.biometrySwitch.isChecked
        }
        binding.biometrySwitch.setOnCheckedChangeListener { _, isChecked ->
            Settings.pinUseBiometry = isChecked
        }


        // Asks for the email, a server auth code for the configured OAuth client id and the Drive
        // appdata scope. onActivityResult checks that this same scope was granted before it saves
        // the user.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestServerAuthCode(getString(R.string.oauth_client_id))
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
            .build()
        signInClient = GoogleSignIn.getClient(requireActivity(), gso)


        val gApiAvailability = GoogleApiAvailability.getInstance()
        binding.sync.setOnClickListener {
            log.d("sync is clicked (SettingsFragment)", print=true, tag="ui")
            // Play services are checked on every tap. On success the sign-in screen opens and the
            // result comes back to onActivityResult under REQUEST_ID.
            val resultCode = gApiAvailability.isGooglePlayServicesAvailable(Application.instance)
            if(resultCode == ConnectionResult.SUCCESS) {
                log.v("Sign in started!", print=true)
                (requireActivity() as MainActivity).setIgnoreLock(true)
                // setIgnoreLock(true) on MainActivity is called just before the external screen
                // opens. The permission request in onCheckedChanged makes the same call.
                startActivityForResult(signInClient.signInIntent, REQUEST_ID)
                return@setOnClickListener
            }

            // Errors the user can resolve show the Play services dialog, and all other errors show
            // a generic toast. The code is logged in both cases.
            if(gApiAvailability.isUserResolvableError(resultCode)) {
                val dialog = gApiAvailability.getErrorDialog(requireActivity(), resultCode, REQUEST_ID)
                dialog?.show()
            } else {
                Toasty.error(requireActivity(), getString(R.string.wtf_error)).show()
            }
            log.e("Can't start sign in. Code: ${gApiAvailability.getErrorString(resultCode)} ", print=true)
        }

        // Without a user the avatar returns to the placeholder icon, with padding, tint and a
        // round background, and the logout row is hidden. Every branch sets those properties
        // explicitly because an earlier user may have left a photo or initials in the view.
        model.userLiveData.observe(viewLifecycleOwner) { user ->
            if(user == null) {
                binding.avatarText.visibility = View.GONE
                binding.logout.visibility = View.GONE
                binding.avatar.setImageResource(R.drawable.ic_person)
                binding.avatar.setPadding(requireContext().resources.getDimension(R.dimen.avatar_padding).toInt())
                binding.avatar.imageTintList = ColorStateList.valueOf(
                    requireActivity().getColorFromAttr(R.attr.colorOnPrimary)
                )
                binding.avatar.setBackgroundResource(R.drawable.avatar_background)
                binding.signInTitle.setText(R.string.settings_sign_in)
                return@observe
            }

            // Before Glide loads the photo, the placeholder tint, background and padding are
            // cleared so the circle-cropped image fills the view without being tinted.
            if(user.avatar.isNotEmpty()) {
                binding.avatarText.visibility = View.GONE

                binding.avatar.imageTintList = null
                binding.avatar.background = null
                binding.avatar.setPadding(0)

                Glide.with(requireContext()).load(user.avatar)
                    .circleCrop().into(binding.avatar)
            } else {
                // Stays empty if building the initials throws, so the code falls back to the
                // placeholder icon.
                var text = ""
                try {
                    // Initials from the first two words of the name
                    text = user.displayName.split(" ")
                        .toMutableList()
                        .also { it.removeAll { item -> item.isEmpty() } }
                        .let { words ->
                            when(words.size) {
                                0 -> ""
                                1 -> words[0].first().toString()
                                else -> "${words[0].first()}${words[1].first()}"
                            }
                        }
                        .uppercase(Locale.getDefault())
                } catch (e: Exception) { log.e("Can't handle user name to create avatar", e, true) }

                if(text.isNotEmpty()) {
                    binding.avatarText.visibility = View.VISIBLE
                    binding.avatarText.text = text
                    binding.avatar.setImageDrawable(null)
                } else {
                    binding.avatarText.visibility = View.GONE
                    binding.avatar.setImageResource(R.drawable.ic_person)
                    binding.avatar.setPadding(requireContext().resources.getDimension(R.dimen.avatar_padding).toInt())
                    binding.avatar.imageTintList = ColorStateList.valueOf(
                        requireActivity().getColorFromAttr(R.attr.colorOnPrimary)
                    )
                }
                // The round background is set in both branches, because the photo branch of an
                // earlier user may have removed it.
                binding.avatar.setBackgroundResource(R.drawable.avatar_background)
            }
            binding.signInTitle.text = user.displayName
            binding.logout.visibility = View.VISIBLE
        }

        DiarySynchronizer.userSyncState.observe(viewLifecycleOwner) { syncState ->
            when(syncState.state) {
                SyncState.NO_USER -> binding.signInSubTitle.setText(R.string.settings_sign_in_descr)
                SyncState.NOT_INITIALIZED, SyncState.IDLE -> {
                    // A lastSyncTime of 0 is treated as never synced. Any other value is formatted
                    // with formatPostDate into the "last sync at" text.
                    if(syncState.lastSyncTime == 0L) {
                        binding.signInSubTitle.text = getString(R.string.not_yet_synced)
                    } else {
                        binding.signInSubTitle.text = getString(R.string.last_sync_at, formatPostDate(syncState.lastSyncTime, resources))
                    }
                }
                SyncState.UNKNOWN_ERROR -> binding.signInSubTitle.text = getString(R.string.sync_error_unknown)
                SyncState.SYNCING, SyncState.WAITING_FOR_TOKEN -> binding.signInSubTitle.text = getString(R.string.syncing_in_progress)
                SyncState.NO_NETWORK -> binding.signInSubTitle.text = getString(R.string.sync_error_no_network)
                SyncState.AUTH_NEEDED -> binding.signInSubTitle.text = getString(R.string.sync_error_auth_needed)
                SyncState.LOGGING_OUT -> binding.signInSubTitle.text = getString(R.string.sync_logging_out)
                SyncState.NO_FREE_SPACE_ERROR -> binding.signInSubTitle.text = getString(R.string.sync_error_no_space)
            }
        }

        binding.logout.setOnClickListener {
            log.d("logout is clicked (SettingsFragment)", print=true, tag="ui")

            // If any entries are not yet synced, LogoutDialog is shown with the count under
            // "number" and logout is left to that dialog. With zero unsynced entries the logout
            // happens at once.
            val number = model.notSyncedEntriesNumber
            if(number > 0) {
                val logoutDialog = LogoutDialog()
                logoutDialog.setArguments(Bundle().also {
                    it.putInt("number", number)
                })
                logoutDialog.show(parentFragmentManager, logoutDialog.javaClass.simpleName)
                return@setOnClickListener
            }

            log.w("Perform user logout", print=true)
            DiarySynchronizer.logout()
        }


        binding.themeSettings.setOnClickListener {
            val themeDialog = ThemeDialog()
            themeDialog.show(parentFragmentManager, ThemeDialog::class.simpleName)
        }

        binding.darkTheme.setOnClickListener {
            val darkThemeDialog = DarkThemeDialog()
            darkThemeDialog.show(parentFragmentManager, DarkThemeDialog::class.simpleName)
        }

        // The night-mode labels are matched by position: index 0 for follow-system, 1 for always
        // dark and 2 for never dark. Any other mode value shows the fallback text.
        val nightModes = resources.getStringArray(R.array.nightModes)
        Settings.themeLive.observe(viewLifecycleOwner) {
            // The theme value is used directly as an index into the themeNames array.
            binding.currentThemeName.text = requireContext().resources.getStringArray(R.array.themeNames)[it]
        }
        Settings.nightModeLive.observe(viewLifecycleOwner) {
            binding.darkThemeState.text = when(it) {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> nightModes[0]
                AppCompatDelegate.MODE_NIGHT_YES -> nightModes[1]
                AppCompatDelegate.MODE_NIGHT_NO -> nightModes[2]
                else -> "Wrong state \u274c"
            }
        }


        // Runs before the reminder observer below is attached. If the reminder notification
        // channel has been turned off in system settings, the stored flag and the scheduled
        // reminder are switched off, so the switch first appears unchecked.
        if(!isNotificationChanelEnabled(Chanel.REMINDER) && Settings.reminderEnabled) {
            Settings.reminderEnabled = false
            DiaryReminder.setEnabled(false)
        }

        Settings.reminderEnabledLive.observe(viewLifecycleOwner) { reminderEnabled ->
            binding.enableReminderSwitch.setOnCheckedChangeListener(null)
            binding.enableReminderSwitch.isChecked = reminderEnabled
            binding.enableReminderSwitch.setOnCheckedChangeListener(this@SettingsFragment)

            binding.customizeReminder.isEnabled = reminderEnabled
            binding.customizeReminder.children.forEach { it.isEnabled = reminderEnabled }
        }

        // Toggling the switch runs onCheckedChanged, so a tap on the row goes through the same
        // permission and channel checks as a tap on the switch.
        binding.enableReminder.setOnClickListener {
            binding.enableReminderSwitch.toggle()
        }


        // For this switch and the ones below, isChecked is set before the listener is attached, so
        // the initial value does not run onCheckedChanged.
        binding.showAttachementsSwitch.isChecked = Settings.showAttachments
        binding.showAttachementsSwitch.setOnCheckedChangeListener(this)
        binding.showAttachements.setOnClickListener {
            binding.showAttachementsSwitch.toggle()
        }

        binding.showMoodSwitch.isChecked = Settings.showMood

        binding.showMoodSwitch.setOnCheckedChangeListener(this)
        binding.showMood.setOnClickListener {
            binding.showMoodSwitch.toggle()
        }


        binding.screenshotSwitch.isChecked = Settings.disableScreenshots
        binding.screenshotSwitch.setOnCheckedChangeListener(this)
        binding.screenshot.setOnClickListener {
            binding.screenshotSwitch.toggle()
        }


        binding.customizeReminder.setOnClickListener {
            // ReminderFragment is added on top of this fragment in the shared container, not in
            // place of it, and put on the back stack so Back returns to this screen.
            parentFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.frg_anim_in, R.anim.frg_anim_out,
                    R.anim.frg_anim_in, R.anim.frg_anim_out,
                )
                add(R.id.container, ReminderFragment(), "ReminderFragment")
                addToBackStack("ReminderFragment")
                commit()
            }
        }

        binding.backup.setOnClickListener {
            BackupDialog().show(parentFragmentManager, BackupDialog::class.simpleName)
        }

        Settings.advEnabledLive.observe(viewLifecycleOwner) {
            // Only hides the premium block. A later true value does not show it again from here.
            if(!it) binding.premium.visibility = View.GONE
        }

        // For the googlePlay flavor the purchase block depends on working Play services, while the
        // rustore flavor shows it without that check and changes the subtitle text. For any other
        // flavor the block keeps the visibility set by the layout and the observer above.
        when(BuildConfig.FLAVOR) {
            "googlePlay" -> {
                if(gApiAvailability.isGooglePlayServicesAvailable(Application.instance) == ConnectionResult.SUCCESS) {
                    binding.premium.visibility = if(mainActivity.isAdRequested()) View.VISIBLE else View.GONE
                    binding.disableAds.setOnClickListener {
                        (activity as MainActivity).startPurchaseAdsFree()
                    }
                } else {
                    log.w("Google play services are not available (or non googlePlay flavor). Hide disableAds button")
                }
            }
            "rustore" -> {
                binding.premium.visibility = if(mainActivity.isAdRequested()) View.VISIBLE else View.GONE
                binding.textViewSubTitle1.setText(R.string.one_time_payment)
                binding.disableAds.setOnClickListener {
                    (activity as MainActivity).startPurchaseAdsFree()
                }

            }
        }

        // Use same callbacks due to font name contains font size
        Settings.fontIdLive.observe(viewLifecycleOwner) { updateFontItem() }
        Settings.fontSizeLive.observe(viewLifecycleOwner) { updateFontItem() }
        // The font dialog changes fontId or fontSize in Settings, and the observers above then
        // refresh the row.
        binding.font.setOnClickListener {
            log.d("\"Font\" is clicked (SettingsFragment)", print=true, tag="ui")
            val fontDialog = FontDialog()
            fontDialog.show(parentFragmentManager, FontDialog::class.simpleName)
        }


        // Set before the listener at the end of this block is attached, so showing the stored
        // value does not start a forced update check.
        binding.checkForUpdatesSwitch.isChecked = Settings.checkForUpdates
        binding.appVersion.text = getString(R.string.current_version, BuildConfig.VERSION_NAME)
        binding.checkForUpdates.setOnClickListener {
            binding.checkForUpdatesSwitch.toggle()
        }
        binding.checkForUpdatesSwitch.setOnCheckedChangeListener(this)


        binding.experimental.visibility = if(resources.getBoolean(R.bool.isLangExperimental)) View.VISIBLE else View.GONE
        // A tap on the row is forwarded to the menu button, so the popup is anchored on that
        // button in both cases.
        binding.language.setOnClickListener { binding.languageMenu.callOnClick() }
        binding.languageMenu.setOnClickListener { view ->
            log.d("\"Language\" is clicked", print=true, tag="ui")
            PopupMenu(requireActivity(), view).apply {
                menuInflater.inflate(R.menu.lang_menu, menu)

                setOnMenuItemClickListener {
                    // Each menu id maps to a language tag. An id not in the list gives an empty
                    // tag, and that becomes an empty locale list, which AppCompat treats as
                    // following the system language.
                    val locale = when(it.itemId) {
                        R.id.lang_en -> "en"
                        R.id.lang_ru -> "ru"
                        R.id.lang_uz -> "uz"
                        R.id.lang_ar -> "ar"
                        R.id.lang_az -> "az"
                        R.id.lang_de -> "de"
                        R.id.lang_fr -> "fr"
                        R.id.lang_hi -> "hi"
                        R.id.lang_pt -> "pt"
                        R.id.lang_uk -> "uk"
                        R.id.lang_sr -> "sr"
                        R.id.lang_es -> "es"
                        R.id.lang_bn -> "bn"
                        R.id.lang_fa -> "fa"
                        R.id.lang_tr -> "tr"
                        R.id.lang_ko -> "ko"
                        R.id.lang_fil -> "fil"
                        R.id.lang_in -> "in"
                        R.id.lang_it -> "it"
                        R.id.lang_vi -> "vi"
                        R.id.lang_pl -> "pl"
                        R.id.lang_ne -> "ne"
                        R.id.lang_ja -> "ja"
                        R.id.lang_ms -> "ms"
                        R.id.lang_nl -> "nl"
                        R.id.lang_nb -> "nb"
                        R.id.lang_sv -> "sv"
                        R.id.lang_th -> "th"
                        R.id.lang_ro -> "ro"
                        R.id.lang_iw -> "iw"
                        R.id.lang_bg -> "bg"
                        R.id.lang_sl -> "sl"
                        R.id.lang_hr -> "hr"
                        R.id.lang_bs -> "bs"
                        R.id.lang_hu -> "hu"
                        R.id.lang_el -> "el"
                        R.id.lang_ka -> "ka"
                        R.id.lang_cs -> "cs"
                        R.id.lang_fi -> "fi"
                        R.id.lang_da -> "da"
                        R.id.lang_sk -> "sk"
                        R.id.lang_km -> "km"
                        R.id.lang_et -> "et"
                        R.id.lang_lo -> "lo"
                        R.id.lang_lt -> "lt"
                        R.id.lang_lv -> "lv"
                        R.id.lang_kk -> "kk"
                        R.id.lang_jv -> "jv"
                        R.id.lang_pa -> "pa"
                        else -> ""
                    }
                    val appLocale = if(locale.isEmpty()) {
                        log.d("App language set to default", print=true, tag="ui")
                        LocaleListCompat.getEmptyLocaleList()
                    } else {
                        log.d("App language set to $locale", print=true, tag="ui")
                        LocaleListCompat.create(Locale(locale))
                    }
                    Application.logEvent("lang_changed", null)
                    // AppCompat applies and stores the chosen locales for the whole app, so this
                    // call replaces any restart or manual resource update.
                    AppCompatDelegate.setApplicationLocales(appLocale)
                    true
                }
            }.show()
        }


        binding.toolbarStyle.setOnClickListener {
            log.d("\"Toolbar settings\" is clicked (from Settings fragment)", print=true, tag="ui")
            Application.logEvent("diary_toolbar_settings", null)
            ToolbarSettings().show(parentFragmentManager, "ToolbarSettings")
        }
        // A local counter held by the click lambda. Every seventh tap on the toolbar opens the
        // hidden settings dialog and resets the count, and a new view starts again from zero.
        var toolbarClicks = 0
        binding.toolbar.setOnClickListener {
            ++toolbarClicks
            if(toolbarClicks == 7) {
                toolbarClicks = 0

                val hiddenSettingsDialog = HiddenSettingsDialog()
                hiddenSettingsDialog.show(parentFragmentManager, "HiddenSettingsDialog")
            }
        }

        // Only the left and right system-bar insets are applied, as horizontal padding on the
        // container and toolbar. The insets are returned unconsumed, so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.container.setPadding(systemBars.left, 0, systemBars.right, 0)
            binding.toolbar.setPadding(systemBars.left, 0, systemBars.right, 0)
            return@setOnApplyWindowInsetsListener insets
        }
    }

    /**
     * Tells the dialog which channel is disabled by passing the string "REMINDER" under the
     * "chanel" argument.
     */
    private fun showNoNotificationPermissions() {
        val dialog = NotificationsDisabledDialog()
        dialog.arguments = Bundle().apply {
            putString("chanel", "REMINDER")
        }
        dialog.show(parentFragmentManager, "NotificationsDisabledDialog")
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(buttonView.id) {
            // Turning update checks on also starts a forced check right away. Turning them off
            // only stores the flag.
            R.id.checkForUpdatesSwitch -> {
                Settings.checkForUpdates = isChecked
                if(isChecked) {
                    (requireActivity() as MainActivity).checkForUpdates(force = true)
                }
                log.d("checkForUpdates settings changed to $isChecked", print=true, tag="ui")
            }
            R.id.enableReminderSwitch -> {
                if(isChecked) {
                    // On Android 13 and later without POST_NOTIFICATIONS, the permission is
                    // requested and the handler returns without saving. The switch stays checked,
                    // and onRequestPermissionsResult sets its final state and the stored value.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                POST_NOTIFICATIONS_REQUEST
                            )
                            (requireActivity() as MainActivity).setIgnoreLock(true)
                            return
                        }
                    }
                    // If the reminder channel is disabled, the switch is unchecked. That runs this
                    // handler again with false, and the disable branch then stores false and
                    // cancels the reminder.
                    if(!isNotificationChanelEnabled(Chanel.REMINDER)) {
                        showNoNotificationPermissions()
                        buttonView.isChecked = false
                        return
                    }
                    Settings.reminderEnabled = isChecked
                    DiaryReminder.setEnabled(isChecked)

                } else {
                    DiaryReminder.setEnabled(isChecked)
                    Settings.reminderEnabled = isChecked
                }
            }
            R.id.screenshotSwitch -> {
                Settings.disableScreenshots = isChecked
            }
            // Attachment visibility changes what the Home and Calendar lists draw, so both are
            // rebuilt.
            R.id.showAttachementsSwitch -> {
                Settings.showAttachments = isChecked

                Application.logEvent("show_attachments_changed")
                updateLists()
            }
            // Mood visibility refreshes the Home list and the Profile mood block, and leaves the
            // Calendar list as it is.
            R.id.showMoodSwitch -> {
                log.d("Mood settings changed to $isChecked", print=true, tag="ui")

                Settings.showMood = isChecked
                val homeF = parentFragmentManager.findFragmentByTag(HomeFragment::class.simpleName) as HomeFragment?
                homeF?.updateEntryList()

                val profileF = parentFragmentManager.findFragmentByTag(ProfileFragment::class.simpleName) as ProfileFragment?
                profileF?.apply {
                    updateMoodBlockVisibility()
                }
            }
            else -> {}
        }
    }

    /**
     * Finishes the reminder flow that onCheckedChanged started. An empty result array, as from a
     * cancelled request, goes to the denied branch. Because the switch listener is attached,
     * setting the switch to false here runs onCheckedChanged's disable branch, which writes the
     * same values again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if(requestCode == POST_NOTIFICATIONS_REQUEST) {
            // The permission alone is not enough: the reminder channel must also be enabled, or
            // the reminder stays off and the disabled-notifications dialog is shown.
            if(grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                log.d("POST_NOTIFICATIONS permission has been granted", true)
                if(isNotificationChanelEnabled(Chanel.REMINDER)) {
                    binding.enableReminderSwitch.isChecked = true
                    Settings.reminderEnabled = true
                    DiaryReminder.setEnabled(true)
                } else {
                    log.w("Notification chanel is disabled", true)
                    binding.enableReminderSwitch.isChecked = false
                    Settings.reminderEnabled = false
                    DiaryReminder.setEnabled(false)

                    showNoNotificationPermissions()
                }
            } else {
                log.w("POST_NOTIFICATIONS permission has not been granted", true)
                binding.enableReminderSwitch.isChecked = false
                Settings.reminderEnabled = false
                DiaryReminder.setEnabled(false)

                showNoNotificationPermissions()
            }
        }
    }

    /**
     * Handles only REQUEST_ID. A successful result is saved as a user only when an account is
     * returned and the Drive appdata scope was granted. Any exception while reading the result
     * shows a generic error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ID) {
            log.i("SignIn result code=$resultCode", print=true)
            if(resultCode == Activity.RESULT_OK) {
                try {
                    val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException::class.java)
                    if(account != null) {
                        if(GoogleSignIn.hasPermissions(account, Scope("https://www.googleapis.com/auth/drive.appdata"))) {
                            // The new user starts with an empty page token.
                            val user = User(
                                displayName = account.displayName.toString(),
                                email = account.email.toString(),
                                avatar = account.photoUrl?.toString() ?: "",
                                id = account.id.toString(),
                                pageToken = ""
                            )

                            // If a different account was signed in before, the new account is not
                            // saved. SwitchUserDialog receives both display names and handles the
                            // choice. The same account, or no previous account, is saved and a
                            // sync starts.
                            val oldUser = model.userLiveData.value
                            if(oldUser != null && oldUser.id != user.id) {
                                log.w("Users mismatch! Old user: ${oldUser.id} new user: ${user.id} ")

                                val switchUserDialog = SwitchUserDialog()
                                val bundle = Bundle()
                                bundle.putString("old_user", oldUser.displayName)
                                bundle.putString("new_user", user.displayName)
                                switchUserDialog.arguments = bundle
                                switchUserDialog.show(parentFragmentManager, SwitchUserDialog::class.simpleName)
                                return
                            } else {
                                model.saveUser(user)
                                log.i("User ${user.id} is signed in!", true)
                                Application.logEvent("login", null)

                                DiarySynchronizer.startSync()
                            }
                        } else {
                            log.w("No google drive permission!", true)
                            Toasty.error(requireActivity(), getString(R.string.grant_google_drive_permisson), Toast.LENGTH_LONG).show()
                            // Without the Drive scope the account is signed out of the client
                            // after the toast.
                            signInClient.signOut()
                        }
                    } else {
                        log.e("Can't sign in. Account is null", true)
                    }
                } catch(e: Exception) {
                    Toasty.error(requireActivity(), R.string.wtf_error).show()
                    log.e("Can't sign in (unknown reason)", e, true)
                }
            } else {
                // Starts from the generic message. If data is null or cannot be parsed, the
                // exception is caught and the code stays null, so "Unknown sign in error" is
                // logged and the generic toast is shown.
                var errorMsg: String? = getString(R.string.wtf_error)     // Can't parse error code
                var errorCodeValue: Int? = null
                try {
                    val signInStatus = (Auth.GoogleSignInApi.getSignInResultFromIntent(data!!))
                    val statusCode = signInStatus.status.statusCode
                    errorCodeValue = statusCode
                    // A cancelled sign-in gives a null message, so only a warning is logged and no
                    // toast is shown. A network error gets its own text, and any other code keeps
                    // the generic text with the code name logged.
                    errorMsg = when(statusCode) {
                        GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> null
                        CommonStatusCodes.NETWORK_ERROR -> getString(R.string.sign_in_no_network_error)
                        else -> errorMsg
                    }
                } catch(e: Exception) { log.e("Can'e parse error code", e, true) }
                if(errorMsg != null) {
                    if(errorCodeValue == null) {
                        log.e("Unknown sign in error")
                    } else {
                        log.e("Sign in error: ${CommonStatusCodes.getStatusCodeString(errorCodeValue)}", true)
                    }
                } else {
                    log.w("Sign in has been canceled", true)
                }
                errorMsg?.let { Toasty.error(requireActivity(), errorMsg, Toast.LENGTH_LONG).show() }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so only the items from settings_menu are shown.
        menu.clear()
        inflater.inflate(R.menu.settings_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.feedback -> {
                // The target depends on whether the device runs in television UI mode. Each of the
                // two addresses is stored Base64-encoded, decoded here and opened with
                // ACTION_VIEW.
                val uiManager: UiModeManager = Application.instance.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                val url = if (uiManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                    String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT))
                } else {
                    String(Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", Base64.DEFAULT))
                }


                val intent = Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                // The activity is started from the application context rather than an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Application.instance.startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the font name and size joined by a bullet, for example a size of 16 appears as "name •
     * 16". Then every BaseFragment held by the parent manager, this one included, is told that the
     * font changed.
     */
    private fun updateFontItem() {
        val fontName = FontProvider.getFontById(Settings.fontId).name
        binding.fontState.text = "$fontName \u2022 ${Settings.fontSize}"

        // Notify fragments that font has been changed
        parentFragmentManager.fragments.forEach {
            if(it != null && it is BaseFragment) {
                it.onFontChanged()
            }
        }
    }
}
