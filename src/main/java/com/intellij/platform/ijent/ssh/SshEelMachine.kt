/*
 * Represents an SSH machine keyed only by its UserHostPort, so equality and hashing follow that
 * value; toEelApi passes SshEelDescriptors to the IjentSshManager companion, which picks a backend
 * manager.
 */
package com.intellij.platform.ijent.ssh

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class SshEelMachine(val uhp: UserHostPort) : EelMachine {
  override val internalName: String = "SSH $uhp"

  override fun toString(): String =
    "SshEelMachine($uhp)"

  override fun equals(other: Any?): Boolean =
    other is SshEelMachine && other.uhp == uhp

  override fun hashCode(): Int =
    uhp.hashCode()

  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    require(descriptor is SshEelDescriptor)
    return IjentSshManager.getOrCreate(descriptor)
  }

  /**
   * A descriptor belongs here when its uhp matches, whatever its OS family.
   */
  override fun ownsDescriptor(descriptor: EelDescriptor): Boolean =
    descriptor is SshEelDescriptor && uhp == descriptor.uhp
}
