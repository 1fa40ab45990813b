/*
 * Shows an entry's media in a swipeable ViewPager and lets the user save or share the page in
 * view. ImageViewerModel holds the adapter, the current page index and the fullscreen flag, so
 * they outlive the view. onViewCreated loads the entry's data, attaches the adapter callbacks
 * (tap, screen-mode change, swipe-down exit) and keeps the model index and toolbar title in step
 * with page changes. The toolbar menu opens a popup whose save action first asks for write-storage
 * permission on Android versions before Q. Save results come back through filesCopied as a toast.
 */
package ru.cynetra.safediary.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.ViewPager
import es.dmoral.toasty.Toasty
import java.io.File
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.FrgImgViewerBinding
import ru.cynetra.safediary.fragments.dialogs.NoPermissionsDialog
import ru.cynetra.safediary.fragments.dialogs.PrepareFilesListener
import ru.cynetra.safediary.fragments.models.ImageViewerModel
import ru.cynetra.safediary.fragments.views.IconMenuItem
import ru.cynetra.safediary.fragments.views.IconMenuColors
import ru.cynetra.safediary.fragments.views.IconPopupMenu
import ru.cynetra.safediary.log
import ru.cynetra.safediary.saveMediaFile
import ru.cynetra.safediary.shareFile

/**
 * Implements PrepareFilesListener because it passes itself to saveMediaFile, which reports back
 * through filesCopied.
 */
class ImageViewerFragment : BaseFragment(), PrepareFilesListener {

    private lateinit var binding: FrgImgViewerBinding
    private val model: ImageViewerModel by viewModels()
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * request made from the save action.
     */
    private val EXTERNAL_STORAGE_WRITE_REQUEST = 1003

    private fun imageClicked() {
        log.d("Image is clicked (ImageViewer)", true, "ui")
        // toggleFullscreenMode returns the new state. It is stored in the model so onViewCreated
        // can restore the toolbar visibility after the view is recreated.
        val isFullscreen = (activity as MainActivity).toggleFullscreenMode()
        if (isFullscreen) {
            binding.toolbar.visibility = View.INVISIBLE
            model.fullScreenMode = true
        } else {
            binding.toolbar.visibility = View.VISIBLE
            model.fullScreenMode = false
        }
    }

    /**
     * Unlike imageClicked, this sets the mode the adapter asks for instead of toggling it.
     */
    private fun screenModeChanged(isFullscreen: Boolean) {
        log.e(">>>>>> isFullscreen = $isFullscreen ")
        (activity as MainActivity).setFullscreenMode(isFullscreen)
        binding.toolbar.visibility = if (isFullscreen) View.INVISIBLE else View.VISIBLE
        model.fullScreenMode = isFullscreen
    }

    /**
     * The page shown is 1-based. For index 0 of an adapter with 5 items, the format string
     * receives 1 and 5.
     */
    private fun setTitle() {
        (activity as MainActivity).supportActionBar?.title = getString(R.string.nav_title_image, model.currentPageIndex + 1, model.adapter.count)
        (activity as MainActivity).supportActionBar?.subtitle = null
    }

    override fun updateTitles() {
        activity?.let { mainActivity ->
            // The view may not have been created yet
            if (::binding.isInitialized) {
                (mainActivity as MainActivity).run {
                    // The toolbar is made the activity's action bar each time titles update. Its
                    // navigation click removes this fragment from the back stack.
                    setSupportActionBar(binding.toolbar)
                    binding.toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
                    supportActionBar?.let {
                        setTitle()
                        it.setDisplayHomeAsUpEnabled(true)
                    }
                }
            }
        }
    }

