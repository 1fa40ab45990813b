/*
 * Shows a date picker and a time picker in one view, starting from the "date" argument in
 * milliseconds, or from the current time. The setTime button crossfades between the two pickers,
 * and the saved-state bundle records which one is visible across recreation. On OK the chosen
 * fields are written back into the same calendar. The result in milliseconds goes to the fragment
 * tagged "EntryEditFragment" via onDateSelected.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import es.dmoral.toasty.Toasty
import java.util.Calendar
import java.util.GregorianCalendar
import ru.cynetra.safediary.R
import ru.cynetra.safediary.crossfade
import ru.cynetra.safediary.databinding.DialogDateTimePickerBinding
import ru.cynetra.safediary.fragments.EntryEditFragment
import ru.cynetra.safediary.log

class DateTimePicker : BaseDialogFragment() {
    private lateinit var binding: DialogDateTimePickerBinding
    /**
     * Bundle key that holds whether the time picker was showing.
     */
    private val pickerModeTime = "mode"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        binding = DialogDateTimePickerBinding.inflate(LayoutInflater.from(requireActivity()), container, false)

        // The getLong default covers a missing key, and the elvis fallback covers a missing
        // arguments bundle; both fall back to now.
        val c = GregorianCalendar().apply { timeInMillis = arguments?.getLong("date", System.currentTimeMillis()) ?: System.currentTimeMillis() }

        val pickedDay = c.get(Calendar.DAY_OF_MONTH)
        val pickedMonth = c.get(Calendar.MONTH)
        val pickedYear = c.get(Calendar.YEAR)
        val pickedHour = c.get(Calendar.HOUR_OF_DAY)
        val pickedMinute = c.get(Calendar.MINUTE)

        binding.timePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()))
        binding.timePicker.hour = pickedHour
        binding.timePicker.minute = pickedMinute

        binding.datePicker.updateDate(pickedYear, pickedMonth, pickedDay)

        binding.cancel.setOnClickListener {
            log.d("DateTimePicker: cancel is clicked ", true, "ui")
            dialog?.dismiss()
        }
        binding.ok.setOnClickListener {
            log.d("DateTimePicker: ok is clicked ", true, "ui")
            val caller = parentFragmentManager.findFragmentByTag("EntryEditFragment") as EntryEditFragment?
            if (caller == null) {
                Toasty.error(requireActivity(), R.string.wtf_error).show()
                return@setOnClickListener
            }
            // Only minute through year are overwritten, so the seconds and milliseconds of the
            // starting value carry over: a start of 10:15:42 picked as 11:00 gives 11:00:42.
            c.set(Calendar.MINUTE, binding.timePicker.minute)
            c.set(Calendar.HOUR_OF_DAY, binding.timePicker.hour)
            c.set(Calendar.DAY_OF_MONTH, binding.datePicker.dayOfMonth)
            c.set(Calendar.MONTH, binding.datePicker.month)
            c.set(Calendar.YEAR, binding.datePicker.year)
            caller.onDateSelected(c.timeInMillis)
            dialog?.dismiss()
        }

        // Restores the time view without animation, and the button then offers to switch back to
        // the date.
        if (savedInstanceState != null && savedInstanceState.getBoolean(pickerModeTime)) {
            binding.datePicker.visibility = View.GONE
            binding.timePicker.visibility = View.VISIBLE
            binding.setTime.setText(R.string.set_date)
        }

        binding.setTime.setOnClickListener {
            log.d("DateTimePicker: setTime is clicked ", true, "ui")
            val cur = binding.datePicker
            // The date picker's visibility decides the direction, and the label always names the
            // picker that the next click will show.
            if (cur.visibility == View.VISIBLE) {
                binding.setTime.setText(R.string.set_date)
                crossfade(cur, binding.timePicker)
            }
            else {
                binding.setTime.setText(R.string.set_time)
                crossfade(binding.timePicker, cur)
            }

        }

        return binding.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(pickerModeTime, binding.timePicker.isVisible)
    }

}
