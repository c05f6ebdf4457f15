// Stand-in for the host's Windows path utilities, for paths written under a local root.
package com.intellij.platform.eel.provider.utils

object WindowsPathUtils {
  /** `root//server/share` when the path is that or lies below it; else null. */
  @JvmStatic
  fun extractUncRoot(root: String, path: String): String? {
    if (!path.startsWith("$root//")) return null
    val (server, share) = path.substring(root.length + 2).split('/') + ""
    return if (server.isNotEmpty() && share.isNotEmpty()) "$root//$server/$share" else null
  }

  @JvmStatic
  fun expandPerDriveRoots(root: String): List<String> = ('A'..'Z').map { "$root/$it:" }
}
