package com.intellij.platform.ijent.ssh.impl

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.nioFs.impl.MultiRoutingFileSystemBackend
import com.intellij.platform.eel.provider.utils.WindowsPathUtils
import com.intellij.platform.ijent.community.impl.ijentFailSafeFileSystemApi
import com.intellij.platform.ijent.community.impl.nio.IjentNioFileSystemProvider
import com.intellij.platform.ijent.community.impl.nio.fs.IjentEphemeralRootAwareFileSystemProvider
import com.intellij.platform.ijent.ssh.IjentSshManager
import com.intellij.platform.ijent.ssh.UserHostPort
import com.intellij.util.containers.ContainerUtil
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope

@Suppress("UnstableApiUsage")
class SshEelMrfsBackend(private val coroutineScope: CoroutineScope): MultiRoutingFileSystemBackend {
  /**
   * Weak-keyed concurrent maps, so an entry can go once its uhp key is no longer referenced
   * elsewhere.
   */
  private val providersCache: ConcurrentMap<UserHostPort, FileSystem> = ContainerUtil.createConcurrentWeakMap()
  private val seenUncRoots: ConcurrentMap<UserHostPort, MutableSet<String>> = ContainerUtil.createConcurrentWeakMap()

  override fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem? {
    // Paths from which no SSH descriptor can be extracted give null.
    val descriptor = SshEelMrfsUtils.extractDescriptorFromPath(sanitizedPath) ?: return null
    val uhp = descriptor.uhp
    if (uhp.user?.contains('/') == true || '/' in uhp.host || '\\' in (uhp.user ?: "") || '\\' in uhp.host) {
      TODO("$uhp")
    }
    when (descriptor.osFamily) {
      EelOsFamily.Posix -> Unit
      EelOsFamily.Windows -> {
        // Only paths that carry a UNC root are recorded; the set for each uhp ignores duplicates
        // and allows concurrent adds.
        WindowsPathUtils.extractUncRoot(SshEelMrfsUtils.getRootPath(descriptor), sanitizedPath)?.let {
          seenUncRoots.computeIfAbsent(uhp) { ConcurrentHashMap.newKeySet() }.add(it)
        }
      }
    }

    // Built once per uhp; later calls for the same uhp return the cached file system even if
    // localFS differs.
    return providersCache.computeIfAbsent(uhp) {
      val ijentUri = URI("ijent", "ssh", "/$uhp", null, null)

      val ijentFs = ijentFailSafeFileSystemApi(coroutineScope, descriptor) {
        IjentSshManager.isInitialized(descriptor)
      }
      val ijentFsProvider = IjentNioFileSystemProvider.getInstance()
      // The file system registered here is later found through getFileSystem with the same URI,
      // both below and in getCustomFileStores.
      ijentFsProvider.newFileSystem(ijentUri, IjentNioFileSystemProvider.newFileSystemMap(ijentFs))

      IjentEphemeralRootAwareFileSystemProvider(Path.of(SshEelMrfsUtils.getRootPath(descriptor)),
                                                ijentFsProvider,
                                                localFS.provider(),
                                                isThreadSafeRoot = false,
                                                descriptor)
        .getFileSystem(ijentUri)
    }
  }

  override fun getCustomRoots(): Collection<String> =
    IjentSshManager.knownDescriptors.flatMap {
      val root = SshEelMrfsUtils.getRootPath(it)
      when (it.osFamily) {
        EelOsFamily.Posix -> listOf(root)
        // Windows targets list their per-drive roots plus any UNC roots compute has seen for that
        // uhp so far, which is none before the first such path.
        EelOsFamily.Windows -> WindowsPathUtils.expandPerDriveRoots(root) + seenUncRoots[it.uhp].orEmpty()
      }
    }

  override fun getCustomFileStores(localFS: FileSystem): Collection<FileStore> =
    hashSetOf<FileStore>().also { result ->
      for (descriptor in IjentSshManager.knownDescriptors) {
        val fs = IjentNioFileSystemProvider.getInstance().getFileSystem(URI("ijent", "ssh", "/${descriptor.uhp}", null, null))
        // Each root directory's file store is collected; the set removes duplicates.
        result.addAll(fs.rootDirectories.map(fs.provider()::getFileStore))
      }
    }

  companion object {
    init {
      // Touches SshEelMrfsUtils when the backend class is initialized
      SshEelMrfsUtils
    }
  }
}
