/*
 * For an SSH descriptor, returns its root path from SshEelMrfsUtils as the one alternative root;
 * for any other descriptor, returns null.
 */
package com.intellij.platform.ijent.ssh.impl

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelAlternativeRootProvider
import com.intellij.platform.ijent.ssh.SshEelDescriptor

@Suppress("unused")
internal class SshEelAlternativeRootProvider : EelAlternativeRootProvider {
  override fun getAlternativeRoots(descriptor: EelDescriptor): Collection<String>? =
    if (descriptor is SshEelDescriptor) listOf(SshEelMrfsUtils.getRootPath(descriptor))
    else null
}
