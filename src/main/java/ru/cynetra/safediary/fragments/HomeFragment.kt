/*
 * Shows the diary's home screen: a list of entries, a collapsing or fixed app bar, a button that
 * adds or deletes entries, sync status and one-off prompts. onCreateView inflates the binding, and
 * onViewCreated connects the list to the adapter held by the view model and subscribes to entry
 * count, title, background and sync LiveData for the view's lifetime. offsetListener changes the
 * title and subtitle as the app bar scrolls and saves its fully expanded or collapsed state in the
 * model, so the state comes back when the view is rebuilt. showPendingMessages schedules the
 * toolbar tooltip on hanlder and shows a draft snackbar; onStop removes the pending tooltip, and
 * onDestroyView detaches what the model outlives.
 */
package ru.cynetra.safediary.fragments

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar

import es.dmoral.toasty.Toasty

import kotlin.math.abs

import ru.cynetra.StoreSpecific
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.CLICK_DELAY
import ru.cynetra.safediary.EntrySource
import ru.cynetra.safediary.EntrySourceBundle
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.addDemoData
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.getGreetingsMessage
import ru.cynetra.safediary.databinding.FrgHomeBinding
import ru.cynetra.safediary.fragments.dialogs.AdNotificationDialog
import ru.cynetra.safediary.fragments.dialogs.DeleteEntriesDialog
import ru.cynetra.safediary.fragments.dialogs.ToolbarSettings
import ru.cynetra.safediary.fragments.models.HomeFragmentModel
import ru.cynetra.safediary.fragments.views.Balloon
import ru.cynetra.safediary.log
import ru.cynetra.safediary.sync.DiarySynchronizer
import ru.cynetra.safediary.sync.SyncState

/**
 * Implements SelectionCancelable through exitSelectionMode, which leaves multi-select mode on the
 * shared adapter.
 */
class HomeFragment : BaseFragment(), SelectionCancelable {

    /**
     * Kept in a field so onStop can dismiss a tooltip that is still showing.
     */
    private var balloon: Balloon? = null
    /**
     * Assigned in onCreateView; updateTitles checks isInitialized because it can be called before
     * the view exists.
     */
    private lateinit var binding: FrgHomeBinding
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Holds the adapter, draft id and toolbar flags, so they outlive view recreation.
     */
    private val model: HomeFragmentModel by viewModels()
    /**
     * Once set it stays true for this fragment instance, so later taps on a draft snackbar's
     * action do nothing.
     */
    private var snackBarClicked: Boolean = false

