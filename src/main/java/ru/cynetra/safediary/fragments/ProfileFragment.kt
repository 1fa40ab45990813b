/*
 * Shows a statistics screen with a bar chart of mood counts, a line chart of entries per month and
 * a cloud of tags, all fed by LiveData from ProfileViewModel. onCreateView inflates the binding,
 * and onViewCreated sets up both charts once and then registers observers. Each time an observer
 * receives a value, it rebuilds that chart's data or the tag views. Before the tag views are
 * built, calcTagSizes gives each tag a text size and typeface, and clicking a tag opens
 * SearchFragment. The two nested formatters turn chart x values into labels: mood indices for the
 * bar chart and month names for the line chart.
 */
package ru.cynetra.safediary.fragments

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexboxLayout
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.databinding.FrgProfileBinding
import ru.cynetra.safediary.db.Tag
import ru.cynetra.safediary.fragments.models.EntriesStat
import ru.cynetra.safediary.fragments.models.MoodStat
import ru.cynetra.safediary.fragments.models.ProfileViewModel
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.locale
import ru.cynetra.safediary.log

class ProfileFragment : BaseFragment() {

    /**
     * Set in onCreateView, so any method that touches it must run after the view is inflated.
     * updateTitles checks isInitialized for this reason.
     */
    private lateinit var binding: FrgProfileBinding
    private val model: ProfileViewModel by viewModels()
    /**
     * Bar colours in mood-index order, 0 to 4, filled in onViewCreated. The bar chart's data set
     * uses this list as its colours.
     */
    private val moodColorsArray = ArrayList<Int>()

    // Spreads the groups of tags with equal usage counts evenly over the four text styles
    fun calcTagSizes(tagList: List<Tag>) {
        // Each call creates the three font families from scratch; only the style pairs built from
        // them are stored on the tags.
        val typefaceMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val typefaceRegular = Typeface.create("sans-serif", Typeface.NORMAL)
        val typefaceLight = Typeface.create("sans-serif-light", Typeface.NORMAL)

        val sizeAndTypefaces = arrayListOf(
            27 to typefaceMedium,
            21 to typefaceRegular,
            17 to typefaceRegular,
            13 to typefaceLight
        )

        // Gives one (number, tags) pair per distinct usage count, in the order each count first
        // appears in tagList.
        val groupedTags = tagList.groupBy { it.number }.toList()
        // Example: 10 groups and 4 styles give chunkSize 2 and remainder 2, so the styles take 3,
        // 3, 2 and 2 groups, which adds up to 10.
        val chunkSize = groupedTags.size / sizeAndTypefaces.size
        // The leftover groups go one each to the first styles. With 2 groups, chunkSize is 0, so
        // only the first two styles get a group and the rest get an empty subList.
        var chunkRemainder = groupedTags.size - (chunkSize * sizeAndTypefaces.size)
        var start = 0

        sizeAndTypefaces.forEach {

            var currentChunkSize = chunkSize
            if (chunkRemainder > 0) {
                currentChunkSize += 1
                chunkRemainder -= 1
            }

            // The chunk sizes add up to groupedTags.size, so the ranges cover every group exactly
            // once. As a result, every tag gets a non-null style, which the tag observer then
            // reads with !!.
            groupedTags.subList(start, start + currentChunkSize).forEach { group ->
                group.second.forEach { tag ->
                    tag.style = it
                }
            }
            start += currentChunkSize

        }
    }

