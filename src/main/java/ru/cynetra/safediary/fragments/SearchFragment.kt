/*
 * A search screen for diary entries whose query field sits in the toolbar and drives SearchModel.
 * A search runs 2.5 s after typing pauses, at once on the keyboard's search action, or in onStop
 * if one is still pending. The model's state LiveData picks which of four panels is visible. In
 * the RESULTS state the model's adapter, the click handler and the selection-mode observer are
 * attached; every other state detaches them. searchBinding must be inflated in onCreateView before
 * updateTitles moves its root into the action bar.
 */
package ru.cynetra.safediary.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.ActionBar
import androidx.core.os.HandlerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.PagedEntryAdapter
import ru.cynetra.safediary.R
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.databinding.FrgSearchBinding
import ru.cynetra.safediary.databinding.SearchPanelBinding
import ru.cynetra.safediary.fragments.dialogs.DeleteEntriesDialog
import ru.cynetra.safediary.fragments.models.SearchModel
import ru.cynetra.safediary.log

class SearchFragment : BaseFragment(), SelectionCancelable {

    /**
     * Obtained through viewModels(), so the request, adapter and clear-button flag outlive view
     * recreation such as a rotation, while binding and searchBinding are rebuilt.
     */
    private val model: SearchModel by viewModels()

    /**
     * Does nothing unless selection mode is on. notifyDataSetChanged rebinds every row so none
     * keeps a stale selection mark.
     */
    override fun exitSelectionMode() {
        if (model.adapter?.selectionMode?.value == true) {
            model.adapter?.clearSelection()
            model.adapter?.notifyDataSetChanged()
        }
    }

    private lateinit var binding: FrgSearchBinding
    lateinit var searchBinding: SearchPanelBinding
    /**
     * Reads the field when it runs, not when it is posted, so a delayed run uses the latest text.
     * Selection is cleared first so selected ids never refer to results that the new search
     * replaces.
     */
    private val searchTask = Runnable {
        exitSelectionMode()
        model.search(searchBinding.searchText.text.toString())
    }
    private lateinit var entryClickHandler: EntryClickHandler

