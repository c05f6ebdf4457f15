// Stand-in for the host's IJent file-system API. No IJent agent runs here: it keeps its descriptor and check.
package com.intellij.platform.ijent.community.impl

import com.intellij.platform.eel.EelDescriptor
import kotlinx.coroutines.CoroutineScope

class IjentFileSystemApi(val descriptor: EelDescriptor, val isAvailable: () -> Boolean)

fun ijentFailSafeFileSystemApi(coroutineScope: CoroutineScope, descriptor: EelDescriptor, check: () -> Boolean): IjentFileSystemApi =
  IjentFileSystemApi(descriptor, check)
