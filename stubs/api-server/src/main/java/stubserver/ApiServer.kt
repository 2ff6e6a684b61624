// Backend stand-in for the comic app: a JDK HttpServer on loopback answering /app_api/api.php actions, the update SSE stream, /img PNGs and the APK download from seed.json.
package stubserver

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** One request: query and form fields merged, plus the file parts of a multipart body. */
class Req(val params: Map<String, String>, val files: List<Part>) {
    /** The first non-empty value among [keys]. */
    fun p(vararg keys: String): String? = keys.firstNotNullOfOrNull { k -> params[k]?.takeIf { it.isNotEmpty() } }
    fun int(key: String, def: Int) = params[key]?.toIntOrNull() ?: def
}

class Part(val name: String, val filename: String?, val bytes: ByteArray)

/**
 * Start with [start] (port 0 = a free port); it returns the base URL that the app's `comic.api.base` takes.
 * [addChapter] adds a chapter on the server side, as an author would, so the update stream reports it.
 */
object ApiServer {
    val gson = GsonBuilder().disableHtmlEscaping().create()
    /** Interval of the SSE `heartbeat` event. */
    @Volatile var heartbeatMillis = 15_000L
    @Volatile private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile var running = false
        private set
    lateinit var base: String
    lateinit var db: Store
    private val pngCache = HashMap<String, ByteArray>()

    @Synchronized fun start(port: Int = 0): String {
        server?.let { return base }
        db = Store.load()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-api").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> try { route(ex) } catch (e: Exception) { e.printStackTrace() } finally { ex.close() } }
        s.start()
        running = true
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    @Synchronized fun stop() {
        if (server == null) return
        running = false
        synchronized(db) { (db as Object).notifyAll() }
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** Adds a chapter of [pages] generated page images to [comicId]; returns the chapter id, or null for an unknown comic. */
    fun addChapter(comicId: String, name: String, pages: Int = 3): String? = synchronized(db) {
        val c = db.comic(comicId) ?: return null
        val id = db.newId()
        Actions.appendChapter(c, Chapter(id, name, (1..pages).map { "page_${id}_$it" }, Store.now()))
        (db as Object).notifyAll()
        id
    }

    fun img(name: String) = "$base/img/$name.png"

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = parseForm(ex.requestURI.rawQuery)
        when {
            path.startsWith("/img/") -> image(ex, path.removePrefix("/img/").removeSuffix(".png"))
            path == "/download/app.apk" -> {
                // The APK: a generated file of the size the version record names.
                val bytes = ByteArray(db.app.size) { (it * 31).toByte() }
                send(ex, 200, "application/vnd.android.package-archive", bytes)
            }
            path == "/app_api/comic_update.php" -> {
                val uid = query["uid"] ?: ""
                if (query["action"] == "stream") Updates.stream(ex, uid)
                else json(ex, synchronized(db) { Actions.ok(Updates.counts(uid)) })
            }
            path == "/app_api/api.php" -> {
                val (form, files) = body(ex)
                val answer = synchronized(db) {
                    runCatching { Actions.handle(query["action"] ?: "", Req(query + form, files)) }
                        .getOrElse { Actions.fail("服务器错误: $it") }.also { (db as Object).notifyAll() }
                }
                json(ex, answer)
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun json(ex: HttpExchange, body: Any) =
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun parseForm(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv -> kv.substringBefore('=').dec() to kv.substringAfter('=', "").dec() }

    private fun String.dec() = URLDecoder.decode(this, "UTF-8")

    /** Form fields and file parts of a POST body (url-encoded or multipart/form-data). */
    private fun body(ex: HttpExchange): Pair<Map<String, String>, List<Part>> {
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (!type.startsWith("multipart/")) return parseForm(String(bytes, Charsets.UTF_8)) to emptyList()
        val boundary = type.substringAfter("boundary=").trim('"')
        // ISO-8859-1 maps each byte to one char, so slicing the text slices the bytes.
        val parts = String(bytes, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
            val headEnd = chunk.indexOf("\r\n\r\n")
            if (headEnd < 0) return@mapNotNull null
            val head = chunk.substring(0, headEnd)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            Part(name, file, chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        val (files, fields) = parts.partition { it.filename != null }
        return fields.associate { it.name to String(it.bytes, Charsets.UTF_8) } to files
    }

    private fun image(ex: HttpExchange, name: String) {
        val bytes = synchronized(db) { db.uploads[name] } ?: synchronized(pngCache) {
            pngCache.getOrPut(name) {
                val (w, h) = when (name.substringBefore('_')) {
                    "cover" -> 300 to 400; "page" -> 600 to 850; "banner" -> 720 to 320; "avatar" -> 128 to 128; else -> 200 to 200
                }
                val hash = name.hashCode() * -0x61c88647
                png(w, h, (hash xor (hash ushr 11)) and 0xDFDFDF or 0x202020)
            }
        }
        send(ex, 200, "image/png", bytes)
    }

    /** A [w]×[h] PNG of one colour. */
    fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + 3 * w)
        for (x in 0 until w) { row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte() }
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        val d = DataOutputStream(out)
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}

/** README command: starts the server (optional port argument) and prints its base URL. */
fun main(args: Array<String>) {
    println(ApiServer.start(args.firstOrNull()?.toIntOrNull() ?: 0))
    Thread.currentThread().join()
}

/** Update counts of a user's favourites and the server-sent-events stream of them. */
object Updates {
    /** Favourite comic id -> chapters added since the user last read it. */
    fun counts(uid: String): Map<String, Int> = ApiServer.db.let { db ->
        db.favorites.filter { it.user == uid }.mapNotNull { f -> db.comic(f.comic)?.let { f.comic to (it.chs.size - f.seen).coerceAtLeast(0) } }.toMap()
    }

    private fun items(ids: Collection<String>) = ids.mapNotNull { ApiServer.db.comic(it) }.map { mapOf("id" to it.id, "name" to it.title) }

    /** `init` with the current count, `update` when it changes (items: the updated comics, those that just gained chapters first), `heartbeat` between. */
    fun stream(ex: HttpExchange, uid: String) {
        val db = ApiServer.db
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(name: String, data: Any) {
            out.write("event: $name\ndata: ${ApiServer.gson.toJson(data)}\n\n".toByteArray()); out.flush()
        }
        val updated = { synchronized(db) { counts(uid).filterValues { it > 0 } } }
        var last = updated()
        try {
            event("init", mapOf("count" to last.size))
            var beat = System.currentTimeMillis()
            while (ApiServer.running) {
                synchronized(db) { (db as Object).wait(500) }
                val now = updated()
                if (now != last) {
                    val order = now.keys.sortedBy { now.getValue(it) <= (last[it] ?: 0) }
                    event("update", mapOf("count" to now.size, "prev_count" to last.size, "items" to synchronized(db) { items(order) }))
                    last = now
                }
                if (System.currentTimeMillis() - beat >= ApiServer.heartbeatMillis) {
                    event("heartbeat", emptyMap<String, Any>()); beat = System.currentTimeMillis()
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        }
    }
}
