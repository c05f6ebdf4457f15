/*
 * Adapts an already-open SSH exec channel to the shell-based deploying strategy. The executable
 * provider comes from application services, no path mapping is offered (mapPath returns null), and
 * exit codes are judged by the channel's connection state. The process facade wraps the same
 * channel that was passed in.
 */
package com.intellij.platform.ijent.ssh.impl.ijentOverSshJ

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.spi.IjentDeployingOverShellProcessStrategy
import com.intellij.platform.ijent.spi.IjentSessionProcessMediator
import com.intellij.ssh.channels.ExecChannel

import java.nio.file.Path

import kotlinx.coroutines.CoroutineDispatcher

internal class ExecChannelDeployingStrategy(
    override val ijentLabel: String,
    private val scope: ParentOfIjentScopes,
    coroutineDispatcher: CoroutineDispatcher,
    private val sshProcess: ExecChannel,
) : IjentDeployingOverShellProcessStrategy(scope, coroutineDispatcher) {
  override val ijentExecFileProvider: IjentExecFileProvider =
    ApplicationManager.getApplication().service()

  override suspend fun mapPath(path: Path): String? = null

  /**
   * Since && binds tighter than ||, exit 0 always counts as expected, and a negative code counts
   * only once the channel has disconnected; for example, -1 while still connected is unexpected.
   */
  override suspend fun isExpectedProcessExit(exitCode: Int): Boolean =
    exitCode == 0 || exitCode < 0 && !sshProcess.isConnected

  override suspend fun createShellProcessFacade(ijentProcessScope: IjentScope): IjentSessionProcessMediator.ProcessFacade =
    ExecChannelProcessFacade(sshProcess, scope)
}
