// Stand-in for the app's servers, which these machines cannot reach: the cloud and licence server
// (https://cloud.example/api/v1) and the update server (https://updates.example). One small HTTPS
// server on this machine speaks the client's protocol: gzip request bodies, {"ok": true, ...}
// replies and {"ok": false, "error": {"code", "message"}} failures. As a licence server it always
// refuses: activate and license/activate refuse every code, and session and license/session refuse
// every token it never issued (it issues none; a test may register a wellness center token of its
// own). Results are stored, returned and deleted for real under 6-digit cloud ids with delete
// tokens. The update route answers with the version it is started with.
// The app's code is not changed to reach it: the JVM settings in pom.xml (jdk.net.hosts.file and a
// trust store made by keytool) point those host names at 127.0.0.1 and trust its certificate.
package com.nortatra.biomatrixscan.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class HostsStandIn(
    /** The version the update route reports as available. */
    private val availableVersion: String,
    /** Device tokens a test registers as issued to wellness centers, with the center's name. */
    private val centerTokens: Map<String, String> = emptyMap(),
    private val port: Int = 443,
) : AutoCloseable {
    private class Stored(val centerId: String, val deleteToken: String, val payload: JSONObject)

    private val results = ConcurrentHashMap<String, Stored>()
    private val tokens = ConcurrentHashMap(centerTokens)
    private val centerIds = centerTokens.keys.withIndex().associate { it.value to "center-${it.index}" }
    private val random = SecureRandom()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("standin.keystore")).use { load(it, PASSWORD.toCharArray()) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/api/v1/") { exchange -> respond(exchange) { cloud(exchange) } }
        server.createContext("/androidappver.php") { exchange ->
            respond(exchange) { 200 to ok().put("app", "biomatrix").put("platform", "android").put("version", availableVersion) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange, handle: () -> Pair<Int, JSONObject>) {
        val (status, body) = runCatching(handle).getOrElse { 422 to error("invalid_data", it.message ?: "Invalid request.") }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun error(code: String, message: String) =
        JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message))

    private fun body(exchange: HttpExchange): JSONObject {
        val raw = exchange.requestBody.readBytes()
        val text = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
            GZIPInputStream(raw.inputStream()).readBytes().decodeToString()
        } else raw.decodeToString()
        return JSONObject(text)
    }

    private fun centerId(token: String) = centerIds.getValue(token)

    private fun cloud(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val center = token?.takeIf { tokens.containsKey(it) }
        val refused = 401 to error("unauthorized", "This device is not authorised.")
        val post = exchange.requestMethod == "POST"
        return when {
            post && (path == "activate" || path == "license/activate") ->
                422 to error("invalid_activation_code", "The activation code is not valid.")
            path == "license/session" || path == "license/deactivate" -> refused
            center == null && !(post && path.startsWith("results/delete")) -> refused
            path == "session" -> 200 to ok().put(
                "wellness_center",
                JSONObject().put("id", centerId(center!!)).put("name", tokens.getValue(center))
                    .put("address", "").put("telephone", "").put("email", ""),
            )
            post && path == "deactivate" -> 200 to ok().also { tokens.remove(center) }
            post && path == "results" -> upload(center!!, body(exchange))
            !post && path.startsWith("results/") -> {
                val cloudId = path.removePrefix("results/")
                val stored = results[cloudId]?.takeIf { it.centerId == centerId(center!!) }
                    ?: return 404 to error("not_found", "No result has this cloud id.")
                200 to ok().put("cloud_id", cloudId).put("delete_token", stored.deleteToken).put("payload", stored.payload)
            }
            post && path == "results/delete" -> delete(center, listOf(body(exchange)))
            post && path == "results/delete-batch" -> body(exchange).getJSONArray("results")
                .let { items -> delete(center, List(items.length()) { items.getJSONObject(it) }) }
            else -> 404 to error("not_found", "Unknown endpoint.")
        }
    }

    private fun upload(center: String, payload: JSONObject): Pair<Int, JSONObject> {
        require(payload.getInt("schema_version") == 1) { "Unknown schema version." }
        val cloudId = generateSequence { "%06d".format(random.nextInt(1_000_000)) }.first { !results.containsKey(it) }
        val deleteToken = UUID.randomUUID().toString()
        results[cloudId] = Stored(centerId(center), deleteToken, payload)
        return 200 to ok().put("cloud_id", cloudId).put("delete_token", deleteToken)
            .put("uploaded_at_epoch_ms", System.currentTimeMillis())
    }

    /** Each result goes with its center's token or its own delete token; all are checked before any goes. */
    private fun delete(center: String?, items: List<JSONObject>): Pair<Int, JSONObject> {
        val ids = items.map { item ->
            val cloudId = item.getString("cloud_id")
            val stored = results[cloudId] ?: return 404 to error("not_found", "No result has this cloud id.")
            val allowed = (center != null && stored.centerId == centerId(center)) ||
                item.optString("delete_token") == stored.deleteToken
            if (!allowed) return 403 to error("forbidden", "The delete token does not match.")
            cloudId
        }
        ids.forEach(results::remove)
        return 200 to ok().put("deleted", ids.size)
    }

    companion object {
        const val PASSWORD = "standin"
    }
}
