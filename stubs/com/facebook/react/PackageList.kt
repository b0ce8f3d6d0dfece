// Stand-in for React Native's generated PackageList: no native packages are linked here.
package com.facebook.react

import android.app.Application

class PackageList(val application: Application) {
  val packages: List<Any> = emptyList()
}
