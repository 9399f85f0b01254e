/*
 * Declares four constants: NORMAL, PAUSE, STOP and THREAD.
 */
package com.obvovan.ph.monitor.ui.monitoring

enum class DataType {
    NORMAL, PAUSE, STOP, THREAD
}
