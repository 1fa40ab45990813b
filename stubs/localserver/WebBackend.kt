// Stand-in for the app's own web back end (not here): pin_restore and feedback, the form posts of
// ForgotPasswordModel and FeedbackModel. pin_restore writes the mail it would send into LocalServer.dir/outbox;
// feedback keeps each message and its log bundle in LocalServer.dir/feedback.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

object WebBackend {
    private val counter = AtomicInteger()

    fun register(server: HttpServer) {
        server.createContext("/pin_restore") { exchange -> answer(exchange) { pinRestore(it) } }
        server.createContext("/feedback") { exchange -> answer(exchange) { feedback(it) } }
    }

    private class Part(val filename: String?, val data: ByteArray)

    private fun pinRestore(form: Map<String, Part>): Pair<Int, String> {
        val email = form["email"]?.text()
        if (email.isNullOrBlank()) return 400 to "error: no e-mail"
        val mail = "To: $email\nSubject: PIN restore\nLocale: ${form["locale"]?.text()}\n" +
            "User: ${form["id"]?.text()} (version ${form["version"]?.text()})\n\nYour new PIN: ${form["new_pwd"]?.text()}\n"
        File(LocalServer.dir, "outbox").apply { mkdirs() }.resolve("${nextName()}.txt").writeText(mail)
        return 200 to "ok"
    }

    private fun feedback(form: Map<String, Part>): Pair<Int, String> {
        val folder = File(LocalServer.dir, "feedback/${nextName()}").apply { mkdirs() }
        folder.resolve("message.txt").writeText("From: ${form["email"]?.text()}\n\n${form["text"]?.text()}\n")
        form["logfile"]?.let { folder.resolve(File(it.filename ?: "logfile").name).writeBytes(it.data) }
        return 200 to "ok"
    }

    private fun nextName() = "${System.currentTimeMillis()}-${counter.incrementAndGet()}"

    private fun Part.text() = String(data, Charsets.UTF_8)

    private fun answer(exchange: HttpExchange, handle: (Map<String, Part>) -> Pair<Int, String>) {
        val (code, body) = handle(parseForm(exchange))
        try { LocalServer.send(exchange, code, body.toByteArray(), "text/plain; charset=UTF-8") } finally { exchange.close() }
    }

    /** Reads a multipart/form-data body into its named parts. */
    private fun parseForm(exchange: HttpExchange): Map<String, Part> {
        // Only a lower-case boundary= is found, and its value runs to the end of the header; HTTP
        // also allows the parameter name in any case, a quoted value and further parameters after
        // it.
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        val body = exchange.requestBody.use { it.readBytes() }
        if (boundary.isNullOrEmpty()) return emptyMap()
        // ISO-8859-1 maps each byte to one char, so binary parts survive the split.
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val name = Regex("""\bname="([^"]*)"""").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val filename = Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1)
            name to Part(filename, chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}