    /**
     * Integer math maps offset to 0..100, e.g. totalScrollRange 200 and offset -50 give 100 -
     * 50*100/200 = 75; offset -200 gives 0.
     */
    private val offsetListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
        val alpha: Int = (100 - abs(offset) * 100 / appBarLayout.totalScrollRange)
        // The subtitle hides only when the bar is fully collapsed (alpha 0).
        binding.subTitleExpanded.visibility = if (alpha > 0) View.VISIBLE else View.INVISIBLE
        when {
            // Below 30 the app name replaces the custom title or greeting, e.g. offset -150 of 200
            // gives 25.
            alpha < 30 -> binding.collapsingToolbar.title = getString(R.string.app_name)
            else -> binding.collapsingToolbar.title = Settings.toolbarTitle ?: getGreetingsMessage(requireActivity())
        }
        // Only the two extremes are saved; between them the model keeps the last full state, which
        // onViewCreated restores with setExpanded.
        when (alpha) {
            0 -> model.toolbarExpanded = false
            100 -> model.toolbarExpanded = true
        }
    }

    /**
     * The tooltip is scheduled only when launchCounter is at least 4 and tipsCounterToolbar is at
     * most 3.
     */
    private val toolbarSettingBalloonMaxCounter = 3
    private val toolbarSettingBalloonThreshold = 4
    private val showToolbarSettingsRunnable = object : Runnable {
        override fun run() {
            // Runs only when the parent back stack has exactly one entry; otherwise it returns
            // without showing the tooltip or counting it.
            if (parentFragmentManager.backStackEntryCount != 1) {
                return
            }
            // Anchors below whichever app bar updateTitles made visible for the current toolbar
            // mode.
            val anchor = if (Settings.isToolbarExpandable) {
                binding.appbar
            } else {
                binding.appbar2
            }
            // Any tap dismisses the balloon; otherwise it closes after the 6000 timeout.
            balloon = Balloon(
                activity = requireActivity(),
                text = getString(R.string.tap_and_hold),
                icon = R.drawable.ic_wrench,
                arrowPosition = Balloon.ArrowPosition.TOP,
                timeout = 6000,
                listener = { clicked, b -> b.dismiss() })
            balloon?.showBelow(anchor, convertDpToPixel(3))
            // Marks the tip as shown for this model and bumps the saved counter; after four shows
            // the counter passes 3 and the tip is no longer scheduled.
            model.toolbarTipsShown = true
            Settings.tipsCounterToolbar = Settings.tipsCounterToolbar + 1
        }
    }

    /**
     * Rebinds every row so the new font applies to visible items.
     */
    override fun onFontChanged() {
        model.adapter.notifyDataSetChanged()
    }

    /**
     * When an ad is ready, shows either the ad notice dialog (flagged as coming from this path) or
     * the ad, and returns without opening the editor. Otherwise it adds EntryEditFragment over the
     * container with id 0L and a back-stack entry.
     */
    private fun addNewEntry() {
        val mainActivity = requireActivity() as MainActivity
        mainActivity.apply {
            if (isAdReady()) {
                if (Settings.adNotificationNeeded) {
                    AdNotificationDialog().apply {
                        arguments = bundleOf("addNewEntryFrg" to true)
                    }.show(parentFragmentManager, AdNotificationDialog::class.simpleName)
                } else {
                    showAd(true)
                }
                return
            }
        }

        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.frg_anim_in,
                R.anim.frg_anim_out,
                R.anim.frg_anim_in,
                R.anim.frg_anim_out)
            .add(R.id.container, EntryEditFragment().apply {
                arguments = bundleOf("id" to 0L)
            }, "EntryEditFragment")
            .addToBackStack("EntryEditFragment")
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first means only this fragment's menu items stay, with none left over in the
        // shared menu.
        menu.clear()
        inflater.inflate(R.menu.home_frg_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Search opens SearchFragment over this one with a back-stack entry, so Back returns
            // here.
            R.id.menu_search -> {
                log.d("Menu item \"search\" is clicked", true, tag = "ui")
                Application.logEvent("search", null)
                parentFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.frg_anim_out,
                        R.anim.enter_from_right,
                        R.anim.frg_anim_out
                    )
                    .add(R.id.container, SearchFragment(), "SearchFragment")
                    .addToBackStack("SearchFragment")
                    .commit()
            }
            // Consumed without action; control falls through to return true.
            R.id.menu_add -> {
            }
            // Consumed without action.
            R.id.menu_test -> {
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FrgHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Adds DebugFragment with a back-stack entry and returns true so the long click is consumed.
     */
    private fun onDebugLongClick(fragment: HomeFragment, v: View): Boolean {
        fragment.parentFragmentManager.beginTransaction()
            .add(R.id.container, DebugFragment(), "DebugFragment")
            .addToBackStack("DebugFragment")
            .commit()
        return true
    }

    /**
     * On Android 11 and later, demo data is added only once all-files access is granted; until
     * then the system settings screen for this package is opened. Older versions get an error
     * toast.
     */
    private fun onDemoDataClick(fragment: HomeFragment, v: View) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                if (!Environment.isExternalStorageManager()) {
                    val intent = Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        "package:${fragment.requireActivity().packageName}".toUri()
                    )
                    fragment.requireActivity().startActivity(intent)
                } else {
                    addDemoData(fragment.requireActivity())
                }
            }
            else -> Toasty.error(fragment.requireActivity(), R.string.wtf_error).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true)

        // All three toolbar views open toolbar settings on long click and return true to consume
        // it.
        binding.toolbar2.setOnLongClickListener {
            openToolbarSettings()
            return@setOnLongClickListener true
        }
        binding.toolbar.setOnLongClickListener {
            openToolbarSettings()
            return@setOnLongClickListener true
        }
        binding.collapsingToolbar.setOnLongClickListener {
            openToolbarSettings()
            return@setOnLongClickListener true
        }

        layoutManager = LinearLayoutManager(activity)
        binding.posts.layoutManager = layoutManager
        // The adapter belongs to the model, so it survives the view; onDestroyView detaches it
        // again.
        binding.posts.adapter = model.adapter

        // Entries opened from here get a HOME source with no date range or text filter. The
        // handler's lastClickTime is also used to debounce the floating button.
        val entryClickHandler = EntryClickHandler(this) {
            EntrySourceBundle(
                source = EntrySource.HOME,
                dateBegin = null,
                dateEnd = null,
                text = null
            )
        }
        model.adapter.listener = entryClickHandler
        // Switches the floating button between add and delete looks as selection mode changes.
        model.adapter.selectionMode.observe(viewLifecycleOwner) { enabled ->
            log.d("Selection mode ${if (enabled) "enabled" else "disabled"} ${this::class.java.simpleName}", true, tag = "ui")
            configureFab(enabled)
        }

        // Restores the saved expansion state before the offset listener starts updating it.
        binding.appbar.setExpanded(model.toolbarExpanded)
        binding.collapsingToolbar.scrimAnimationDuration = 100
        binding.appbar.addOnOffsetChangedListener(offsetListener)

        // Ignores taps within CLICK_DELAY milliseconds of the last click recorded by the shared
        // entry handler, which stops double opens.
        binding.addEntry.setOnClickListener click@{ view ->
            if ((SystemClock.elapsedRealtime() - entryClickHandler.lastClickTime) < CLICK_DELAY) {
                return@click
            }
            entryClickHandler.lastClickTime = SystemClock.elapsedRealtime()
            // Assumes selectionMode has a value. In selection mode the button asks to delete the
            // selected ids and passes this class's name as the caller.
            if (model.adapter.selectionMode.value!!) {
                log.d("\"Delete entries\" is clicked (HomeFragment)", true, tag = "ui")
                DeleteEntriesDialog().apply {
                    arguments = bundleOf(
                        "ids" to model.adapter.selectedItems.toLongArray(),
                        "caller" to HomeFragment::class.simpleName
                    )
                }.show(parentFragmentManager, DeleteEntriesDialog::class.simpleName)
            } else {
                log.d("\"Add new entry\" is clicked", true, tag = "ui")
                addNewEntry()
            }
        }

        // The plural string receives the count both to pick the form and to fill it in.
        model.entryCount.observe(viewLifecycleOwner) { entryCount ->
            binding.subTitleExpanded.text =
                resources.getQuantityString(R.plurals.entriesCounter, entryCount, entryCount)
            // With no entries the bar collapses and the empty-state view replaces the list.
            if (entryCount == 0) {
                binding.appbar.setExpanded(false)
                binding.noData.visibility = View.VISIBLE
                binding.posts.visibility = View.GONE
            } else
            {
                binding.noData.visibility = View.GONE
                binding.posts.visibility = View.VISIBLE
            }
        }

        // Applied only while expanded; in other positions offsetListener sets the title from
        // Settings on the next scroll.
        Settings.toolbarTitleLive.observe(viewLifecycleOwner) { title ->
            if (model.toolbarExpanded) {
                binding.collapsingToolbar.title = title ?: getGreetingsMessage(requireActivity())
            }
        }

        // -1 means no background image; any other id is decoded and tiled in both directions.
        Settings.backgroundIdLive.observe(viewLifecycleOwner) { bgId ->
            if (bgId != -1) {
                val image = ToolbarSettings.ToolbarBackgroundAdapter.getToolbarBackgroundById(bgId!!).img
                val drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, image))
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                binding.toolbarImage.setImageDrawable(drawable)
            } else
            {
                binding.toolbarImage.setImageDrawable(null)
            }
        }

        // Starts a sync and clears the spinner at once; progress is shown by the sync views below.
        binding.swipeToRefreshContainer.setOnRefreshListener {
            log.d("swipeToRefresh is swiped", true, tag = "ui")
            DiarySynchronizer.startSync()
            binding.swipeToRefreshContainer.isRefreshing = false
        }

        // Waiting for a token counts as syncing. Swipe-to-refresh is disabled during a sync so it
        // cannot start again.
        DiarySynchronizer.userSyncState.observe(viewLifecycleOwner) {syncState ->
            val syncing = syncState.state == SyncState.SYNCING
                    || syncState.state == SyncState.WAITING_FOR_TOKEN
            binding.syncMessage.isVisible = syncing
            binding.syncProgress.isVisible = syncing
            binding.syncProgress2.isVisible = syncing
            binding.swipeToRefreshContainer.isEnabled = !syncing
        }

        // A true skip_draft_msg argument skips the prompts once; showPendingMessages sets it back
        // to false.
        if (arguments?.getBoolean("skip_draft_msg", false) != true) {
        showPendingMessages()
        }

        // While rating is wanted, the first list item's top margin is removed. Tapping rate hides
        // the block and restores the margin, redrawing item 0 only if it exists.
        if (model.isRateNeeded) {
            binding.rateAppBlock.isVisible = true
            model.adapter.disableFirstItemTopMargin = true
            binding.rate.setOnClickListener {
                model.isRateNeeded = false
                binding.rateAppBlock.isVisible = false
                val adapter = model.adapter
                adapter.disableFirstItemTopMargin = false
                if (adapter.itemCount > 0) adapter.notifyItemChanged(0)
                StoreSpecific.rateApp(requireActivity())
            }
        }

        // Pads horizontally for system bars and pushes the button's right margin past the right
        // inset. Insets are returned unconsumed for other listeners.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.rateAppBlock.setPadding(systemInsets.left, 0, systemInsets.right, 0)
            binding.posts.setPadding(systemInsets.left, 0, systemInsets.right, 0)
            binding.toolbar.setPadding(systemInsets.left, 0, systemInsets.right, 0)
            binding.toolbar2.setPadding(systemInsets.left, 0, systemInsets.right, 0)

            val margin = resources.getDimension(R.dimen.fab_margin).toInt()
            binding.addEntry.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = margin
                rightMargin = margin + systemInsets.right
            }
            insets
        }
    }

    /**
     * Expands the bar first when it is expandable. Setting the counter to 4, above the maximum of
     * 3, stops the tooltip from being scheduled again.
     */
    private fun openToolbarSettings() {
        log.d("\"Toolbar settings\" is clicked", true, tag = "ui")
        Application.logEvent("diary_toolbar_settings", null)
        if (Settings.isToolbarExpandable) {
            binding.appbar.setExpanded(true)
        }
        ToolbarSettings().show(parentFragmentManager, "ToolbarSettings")
        Settings.tipsCounterToolbar = toolbarSettingBalloonMaxCounter + 1
    }

    /**
     * Resets the skip flag, then schedules the tooltip and shows any draft snackbar.
     */
    fun showPendingMessages() {
        arguments?.putBoolean("skip_draft_msg", false)
        showToolbarSettingTooltip()
        showDraftMessage()
    }

    private fun showDraftMessage() {
        // The draft is cleared right after the snackbar is built, so it is offered once. Its
        // action goes through addNewEntry, so an ad may come before the editor.
        model.draft?.let { originalId ->
            Application.logEvent("diary_draft_found")
            log.d("Found draft entry. OriginalId: $originalId", true)
            Snackbar.make(binding.homeRoot, getString(R.string.you_have_a_draft), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.open)) {
                    if (!snackBarClicked) {
                        snackBarClicked = true
                        log.d("\"Open draft\" is clicked", true, tag = "ui")
                        addNewEntry()
                    }
                }
                .show()
            model.draft = null
        }
    }

    /**
     * The adapter lives in the model, so the listener, adapter link and click handler are cleared
     * here to avoid holding the destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.appbar.removeOnOffsetChangedListener(offsetListener)
        binding.posts.adapter = null
        model.adapter.listener = null
    }
    /**
     * Cancels a tooltip still waiting on hanlder and closes one already showing.
     */
    override fun onStop() {
        super.onStop()
        hanlder.removeCallbacks(showToolbarSettingsRunnable)
        balloon?.dismiss()
    }

    /**
     * Posted with a 1000 ms delay; the runnable checks the back stack again when it runs.
     */
    private fun showToolbarSettingTooltip() {
        if ((!model.toolbarTipsShown && Settings.launchCounter >= toolbarSettingBalloonThreshold)
            && Settings.tipsCounterToolbar <= toolbarSettingBalloonMaxCounter) {
            hanlder.postDelayed(showToolbarSettingsRunnable, 1000)
        }
    }

    /**
     * Makes the given toolbar the activity's action bar with the app name and no subtitle. Its
     * navigation click pops the back stack, though the up arrow is hidden.
     */
    private fun updateTitles(toolbar: Toolbar?) {
        if (activity != null && toolbar != null) {
            (activity as MainActivity).apply {
                setSupportActionBar(toolbar)
                toolbar.setNavigationOnClickListener {
                    parentFragmentManager.popBackStack()
                }
                toolbar.title = getString(R.string.app_name)
                toolbar.subtitle = null
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }
    }

    /**
     * Shows exactly one of the two app bars. Only the expandable one gets the scrolling behavior
     * that links the content to the collapsing bar.
     */
    override fun updateTitles() {
        if (!::binding.isInitialized) return
        if (Settings.isToolbarExpandable) {
            binding.appbar.visibility = View.VISIBLE
            binding.appbar2.visibility = View.GONE
            binding.mainContainer.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                behavior = AppBarLayout.ScrollingViewBehavior()
            }
            updateTitles(binding.toolbar)
        } else {
            binding.appbar.visibility = View.GONE
            binding.appbar2.visibility = View.VISIBLE
            binding.mainContainer.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                behavior = null
            }
            updateTitles(binding.toolbar2)
        }
    }

    /**
     * The layout follows Settings.isToolbarExpandable; the argument only decides whether to expand
     * the bar afterwards.
     */
    fun setToolbarExpandable(isToolbarExpandable: Boolean) {
        updateTitles()
        if (isToolbarExpandable) {
            binding.appbar.setExpanded(true)
        }
    }

    /**
     * Assumes selectionMode has a value; clears the selection and rebinds rows only when selection
     * mode is on.
     */
    override fun exitSelectionMode() {
        if (model.adapter.selectionMode.value!!) {
            model.adapter.clearSelection()
            model.adapter.notifyDataSetChanged()
        }
    }

    /**
     * In selection mode the button becomes an extended red delete button; otherwise it shrinks to
     * an add icon in the theme's secondary color.
     */
    fun configureFab(entrySelection: Boolean) {
        if (entrySelection) {
            binding.addEntry.setText(R.string.delete)
            binding.addEntry.setBackgroundColor(Color.RED)
            binding.addEntry.setIconResource(R.drawable.popup_ic_delete)
            binding.addEntry.extend()
        } else {
            binding.addEntry.setBackgroundColor(requireActivity().getColorFromAttr(R.attr.colorSecondary))
            binding.addEntry.setIconResource(R.drawable.ic_add_black_24dp)
            binding.addEntry.shrink()
        }
    }

    /**
     * Rebinds every row from the adapter's current data.
     */
    fun updateEntryList() {
        model.adapter.notifyDataSetChanged()
    }

}
