/*
 * Exercises the OkHttp and Retrofit stack built by TestNetwork against a MockWebServer. It covers
 * host selection, the bearer header, auth-expiry events, and how safeApiCallSimple turns failures
 * into error codes. setUp starts a fresh server and graph for each test, and tests that need a
 * host commit the server's /api/v1/ URL first. MockWebServer serves enqueued responses in order,
 * so each response is queued before the call it answers.
 */
package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.network.models.VerifyPinRequest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** The HTTP stack as NetworkModule wires it, against a local server. */
@RunWith(RobolectricTestRunner::class)
class NetworkStackTest {

    private val server = MockWebServer()
    private lateinit var net: TestNetwork
    /**
     * These read through getters because net is only assigned in setUp.
     */
    private val deviceAuth get() = net.deviceAuth
    private val hosts get() = net.hosts
    private val bus get() = net.authEvents
    private val api get() = net.api

    @Before
    fun setUp() {
        server.start()
        net = TestNetwork()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * A getter, since the port is known only after start(); the trailing slash keeps Retrofit's
     * relative paths under /api/v1/.
     */
    private val base get() = server.url("/api/v1/").toString()

    /**
     * Saves credentials with token tok-1; the second test expects requests to carry it as "Bearer
     * tok-1".
     */
    private fun pair() = deviceAuth.saveDeviceAuth("tok-1", "s1", "Store", "store", "t1", "en-AU")

    @Test
    fun requestsGoToThePairingOverrideThenToTheCommittedHost() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"success":true,"data":{"id":"s1","name":"Cafe"}}"""))
        // A pairing attempt overrides the base URL without committing it, so this first call
        // reaches the server.
        hosts.beginPairingAttempt(base)
        assertEquals("Cafe", api.getStore().data?.name)
        assertEquals("/api/v1/pos/store", server.takeRequest().path)

        // Cancelling with nothing committed sends the base URL back to the default host.
        hosts.cancelPairing()
        assertEquals("https://api.ordering.example/api/v1/", hosts.currentBaseUrl())

        hosts.commitPairedHost(base)
        server.enqueue(MockResponse().setBody("""{"success":true,"data":{"id":"s1","name":"Cafe"}}"""))
        // Committing is expected to store the host as deviceAuth.apiBaseUrl; the call's result is
        // ignored and only the request path is checked.
        safeApiCallSimple { api.getStore() }
        assertEquals(base, deviceAuth.apiBaseUrl)
        // The one-second wait keeps the test from hanging if no request arrives.
        assertEquals("/api/v1/pos/store", server.takeRequest(1, TimeUnit.SECONDS)?.path)
    }

    @Test
    fun onlyADeviceFailureOnAPosRouteExpiresTheSession() = runBlocking {
        pair()
        hosts.commitPairedHost(base)
        // Both bodies come back as 401s, and only the DEVICE_REVOKED code on getStore is expected
        // to raise authExpired.
        val revoked = """{"success":false,"error":{"code":"DEVICE_REVOKED","message":"revoked"}}"""
        val other = """{"success":false,"error":{"code":"FORBIDDEN_ROLE","message":"no"}}"""

        server.enqueue(MockResponse().setResponseCode(401).setBody(revoked))
        val pin = safeApiCallSimple { api.verifyPin(VerifyPinRequest("1234")) }
        assertEquals("DEVICE_REVOKED", pin.error?.code)
        assertEquals("Bearer tok-1", server.takeRequest().getHeader("Authorization"))
        server.enqueue(MockResponse().setResponseCode(401).setBody(other))
        safeApiCallSimple { api.getStore() }
        // Neither the revoked PIN call nor the FORBIDDEN_ROLE store call is expected to emit
        // authExpired within 200 ms.
        assertNull(withTimeoutOrNull(200) { bus.authExpired.first() })

        server.enqueue(MockResponse().setResponseCode(401).setBody(revoked))
        // Collection starts before the call, so the emission the call triggers is seen.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { bus.authExpired.first() }
        safeApiCallSimple { api.getStore() }
        assertNotNull(withTimeoutOrNull(2_000) { expired.await() })
    }

    @Test
    fun safeApiCallSimpleMapsErrorBodiesLostConnectionsAndBadPayloads() = runBlocking {
        hosts.commitPairedHost(base)
        server.enqueue(
            MockResponse().setResponseCode(422)
                .setBody("""{"success":false,"error":{"code":"INVALID","issues":[{"message":"Bad pin"}]}}"""),
        )
        // A 422 with a JSON envelope keeps the server's code, and displayMessage is expected to
        // come from the first issue's message.
        val invalid = safeApiCallSimple { api.getStore() }
        assertEquals("INVALID", invalid.error?.code)
        assertEquals("Bad pin", invalid.error?.displayMessage)

        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>oops</html>"))
        // A body that is not JSON falls back to "HTTP_" plus the status code, here HTTP_500.
        assertEquals("HTTP_500", safeApiCallSimple { api.getStore() }.error?.code)

        server.enqueue(MockResponse().setBody("""{"success":true,"data":[1,2]}"""))
        // A success envelope whose data is an array, where a store object is expected, maps to
        // DECODE_ERROR.
        assertEquals("DECODE_ERROR", safeApiCallSimple { api.getStore() }.error?.code)

        // With the server stopped the connection fails, and that maps to NETWORK_ERROR, which
        // isNoConnection recognises.
        server.shutdown()
        val offline = safeApiCallSimple { api.getStore() }
        assertEquals("NETWORK_ERROR", offline.error?.code)
        assertEquals(true, offline.error.isNoConnection())
    }
}
