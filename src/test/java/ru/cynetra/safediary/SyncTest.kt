/*
 * Robolectric tests run the Drive sync end to end against LocalServer, started before and stopped
 * after each test, which answers the token request and the Drive calls. A test launches the app,
 * signs in by handing the sign-in activity's result back with chosen extras, then waits in real
 * time for the synchronizer's state and the database to reach the expected values, since the sync
 * worker runs on its own thread. A second DriveApi client with its own token exchanged at the
 * server plays another device of the account, so tests can read what reached the server or put
 * files there for the app to pull.
 */
package ru.cynetra.safediary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.fragments.dialogs.NoDiskSpace
import ru.cynetra.safediary.sync.DiarySynchronizer
import ru.cynetra.safediary.sync.DriveApi
import ru.cynetra.safediary.sync.FileType
import ru.cynetra.safediary.sync.SyncState
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * A getter rather than a stored value, so each use reads the current database instance.
     */
    private val dao get() = DiaryDatabase.instance.diaryDao()
    /**
     * Set by signIn or by the test before any helper that reads a view of it.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        freshApp()
        LocalServer.start()
    }

    @After
    fun tearDown() {
        LocalServer.stop()
        // The sync worker's running step ends and the signed-in user goes, so the next test's app start syncs
        // nothing while its freshApp resets the diary and the synchronizer.
        ReflectionHelpers.getField<Handler>(DiarySynchronizer, "worker").looper.run { quitSafely(); thread.join(30_000) }
        // deleteUser comes after the join, once no worker step is still running.
        dao.deleteUser()
    }

    /**
     * The !! requires userSyncState to hold a value already when a wait first reads it.
     */
    private fun state() = DiarySynchronizer.userSyncState.value!!.state

    /**
     * Writes a 40 by 30 JPEG at quality 90 into the app's image folder and returns the file, so
     * its length can later be compared with the server's copy.
     */
    private fun photo(name: String) = File(Application.instance.getImageFolder(), name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun tab(item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        idle()
    }

    /**
     * The sign-in subtitle is where the settings card reports the sync state or error.
     */
    private fun subTitle() = activity.findViewById<TextView>(R.id.signInSubTitle).text.toString()

    /** Clicks the Settings card; the sign-in screen answers with [extras] added to the request (which holds the scopes asked for). */
    private fun answerSignIn(result: Int, extras: Intent.() -> Unit) {
        activity.findViewById<View>(R.id.sync).performClick()
        // Robolectric records the sign-in intent instead of starting it; receiveResult hands back
        // a copy of that intent plus the extras, so any extra the lambda sets replaces the
        // request's own.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, result, Intent(request.intent).apply(extras))
        idle()
    }

    /** Signs in with every scope asked for granted and waits for the first sync. */
    private fun signIn() {
        activity = launch().get()
        tab(R.id.navigation_settings)
        answerSignIn(Activity.RESULT_OK) { putExtra("id", "42").putExtra("email", "ann@example.com").putExtra("displayName", "Ann Lee") }
        // Being signed in is not enough: the wait also needs a nonzero lastSyncTime, which marks
        // the first finished sync; a missing user counts as 0.
        waitFor(30) { state() == SyncState.IDLE && (dao.getUser()?.lastSyncTime ?: 0) > 0 }
    }

    private fun pullToRefresh() {
        tab(R.id.navigation_home)
        // The refresh listener is private, so it is read by reflection and called as a finished
        // swipe gesture would, without touch events.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshContainer)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Another device of the same account, with a token of its own. */
    private fun tablet() = DriveApi(GoogleAuthorizationCodeTokenRequest(NetHttpTransport(), GsonFactory.getDefaultInstance(),
        "http://127.0.0.1:8089/token", "tablet", "secret", "tablet-code", "").execute().accessToken)

    @Test
    fun signInUploadsTwoEntriesWithAnImage() {
        // The first entry is saved with its image marked main and the second with none, so after
        // the sync the server must hold two entry files and exactly one attachment, whose stored
        // size equals the local JPEG's.
        val image = photo("a.jpg")
        val size = image.length()
        dao.saveEntryAndAttachmentsSync(DiaryEntry(null, "First day", 1_700_000_000_000, mutableListOf(), image.path, 2),
            listOf(DiaryAttachment.createImage(image.path, 0).apply { isMainImage = true }))
        dao.add(DiaryEntry(null, "Second day", 1_700_100_000_000, mutableListOf(), "", 3))
        signIn()

        assertEquals("Ann Lee", activity.findViewById<TextView>(R.id.signInTitle).text.toString())
        waitFor(30) { dao.getNotSyncedEntriesNumber() == 0 && state() == SyncState.IDLE }
        val files = tablet().listFiles()
        assertEquals(2, files.count { it.fileType == FileType.ENTRY })
        assertEquals(size, File(LocalServer.dir, "drive/appDataFolder/" + files.single { it.fileType == FileType.ATTACHMENT }.fileId).length())
        // Each entry's fileId in the database must match an entry file on the server; comparing
        // sets makes listing order irrelevant.
        assertEquals(files.filter { it.fileType == FileType.ENTRY }.map { it.fileId }.toSet(),
            dao.getAllEntryIds().map { dao.getDiaryEntry(it)!!.fileId }.toSet())
    }

    @Test
    fun signInCancelledWithoutDriveScopeOrAsAnotherAccount() {
        signIn()
        // A cancel result with SIGN_IN_CANCELLED must show no toast. Next, an empty scopes array
        // lacks the Drive scope, so a toast asks for the permission and no id is kept. Last, a
        // different id opens SwitchUserDialog and leaves the stored user at 42.
        answerSignIn(Activity.RESULT_CANCELED) { putExtra("statusCode", GoogleSignInStatusCodes.SIGN_IN_CANCELLED) }
        assertNull(ShadowToast.getLatestToast())

        answerSignIn(Activity.RESULT_OK) { putExtra("id", "42").putExtra("displayName", "Ann Lee").putExtra("scopes", arrayOf<String>()) }
        assertEquals(activity.getString(R.string.grant_google_drive_permisson), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.getSharedPreferences("google_sign_in", 0).contains("id"))

        answerSignIn(Activity.RESULT_OK) { putExtra("id", "7").putExtra("displayName", "Bob") }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SwitchUserDialog"))
        assertEquals("42", dao.getUser()!!.id)
    }

    @Test
    fun entryPutOnTheServerComesDownOnPullToRefresh() {
        signIn()
        val tablet = tablet()
        val imageId = tablet.uploadFile(photo("tablet.jpg"), "IMAGE")
        // The format is one above the app's CURRENT_FORMAT; the test expects the text to be read,
        // rawData kept, and the attachment named by fileId downloaded and set as the main image.
        tablet.createDiaryFile("""{"text":"From the tablet","date":1700000000000,"mood":1,"tags":[],"format":${DiaryEntry.CURRENT_FORMAT + 1},
            "attachments":[{"type":"IMAGE","isMainImage":true,"width":40,"height":30,"fileId":"$imageId"}]}""")

        pullToRefresh()
        waitFor(30) { dao.getAllEntryIds().isNotEmpty() && state() == SyncState.IDLE }
        val entry = dao.getWithAttachments(dao.getAllEntryIds().single())
        assertEquals("From the tablet", entry.diaryEntry.text)
        assertNotNull(entry.diaryEntry.rawData)
        assertTrue(File(entry.attachments.single().path).length() > 0)
        assertEquals(entry.attachments.single().path, entry.diaryEntry.mainImage)
    }

    @Test
    fun localDeleteReachesTheServer() {
        // The test starts no sync after the delete, so removeEntryWithAttachments must queue it;
        // the wait ends when that queue is empty and the server lists no files.
        dao.add(DiaryEntry(null, "To be deleted", 1_700_000_000_000, mutableListOf(), "", 2))
        signIn()
        waitFor(30) { dao.getNotSyncedEntriesNumber() == 0 && state() == SyncState.IDLE }
        val id = dao.getAllEntryIds().single()
        assertEquals(1, tablet().listFiles().size)

        dao.removeEntryWithAttachments(id)
        waitFor(30) { dao.getEntriesToBeDeleted().isEmpty() && state() == SyncState.IDLE }
        assertEquals(0, tablet().listFiles().size)
    }

    @Test
    fun logoutSignsOutAndClearsTheDiary() {
        dao.add(DiaryEntry(null, "Synced", 1_700_000_000_000, mutableListOf(), "", 2))
        signIn()
        waitFor(30) { dao.getNotSyncedEntriesNumber() == 0 && state() == SyncState.IDLE }

        // A sync is queued behind a step still running on the worker when the user logs out.
        val step = CountDownLatch(1)
        // The latch blocks the worker thread inside a posted task, so the sync queues behind it
        // and logout happens while it waits; counting down lets the queue drain, and the queued
        // sync must then find no user rather than restore one.
        ReflectionHelpers.getField<Handler>(DiarySynchronizer, "worker").post { step.await() }
        DiarySynchronizer.startSync()
        activity.findViewById<View>(R.id.logout).performClick()
        step.countDown()
        waitFor { state() == SyncState.NO_USER }
        assertNull(dao.getUser())
        assertTrue(dao.getAllEntryIds().isEmpty())
        assertFalse(activity.getSharedPreferences("google_sign_in", 0).contains("id"))
        // The title is polled because it may change after the state does.
        waitFor { activity.findViewById<TextView>(R.id.signInTitle).text == activity.getString(R.string.settings_sign_in) }
    }

    @Test
    fun pullToRefreshWithoutUserGivesNoUser() {
        // Without a signed-in user, pull to refresh must end in NO_USER and the settings subtitle
        // shows the sign-in description.
        activity = launch().get()
        pullToRefresh()
        waitFor { state() == SyncState.NO_USER }
        tab(R.id.navigation_settings)
        assertEquals(activity.getString(R.string.settings_sign_in_descr), subTitle())
    }

    @Test
    fun fullDriveShowsNoDiskSpace() {
        // The server reads the quota property when it starts, so it is restarted with 100 set and
        // the property cleared at once, so later starts run without it; the single entry must
        // exceed that quota.
        LocalServer.stop()
        System.setProperty("localserver.driveQuota", "100")
        LocalServer.start()
        System.clearProperty("localserver.driveQuota")
        dao.add(DiaryEntry(null, "More than the Drive holds", 1_700_000_000_000, mutableListOf(), "", 2))
        activity = launch().get()
        tab(R.id.navigation_settings)
        answerSignIn(Activity.RESULT_OK) { putExtra("id", "42").putExtra("displayName", "Ann Lee") }

        waitFor(30) { state() == SyncState.NO_FREE_SPACE_ERROR }
        assertTrue(activity.supportFragmentManager.fragments.any { it is NoDiskSpace })
        assertEquals(activity.getString(R.string.sync_error_no_space), subTitle())
    }

    @Test
    fun stoppedServerGivesNoNetwork() {
        signIn()
        // With the server stopped after a good sign-in, the refresh cannot connect and the state
        // must become NO_NETWORK.
        LocalServer.stop()
        pullToRefresh()
        waitFor(30) { state() == SyncState.NO_NETWORK }
        tab(R.id.navigation_settings)
        assertEquals(activity.getString(R.string.sync_error_no_network), subTitle())
    }
}
