/*
 * Shows a reminder settings screen where the user picks weekdays, a time, and a notification title
 * and text. Each change is written straight into a ReminderModel, which keeps it across view
 * recreation. onCreateView inflates the binding, and onViewCreated, updateTitles and
 * onOptionsItemSelected all read it, so they only work after inflation. onViewCreated fills the
 * controls from the model and installs listeners. The save menu item checks both text fields, asks
 * the model to persist and pops the fragment, while the test button shows a notification from the
 * current fields without saving.
 */
package ru.cynetra.safediary.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.DialogReminderSettingsBinding
import ru.cynetra.safediary.fragments.models.ReminderModel
import ru.cynetra.safediary.locale
import ru.cynetra.safediary.log
import ru.cynetra.safediary.notifications.reminder.DiaryReminder
import ru.cynetra.safediary.notifications.reminder.Weekday
import ru.cynetra.safediary.notifications.showReminderNotification

class ReminderFragment : BaseFragment() {
    /**
     * Scoped to this fragment by viewModels, so selections outlive configuration changes and
     * onViewCreated refills the controls from it.
     */
    private val model by viewModels<ReminderModel>()
    /**
     * updateTitles checks isInitialized on this, since it may run before onCreateView has set it.
     */
    private lateinit var binding: DialogReminderSettingsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogReminderSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        // Choosing days
        val locale = resources.locale()
        // The toggles follow the locale's week order, so day0 is the locale's first weekday rather
        // than a fixed day. ordered needs at least seven entries for the loop below.
        val dayViews = listOf(
            binding.day0,
            binding.day1,
            binding.day2,
            binding.day3,
            binding.day4,
            binding.day5,
            binding.day6
        )
        val ordered = Weekday.getOrderedDaysOfWeek(locale)
        for (i in dayViews.indices) {
            val dayView = dayViews[i]
            val day = ordered[i]
            dayView.text = day.getAbbreviationFor(locale)
            dayView.isChecked = model.selectedDays.contains(day)
            dayView.setOnClickListener {
                val selectedDays = model.selectedDays

                // Do not let user to disable last checked day
                if (selectedDays.size == 1 && dayView.isChecked) {
                    Toasty.warning(requireActivity(), getString(R.string.choose_one_day)).show()
                } else {
                    dayView.toggle()
                    if (dayView.isChecked) {
                        // The set is replaced rather than mutated. For example, with {MON, TUE}
                        // and TUE checked, a click stores {MON}. A later click on MON hits the
                        // guard above and leaves it checked.
                        model.selectedDays = selectedDays + day
                    } else {
                        model.selectedDays = selectedDays - day
                    }
                }
            }
        }

        // Choosing time
        binding.timePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()))
        binding.timePicker.hour = model.selectedTime.first
        binding.timePicker.minute = model.selectedTime.second

        // Choosing title and text
        val title = model.title ?: Settings.reminderNotifTitle ?: getString(R.string.reminder_title)
        val text = model.text ?: Settings.reminderNotifText ?: getString(R.string.reminder_text)
        // Falls back from the model to the stored Settings, then to the default string. The text
        // is set before the watchers are added, so these initial values are not copied into the
        // model.
        binding.notificationTitle.setText(title)
        binding.notificationText.setText(text)
        binding.notificationTitle.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit overwrites model.title, including with an empty string. Emptiness is
                // caught only by the test button and save.
                model.title = s.toString()
            }
        })
        binding.notificationText.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                model.text = s.toString()
            }
        })

        // Listen to any time changes
        binding.timePicker.setOnTimeChangedListener { _, hour, minute ->
            log.d("Set reminder time to $hour:$minute", true, "")

            model.selectedTime = hour to minute
        }

        // Test notification with current settings
        binding.notifTest.setOnClickListener {
            // The title is checked first, so when both fields are empty only the title shows an
            // error.
            if (binding.notificationTitle.text.isNullOrEmpty())
                binding.notificationTitle.error = getString(R.string.enter_title)
            else if (binding.notificationText.text.isNullOrEmpty())
                binding.notificationText.error = getString(R.string.enter_text)
            else
                showReminderNotification(
                    binding.notificationTitle.text.toString(),
                    binding.notificationText.text.toString()
                )
        }

        // The container gets side and bottom insets and the toolbar gets side insets only. The top
        // inset is not applied here. Returning insets leaves them unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.container.setPadding(systemInsets.left, 0, systemInsets.right, systemInsets.bottom)
            binding.toolbar.setPadding(systemInsets.left, 0, systemInsets.right, 0)
            insets
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing drops items added by other menu owners, so only this fragment's menu is shown.
        menu.clear()
        inflater.inflate(R.menu.reminder_frg_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_save -> {
                // Returns true to mark the item handled while keeping the screen open for
                // correction.
                if (binding.notificationTitle.text.isNullOrEmpty()) {
                    binding.notificationTitle.error = getString(R.string.enter_title)
                    return true
                }
                if (binding.notificationText.text.isNullOrEmpty()) {
                    binding.notificationText.error = getString(R.string.enter_text)
                    return true
                }

                // Persisting happens before popBackStack, so the settings are saved before the
                // screen closes.
                model.saveReminderSettings()
                Toasty.success(requireActivity(), getString(R.string.settings_saved)).show()
                parentFragmentManager.popBackStack()
                return true
            }
        }
        // Returning false lets other handlers process unrecognised items.
        return false
    }

    override fun updateTitles() {
        // Both guards make this a no-op when the fragment is detached or not yet inflated.
        if (activity == null)
            return

        if (!::binding.isInitialized)
            return

        val mainActivity = requireActivity() as MainActivity

        // The toolbar must become the support action bar before supportActionBar can be set up
        // below.
        mainActivity.setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }
        binding.toolbar.title = getString(R.string.reminder_settings)
        binding.toolbar.subtitle = getString(R.string.reminder_time_setting)

        val actionBar = mainActivity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @Suppress("unused")
    private fun onLongClickPrintReminders(view: View): Boolean {
        DiaryReminder.printAllReminderTasks()
        return true
    }
}
