/*
 * Forwards SSH agent requests from an ijent environment to the local agent. prepareEnvironment
 * opens a Unix socket on the remote side and returns its path as SSH_AUTH_SOCK, while a launched
 * loop accepts connections on that path one after another. Each connection is served by
 * runIjentConnection, which reads length-prefixed messages, passes each to handleSingleQueryBody
 * and writes one reply per message. Identity and sign requests are rebuilt field by field with
 * SshBuffer and sent through queryAgent to the local Connector; every other message type, and
 * every query that fails or throws, is answered with a failure message.
 */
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
import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.nio.ByteBuffer

class IjentSshAgentForwardingService : EelEnvironmentHousekeepingService {
  override suspend fun prepareEnvironment(descriptor: EelDescriptor, coroutineScope: CoroutineScope): Map<String, String> {
    // Forwarding is skipped, with no environment variables added, when the registry flag is set or
    // the descriptor is not an EelDescriptorWithSshForwardingEnabled.
    if (Registry.`is`("ijent.ssh.forwarding.disabled") || descriptor !is EelDescriptorWithSshForwardingEnabled) {
      return emptyMap()
    }

    // With no local agent connector available, nothing is listened on and the environment is left
    // unchanged.
    val (sshAgent, sshAgentLabel) = SshConnectionService.getInstance().agentProxyConnectorFactory.get() ?: return emptyMap()
    logger.info("Confirming ijent SSH agent forwarding for $sshAgentLabel")

    val eelApi = descriptor.toEelApi()
    // The first listen picks a fresh socket path with the ijent- prefix and .sock suffix; later
    // listens reuse that path.
    val (socketPath, tx, rx) = eelApi.tunnels.listenOnUnixSocket()
      .prefix("ijent-")
      .suffix(".sock")
      .eelIt()

    // Launched in the given scope rather than in the caller's coroutine context;
    // keeps accepting new connections on the same socket path while active.
    coroutineScope.launch {
      // initiateConnection returns only once its connection has received bytes or ended, so the
      // next listen on socketPath is issued only after that.
      initiateConnection(tx, rx, sshAgent, coroutineScope)
      while (isActive) {
        val (_, tx, rx) = eelApi.tunnels.listenOnUnixSocket(socketPath)
        initiateConnection(tx, rx, sshAgent, coroutineScope)
      }
    }

    // The path is returned before any client connects; serving happens in the launched coroutine.
    return mapOf("SSH_AUTH_SOCK" to socketPath.toString())
  }

  private suspend fun initiateConnection(
    tx: EelSendChannel, rx: EelReceiveChannel, sshAgent: Connector, coroutineScope: CoroutineScope,
  ) {
    // Completed by runIjentConnection on the first received bytes or when the connection ends,
    // whichever comes first.
    val connectionGainedTraction = CompletableDeferred<Unit>()
    coroutineScope.launch {
      runIjentConnection(rx, tx, connectionGainedTraction, this@IjentSshAgentForwardingService, sshAgent)
    }
    connectionGainedTraction.await()
  }

