/*
 * Robolectric tests of map places in diary entries: picking them by tap, search or current
 * location, renaming them, showing and copying them in an entry, and removing them in the editor.
 * AddressBookGeocoder replaces Geocoder with an in-memory list that each test fills after setUp
 * has cleared it. Most tests follow the same path: the editor's attach menu opens the picker, done
 * hands the picked places back to the editor's map, and save writes them to the database. The DAO
 * then reads back the rows that carry the names, map modes and coordinates.
 */
package ru.cynetra.safediary

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryLocation
import ru.cynetra.safediary.fragments.MapFragment
import ru.cynetra.safediary.fragments.MapMode
import ru.cynetra.safediary.fragments.dialogs.NoPermissionsDialog
import java.time.Duration
import java.util.Locale

/**
 * Test-side Geocoder: Robolectric answers only Geocoder's listener forms, and the picker makes the blocking calls.
 * This one looks addresses up in [places]: by coordinates the nearest, by name those whose line holds it.
 */
@Implements(Geocoder::class)
class AddressBookGeocoder {
    /**
     * Sorts every stored place by the plane distance in degrees, hypot(Δlat, Δlon), and keeps the
     * first maxResults. For example, a tap at 55.75,37.62 gives Red Square a distance of 0 and
     * Palace Square hypot(4.19, 7.31) ≈ 8.43, so Red Square comes first. An empty list gives an
     * empty result.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        places.sortedBy { Math.hypot(it.latitude - latitude, it.longitude - longitude) }.take(maxResults)

    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        places.filter { it.getAddressLine(0).contains(locationName, ignoreCase = true) }.take(maxResults)

    companion object {
        // This list lives in the companion object, so all shadow instances and all tests in the
        // JVM share it; setUp empties it before each test.
        val places = mutableListOf<Address>()
    }
}

/**
 * The fake geocoder is registered for this class only, so only these tests use it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressBookGeocoder::class])
class PlacesTest {

    /**
     * This is a getter rather than a stored value, so each use reads DiaryDatabase.instance at
     * that moment instead of keeping the instance from when the test object was built.
     */
    private val dao get() = DiaryDatabase.instance.diaryDao()

    @Before
    fun setUp() {
        freshApp()
        // Clears the addresses left by the previous test, because the list is static.
        AddressBookGeocoder.places.clear()
        // A device has been up for a while (the app drops taps within a second of the last one).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    }

    @Test
    fun pickTwoPlacesByTapAndFindMeAndSaveThemInOrder() {
        val activity = openEditor()

        AddressBookGeocoder.places += listOf(address("Red Square", 55.75, 37.62), address("Palace Square", 59.94, 30.31))
        val (_, map) = openPicker(activity)
        // The tap lands exactly on Red Square, so the nearest-place lookup returns it at distance
        // 0.
        map.click(LatLng(55.75, 37.62))
        // The marker's snippet takes the geocoded name only after the lookup completes, which is
        // why the test waits for it.
        waitFor { map.markers.single().snippet == "Red Square" }
        activity.findViewById<View>(R.id.done).performClick()
        idle()

        // A second picker opens on the same entry; its map holds only the new pick, as the
        // singleOrNull check further down shows.
        val (_, map2) = openPicker(activity)
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is already granted, so this first tap starts a location request instead of
        // asking for permission.
        activity.findViewById<View>(R.id.findMe).performClick()
        idle()
        // A second tap before any fix has arrived only shows the looking_for_you toast.
        activity.findViewById<View>(R.id.findMe).performClick()
        assertEquals(activity.getString(R.string.looking_for_you), ShadowToast.getTextOfLatestToast())
        // A GPS fix at Palace Square's coordinates goes through the reverse lookup, becomes the
        // marker's name and centres the camera there.
        shadowOf(activity.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.94; longitude = 30.31 })
        waitFor { map2.markers.singleOrNull()?.snippet == "Palace Square" }
        assertEquals(LatLng(59.94, 30.31), map2.cameraPosition.target)
        // The map type is chosen after the place is picked, yet it is stored with that place: the
        // saved rows pair Red Square with MAP_DEFAULT and Palace Square with MAP_HYBRID.
        shadowOf(activity).clickMenuItem(R.id.map_hybrid)
        idle()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map2.mapType)
        activity.findViewById<View>(R.id.done).performClick()
        idle()

