// Stand-in for the host's extension registry: reads each META-INF/plugin.xml on the class path and
// creates each registered class once, handing the host's CoroutineScope to a constructor that takes one.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = ExtensionRegistry.implementations[name].orEmpty().map { ExtensionRegistry.instance(it) as T }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

private object ExtensionRegistry {
  private val hostScope = CoroutineScope(SupervisorJob())
  private val instances = HashMap<String, Any>()

  // <extensions defaultExtensionNs="ns"><point implementation="class"/>: "ns.point" -> classes
  val implementations: Map<String, List<String>> by lazy {
    val result = LinkedHashMap<String, MutableList<String>>()
    for (url in javaClass.classLoader.getResources("META-INF/plugin.xml")) {
      val elements = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName("*")
      for (element in (0 until elements.length).map { elements.item(it) as Element }.filter { it.hasAttribute("implementation") }) {
        val point = (element.parentNode as Element).getAttribute("defaultExtensionNs") + "." + element.tagName
        result.getOrPut(point) { ArrayList() }.add(element.getAttribute("implementation"))
      }
    }
    result
  }

  fun instance(className: String): Any = synchronized(instances) {
    instances.getOrPut(className) {
      val type = Class.forName(className)
      type.constructors.find { it.parameterTypes.contentEquals(arrayOf(CoroutineScope::class.java)) }?.newInstance(hostScope)
      ?: type.getDeclaredConstructor().newInstance()
    }
  }
}
