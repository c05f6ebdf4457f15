// Stand-in for the host's extension point of file-system backends that route local paths.
package com.intellij.platform.eel.nioFs.impl

import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.FileStore
import java.nio.file.FileSystem

interface MultiRoutingFileSystemBackend {
  fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem?
  fun getCustomRoots(): Collection<String>
  fun getCustomFileStores(localFS: FileSystem): Collection<FileStore>

  companion object {
    val EP_NAME: ExtensionPointName<MultiRoutingFileSystemBackend> = ExtensionPointName.create("com.intellij.multiRoutingFileSystemBackend")
  }
}
