// Stand-in for the host's strategy that starts IJent over a shell. In place of deploying the agent, it
// asks the shell for the remote platform.
package com.intellij.platform.ijent.spi

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface IjentSessionProcessMediator {
  interface ProcessFacade {
    val outputStream: OutputStream
    val inputStream: InputStream
    val errorStream: InputStream
    val exitCode: SafeDeferred<Int>
    fun destroyForcibly()
    fun destroy()
  }
}

abstract class IjentDeployingOverShellProcessStrategy(
  private val scope: ParentOfIjentScopes,
  private val coroutineDispatcher: CoroutineDispatcher,
) {
  abstract val ijentLabel: String
  abstract val ijentExecFileProvider: IjentExecFileProvider
  abstract suspend fun mapPath(path: Path): String?
  abstract suspend fun isExpectedProcessExit(exitCode: Int): Boolean
  abstract suspend fun createShellProcessFacade(ijentProcessScope: IjentScope): IjentSessionProcessMediator.ProcessFacade

  /** The session runs until the shell's exit code completes. */
  suspend fun createIjentSession(): IjentSession = withContext(coroutineDispatcher) {
    val processScope = IjentScope(CoroutineScope(scope.s.coroutineContext + SupervisorJob(scope.s.coroutineContext.job)))
    val process = createShellProcessFacade(processScope)
    process.outputStream.write("uname -sm\n".toByteArray())
    process.outputStream.flush()
    val platform = checkNotNull(process.inputStream.bufferedReader().readLine()) { "$ijentLabel: the shell ended" }
    processScope.s.launch {
      val exitCode = process.exitCode.await()
      thisLogger().info("$ijentLabel exited with $exitCode, expected: ${isExpectedProcessExit(exitCode)}")
    }
    IjentSession(platform, process)
  }
}
