// Stand-in for the host's IJent sessions. No IJent agent is deployed here: a session is the shell that
// the deploying strategy started, and its Eel API is the stand-in one, which works on this machine.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.ijent.spi.IjentSessionProcessMediator
import kotlinx.coroutines.CoroutineScope

class ParentOfIjentScopes(val s: CoroutineScope)

class IjentScope(val s: CoroutineScope)

/** A service, whose members nothing here calls. */
class IjentExecFileProvider

class IjentSession(private val platform: String, private val process: IjentSessionProcessMediator.ProcessFacade) {
  val isRunning: Boolean get() = !process.exitCode.isCompleted

  fun getIjentInstance(descriptor: EelDescriptor): EelApi = EelApi(platform)
}
