// Stand-in for a network receipt printer: a plain TCP listener on 127.0.0.1 that keeps the bytes
// of each connection (one print job per connection, as the app sends them). It answers nothing,
// so the app's GS I identity queries only time out.
package `is`.spatula.merchant.stubs.server

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

class PrinterListener {
    private var server: ServerSocket? = null
    private val received = mutableListOf<ByteArray>()
    private val lock = Object()

    /** Bytes of every closed connection, in the order the connections were accepted. */
    val jobs: List<ByteArray>
        get() = synchronized(lock) { received.toList() }

    /** Starts listening on [port] (0: a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        thread(isDaemon = true, name = "printer-listener") {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (_: SocketException) {
                    break
                }
                thread(isDaemon = true, name = "printer-job") { receive(client) }
            }
        }
        return socket.localPort
    }

    /** Reads until the app closes the connection, then keeps the bytes as one job. */
    private fun receive(client: Socket) {
        val bytes = ByteArrayOutputStream()
        client.use { runCatching { it.getInputStream().copyTo(bytes) } }
        synchronized(lock) {
            received.add(bytes.toByteArray())
            lock.notifyAll()
        }
    }

    /**
     * Waits until [count] connections have closed, or [timeoutMs] has passed, and returns the jobs
     * received by then.
     */
    fun awaitJobs(count: Int, timeoutMs: Long): List<ByteArray> = synchronized(lock) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (received.size < count) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        received.toList()
    }

    fun shutdown() {
        server?.close()
    }
}
