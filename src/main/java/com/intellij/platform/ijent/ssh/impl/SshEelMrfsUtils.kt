package com.intellij.platform.ijent.ssh.impl

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.ijent.ssh.SshEelDescriptor
import com.intellij.platform.ijent.ssh.UserHostPort

/**
 * The local root of an SSH target is `/ssh-eel/<OS family>/<user@host:port>`; its files appear
 * below it.
 */
internal object SshEelMrfsUtils {
  private const val ROOT_PREFIX = "/ssh-eel/"

  fun getRootPath(descriptor: SshEelDescriptor): String =
    "$ROOT_PREFIX${descriptor.osFamily}/${descriptor.uhp}"

  /**
   * The descriptor whose root is the path or holds it; null for any other path.
   */
  fun extractDescriptorFromPath(path: String): SshEelDescriptor? {
    if (!path.startsWith(ROOT_PREFIX)) return null
    // limit = 3 keeps the rest in parts[2], so "/ssh-eel/Posix/u@h:22/tmp/x" gives ["Posix",
    // "u@h:22", "tmp/x"].
    val parts = path.substring(ROOT_PREFIX.length).split('/', limit = 3)
    // Must match the enum name exactly, as getRootPath writes it.
    val osFamily = EelOsFamily.entries.find { it.name == parts[0] } ?: return null
    // "/ssh-eel/Posix" or "/ssh-eel/Posix/" gives null.
    val uhp = parts.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: return null
    return SshEelDescriptor(osFamily, UserHostPort.parse(uhp))
  }
}
