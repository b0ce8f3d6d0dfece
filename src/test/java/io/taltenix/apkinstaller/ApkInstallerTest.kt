/*
 * Tests the APK installer module end to end under Robolectric, against a loopback HTTPS server
 * serving real signed packages built during the test. Three shadows make the platform act as a
 * device does. They keep the signers parsed from an archive, send archive reads through plain
 * reads, and hold back commit results until the test delivers one through finish. A test typically
 * builds a package with apk, serves it with serve and starts an install with install. It then
 * reads the outcome from recorded events, error codes, installer sessions and posted
 * notifications.
 */
package io.taltenix.apkinstaller

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import com.android.apksig.ApkSigner
import java.io.FileDescriptor
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import io.taltenix.TestHttps
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric's SigningInfo keeps only signers set on its shadow, so the signers that the
 * platform's parser reads from an archive are kept here as a device keeps them.
 */
@Implements(SigningInfo::class)
class ShadowArchiveSigningInfo : ShadowSigningInfo() {
  @Implementation
  protected fun __constructor__(details: SigningDetails) {
    // Both the current signers and the past signing certificates are kept, so signatures read from
    // a parsed archive can be compared with the installed app's.
    setSignatures(details.signatures)
    setPastSigningCertificates(details.pastSigningCertificates)
  }
}

/** The parser's memory-mapped reads need a JDK class that the sandbox can't reach: it reads instead. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowReadingIncrementalManager {
  companion object {
    @JvmStatic
    @Implementation
    fun isIncrementalFileFd(fd: FileDescriptor) = true
  }
}

/** Robolectric's commit reports at once, with no status; a device's installer reports later, with one. */
@Implements(PackageInstaller.Session::class)
class ShadowPendingSession : ShadowPackageInstaller.ShadowSession() {
  /**
   * The empty commit leaves the session open and sends no result, so each test chooses when and
   * with what status the install ends.
   */
  @Implementation
  override fun commit(statusReceiver: IntentSender) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArchiveSigningInfo::class, ShadowReadingIncrementalManager::class, ShadowPendingSession::class])
class ApkInstallerTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A concurrent list, so the test thread reads consistently while events are appended from any
   * other thread.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  private val module = ApkInstallerModule().apply {
    appContext = AppContext(app)
    // Every event the module sends is recorded as its name and body, in order.
    eventListener = { name, body -> events += name to body }
  }
  /**
   * Getters, so each use reads the current notification shadow and session list.
   */
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
  private val installer get() = app.packageManager.packageInstaller
  /**
   * Every path gets an empty JSON object until a test calls serve.
   */
  private var served: (String) -> MockResponse = { TestHttps.json("{}") }
  private lateinit var server: MockWebServer

  @Before
  fun setUp() {
    // www.acme.example is this machine by the JVM's hosts file (see pom.xml).
    server = TestHttps.server(443) { served(it.url.encodedPath) }
    // The installed app's signer is host state.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = SigningInfo().also {
      Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(appKey.certificate.encoded)))
    }
  }

  /**
   * Runs after every test, failed ones included, so no module or server carries over into the next
   * test.
   */
  @After
  fun tearDown() {
    module.destroy()
    server.close()
  }

  private fun serve(bytes: ByteArray, chunked: Boolean = false) {
    // The body is rebuilt for each request because a buffer is drained when sent; chunked mode
    // sends 4096-byte chunks without a content length.
    served = {
      val body = Buffer().write(bytes)
      (if (chunked) MockResponse.Builder().chunkedBody(body, 4096) else MockResponse.Builder().body(body)).build()
    }
  }

  /**
   * Lowercase hex, two digits per byte, 64 characters in all; the test with an uppercase checksum
   * shows that only this form is accepted.
   */
  private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Size and version are Doubles, as module numbers arrive. By default the checksum and size match
   * bytes, and version 2 is above the installed version 1.
   */
  private fun install(bytes: ByteArray, version: Double = 2.0, url: String = URL, checksum: String = sha(bytes), size: Double = bytes.size.toDouble()): Promise =
    module.callAsync("downloadAndInstall", url, checksum, size, version, "Lumora 2", "A new version", "Faster prices")

  private fun errorOf(promise: Promise): String {
    // The future fails with an ExecutionException that wraps the module's CodedException, whose
    // code names the rejection.
    val failure = assertThrows(ExecutionException::class.java) { promise.result.get(30, TimeUnit.SECONDS) }
    return (failure.cause as CodedException).code
  }

  private fun statuses() = events.filter { it.first == "onStatus" }.map { it.second["status"] }

  /** Commits a good update and gives its session id. */
  private fun commitUpdate(): Int {
    val apk = apk(2)
    serve(apk)
    install(apk).result.get(30, TimeUnit.SECONDS)
    // Picks the session with the highest id as the one just committed, since earlier sessions can
    // still be listed.
    return installer.mySessions.maxOf { it.sessionId }
  }

  @Test
  fun updateFunctionsAnswerForThisApp() {
    // The host package reports version 1, and install requests are refused until the package
    // manager allows them.
    assertEquals(1L, module.call("installedVersionCode"))
    assertEquals(false, module.call("canRequestInstalls"))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, module.call("canRequestInstalls"))
    module.call("openInstallSettings")
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:io.taltenix.mobile", settings.dataString)
  }

  @Test
  fun aGoodUpdateIsVerifiedCommittedAndInstalled() {
    val apk = apk(2)
    serve(apk)
    // A resolved promise means the package was downloaded, verified and committed; the session
    // then waits, because commit reports nothing.
    install(apk).result.get(30, TimeUnit.SECONDS)
    val progress = events.filter { it.first == "onProgress" }
    // The last progress event counts every byte served.
    assertEquals(apk.size.toDouble(), progress.last().second["received"])
    assertEquals(listOf("installing"), statuses())
    assertEquals("Lumora 2", notifications.allNotifications.single().extras.getString("android.title"))
    // While a committed session is pending, a second install is rejected as busy.
    assertEquals("ERR_BUSY", errorOf(install(apk)))

    // Success adds the installed status and keeps the one notification, and afterwards a new
    // install is accepted.
    finish(installer.mySessions.single().sessionId, PackageInstaller.STATUS_SUCCESS)
    assertEquals(listOf("installing", "installed"), statuses())
    assertEquals(1, notifications.allNotifications.size)
    install(apk).result.get(30, TimeUnit.SECONDS)
  }

  @Test
  fun badRequestsAndDownloadsAreRejectedAndFreeTheModule() {
    val apk = apk(2)
    serve(apk)
    val good = sha(apk)
    // Each URL changes one thing: the host, the scheme, the port, a query, the directory depth or
    // the path prefix.
    for (url in listOf(
      "https://evil.example/apk/a.apk", "http://www.acme.example/apk/a.apk", "https://www.acme.example:8443/apk/a.apk",
      "https://www.acme.example/apk/a.apk?x=1", "https://www.acme.example/apk/sub/a.apk", "https://www.acme.example/a.apk",
    )) assertEquals(url, "ERR_INPUT", errorOf(install(apk, url = url)))
    // The checksum must be lowercase, the size a positive whole number and the version whole; a
    // whole version not above the installed 1 is ERR_VERSION.
    assertEquals("ERR_INPUT", errorOf(install(apk, checksum = good.uppercase())))
    assertEquals("ERR_INPUT", errorOf(install(apk, size = 0.0)))
    assertEquals("ERR_INPUT", errorOf(install(apk, size = 10.5)))
    assertEquals("ERR_INPUT", errorOf(install(apk, version = 2.5)))
    assertEquals("ERR_VERSION", errorOf(install(apk, version = 1.0)))

    // The size one byte over what was served fails the download. With chunked bodies, sizes both
    // over and under fail too, so the byte count is checked without a content length.
    assertEquals("ERR_DOWNLOAD", errorOf(install(apk, size = apk.size + 1.0)))
    serve(apk, chunked = true)
    assertEquals("ERR_DOWNLOAD", errorOf(install(apk, size = apk.size + 1.0, checksum = good)))
    assertEquals("ERR_DOWNLOAD", errorOf(install(apk, size = apk.size - 1.0, checksum = good)))
    // The right size with a wrong checksum gives ERR_CHECKSUM. Version 3 against a manifest
    // declaring 2 gives ERR_VERSION, so the requested version must match the archive.
    assertEquals("ERR_CHECKSUM", errorOf(install(apk, checksum = "0".repeat(64))))
    assertEquals("ERR_VERSION", errorOf(install(apk, version = 3.0)))
    // 4096 bytes of a counting pattern pass the size and checksum checks but do not parse as a
    // package.
    val notAnApk = ByteArray(4096) { it.toByte() }
    serve(notAnApk)
    assertEquals("ERR_PACKAGE", errorOf(install(notAnApk)))
    // A valid package signed by a fresh certificate, not appKey, is refused for its signer.
    val foreign = apk(2, signer = HeldCertificate.Builder().build())
    serve(foreign)
    assertEquals("ERR_SIGNATURE", errorOf(install(foreign)))
    // None of these rejections posted a notification or a status.
    assertTrue(notifications.allNotifications.isEmpty())
    assertTrue(statuses().isEmpty())
  }

  @Test
  fun installResultsReachTheCaller() {
    // A failure status passes the installer's message through to the caller and removes the
    // notification.
    finish(commitUpdate(), PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Conflict") }
    assertEquals(mapOf("status" to "failed", "message" to "Conflict"), events.last().second)
    assertTrue(notifications.allNotifications.isEmpty())
    // An aborted session is reported as cancelled.
    finish(commitUpdate(), PackageInstaller.STATUS_FAILURE_ABORTED)
    assertEquals("cancelled", statuses().last())

    // The confirmation is launched only when it resolves to a system app, and resumeInstall relaunches it.
    val confirmer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirm")
    // Registers a system-flagged app with an activity that answers CONFIRM, so the confirmation
    // intent resolves to a system app and is launched.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = confirmer.packageName
      applicationInfo = ApplicationInfo().apply { packageName = confirmer.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
    })
    shadowOf(app.packageManager).addActivityIfNotPresent(confirmer)
    shadowOf(app.packageManager).addIntentFilterForActivity(confirmer, IntentFilter(CONFIRM).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    val id = commitUpdate()
    // Pending user action carries the confirmation intent; the module starts it at once and keeps
    // it for resumeInstall.
    finish(id, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent(CONFIRM)) }
    assertEquals("confirming", statuses().last())
    assertEquals(CONFIRM, shadowOf(app).nextStartedActivity.action)
    assertEquals(true, module.call("resumeInstall"))
    assertEquals(CONFIRM, shadowOf(app).nextStartedActivity.action)

    // Cancelling abandons the session, so its info is gone, there is nothing left to resume, and a
    // new commit works.
    module.call("cancelInstall")
    assertEquals(null, installer.getSessionInfo(id))
    assertEquals(false, module.call("resumeInstall"))
    commitUpdate()
  }

  @Test
  fun theNotificationStaysAfterReplacementOnlyForTheAnnouncedVersion() {
    val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
    // Version 1 equals the installed version, so the notification survives replacement; announcing
    // 2 while 1 stays installed gets it cancelled.
    UpdatedReceiver.showOutgoingNotification(app, 1L, "Lumora 1", "Installed", "Notes")
    app.sendBroadcast(replaced)
    // The broadcast is delivered on the main looper, so the looper is idled before the check.
    ShadowLooper.idleMainLooper()
    assertEquals(1, notifications.allNotifications.size)
    UpdatedReceiver.showOutgoingNotification(app, 2L, "Lumora 2", "Pending", "Notes")
    app.sendBroadcast(replaced)
    ShadowLooper.idleMainLooper()
    assertFalse(notifications.allNotifications.isNotEmpty())
  }

  /** Delivers a result through the pending intent that the session was committed with, as the installer does. */
  private fun finish(id: Int, status: Int, extras: Intent.() -> Unit = {}) {
    val committed = Intent("io.taltenix.apkinstaller.STATUS").setPackage(app.packageName)
    // FLAG_NO_CREATE only looks up a PendingIntent already made with this action, package and
    // request code, so `!!` fails the test when no commit made one for this session id.
    val sender = PendingIntent.getBroadcast(app, id, committed, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
    // The fill-in intent adds the status and any extras to the committed intent, as an installer
    // result does.
    sender.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
    // Runs the delivery so the module's receiver has handled the result before the test checks it.
    ShadowLooper.idleMainLooper()
  }

  companion object {
    private const val URL = "https://www.acme.example/apk/lumora-2.apk"
    private const val CONFIRM = "android.content.pm.action.CONFIRM_INSTALL"
    /**
     * One key per test run, used both for default-signed packages and for the installed app's
     * signing info.
     */
    private val appKey = HeldCertificate.Builder().build()

    /** A real package built with Debian's aapt and signed with APK signature scheme v2. */
    private fun apk(versionCode: Int, signer: HeldCertificate = appKey): ByteArray {
      val dir = Files.createTempDirectory("apk").toFile()
      val manifest = File(dir, "AndroidManifest.xml")
      // The manifest declares only the package name and version code, so the built package holds
      // just these.
      manifest.writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="io.taltenix.mobile" android:versionCode="$versionCode"/>""",
      )
      val unsigned = File(dir, "unsigned.apk")
      val aapt = ProcessBuilder(
        "aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path,
      ).inheritIO().start()
      // A nonzero exit from aapt fails the test here.
      assertEquals(0, aapt.waitFor())
      val signed = File(dir, "signed.apk")
      // Only v2 signing is on; v1 and v3 are turned off, with minimum SDK 24.
      ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("app", signer.keyPair.private, listOf(signer.certificate)).build()))
        .setInputApk(unsigned).setOutputApk(signed).setV1SigningEnabled(false).setV3SigningEnabled(false).setMinSdkVersion(24)
        .build().sign()
      // The temporary directory is deleted once the signed bytes are read.
      return signed.readBytes().also { dir.deleteRecursively() }
    }
  }
}
