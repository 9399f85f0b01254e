/*
 * Receives push messages and, if NotificationUtil reports the device connected and the app not in
 * the foreground and the stored "notification" flag is false, posts a notification with the
 * message title. Tapping it sends a broadcast to NotificationClickReceiver carrying the title.
 * Below API 26 the notification is posted, then replaced under the same id after 2000 ms. On API
 * 26 and above a channel is created first and the notification is posted once.
 */
package com.obvovan.ph.monitor.ui.info

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import com.obvovan.ph.monitor.util.NotificationClickReceiver
import com.obvovan.ph.monitor.util.NotificationUtil
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Timer
import java.util.TimerTask

class CustomFireBaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // If either check fails, the message is dropped and nothing is shown.
        if (NotificationUtil.isDeviceConnected(this) && !NotificationUtil.isForeground(this)) {
            val isEnabled = PreferencesUtil.getContentBoolean(this, "notification")
            // Data-only messages have no notification payload and produce nothing; the title may
            // be null and is passed through as is.
            if (!isEnabled && remoteMessage.notification != null) {
                showNotification(remoteMessage.notification!!.title)
            }
        }
    }

    private fun showNotification(title: String?) {
        // Keeps the low 32 bits of the current millis, so the value may be negative. It serves as
        // notification id and PendingIntent request code, so each message gets its own entry.
        val notificationId = System.currentTimeMillis().toInt()
        // Tapping delivers this intent as a broadcast, so it reaches NotificationClickReceiver
        // with both extras.
        val notificationClickIntent = Intent(baseContext, NotificationClickReceiver::class.java)
        notificationClickIntent.putExtra("from_notification", "from_notification")
        notificationClickIntent.putExtra("title",title)
        notificationClickIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val stackBuilder = TaskStackBuilder.create(baseContext)
        stackBuilder.addParentStack(SplashActivity::class.java)
        stackBuilder.addNextIntent(notificationClickIntent)
        // Because getBroadcast is used, tapping the notification runs the receiver rather than
        // starting an activity.
        val resultPendingIntent = PendingIntent.getBroadcast(baseContext, notificationId, notificationClickIntent, 0)
        // The app's own package name is the base of every channel id used below.
        val info = packageManager.getPackageInfo(application.packageName, 0)
        val channelName = info.packageName
        // Below API 26 there are no notification channels, so the compat builder ignores the id
        // passed to it.
        if (Build.VERSION.SDK_INT < 26) {
            val builder = NotificationCompat.Builder(baseContext, channelName+notificationId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(baseContext, R.color.brother_notification_background))
                    .setContentTitle(title)
            builder.setContentIntent(resultPendingIntent)
            // The full-screen intent is added only while the screen is on and unlocked, so at most
            // the first posting carries it.
            if(NotificationUtil.isScreenOn(baseContext) && !NotificationUtil.isScreenLock(baseContext)){
                builder.setFullScreenIntent(resultPendingIntent,false)
            }
            builder.setAutoCancel(true)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.priority = NotificationCompat.PRIORITY_DEFAULT
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posted at once under notificationId, which the delayed repost below reuses so that
            // it replaces this entry.
            mNotificationManager.notify(notificationId, builder.build())
            // The timer runs its task on its own background thread. After 2000 ms it rebuilds the
            // notification with the same title and click intent, without the full-screen intent or
            // an explicit priority.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Cancelling at the start of the one-shot task lets the current run finish and
                    // ends the timer's thread.
                    timer.cancel()
                    val builder = NotificationCompat.Builder(baseContext,channelName+notificationId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(ContextCompat.getColor(baseContext, R.color.brother_notification_background))
                            .setContentTitle(title)
                            builder.setContentIntent(resultPendingIntent)
                    builder.setAutoCancel(true)
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    mNotificationManager.notify(notificationId, builder.build())
                }
            }, 2000)
        } else {
            // One high-importance channel, with the package name as both id and name, serves every
            // message; creating it again changes nothing.
            val channel = NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH)
            // The channel must exist before notify, since on API 26 and above a notification
            // posted to a missing channel is not shown.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
            val builder = NotificationCompat.Builder(baseContext, channelName)
            builder.setSmallIcon(R.drawable.ic_notification)
            builder.color = ContextCompat.getColor(baseContext, R.color.brother_notification_background)
            builder.setContentTitle(title)
            builder.setContentIntent(resultPendingIntent)
            builder.setAutoCancel(true)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.priority = NotificationCompat.PRIORITY_DEFAULT
            val notificationManagerCompat = NotificationManagerCompat.from(baseContext)
            // This branch posts once, with no delayed repost.
            notificationManagerCompat.notify(notificationId, builder.build())
        }
    }
}
