/*
 * Drives pairing end to end against a local ApiStandIn server, then checks live updates. The
 * system property points ApiHostProvider at the server, and the test pairs with a code, commits
 * that host and saves the returned credentials. It then connects LiveUpdatesClient and expects an
 * ORDERS signal after asking the server for a test order. tearDown clears the property and stops
 * the server, so later tests see the default host again.
 */
package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.network.models.PairDeviceRequest
import `is`.spatula.merchant.core.network.models.TestOrderRequest
import `is`.spatula.merchant.stubs.server.ApiStandIn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing through the API host setting, then live signals, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveUpdatesStandInTest {

    private val standIn = ApiStandIn()
    /**
     * start() runs while the test object is built and returns the base URL that the host setting
     * and the assertion compare against.
     */
    private val base = standIn.start()

    @After
    fun tearDown() {
        System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
        standIn.shutdown()
    }

    @Test
    fun pairsThroughTheSettingThenReceivesAChangedSignal() = runBlocking {
        System.setProperty(ApiHostProvider.API_HOST_PROPERTY, base)
        val net = TestNetwork()
        val deviceAuth = net.deviceAuth
        val hosts = net.hosts
        val api = net.api

        // With the property set, the first known host is expected to be exactly the server's base
        // URL.
        val host = hosts.knownHosts.first()
        assertEquals(base, host)
        // The pairing attempt routes pairDevice to this host before commitPairedHost makes it the
        // saved one.
        hosts.beginPairingAttempt(host)
        val paired = safeApiCallSimple { api.pairDevice(PairDeviceRequest("123456")) }.data!!
        hosts.commitPairedHost(host)
        val store = paired.store!!
        deviceAuth.saveDeviceAuth(paired.token, store.id, store.name, store.slug, store.tenantId, store.locale)

        val live = LiveUpdatesClient(net.client, hosts, deviceAuth)
        live.connect()
        withTimeout(10_000) { live.connected.first { it } }
        // Started undispatched so collection of signals begins at once, before the test order is
        // requested.
        val signal = async(start = CoroutineStart.UNDISPATCHED) { live.signals.first() }
        assertEquals(true, safeApiCallSimple { api.sendTestOrder(TestOrderRequest()) }.success)
        assertEquals(SignalKind.ORDERS, withTimeout(10_000) { signal.await() }.kind)
        live.disconnect()
    }
}
