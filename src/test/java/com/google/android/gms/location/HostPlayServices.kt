package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Stand-in for Google Play services (a device app that this host lacks), as Robolectric shadows of the test JVM:
 * GoogleApiAvailability answers that Play services is there; a GoogleApiClient is connected at once (no Play services
 * process to bind); LocationServices hands out [HostGeofencing] as the GeofencingClient. Maps and fused location are
 * not stood in for (a map stays empty). Use: `@Config(shadows = [HostPlayServices.Availability::class,
 * HostPlayServices.ClientBuilder::class, HostPlayServices.Location::class])`.
 */
object HostPlayServices {
    @Implements(GoogleApiAvailability::class)
    class Availability {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    @Implements(GoogleApiClient.Builder::class)
    class ClientBuilder {
        @Implementation
        fun build(): GoogleApiClient = ConnectedClient
    }

    @Implements(LocationServices::class)
    class Location {
        companion object {
            @JvmStatic @Implementation
            fun getGeofencingClient(context: Context): GeofencingClient = HostGeofencing
        }
    }

    /** A client of Play services that is connected from the start and stays so. */
    object ConnectedClient : GoogleApiClient() {
        override fun blockingConnect() = ConnectionResult(ConnectionResult.SUCCESS)
        override fun blockingConnect(timeout: Long, unit: TimeUnit) = ConnectionResult(ConnectionResult.SUCCESS)
        override fun getConnectionResult(api: Api<*>) = ConnectionResult(ConnectionResult.SUCCESS)
        override fun clearDefaultAccountAndReconnect(): PendingResult<Status> = throw UnsupportedOperationException()
        override fun connect() {}
        override fun disconnect() {}
        override fun dump(prefix: String, fd: FileDescriptor, writer: PrintWriter, args: Array<out String>) {}
        override fun reconnect() {}
        override fun registerConnectionCallbacks(callbacks: ConnectionCallbacks) {}
        override fun registerConnectionFailedListener(listener: OnConnectionFailedListener) {}
        override fun stopAutoManage(activity: FragmentActivity) {}
        override fun unregisterConnectionCallbacks(callbacks: ConnectionCallbacks) {}
        override fun unregisterConnectionFailedListener(listener: OnConnectionFailedListener) {}
        override fun hasConnectedApi(api: Api<*>) = true
        override fun isConnected() = true
        override fun isConnecting() = false
        override fun isConnectionCallbacksRegistered(callbacks: ConnectionCallbacks) = false
        override fun isConnectionFailedListenerRegistered(listener: OnConnectionFailedListener) = false
    }
}

/**
 * Play services' geofencing: keeps the geofences that the app adds, each with its PendingIntent, and removes them by
 * PendingIntent or id. [enter] is the device entering a place: for each geofence around it that watches ENTER, the
 * geofence's PendingIntent is sent with the extras that GeofencingEvent.fromIntent reads (the transition, the
 * triggering geofences as marshalled parcels, the location), filled into it as Play services does. The initial
 * trigger (a device already inside when the geofence is added) is not stood in for.
 */
object HostGeofencing : GeofencingClient {
    class Registered(val geofence: Geofence, val intent: PendingIntent)

    val registered = CopyOnWriteArrayList<Registered>()

    /** What the app asked for, in order ("add <ids>", "remove"). */
    val calls = CopyOnWriteArrayList<String>()

    override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        calls.add("add " + request.geofences.map { it.requestId })
        for (geofence in request.geofences) {
            registered.removeAll { it.geofence.requestId == geofence.requestId }
            registered.add(Registered(geofence, pendingIntent))
        }
        return Tasks.forResult(null)
    }

    override fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        calls.add("remove")
        registered.removeAll { it.intent == pendingIntent }
        return Tasks.forResult(null)
    }

    override fun removeGeofences(requestIds: List<String>): Task<Void> {
        calls.add("remove $requestIds")
        registered.removeAll { it.geofence.requestId in requestIds }
        return Tasks.forResult(null)
    }

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException()

    /** The device is now at [latitude], [longitude]; returns the geofences that it entered. */
    fun enter(latitude: Double, longitude: Double): List<Geofence> {
        val distance = FloatArray(1)
        val entered = registered.filter {
            android.location.Location.distanceBetween(latitude, longitude, it.geofence.latitude, it.geofence.longitude, distance)
            distance[0] <= it.geofence.radius && it.geofence.transitionTypes and Geofence.GEOFENCE_TRANSITION_ENTER != 0
        }
        val position = android.location.Location("fused").apply { this.latitude = latitude; this.longitude = longitude }
        for ((intent, geofences) in entered.groupBy { it.intent }) {
            val parcels = ArrayList(geofences.map { registered ->
                val parcel = Parcel.obtain()
                (registered.geofence as Parcelable).writeToParcel(parcel, 0)
                parcel.marshall().also { parcel.recycle() }
            })
            intent.send(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", parcels)
                .putExtra("com.google.android.location.intent.extra.triggering_location", position))
        }
        return entered.map { it.geofence }
    }
}
