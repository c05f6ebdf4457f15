// Stand-in for the host's SSH exec channel, over an SSHJ command.
package com.intellij.ssh.channels

import java.io.InputStream
import java.io.OutputStream
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.Session

class ExecChannel(private val client: SSHClient, private val command: Session.Command) {
  val outputStream: OutputStream get() = command.outputStream
  val inputStream: InputStream get() = command.inputStream
  val errorStream: InputStream get() = command.errorStream
  val isConnected: Boolean get() = client.isConnected

  /** The exit code, or -1 when none came. */
  fun waitFor(): Int {
    runCatching { command.join() }
    return command.exitStatus ?: -1
  }

  fun terminate(force: Boolean) {
    client.disconnect()
  }
}
