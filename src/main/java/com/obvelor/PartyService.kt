/*
 * Runs a foreground service that shows an ongoing low-importance notification and keeps the CPU
 * and Wi-Fi awake while it is started. Callers use the companion's start, which passes the
 * notification text as an extra, and stop, which stops the service. Each start command rebuilds
 * the notification and re-enters the foreground, but each lock is created and acquired only while
 * its field is still null. onDestroy releases whichever locks are still held.
 */
package com.obvelor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.obvelor.ui.MainActivity

/** Foreground service holding wake and Wi-Fi locks while a party runs. */
class PartyService : Service() {

    /**
     * Null until the first start command; later starts reuse these, so repeated starts never
     * acquire a second lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Falls back to the default text when the intent is null or has no "text" extra.
        val text = intent?.getStringExtra("text") ?: "Party running"
        val nm = getSystemService(NotificationManager::class.java)!!
        // Runs on every start; creating a channel whose id already exists does not add a second
        // channel, and the builder below needs the "party" channel to exist.
        nm.createNotificationChannel(
            NotificationChannel("party", "Party", NotificationManager.IMPORTANCE_LOW)
        )
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT refreshes an existing
        // pending intent with request code 0.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val note = Notification.Builder(this, "party")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("ObveLor")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()

        // Foreground service types exist only from Android Q, so older versions pass 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
        // Must follow startForegroundService promptly, or the system stops the service.
        ServiceCompat.startForeground(this, 1, note, fgsType)

        // Acquired with no timeout, so the CPU stays awake until onDestroy releases it.
        if (wakeLock == null) {
            val pm = getSystemService(PowerManager::class.java)!!
            @Suppress("DEPRECATION")
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ObveLor:party").apply {
                acquire()
            }
        }
        if (wifiLock == null) {
            // Low-latency mode from Android Q; older versions use the high-performance mode.
            val wifiMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(wifiMode, "ObveLor:party").apply { acquire() }
        }
        // The system does not recreate the service after killing the process, so start must be
        // called again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The isHeld check skips release on a lock that is not held, because releasing such a lock
        // throws.
        wakeLock?.let { if (it.isHeld) it.release() }
        wifiLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    companion object {
        fun start(ctx: Context, text: String) {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, PartyService::class.java).putExtra("text", text)
            )
        }

        /**
         * Stopping the service runs onDestroy, which releases the locks.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PartyService::class.java))
        }
    }
}
