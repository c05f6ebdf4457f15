// Stand-in for the host's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

class Logger(private val logger: java.util.logging.Logger) {
  fun info(message: String) = logger.info(message)
  fun debug(message: String) = logger.fine(message)
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger(java.util.logging.Logger.getLogger(T::class.java.name))
