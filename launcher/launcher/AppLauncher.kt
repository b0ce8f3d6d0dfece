/*
 * Runs one Robolectric test that walks the app's startup path in order. It resolves the launcher
 * activity from the package manager's launch intent and drives it through its lifecycle. It then
 * calls one installer module function with a context bound to that activity. Finally it places
 * both widget kinds and waits for the updater's callback before reading the text they show.
 * Results are printed, not asserted, so the test fails only when a step throws.
 */
package launcher

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import expo.modules.kotlin.AppContext
import io.taltenix.apkinstaller.ApkInstallerModule
import io.taltenix.home.CoinWidgetProvider
import io.taltenix.home.PriceWidgetProvider
import io.taltenix.home.WidgetUpdater
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app in its host, Robolectric: the application from the manifest, the launcher
 * activity, one module call as the Expo host makes it, and the two widgets as a launcher places
 * them. It prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    println("Application: ${app.javaClass.name}, label ${app.packageManager.getApplicationLabel(app.applicationInfo)}")
    // The `!!` fails the test at once when the package declares no launcher activity.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val screen = Class.forName(launch.component!!.className) as Class<Activity>
    // setup() runs create, start, post-create, resume and visible, so the content view exists when
    // its first child is printed below.
    val activity = Robolectric.buildActivity(screen, launch).setup().get()
    println("Launcher activity: ${activity.javaClass.name}, showing ${activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)}")

    // destroy() right after the single call releases the module before the widget part runs.
    val module = ApkInstallerModule().apply { appContext = AppContext(app, activity) }
    println("ExirApkInstaller.installedVersionCode() = ${module.call("installedVersionCode")}")
    module.destroy()

    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val prices = widgets.createWidget(PriceWidgetProvider::class.java, R.layout.widget_prices)
    val coin = widgets.createWidget(CoinWidgetProvider::class.java, R.layout.widget_coin)
    // The latch opens when the updater's completion callback runs; the wait is capped at 20
    // seconds and its result is ignored, so printing goes ahead either way.
    val drawn = CountDownLatch(1)
    WidgetUpdater.INSTANCE.updateAsync(app, false) { drawn.countDown() }
    drawn.await(20, TimeUnit.SECONDS)
    // Runs work the update posted to the main looper, so the widget views hold their drawn text
    // before they are read.
    ShadowLooper.idleMainLooper()
    println("Price widget shows: ${texts(widgets.getViewFor(prices))}")
    println("Coin widget shows: ${texts(widgets.getViewFor(coin))}")
  }

  /**
   * Collects the non-empty texts of visible TextViews depth first; a hidden group drops its whole
   * subtree, so a gone row of two labels adds nothing.
   */
  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
