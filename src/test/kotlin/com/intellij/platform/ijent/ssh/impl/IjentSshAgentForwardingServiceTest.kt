/*
 * Tests the single registered housekeeping service, an IjentSshAgentForwardingService. The socket
 * it exports as SSH_AUTH_SOCK must list keys and sign as the real agent does. The test also
 * checks, byte for byte, how it answers disabled forwarding, SSH descriptors and empty or unknown
 * requests.
 */
package com.intellij.platform.ijent.ssh.impl

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.impl.base.EelEnvironmentHousekeepingService
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.ijent.ssh.SshEelDescriptor
import com.intellij.platform.ijent.ssh.UserHostPort
import com.intellij.ssh.SshConnectionService
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

// Runs under ssh-agent, as the README's test command does.
class IjentSshAgentForwardingServiceTest {
  private val service = EelEnvironmentHousekeepingService.EP_NAME.extensionList.single() as IjentSshAgentForwardingService

  /**
   * Runs a command with stderr merged into the output and fails the test on a nonzero exit,
   * showing that output. authSock points the child process at the given socket in place of the
   * agent's own.
   */
  private fun run(vararg command: String, authSock: String? = null): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true)
      .apply { authSock?.let { environment()["SSH_AUTH_SOCK"] = it } }.start()
    val output = process.inputReader().readText()
    assertEquals(0, process.waitFor(), output)
    return output
  }

  @Test
  fun `forwards the ssh-agent`(@TempDir dir: Path) = runBlocking {
    val key = dir.resolve("id_rsa")
    // The key has no passphrase, so ssh-add adds it without a prompt.
    run("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", "$key")
    run("ssh-add", "$key")
    val scope = CoroutineScope(Dispatchers.IO)
    val socket = service.prepareEnvironment(LocalEelDescriptor, scope).getValue("SSH_AUTH_SOCK")
    // A .pub line holds the type, the base64 key and a comment; the key field is what ssh-add -L
    // prints.
    val publicKey = Files.readString(Path.of("$key.pub")).split(' ')[1]
    // Runs twice, so the socket must serve a second connection after the first.
    repeat(2) { assertTrue(publicKey in run("ssh-add", "-L", authSock = socket)) }
    // ssh-keygen signs through the agent: a sign request, answered with a sign response.
    run("ssh-keygen", "-Y", "sign", "-f", "$key.pub", "-n", "file", "$key.pub", authSock = socket)
    assertTrue(Files.exists(Path.of("$key.pub.sig")))
    scope.cancel()
  }

  @Test
  fun `answers rejected and unknown requests`() = runBlocking {
    // The Registry flag is this system property; with it set, nothing is exported.
    System.setProperty("ijent.ssh.forwarding.disabled", "true")
    assertEquals(emptyMap<String, String>(), service.prepareEnvironment(LocalEelDescriptor, this))
    System.clearProperty("ijent.ssh.forwarding.disabled")
    assertEquals(emptyMap<String, String>(), service.prepareEnvironment(SshEelDescriptor(EelOsFamily.Posix, UserHostPort.parse("u@h")), this))

    val agent = SshConnectionService.getInstance().agentProxyConnectorFactory.get()!!.first
    val reply = ByteArrayOutputStream()
    // An empty body has no request type, so it is rejected with an exception rather than answered.
    assertThrows<IllegalStateException> { runBlocking { service.handleSingleQueryBody(ByteArray(0), DataOutputStream(reply), agent) } }
    // A request type the service does not handle gets a reply: DataOutputStream's four-byte
    // big-endian length of 1, then the single byte 5.
    service.handleSingleQueryBody(byteArrayOf(99, 1), DataOutputStream(reply), agent)
    assertArrayEquals(byteArrayOf(0, 0, 0, 1, 5), reply.toByteArray())
    reply.reset()
    // handleSingleQuery takes the stream first. Given the same type byte, it writes the same
    // reply.
    service.handleSingleQuery(DataOutputStream(reply), byteArrayOf(99), agent)
    assertArrayEquals(byteArrayOf(0, 0, 0, 1, 5), reply.toByteArray())
  }
}
