/*
 * Downloads a newer build of the running app from one allowed HTTPS host and hands it to the
 * platform PackageInstaller, exposed to JavaScript as an Expo module. downloadAndInstall validates
 * the request, streams the file to the cache while hashing it, checks package name, version and
 * signing certificates against the installed app, then copies the file into an install session and
 * commits it. The session's outcome comes back as a broadcast to statusReceiver, which either
 * parks and launches the system confirmation screen or ends the install through finishSession.
 * installInProgress, sessionId and pendingIntent are the shared state; the busy flag is set on
 * entry and stays set after a successful commit until finishSession or abandonSession clears it.
 * Progress and status reach JavaScript as onProgress and onStatus events.
 */
package io.taltenix.apkinstaller

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlin.math.floor

class ApkInstallerModule : Module() {
  /**
   * Resolved on each access, so it throws ReactContextLost once the React context is gone rather
   * than holding a stale one.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  // Single worker: exactly one download at a time.
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Set by compareAndSet at the start of downloadAndInstall; every failure path, finishSession,
   * and abandonSession with a live session set it back to false.
   */
  private val installInProgress = AtomicBoolean(false)

  // Confirmation intent parked between session commit and resumeInstall().
  @Volatile
  private var pendingIntent: Intent? = null

  // PackageInstaller session id of the in-flight install, or -1 when idle. Used to
  // recognize that an install result belongs to the current session.
  @Volatile
  private var sessionId: Int = -1
  /**
   * Guards register and unregister so the receiver is never registered twice and
   * unregisterReceiver is skipped when nothing is registered.
   */
  @Volatile
  private var statusReceiverRegistered = false

  override fun definition() = ModuleDefinition {
    Name("ExirApkInstaller")

    Events("onProgress", "onStatus")

    Function("installedVersionCode") {
      versionCodeOf(context.packageManager.getPackageInfo(context.packageName, 0))
    }

    Function("canRequestInstalls") {
      // Before Android O, installs from unknown sources were a global setting rather than a
      // per-app permission, so there is nothing to check.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        true
      } else {
        context.packageManager.canRequestPackageInstalls()
      }
    }

