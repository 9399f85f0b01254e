/*
 * Hands remote messages straight to CustomFireBaseMessagingService and checks what it posts
 * through the shadow NotificationManager. The first test follows a message to a notification, then
 * its content intent to NotificationClickReceiver, then that receiver to SplashActivity. It then
 * checks that a second message adds a notification without a new channel. The second test closes
 * the machine first and expects nothing posted.
 */
package com.obvovan.ph.monitor

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.obvovan.ph.monitor.ui.info.CustomFireBaseMessagingService
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import com.obvovan.ph.monitor.util.NotificationClickReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest : MachineATest() {

    @Test fun messageInTheBackgroundPostsANotificationWhoseTapOpensTheApp() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(CustomFireBaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Embroidery finished.")))
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, manager.allNotifications.size)
        val notification = manager.allNotifications[0]
        assertEquals("Embroidery finished.", shadowOf(notification).contentTitle.toString())

        // The content intent is a PendingIntent. Its shadow gives the wrapped Intent, which the
        // test passes to the receiver itself.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationClickReceiver::class.java.name, tap.component?.className)
        NotificationClickReceiver().onReceive(app, tap)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A later message shows in the same channel.
        Thread.sleep(5)
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Change the thread.")))
        assertEquals(2, manager.allNotifications.size)
        // Two notifications share one channel, so the channel is created once and reused.
        assertEquals(1, manager.notificationChannels.size)
    }

    @Test fun messageIsDroppedWhenTheMachineDoesNotAnswer() {
        // With the machine closed the service posts nothing, so posting depends on reaching the
        // machine.
        machine.close()
        Robolectric.setupService(CustomFireBaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(RemoteMessage.Notification("Embroidery finished.")))
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(0, manager.allNotifications.size)
    }
}
