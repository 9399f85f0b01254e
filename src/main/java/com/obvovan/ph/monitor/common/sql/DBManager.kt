/*
 * Holds one writable database connection and routes the machine-status save, delete and read calls
 * to a data manager built over it. Call closeDBConnect only when finished, because every method
 * shares this connection.
 */
package com.obvovan.ph.monitor.common.sql

import android.content.Context

class DBManager(context: Context) {

    private var mContext = context
    private var dbHelper = DBHelper(mContext)
    private var mdb = dbHelper.writableDatabase

    /**
     * A fresh manager is built for each call, but every one of them works on the same mdb.
     */
    private fun getMachineStatusDataManager(): MachineStatusDataManager {
        return MachineStatusDataManager(mdb)
    }

    fun closeDBConnect() {
        mdb.close()
        dbHelper.close()
    }

    fun <T> saveMachineStatusData(dataList: ArrayList<T>): Boolean {
        return getMachineStatusDataManager().saveMachineStatusData(dataList)
    }

    fun deleteAllMachineStatusData(): Boolean {
        return getMachineStatusDataManager().deleteAllMachineStatusData()
    }

    fun <T> readAllMachineStatusData(): ArrayList<T?> {
        return getMachineStatusDataManager().readAllMachineStatusData()
    }

}
