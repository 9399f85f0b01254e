/* Stand-in for the machine maker's SDK (not served): the shared background thread pool. */
package com.obvovan.sdk.common.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadPoolManager {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    @JvmStatic fun getExecutor(): ExecutorService = executor
}
