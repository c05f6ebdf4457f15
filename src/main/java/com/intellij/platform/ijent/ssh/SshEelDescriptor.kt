package com.intellij.platform.ijent.ssh

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelDescriptorWithIsolatedWorkspace
import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.platform.ijent.ssh.impl.SshEelMrfsUtils

import java.nio.file.Path

import org.jetbrains.annotations.ApiStatus

/**
 * An Eel descriptor used internally to distinguish different SSH-based Eel APIs at runtime.
 *
 * This is neither an official API nor a persistent format.
 */
@ApiStatus.Internal
class SshEelDescriptor(
  override val osFamily: EelOsFamily,
  val uhp: UserHostPort,
) : EelDescriptor, EelPathBoundDescriptor, EelDescriptorWithIsolatedWorkspace, EelDescriptorWithoutNativeFileChooserSupport {
  /**
   * Computed once, from the values given at construction.
   */
  override val name: String = "SSH $osFamily: $uhp"

  override fun toString(): String = "SshEelDescriptor($osFamily, $uhp)"

  /**
   * osFamily is ignored, so two descriptors for the same uhp with different OS families are equal
   * and act as the same key.
   */
  override fun equals(other: Any?): Boolean =
    other is SshEelDescriptor && other.uhp == uhp

  // Must agree with equals(), which compares only uhp.
  override fun hashCode(): Int =
    uhp.hashCode()

  /**
   * Recomputed on every access, not cached.
   */
  override val rootPath: Path
    get() = Path.of(SshEelMrfsUtils.getRootPath(this))
}
