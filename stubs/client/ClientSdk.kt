// Stand-in for the client SDK, a service that can't be had here: it keeps what it was started
// with.
package client

import android.app.Application
import options.ClientOptions

class ClientSdk private constructor() {
  var application: Application? = null
    private set
  var appName: String? = null
    private set
  var options: ClientOptions? = null
    private set

  fun start(application: Application, appName: String, options: ClientOptions) {
    this.application = application
    this.appName = appName
    this.options = options
  }

  companion object {
    private val instance = ClientSdk()

    @JvmStatic
    fun getInstance(): ClientSdk = instance
  }
}
