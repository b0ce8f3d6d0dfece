// Stand-in for Expo's ApplicationLifecycleDispatcher: no Expo modules listen here, so it keeps
// the application and the last configuration it dispatched.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set
  var lastConfiguration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = newConfig
  }
}
