package com.intellij.platform.ijent.ssh

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.EelApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.ssh.impl.ijentOverSshJ.IjentOverSshJManager

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@InternalSshEelApi
interface IjentSshManager {
  /**
   * Returns a session for the given descriptor, creating it if needed.
   */
  suspend fun getOrCreateSession(eelDescriptor: SshEelDescriptor): IjentSession

  /**
   * Similarly to `getOrCreateSession`, this method also returns a session, but the session isn't managed by the Ijent manager.
   */
  suspend fun createUnmanagedSession(scope: ParentOfIjentScopes, eelDescriptor: SshEelDescriptor): IjentSession

  /**
   * Returns the Eel API of the session obtained via `getOrCreateSession`.
   */
  suspend fun getOrCreate(eelDescriptor: SshEelDescriptor): EelApi =
    getOrCreateSession(eelDescriptor).getIjentInstance(eelDescriptor)

  /**
   * Returns true if there's already a running Eel API matching the given descriptor.
   */
  fun isInitialized(eelDescriptor: SshEelDescriptor): Boolean

  /**
   * Collection of descriptors known to the manager.
   */
  val knownDescriptors: Collection<SshEelDescriptor>

  /**
   * Every call fans out to all registered extensions, so the order of extensionList decides which
   * manager answers first.
   */
  companion object Default : IjentSshManager {
    val EP_NAME: ExtensionPointName<IjentSshManager> = ExtensionPointName.create("com.intellij.ijent.ssh.backend")

    // single() throws unless exactly one IjentOverSshJManager is registered. The registry is
    // re-read on every access.
    private val defaultInternalMgr: IjentSshManager
      get() = EP_NAME.extensionList.filterIsInstance<IjentOverSshJManager>().single()

    override suspend fun getOrCreateSession(eelDescriptor: SshEelDescriptor): IjentSession {
      // Prefer a manager that already has this descriptor initialized.
      for (internalMgr in EP_NAME.extensionList) {
        // The first manager that already runs this descriptor wins, so an existing session is
        // reused rather than duplicated.
        if (internalMgr.isInitialized(eelDescriptor)) {
          return internalMgr.getOrCreateSession(eelDescriptor)
        }
      }
      // If no manager has the descriptor running, the IjentOverSshJManager creates the session.
      return defaultInternalMgr.getOrCreateSession(eelDescriptor)
    }

    // Unmanaged sessions go only to the IjentOverSshJManager and are never looked up among other
    // managers.
    override suspend fun createUnmanagedSession(scope: ParentOfIjentScopes, eelDescriptor: SshEelDescriptor): IjentSession {
      return defaultInternalMgr.createUnmanagedSession(scope, eelDescriptor)
    }

    override fun isInitialized(eelDescriptor: SshEelDescriptor): Boolean =
      EP_NAME.extensionList.any { it.isInitialized(eelDescriptor) }

    // The LinkedHashSet drops descriptors reported by several managers and keeps first-seen order.
    // Descriptors are equal when their uhp is equal.
    override val knownDescriptors: Collection<SshEelDescriptor>
      get() =
        EP_NAME.extensionList.flatMapTo(LinkedHashSet(), IjentSshManager::knownDescriptors)
  }
}