  /**
   * Runs through computeDetached. The message is reframed with its own length as a uint32 prefix
   * and handed to forwardOneQuery as an input stream, and unknown types get sendErrorResponse
   * instead. Example: a 1-byte identities request becomes 00 00 00 01 0B.
   */
  internal suspend fun handleSingleQuery(
    outputStream: DataOutputStream,
    message: ByteArray,
    sshAgent: Connector,
  ) {
    computeDetached {
      when (message[0]) {
        SSH_REQUEST_IDENTITIES_MESSAGE_TYPE, SSH_SIGN_REQUEST_MESSAGE_TYPE -> {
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
   * Writes a complete framed reply, a length of 1 followed by the single failure type byte, the
   * same framing writeMessage produces.
   */
  internal fun sendErrorResponse(outputStream: DataOutputStream) {
    outputStream.writeInt(1) // Size of a message
    outputStream.writeByte(SSH_ERROR_MESSAGE_TYPE) // Failure Response
  }

  companion object {
    private val logger = thisLogger()
  }
}

/**
 * Request types accepted from the remote side; each is rebuilt before it reaches the local agent.
 */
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

/**
 * Dispatches one request on the IO dispatcher. Any exception thrown here, including the checks, is
 * turned into a failure reply by runIjentConnection, which also discards output already written.
 */
internal suspend fun IjentSshAgentForwardingService.handleSingleQueryBody(
  message: ByteArray,
  outputStream: DataOutputStream,
  sshAgent: Connector,
): Unit = withContext(Dispatchers.IO) {
  // A zero-length message, e.g. one sent with a length prefix of 00 00 00 00, fails here rather
  // than on message[0].
  check(message.isNotEmpty()) { "Invalid agent request: empty request message" }
  when (message[0]) {
    SSH_REQUEST_IDENTITIES_MESSAGE_TYPE -> requestIdentities(outputStream, sshAgent)
    SSH_SIGN_REQUEST_MESSAGE_TYPE -> signRequest(message, outputStream, sshAgent)
    else -> {
      // Only types other than identity and sign requests are length-checked here. They are then
      // answered with a failure response.
      check(message.size <= SSH_MAX_MESSAGE_LENGTH) { "Invalid agent request: message too long" }
      sendErrorResponse(outputStream)
    }
  }
}

/**
 * Reply types the agent must return for the identities and sign requests respectively; any other
 * type counts as failure in queryAgent.
 */
private const val SSH_IDENTITIES_ANSWER_MESSAGE_TYPE: Int = 12
private const val SSH_SIGN_RESPONSE_MESSAGE_TYPE: Int = 14

/**
 * Serves one connection: answers each agent message read from rx on tx, until the input ends.
 */
internal suspend fun runIjentConnection(
  rx: EelReceiveChannel,
  tx: EelSendChannel,
  connectionGainedTraction: CompletableDeferred<Unit>,
  service: IjentSshAgentForwardingService,
  sshAgent: Connector,
) {
  try {
    while (true) {
      // The prefix is read big-endian, ByteBuffer's default, so 00 00 01 00 means 256 bytes. End
      // of input at either read ends the loop normally.
      val length = rx.receiveFully(4, connectionGainedTraction)?.getInt() ?: break
      val message = rx.receiveFully(length, connectionGainedTraction)?.array() ?: break
      val reply = ByteArrayOutputStream()
      try {
        // Each reply is built in memory first, so a failure midway can be replaced wholly by a
        // failure message before anything is sent.
        service.handleSingleQueryBody(message, DataOutputStream(reply), sshAgent)
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of answering with an error.
        throw e
      }
      catch (e: Exception) {
        reply.reset()
        service.sendErrorResponse(DataOutputStream(reply))
      }
      // Exactly one reply is sent per request, in request order.
      tx.send(ByteBuffer.wrap(reply.toByteArray()))
    }
  }
  finally {
    // Completing here releases initiateConnection even when no byte ever arrived; completing an
    // already completed deferred has no effect.
    connectionGainedTraction.complete(Unit)
    tx.close()
  }
}

// Exactly size bytes, or null when the input ends first.
private suspend fun EelReceiveChannel.receiveFully(size: Int, connectionGainedTraction: CompletableDeferred<Unit>): ByteBuffer? {
  // A size of 0 returns an empty buffer at once without reading.
  val buffer = ByteBuffer.allocate(size)
  while (buffer.hasRemaining()) {
    // A negative count marks end of input; bytes already read into the buffer are dropped.
    if (receive(buffer) < 0) return null
    // Marks the connection as active after the first successful read.
    connectionGainedTraction.complete(Unit)
  }
  // flip sets the limit to the bytes read and the position to 0, so getInt and array see the data
  // from its start.
  return buffer.flip()
}

/**
 * The body of an SSH agent message, in the SSH wire format.
 */
internal class SshBuffer(build: SshBuffer.() -> Unit) : ByteArrayOutputStream() {
  /**
   * Writes go straight into this stream, so toByteArray returns everything the put calls wrote.
   */
  private val data = java.io.DataOutputStream(this)

  /**
   * The builder runs after data is initialized because the property is declared above this block;
   * with init placed first, the put functions would hit a null field.
   */
  init {
    build()
  }

  fun putBytes(value: ByteArray) = data.write(value)
  fun putByte(value: Int) = data.writeByte(value)
  fun putInt(value: Int) = data.writeInt(value)

  /**
   * An SSH string is a uint32 length followed by the raw bytes, e.g. three bytes become 00 00 00
   * 03 and then those bytes.
   */
  fun putString(value: ByteArray) {
    putInt(value.size)
    putBytes(value)
  }
}

// One agent message: its uint32 length, then its body.
internal fun writeMessage(outputStream: DataOutputStream, buffer: SshBuffer) {
  val body = buffer.toByteArray()
  outputStream.writeInt(body.size)
  outputStream.write(body)
}

/**
 * The request body is the single type byte; the reply's key count and each key blob with its
 * comment are copied field by field into the answer.
 */
internal fun requestIdentities(outputStream: DataOutputStream, sshAgent: Connector) =
  queryAgent(outputStream, sshAgent, SshBuffer { putByte(SSH_REQUEST_IDENTITIES_MESSAGE_TYPE.toInt()) }, SSH_IDENTITIES_ANSWER_MESSAGE_TYPE) { reply ->
    val count = reply.getInt()
    putInt(count)
    repeat(count) {
      putString(reply.getString()) // key blob
      putString(reply.getString()) // comment
    }
  }

// The agent gets the request's key blob, data and flags.
internal fun signRequest(message: ByteArray, outputStream: DataOutputStream, sshAgent: Connector) {
  // The Buffer is moved past the type byte before its fields are read.
  val request = Buffer(message).apply { getByte() }
  val agentRequest = SshBuffer {
    putByte(SSH_SIGN_REQUEST_MESSAGE_TYPE.toInt())
    putString(request.getString())
    putString(request.getString())
    // Bytes after the flags in the request are not copied.
    putInt(request.getInt())
  }
  // Only the signature string from the agent's reply is passed back.
  queryAgent(outputStream, sshAgent, agentRequest, SSH_SIGN_RESPONSE_MESSAGE_TYPE) { reply -> putString(reply.getString()) }
}

// Writes the agent's reply of replyType, rebuilt by answer past its type, else an error message.
private fun queryAgent(
  outputStream: DataOutputStream, sshAgent: Connector, request: SshBuffer, replyType: Int, answer: SshBuffer.(reply: Buffer) -> Unit,
) {
  val body = request.toByteArray()
  // Sized for the uint32 length plus the body, e.g. 5 bytes for the 1-byte identities request.
  val reply = Buffer(body.size + 4).apply {
    putInt(body.size)
    putByte(body)
  }
  val answered = try {
    // The same Buffer is read afterwards as the agent's reply, starting with its type byte.
    sshAgent.query(reply)
    reply.getByte() == replyType
  }
  catch (e: AgentProxyException) {
    // Agent errors become a failure reply instead of propagating.
    false
  }
  // The reply is framed with its length whether the agent answered or not.
  writeMessage(outputStream, SshBuffer {
    if (answered) {
      putByte(replyType)
      answer(reply)
    }
    else {
      putByte(SSH_ERROR_MESSAGE_TYPE)
    }
  })
}
