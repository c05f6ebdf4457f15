// Stand-in for the host's service accessor.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

inline fun <reified T : Any> Application.service(): T = getService(T::class.java)
