// Stand-in for the host's Eel extension points, its own environment and toEelApi().
package com.intellij.platform.eel.provider

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelDescriptorWithSshForwardingEnabled
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily

interface EelMachineResolver {
  fun getResolvedEelMachine(eelDescriptor: EelDescriptor): EelMachine?
  suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): EelMachine?
  suspend fun resolveEelMachineByInternalName(internalName: String): EelMachine?

  companion object {
    val EP_NAME: ExtensionPointName<EelMachineResolver> = ExtensionPointName.create("com.intellij.eelMachineResolver")
  }
}

interface EelEnvironmentInitializer {
  suspend fun tryInitialize(eelDescriptor: EelDescriptor): EelMachine?

  companion object {
    val EP_NAME: ExtensionPointName<EelEnvironmentInitializer> = ExtensionPointName.create("com.intellij.eelEnvironmentInitializer")
  }
}

interface EelAlternativeRootProvider {
  fun getAlternativeRoots(descriptor: EelDescriptor): Collection<String>?

  companion object {
    val EP_NAME: ExtensionPointName<EelAlternativeRootProvider> = ExtensionPointName.create("com.intellij.eelAlternativeRootProvider")
  }
}

/** The host's own environment, with SSH agent forwarding enabled. */
object LocalEelDescriptor : EelDescriptorWithSshForwardingEnabled {
  override val osFamily: EelOsFamily = EelOsFamily.Posix
  override val name: String = "Local"
}

suspend fun EelDescriptor.toEelApi(): EelApi =
  if (this == LocalEelDescriptor) EelApi("${System.getProperty("os.name")} ${System.getProperty("os.arch")}")
  else EelMachineResolver.EP_NAME.extensionList.firstNotNullOf { it.resolveEelMachine(this) }.toEelApi(this)
