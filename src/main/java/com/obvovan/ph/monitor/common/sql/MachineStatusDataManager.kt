/*
 * Stores a list of serialized objects as rows of one SQLite table and reads them back, creating
 * the table on demand. Saving first ensures that the table exists, and deleting drops the table
 * and recreates it.
 */
package com.obvovan.ph.monitor.common.sql

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

class MachineStatusDataManager(db: SQLiteDatabase) {

    private val tableName = "MachineStatus"
    private var mdb = db

    /**
     * The column is declared text, but SQLite's dynamic typing keeps the bound byte arrays as
     * blobs, which the reader fetches with getBlob.
     */
    private val createTableSql =
        "create table if not exists " + "[" + tableName + "]" + " (id integer PRIMARY KEY AUTOINCREMENT ,data text)"
    /**
     * Binding a null id lets SQLite assign a new rowid, so each save appends rows and never
     * overwrites existing ones.
     */
    private val saveDataSql = "replace into [" + tableName + "] (id,data) values (?,?)"
    private val deleteDataSql = "drop table if exists [" + tableName + "]"
    private val readDataSql = "select * from [" + tableName + "]"
    private val columnName = "data"

    private fun createTable(): Boolean {
        try {
            mdb.beginTransaction()
            mdb.execSQL(createTableSql)
            mdb.setTransactionSuccessful()
            return true
        } catch (e: SQLiteException) {
            return false
        } finally {
            mdb.endTransaction()
        }
    }

    fun deleteAllMachineStatusData(): Boolean {
        try {
            mdb.beginTransaction()
            mdb.execSQL(deleteDataSql)
            mdb.setTransactionSuccessful()
            return true
        } catch (e: SQLiteException) {
            return false
        } finally {
            mdb.endTransaction()
            // Runs after the drop's transaction ends, even when the drop failed, so the table
            // exists again before the next save or read. The return value reflects only the drop.
            createTable()
        }
    }

    fun <T> saveMachineStatusData(dataList: ArrayList<T>): Boolean {
        if (createTable()) {
            try {
                mdb.beginTransaction()
                // All items share one transaction, so an SQLiteException on any item rolls back
                // the whole list. An item that cannot be serialized is stored with a null data
                // value.
                for (it in dataList) {
                    var bindArgsArray = Array<Any?>(2) { index -> index }
                    bindArgsArray[0] = null
                    bindArgsArray[1] = DBUtils.changeToSaveData(it)
                    mdb.execSQL(saveDataSql, bindArgsArray)
                }
                mdb.setTransactionSuccessful()
                return true
            } catch (e: SQLiteException) {
                return false
            } finally {
                mdb.endTransaction()
            }
        } else {
            return false
        }
    }

    fun <T> readAllMachineStatusData(): ArrayList<T?> {
        var dataList = ArrayList<T?>()
        var cursor: Cursor? = null
        // If the table is missing, the query throws an SQLiteException, which is swallowed, so an
        // empty list is returned. A row that fails to deserialize adds null.
        try {
            mdb.beginTransaction()
            cursor = mdb.rawQuery(readDataSql, null)
            while (cursor != null && cursor.moveToNext()) {
                var byteArray = cursor.getBlob(cursor.getColumnIndex(columnName))
                dataList.add(DBUtils.changeToObject(byteArray))
            }
            mdb.setTransactionSuccessful()
        } catch (e: SQLiteException) {

        } finally {
            mdb.endTransaction()
            cursor?.close()
        }
        return dataList

    }


}
