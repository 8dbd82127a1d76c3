/*
 * Keeps a location-type foreground service running for turn-by-turn guidance, with the route's
 * line and eta in one ongoing notification. Callers use the companion functions. start launches
 * the service with the first title and eta as extras, update reposts the notification under the
 * same ID, and stop ends the service. onCreate registers the channel and sets running before
 * onStartCommand posts anything, and onDestroy clears running, so update never posts an ongoing
 * notification without a live service. The End button comes back through onStartCommand as an
 * ACTION_END intent, which tears the service down before onEnd runs.
 */
package com.norreto.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Navigation with the screen off: a foreground service of type location with one ongoing
 * notification, showing the route's title or latest line and the eta. A tap on it returns to the
 * app; its End action stops the guide and calls [onEnd].
 */
class NavigationService : Service() {

    /**
     * Nothing binds to this service; a null binder refuses any bind request.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground or notify use it; low importance keeps the
        // guide silent.
        val channel = NotificationChannel(
            CHANNEL, getString(R.string.nav_channel), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.nav_channel_about) }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        running = true
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The End button's PendingIntent arrives here. The notification is removed and the service
        // stopped before onEnd runs, so the app is told only after the guide is gone.
        if (intent?.action == ACTION_END) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            onEnd?.invoke()
            // Not sticky: a killed service is not restarted with a null intent, which would show
            // an empty guide.
            return START_NOT_STICKY
        }
        // Missing extras become empty strings, so a bare intent still builds a notification.
        val shown = notification(
            this,
            intent?.getStringExtra(EXTRA_TITLE).orEmpty(),
            intent?.getStringExtra(EXTRA_ETA).orEmpty(),
        )
        try {
            // The startForeground overload that takes a service type exists from API 29; older
            // releases take no type argument.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, shown, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(ID, shown)
            }
        } catch (e: RuntimeException) {
            // Android refused the foreground start (no location permission, or from the background).
            Log.w(TAG, "No foreground guide", e)
            // Without its foreground notification the service stops itself, even though start has
            // already returned true.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "RumboNav"
        private const val CHANNEL = "navigation"
        /**
         * startForeground and update share this ID, so each update replaces the guide's
         * notification instead of adding another.
         */
        private const val ID = 7
        private const val ACTION_END = "com.norreto.app.action.END_NAVIGATION"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ETA = "eta"

        /** Called, on the main thread, when the guide is ended from the notification. */
        @Volatile
        var onEnd: (() -> Unit)? = null

        /**
         * Set on create and cleared on destroy; update posts nothing while it is false.
         */
        @Volatile
        private var running = false

        /** Starts the guide; false when Android refuses the foreground start. */
        fun start(context: Context, title: String, eta: String): Boolean =
            try {
                // IllegalStateException comes when the app may not start a foreground service from
                // the background, and SecurityException when a required permission is missing;
                // both become false.
                context.startForegroundService(
                    Intent(context, NavigationService::class.java)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_ETA, eta)
                )
                true
            } catch (e: IllegalStateException) {
                false
            } catch (e: SecurityException) {
                false
            }

        /** Shows [text] and [eta] in the notification of a running guide. */
        fun update(context: Context, text: String, eta: String) {
            if (!running) return
            (context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notification(context, text, eta))
        }

        /**
         * Stopping runs onDestroy, which clears running, so later update calls are dropped.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, NavigationService::class.java))
        }

        private fun notification(context: Context, line: String, eta: String): Notification {
            // SINGLE_TOP brings back an activity already on top rather than stacking a new one;
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            val back = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // Starts this same service with ACTION_END, which onStartCommand treats as the End
            // tap.
            val end = PendingIntent.getService(
                context, 0,
                Intent(context, NavigationService::class.java).setAction(ACTION_END),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // The lock screen shows this in place of the route.
            val public = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_nav)
                .setContentTitle(context.getString(R.string.nav_public_title))
                .build()
            // Ongoing so it cannot be swiped away, alerting once so updates change the text
            // silently, and private so a locked screen shows only the public version.
            return Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_nav)
                .setColor(context.getColor(R.color.mint_deep))
                .setContentTitle(line)
                .setContentText(eta)
                .setSubText(context.getString(R.string.nav_tap_to_return))
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(public)
                .setContentIntent(back)
                .addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.ic_stat_end),
                        context.getString(R.string.nav_end),
                        end,
                    ).build()
                )
                .build()
        }
    }
}
