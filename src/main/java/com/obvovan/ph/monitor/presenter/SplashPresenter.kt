/*
 * Drives the splash screen by reading stored machine records on a background task and looking for
 * the first non-deleted machine again at its saved IP address. When the device found has the same
 * physical address, it refreshes the app-wide sewing state and rewrites the stored record. The
 * view gets the result three seconds after discoverDevice, read from deviceResult at that moment,
 * so a discovery that finishes later is not reported. attachView must run first, because the task
 * and checkTokenChange cast the view to a Context or a SplashActivity.
 */
package com.obvovan.ph.monitor.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import com.obvovan.ph.monitor.ui.splash.SplashContract
import com.obvovan.ph.monitor.util.NotificationUtil
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.data.convertDescriptorToParameter
import com.obvovan.ph.network.discovery.sewing.SewingNetworkConnectorDiscovery
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.sdk.common.ConnectorDescriptor
import com.google.firebase.iid.FirebaseInstanceId

class SplashPresenter : SplashContract.Presenter {

    private lateinit var dbManager: DBManager
    private lateinit var view: SplashContract.View
    /**
     * Stays false unless a matching device is converted without a SewingNetworkException; the
     * discovery callback writes it and the delayed Handler reads it.
     */
    var deviceResult = false
    /**
     * Stays null until SplashTask finds a stored machine, which is why recoveryResource uses safe
     * calls.
     */
    private var discovery: SewingNetworkConnectorDiscovery? = null

    override fun attachView(baseView: SplashContract.View) {
        view = baseView
    }

    override fun discoverDevice() {
        // A new task instance is created on each call, because an AsyncTask instance can be
        // executed only once.
        SplashTask().execute()

        // Report the discovery result after a fixed delay
        Handler().postDelayed({
            view.discoverDeviceResult(deviceResult)
        }, 3000L)
    }

    override fun recoveryResource() {
        // dbManager is assigned only in SplashTask, which may not have run yet.
        if (::dbManager.isInitialized) dbManager.closeDBConnect()
        discovery?.stopDiscover()
        discovery?.clearDiscover()
    }

    /**
     * Deletes every stored record first, so the table holds this one parameter afterwards.
     */
    fun saveSewingInfoWithDB(parameter: SewingParameter) {
        dbManager.deleteAllMachineStatusData()
        val parameterList: MutableList<SewingParameter> = mutableListOf()
        parameterList.add(parameter)
        dbManager.saveMachineStatusData(ArrayList(parameterList))
    }

    @SuppressLint("StaticFieldLeak")
    inner class SplashTask : AsyncTask<Void, Void, Unit>() {
        override fun doInBackground(vararg params: Void?) {

            // Cancellation is checked only here, so a task cancelled later still reads the
            // database and starts discovery.
            when {
                isCancelled -> {
                    return
                }
            }

            // If the view is not a Context, this cast throws on the background thread.
            val context = view as Context
            // This is the only assignment of dbManager, so calling saveSewingInfoWithDB before the
            // task reaches this line throws UninitializedPropertyAccessException.
            dbManager = DBManager(context)
            val machineStatusList: MutableList<SewingParameter> = mutableListOf()
            machineStatusList.addAll(dbManager.readAllMachineStatusData<SewingParameter>().filterNotNull()
                .filter { !it.isDeleted })

            when {
                // With no stored machines, no discovery starts and deviceResult stays false.
                machineStatusList.isEmpty() -> {
                    return
                }
            }

            // Only the first stored record is rediscovered, and any further records are ignored.
            val firstParameter = machineStatusList.firstOrNull()
            if (firstParameter != null) {
                discovery = SewingNetworkConnectorDiscovery(context,
                    arrayListOf(firstParameter.ipAddress))

                discovery?.startDiscover { connectorDescriptor ->
                    val macAddress = connectorDescriptor?.getStringValue(
                        ConnectorDescriptor.DeviceQueryKey.BrpsVerifyPhysAddress)

                    // A device answering at the saved IP is accepted only if its physical address
                    // equals the stored one; otherwise the callback does nothing.
                    if (connectorDescriptor != null
                        && macAddress == firstParameter.macAddress
                    ) {
                        try {
                            val sewingParameter = connectorDescriptor.convertDescriptorToParameter()
                            sewingParameter.updateSewingInfo {
                                ipAddress { sewingParameter.ipAddress }
                                macAddress { sewingParameter.macAddress }
                                modelName { sewingParameter.modelName }
                                deviceDescr { sewingParameter.deviceDesc }
                                model { firstParameter.model }
                                oem { firstParameter.oem }
                                cameraVersion { firstParameter.cameraVersion }
                                hoopresolution { firstParameter.cameraHoopresolution }
                                monitorVersion { firstParameter.monitorVersion }
                                monitorPRVersion { firstParameter.monitorPRVersion }
                            }
                            // These fields take the stored record's values rather than the ones
                            // converted from the descriptor.
                            sewingParameter.model = firstParameter.model
                            sewingParameter.monitorVersion = firstParameter.monitorVersion
                            sewingParameter.monitorPRVersion = firstParameter.monitorPRVersion

                            val sewing = TheApp.updateSewing(sewingParameter)

                            // Saves the parameter that TheApp.updateSewing returns, not
                            // sewingParameter.
                            saveSewingInfoWithDB(sewing.parameter)
                            TheApp.device?.sewingInfo = sewing.sewingInfoDataAsync
                            deviceResult = true
                        } catch (e: SewingNetworkException) {
                            e.printStackTrace()
                            deviceResult = false
                        }
                    }
                }
            }
        }
    }

    override fun checkTokenChange() {
        var context = (view as SplashActivity)
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            // Get new Instance ID token
            val instanceToken = task.result?.token
            // A null token, or one of 10 characters or fewer, is ignored entirely.
            if (instanceToken != null && instanceToken.length > 10) {
                val localToken = PreferencesUtil.getContent(context,
                    "key_device_token")
                // The token is written only when it differs from the stored one.
                if (localToken != instanceToken) {
                    PreferencesUtil.saveContent(context,
                        "key_device_token",
                        instanceToken)
                }
                // Runs for every accepted token, whether it changed or not.
                NotificationUtil.createEpArn(context, instanceToken, 3)
            }
        }
    }
}
