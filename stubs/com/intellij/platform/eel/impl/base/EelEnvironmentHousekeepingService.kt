// Stand-in for the host's extension point of environment housekeeping services.
package com.intellij.platform.eel.impl.base

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.EelDescriptor
import kotlinx.coroutines.CoroutineScope

interface EelEnvironmentHousekeepingService {
  suspend fun prepareEnvironment(descriptor: EelDescriptor, coroutineScope: CoroutineScope): Map<String, String>

  companion object {
    val EP_NAME: ExtensionPointName<EelEnvironmentHousekeepingService> = ExtensionPointName.create("com.intellij.eelEnvironmentHousekeepingService")
  }
}
