/*
 * Builds a screen of test controls over the app's data, settings and billing. Button clicks post
 * work to background threads: they generate random diary entries into the database, wipe local or
 * synchronised data, list synchronised files, or consume in-app purchases. The view-lifecycle
 * observer ties the worker threads to the view and quits them when the view is destroyed. The
 * toolbar is attached in updateTitles, which returns early until the view binding exists.
 */
package ru.cynetra.safediary.fragments

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PurchasesUpdatedListener
import java.io.File
import ru.cynetra.safediary.APP_DIR_MEDIA
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.FrgDebugBinding
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.fragments.models.DebugModel
import ru.cynetra.safediary.log
import ru.cynetra.safediary.sync.DiarySynchronizer

class DebugFragment : BaseFragment() {
    private lateinit var binding: FrgDebugBinding
    @Suppress("unused")
    private val model: DebugModel by viewModels()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items the activity or other fragments already put into the shared menu, so
        // this screen shows no options items.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        binding = FrgDebugBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        else -> super.onOptionsItemSelected(item)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu is never invoked and the clear
        // above would not happen.
        setHasOptionsMenu(true)

        binding.dbgAddItems.setOnClickListener {
            // The inserts run on the database worker's thread, so generating and saving many
            // entries does not block the UI thread.
            Application.dbWorker.post {
                // An empty or non-numeric count adds nothing.
                val qty = binding.numberOfEntries.text.toString().toIntOrNull() ?: return@post
                val photo = binding.photo.isChecked
                val video = binding.video.isChecked
                val voice = binding.voice.isChecked
                // Each entry gets its own transaction. The entry is inserted first because its new
                // row id becomes the ownerId of every attachment before they are inserted. For
                // example, a count of 3 gives three transactions and logs "Entry 0 of 3" through
                // "Entry 2 of 3".
                DiaryEntry.createRandomEntries(qty, photo, video, voice).forEachIndexed { i, entry ->
                    DiaryDatabase.instance.runInTransaction {
                        val newId = DiaryDatabase.instance.diaryDao().add(entry)
                        entry.attachments.forEach {
                            it.ownerId = newId
                        }
                        DiaryDatabase.instance.diaryDao().add(entry.attachments)
                    }
                    log.d("Entry $i of $qty saved to DB")
                }
            }
        }

        // The switch is set from the stored value before the listener is attached, so this initial
        // assignment does not write back to Settings.
        binding.advSwitch.isChecked = Settings.advEnabled
        binding.advSwitch.setOnCheckedChangeListener { _, isChecked ->
            Settings.advEnabled = isChecked
        }

        // Each HandlerThread has its own Looper, and the Handler built on it runs posted work in
        // order on that thread. In this file only apiHandler1 receives posts.
        val apiWorker1 = HandlerThread("API thread")
        apiWorker1.start()
        val apiHandler1 = Handler(apiWorker1.looper)

        val apiWorker2 = HandlerThread("API thread")
        apiWorker2.start()
        @Suppress("UNUSED_VARIABLE")
        val apiHandler2 = Handler(apiWorker2.looper)

        val apiWorker3 = HandlerThread("API thread")
        apiWorker3.start()
        @Suppress("UNUSED_VARIABLE")
        val apiHandler3 = Handler(apiWorker3.looper)
        // The threads are started in onViewCreated, so each new view gets new ones. Quitting them
        // on the view's ON_DESTROY stops their loopers with the view. quitSafely still runs
        // messages that are already due.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listOf(apiWorker1, apiWorker2, apiWorker3).forEach { it.quitSafely() }
        })

        val db = DiaryDatabase.instance.diaryDao()
        db.getUser()

        binding.del.setOnClickListener {
            // Posting to apiHandler1 keeps the removal off the UI thread and runs it in click
            // order with listFiles, which uses the same handler.
            apiHandler1.post {
                DiarySynchronizer.removeAllData()
            }
        }

        binding.del2.setOnClickListener {
            // Unlike the other buttons, this runs on the calling thread. It clears the database
            // through the DAO, then deletes the media and "voice" directories under filesDir,
            // including their contents.
            db.clearAll()
            File(Application.instance.filesDir, APP_DIR_MEDIA).deleteRecursively()
            File(Application.instance.filesDir, "voice").deleteRecursively()
        }

        binding.btn1.setOnClickListener {
        }

        binding.btn2.setOnClickListener {
        }

        binding.btn3.setOnClickListener {
        }

        binding.listFiles.setOnClickListener {
            apiHandler1.post {
                DiarySynchronizer.listFiles(true)
            }
        }


        binding.consume.setOnClickListener {
            val purchasesUpdatedListener =
                PurchasesUpdatedListener { billingResult, list ->
                    log.d("billingResult = ${billingResult.responseCode} list = ${list.toString()}")
                }

            // A new BillingClient is built and connected on every click. The library requires
            // enablePendingPurchases before build.
            val purchasesClient = BillingClient.newBuilder(requireActivity())
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()

            val listener: BillingClientStateListener = object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        log.d("Client setup finished")
                        // The history query runs only after setup reports OK. Every INAPP record's
                        // token is passed to consumeAsync, and each result is only logged, so
                        // nothing on screen shows success or failure.
                        purchasesClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { hr, purchases ->
                            if (purchases != null && hr.responseCode == BillingResponseCode.OK) {
                                for (purchase in purchases) {
                                    log.d("Consume $purchase")
                                    val params = ConsumeParams.newBuilder().apply {
                                        setPurchaseToken(purchase.purchaseToken)
                                    }.build()
                                    purchasesClient.consumeAsync(params) { p0, p1 ->
                                        log.w("CONSUMED !! >>>>> ${p0.responseCode} token $p1")
                                    }
                                }
                            }
                        }
                    } else {
                        log.e("Client setup failed. Code: ${billingResult.responseCode}")
                    }
                }

                // A lost connection is only logged. No reconnect is attempted, so a new click is
                // needed to try again.
                override fun onBillingServiceDisconnected() {
                    log.w(" >>> Client disconnected")
                }
            }

            purchasesClient.startConnection(listener)
        }
    }

    override fun updateTitles() {
        // This can be called before the view is created or while the fragment is not attached, so
        // both the activity and the binding are checked first.
        activity ?: return
        if (!::binding.isInitialized) return

        (activity as MainActivity).also {
            // Makes this fragment's toolbar the activity's action bar. Its navigation click pops
            // the back stack to leave the screen.
            it.setSupportActionBar(binding.toolbar)
            binding.toolbar.setNavigationOnClickListener {
                parentFragmentManager.popBackStack()
            }
            binding.toolbar.title = getString(R.string.nav_title_debug)
            binding.toolbar.subtitle = null
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
