// Stand-in for the host's SSH layer, over SSHJ. It signs in with the user's key files under ~/.ssh (the
// user.home setting) and takes the server's host key WITHOUT a known_hosts check. Its ssh-agent
// connector is jsch-agentproxy's, over Java's unix-domain sockets.
package com.intellij.ssh

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.ssh.channels.ExecChannel
import com.jcraft.jsch.agentproxy.Connector
import com.jcraft.jsch.agentproxy.USocketFactory
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.util.function.Supplier
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.transport.verification.PromiscuousVerifier

class SshConnectionService {
  val agentProxyConnectorFactory: Supplier<Pair<Connector, String>?> = Supplier {
    System.getenv("SSH_AUTH_SOCK")?.let { SSHAgentConnector(UnixSocketFactory) to "ssh-agent at $it" }
  }

  fun execCommand(host: String, port: Int, user: String, command: String): ExecChannel {
    val client = SSHClient()
    client.addHostKeyVerifier(PromiscuousVerifier())
    client.connect(host, port)
    client.authPublickey(user)
    return ExecChannel(client, client.startSession().exec(command))
  }

  companion object {
    @JvmStatic
    fun getInstance(): SshConnectionService = ApplicationManager.getApplication().service()
  }
}

private object UnixSocketFactory : USocketFactory {
  override fun open(path: String): USocketFactory.Socket {
    val channel = SocketChannel.open(UnixDomainSocketAddress.of(path))
    val input = Channels.newInputStream(channel)
    val output = Channels.newOutputStream(channel)
    return object : USocketFactory.Socket() {
      override fun readFull(buf: ByteArray, s: Int, len: Int): Int = input.readNBytes(buf, s, len)
      override fun write(buf: ByteArray, s: Int, len: Int) = output.write(buf, s, len)
      override fun close() = channel.close()
    }
  }
}
