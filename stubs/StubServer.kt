/*
 * Stand-in for the Overcast server and the global service, which can't be had here, on 127.0.0.1
 * (port: the first argument, else config.json's). GET /media/<file> serves stubs/media; POST /redeem
 * looks {"code"} up in stubs/codes.tsv (200, 404, or 400 for a body that is not JSON); any other GET
 * serves ota.json and packs, unsigned, from the folder given as the second argument.
 */
package tv.overcast.player

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

import org.json.JSONException
import org.json.JSONObject

class StubServer(port: Int = defaultPort(), private val ota: File? = null) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> ex.use { handle(it) } }
        start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val (status, body) = when {
            ex.requestMethod == "POST" && path == "/redeem" -> redeem(ex.requestBody.reader().readText()).let { it.first to it.second.toByteArray() }
            path.startsWith("/media/") -> file(File("stubs/media", path.removePrefix("/media/")))
            else -> file(ota?.let { File(it, path) })
        }
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun file(f: File?) = if (f?.isFile == true) 200 to f.readBytes() else 404 to "not found\n".toByteArray()

    private fun redeem(text: String): Pair<Int, String> {
        val code = try {
            JSONObject(text).getString("code")
        } catch (_: JSONException) {
            return 400 to "{\"error\": \"not JSON\"}\n"
        }
        val row = File("stubs/codes.tsv").readLines().map { it.split('\t') }.firstOrNull { it[0] == code }
            ?: return 404 to JSONObject().put("error", "unknown code: $code").toString(2) + "\n"
        return 200 to JSONObject().put("origin", row[1]).put("login", row[2]).toString(2) + "\n"
    }

    companion object {
        fun defaultPort() = Regex("\"server\":\\s*\"[^\"]*:(\\d+)")
            .find(File("src/main/assets/config.json").readText())!!.groupValues[1].toInt()

        @JvmStatic
        fun main(args: Array<String>) {
            StubServer(args.getOrNull(0)?.toInt() ?: defaultPort(), args.getOrNull(1)?.let(::File))
        }
    }
}
