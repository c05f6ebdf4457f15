// Stand-in for the host's Eel types. Its Eel API works on this machine: its tunnels are unix sockets here.
package com.intellij.platform.eel

import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface EelDescriptor {
  val osFamily: EelOsFamily
  val name: String
}

interface EelPathBoundDescriptor {
  val rootPath: Path
}

interface EelDescriptorWithIsolatedWorkspace

interface EelDescriptorWithoutNativeFileChooserSupport

interface EelDescriptorWithSshForwardingEnabled : EelDescriptor

enum class EelOsFamily { Posix, Windows }

interface EelMachine {
  val internalName: String
  suspend fun toEelApi(descriptor: EelDescriptor): EelApi
  fun ownsDescriptor(descriptor: EelDescriptor): Boolean
}

class EelApi(val platform: String) {
  val tunnels: EelTunnelsApi = EelTunnelsApi
}

class SafeDeferred<T>(private val deferred: Deferred<T>) {
  val isCompleted: Boolean get() = deferred.isCompleted
  suspend fun await(): T = deferred.await()
}

object EelTunnelsApi {
  internal val listening = ConcurrentHashMap<Path, ServerSocketChannel>()
}

data class EelUnixSocketConnection(val unixSocketPath: Path, val tx: EelSendChannel, val rx: EelReceiveChannel)

class EelUnixSocketListenBuilder {
  private var prefix = ""
  private var suffix = ""

  fun prefix(prefix: String) = apply { this.prefix = prefix }
  fun suffix(suffix: String) = apply { this.suffix = suffix }

  suspend fun eelIt(): EelUnixSocketConnection = withContext(Dispatchers.IO) {
    val path = Files.createTempFile(prefix, suffix).also(Files::delete)
    EelTunnelsApi.listening[path] = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
    EelTunnelsApi.listenOnUnixSocket(path)
  }
}

fun EelTunnelsApi.listenOnUnixSocket(): EelUnixSocketListenBuilder = EelUnixSocketListenBuilder()

/** The next connection on the listening path, accepted when its tx or rx is first used. */
fun EelTunnelsApi.listenOnUnixSocket(path: Path): EelUnixSocketConnection {
  val connection = UnixSocketChannels(lazy { listening.getValue(path).accept() })
  return EelUnixSocketConnection(path, connection, connection)
}

private class UnixSocketChannels(private val socket: Lazy<SocketChannel>) : EelSendChannel, EelReceiveChannel {
  override suspend fun receive(dst: ByteBuffer): Int = withContext(Dispatchers.IO) { socket.value.read(dst) }

  override suspend fun send(src: ByteBuffer) = withContext(Dispatchers.IO) {
    while (src.hasRemaining()) socket.value.write(src)
  }

  override suspend fun close() = withContext(Dispatchers.IO) { socket.value.close() }
}
