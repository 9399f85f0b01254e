/*
 * Checks that DBManager stores lists of SewingParameter and replaces them after a delete. Fields
 * must survive the round trip through serialization, and DBUtils must return null for bytes that
 * do not deserialize.
 */
package com.obvovan.ph.monitor

import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.common.sql.DBUtils
import com.obvovan.ph.network.data.SewingParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stored machine that the start and every screen read back. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test fun choosingAMachineReplacesTheStoredOneAndSurvivesSerialization() {
        val db = DBManager(RuntimeEnvironment.getApplication())
        db.saveMachineStatusData(arrayListOf(SewingParameter().apply { ipAddress = "a" }, SewingParameter().apply { ipAddress = "b" }))
        // Both rows come back in the order they were saved.
        assertEquals(listOf("a", "b"), db.readAllMachineStatusData<SewingParameter>().map { it?.ipAddress })
        db.deleteAllMachineStatusData()
        db.saveMachineStatusData(arrayListOf(SewingParameter().apply { ipAddress = "c"; monitorPRVersion = 1; isDeleted = true }))
        // single() passes only if the delete removed the two earlier rows.
        val stored = db.readAllMachineStatusData<SewingParameter>().single()!!
        assertEquals(listOf("c", "1", "true"), listOf(stored.ipAddress, stored.monitorPRVersion.toString(), stored.isDeleted.toString()))
        db.closeDBConnect()
        // Three bytes that do not form a serialized object give null.
        assertNull(DBUtils.changeToObject<SewingParameter>(byteArrayOf(1, 2, 3)))
    }
}
