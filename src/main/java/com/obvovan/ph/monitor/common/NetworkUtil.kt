package com.obvovan.ph.monitor.common

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a connected network. */
fun isNetEnable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
