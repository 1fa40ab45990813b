/*
 * Lets the user pick a place on a Google map and hands it back to EntryEditFragment as a
 * DiaryLocation. A point can come from a map tap, an address search run by MapFragmentViewModel,
 * or a one-shot fused-location fix from the "find me" button, and every path ends in updateMarker,
 * which keeps a single marker on the map. The view model holds the chosen point, camera zoom, tilt
 * and bearing, map mode and place name, so they outlive view recreation; onViewCreated seeds it
 * once from the "location" argument. The location callback is registered at most once at a time,
 * guarded by callbackRegistered, and removed after the first fix, when location becomes
 * unavailable, or in onDestroy. Permission and settings results come back through
 * onRequestPermissionsResult and onLocationSettingsChanged, and both retry findMe.
 */
package ru.cynetra.safediary.fragments

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.LOCATION_SETTINGS_REQUEST
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.FrgMapBinding
import ru.cynetra.safediary.db.DiaryLocation
import ru.cynetra.safediary.fragments.dialogs.NoPermissionsDialog
import ru.cynetra.safediary.fragments.dialogs.RenameLocationDialog
import ru.cynetra.safediary.log
/**
 * Tag passed to log calls about finding, renaming and settings for the location.
 */
const val location_tag = "[ location ]"


class MapFragment : BaseFragment(), OnMapReadyCallback, OnInfoWindowClickListener {
    /**
     * Zoom used whenever the camera jumps to a searched or found point; it is also written to
     * model.zoom so the saved location records the zoom actually shown.
     */
    private val defaultZoom = 15f
    /**
     * Stays null until onMapReady; the found-location observer drops results that arrive before
     * then.
     */
    private var map: GoogleMap? = null
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var binding : FrgMapBinding
    private val model: MapFragmentViewModel by viewModels()
    /**
     * The single marker on the map; updateMarker removes the old one before adding a new one. Its
     * snippet is the place name that the done button saves.
     */
    private var marker: Marker? = null
    /**
     * Request code checked in onRequestPermissionsResult to recognise this fragment's permission
     * request.
     */
    private val LOCATION_PERMISSIONS_REQUEST = 1009
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FrgMapBinding. inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items already in the menu before this fragment's own map menu is inflated.
        menu.clear()
        inflater.inflate(R.menu.map_frg_menu, menu)
        // codes.second is the menu item id for the current mode; the non-null assertion requires
        // mapMode to hold a value before the menu is built.
        menu.findItem(model.mapMode.value!!.codes.second).isChecked = true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the mode is stored here; the mapMode observer set up in onMapReady applies
        // codes.first as the map type. Other item ids leave the mode unchanged but still return
        // true.
        item.isChecked = !item.isChecked
        when (item.itemId) {
            R.id.map_default -> {
                model.mapMode.value = MapMode.MAP_DEFAULT
            }
            R.id.map_hybrid -> {
                model.mapMode.value = MapMode.MAP_HYBRID
            }
            R.id.map_terrin -> {
                model.mapMode.value = MapMode.MAP_TERRAIN
            }
        }
        log.d("MapMode changed to ${model.mapMode.value}", true, "ui")
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // paramsLoaded lives in the view model, so the argument is copied only once and a
        // recreated view keeps later user changes instead of resetting to the passed location.
        if (!model.paramsLoaded) {
            model.paramsLoaded = true
            // Without this argument the model has no location, so the done button is hidden
            // further down.
            arguments?.getParcelable<DiaryLocation>("location")?.let { location ->
                model.tilt = location.tilt
                model.bearing = location.bearing
                model.zoom = location.zoom
                model.location = LatLng(location.latitude, location.longitude)
                model.mapMode.value = location.mapMode
                model.address.value = location.name
                model.id = location.id
                model.ownerId = location.ownerId
            }
        }

        // load map async
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(this)

        // prepare location provider
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // "find me" button
        binding.findMe.setOnClickListener {
            log.d("\"Find me\" button is clicked", true, "ui")
            binding.searchEditText.error = null
            hideKeyboard()
            binding.searchEditText.clearFocus()
            // Either permission is enough to look up the position; both are requested only when
            // neither is held, and the answer arrives in onRequestPermissionsResult.
            val coarseLocationGranted = (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
            val fineLocationGranted = (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
            if (!coarseLocationGranted && !fineLocationGranted) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    LOCATION_PERMISSIONS_REQUEST
                )
                (requireActivity() as MainActivity).setIgnoreLock(true)
            } else {
                findMe()
            }
        }

