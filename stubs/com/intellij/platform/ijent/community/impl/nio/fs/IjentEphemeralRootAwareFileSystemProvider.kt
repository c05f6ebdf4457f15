// Stand-in for the host's provider of an IJent file system under a local root: hands on to the IJent provider.
package com.intellij.platform.ijent.community.impl.nio.fs

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.ijent.community.impl.nio.IjentNioFileSystemProvider
import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.Path
import java.nio.file.spi.FileSystemProvider

class IjentEphemeralRootAwareFileSystemProvider(
  root: Path,
  private val ijentFsProvider: IjentNioFileSystemProvider,
  originalFsProvider: FileSystemProvider,
  isThreadSafeRoot: Boolean,
  descriptor: EelDescriptor,
) {
  fun getFileSystem(uri: URI): FileSystem = ijentFsProvider.getFileSystem(uri)
}
