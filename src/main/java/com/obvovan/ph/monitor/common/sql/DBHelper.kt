/*
 * Opens the app's SQLite database file under a fixed name and version. The create and upgrade
 * hooks do nothing, because the MachineStatus table is created on demand by its data manager.
 */
package com.obvovan.ph.monitor.common.sql

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

const val CURRENT_DB_VERSION = 1
const val DB_NAME = "MonitoringApp.db"

class DBHelper : SQLiteOpenHelper {
    constructor(context: Context) : super(context, DB_NAME, null, CURRENT_DB_VERSION) {}
    constructor(
        context: Context,
        name: String,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
    ) : super(context, name, factory, version) {
    }

    override fun onCreate(db: SQLiteDatabase?) {

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