        // The editor's map lists the places in the order they were picked, across both picker
        // sessions.
        val editorMap = map(activity.supportFragmentManager.findFragmentByTag("EntryEditFragment")!!, R.id.mapFragmentEdit)
        assertEquals(listOf("Red Square", "Palace Square"), editorMap.markers.map { it.snippet })
        save(activity)
        // The new entry is the only id other than 0. Rows flagged camera are filtered out, so only
        // the picked places remain.
        val saved = dao.getWithAttachments(dao.getAllEntryIds().single { it != 0L }).locations.filter { !it.camera }
        assertEquals(listOf("Red Square" to MapMode.MAP_DEFAULT, "Palace Square" to MapMode.MAP_HYBRID),
            saved.map { it.name to it.mapMode })
        // The latitude is stored as given; the 1e-9 tolerance only absorbs double comparison.
        assertEquals(59.94, saved[1].latitude, 1e-9)
    }

    @Test
    fun searchFindsAnAddressOrSaysWhyNotAndARefusedLocationShowsNoPermissions() {
        AddressBookGeocoder.places += address("Nevsky Prospekt 28", 59.936, 30.325)
        val activity = openEditor()
        val (_, map) = openPicker(activity)
        val search = activity.findViewById<EditText>(R.id.searchEditText)
        // An empty query sets the write_something error on the field and adds no marker.
        search.setText("")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(activity.getString(R.string.write_something), search.error)
        assertTrue(map.markers.isEmpty())

        search.setText("Arbat")
        // "Arbat" matches no address line, so the not_found toast appears and no marker is added.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.not_found) }
        assertTrue(map.markers.isEmpty())
        // The lowercase query still matches, because the fake geocoder compares ignoring case.
        search.setText("nevsky")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { map.markers.singleOrNull()?.snippet == "Nevsky Prospekt 28" }
        assertEquals(LatLng(59.936, 30.325), map.cameraPosition.target)

        // Location permission was never granted in this test, so tapping findMe leads to a
        // permission request.
        activity.findViewById<View>(R.id.findMe).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is answered DENIED, however many were asked for; the refusal
        // then shows NoPermissionsDialog under its simple class name.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(NoPermissionsDialog::class.simpleName))
    }

    @Test
    fun findMeWithLocationOffAsksToTurnItOn() {
        val activity = openEditor()
        openPicker(activity)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        // With both GPS and network providers off, even a granted permission cannot produce a fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<View>(R.id.findMe).performClick()
        idle()
        // findMe opens the system location settings for a result.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // Returns from settings with RESULT_CANCELED, as if the user backed out without turning
        // location on; the screen then shows the geolocation_disabled text.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        idle()
        assertNotNull(activity.window.decorView.withText(activity.getString(R.string.geolocation_disabled)))
    }

    @Test
    fun renameAPlaceAndSaveTheNewName() {
        val activity = openEditor()
        AddressBookGeocoder.places += address("Tverskaya 1", 55.76, 37.61)
        val (_, map) = openPicker(activity)
        map.click(LatLng(55.76, 37.61))
        waitFor { map.markers.single().snippet == "Tverskaya 1" }

        // In the picker, a tap on a marker's info window opens RenameLocationDialog with the
        // current name filled in.
        map.clickInfoWindow(map.markers.single())
        idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("RenameLocationDialog") as DialogFragment).dialog!!
        val name = dialog.findViewById<EditText>(R.id.placeName)
        assertEquals("Tverskaya 1", name.text.toString())
        name.setText("")
        // An empty name is refused with the write_something error, and the dialog stays open.
        dialog.findViewById<View>(R.id.save).performClick()
        assertEquals(activity.getString(R.string.write_something), name.error)
        name.setText("Home")
        dialog.findViewById<View>(R.id.save).performClick()
        idle()
        // A non-empty name closes the dialog and immediately replaces the marker's snippet; after
        // done and save, that name is the one stored.
        assertFalse(dialog.isShowing)
        assertEquals("Home", map.markers.single().snippet)

        activity.findViewById<View>(R.id.done).performClick()
        idle()
        save(activity)
        assertEquals(listOf("Home"), dao.getWithAttachments(dao.getAllEntryIds().single { it != 0L })
            .locations.filter { !it.camera }.map { it.name })
    }

    @Test
    fun placesInAnEntryCopyOpenAndLockTheMap() {
        // The entry is inserted straight into the database, so the entry screen shows it without
        // going through the editor.
        addEntryWithTwoPlaces()
        val activity = launch().get()
        val entry = openEntry(activity)
        val map = map(entry, R.id.mapFragment)
        // The entry screen puts the place names in marker titles, while the picker and editor use
        // snippets.
        assertEquals(listOf("Home", "Work"), map.markers.map { it.title })

        // On the entry screen an info-window tap copies the place's coordinates as "lat,lon" and
        // shows the coordinates_copied toast.
        map.clickInfoWindow(map.markers[1])
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("59.94,30.31", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.coordinates_copied), ShadowToast.getTextOfLatestToast())

        // A long press starts an ACTION_VIEW intent whose data begins with a geo: URI of the
        // place's coordinates.
        map.longClickInfoWindow(map.markers[1])
        val geo = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, geo.action)
        assertTrue(geo.dataString!!.startsWith("geo:59.94,30.31"))
        // With activity checking on, Robolectric finds no handler for the geo intent, and the app
        // reports this with the wtf_error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        map.longClickInfoWindow(map.markers[1])
        assertEquals(activity.getString(R.string.wtf_error), ShadowToast.getTextOfLatestToast())

        // A tap on the map shows the lock button; it turns gestures off and the choice is kept.
        map.click(LatLng(0.0, 0.0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        entry.requireView().findViewById<View>(R.id.toggleMapScrolling).performClick()
        // Turning the lock on disables scroll gestures on the map and stores the choice in
        // Settings.mapScrollEnabled.
        assertFalse(map.uiSettings.isScrollGesturesEnabled)
        assertFalse(Settings.mapScrollEnabled)
    }

    @Test
    fun theEditorRemovesOnePlaceOrAllAndFollowsTheMapMode() {
        val id = addEntryWithTwoPlaces()
        val activity = launch().get()
        val editor = editEntry(activity)
        val map = map(editor, R.id.mapFragmentEdit)
        assertEquals(listOf("Home", "Work"), map.markers.map { it.snippet })

        // In the editor an info-window tap removes the first place instead of copying it; only
        // Work remains.
        map.clickInfoWindow(map.markers[0])
        assertEquals(listOf("Work"), map.markers.map { it.snippet })

        // The mapMode button opens a popup that lists the map types.
        editor.requireView().findViewById<View>(R.id.mapMode).performClick()
        idle()
        tapInPopup(activity.getString(R.string.map_terrain))
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)

        save(activity)
        val left = dao.getWithAttachments(id).locations
        assertEquals(listOf("Work"), left.filter { !it.camera }.map { it.name })
        // The chosen map type is saved on the single camera row, not on the place rows.
        assertEquals(MapMode.MAP_TERRAIN, left.single { it.camera }.mapMode)
    }

    @Test
    fun removeAllClearsThePlaces() {
        val id = addEntryWithTwoPlaces()
        val activity = launch().get()
        val editor = editEntry(activity)
        val map = map(editor, R.id.mapFragmentEdit)
        // removeLocation drops every marker at once and hides the whole map block.
        editor.requireView().findViewById<View>(R.id.removeLocation).performClick()
        assertTrue(map.markers.isEmpty())
        assertFalse(editor.requireView().findViewById<View>(R.id.map_block).isShown)
        save(activity)
        // After saving, no location rows remain for the entry, including camera rows.
        assertTrue(dao.getWithAttachments(id).locations.isEmpty())
    }

    /**
     * Stores an entry with places Home (55.75,37.62) and Work (59.94,30.31), in that order, which
     * the marker-order checks rely on. Returns the entry's id for reading the rows back.
     */
    private fun addEntryWithTwoPlaces(): Long {
        val id = dao.add(DiaryEntry().apply { text = "Two places" })
        dao.addLocations(listOf(
            DiaryLocation(null, id, "Home", MapMode.MAP_DEFAULT, 55.75, 37.62, 15f),
            DiaryLocation(null, id, "Work", MapMode.MAP_DEFAULT, 59.94, 30.31, 15f)))
        return id
    }

    private fun address(line: String, latitude: Double, longitude: Double) =
        Address(Locale.US).apply { setAddressLine(0, line); this.latitude = latitude; this.longitude = longitude }

    /** The editor's attach menu, "location": the picker and its map once delivered. */
    private fun openPicker(activity: MainActivity): Pair<MapFragment, GoogleMap> {
        activity.findViewById<View>(R.id.attach).performClick()
        idle()
        tapInPopup(activity.getString(R.string.attach_location))
        // The picker is looked up by its fragment tag once the popup choice has been handled.
        val picker = activity.supportFragmentManager.findFragmentByTag("MapFragment") as MapFragment
        return picker to map(picker, R.id.map)
    }

    /**
     * getMapAsync hands over the map in a callback, not directly; idle() lets that callback run,
     * and the !! fails the test if no map was delivered by then.
     */
    private fun map(fragment: Fragment, id: Int): GoogleMap {
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    /** Taps the first entry of the home list; the entry screen is returned once its map is there. */
    private fun openEntry(activity: MainActivity): Fragment {
        val posts = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.posts)
        // The list binds its rows asynchronously, so the test waits until row 0 exists before
        // tapping it.
        waitFor { posts.findViewHolderForAdapterPosition(0) != null }
        posts.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("EntryFragment")?.view?.findViewById<View>(R.id.map_block)?.isShown == true }
        return activity.supportFragmentManager.findFragmentByTag("EntryFragment")!!
    }

    /** Opens the first entry in the editor. */
    private fun editEntry(activity: MainActivity): Fragment {
        openEntry(activity)
        // The edit item on the entry screen's menu opens EntryEditFragment for the same entry.
        shadowOf(activity).clickMenuItem(R.id.menu_edit)
        idle()
        return activity.supportFragmentManager.findFragmentByTag("EntryEditFragment")!!
    }

    /**
     * Puts the text "Places" into the entry before tapping save, so every entry saved through this
     * helper has that text.
     */
    private fun save(activity: MainActivity) {
        activity.findViewById<TextView>(R.id.editor).text = "Places"
        shadowOf(activity).clickMenuItem(R.id.menu_save)
        idle()
    }
}
