package appletserver

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the applet server. A JDK HttpServer on 127.0.0.1, on a port picked at start,
 * serving from the files given to it: framework info (plain under /api/v1, encrypted under /api/v2)
 * and the framework zip; applet info by id (gray), by review version and by QR code id; applet
 * archives and package zips; favourites; net-disk uploads (multipart "file") and feedback. md5s
 * are computed from the served files. Encrypted data is Base64 of a 16-byte IV and
 * AES/CBC/PKCS5Padding of {"uuid","data"}, keyed with MD5(sdkSecret).
 */
class StubAppletServer(private val sdkSecret: String = "") {

    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var framework: JsonObject? = null
    private var frameworkZip: File? = null
    private val applets = LinkedHashMap<String, JsonObject>()
    private val codes = HashMap<String, String>()
    private val files = HashMap<String, File>()
    private val favorites = HashSet<String>()

    /** Files uploaded to the net disk, by the path answered for each. */
    val netDisk: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()

    /** Feedback received, in order. */
    val feedbacks: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** While set, feedback is refused with 503. */
    @Volatile
    var feedbackDown = false

    /** While set, encrypted data carries this uuid instead of the request's. */
    @Volatile
    var replyUuid: String? = null

    /** The paths asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The server's root, for FinStoreConfig.apiServer. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, """{"error":"${e.message}"}""".toByteArray())
            }
        }
    }

    fun start(): StubAppletServer = apply { server.start() }

    fun stop() = server.stop(0)

    /**
     * Serves [zip] as the latest framework [version]; [md5] overrides the computed one. With
     * [ftpkgSha256] it is served as a stream package too.
     */
    fun framework(version: String, zip: File, md5: String? = null, ftpkgSha256: String? = null) {
        frameworkZip = zip
        framework = JsonObject().apply {
            addProperty("version", version)
            addProperty("downUrl", "/files/framework/$version.zip")
            addProperty("downMd5", md5 ?: md5(zip))
            addProperty("sequence", 1)
            ftpkgSha256?.let { addProperty("ftpkgUrl", "/files/framework/$version.ftpkg"); addProperty("ftpkgSha256", it) }
        }
    }

    /**
     * Serves the applet whose server fields are [info] (appId, sequence, name...), with its
     * [archive] or its [packages] (filename to zip), and found by QR code [codeId] too.
     */
    fun applet(info: Map<String, Any?>, archive: File? = null, packages: Map<String, File> = emptyMap(), codeId: String? = null) {
        val json = gson.toJsonTree(info).asJsonObject
        val appId = json.get("appId").asString
        val sequence = json.get("sequence")?.asInt ?: 0
        archive?.let {
            json.addProperty("fileMd5", md5(it))
            files["/api/v1/mop/applet/download/$appId/$sequence"] = it
        }
        json.getAsJsonArray("packages")?.forEach { element ->
            val pack = element.asJsonObject
            val name = pack.get("filename")?.asString ?: (pack.get("name").asString + ".zip")
            packages[name]?.let {
                pack.addProperty("fileMd5", md5(it))
                files["/api/v1/mop/applet/download/$appId/$sequence/$name"] = it
            }
        }
        applets[appId] = json
        codeId?.let { codes[it] = appId }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bytes = exchange.requestBody.readBytes()
        requests += path
        if (path == "/api/v1/mop/netdisk/upload") return upload(exchange, bytes)
        val body = bytes.toString(Charsets.UTF_8)
        val req = if (body.isNotBlank()) gson.fromJson(body, JsonObject::class.java) else JsonObject()
        val v2 = path.startsWith("/api/v2/")
        val uuid = query["uuid"] ?: req.get("uuid")?.asString
        val route = path.replaceFirst("/api/v2/", "/api/v1/")
        when {
            route == "/api/v1/mop/runtime/latest-basic-pack" -> data(exchange, framework, v2, uuid)
            path.startsWith("/files/framework/") -> file(exchange, frameworkZip)
            route == "/api/v1/mop/runtime/applet/gray" -> data(exchange, applets[req.get("appId")?.asString], v2, uuid)
            route == "/api/v1/mop/runtime/applet/version" -> data(exchange, applets[req.get("appId")?.asString], v2, uuid)
            route.startsWith("/api/v1/mop/runtime/applet/") && route.contains("/version/") ->
                data(exchange, applets[route.removePrefix("/api/v1/mop/runtime/applet/").substringBefore("/")], v2, uuid)
            route == "/api/v1/mop/runtime/applet/code" -> data(exchange, codes[req.get("codeId")?.asString]?.let { applets[it] }, v2, uuid)
            path.startsWith("/api/v1/mop/applet/download/") -> file(exchange, files[path])
            route.startsWith("/api/v1/mop/applet/favorite/") -> favorite(exchange, route.removePrefix("/api/v1/mop/applet/favorite/"), req.apply { query.forEach { (k, v) -> if (!has(k)) addProperty(k, v) } })
            route == "/api/v1/mop/applet/feedback" -> if (feedbackDown) reply(exchange, 503, "{}".toByteArray()) else {
                feedbacks += req
                data(exchange, JsonObject(), false, null)
            }
            else -> reply(exchange, 404, """{"error":"not found: $path"}""".toByteArray())
        }
    }

    /** Keeps the multipart part "file" under "netdisk/<md5>.<extension>" and answers that path. */
    private fun upload(exchange: HttpExchange, body: ByteArray) {
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split(boundary).firstOrNull { it.contains("name=\"file\"") }
        if (part == null) return reply(exchange, 400, "{}".toByteArray())
        val name = part.substringAfter("filename=\"").substringBefore("\"")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val path = "netdisk/" + md5(content) + name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        netDisk[path] = content
        data(exchange, JsonObject().apply { addProperty("path", path) }, false, null)
    }

    private fun favorite(exchange: HttpExchange, action: String, req: JsonObject) {
        val key = "${req.get("userId")?.asString}/${req.get("appId")?.asString}"
        val data = JsonObject()
        when (action) {
            "state" -> data.addProperty("isFavorite", key in favorites)
            "add" -> favorites += key
            "remove" -> favorites -= key
            "list" -> data.add("list", gson.toJsonTree(favorites.filter { it.startsWith(req.get("userId")?.asString + "/") }
                .map { mapOf("appId" to it.substringAfter("/")) }))
        }
        data(exchange, data, false, null)
    }

    private fun data(exchange: HttpExchange, data: JsonObject?, encrypted: Boolean, uuid: String?) {
        if (data == null) {
            reply(exchange, 404, """{"error":"no such applet or framework"}""".toByteArray())
            return
        }
        val payload = if (encrypted) {
            JsonObject().apply { addProperty("encryptData", encrypt(JsonObject().apply { addProperty("uuid", replyUuid ?: uuid); add("data", data) }.toString())) }
        } else data
        val response = JsonObject().apply { add("data", payload); addProperty("hashcode", md5(data.toString().toByteArray())) }
        reply(exchange, 200, response.toString().toByteArray())
    }

    private fun file(exchange: HttpExchange, file: File?) {
        if (file == null || !file.exists()) reply(exchange, 404, "{}".toByteArray()) else reply(exchange, 200, file.readBytes())
    }

    private fun reply(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun encrypt(plain: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = MessageDigest.getInstance("MD5").digest(sdkSecret.toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    companion object {
        fun md5(file: File) = md5(file.readBytes())

        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