    override fun filesCopied(files: List<String>, errorFlag: Boolean) {
        // Only errorFlag picks the toast. The list of copied files is not consulted.
        if (errorFlag) {
            Toasty.error(requireActivity(), R.string.wtf_error).show()
        } else {
            Toasty.success(requireActivity(), R.string.file_saved_successfully).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Existing items are cleared so only this viewer's menu is shown.
        menu.clear()
        inflater.inflate(R.menu.img_viewer_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FrgImgViewerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter lives in the ViewModel and outlives this view, so it is detached from the
        // pager being destroyed.
        binding.viewPager.adapter = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu) {
            // The popup is anchored to the toolbar's own view for the menu item.
            val anchor = binding.toolbar.findViewById<View>(R.id.menu)
            IconPopupMenu(
                anchor,
                listOf(
                    IconMenuItem(R.string.save_to_gallery, R.drawable.ic_save) { _ ->
                        log.d("\"Save media to gallery\" is clicked", true, "ui")
                        // From Q onward the file is saved directly. Older versions need
                        // WRITE_EXTERNAL_STORAGE first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            saveMediaFile(model.adapter.data[model.currentPageIndex], this)
                        } else {
                            if (ContextCompat.checkSelfPermission(
                                    requireActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // The save is deferred to onRequestPermissionsResult, which runs
                                // it once permission is granted.
                                requestPermissions(
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    EXTERNAL_STORAGE_WRITE_REQUEST
                                )
                            } else {
                                saveMediaFile(model.adapter.data[model.currentPageIndex], this)
                            }
                        }

                    },
                    IconMenuItem(R.string.share, R.drawable.ic_share) { _ ->
                        log.d("\"Share media\" is clicked", true, "ui")
                        val file = File(model.adapter.data[model.currentPageIndex].path)
                        shareFile(requireActivity(), file)
                    }
                ),
                IconMenuColors(
                    text = Color.WHITE,
                    icon = Color.WHITE,
                    background = Color.parseColor("#292828"),
                    ripple = Color.parseColor("#45FFFFFF"),
                )
            ).show()
            // Returning true marks the item as handled. Any other item returns false so default
            // handling continues.
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == EXTERNAL_STORAGE_WRITE_REQUEST) {
            // A cancelled request gives an empty grantResults, which fails the size check and
            // shows the dialog.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Saves whichever page is current when the result arrives.
                saveMediaFile(model.adapter.data[model.currentPageIndex], this)
            } else {
                // The dialog receives its message and icon resource ids through its arguments
                // bundle.
                NoPermissionsDialog().apply {
                    arguments = Bundle().apply {
                        putInt("message", R.string.storage_perminssion_needed)
                        putInt("icon", R.drawable.ic_storage)
                    }
                }.show(parentFragmentManager, NoPermissionsDialog::class.simpleName)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        // With no arguments, -1 is passed to loadData as the entry id.
        val entryId = arguments?.getLong("id") ?: -1L

        // -1 marks a fresh model. After recreation, the page the user swiped to is kept instead of
        // the starting argument.
        if (model.currentPageIndex == -1) {
            model.currentPageIndex = arguments?.getInt("img") ?: -1
        }
        val playVideo = arguments?.getBoolean("playVideo") ?: false
        model.loadData(entryId)
        // Set only when still null, so an existing value is not overwritten. Opening with img=3
        // and playVideo=true gives autoPlayVideo = 3.
        if (playVideo && model.adapter.autoPlayVideo == null) {
            model.adapter.autoPlayVideo = model.currentPageIndex
        }
        // Keeps two pages on each side of the current one alive.
        binding.viewPager.offscreenPageLimit = 2
        // Callbacks are reassigned on every view creation because the adapter survives in the
        // model, and they must refer to this fragment.
        model.adapter.clickListener = ::imageClicked
        model.adapter.screenModeChangeListener = ::screenModeChanged
        model.adapter.swipeDownListener = {
            log.i("Exit from ImageViewer by swipe down", true, "ui")
            parentFragmentManager.popBackStack()
        }
        binding.viewPager.adapter = model.adapter
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {  }
            override fun onPageSelected(position: Int) {
                log.d("Image has been switched to $position", true, "ui")
                // The model index drives the save and share actions and the title, so it is
                // updated before setTitle runs.
                model.currentPageIndex = position
                model.adapter.setCurrentPage(position)
                setTitle()
            }
            override fun onPageScrollStateChanged(state: Int) {  }
        })
        // Restores the saved page after the adapter is attached.
        binding.viewPager.currentItem = model.currentPageIndex
        binding.toolbar.visibility = if (model.fullScreenMode) View.INVISIBLE else View.VISIBLE
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The toolbar is padded by the system-bar insets on the left, top and right, with no
            // bottom padding. The insets are returned unconsumed, so other views still receive
            // them.
            binding.toolbar.setPadding(insets.left, insets.top, insets.right, 0)
            windowInsets
        }
    }
}
