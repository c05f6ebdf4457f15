package com.intellij.platform.ijent.ssh.impl

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.nioFs.impl.MultiRoutingFileSystemBackend
import com.intellij.platform.eel.provider.EelEnvironmentInitializer
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.utils.WindowsPathUtils
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.ssh.IjentSshManager
import com.intellij.platform.ijent.ssh.SshEelDescriptor
import com.intellij.platform.ijent.ssh.SshEelMachine
import com.intellij.platform.ijent.ssh.UserHostPort
import com.intellij.platform.ijent.ssh.impl.ijentOverSshJ.ExecChannelDeployingStrategy
import com.intellij.ssh.SshConnectionService
import java.io.IOException
import java.net.ServerSocket
import java.nio.file.FileSystems
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SshTargetTest {
  companion object {
    /**
     * descriptor() reads server.port, so it is only called after startServer has started the
     * server.
     */
    private val server = SshServer.setUpDefaultServer()

    @JvmStatic
    @BeforeAll
    fun startServer() {
      // A fresh home holding an empty .ssh directory; parent gives the home directory itself.
      val home = Files.createDirectories(Files.createTempDirectory("home").resolve(".ssh")).parent
      // A client key with no passphrase, in place before user.home is pointed at this home.
      ProcessBuilder("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", "$home/.ssh/id_ecdsa").inheritIO().start().waitFor()
      System.setProperty("user.home", home.toString())
      server.host = "127.0.0.1"
      server.keyPairProvider = SimpleGeneratorHostKeyProvider()
      // Any public key is accepted, so user names serve only to keep descriptors distinct across
      // tests that share the manager's cache.
      server.publickeyAuthenticator = AcceptAllPublickeyAuthenticator.INSTANCE
      // Commands run as local processes, so the sessions' /bin/sh runs on this machine.
      server.commandFactory = ProcessShellCommandFactory.INSTANCE
      server.start()
    }

    @JvmStatic
    @AfterAll
    fun stopServer() = server.stop()

    fun descriptor(user: String, osFamily: EelOsFamily = EelOsFamily.Posix) =
      SshEelDescriptor(osFamily, UserHostPort(user, "127.0.0.1", server.port))
  }

  private val localFs = FileSystems.getDefault()
  private val backend = MultiRoutingFileSystemBackend.EP_NAME.extensionList.single()

  @Test
  fun `opens and reuses sessions`() = runBlocking {
    val descriptor = descriptor("sessions")
    // No other test uses this user name, so no cached session exists yet.
    assertFalse(IjentSshManager.isInitialized(descriptor))
    // Initializing opens and caches the session, as the following checks show.
    val machine = EelEnvironmentInitializer.EP_NAME.extensionList.firstNotNullOf { it.tryInitialize(descriptor) }
    assertEquals(SshEelMachine(descriptor.uhp), machine)
    assertTrue(IjentSshManager.isInitialized(descriptor))
    assertTrue(descriptor in IjentSshManager.knownDescriptors)
    val session = IjentSshManager.getOrCreateSession(descriptor)
    assertSame(session, IjentSshManager.getOrCreateSession(descriptor))
    // The shell runs locally, so the remote platform must match this machine's uname -sm.
    val uname = ProcessBuilder("uname", "-sm").start().inputReader().readLine()
    assertEquals(uname, machine.toEelApi(descriptor).platform)

    // Built in a scope of the caller's and kept out of the cache, so it is a new session.
    val unmanaged = IjentSshManager.createUnmanagedSession(ParentOfIjentScopes(CoroutineScope(Dispatchers.IO)), descriptor("unmanaged"))
    assertNotSame(session, unmanaged)
    assertFalse(descriptor("unmanaged") in IjentSshManager.knownDescriptors)

    // use closes the socket bound to a free port, so nothing listens there and the connection
    // fails with an IOException.
    val closed = SshEelDescriptor(EelOsFamily.Posix, UserHostPort("u", "127.0.0.1", ServerSocket(0).use { it.localPort }))
    assertThrows<IOException> { runBlocking { IjentSshManager.getOrCreateSession(closed) } }
    Unit
  }

  @Test
  fun `tells expected shell exits`() = runBlocking {
    val channel = SshConnectionService.getInstance().execCommand("127.0.0.1", server.port, "exit", "/bin/sh")
    val strategy = ExecChannelDeployingStrategy("test", ParentOfIjentScopes(this), Dispatchers.IO, channel)
    // While the channel is open, only exit code 0 counts as expected; after the channel is
    // terminated, -1 does too.
    assertTrue(strategy.isExpectedProcessExit(0))
    assertFalse(strategy.isExpectedProcessExit(-1))
    assertFalse(strategy.isExpectedProcessExit(1))
    channel.terminate(true)
    assertTrue(strategy.isExpectedProcessExit(-1))
  }

  @Test
  fun `routes paths under a target's root`() = runBlocking {
    val posix = descriptor("routes")
    val windows = descriptor("windows", EelOsFamily.Windows)
    // Opening both sessions makes the targets known to the manager before any routing.
    IjentSshManager.getOrCreateSession(posix)
    IjentSshManager.getOrCreateSession(windows)
    val root = SshEelMrfsUtils.getRootPath(posix)
    // Paths under one root share one routed file system; a path outside every root routes to
    // nothing.
    val fs = backend.compute(localFs, "$root/etc")!!
    assertSame(fs, backend.compute(localFs, "$root/tmp"))
    assertNull(backend.compute(localFs, "/etc"))
    assertTrue(root in backend.getCustomRoots())
    // Every known target needs a routed file system for its file stores.
    IjentSshManager.knownDescriptors.forEach { backend.compute(localFs, SshEelMrfsUtils.getRootPath(it)) }
    // Each routed file system here is this machine's default one, so the stores of all targets
    // form this single set.
    assertEquals(fs.rootDirectories.map(fs.provider()::getFileStore).toSet(), backend.getCustomFileStores(localFs))

    val windowsRoot = SshEelMrfsUtils.getRootPath(windows)
    // Routing a UNC path registers its share root alongside the 26 per-drive roots.
    backend.compute(localFs, "$windowsRoot//server/share/dir")
    val windowsRoots = WindowsPathUtils.expandPerDriveRoots(windowsRoot) + "$windowsRoot//server/share"
    assertEquals(windowsRoots, backend.getCustomRoots().filter { it.startsWith(windowsRoot) })
    // Extracting the descriptor from the Windows root gives it back. Equality ignores OS family,
    // so the family is checked on its own.
    assertEquals(EelOsFamily.Windows, SshEelMrfsUtils.extractDescriptorFromPath(windowsRoot)!!.also { assertEquals(windows, it) }.osFamily)
    // An SSH target's alternative root is its local root; the local descriptor has none.
    assertEquals(listOf(root), SshEelAlternativeRootProvider().getAlternativeRoots(posix))
    assertNull(SshEelAlternativeRootProvider().getAlternativeRoots(LocalEelDescriptor))
  }
}
