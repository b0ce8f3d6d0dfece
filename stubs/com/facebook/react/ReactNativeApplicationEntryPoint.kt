// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to
// load on a desktop JVM, so it keeps the context it loaded for.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loadedFor: Context? = null
    private set

  fun loadReactNative(context: Context) {
    loadedFor = context
  }
}
