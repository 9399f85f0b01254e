/*
 * Turns a notification tap into a fresh SplashActivity start and copies the notification's origin
 * and title extras across.
 */
package com.obvovan.ph.monitor.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obvovan.ph.monitor.ui.splash.SplashActivity

/**
 * Opens the app from the splash screen when a posted notification is tapped.
 */
class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val launch = Intent(context, SplashActivity::class.java)
        // A missing extra is copied as null, so the splash screen reads it as absent either way.
        launch.putExtra(NotificationUtil.FROM_NOTIFICATION, intent.getStringExtra(NotificationUtil.FROM_NOTIFICATION))
        launch.putExtra(NotificationUtil.NOTIFICATION_TITLE, intent.getStringExtra(NotificationUtil.NOTIFICATION_TITLE))
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK, used
        // with it, drops the app's existing activities so the app opens from the splash screen.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(launch)
    }
}
