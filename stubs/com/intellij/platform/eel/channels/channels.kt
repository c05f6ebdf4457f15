// Stand-in for the host's Eel byte channels.
package com.intellij.platform.eel.channels

import java.nio.ByteBuffer

interface EelReceiveChannel {
  /** The count of bytes read into dst, or -1 at the end of the input. */
  suspend fun receive(dst: ByteBuffer): Int
}

interface EelSendChannel {
  suspend fun send(src: ByteBuffer)
  suspend fun close()
}