    Function("openInstallSettings") {
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}"),
        )
      } else {
        Intent(Settings.ACTION_SECURITY_SETTINGS)
      }
      // context is the application context, not an Activity, so the new-task flag is needed to
      // start an activity from it.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }

    Function("resumeInstall") {
      // Returns true only when a parked confirmation was launched for a session that still exists.
      resumePendingInstall()
    }

    Function("cancelInstall") {
      abandonSession()
    }

    AsyncFunction(
      "downloadAndInstall",
      fun(
        url: String,
        sha256Hex: String,
        size: Double,
        versionCode: Double,
        title: String,
        summary: String,
        releaseNotes: String,
        promise: Promise,
      ) {
        // A second call while a download or session is active is rejected at once rather than
        // queued on the executor.
        if (!installInProgress.compareAndSet(false, true)) {
          promise.reject(ApkInstallException("ERR_BUSY", "An update is already in progress"))
          return
        }

        // The network and disk work runs on the single worker thread, never on the thread that
        // called the function.
        executor.execute {
          val tempApk = File(
            File(context.cacheDir, APK_CACHE_DIR),
            APK_CACHE_FILE,
          )
          try {
            // Each step throws an ApkInstallException on failure, so a later step runs only once
            // the earlier checks have passed; the promise resolves after the commit is handed to
            // the platform, not after the install finishes.
            val apk = parseUpdate(url, sha256Hex, size, versionCode)
            downloadTo(apk, tempApk)
            verifyDownloadedApk(tempApk, apk.versionCode)
            UpdatedReceiver.showOutgoingNotification(context, apk.versionCode, title, summary, releaseNotes)
            stageAndCommit(tempApk, apk)
            promise.resolve(null)
          } catch (exception: CodedException) {
            UpdatedReceiver.cancelNotification(context)
            // Freed before the caller hears of the failure, so that its next call is not busy.
            installInProgress.set(false)
            promise.reject(exception)
          } catch (throwable: Throwable) {
            // Errors without a code, such as I/O failures, are wrapped as ERR_INSTALL with their
            // message kept.
            UpdatedReceiver.cancelNotification(context)
            installInProgress.set(false)
            promise.reject(ApkInstallException(
              "ERR_INSTALL",
              throwable.message ?: "Update failed",
              throwable,
            ))
          } finally {
            // The APK is only needed until the install session holds its own copy.
            tempApk.delete()
          }
        }
      },
    )

    OnDestroy {
      unregisterStatusReceiver()
      // shutdownNow interrupts a download still running on the worker, and the executor accepts no
      // later tasks.
      executor.shutdownNow()
    }
  }

  // -- download --------------------------------------------------------------

  private fun downloadTo(apk: UpdateInfo, target: File) {
    // A leftover file from an earlier attempt is removed first, so the new body is never mixed
    // with it.
    target.parentFile?.mkdirs()
    target.delete()

    // parseUpdate has already required the https scheme, so the cast to HttpsURLConnection holds.
    val connection = URL(apk.url).openConnection() as HttpsURLConnection
    try {
      // With redirects off, a 3xx reply fails the HTTP_OK check below instead of fetching from
      // another host.
      connection.instanceFollowRedirects = false
      // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      connection.useCaches = false
      // Send no encoding we would have to decode before hashing.
      connection.setRequestProperty("Accept-Encoding", "identity")
      if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
        throw ApkInstallException("ERR_DOWNLOAD", "Download failed (${connection.responseCode})")
      }
      // contentLengthLong is -1 when the server sends no length; in that case only copyAndDigest
      // enforces the size.
      val advertised = connection.contentLengthLong
      if (advertised != -1L && advertised != apk.size) {
        throw ApkInstallException("ERR_DOWNLOAD", "Unexpected download size")
      }

      val digest = target.outputStream().use { output ->
        connection.inputStream.use { input ->
          copyAndDigest(input, output, apk.size, reportProgress = true)
        }
      }
      if (!MessageDigest.isEqual(digest, apk.sha256)) {
        throw ApkInstallException("ERR_CHECKSUM", "Downloaded file does not match the published checksum")
      }
    } finally {
      connection.disconnect()
    }
  }

  private fun copyAndDigest(
    input: InputStream,
    output: OutputStream,
    expectedSize: Long,
    reportProgress: Boolean,
  ): ByteArray {
    // Returns the SHA-256 of exactly the bytes written to output, and throws unless exactly
    // expectedSize bytes were read.
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
    var copied = 0L
    var lastReported = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      copied += read
      // Never buffer past the declared size; a larger body fails the checksum anyway,
      // but we must not grow the output or the hash work unboundedly.
      if (copied > expectedSize) {
        throw ApkInstallException("ERR_DOWNLOAD", "Download is larger than expected")
      }
      digest.update(buffer, 0, read)
      output.write(buffer, 0, read)
      // Throttle events; the JS side only needs enough resolution for a progress bar.
      if (reportProgress && (copied - lastReported >= expectedSize / 100 || copied == expectedSize)) {
        sendEvent("onProgress", mapOf("received" to copied.toDouble(), "total" to expectedSize.toDouble()))
        lastReported = copied
      }
    }
    // A stream that ends early, such as a dropped connection, is caught here, because the loop
    // only guards against overrun.
    if (copied != expectedSize) {
      throw ApkInstallException("ERR_DOWNLOAD", "Download is incomplete")
    }
    return digest.digest()
  }

  // -- verification before commit --------------------------------------------

  private fun verifyDownloadedApk(apk: File, expectedVersionCode: Long) {
    // Reads the package out of the downloaded archive and compares it with the installed app
    // before any session is created.
    val pm = context.packageManager
    // From Android P the certificates come through GET_SIGNING_CERTIFICATES and signingInfo; older
    // releases only fill the deprecated signatures array.
    val signatureFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }

    val downloaded = pm.getPackageArchiveInfo(apk.absolutePath, signatureFlags)
      ?: throw ApkInstallException("ERR_PACKAGE", "Downloaded file is not an app package")
    if (downloaded.packageName != context.packageName) {
      throw ApkInstallException("ERR_PACKAGE", "Downloaded app is not this app")
    }
    // The installed version is read again because time has passed since parseUpdate; expected 42
    // over installed 41 passes, but an archive reporting 43 or an installed 42 fails.
    if (versionCodeOf(downloaded) != expectedVersionCode || expectedVersionCode <= getInstalledVersionCode()) {
      throw ApkInstallException("ERR_VERSION", "Downloaded app has an unexpected version")
    }

    val installed = pm.getPackageInfo(context.packageName, signatureFlags)
    val downloadedSigners = signingDigests(downloaded)
    val installedSigners = signingDigests(installed)
    // Two empty sets would compare equal, so an empty set on either side is rejected on its own.
    if (downloadedSigners.isEmpty() || installedSigners.isEmpty() || downloadedSigners != installedSigners) {
      throw ApkInstallException("ERR_SIGNATURE", "Downloaded app is not signed by the Acme key")
    }
  }

  /**
   * Hashes each certificate's encoded bytes with SHA-256 into lowercase hex; "%02x" formats a
   * negative Byte as unsigned, so -1 becomes "ff".
   */
  private fun signingDigests(info: PackageInfo): Set<String> {
    val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = info.signingInfo ?: return emptySet()
      // With several signers the current signer set is used; with one signer it is the whole
      // certificate history, including any earlier certificates that history lists.
      if (signingInfo.hasMultipleSigners()) {
        signingInfo.apkContentsSigners
      } else {
        signingInfo.signingCertificateHistory
      }
    } else {
      @Suppress("DEPRECATION")
      info.signatures
    }
    // Returns an empty set when no signatures are reported, which verifyDownloadedApk treats as a
    // failure.
    return signatures?.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        .joinToString("") { "%02x".format(it) }
    }?.toSet() ?: emptySet()
  }

  // -- session ---------------------------------------------------------------

  private fun stageAndCommit(apk: File, expected: UpdateInfo) {
    // Copies the verified file into a new full-install session for this package and commits it;
    // the outcome arrives later as a broadcast, not as a return value.
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
      setAppPackageName(context.packageName)
      setSize(expected.size)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Let the platform skip the confirmation where it allows this app to update itself.
        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
      }
    }

    // createSession only reserves the id; openSession must follow before anything is written.
    val id = installer.createSession(params)
    val session = installer.openSession(id)
    try {
      // The declared length matches setSize, and copyAndDigest writes exactly that many bytes or
      // throws.
      val digest = session.openWrite("base.apk", 0, expected.size).use { output ->
        val copiedDigest = apk.inputStream().use { input ->
          copyAndDigest(input, output, expected.size, reportProgress = false)
        }
        // Flush the session's content before it is committed.
        session.fsync(output)
        copiedDigest
      }
      // The digest covers the bytes written into the session, so a file changed since
      // the download is rejected here.
      if (!MessageDigest.isEqual(digest, expected.sha256)) {
        throw ApkInstallException("ERR_CHECKSUM", "Update changed on disk before installing")
      }

      // The receiver is registered and sessionId set before commit, so a result that arrives
      // straight after commit already matches the current session.
      registerStatusReceiver()
      sessionId = id

      val callback = Intent("io.taltenix.apkinstaller.STATUS")
        .setPackage(context.packageName)
        .putExtra("io.taltenix.apkinstaller.SESSION", id)
      // The installer adds the result extras to this intent, so it must be mutable.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
      // Using the session id as the request code keeps one PendingIntent per session;
      // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
      val pendingIntent = PendingIntent.getBroadcast(context, id, callback, flags)

      // Sent before commit, so JavaScript hears installing ahead of any result status.
      sendEvent("onStatus", mapOf("status" to "installing"))
      session.commit(pendingIntent.intentSender)
    } catch (throwable: Throwable) {
      // A failure before or during commit abandons the session so the platform drops the staged
      // bytes; the error still reaches downloadAndInstall.
      session.abandon()
      throw throwable
    } finally {
      // Closing only releases this handle; a committed session carries on in the platform.
      session.close()
    }
  }

  /**
   * Synchronized on the module together with abandonSession, so a resume and a cancel cannot
   * interleave their reads and resets of sessionId and pendingIntent.
   */
  @Synchronized
  private fun resumePendingInstall(): Boolean {
    val id = sessionId
    val intent = pendingIntent
    // With nothing parked it still runs abandonSession, which clears a live session that has no
    // confirmation yet.
    if (id == -1 || intent == null) {
      abandonSession()
      return false
    }
    // A confirmation whose session is gone is dropped instead of launched.
    val exists = context.packageManager.packageInstaller.getSessionInfo(id) != null
    if (!exists || !launchConfirmation(intent)) {
      abandonSession()
      return false
    }
    return true
  }

  @Synchronized
  private fun abandonSession() {
    val id = sessionId
    if (id != -1) {
      try {
        context.packageManager.packageInstaller.abandonSession(id)
      } catch (_: Exception) {
        // Session may already be committed or gone; nothing to clean up.
      }
    }
    pendingIntent = null
    sessionId = -1
    unregisterStatusReceiver()
    UpdatedReceiver.cancelNotification(context)
    // The busy flag is released only when a session existed; while a download is still running
    // sessionId is -1, so cancelInstall leaves the flag set.
    if (id != -1) {
      installInProgress.set(false)
    }
  }

  /**
   * Starts a copy of the intent so the new-task flag never lands on the parked pendingIntent,
   * preferring the current Activity and falling back to the application context; returns false on
   * any exception.
   */
  private fun launchConfirmation(intent: Intent): Boolean {
    return try {
      val activity = appContext.currentActivity
      if (activity != null) {
        activity.startActivity(Intent(intent))
      } else {
        context.startActivity(
          Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  // -- status results ---------------------------------------------------------

  private val statusReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context, intent: Intent) {
      // Results for any session but the current one are ignored.
      if (intent.getIntExtra("io.taltenix.apkinstaller.SESSION", -2) != sessionId) {
        return
      }
      when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
        // The platform needs the user to confirm; its confirmation Intent is kept in pendingIntent
        // so resumeInstall can launch it again later.
        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
          val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
          } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
          }
          val safeConfirm = confirm?.let(::extractConfirmIntent)

          if (safeConfirm != null) {
            pendingIntent = safeConfirm
            launchConfirmation(safeConfirm)
            sendEvent("onStatus", mapOf("status" to "confirming"))
          } else {
            finishSession(
              status = "failed",
              message = "The system installer could not be opened",
            )
          }
        }
        PackageInstaller.STATUS_SUCCESS -> finishSession("installed", null)
        // Only STATUS_FAILURE_ABORTED counts as cancelled; every other status falls to the branch
        // below and becomes failed, with the platform's message when one is given.
        PackageInstaller.STATUS_FAILURE_ABORTED -> finishSession("cancelled", null)
        else -> {
          val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            ?: "Install failed ($status)"
          finishSession("failed", message)
        }
      }
    }
  }

  /**
   * Ends the current session from the receiver: sends the final status, clears the parked
   * confirmation and session id, unregisters, and frees the busy flag so a new download can start.
   */
  private fun finishSession(status: String, message: String?) {
    // Every outcome but a finished install clears the update notification.
    if (status != "installed") {
      UpdatedReceiver.cancelNotification(context)
    }
    sendEvent("onStatus", mapOf("status" to status, "message" to message))
    pendingIntent = null
    sessionId = -1
    unregisterStatusReceiver()
    installInProgress.set(false)
  }

  private fun registerStatusReceiver() {
    if (statusReceiverRegistered) return
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which include the result
    // sent through its own PendingIntent.
    ContextCompat.registerReceiver(
      context,
      statusReceiver,
      IntentFilter("io.taltenix.apkinstaller.STATUS"),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    statusReceiverRegistered = true
  }

  private fun unregisterStatusReceiver() {
    if (!statusReceiverRegistered) return
    try {
      // unregisterReceiver throws if the receiver is not registered; that is ignored and the flag
      // is reset anyway.
      context.unregisterReceiver(statusReceiver)
    } catch (_: Exception) {
    }
    statusReceiverRegistered = false
  }

  // -- helpers ---------------------------------------------------------------

  private fun versionCodeOf(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

  // Only a confirmation intent that resolves to a system app is launched; anything
  // else never reaches startActivity().
  private fun extractConfirmIntent(intent: Intent): Intent? {
    // resolveActivity returns null when no activity handles the intent, and a package that cannot
    // be looked up is treated the same way.
    val target = intent.resolveActivity(context.packageManager) ?: return null
    val packageInfo = try {
      context.packageManager.getApplicationInfo(target.packageName, 0)
    } catch (_: PackageManager.NameNotFoundException) {
      return null
    }
    return intent.takeIf {
      // Returns the same intent object, not a copy, when the resolving app carries FLAG_SYSTEM.
      packageInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }
  }

  // Validates the update request before anything is downloaded.
  @Throws(ApkInstallException::class)
  private fun parseUpdate(
    url: String,
    sha256Hex: String,
    size: Double,
    versionCode: Double,
  ): UpdateInfo {
    // Each check below throws ERR_INPUT or ERR_VERSION, so an UpdateInfo is returned only for a
    // request that passed all of them.
    val uri = try {
      URI(url)
    } catch (_: Exception) {
      throw ApkInstallException("ERR_INPUT", "Malformed update URL")
    }
    // The host is compared after lowercasing with Locale.ROOT; an https URL with an explicit port
    // 443 is accepted, 8443 is not.
    val allowedHost = uri.scheme == "https" && uri.host?.lowercase(Locale.ROOT) == ALLOWED_HOST
    val noAuthority = uri.rawUserInfo == null
    val defaultPort = uri.port == -1 || uri.port == 443
    val noQueryOrFragment = uri.rawQuery == null && uri.rawFragment == null
    val path = uri.rawPath ?: ""

    if (!allowedHost || !noAuthority || !defaultPort || !noQueryOrFragment) {
      throw ApkInstallException("ERR_INPUT", "Update URL is not on the allowed host")
    }
    // "/apk/app-2.1.apk" matches; "/apk/sub/app.apk" does not, since the name may not contain a
    // slash.
    if (!APK_PATH_PATTERN.matches(path)) {
      throw ApkInstallException("ERR_INPUT", "Unexpected update path")
    }
    if (!SHA256_PATTERN.matches(sha256Hex)) {
      throw ApkInstallException("ERR_INPUT", "Malformed checksum")
    }
    // size arrives as a JavaScript number; 1.5, 0 and anything above MAX_APK_SIZE (314,572,800
    // bytes) are rejected.
    if (size.isNaN() || size < 1 || size > MAX_APK_SIZE || size != floor(size)) {
      throw ApkInstallException("ERR_INPUT", "Unexpected update size")
    }
    // There is no lower bound here, but any value not above the installed version code is rejected
    // next.
    if (versionCode.isNaN() || versionCode != floor(versionCode) || versionCode > Int.MAX_VALUE.toDouble()) {
      throw ApkInstallException("ERR_INPUT", "Malformed version code")
    }
    val newCode = versionCode.toLong()
    if (newCode <= getInstalledVersionCode()) {
      throw ApkInstallException("ERR_VERSION", "Update is not newer than the installed app")
    }

    // SHA256_PATTERN guarantees 64 lowercase hex digits, so this yields 32 bytes, each pair read
    // in base 16, for example "0a" to 10.
    val digestBytes = sha256Hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    return UpdateInfo(url, digestBytes, size.toLong(), newCode)
  }

  private fun getInstalledVersionCode(): Long {
    return versionCodeOf(context.packageManager.getPackageInfo(context.packageName, 0))
  }

  /**
   * Holds the parsed request; sha256 is the raw 32-byte digest that both computed hashes are
   * compared against.
   */
  private class UpdateInfo(
    val url: String,
    val sha256: ByteArray,
    val size: Long,
    val versionCode: Long,
  )

  /**
   * The code string becomes the rejection code of the promise on the JavaScript side.
   */
  private class ApkInstallException(
    code: String,
    message: String,
    cause: Throwable? = null,
  ) : CodedException(code, message, cause)

  companion object {
    private const val ALLOWED_HOST = "www.acme.example"
    // Upper bound on the size of an update.
    private const val MAX_APK_SIZE = 300L * 1024 * 1024
    /**
     * 64 KiB per read, used both for the download and for the copy into the session.
     */
    private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
    private const val APK_CACHE_DIR = "apk-update"
    private const val APK_CACHE_FILE = "update.apk"
    /**
     * The path must be a single file name ending in .apk directly under /apk/, with nothing before
     * or after it.
     */
    private val APK_PATH_PATTERN = Regex("^/apk/[A-Za-z0-9._-]+\\.apk$")
    private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")
  }
}
