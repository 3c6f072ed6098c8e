/*
 * A foreground Android service that keeps WifiRemoteServer running. onCreate registers the
 * notification channel, calls startForeground with an ongoing notification, and then starts the
 * server. onDestroy stops the server. Binding is not supported, and START_STICKY lets the system
 * recreate the service after it is killed, which runs onCreate again. Tapping the notification
 * opens MainActivity.
 */
package com.pelralio.tv.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelralio.tv.MainActivity

class RemoteControlService : Service() {

    companion object {
        private const val TAG = "RemoteControlService"
        private const val CHANNEL_ID = "RemoteControlServiceChannel"
        /**
         * startForeground rejects an id of 0, so this must stay nonzero.
         */
        private const val NOTIFICATION_ID = 8888
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "RemoteControlService onCreate")
        // On API 26+ the channel must exist before the notification using it is posted, and the
        // service enters the foreground before the server starts.
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
        WifiRemoteServer.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "RemoteControlService onStartCommand")
        // The server is started only in onCreate, so repeated start requests do not start it
        // again.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "RemoteControlService onDestroy")
        WifiRemoteServer.stop()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "AWT Play Remote Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Newer Android versions require a mutability flag on PendingIntents. The request code 0
        // identifies this intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("AWT Play Remote")
                .setContentText("Escuchando conexión del control remoto...")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentIntent(pendingIntent)
                .build()
        } else {
            // The channel-less builder is for versions before API 26. The notification content
            // matches the branch above.
            return Notification.Builder(this)
                .setContentTitle("AWT Play Remote")
                .setContentText("Escuchando conexión del control remoto...")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentIntent(pendingIntent)
                .build()
        }
    }
}
