package com.intellij.platform.ijent.ssh.impl

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelDescriptorWithSshForwardingEnabled
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.eel.impl.base.EelEnvironmentHousekeepingService
import com.intellij.platform.eel.listenOnUnixSocket
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.impl.sshj.forwardOneQuery
import com.intellij.util.io.DataOutputStream
import com.intellij.util.io.computeDetached
import com.jcraft.jsch.agentproxy.Connector
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.DataInputStream

class IjentSshAgentForwardingService : EelEnvironmentHousekeepingService {
  override suspend fun prepareEnvironment(descriptor: EelDescriptor, coroutineScope: CoroutineScope): Map<String, String> {
    if (Registry.`is`("ijent.ssh.forwarding.disabled") || descriptor !is EelDescriptorWithSshForwardingEnabled) {
      return emptyMap()
    }

    // When no agent connector is available, no socket is created and no variables are exported.
    val (sshAgent, sshAgentLabel) = SshConnectionService.getInstance().agentProxyConnectorFactory.get() ?: return emptyMap()
    logger.info("Confirming ijent SSH agent forwarding for $sshAgentLabel")

    val eelApi = descriptor.toEelApi()
    val (socketPath, tx, rx) = eelApi.tunnels.listenOnUnixSocket()
      .prefix("ijent-")
      .suffix(".sock")
      .eelIt()

    // Launched in the given scope rather than in the caller's coroutine context;
    // keeps accepting new connections on the same socket path while active.
    coroutineScope.launch {
      initiateConnection(tx, rx, sshAgent, coroutineScope)
      while (isActive) {
        // Listens again on the same path, so the exported SSH_AUTH_SOCK stays valid for later
        // clients.
        val (_, tx, rx) = eelApi.tunnels.listenOnUnixSocket(socketPath)
        initiateConnection(tx, rx, sshAgent, coroutineScope)
      }
    }

    return mapOf("SSH_AUTH_SOCK" to socketPath.toString())
  }

  private suspend fun initiateConnection(
    tx: EelSendChannel, rx: EelReceiveChannel, sshAgent: Connector, coroutineScope: CoroutineScope,
  ) {
    val connectionGainedTraction = CompletableDeferred<Unit>()
    coroutineScope.launch {
      runIjentConnection(rx, tx, connectionGainedTraction, this@IjentSshAgentForwardingService, sshAgent)
    }
    // Returns only once runIjentConnection completes connectionGainedTraction, so the accept loop
    // does not listen on the socket path again before this connection has started.
    connectionGainedTraction.await()
  }

  internal suspend fun handleSingleQuery(
    outputStream: DataOutputStream,
    message: ByteArray,
    sshAgent: Connector,
  ) {
    computeDetached {
      // An empty message throws here, because the type byte is read before anything else.
      when (message[0]) {
        // SSH_AGENTC_REQUEST_IDENTITIES, SSH_AGENTC_SIGN_REQUEST
        11.toByte(), 13.toByte() -> {
          ByteArrayOutputStream().use { byteOutputStream ->
            DataOutputStream(byteOutputStream).use { repackageMessage ->
              repackageMessage.writeInt(message.size)
              repackageMessage.write(message)
              forwardOneQuery(sshAgent, DataInputStream(byteOutputStream.toByteArray().inputStream()), outputStream)
            }
          }
        }
        else -> {
          logger.debug("Ijent ssh forwarding - unrecognized message type: ${message[0]}")
          sendErrorResponse(outputStream)
        }
      }
    }
  }

  /**
   * The result on the wire is 00 00 00 01 05: a one-byte body holding only the failure type.
   */
  internal fun sendErrorResponse(outputStream: DataOutputStream) {
    outputStream.writeInt(1) // Size of a message
    outputStream.writeByte(5) // Failure Response
  }

  companion object {
    private val logger = thisLogger()
  }
}
