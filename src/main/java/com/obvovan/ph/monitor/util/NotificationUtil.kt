/*
 * Registers this device for push notifications, sends notification settings to a machine, and
 * reports device and app state. createEpArn posts the push token on a background executor and
 * stores the returned url, eparn and secret in preferences. sendPushNotify later reads those three
 * values back, combines them with the user's message preferences into a PushNotify and posts it to
 * the first non-deleted stored machine, so it has stored values to send only after createEpArn has
 * succeeded. The other methods query system services, or run discovery against the first stored
 * machine and cache that answer in isConnected.
 */
package com.obvovan.ph.monitor.util

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.support.v4.app.NotificationManagerCompat
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.data.convertDescriptorToParameter
import com.obvovan.ph.network.data.notification.PushNotify
import com.obvovan.ph.network.discovery.NetworkConnectorDescriptor
import com.obvovan.ph.network.discovery.sewing.SewingNetworkConnectorDiscovery
import com.obvovan.ph.network.http.SewingConnectUtilAsync
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.sdk.common.ConnectorDescriptor
import com.obvovan.sdk.common.util.ThreadPoolManager
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.HashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class NotificationUtil {

    companion object {
        const val NOTIFICATION_TITLE = "title"
        const val FROM_NOTIFICATION = "from_notification"

        private const val KEY_URL = "url"
        private const val KEY_EPARN = "eparn"
        private const val KEY_SECRET = "secret"
        private const val KEY_TOKEN = "token"
        private const val KEY_PAUSE = "pause"

        var isAppForeground = false
        /**
         * Holds the last result of isDeviceConnected, which writes it from inside its coroutine
         * and then returns it.
         */
        internal var isConnected = false

        const val DEFAULT_COLOR_THREAD = 1
        const val KEY_DEVICE_TOKEN = "key_device_token"

        /**
         * Returns at once and stores the server's url, eparn and secret in preferences later. Only
         * a SewingNetworkException triggers a retry, which submits a new task with one fewer retry
         * left, so repeatTimes 2 allows up to three attempts in total.
         */
        fun createEpArn(context: Context, token: String, repeatTimes: Int) {
            // Run the API call on a background thread
            ThreadPoolManager.getExecutor().execute {
                val parameter =
                    NetworkConnectorDescriptor("").convertDescriptorToParameter()
                val connectUtil = SewingConnectUtilAsync(parameter)
                try {
                    val map = HashMap<String,String>()
                    map[KEY_TOKEN] = token
                    // The token is sent as a JSON object with a single "token" key.
                    val jsonString = Gson().toJson(map)
                    val response =
                        connectUtil.postSewingPushTokenAsync(jsonString)
                    PreferencesUtil.saveContent(context,
                        KEY_URL, response.url)
                    PreferencesUtil.saveContent(context,
                        KEY_EPARN, response.eparn)
                    PreferencesUtil.saveContent(context,
                        KEY_SECRET, response.secret)
                } catch (error: SewingNetworkException) {
                    if (repeatTimes > 0) {
                        createEpArn(context ,token,repeatTimes - 1)
                    }
                }
            }
        }

        /**
         * Does nothing when the "notification" preference is true. The post runs on the executor,
         * so the caller never learns the outcome, and network failures are discarded.
         */
        fun sendPushNotify(context: Context, shouldSendPause: Boolean = false) {
            if (PreferencesUtil.getContentBoolean(context, "notification")) return

            // Run the API call on a background thread
            ThreadPoolManager.getExecutor().execute {
                val dbManager = DBManager(context)
                val listMachine =
                    dbManager.readAllMachineStatusData<SewingParameter>()
                        .filterNotNull()
                        .filter { machine -> !machine.isDeleted }
                // The database connection is closed before any network work begins.
                dbManager.closeDBConnect()
                // Without a stored machine there is no address to post to, so nothing is sent.
                if (listMachine.isEmpty()) return@execute
                val key = PreferencesUtil.getContent(context, KEY_EPARN)
                val urlServer = PreferencesUtil.getContent(context, KEY_URL)
                val secretKey = PreferencesUtil.getContent(context, KEY_SECRET)

                // Each message field holds its localized text when the matching preference flag is
                // false, and null otherwise.
                val embroideryFinish = if (!PreferencesUtil.getContentBoolean(
                        context,
                        "embroidery_finished",
                    )
                ) context.getString(R.string.id_str_message_from_machine2) else null

                // The picker index selects both whether a thread change message is sent and its
                // value from the table below. For example, index 3 gives the message and 5, index
                // 0 gives a null message and 0, and a negative index gives a null message and 0.
                val time =
                    PreferencesUtil.getNumber(context, "time_picker_value", 1)
                val threadChange = if (time > 0) context.getString(R.string.id_str_message_from_machine6) else null
                val threadChangeTime = if (time >= 0) arrayOf(
                    0,
                    0,
                    2,
                    5,
                    10,
                    15,
                    30
                )[time] else 0

                // errorMessage and error both read the "error_message" flag, so they are always
                // both set or both null.
                val errorMessage =
                    if (!PreferencesUtil.getContentBoolean(
                            context,
                            "error_message",
                        )
                    ) context.getString(R.string.id_str_message_from_machine4) else null

                val error =
                    if (!PreferencesUtil.getContentBoolean(
                            context,
                            "error_message",
                        )
                    ) context.getString(R.string.id_str_message_from_machine3) else null

                val embPause = if (!PreferencesUtil.getContentBoolean(
                        context,
                        "embroidery_pause",
                    )
                ) context.getString(R.string.id_str_message_from_machine7) else null

                // Only the first non-deleted machine's address is used as the target.
                val ipAddress = listMachine[0].ipAddress
                val parameter =
                    NetworkConnectorDescriptor(ipAddress).convertDescriptorToParameter()
                val connectUtil = SewingConnectUtilAsync(parameter)
                val pushNotify = PushNotify(
                    urlServer,
                    key,
                    secretKey,
                    embroideryFinish,
                    threadChange,
                    threadChangeTime,
                    errorMessage,
                    error,
                    embPause
                )

                try {
                    // serializeNulls makes disabled messages appear as explicit JSON nulls instead
                    // of being left out. The strategy drops every PushNotify field whose name
                    // contains "pause" unless shouldSendPause is true.
                    val gson = GsonBuilder().serializeNulls().setExclusionStrategies(object :
                        ExclusionStrategy {
                        override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                            return false
                        }

                        // Pause fields are only sent when requested
                        override fun shouldSkipField(f: FieldAttributes): Boolean {
                            return if (shouldSendPause) false else f.name.contains(KEY_PAUSE)
                        }
                    }).create()

                    val stringNotify : String = gson.toJson(pushNotify)
                    // A SewingNetworkException from this post is caught and ignored.
                    connectUtil.postSewingPushNotifyAsync(stringNotify)
                } catch (error: SewingNetworkException) {
                }
            }
        }

        /**
         * Compares the package of the top activity in the most recent task with this app's
         * package. An empty task list gives false, and so does a NullPointerException, such as one
         * from a null topActivity.
         */
        fun isForeground(context: Context): Boolean {
            return try {
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                val runningTasks = activityManager.getRunningTasks(1)
                if (runningTasks != null && runningTasks.isNotEmpty()) {
                    val topActivity = runningTasks[0].topActivity
                    topActivity.packageName == context.packageName
                } else {
                    false
                }
            } catch (nE: NullPointerException) {
                false
            }
        }

        /**
         * Reports PowerManager.isInteractive, which is true while the device is ready to interact
         * with the user.
         */
        fun isScreenOn(context: Context) : Boolean {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isInteractive
        }

        /**
         * True while the keyguard, the lock screen, is shown.
         */
        fun isScreenLock(context: Context) : Boolean {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return  keyguardManager.isKeyguardLocked
        }

        /**
         * Reflects whether the user has allowed notifications for this app.
         */
        fun notificationPermissionIsOpened(context: Context) : Boolean {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        /**
         * Blocks the calling thread until discovery finishes. Unlike sendPushNotify, it does not
         * filter out deleted machines. The device counts as connected when any discovered
         * descriptor carries a BrpsVerifyPhysAddress value.
         */
        fun isDeviceConnected(context: Context) : Boolean {
            return runBlocking {
                var discovery : SewingNetworkConnectorDiscovery? = null
                GlobalScope.async {
                    val dbManager = DBManager(context)
                    val listMachine =
                        dbManager.readAllMachineStatusData<SewingParameter>()
                            .filterNotNull()
                    dbManager.closeDBConnect()
                    if (listMachine.any()) {
                        val machine = listMachine.first()
                        discovery =
                            SewingNetworkConnectorDiscovery(context, arrayListOf(machine.ipAddress))
                        val connectedList =
                            discovery!!.discover()
                                .filter {
                                    it.getStringValue(
                                        ConnectorDescriptor.DeviceQueryKey.BrpsVerifyPhysAddress,
                                    ) != null
                                }
                        isConnected = connectedList.any()
                    } else {
                        isConnected = false
                    }
                }.await()
                // discovery stays null when no machine is stored, so these null-checked calls skip
                // cleanup in that case. Otherwise discovery is stopped and cleared only after the
                // await has finished.
                discovery?.stopDiscover()
                discovery?.clearDiscover()
                isConnected
            }
        }
    }
}
