/*
 * Starts a loopback MockWebServer over TLS using one generated certificate. It makes the JVM's
 * default HTTPS factory trust that certificate, so HttpsURLConnection reaches the server with real
 * TLS. Each request goes to the given response function.
 */
package io.taltenix

import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** A local HTTPS server on loopback, with a certificate that the JVM's HttpsURLConnection trusts. */
object TestHttps {
  private val certificate = HeldCertificate.Builder()
    .addSubjectAlternativeName("localhost")
    .addSubjectAlternativeName("www.acme.example")
    .build()

  fun server(port: Int = 0, respond: (RecordedRequest) -> MockResponse): MockWebServer {
    // Replaces the process-wide default, so later connections trust only this certificate, which
    // is shared by every server started here.
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
    )
    return MockWebServer().apply {
      useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
      dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = respond(request)
      }
      start(InetAddress.getByName("127.0.0.1"), port)
    }
  }

  fun json(body: String) = MockResponse(200, okhttp3.Headers.headersOf("Content-Type", "application/json"), body)
}
