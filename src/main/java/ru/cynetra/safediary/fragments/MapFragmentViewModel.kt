/*
 * Holds the map screen's state and runs geocoding in both directions: setAddress stores a marker
 * position and queues a reverse lookup, and search stores query text and queues a forward lookup.
 * Both jobs run on Application.dbWorker and hand their results back through Application.handler. A
 * result is applied only if the request it captured is still the current one. Results reach
 * observers through the address and foundLocation LiveData, while the camera values are plain
 * vars.
 */
package ru.cynetra.safediary.fragments

import android.location.Address
import android.location.Geocoder

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.maps.model.LatLng

import ru.cynetra.safediary.Application
import ru.cynetra.safediary.log

class MapFragmentViewModel: ViewModel() {

    val address = MutableLiveData<String>()
    val foundLocation = MutableLiveData<Address>()
    var bearing: Float = 0f
    val mapMode = MutableLiveData<MapMode>()
    var tilt: Float = 0f
    var zoom: Float = 0f
    var location: LatLng? = null


    var addressToBeFind = ""

    /**
     * Created once per ViewModel and shared by both lookup jobs.
     */
    private val geocoder = Geocoder(Application.instance)

    var id: Long? = null
    /**
     * Set to true by setAddress and set to false when a search finds nothing.
     */
    var notFoundShown =  true
    var ownerId: Long = -1L
    var paramsLoaded = false

    // Задача по поиску адреса по координатам маркера
    private val geocoderJob = Runnable {
        // Запомним, по отношению к какой локации запущена задача
        val location = this.location ?: return@Runnable
        try {
            // This is a blocking call that asks for at most one result, so it runs on the worker
            // and not in the posting code.
            val result = geocoder.getFromLocation(location.latitude,
                location.longitude, 1)
            Application.handler.post {
                // ViewModel могла обновиться пока выполнялась задача, с момента
                // запуска задачи location мог хранить другое значение.
                if (location === this.location) {
                    if ((result != null) && (result.size > 0)) {
                        // Only the first address line of the first result is used.
                        val addr = result[0].getAddressLine(0)
                        address.value = addr
                        log.d("Address found (by location) ", true, location_tag)
                    }
                    else {
                        // Clears the text so an address from an earlier marker is not left in
                        // place.
                        address.value = ""
                        log.e("Can't obtain address (empty result)", true, location_tag)
                    }
                }
                else
                    log.w("Can't set address, marker was changed!")
            }
        }
        catch (e: Exception) {
            Application.handler.post {
                // Uses the same staleness check as the success path; the error is logged from the
                // worker.
                if (location === this.location)address.value = ""
            }
            log.e("Can't obtain marker address", e, true, location_tag)
        }
    }

    // Задача по поиску координат по адресу
    private val findAddressJob = Runnable {
        // Запомним, по отношению к какому адресу запущена задача
        val address = this.addressToBeFind
        try {
            val result = geocoder.getFromLocationName(address, 1)
            Application.handler.post {
                // ViewModel могла обновиться пока выполнялась задача
                if (address === this.addressToBeFind)  {
                    if((result != null) && (result.size > 0)) {
                        log.i("Search successfully completed. ")
                        foundLocation.value = result[0]
                    }
                    else {
                        notFoundShown = false
                        // The flag is cleared before the null is published, so observers reading
                        // it during this update see false.
                        foundLocation.value = null
                        log.e("Can't find location (empty result)", true, location_tag)
                    }
                }
                else {
                    log.w("Can't set location, search request changed!")
                }
            }
        }
        catch (e: Exception) {
            // Unlike the reverse lookup, a failure here publishes nothing, so foundLocation keeps
            // its previous value.
            log.e("Can't find location", e, true, location_tag)
        }
    }


    fun search(address: String) {
        log.d("Find coordinates by address...", true, location_tag)
        addressToBeFind = address
        // Removing a still-queued job first means rapid calls run one lookup; a job already
        // running is not stopped, and its result is filtered by the staleness check.
        Application.dbWorker.removeCallbacks(findAddressJob)
        Application.dbWorker.post(findAddressJob)
    }

    fun setAddress(location: LatLng) {
        log.d("Find address by coordinates ...", true, location_tag)
        this.location = location
        notFoundShown = true
        Application.dbWorker.removeCallbacks(geocoderJob)
        Application.dbWorker.post(geocoderJob)
    }

    init {
        // Observers first see an empty address and the default map mode.
        address.value = ""
        mapMode.value = MapMode.MAP_DEFAULT
    }

}
