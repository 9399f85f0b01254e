/*
 * Converts any value to bytes and back with Java object serialization, so that arbitrary objects
 * can be stored in a database column. Both directions close their streams on every path and report
 * I/O failures as null.
 */
package com.obvovan.ph.monitor.common.sql

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class DBUtils {

    companion object {
        fun <T> changeToSaveData(data: T): ByteArray? {
            var outputStream: ByteArrayOutputStream? = null
            var objectOutputStream: ObjectOutputStream? = null
            try {
                outputStream = ByteArrayOutputStream()
                objectOutputStream = ObjectOutputStream(outputStream)
                objectOutputStream.writeObject(data)
                objectOutputStream.flush()
                val result = outputStream.toByteArray()
                objectOutputStream.close()
                outputStream.close()
                return result
            } catch (e: IOException) {
                objectOutputStream?.close()
                outputStream?.close()
                return null
            } catch (e: Throwable) {
                objectOutputStream?.close()
                outputStream?.close()
                throw e
            }
        }

        fun <T> changeToObject(data: ByteArray): T? {
            var inputStream: ByteArrayInputStream? = null
            var objectInputStream: ObjectInputStream? = null
            try {
                inputStream = ByteArrayInputStream(data)
                objectInputStream = ObjectInputStream(inputStream)
                // Type erasure makes this cast unchecked, so a wrong T surfaces as a
                // ClassCastException at the caller, not here.
                val result = objectInputStream.readObject() as T
                objectInputStream.close()
                inputStream.close()
                return result
            } catch (e: IOException) {
                objectInputStream?.close()
                inputStream?.close()
                return null
            } catch (e: Throwable) {
                objectInputStream?.close()
                inputStream?.close()
                throw e
            }
        }
    }

}
