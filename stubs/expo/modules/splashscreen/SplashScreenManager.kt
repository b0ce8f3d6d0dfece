// Stand-in for Expo's SplashScreenManager: keeps the activity it was registered on and whether
// that activity had no content yet, as a splash screen needs.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set
  var registeredBeforeContent = false
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
    registeredBeforeContent = activity.window.peekDecorView() == null
  }
}
