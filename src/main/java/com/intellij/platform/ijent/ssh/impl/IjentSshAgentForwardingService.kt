package com.intellij.platform.ijent.ssh.impl

import com.intellij.util.io.DataOutputStream
import com.jcraft.jsch.agentproxy.Connector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val SSH_REQUEST_IDENTITIES_MESSAGE_TYPE: Byte = 11
private const val SSH_SIGN_REQUEST_MESSAGE_TYPE: Byte = 13

/**
 * Reply type for an agent request that could not be performed.
 */
private const val SSH_ERROR_MESSAGE_TYPE: Int = 5

/**
 * Maximum accepted length of an agent message.
 */
private const val SSH_MAX_MESSAGE_LENGTH = 256_000

internal suspend fun IjentSshAgentForwardingService.handleSingleQueryBody(
  message: ByteArray,
  outputStream: DataOutputStream,
  sshAgent: Connector,
): Unit = withContext(Dispatchers.IO) {
  // The type byte at index 0 is read next, so an empty message fails here with
  // IllegalStateException.
  check(message.isNotEmpty()) { "Invalid agent request: empty request message" }
  when (message[0]) {
    SSH_REQUEST_IDENTITIES_MESSAGE_TYPE -> requestIdentities(outputStream, sshAgent)
    SSH_SIGN_REQUEST_MESSAGE_TYPE -> signRequest(message, outputStream, sshAgent)
    else -> {
      // Only types other than identity and sign requests are length-checked here. They are then
      // forwarded verbatim as one buffer.
      check(message.size <= SSH_MAX_MESSAGE_LENGTH) { "Invalid agent request: message too long" }
      writeMessage(outputStream, SshBuffer { this.putBytes(message) })
    }
  }
}
