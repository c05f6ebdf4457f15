/*
 * Exposes an SSH exec channel as a session process: its three streams are taken once at
 * construction, the exit code comes from a blocking wait run as a coroutine in the parent scope,
 * and termination maps to the channel's terminate call with a force flag.
 */
package com.intellij.platform.ijent.ssh.impl.ijentOverSshJ

import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.spi.IjentSessionProcessMediator
import com.intellij.ssh.channels.ExecChannel

import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class ExecChannelProcessFacade internal constructor(
    private val sshProcess: ExecChannel,
    scope: ParentOfIjentScopes,
) : IjentSessionProcessMediator.ProcessFacade {
    override val outputStream: OutputStream = sshProcess.outputStream
    override val inputStream: InputStream = sshProcess.inputStream
    override val errorStream: InputStream = sshProcess.errorStream

    // The exit code is awaited on the IO dispatcher within the parent scope.
    override val exitCode: SafeDeferred<Int> = SafeDeferred(scope.s.async(Dispatchers.IO) {
        sshProcess.waitFor()
    })

    override fun destroyForcibly() {
        // Passing true here asks for forcible termination, while destroy passes false.
        sshProcess.terminate(true)
    }

    override fun destroy() {
        sshProcess.terminate(false)
    }
}