    /**
     * Removes any items already in the menu so the toolbar holds only the search view.
     * setHasOptionsMenu(true) in onViewCreated is what makes this run.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FrgSearchBinding.inflate(inflater, container, false)
        // Inflated without being attached; updateTitles later hands its root to the action bar as
        // a custom view.
        searchBinding = SearchPanelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter lives in the ViewModel and outlives this view, so its observer and listener
        // are detached here to stop it reaching the destroyed view's handler and bindings.
        model.adapter?.selectionMode?.removeObserver(selectionModeObserver)
        (binding.searchResults.adapter as PagedEntryAdapter?)?.listener = null
        binding.searchResults.adapter = null
    }

    override fun onStop() {
        super.onStop()
        searchBinding.searchText.clearFocus()
        // With no pending debounced search it returns early. Otherwise the pending search is
        // cancelled and run now, so text typed just before leaving is still searched.
        if (!HandlerCompat.hasCallbacks(hanlder, searchTask)) return
        hanlder.removeCallbacks(searchTask)
        searchTask.run()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The keyboard's search action skips the debounce delay. Returning true consumes that
        // action; other actions return false and keep their default handling.
        searchBinding.searchText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    hanlder.removeCallbacks(searchTask)
                    searchTask.run()
                    hideKeyboard()
                    true
                }
                else ->
                    false
            }
        }

        entryClickHandler = object : EntryClickHandler(this, model::getEntrySourceBundle) {
            override fun onItemClick(id: Long) {
                super.onItemClick(id)
                hideKeyboard()
                searchBinding.searchText.clearFocus()
            }

            // setText here fires the TextWatcher, because that watcher already exists, so the same
            // request is scheduled again 2.5 s later.
            override fun onTagClick(tag: String) {
                model.search("#${tag}")
                searchBinding.searchText.setText(model.request)
            }
        }
        val layoutManager = LinearLayoutManager(activity)
        binding.searchResults.layoutManager = layoutManager
        // The ids go to DeleteEntriesDialog as a long array together with this class's simple name
        // as "caller". The !! relies on the adapter existing, since this button is shown only by
        // selectionModeObserver.
        binding.delete.setOnClickListener {
            log.d("\"Delete entries\" is clicked (SearchFragment)", true, "ui")
            val dialog = DeleteEntriesDialog()
            val args = Bundle()
            val ids = model.adapter!!.selectedItems.toLongArray()
            args.putLongArray("ids", ids)
            args.putString("caller", SearchFragment::class.simpleName)
            dialog.arguments = args
            dialog.show(
                parentFragmentManager,
                DeleteEntriesDialog::class.simpleName
            )
        }
        // Each branch sets all four panels, and exactly one of them is VISIBLE: tips, progress,
        // results or the no-results message. Only RESULTS uses colorBackground; the others use
        // colorSurface.
        model.state.observe(viewLifecycleOwner, {
            log.v("Current UI state: $it", true, "ui")
            when (it) {
                SearchUiState.NO_REQUEST -> {
                    model.adapter?.listener = null
                    binding.searchResults.adapter = null
                    model.adapter?.selectionMode?.removeObserver(selectionModeObserver)
                    binding.searchResults.visibility = View.GONE
                    binding.noResults.visibility = View.GONE
                    binding.searchTips.visibility = View.VISIBLE
                    binding.searching.visibility = View.GONE
                    binding.container.setBackgroundColor(
                        requireActivity().getColorFromAttr(
                            R.attr.colorSurface
                        )
                    )
                }
                SearchUiState.SEARCHING -> {
                    model.adapter?.listener = null
                    binding.searchResults.adapter = null
                    model.adapter?.selectionMode?.removeObserver(selectionModeObserver)
                    binding.searchResults.visibility = View.GONE
                    binding.noResults.visibility = View.GONE
                    binding.searchTips.visibility = View.GONE
                    binding.searching.visibility = View.VISIBLE
                    binding.container.setBackgroundColor(
                        requireActivity().getColorFromAttr(
                            R.attr.colorSurface
                        )
                    )
                }
                SearchUiState.RESULTS -> {
                    binding.searchResults.adapter = model.adapter
                    // Observing with viewLifecycleOwner ends on its own when the view dies.
                    // LiveData then delivers the current value, so the delete button matches the
                    // selection mode straight away.
                    model.adapter?.selectionMode?.observe(
                        viewLifecycleOwner,
                        selectionModeObserver
                    )
                    model.adapter?.listener = entryClickHandler
                    binding.searchResults.visibility = View.VISIBLE
                    binding.noResults.visibility = View.GONE
                    binding.searchTips.visibility = View.GONE
                    binding.searching.visibility = View.GONE
                    binding.container.setBackgroundColor(
                        requireActivity().getColorFromAttr(
                            R.attr.colorBackground
                        )
                    )
                }
                SearchUiState.NO_RESULTS -> {
                    model.adapter?.listener = null
                    binding.searchResults.adapter = null
                    model.adapter?.selectionMode?.removeObserver(selectionModeObserver)
                    binding.searchResults.visibility = View.GONE
                    binding.noResults.visibility = View.VISIBLE
                    binding.searchTips.visibility = View.GONE
                    binding.searching.visibility = View.GONE
                    binding.container.setBackgroundColor(
                        requireActivity().getColorFromAttr(
                            R.attr.colorSurface
                        )
                    )
                }
            }
        })
        val bundleTag = arguments?.getString("tag")
        // The tag argument is searched only when the model has no request yet. After recreation
        // the user's current request is therefore not replaced by the original tag.
        if (model.request == null && bundleTag != null) {
            model.search("#$bundleTag")
            model.lastButtonVisibility = true
        }
        // This runs before the TextWatcher below is added, so restoring the text does not schedule
        // another search.
        searchBinding.searchText.setText(model.request)
        // Clearing the text makes the watcher disable the button and post searchTask for 2.5 s.
        // The explicit search("") posted for 200 ms resets the screen well before that.
        searchBinding.searchClear.setOnClickListener {
            exitSelectionMode()
            searchBinding.searchText.setText(null)
            hanlder.postDelayed({
                model.search("")
            }, 200)
            showKeyboard(searchBinding.searchText)
        }
        // Restores the button's state at once, without animation, from the flag kept in the model.
        if (model.lastButtonVisibility) {
            searchBinding.searchClear.alpha = 1f
            searchBinding.searchClear.isEnabled = true
        } else {
            searchBinding.searchClear.alpha = 0f
            searchBinding.searchClear.isEnabled = false
        }
        searchBinding.searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The fade-in starts only when text appears while the button is hidden; the flag
                // stops it restarting on every keystroke. On empty text the button is disabled at
                // once but fades out after a 200 ms delay. Each change re-posts searchTask: keys
                // typed at 0 s and 1 s give one search at 3.5 s.
                if (searchBinding.searchText.text.isNotEmpty() && !model.lastButtonVisibility) {
                    searchBinding.searchClear.clearAnimation()
                    searchBinding.searchClear.animate().alpha(1f).setDuration(150).start()
                    searchBinding.searchClear.isEnabled = true
                    model.lastButtonVisibility = true
                } else if (searchBinding.searchText.text.isEmpty()) {
                    model.lastButtonVisibility = false
                    searchBinding.searchClear.isEnabled = false
                    searchBinding.searchClear.clearAnimation()
                    searchBinding.searchClear.animate().alpha(0f).setStartDelay(200)
                        .setDuration(150).start()
                }
                // Search starts once typing has paused
                hanlder.removeCallbacks(searchTask)
                hanlder.postDelayed(searchTask, 2500)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            binding.container.setPadding(insets.left, 0, insets.right, 0)
            binding.toolbar.setPadding(insets.left, 0, insets.right, 0)
            binding.centerContainer.setPadding(0, 0, 0, insets.bottom)

            // Replaces the decoration of the previous insets, so the bottom spacing is not added twice.
            if (binding.searchResults.itemDecorationCount > 0) binding.searchResults.removeItemDecorationAt(0)
            binding.searchResults.addItemDecoration(NavBarLastItemDecoration(insets.bottom))

            // Example: with fab_margin of 48 px and a bottom inset of 126 px, bottomMargin becomes
            // 174. Reassigning layoutParams makes the new margins take effect.
            val margin = resources.getDimension(R.dimen.fab_margin).toInt()
            binding.delete.apply {
                (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    bottomMargin = margin + insets.bottom
                    rightMargin = margin + insets.right
                    layoutParams = this
                }
            }
            // The insets are returned unconsumed so child views still receive them.
            windowInsets
        }
    }

    /**
     * A property initializer runs during construction, so this exists before any lifecycle
     * callback uses it even though it appears later in the class.
     */
    private val selectionModeObserver = Observer<Boolean> {
        val enabled = if (it) "enabled" else "disabled"
        log.d(
            "Selection mode $enabled (${javaClass.simpleName})",
            true,
            "ui"
        )
        if (it) {
            binding.delete.show()
        } else {
            binding.delete.hide()
        }
    }

