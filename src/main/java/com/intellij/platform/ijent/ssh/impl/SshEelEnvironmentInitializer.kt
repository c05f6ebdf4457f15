/*
 * For an SSH descriptor, first calls IjentSshManager.getOrCreate so that step has finished, then
 * returns a machine built from the descriptor's uhp; any other descriptor yields null without side
 * effects.
 */
package com.intellij.platform.ijent.ssh.impl

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelEnvironmentInitializer
import com.intellij.platform.ijent.ssh.IjentSshManager
import com.intellij.platform.ijent.ssh.SshEelDescriptor
import com.intellij.platform.ijent.ssh.SshEelMachine

internal class SshEelEnvironmentInitializer : EelEnvironmentInitializer {
  override suspend fun tryInitialize(eelDescriptor: EelDescriptor): EelMachine? {
    if (eelDescriptor !is SshEelDescriptor) return null
    IjentSshManager.getOrCreate(eelDescriptor)
    return SshEelMachine(eelDescriptor.uhp)
  }
}
