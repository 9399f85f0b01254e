/*
 * Stand-in for Firebase Cloud Messaging (a cloud service, not rebuilt): a plain service; a push
 * message is delivered by calling onMessageReceived with a RemoteMessage.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?)
}
