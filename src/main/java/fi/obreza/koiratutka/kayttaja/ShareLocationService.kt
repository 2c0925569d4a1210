/*
 * Runs as a foreground Android service that shares the phone's GPS position. onStartCommand checks
 * for sharing settings and fine location permission, promotes the service to the foreground with a
 * location-type notification, starts GPS updates and a default-network callback, then tries an
 * upload. Each location update becomes a Fix carrying battery data. SamplingPolicy uses it to
 * adapt the GPS interval and to decide whether it is queued. Uploads go through flush(), which
 * runs on an IO coroutine and serializes Uploader.flush behind a mutex; it is triggered on start,
 * on every fix and on network availability. UI-facing status is published through a companion
 * StateFlow, and companion start/stop helpers launch and stop the service.
 */
package fi.obreza.koiratutka.kayttaja

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import fi.obreza.koiratutka.yhteinen.Fix
import fi.obreza.koiratutka.yhteinen.PositionQueue
import fi.obreza.koiratutka.yhteinen.SamplingPolicy
import fi.obreza.koiratutka.yhteinen.Uploader

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient

/**
 * Foreground-palvelu, joka jakaa puhelimen GPS-sijainnin porukalle. Fixit jonotetaan
 * [PositionQueue]-jonoon ja lähetetään [Uploader.flush]-kutsulla aina verkon tullessa saataville.
 */
class ShareLocationService : Service(), LocationListener {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; the scope is cancelled
     * in onDestroy, ending pending queue writes and uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Start, every fix and the network callback can all call flush concurrently; the lock keeps
     * two Uploader.flush calls from working on the queue at once.
     */
    private val flushLock = Mutex()
    /**
     * One client is reused for every upload; the 15 s timeouts limit how long a stalled connect or
     * read keeps flushLock held.
     */
    private val uploader = Uploader(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build(),
    )

    /**
     * Assigned in onCreate, which runs before onStartCommand and every callback that reads them.
     */
    private lateinit var settings: HunterSettings
    private lateinit var queue: PositionQueue
    private lateinit var locationManager: LocationManager
    private lateinit var connectivity: ConnectivityManager

