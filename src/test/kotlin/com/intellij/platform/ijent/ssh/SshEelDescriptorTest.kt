/*
 * Checks UserHostPort parsing and printing. Also checks that the single registered
 * EelMachineResolver maps SSH descriptors to machines and back by internal name.
 */
package com.intellij.platform.ijent.ssh

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.provider.LocalEelDescriptor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SshEelDescriptorTest {
  @Test
  fun `parses and prints targets`() {
    assertEquals(UserHostPort("u", "h", 22), UserHostPort.parse("u@h:22"))
    assertEquals(UserHostPort(null, "h", null), UserHostPort.parse("h"))
    assertEquals(UserHostPort(null, "h", 22), UserHostPort.parse("h:22"))
    // The user may hold ':'. A port that is empty or not a number becomes null rather than an
    // error.
    assertEquals(UserHostPort("a:b", "h", 22), UserHostPort.parse("a:b@h:22"))
    assertEquals(UserHostPort("u", "h", null), UserHostPort.parse("u@h:"))
    assertEquals(UserHostPort("u", "h", null), UserHostPort.parse("u@h:x"))
    // The optional start and end indices bound the parsed range: "SSH " is skipped from index 4,
    // and "@x" lies past end 3.
    assertEquals(UserHostPort("u", "h", 22), UserHostPort.parse("SSH u@h:22", 4))
    assertEquals(UserHostPort(null, "h", 1), UserHostPort.parse("h:1@x", end = 3))
    assertEquals("a:b@h:22", UserHostPort.parse("a:b@h:22").toString())
    assertNotEquals(UserHostPort("u", "h", 22), UserHostPort("u", "h", 23))
  }

  @Test
  fun `resolves machines`() = runBlocking {
    val resolver = EelMachineResolver.EP_NAME.extensionList.single()
    val descriptor = SshEelDescriptor(EelOsFamily.Posix, UserHostPort.parse("u@h:22"))
    val machine = resolver.resolveEelMachine(descriptor)!!
    assertEquals(machine, resolver.resolveEelMachineByInternalName(machine.internalName))
    // A raw user@host:port string is not an internal name.
    assertNull(resolver.resolveEelMachineByInternalName("u@h:22"))
    assertNull(resolver.resolveEelMachine(LocalEelDescriptor))
    // Descriptors that differ only in OS family are equal.
    assertEquals(descriptor, SshEelDescriptor(EelOsFamily.Windows, descriptor.uhp))
    assertThrows<IllegalArgumentException> { runBlocking { machine.toEelApi(LocalEelDescriptor) } }
    // Makes the test function return Unit, as JUnit requires of test methods, rather than the
    // value of assertThrows.
    Unit
  }
}
