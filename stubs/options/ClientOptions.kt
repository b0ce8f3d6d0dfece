// Stand-in for the client SDK's options.
package options

class ClientOptions private constructor() {
  companion object {
    @JvmField
    val DEFAULT = ClientOptions()
  }
}
