// Stand-in for the host's container utilities. Its "weak" map holds its keys strongly: no entry is dropped.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ContainerUtil {
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentWeakMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