        binding.done.setOnClickListener {
            log.d("\"Location selected\" button is clicked", true, "ui")
            // The record takes the marker snippet as its name and needs marker and model.location
            // set; the button stays hidden until a marker exists. ownerId is -1 and the first
            // field null here.
            val dl = DiaryLocation(
                null,
                ownerId = -1,
                name = marker!!.snippet!!,
                mapMode = model.mapMode.value!!,
                latitude = model.location!!.latitude,
                longitude = model.location!!.longitude,
                zoom = model.zoom,
                tilt = model.tilt,
                bearing = model.bearing
            )

            // EntryEditFragment is found by its simple class name as tag; if it is absent the
            // result is dropped but this screen still closes.
            val fr =
                (parentFragmentManager.findFragmentByTag(EntryEditFragment::class.simpleName) as EntryEditFragment?)
            fr?.onLocationSelected(dl)
            parentFragmentManager.popBackStack()
        }

        // setup search edit text
        binding.searchEditText.setOnEditorActionListener { _, actionId, _ ->
            var handled = false
            // Only the search action is handled; any other action returns false so the default
            // handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                log.d("Location search", true, "ui")
                val query = binding.searchEditText.text.toString()
                // An empty query marks the field with an error instead of starting a search.
                if (query.isEmpty()) {
                    binding.searchEditText.error = getString(R.string.write_something)
                } else {
                    model.search(query)
                    hideKeyboard()
                }
                handled = true
            }
            handled
        }

        // observe for location found
        model.foundLocation.observe(viewLifecycleOwner, Observer { address ->
            if (address != null) {
                // The result is consumed even when the map is not ready yet, so it is not applied
                // again later.
                if (map == null) {
                    log.e("The map is not initialized yet", true)
                    model.foundLocation.value = null
                    return@Observer
                }

                val addressLatLng = LatLng(address.latitude, address.longitude)
                // Uses only the first address line as the place name.
                val addressString = address.getAddressLine(0)
                updateMarker(addressLatLng, addressString)
                model.location = addressLatLng
                model.address.value = addressString
                // Resetting to null marks the result as handled.
                model.foundLocation.value = null
            } else {
                // A null value shows the not-found toast at most once for the life of the view
                // model, tracked by notFoundShown.
                if (!model.notFoundShown) {
                    model.notFoundShown = true
                    Toasty.error(requireContext(), R.string.not_found).show()
                }
            }
        })

        // observe for address name changed
        model.address.observe(viewLifecycleOwner, Observer { name ->
            marker?.let { marker ->
                marker.title = getString(R.string.click_to_edit)
                // The non-null assertion requires address to hold a value; an empty name falls
                // back to the marker's coordinates as text.
                marker.snippet = if (name!!.isEmpty()) marker.position.toString() else name
                marker.showInfoWindow()
            }
        })

        // hide "done" button if location not specified
        if (model.location == null) {
            // Hiding is posted so it runs after the current call returns rather than during view
            // setup.
            hanlder.post { binding.done.hide() }
        }

        // Search bar and toolbar are padded by the left and right system bar insets; the done
        // button's margins add fab_margin to the insets, e.g. a 48 px bottom bar and a 16 px
        // margin give a 64 px bottom margin. Insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val insetTypeMask = WindowInsetsCompat.Type.systemBars()
            val bars = insets.getInsets(insetTypeMask)
            binding.searchBar.setPadding(bars.left,0, bars.right, 0)
            binding.toolbar.setPadding(bars.left, 0, bars.right, 0)
            val margin = resources.getDimension(R.dimen.fab_margin).toInt()
            binding.done.updateLayoutParams<MarginLayoutParams> {
                bottomMargin = bars.bottom + margin
                rightMargin = bars.right + margin
            }
            insets
        }
    }

    /**
     * With no address the marker shows a loading title with coordinates as snippet and the model
     * is asked to resolve the address; the address observer then rewrites the snippet. With an
     * address the camera also jumps there at defaultZoom.
     */
    private fun updateMarker(target: LatLng, address: String? = null) {
        // add marker to map
        val (title, snippet) = if (address == null) {
            Pair(getString(R.string.loading_place_address), target.toString())
        } else {
            Pair(getString(R.string.click_to_edit), address)
        }

        marker?.remove()
        marker = map?.addMarker(
            MarkerOptions()
                .position(target)
                .snippet(snippet)
                .title(title)
                .flat(false))
        marker?.showInfoWindow()

        if (address == null) {
            model.setAddress(target)
        } else {
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(target, defaultZoom))
            model.zoom = defaultZoom
        }

        // The first placed marker reveals the done button that onViewCreated may have hidden.
        if (binding.done.visibility == View.GONE) {
            binding.done.show()
        }
    }

    /**
     * Runs once the map is loaded; map stays null until then.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        log.v("Google map is ready", true)
        map = googleMap
        googleMap.setOnInfoWindowClickListener(this)
        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isMapToolbarEnabled = false

        // Keeps the model's zoom, bearing and tilt in step with the camera, so the done button
        // saves the current view.
        googleMap.setOnCameraMoveListener {
            val cp = googleMap.cameraPosition
            model.zoom = cp.zoom
            model.bearing = cp.bearing
            model.tilt = cp.tilt
        }

        googleMap.setOnMapClickListener { position ->
            log.d("Map clicked", true, "ui")
            binding.searchEditText.error = null
            updateMarker(position)
            hideKeyboard()
            binding.searchEditText.clearFocus()
        }

        // Registered here because it needs googleMap; LiveData delivers the current mode at once,
        // so the saved map type is applied immediately.
        model.mapMode.observe(viewLifecycleOwner, Observer { mapMode->
            googleMap.mapType = mapMode.codes.first
        })


        // Restores camera and marker from the model, covering both the passed argument and a
        // recreated view.
        model.location?.let { location->
            val cameraPosition = CameraPosition.builder().bearing(model.bearing)
                .zoom(model.zoom)
                .tilt(model.tilt)
                .target(location)
                .build()
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            marker = googleMap.addMarker(MarkerOptions()
                .position(location)
                .snippet(model.address.value)
                .title(getString(R.string.click_to_edit))
                .flat(false))
            marker?.showInfoWindow()
        }
    }

    /**
     * Opens the rename dialog with the current snippet as "place_name".
     */
    override fun onInfoWindowClick(marker: Marker) {
        log.d("Marker is clicked. Open dialog to set name", true, "ui")
        binding.searchEditText.clearFocus()
        RenameLocationDialog().apply {
            val bd = Bundle()
            bd.putString("place_name", marker.snippet)
            arguments = bd
        }.show(parentFragmentManager, RenameLocationDialog::class.simpleName)
    }

    /**
     * Writing model.address lets its observer update the marker's title and snippet.
     */
    fun locationRenamed(name: String) {
        log.d("Location renamed", true, location_tag)
        model.address.value = name
    }

    /**
     * Does nothing when detached from the activity or before onCreateView has set binding.
     */
    override fun updateTitles() {
        activity ?: return
        if (!::binding.isInitialized) return
        val ma = activity as MainActivity
        ma.setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }
        binding.toolbar.title = getString(R.string.select_location)
        binding.toolbar.subtitle = null
        // The overflow icon is swapped for a layers icon because the overflow menu holds the map
        // mode choices.
        binding.toolbar.overflowIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_layers, requireActivity().theme)
        ma.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Each time this screen resumes, the EntryEditFragment behind it is told to clear its focus.
     */
    override fun onResume() {
        super.onResume()
        val fr =
            (parentFragmentManager.findFragmentByTag(EntryEditFragment::class.simpleName) as EntryEditFragment?)
        fr?.clearFocus()
    }

    /**
     * Drops a still pending location request so its callback cannot run after the fragment is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (callbackRegistered) {
            callbackRegistered = false
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }
    }

    /**
     * True from requestLocationUpdates until the callback removes itself or onDestroy removes it.
     */
    private var callbackRegistered = false

    /**
     * A second press while a request is pending only shows a warning instead of registering the
     * callback twice.
     */
    fun findMe() {
        if (callbackRegistered) {
            Toasty.warning(requireActivity(), getString(R.string.looking_for_you)).show()
            return
        } else {
            callbackRegistered = true
            fusedLocationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }
    /**
     * High accuracy request; it is also passed to the settings check so the check asks for
     * settings that fit this request.
     */
    private val locationRequest = LocationRequest().apply {
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    private val locationCallback = object : LocationCallback() {

        // Handles only one fix: the marker is placed without an address so the model resolves it,
        // the camera jumps to defaultZoom, and updates are then removed.
        override fun onLocationResult(locationResult: LocationResult) {
            if (locationResult.lastLocation != null) {
                if (locationResult.lastLocation != null) {
                    val value = LatLng(locationResult.lastLocation!!.latitude,
                        locationResult.lastLocation!!.longitude)
                    log.w("Current location found", true, location_tag)
                    updateMarker(value)
                    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(value, defaultZoom))
                    model.zoom = defaultZoom
                } else {
                    log.e("LastLocation is null", true, location_tag)
                }
            } else {
                log.e("LocationResult is null", true, location_tag)
            }
            // Removing the updates and clearing the flag lets a later findMe register again.
            if (callbackRegistered) {
                callbackRegistered = false
                fusedLocationProviderClient.removeLocationUpdates(this)
            }
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            log.i("Location available: ${locationAvailability.isLocationAvailable}", true, location_tag)
            // When location is unavailable the user is offered the settings dialog and the pending
            // request is cancelled; a later findMe starts a new one.
            if (!locationAvailability.isLocationAvailable) {
                showEnableLocationSetting()
                if (callbackRegistered) {
                    callbackRegistered = false
                    fusedLocationProviderClient.removeLocationUpdates(this)
                }
            }
        }
    }

    /**
     * Checks the device settings against locationRequest. Success with location present means the
     * earlier failure no longer applies, so findMe is retried; a resolvable failure shows the
     * system dialog, whose result goes to the activity under LOCATION_SETTINGS_REQUEST.
     */
    fun showEnableLocationSetting() {
        val activity = activity ?: return
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            val state = it.locationSettingsStates
            if (state?.isLocationPresent == true) {
                log.w("Unexpected case (location is already enabled)", true, location_tag)
                findMe()
            }
        }

        task.addOnFailureListener{
            if (it is ResolvableApiException) {
                try {
                    it.startResolutionForResult(activity,LOCATION_SETTINGS_REQUEST)
                    log.d("Show location settings dialog", true, location_tag)
                } catch (sendEx: IntentSender.SendIntentException) {
                    log.e("Can't open location settings dialog", sendEx, true)
                }
            }
        }
    }

    /**
     * Enabled retries findMe; disabled shows a snackbar whose action opens the system location
     * settings, with failures to start that screen caught and logged.
     */
    fun onLocationSettingsChanged(isLocationEnabled: Boolean) {
        log.d("Location settings changed to: $isLocationEnabled ", true, location_tag)
        if (isLocationEnabled) {
            findMe()
        } else {
            Snackbar
                .make(binding.mapRoot, R.string.geolocation_disabled, Snackbar.LENGTH_LONG)
                .setAction(R.string.enable) {
                    try {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        log.d("Open system location settings", true, location_tag)
                    } catch (ex: Exception) {
                        log.e("Can't open system location settings ", ex, true, location_tag)
                    }
                }.show()
        }
    }

    /**
     * Permissions and grantResults are paired by index; empty arrays from an interrupted request
     * leave both flags false, so the no-permissions dialog is shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
            var fineLocationGranted = false
            var coarseLocationGranted = false
            for (i in permissions.indices ) {
                val granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                if (permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION && granted){
                    coarseLocationGranted = true
                } else if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION && granted){
                    fineLocationGranted = true
                }
            }
            log.d("fineLocationGranted: " + (if (fineLocationGranted) { "GRANTED" } else { "DENIED" }) +
                " coarseLocationGranted: " + (if (coarseLocationGranted) { "GRANTED" } else { "DENIED" }) + " ", true, "Permissions")
            if (coarseLocationGranted || fineLocationGranted) {
                findMe()
            }
            // Coarse only still runs findMe but also explains that precise location was not
            // granted.
            if (coarseLocationGranted && !fineLocationGranted) {
                Snackbar
                    .make(binding.mapRoot, R.string.precise_location_msg, Snackbar.LENGTH_LONG)
                    .setAction(R.string.got_it) {}.show()
            }
            if (!coarseLocationGranted && !fineLocationGranted) {
                NoPermissionsDialog().apply {
                    val bd = Bundle()
                    bd.putInt("message", R.string.gps_permission_needed)
                    bd.putInt("icon", R.drawable.ic_location_off)
                    arguments = bd
                }.show(parentFragmentManager, NoPermissionsDialog::class.simpleName)
            }
        }
    }
}
