/*
 * Calendar screen for the diary. A month calendar marks each day that has entries with a dot
 * coloured by mood, and a list below shows the entries of the shown month or of one tapped day.
 * Changing the month re-queries both the dots and the list through CalendarModel; this happens by
 * swiping, or through a year/month picker panel that a toolbar tap opens with a circular reveal.
 * The model's CalendarUiState decides whether the list, a no-results message or a searching
 * indicator is visible. The selected day, shown month and panel visibility live in the view model,
 * so onViewCreated can restore them after the view is recreated. While the list is in selection
 * mode, a delete button passes the selected ids to DeleteEntriesDialog.
 */
package ru.cynetra.safediary.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.max
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.getBeginOfMonth
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.getEndOfMonth
import ru.cynetra.safediary.locale
import ru.cynetra.safediary.databinding.FrgCalendarBinding
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryEntryDateAndMood
import ru.cynetra.safediary.fragments.dialogs.DeleteEntriesDialog
import ru.cynetra.safediary.fragments.models.CalendarModel
import ru.cynetra.safediary.fragments.views.AdvancedClickHandler
import ru.cynetra.safediary.log
private val slowAnim = false


class CalendarFragment : BaseFragment(), CompactCalendarView.CompactCalendarViewListener,
    SelectionCancelable {
    /**
     * Scoped to this fragment, so monthDate, lastSelectedDate, yearSelectorVisible, the list
     * adapter and the search state outlive each view instance.
     */
    private val model: CalendarModel by viewModels()
    /**
     * Set in onCreateView; updateTitles checks isInitialized because it can be reached through
     * onResume from BaseFragment.
     */
    private lateinit var binding: FrgCalendarBinding
    /**
     * Toolbar title pattern: stand-alone month name plus year.
     */
    private lateinit var dateFormat: SimpleDateFormat
    /**
     * Used for the no-results text when a single day is selected; the next format is used when the
     * whole month is shown.
     */
    private lateinit var dateFormatNoEntry: SimpleDateFormat
    private lateinit var dateFormatNoEntryMonth: SimpleDateFormat
    private var eventColor: Int = 0
    private lateinit var clickHandler: EntryClickHandler
    /**
     * The query currently feeding monthObserver, kept so fillCalendarDots can detach it before
     * observing the next month.
     */
    private var lastDateAndMood: LiveData<List<DiaryEntryDateAndMood>>? = null

    /**
     * A show or hide request is dropped while this animator is still running, so toolbar taps
     * cannot start overlapping reveals.
     */
    private var lastAnim: Animator? = null
    private var simpleLastAnim: ViewPropertyAnimator? = null

    /**
     * Reveals or collapses yearSelector in a circle centred on (x, y). When hiding, the view turns
     * INVISIBLE and the model flag turns false only at animation end. When showing, the view is
     * made VISIBLE before start so the reveal is drawn, and the flag turns true at the end.
     */
    private fun animateMonthYearSelector(hide: Boolean, x: Int, y: Int) {
        log.d("${if (hide) "Hide" else "Show"} year/month selector. useSimpleAnim=false", true, "ui")
        if (lastAnim != null) {
            if (lastAnim!!.isRunning) {
                log.e("Anim is running, skip it ....", true, "ui")
                return
            }
        }

        // The radius is the larger side of the panel; for a 300 by 800 px panel r is 800.
        val r: Float = max(binding.yearSelector.height, binding.yearSelector.width).toFloat()
        if (hide) {
            lastAnim = ViewAnimationUtils.createCircularReveal(binding.yearSelector, x, y, r, 0f)
            lastAnim?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    binding.yearSelector.visibility = View.INVISIBLE
                    model.yearSelectorVisible = false
                    simpleLastAnim = null // TODO: need to clear?
                }
            })
            lastAnim?.start()
        } else {
            lastAnim = ViewAnimationUtils.createCircularReveal(binding.yearSelector, x, y, 0f, r)
            lastAnim?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    model.yearSelectorVisible = true
                    simpleLastAnim = null
                }
            })
            binding.yearSelector.visibility = View.VISIBLE
            lastAnim?.start()
        }
    }

    /**
     * Removing the observer from the previous query first keeps a late result for an old month
     * from redrawing dots over the new one.
     */
    private fun fillCalendarDots(beginDate: Long, endDate: Long) {
        lastDateAndMood?.removeObserver(monthObserver)
        lastDateAndMood = model.getMonthResult(beginDate, endDate)
        lastDateAndMood?.observe(viewLifecycleOwner, monthObserver)
    }

    /**
     * The highlight is shown or hidden by switching the selected-day background between
     * colorSecondary and transparent.
     */
    private fun showSelectedDayMarker(show: Boolean) {
        if (show) {
            binding.calendarView.setCurrentSelectedDayBackgroundColor(
                requireActivity().getColorFromAttr(R.attr.colorSecondary))
        } else {
            binding.calendarView.setCurrentSelectedDayBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Replaces all calendar events with one Event per returned item, coloured by its mood. The
     * subtitle gets the plural count of items, so three items pick the quantity string for 3.
     */
    val monthObserver = Observer<List<DiaryEntryDateAndMood>> { dates ->
        binding.calendarView.removeAllEvents()
        binding.toolbar.subtitle = resources.getQuantityString(R.plurals.entriesCounterCalendar,
            dates.size, dates.size)

        // If the fragment is detached, dots stay cleared and only the subtitle is updated.
        val ctx = activity ?: return@Observer
        dates.forEach { date ->
            val color = ctx.getColor(DiaryEntry.getMoodColor(date.mood))
            val event = Event(color, date.date)
            binding.calendarView.addEvent(event)
        }
    }

    /**
     * The delete button is shown only while the adapter reports selection mode.
     */
    private val selectionModeObserver = Observer<Boolean> {
        log.d("Selection mode ${if (it) "enabled" else "disabled"} (${javaClass.simpleName})", true, "ui")
        if (it) binding.delete.show() else binding.delete.hide()
    }

    /**
     * Does nothing unless selection mode is on; clearing the selection then redraws every row.
     */
    override fun exitSelectionMode() {
        if (model.adapter?.selectionMode?.value == true) {
            model.adapter?.clearSelection()
            model.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears whatever items the menu already holds, so this screen shows no options.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    /**
     * Replaces BaseFragment's view caching: a fresh binding and view are inflated on every call.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FrgCalendarBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Calendar.MONTH is 0-based, which matches monthPicker's 0..11 range and its array of month
     * names.
     */
    private fun updatePickers() {
        val calendar = GregorianCalendar.getInstance()
        calendar.timeInMillis = model.monthDate.time
        binding.yearPicker.value = calendar.get(GregorianCalendar.YEAR)
        binding.monthPicker.value = calendar.get(GregorianCalendar.MONTH)
    }

    /**
     * Tapping the already selected day clears the selection and searches the whole shown month
     * again; tapping any other day highlights it and narrows the search to that day.
     */
    override fun onDayClick(dateClicked: Date) {
        log.d("(CalendarFragment): selected date: $dateClicked", true, "ui")

        val beginOfDay = dateClicked.time
        // The range spans 24 hours from dateClicked with an inclusive end; a begin of 0 ms gives
        // an end of 86_399_999 ms.
        val endOfDay = beginOfDay + TimeUnit.DAYS.toMillis(1) - 1

        val events = binding.calendarView.getEvents(dateClicked)
        val hasEntryOnSelectedDate = events.isNotEmpty()
        val isToday = DateUtils.isToday(dateClicked.time)

        // Date equality compares milliseconds, so only the exact same day start matches.
        if (dateClicked == model.lastSelectedDate) {
            showSelectedDayMarker(false)
            model.lastSelectedDate = null
            model.search(model.monthDate.time, model.monthDate.getEndOfMonth())
            return
        }

        showSelectedDayMarker(true)
        model.lastSelectedDate = dateClicked
        model.search(beginOfDay, endOfDay)
    }

    /**
     * The adapter lives in the model, so the RecyclerView is detached from it here and reattached
     * when the state next becomes RESULTS.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.posts.adapter = null // TODO: Not correct?
    }

    fun updateEntryList() {
        model.adapter?.notifyDataSetChanged()
    }

    /**
     * Makes this fragment's toolbar the activity's support action bar; the host is cast to
     * MainActivity.
     */
    override fun updateTitles() {
        val activity = activity ?: return
        if (!this::binding.isInitialized) return
        (activity as MainActivity).setSupportActionBar(binding.toolbar)
        binding.toolbar.title = dateFormat.format(model.monthDate)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * Rebinding every row makes the entry rows pick up the new font settings.
     */
    override fun onFontChanged() {
        model.adapter?.notifyDataSetChanged()
    }

    /**
     * Called by the calendar on swipe, and directly from onViewCreated and the picker button. It
     * reloads the dots before storing monthDate, then searches the month's list, retitles the
     * toolbar and drops any day selection.
     */
    override fun onMonthScroll(firstDayOfNewMonth: Date) {
        log.d("(CalendarFragment): selected month: $firstDayOfNewMonth")
        // Drops observers this fragment registered on the model's previous month result.
        model.lastMonthResult?.removeObservers(this)
        fillCalendarDots(firstDayOfNewMonth.time, firstDayOfNewMonth.getEndOfMonth())

        model.monthDate = firstDayOfNewMonth
        model.search(model.monthDate.time, model.monthDate.getEndOfMonth())
        binding.toolbar.title = dateFormat.format(model.monthDate)

        model.lastSelectedDate = null // TODO: Not also setCurrentDate?
        showSelectedDayMarker(false)
    }

    /**
     * Formats are created before the state observer because NO_RESULTS uses them. The observer is
     * registered before onMonthScroll starts a search, so the first state change is seen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu would not be called and the menu would not be cleared.
        setHasOptionsMenu(true)

        val locale = resources.locale()
        eventColor = requireActivity().getColorFromAttr(R.attr.colorPrimary)
        dateFormat = SimpleDateFormat("LLLL yyyy", locale)
        dateFormatNoEntry = SimpleDateFormat("d MMMM", locale)
        dateFormatNoEntryMonth = SimpleDateFormat("LLLL", locale)
        binding.calendarView.setLocale(TimeZone.getDefault(), locale)
        binding.calendarView.setUseThreeLetterAbbreviation(true)
        binding.calendarView.setListener(this)
        // A provisional colour; showSelectedDayMarker below replaces it according to the restored
        // selection.
        binding.calendarView.setCurrentSelectedDayBackgroundColor(Color.CYAN)

        val llm = LinearLayoutManager(activity)
        binding.posts.layoutManager = llm

        // Gets the model's entrySourceBundle as a function reference, so it is read at click time
        // rather than now.
        this.clickHandler = EntryClickHandler(this, model::entrySourceBundle)
        binding.delete.setOnClickListener {
            log.d("\"Delete entries\" is clicked (CalendarFragment)", true, "ui")
            val fragment = DeleteEntriesDialog()
            val args = Bundle()
            // The button is shown only through selectionModeObserver, which is attached only after
            // an adapter is set, so the adapter is expected to exist here.
            args.putLongArray("ids", model.adapter!!.selectedItems.toLongArray())
            args.putString("caller", CalendarFragment::class.simpleName)
            fragment.arguments = args
            fragment.show(parentFragmentManager, DeleteEntriesDialog::class.simpleName)
        }
        // RESULTS attaches the adapter, its click listener and the selection observer. The other
        // states detach all three, so the hidden list neither handles clicks nor toggles the
        // delete button.
        model.state.observe(viewLifecycleOwner, {
            // A null state value throws here.
            when (it!!) {
                CalendarUiState.RESULTS -> {
                    binding.posts.adapter = model.adapter
                    model.adapter?.selectionMode?.observe(viewLifecycleOwner, selectionModeObserver)
                    model.adapter?.listener = clickHandler
                    binding.posts.visibility = View.VISIBLE
                    binding.noResults.visibility = View.GONE
                    binding.searching.visibility = View.GONE
                    binding.calendarRoot.setBackgroundColor(requireActivity().getColorFromAttr(R.attr.colorBackground))
                }
                CalendarUiState.NO_RESULTS -> {
                    // The message names the selected day when there is one; otherwise it names the
                    // shown month.
                    binding.noResultsText.text = if (model.lastSelectedDate != null)
                        getString(R.string.calendarSelectedDayNoEntry, dateFormatNoEntry.format(model.lastSelectedDate!!))
                    else
                        getString(R.string.calendarSelectedMonthNoEntry, dateFormatNoEntryMonth.format(model.monthDate)) // TODO: Update this
                    model.adapter?.listener = null
                    model.adapter?.selectionMode?.removeObserver(selectionModeObserver)
                    binding.posts.adapter = null
                    binding.posts.visibility = View.GONE
                    binding.noResults.visibility = View.VISIBLE
                    binding.searching.visibility = View.GONE
                    binding.calendarRoot.setBackgroundColor(requireActivity().getColorFromAttr(R.attr.colorSurface))
                }
                CalendarUiState.SEARCHING -> {
                    model.adapter?.listener = null
                    model.adapter?.selectionMode?.removeObserver(selectionModeObserver)
                    binding.posts.adapter = null
                    binding.posts.visibility = View.GONE
                    binding.noResults.visibility = View.GONE
                    binding.searching.visibility = View.VISIBLE
                    binding.calendarRoot.setBackgroundColor(requireActivity().getColorFromAttr(R.attr.colorSurface))
                }
            }
        })

        // Restores the screen after view recreation. With no selected day, onMonthScroll reruns
        // the whole month flow. With a selected day, the calendar moves to that day's month and
        // only the dots are reloaded, so the selection is kept.
        showSelectedDayMarker(model.lastSelectedDate != null)
        if (model.lastSelectedDate == null) onMonthScroll(model.monthDate)
        else {
            val beginOfMonth = model.lastSelectedDate!!.getBeginOfMonth()
            val endOfMonth = model.lastSelectedDate!!.getEndOfMonth()
            binding.calendarView.setCurrentDate(model.lastSelectedDate)
            fillCalendarDots(beginOfMonth, endOfMonth)
        }

        // Pickers
        val formatter = SimpleDateFormat("LLL", locale)
        val calendar = GregorianCalendar.getInstance()
        // Fills 12 short month names by formatting the 1st of each month of 2000; index i equals
        // Calendar.MONTH.
        val list: Array<String> = Array(12) { "" }
        for (i in 0 until list.size) {
            calendar.set(2000, i, 1, 0, 0, 0)
            list[i] = formatter.format(Date(calendar.timeInMillis))
        }
        binding.monthPicker.displayedValues = list
        binding.monthPicker.minValue = 0
        binding.monthPicker.maxValue = 11
        // The year picker is limited to 1970 through 2100.
        binding.yearPicker.minValue = 1970
        binding.yearPicker.maxValue = 2100

        updatePickers()
        // Restores the panel's visibility without animation.
        if (model.yearSelectorVisible) binding.yearSelector.visibility = View.VISIBLE
        else binding.yearSelector.visibility = View.INVISIBLE

        // A toolbar tap toggles the panel, revealing from the tap's x at the top edge. The pickers
        // are refreshed before showing, so they start at the shown month.
        AdvancedClickHandler(false, true, binding.toolbar, { x: Int, _: Int, _: Boolean, _: Boolean ->
            if (model.yearSelectorVisible) {
                animateMonthYearSelector(true, x, 0)
            } else {
                updatePickers()
                animateMonthYearSelector(false, x, 0)
            }
        })

        // Reuses calendar from the month-name loop, so hour, minute and second stay 0. Choosing
        // year 2024 and month index 1 gives 1 February 2024.
        binding.selectMonthYear.setOnClickListener {
            val month = list[binding.monthPicker.value]
            log.d("Select new month ($month) and year (${binding.yearPicker.value}) ", true, "ui")

            calendar.set(binding.yearPicker.value, binding.monthPicker.value, 1)

            binding.calendarView.setCurrentDate(Date(calendar.timeInMillis))
            // setCurrentDate alone does not call the listener, so onMonthScroll is called directly
            // to reload the dots and the list.
            onMonthScroll(Date(calendar.timeInMillis))

            // Collapses toward a point measured from the panel's bottom-right corner: inward by
            // half the button's width plus 16dp, and up by half its height.
            animateMonthYearSelector(true, binding.yearSelector.width - binding.selectMonthYear.width/2 - convertDpToPixel(16), binding.yearSelector.height - binding.selectMonthYear.height/2)
        }
    }
}
