// Stand-in for the servers the app talks to and that are not here (its own web back end for PIN restore and
// feedback, Google Drive and its token endpoint): one HTTP server on this machine, at the port the defaults in
// res/xml/remote_config_defaults.xml name. The run command and the tests start it; each part adds its handlers.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object LocalServer {
    const val PORT = 8089

    /** What the server keeps (outbox, received feedback, Drive files), where a run can read it. */
    val dir = File(System.getProperty("localserver.dir", "target/localserver"))

    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        dir.mkdirs()
        // Plain HTTP on the loopback address, where Google serves Drive and its token endpoint
        // over HTTPS.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            WebBackend.register(this)
            DriveServer(File(dir, "drive")).register(this)
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Sends [code] with [data] as the body (no body when it is empty). */
    fun send(ex: HttpExchange, code: Int, data: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.write(data)
    }
}
