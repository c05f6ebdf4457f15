// Stand-in for the host's agent forwarding over SSHJ: one query to the agent, through jsch-agentproxy.
package com.intellij.ssh.impl.sshj

import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector
import java.io.DataInputStream
import java.io.DataOutputStream

/** Reads one length-prefixed message, and writes the agent's reply, length-prefixed. */
fun forwardOneQuery(agent: Connector, input: DataInputStream, output: DataOutputStream) {
  val request = ByteArray(input.readInt()).also(input::readFully)
  val reply = Buffer(request.size + 4).apply {
    putInt(request.size)
    putByte(request)
  }
  agent.query(reply)
  // The connector drops the reply's length; it is found by reading the reply through.
  when (reply.getByte()) {
    12 -> repeat(reply.getInt()) { reply.getString(); reply.getString() }
    14 -> reply.getString()
  }
  output.writeInt(reply.getOffSet())
  output.write(reply.buffer, 0, reply.getOffSet())
}
