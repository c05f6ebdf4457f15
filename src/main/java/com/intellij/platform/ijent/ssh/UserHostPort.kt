/*
 * Holds an SSH user, host and optional port, parses them from a range of a string such as
 * user@host:port, and prints them back in that form, leaving out null parts.
 */
package com.intellij.platform.ijent.ssh

import org.jetbrains.annotations.ApiStatus

/**
 * Defines the target server when a remote Eel is initiated.
 *
 * @property user SSH user's name, or null.
 *
 * @property host SSH server's host.
 *
 * @property port An optional port number.
 */
@ApiStatus.Internal
class UserHostPort(val user: String?, val host: String, val port: Int?) {
  companion object {
    @JvmField
    internal val defaultSshUser: String? = System.getProperty("user.name")

    internal const val defaultSshPort: Int = 22

    @JvmStatic
    fun parse(raw: String, start: Int = 0, end: Int = raw.length, userHostDelimiter: Char = '@', hostPortDelimiter: Char = ':'): UserHostPort {
      val atPos = raw.indexOf(userHostDelimiter, startIndex = start, endIndex = end)
      // The colon is searched for only after the '@', so a colon in the user part is not read as a
      // port separator; with no '@', atPos + 1 is 0 and coerceAtLeast moves the search to start.
      // For "bob@h:22", atPos is 3 and colonPos is 5, giving bob, h and 22.
      val colonPos = raw.indexOf(hostPortDelimiter, startIndex = (atPos + 1).coerceAtLeast(start), endIndex = end)
      return when {
        // A port that is not a valid Int, as in "h:x", becomes null instead of failing.
        atPos != -1 && colonPos != -1 -> UserHostPort(raw.substring(start, atPos), raw.substring(atPos + 1, colonPos), raw.substring(colonPos + 1, end).toIntOrNull())
        atPos != -1 -> UserHostPort(raw.substring(start, atPos), raw.substring(atPos + 1, end), null)
        colonPos != -1 -> UserHostPort(null, raw.substring(start, colonPos), raw.substring(colonPos + 1, end).toIntOrNull())
        else -> UserHostPort(null, raw.substring(start, end), null)
      }
    }
  }

  override fun toString(): String = buildString {
    if (user != null) {
      append(user)
      append('@')
    }
    append(host)
    if (port != null) {
      append(':')
      append(port.toString())
    }
  }

  override fun equals(other: Any?): Boolean =
    other is UserHostPort && user == other.user && host == other.host && port == other.port

  override fun hashCode(): Int {
    var result = user?.hashCode() ?: 0
    result = 31 * result + host.hashCode()
    // A null port hashes like port 0; equals still tells them apart.
    result = 31 * result + (port ?: 0)
    return result
  }
}

/**
 * Unlike String.indexOf, this search also stops before endIndex and returns -1 when the char is
 * absent from the range.
 */
private fun String.indexOf(char: Char, startIndex: Int, endIndex: Int): Int =
  (startIndex until endIndex).firstOrNull { this[it] == char } ?: -1