    fun focusOnEditText() {
        // It can be called before onCreateView; the guard skips it until searchBinding exists.
        if (::searchBinding.isInitialized)
            showKeyboard(searchBinding.searchText)
    }

    override fun updateTitles() {
        activity?.let { baseActivity ->
            if (::binding.isInitialized && ::searchBinding.isInitialized) {
                val activity = baseActivity as MainActivity
                activity.setSupportActionBar(binding.toolbar)
                binding.toolbar.setNavigationOnClickListener {
                    parentFragmentManager.popBackStack()
                }
                binding.toolbar.title = null
                binding.toolbar.subtitle = null
                // A view can have only one parent. searchBinding.root is removed from the toolbar
                // before setCustomView adds it to the action bar again on a repeated call.
                binding.toolbar.removeView(searchBinding.root)
                activity.supportActionBar?.setDisplayShowCustomEnabled(true)
                activity.supportActionBar?.setCustomView(
                    searchBinding.root,
                    ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                // A missing "show_keyboard" argument, or missing arguments, counts as true. The
                // keyboard opens only when no request exists yet.
                val showKeyboard = arguments?.getBoolean("show_keyboard", true) ?: true
                if (model.request == null && showKeyboard) {
                    showKeyboard(searchBinding.searchText)
                }
            }
        }
    }
}
