// Stand-in for the host's registry of flags: a flag is the system property of that name, false when unset.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()
}
