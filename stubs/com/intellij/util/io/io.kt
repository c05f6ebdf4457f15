// Stand-in for the host's IO utilities.
package com.intellij.util.io

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

typealias DataOutputStream = java.io.DataOutputStream

/**
 * Here action runs as the caller's child, so cancelling the caller cancels it, unlike IntelliJ's
 * detached computation.
 */
suspend fun <T> computeDetached(action: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, action)