    /**
     * Removes all menu items while this fragment builds the options menu, so the profile toolbar
     * shows no actions.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FrgProfileBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // Reads the setting on every view creation; this needs binding, which onCreateView has
        // already set.
        updateMoodBlockVisibility()

        moodColorsArray.add(requireActivity().getColor(R.color.mood0))
        moodColorsArray.add(requireActivity().getColor(R.color.mood1))
        moodColorsArray.add(requireActivity().getColor(R.color.mood2))
        moodColorsArray.add(requireActivity().getColor(R.color.mood3))
        moodColorsArray.add(requireActivity().getColor(R.color.mood4))

        val noChartsData = getString(R.string.no_chart_data)
        val colorPrimary = getColorFromAttr(requireActivity(), R.attr.colorPrimary)

        binding.moodStatChart.let {

            it.setNoDataText(noChartsData)
            it.setNoDataTextColor(colorPrimary)
            // Enlarges the text the chart draws when it has no data.
            it.getPaint(Chart.PAINT_INFO).textSize = it.resources.getDimension(R.dimen.noDataTextSize)

            it.isScaleXEnabled = false
            // With touch disabled, the chart has no highlighting or dragging and acts as a static
            // picture.
            it.setTouchEnabled(false)

            it.axisRight.isEnabled = false
            it.setFitBars(false)

            val yAxis = it.axisLeft
            // On the left axis the formatter falls through to number formatting, which shows whole
            // counts.
            yAxis.valueFormatter = MoodStatFormatter()
            yAxis.granularity = 1f
            yAxis.textColor = getColorFromAttr(requireActivity(), R.attr.colorOnSurface)

            val xAxis = it.xAxis
            // Turns bar x positions, which are mood indices, into the fixed mood labels.
            xAxis.valueFormatter = MoodStatFormatter()
            xAxis.granularity = 1f

            it.description = null
            it.legend.isEnabled = false

        }

        binding.entryStatChar.let {

            it.description = null
            it.setNoDataText(noChartsData)
            it.setNoDataTextColor(colorPrimary)
            it.getPaint(Chart.PAINT_INFO).textSize = it.resources.getDimension(R.dimen.noDataTextSize)
            it.legend.isEnabled = false
            it.isScaleXEnabled = false
            it.setTouchEnabled(false)
            it.axisRight.isEnabled = false

            val xAxis = it.xAxis
            xAxis.granularity = 1f
            xAxis.setLabelCount(model.monthNumber)
            // Forcing the count to monthNumber gives one label per month point.
            xAxis.setLabelCount(model.monthNumber, true)
            xAxis.textColor = getColorFromAttr(requireActivity(), R.attr.colorOnSurface)

            val yAxis = it.axisLeft
            // For a Y axis, EntryStatFormatter never reads the month map, so an empty map is
            // enough here.
            yAxis.valueFormatter = EntryStatFormatter(mapOf())
            yAxis.granularity = 1f
            yAxis.textColor = getColorFromAttr(requireActivity(), R.attr.colorOnSurface)

        }

        model.moodStat.observe(viewLifecycleOwner, Observer {

            if (it.isEmpty()) {
                // Clearing the data makes the chart draw the no-data text set above.
                binding.moodStatChart.clear()
                binding.moodStatChart.invalidate()
                return@Observer
            }

            // Works on a copy, so the list held by the LiveData is not changed when missing moods
            // are added.
            val finalMoodStat = ArrayList(it)

            // Adds MoodStat(0, moodIndex) for each index from 0 to 4 that contains() does not
            // find, so the chart always has five bars. Whether an index is found depends on
            // MoodStat's equality.
            for (moodIndex in 0 until 5) {
                val mood = MoodStat(0, moodIndex)
                if (!finalMoodStat.contains(mood)) {
                    finalMoodStat.add(mood)
                }
            }
            // Orders the bars by MoodStat's own ordering, so the colours taken in sequence from
            // moodColorsArray line up with the bars.
            finalMoodStat.sort()

            val barEntries = ArrayList<BarEntry>()

            for (mood in finalMoodStat) {
                // The bar's x is the mood index, which MoodStatFormatter turns into a label, and
                // its y is how many entries have that mood.
                barEntries.add(BarEntry(mood.mood.toFloat(), mood.count.toFloat()))
            }

            val set = BarDataSet(barEntries, null)
            set.colors = moodColorsArray
            set.setDrawValues(false)

            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set)

            val data = BarData(dataSets)
            binding.moodStatChart.data = data
            binding.moodStatChart.invalidate()

        })

        model.entriesStat.observe(viewLifecycleOwner, Observer {

            if (it.isEmpty()) {
                binding.entryStatChar.clear()
                binding.entryStatChar.invalidate()
                return@Observer
            }

            // Parses the model's month keys; LLL below gives the short standalone month name in
            // the resource locale.
            val dateFormat = SimpleDateFormat("MM-yyyy")
            val chartMonthFormat = SimpleDateFormat("LLL", resources.locale())
            val monthNames = mutableMapOf<Float, String>()

            // A month whose entries are all gone is left out of the result, so it goes back to 0.
            model.emptyStat.forEach { stat -> stat.sum = 0 }
            // Each returned month replaces the matching slot in model.emptyStat, found through
            // EntriesStat equality, so months with no entries keep a sum of 0.
            it.forEach { entriesStat ->
                val index = model.emptyStat.indexOf(entriesStat)
                model.emptyStat[index] = entriesStat
            }

            val entries = mutableListOf<Entry>()

            // Reads the first monthNumber slots of emptyStat, so that list must have at least that
            // many. The x values are the whole indices 0 to monthNumber-1. For example, 3 months
            // give the keys 0f, 1f and 2f in monthNames.
            for (i in 0 until model.monthNumber) {

                val date = dateFormat.parse(model.emptyStat[i].monthAndYear)

                monthNames[i.toFloat()] = chartMonthFormat.format(date)

                entries.add(
                    Entry(
                        i.toFloat(),
                        model.emptyStat[i].sum.toFloat()
                    )
                )

            }

            // The month names change with the data, so the X axis formatter is replaced on every
            // update.
            binding.entryStatChar.xAxis.valueFormatter = EntryStatFormatter(monthNames)

            val dataSet = LineDataSet(entries, null)

            dataSet.axisDependency = YAxis.AxisDependency.LEFT
            dataSet.color = ColorTemplate.getHoloBlue()
            dataSet.valueTextColor = ColorTemplate.getHoloBlue()
            dataSet.lineWidth = 1.5f
            dataSet.setDrawCircles(false)
            dataSet.setDrawValues(false)
            dataSet.fillAlpha = 255
            dataSet.fillColor = ColorTemplate.getHoloBlue()
            dataSet.setDrawCircleHole(true)
            dataSet.circleHoleColor = (Color.WHITE)
            dataSet.circleRadius = 3f
            // Draws the line as a smooth curve between the monthly points; with circles and values
            // turned off, only the line is shown.
            dataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER

            val data = LineData(dataSet)
            data.setValueTextColor(Color.WHITE)
            data.setValueTextSize(9f)
            binding.entryStatChar.data = data
            binding.entryStatChar.invalidate()

        })

        model.tags.observe(viewLifecycleOwner, Observer {

            // Sorts in place with Tag's own ordering before the tags are grouped and shown, so the
            // order of the views follows that ordering.
            it.sort()
            // Removes the previous views so a new emission does not add the tags a second time.
            binding.tags.removeAllViews()

            if (it.isNotEmpty()) {

                binding.tags.visibility = View.VISIBLE
                binding.noTagsMessage.visibility = View.GONE

                // Must run before the loop because every view reads tag.style.
                calcTagSizes(it)

                for ((i, tag) in it.withIndex()) {

                    val layoutParams = FlexboxLayout.LayoutParams(
                        FlexboxLayout.LayoutParams.WRAP_CONTENT,
                        FlexboxLayout.LayoutParams.WRAP_CONTENT
                    )

                    // Baseline alignment lines up tags of different text sizes along their text
                    // baseline.
                    layoutParams.alignSelf = AlignItems.BASELINE
                    layoutParams.marginEnd = convertDpToPixel(5)

                    val searchTag = AppCompatTextView(requireContext())

                    searchTag.text = tag.name
                    searchTag.typeface = tag.style!!.second
                    searchTag.layoutParams = layoutParams
                    searchTag.textSize = tag.style!!.first.toFloat()

                    // Underlines the tag while it is pressed. Returning false lets the view go on
                    // to handle the event, so click and long click still fire.
                    searchTag.setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                searchTag.paintFlags =
                                    searchTag.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                            }
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                searchTag.paintFlags =
                                    searchTag.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                            }
                        }

                        false
                    }

                    searchTag.setOnClickListener {
                        log.d("Tag is clicked (from ProfileFragment)", true, "ui")

                        // Adds SearchFragment on top of the container rather than replacing this
                        // fragment, and puts it on the back stack so Back returns to the profile.
                        parentFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(
                                R.anim.frg_anim_in,
                                R.anim.frg_anim_out,
                                R.anim.frg_anim_in,
                                R.anim.frg_anim_out
                            ).add(R.id.container, SearchFragment().apply {
                                arguments = Bundle().apply {
                                    // SearchFragment receives the tag name under the key "tag".
                                    putString("tag", tag.name)
                                }
                            }, "SearchFragment"
                            ).addToBackStack("SearchFragment")
                            .commit()

                    }

                    searchTag.setOnLongClickListener {
                        // Shows how many entries use the tag, with the plural form chosen by the
                        // same count.
                        Toasty.info(
                            requireContext(),
                            resources.getQuantityString(
                                R.plurals.entriesCounterCalendar,
                                tag.number.toInt(),
                                tag.number.toInt()
                            ),
                            Toast.LENGTH_SHORT
                        ).show()

                        // Returning true consumes the long press, so the click handler does not
                        // also open the search.
                        true
                    }

                    binding.tags.addView(searchTag)

                }

            } else {
                binding.tags.visibility = View.GONE
                binding.noTagsMessage.visibility = View.VISIBLE
            }

        })

        // Pads the container and toolbar on the left and right by the system bar insets, so
        // content stays clear of side bars such as in landscape. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.container.setPadding(inset.left, 0, inset.right, 0)
            binding.toolbar.setPadding(inset.left, 0, inset.right, 0)
            return@setOnApplyWindowInsetsListener windowInsets
        }

    }

    /**
     * Shows or hides the mood chart block according to Settings.showMood at the time of the call;
     * binding must already be initialized.
     */
    fun updateMoodBlockVisibility() {
        if (Settings.showMood) {
            binding.moodStatBlock.visibility = View.VISIBLE
        } else {
            binding.moodStatBlock.visibility = View.GONE
        }
    }

