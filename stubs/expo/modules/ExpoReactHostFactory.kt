// Stand-in for Expo's ExpoReactHostFactory: builds the stand-in ReactHost and counts the builds.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  var hostsBuilt = 0
    private set

  fun getDefaultReactHost(context: Context, packages: List<Any>): ReactHost {
    hostsBuilt++
    return ReactHost(context, packages)
  }
}
