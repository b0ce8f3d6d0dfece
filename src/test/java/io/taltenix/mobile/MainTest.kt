/*
 * Checks under Robolectric how MainApplication and MainActivity start the client SDK, React Native
 * and Expo, by reading back what those classes recorded. Those recorded values are static and
 * outlive a single test, so the host-build check compares counts rather than absolute values. The
 * activity tests cover the splash registration, the delegate chain, the manifest's link and
 * launcher entries, and back handling on SDK R against later versions.
 */
package io.taltenix.mobile

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import client.ClientSdk
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainTest {
  /**
   * A getter that casts the Robolectric application, which works only when the manifest names
   * MainApplication.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun appStartsSdkReactNativeAndExpoAndBuildsTheHostOnce() {
    assertSame(app, ClientSdk.getInstance().application)
    assertEquals("Lumora", ClientSdk.getInstance().appName)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedFor)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)

    val built = ExpoReactHostFactory.hostsBuilt
    // Reading reactHost twice gives the same host and exactly one more build, so the host is built
    // once, on first read.
    val host = app.reactHost
    assertSame(host, app.reactHost)
    assertEquals(built + 1, ExpoReactHostFactory.hostsBuilt)

    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)
  }

  @Test
  fun mainScreenRegistersSplashFirstAndNeverRestoresState() {
    // A non-empty bundle is passed, so a null savedState proves the activity hands null to the
    // delegate.
    val activity = Robolectric.buildActivity(MainActivity::class.java).create(Bundle().apply { putString("k", "v") }).get()
    assertSame(activity, SplashScreenManager.registeredActivity)
    // True means registration happened before any content view existed.
    assertTrue(SplashScreenManager.registeredBeforeContent)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.isNewArchitectureEnabled)
    assertEquals("main", wrapper.delegate.mainComponentName)
    assertNull(wrapper.delegate.savedState)

    // exir market links resolve to MainActivity.
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("exir://market/btc-usdt")).setPackage(app.packageName)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
  }

  @Test
  fun backFinishesAboveRAndMovesTheRootTaskBackAtR() {
    val modern = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Above R, back finishes the activity without moving the task back.
    modern.onBackPressed()
    assertTrue(modern.isFinishing)
    assertFalse(shadowOf(modern).isTaskMovedToBack)

    // SDK_INT is static, so it is restored in finally; otherwise later tests would run at R.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // At R, a task-root activity moves its task back and stays alive, while a non-root one
      // finishes.
      shadowOf(root).setIsTaskRoot(true)
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val child = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(child).setIsTaskRoot(false)
      child.onBackPressed()
      assertTrue(child.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }
}
