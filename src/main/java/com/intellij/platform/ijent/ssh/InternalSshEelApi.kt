package com.intellij.platform.ijent.ssh

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import org.jetbrains.annotations.ApiStatus

/**
 * Opt-in marker for the lowest-level SSH Eel API.
 */
@Retention(AnnotationRetention.BINARY)
@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@ApiStatus.Internal
annotation class InternalSshEelApi
