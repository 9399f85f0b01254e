/*
 * Keeps app-wide state for one sewing machine: on startup it reads the stored machines, rebuilds
 * the first one not marked deleted with its own async connection, and holds it in a companion
 * field next to the cache path and the app instance. Those companion values are set in onCreate,
 * so reading them earlier fails or finds no device; updateSewing swaps the device later.
 */
package com.obvovan.ph.monitor

import android.app.Application

import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.http.SewingConnectUtilAsync

import kotlin.properties.Delegates

class TheApp : Application() {
    @Volatile
    var sewingStatusCodeFromSetting : Int = -1

    @Volatile
    var isStatusModeChanged : Boolean = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Empty string when no external cache directory is available.
        TheApp.cacheDir = externalCacheDir?.absolutePath ?: ""
        val dbManager = DBManager(this)
        // Restore the first stored machine that has not been deleted
        val machines = dbManager.readAllMachineStatusData<SewingParameter>()
        val result = machines.filter { it != null && it.isDeleted.not() }.firstOrNull()
        if (result != null) {
            device = Sewing(result , SewingConnectUtilAsync(result))
        }
        dbManager.closeDBConnect()
    }


    companion object {
         lateinit var cacheDir: String

        var instance: TheApp by Delegates.notNull()

         var device: Sewing? = null
        fun updateSewing(parameter: SewingParameter): Sewing{
            device = Sewing(parameter , SewingConnectUtilAsync(parameter))
            return device!!
        }

        // A known needle count other than one means a multi-needle machine
        fun isPR() : Boolean{
            val needles = device?.sewingInfo?.features?.needles
            // A null device, null features or null needles all give false.
            return needles != null && needles != 1
        }

    }

}
