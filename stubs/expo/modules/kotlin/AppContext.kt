// Stand-in for Expo's AppContext: Expo's runtime can't run here. reactContext is the app's context
// and currentActivity the current activity, as the host sets them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null)