    override fun updateTitles() {
        // Does nothing until the fragment is attached and its view is inflated.
        if (activity != null && this::binding.isInitialized) {
            val mainActivity = (activity as MainActivity)
            // Makes this fragment's toolbar the activity's action bar, so title and navigation
            // apply to it.
            mainActivity.setSupportActionBar(binding.toolbar)
            binding.toolbar.setNavigationOnClickListener {
                parentFragmentManager.popBackStack()
            }
            binding.toolbar.title = getString(R.string.nav_title_profile)
            binding.toolbar.subtitle = null
            mainActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    /**
     * Used on both axes of the mood chart: the X axis gets one fixed label for each of the indices
     * 0 to 3 and a shared label for any other value, while all other values get numbers.
     */
    class MoodStatFormatter : ValueFormatter() {

        /**
         * The pattern shows at most two decimals and drops trailing zeros, so 3.0 becomes "3" and
         * 2.456 becomes "2.46".
         */
        private val format = DecimalFormat("#.##")

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return if (axis is XAxis) {
                when (value.toInt()) {
                    0 -> "\uD83D\uDE02"
                    1 -> "\uD83D\uDE09"
                    2 -> "\uD83D\uDE42"
                    3 -> "\uD83D\uDE1F"
                    else -> "\uD83D\uDE2D"
                }
            } else {
                format.format(value)
            }
        }

        override fun getBarLabel(barEntry: BarEntry?): String {
            return format.format(barEntry?.y)
        }

        override fun getPointLabel(entry: Entry?): String {
            return format.format(entry?.y)
        }

    }

    /**
     * Labels X axis positions with month names by looking up the exact float value. The map must
     * have a key for every labelled x, or !! throws.
     */
    class EntryStatFormatter(private val monthNames: Map<Float, String>) : ValueFormatter() {

        private val format = DecimalFormat("#.##")

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return if (axis is XAxis) {
                monthNames[value]!!
            } else {
                format.format(value)
            }
        }

    }

}
