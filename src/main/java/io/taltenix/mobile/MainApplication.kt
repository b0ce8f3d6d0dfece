/*
 * Starts the client SDK, sets the React Native release level, loads React Native, and then passes
 * creation and configuration-change events on to Expo modules. The React host is built from the
 * package list of this app only when it is first read.
 */
package io.taltenix.mobile

import android.app.Application
import android.content.res.Configuration
import client.ClientSdk
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import options.ClientOptions

/**
 * Application entry point: builds the React host, loads React Native and forwards lifecycle
 * events to Expo modules.
 */
class MainApplication : Application(), ReactApplication {
  /**
   * Built by createReactHost on first read, and the same host is returned on every later read.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  override fun onCreate() {
    super.onCreate()
    ClientSdk.getInstance().start(this, "Lumora", ClientOptions.DEFAULT)
    // The level comes from parsing a name, so "stable" becomes "STABLE" and matches that value;
    // any name that valueOf rejects also falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  private fun createReactHost(app: MainApplication): ReactHost {
    val applicationContext = app.applicationContext
    val packageList = PackageList(app)
    return ExpoReactHostFactory.getDefaultReactHost(applicationContext, packageList.packages)
  }
}
