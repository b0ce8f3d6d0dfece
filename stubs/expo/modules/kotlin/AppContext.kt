// Stand-in for Expo's AppContext: Expo's runtime can't run here. C() gives the app's context and
// a() the current activity, as the host sets them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(private val context: Context?, var currentActivity: Activity? = null) {
  fun C(): Context? = context

  fun a(): Activity? = currentActivity
}
