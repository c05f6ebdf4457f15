// The example start: does the host's part, running the module's jobs through its registered extensions
// for the SSH target given as the argument (user@host:port).
package com.intellij.platform.ijent.ssh.example

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.impl.base.EelEnvironmentHousekeepingService
import com.intellij.platform.eel.nioFs.impl.MultiRoutingFileSystemBackend
import com.intellij.platform.eel.provider.EelAlternativeRootProvider
import com.intellij.platform.eel.provider.EelEnvironmentInitializer
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.platform.ijent.ssh.IjentSshManager
import com.intellij.platform.ijent.ssh.SshEelDescriptor
import com.intellij.platform.ijent.ssh.UserHostPort
import java.nio.file.FileSystems
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun main(args: Array<String>) {
  runBlocking {
    // args.single() throws unless there is exactly one argument; "u@h:22" parses to user u, host h
    // and port 22, and a missing or non-numeric port gives a null port.
    val descriptor = SshEelDescriptor(EelOsFamily.Posix, UserHostPort.parse(args.single()))

    // firstNotNullOf throws when no initializer accepts the descriptor, which ends the run.
    // Initializing first also opens the session that isInitialized reports below.
    val machine = EelEnvironmentInitializer.EP_NAME.extensionList.firstNotNullOf { it.tryInitialize(descriptor) }
    // Looking the machine up again by its internal name should give an equal machine. A null here
    // is printed as is and means that no resolver knows the name.
    val resolved = EelMachineResolver.EP_NAME.extensionList.firstNotNullOfOrNull { it.resolveEelMachineByInternalName(machine.internalName) }
    println("machine: $machine; resolved from '${machine.internalName}': $resolved")

    // For any descriptor other than LocalEelDescriptor, this goes through the first resolver that
    // resolves it.
    val eelApi = descriptor.toEelApi()
    println("remote shell: ${eelApi.platform}; initialized: ${IjentSshManager.isInitialized(descriptor)}; known: ${IjentSshManager.knownDescriptors}")

    println("alternative roots: ${EelAlternativeRootProvider.EP_NAME.extensionList.mapNotNull { it.getAlternativeRoots(descriptor) }.flatten()}")
    val localFs = FileSystems.getDefault()
    for (backend in MultiRoutingFileSystemBackend.EP_NAME.extensionList) {
      // This path lies below the target's root, so the backend routes it to that target's file
      // system; a path outside every root gives null.
      val path = "${descriptor.rootPath}/tmp"
      println("${backend.javaClass.simpleName} routes $path to ${backend.compute(localFs, path)}")
      println("  custom roots: ${backend.getCustomRoots()}; file stores: ${backend.getCustomFileStores(localFs)}")
    }

    // The scope stays open for the rest of the run, so whatever the services launch in it lives
    // until exitProcess.
    val serviceScope = CoroutineScope(Dispatchers.IO)
    for (service in EelEnvironmentHousekeepingService.EP_NAME.extensionList) {
      println("${service.javaClass.simpleName} exports ${service.prepareEnvironment(LocalEelDescriptor, serviceScope)}")
    }
    println("Serving; enter a line or end the input to stop.")
    // readLine returns on a line, or with null at the end of the input. It blocks, so it runs on
    // the IO dispatcher.
    withContext(Dispatchers.IO) { readLine() }
  }
  // Ends the JVM at once, whatever connections or coroutines are still open.
  exitProcess(0)
}
