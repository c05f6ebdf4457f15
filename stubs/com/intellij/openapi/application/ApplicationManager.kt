// Stand-in for the host's application: it holds one instance per service class.
package com.intellij.openapi.application

import java.util.concurrent.ConcurrentHashMap

object Application {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}

object ApplicationManager {
  @JvmStatic
  fun getApplication(): Application = Application
}
