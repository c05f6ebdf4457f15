// Stand-in for the host's IJent NIO provider. No IJent agent runs here: the file system that it
// registers for a target is this machine's default one.
package com.intellij.platform.ijent.community.impl.nio

import com.intellij.platform.ijent.community.impl.IjentFileSystemApi
import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.FileSystemNotFoundException
import java.nio.file.FileSystems
import java.util.concurrent.ConcurrentHashMap

class IjentNioFileSystemProvider private constructor() {
  private val fileSystems = ConcurrentHashMap<URI, FileSystem>()

  fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem {
    val fileSystem = FileSystems.getDefault()
    if (fileSystems.putIfAbsent(uri, fileSystem) != null) throw FileSystemAlreadyExistsException(uri.toString())
    return fileSystem
  }

  fun getFileSystem(uri: URI): FileSystem = fileSystems[uri] ?: throw FileSystemNotFoundException(uri.toString())

  companion object {
    private val instance = IjentNioFileSystemProvider()

    @JvmStatic
    fun getInstance(): IjentNioFileSystemProvider = instance

    @JvmStatic
    fun newFileSystemMap(ijentFs: IjentFileSystemApi): Map<String, *> = mapOf("ijentFs" to ijentFs)
  }
}
