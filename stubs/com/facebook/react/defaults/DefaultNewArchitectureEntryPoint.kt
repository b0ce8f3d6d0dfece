// Stand-in for React Native's DefaultNewArchitectureEntryPoint: holds the release level and the
// Fabric flag.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null
  val fabricEnabled: Boolean
    get() = true
}
