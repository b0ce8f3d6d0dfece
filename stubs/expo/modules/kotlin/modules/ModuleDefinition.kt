// Stand-in for Expo's module definition DSL (see Module.kt).
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  val onDestroy: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  /**
   * Only a no-argument Function and a seven-argument AsyncFunction exist here, unlike Expo's
   * builder, which offers overloads for many argument counts.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, P4, P5, P6> AsyncFunction(
    name: String,
    body: (P0, P1, P2, P3, P4, P5, P6, Promise) -> Unit,
  ) {
    asyncFunctions[name] = { a, promise ->
      body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6, promise)
    }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), asyncFunctions.toMap(), onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
