/*
 * Opens IJent sessions to SSH targets. Each session runs /bin/sh on an exec channel from
 * SshConnectionService, and ExecChannelDeployingStrategy builds the session from that channel.
 * getOrCreateSession keeps one running session per descriptor in a map, created under the
 * manager's own scope. isInitialized and knownDescriptors read that map without the lock, while
 * createUnmanagedSession caches nothing and uses the caller's scope.
 */
package com.intellij.platform.ijent.ssh.impl.ijentOverSshJ

import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.ssh.IjentSshManager
import com.intellij.platform.ijent.ssh.InternalSshEelApi
import com.intellij.platform.ijent.ssh.SshEelDescriptor
import com.intellij.platform.ijent.ssh.UserHostPort
import com.intellij.ssh.SshConnectionService

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.ApiStatus

/**
 * Runs sessions over an SSH exec channel to a POSIX shell. The sessions of getOrCreateSession are
 * remembered, one per descriptor, and live in the manager's own scope.
 */
@ApiStatus.Internal
@InternalSshEelApi
class IjentOverSshJManager(private val coroutineScope: CoroutineScope) : IjentSshManager {
  /**
   * Entries are only replaced, never removed, so a descriptor whose session has ended stays known.
   */
  private val sessions = ConcurrentHashMap<SshEelDescriptor, IjentSession>()
  /**
   * One lock serves all descriptors, so lookup and creation happen as one step and concurrent
   * callers never open two sessions for one descriptor. Creations for different targets wait on
   * each other.
   */
  private val sessionsLock = Mutex()

  override suspend fun getOrCreateSession(eelDescriptor: SshEelDescriptor): IjentSession = sessionsLock.withLock {
    sessions[eelDescriptor]?.takeIf { it.isRunning }
    ?: createUnmanagedSession(ParentOfIjentScopes(coroutineScope), eelDescriptor).also { sessions[eelDescriptor] = it }
  }

  override suspend fun createUnmanagedSession(scope: ParentOfIjentScopes, eelDescriptor: SshEelDescriptor): IjentSession {
    val uhp = eelDescriptor.uhp
    val channel = withContext(Dispatchers.IO) {
      // A missing port or user falls back to the defaults. A connection failure propagates, as an
      // IOException for a closed port, and nothing is cached.
      SshConnectionService.getInstance().execCommand(
        uhp.host, uhp.port ?: UserHostPort.defaultSshPort, uhp.user ?: UserHostPort.defaultSshUser!!, "/bin/sh")
    }
    return ExecChannelDeployingStrategy("ijent over SSH $uhp", scope, Dispatchers.IO, channel).createIjentSession()
  }

  override fun isInitialized(eelDescriptor: SshEelDescriptor): Boolean =
    sessions[eelDescriptor]?.isRunning == true

  override val knownDescriptors: Collection<SshEelDescriptor>
    get() = sessions.keys.toList()
}
