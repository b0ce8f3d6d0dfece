/*
 * Checks reflection helpers: CallableFunction turns a Declaration of a method or constructor into
 * a Callable that checks argument counts, VoidCallable refuses calls, and ProxyFunctions builds
 * annotation instances that compare, hash and print like ones read by reflection.
 */
package reflection

import declarations.Declaration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReflectionKitTest {
  /**
   * Runtime retention is needed so getAnnotation can return the real annotation to compare
   * against.
   */
  @Retention(AnnotationRetention.RUNTIME)
  annotation class Marker(val name: String, val sizes: IntArray, val tags: Array<String>)

  @Marker(name = "a", sizes = [1, 2], tags = ["x"])
  private class Marked

  @Test
  fun argumentCountIsCheckedAndVoidCallableRefusesCalls() {
    // concat is an instance method, so the receiver counts as an argument and two are expected.
    val callable = CallableFunction.INSTANCE.invoke(Declaration(String::class.java.getMethod("concat", String::class.java))) as Callable
    Callable.CallableDefaults.checkArguments(callable, arrayOf("a", "b"))
    val error = assertThrows(IllegalArgumentException::class.java) { Callable.CallableDefaults.checkArguments(callable, arrayOf("a")) }
    assertEquals("Callable expects 2 arguments, but 1 were provided.", error.message)
    assertThrows(UnsupportedOperationException::class.java) { VoidCallable.INSTANCE.call(arrayOf()) }
  }

  @Test
  fun proxyAnswersLikeARealAnnotation() {
    val real = Marked::class.java.getAnnotation(Marker::class.java)
    val proxy = ProxyFunctions.createAnnotationInstance(
      Marker::class.java,
      linkedMapOf<String, Any>("name" to "a", "sizes" to intArrayOf(1, 2), "tags" to arrayOf("x")),
    )
    // Equality is checked both ways: real against proxy and proxy against real.
    assertTrue(proxy == real && real == proxy)
    assertEquals(real.hashCode(), proxy.hashCode())
    assertEquals("a", proxy.name)
    assertTrue(intArrayOf(1, 2).contentEquals(proxy.sizes))
    assertSame(Marker::class.java, (proxy as java.lang.annotation.Annotation).annotationType())
    // Array members print in brackets, as the JDK prints annotation arrays.
    assertEquals("@${Marker::class.java.name}(name=a, sizes=[1, 2], tags=[x])", proxy.toString())
    val other = ProxyFunctions.createAnnotationInstance(
      Marker::class.java,
      mapOf("name" to "a", "sizes" to intArrayOf(1, 3), "tags" to arrayOf("x")),
    )
    assertNotEquals(real, other)
    // Changing one array element from 2 to 3 makes it unequal to both.
    assertNotEquals(other, proxy)
  }

  @Test
  fun declarationsBecomeCallables() {
    val concat = CallableFunction.INSTANCE.invoke(Declaration(String::class.java.getMethod("concat", String::class.java))) as Callable
    assertEquals("ab", concat.call(arrayOf("a", "b")))
    assertEquals(String::class.java, concat.returnType)
    // A static method takes only its own argument: "42" gives 42.
    val valueOf = CallableFunction.INSTANCE.invoke(Declaration(Integer::class.java.getMethod("valueOf", String::class.java))) as Callable
    assertEquals(42, valueOf.call(arrayOf("42")))
    // A constructor Declaration yields a Callable that creates the object.
    val builder = CallableFunction.INSTANCE.invoke(Declaration(StringBuilder::class.java.getConstructor(String::class.java))) as Callable
    assertEquals("x", builder.call(arrayOf("x")).toString())
    // A null Declaration maps to the shared VoidCallable.
    assertSame(VoidCallable.INSTANCE, CallableFunction.INSTANCE.invoke(Declaration(null)))
  }
}
