package io.taltenix.mobile

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Registers the splash screen, then starts without restoring the saved instance state.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so it is in place before the React view is created.
    SplashScreenManager.registerOnActivity(this)
    // The saved state is never passed on, so the activity always starts without restored state.
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    // Up to Android R, back on the root activity sends the task to the background instead of
    // finishing it; moveTaskToBack returns false when this activity is not the root.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S
    // because it's doing more than moveTaskToBack in fact.
    super.invokeDefaultOnBackPressed()
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], which configures the React Native runtime.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // Expo's wrapper around the default delegate, with Fabric set by the new-architecture entry
    // point.
    return ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(
            this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})
  }
}
