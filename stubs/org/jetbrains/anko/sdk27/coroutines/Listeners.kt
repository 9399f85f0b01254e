/* Stand-in for Anko's coroutine click listener (see org/jetbrains/anko/Anko.kt). */
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun View?.onClick(handler: suspend CoroutineScope.(v: View?) -> Unit) {
    // Unlike Anko, which launches the handler on Dispatchers.Main by default, this stub runs it at
    // once on the clicking thread until its first suspension.
    this?.setOnClickListener { v -> GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { handler(v) } }
}