    /**
     * Last fix accepted for sending, compared by SamplingPolicy against each new fix; it is
     * written only in onLocationChanged, on the main looper.
     */
    private var lastSent: Fix? = null
    /**
     * Fix time of the latest fix judged as moving; stays null until the first moving fix.
     */
    private var lastMovingAt: Long? = null
    /**
     * Interval currently requested from GPS; 0 means nothing is registered yet, so the first
     * request with any nonzero interval registers.
     */
    private var gpsIntervalMs: Long = 0L
    /**
     * Non-null while registered, which prevents double registration and lets onDestroy unregister.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        settings = HunterSettings(this)
        queue = PositionQueue(File(filesDir, QUEUE_FILE))
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    @SuppressLint("MissingPermission") // hasLocationPermission() jo ennen requestLocationUpdates-kutsua
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without sharing settings or permission the service stops at once, and START_NOT_STICKY
        // keeps the system from recreating it.
        if (settings.sharing == null || !hasLocationPermission()) {
            update { it.copy(running = false) }
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            // On Q and later the location foreground type is passed; older versions take 0.
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                },
            )
        } catch (e: RuntimeException) {
            // When the system refuses the foreground start, the error is published and the service
            // stops instead of crashing.
            update {
                it.copy(
                    running = false,
                    error = "Jako keskeytyi: avaa sovellus",
                )
            }
            stopSelf()
            return START_NOT_STICKY
        }

        // GPS starts at the moving interval, and onLocationChanged adapts it from there.
        requestGps(SamplingPolicy.MOVING_INTERVAL_MS)
        registerNetworkCallback()
        update { it.copy(running = true, error = null) }
        // Sends fixes left in the file-backed queue by earlier runs; START_STICKY asks the system
        // to recreate the service if it is killed.
        flush()
        return START_STICKY
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        networkCallback?.let { connectivity.unregisterNetworkCallback(it) }
        networkCallback = null
        scope.cancel()
        update { it.copy(running = false) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        // Battery values outside 0..100 become null rather than being sent.
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val batteryPct = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
        val charging = batteryManager?.isCharging == true
        val fix = Fix(
            location.time,
            location.latitude,
            location.longitude,
            if (location.hasSpeed()) location.speed else null,
            if (location.hasBearing()) location.bearing else null,
            if (location.hasAltitude()) location.altitude else null,
            if (location.hasAccuracy()) location.accuracy else null,
            batteryPct,
            charging,
        )
        // lastMovingAt only moves forward on movement, so the interval follows how long ago
        // movement last happened; requestGps re-registers only when that interval changes.
        if (SamplingPolicy.isMoving(lastSent, fix)) lastMovingAt = fix.timeMillis
        // GPS-väli sovitetaan sen mukaan, milloin viimeksi liikuttiin.
        requestGps(SamplingPolicy.gpsIntervalMs(lastMovingAt, fix.timeMillis))
        // lastSent is updated here on the main thread before the coroutine runs, so the next fix
        // is compared against this one even if the queue write is still pending.
        val shouldSend = SamplingPolicy.shouldSend(lastSent, fix)
        if (shouldSend) lastSent = fix
        // Jonoon vain lähetettävät fixit; jono yritetään tyhjentää joka kerta.
        scope.launch {
            // flush runs even when nothing new was queued, giving earlier unsent fixes another
            // try.
            if (shouldSend) queue.add(fix)
            flush()
        }
    }

    override fun onProviderDisabled(provider: String) {
        // Only an error is published and GPS stays registered; the message stays until a later
        // start or flush overwrites it.
        update { it.copy(error = "Sijainti on pois päältä puhelimen asetuksista") }
    }

    override fun onProviderEnabled(provider: String) = Unit

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    private fun flush() {
        scope.launch {
            flushLock.withLock {
                // Settings are read inside the lock, so nothing is sent once sharing has been
                // cleared, and an empty queue skips the network entirely.
                val shared = settings.sharing ?: return@launch
                if (queue.size() == 0) return@launch
                val result = uploader.flush(queue, BuildConfig.GPS_URL, shared.uniqueId)
                // lastSentAtMs advances only when at least one fix was sent, while error is
                // overwritten by each flush that reaches the upload.
                update { prev ->
                    prev.copy(
                        lastSentAtMs = if (result.sent > 0) System.currentTimeMillis() else prev.lastSentAtMs,
                        error = result.error,
                    )
                }
            }
        }
    }

    @SuppressLint("MissingPermission") // hasLocationPermission() on jo tarkistettu onStartCommand()ssa
    private fun requestGps(intervalMs: Long) {
        // Skipping an unchanged interval avoids removing and re-adding the listener on every fix.
        if (intervalMs == gpsIntervalMs) return
        try {
            locationManager.removeUpdates(this)
            // A minimum distance of 0 makes updates time-based only; delivery on the main looper
            // keeps lastSent and lastMovingAt on one thread.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intervalMs,
                0f,
                this,
                Looper.getMainLooper(),
            )
            // Set only after success, so a failed request is retried on the next call with the
            // same interval.
            gpsIntervalMs = intervalMs
        } catch (_: SecurityException) {
            // Thrown if the permission was revoked after the start check.
            update { it.copy(error = "Sijaintilupa puuttuu") }
        } catch (_: IllegalArgumentException) {
            update { it.copy(error = "Puhelimessa ei ole GPS:ää") }
        }
    }

    private fun registerNetworkCallback() {
        // Repeated onStartCommand calls register only once.
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Each time a default network becomes available, the queue is flushed.
            override fun onAvailable(network: Network) = flush()
        }
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun notification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Sijainnin jako porukalle", NotificationManager.IMPORTANCE_LOW),
        )
        // FLAG_IMMUTABLE is required for pending intents on newer Android; tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(fi.obreza.koiratutka.yhteinen.R.drawable.ic_stat_tutka)
            .setContentTitle("Jaat sijaintiasi porukalle")
            .setContentText("Lopeta jako Koiratutkasta")
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "jako"
        /**
         * Queue file lives in filesDir, so unsent fixes survive service restarts.
         */
        private const val QUEUE_FILE = "metsastaja-jono.txt"

        /**
         * State lives in the companion so the UI can observe it without binding (onBind returns
         * null); it lasts as long as the process.
         */
        private val mutable = MutableStateFlow(ShareState())
        val state: StateFlow<ShareState> = mutable

        /**
         * Compare-and-set loop retries when another thread changed the value between read and set,
         * so updates from the main thread and IO coroutines are not lost; change may run more than
         * once.
         */
        private fun update(change: (ShareState) -> ShareState) {
            while (true) {
                val prev = mutable.value
                if (mutable.compareAndSet(prev, change(prev))) return
            }
        }

        fun start(context: Context) {
            val intent = Intent(context, ShareLocationService::class.java)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: RuntimeException) {
                // A blocked foreground start is reported in the state instead of crashing.
                update {
                    it.copy(
                        running = false,
                        error = "Jaon käynnistys estettiin: avaa sovellus",
                    )
                }
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ShareLocationService::class.java))
            // State resets to defaults immediately; onDestroy later sets running to false again.
            update { ShareState() }
        }
    }
}
