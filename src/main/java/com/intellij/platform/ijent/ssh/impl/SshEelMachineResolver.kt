/*
 * Maps SSH descriptors and internal names to SshEelMachine instances built from a uhp. Descriptor
 * lookups need no suspension, so the suspending variant delegates to the plain one. For internal
 * names, only those starting with "SSH " are parsed, from offset 4; all others yield null.
 */
package com.intellij.platform.ijent.ssh.impl

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.ijent.ssh.SshEelDescriptor
import com.intellij.platform.ijent.ssh.SshEelMachine
import com.intellij.platform.ijent.ssh.UserHostPort

internal class SshEelMachineResolver : EelMachineResolver {
  override fun getResolvedEelMachine(eelDescriptor: EelDescriptor): SshEelMachine? =
    if (eelDescriptor is SshEelDescriptor) SshEelMachine(eelDescriptor.uhp)
    else null

  override suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): SshEelMachine? =
    getResolvedEelMachine(eelDescriptor)

  override suspend fun resolveEelMachineByInternalName(internalName: String): SshEelMachine? {
    if (!internalName.startsWith("SSH ")) {
      return null
    }
    // Skip the "SSH " prefix
    val uhp = UserHostPort.parse(internalName, 4)
    return SshEelMachine(uhp)
  }
}
