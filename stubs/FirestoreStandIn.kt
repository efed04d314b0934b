/*
 * Stand-in for Cloud Firestore's REST API, which can't be had here: a small in-memory server on
 * this machine for runs and tests of the background poller. It keeps documents, answers document
 * reads (GET), single-field EQUAL queries over a collection's direct children (POST :runQuery) and
 * takes writes (PATCH, replacing the document's fields). Every request needs a bearer token that
 * issueToken handed out; any other is refused with 401. Not Firestore: no rules, indexes or
 * transactions.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirestoreStandIn(port: Int = 0, private val projectId: String = "gageh-surian") {
    private class Stored(val fields: JSONObject, val createMs: Long, val updateMs: Long)

    private val root = "projects/$projectId/databases/(default)/documents"
    private val docs = ConcurrentHashMap<String, Stored>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> ex.use { handle(it) } }
    }

    /** What BackgroundFirestorePoller.baseUrl is set to. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/v1/$root"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun issueToken(): String = UUID.randomUUID().toString().also { tokens += it }

    fun revokeToken(token: String) = tokens.remove(token)

    /** Writes a document as PATCH does; plain values are wrapped in Firestore's typed values. */
    fun put(path: String, vararg fields: Pair<String, Any>) {
        val f = JSONObject()
        for ((k, v) in fields) f.put(k, typed(v))
        write(path, f)
    }

    private fun typed(v: Any): JSONObject = when (v) {
        is Boolean -> JSONObject().put("booleanValue", v)
        is Int, is Long -> JSONObject().put("integerValue", v.toString())
        is Double -> JSONObject().put("doubleValue", v)
        else -> JSONObject().put("stringValue", v.toString())
    }

    private fun write(path: String, fields: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val stored = Stored(fields, docs[path]?.createMs ?: now, now)
        docs[path] = stored
        return render(path, stored)
    }

    private fun render(path: String, d: Stored) = JSONObject()
        .put("name", "$root/$path")
        .put("fields", d.fields)
        .put("createTime", Instant.ofEpochMilli(d.createMs).toString())
        .put("updateTime", Instant.ofEpochMilli(d.updateMs).toString())

    private fun handle(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ") !in tokens) {
            return reply(ex, 401, error(401, "UNAUTHENTICATED"))
        }
        val path = ex.requestURI.path.substringAfter("/v1/$root", "\u0000")
        if (path == "\u0000") return reply(ex, 404, error(404, "NOT_FOUND"))
        val body = ex.requestBody.bufferedReader().readText()
        when {
            ex.requestMethod == "POST" && path.endsWith(":runQuery") ->
                reply(ex, 200, runQuery(path.removeSuffix(":runQuery").trim('/'), JSONObject(body).getJSONObject("structuredQuery")).toString())
            ex.requestMethod == "PATCH" -> reply(ex, 200, write(path.trim('/'), JSONObject(body).optJSONObject("fields") ?: JSONObject()).toString())
            ex.requestMethod == "GET" -> docs[path.trim('/')]?.let { reply(ex, 200, render(path.trim('/'), it).toString()) }
                ?: reply(ex, 404, error(404, "NOT_FOUND"))
            else -> reply(ex, 400, error(400, "INVALID_ARGUMENT"))
        }
    }

    private fun runQuery(parent: String, query: JSONObject): JSONArray {
        val collection = query.getJSONArray("from").getJSONObject(0).getString("collectionId")
        val prefix = if (parent.isEmpty()) "$collection/" else "$parent/$collection/"
        val filter = query.optJSONObject("where")?.optJSONObject("fieldFilter")
        val out = JSONArray()
        for ((path, d) in docs.toSortedMap()) {
            if (!path.startsWith(prefix) || path.removePrefix(prefix).contains('/')) continue
            if (filter != null) {
                if (filter.getString("op") != "EQUAL") continue
                val actual = d.fields.optJSONObject(filter.getJSONObject("field").getString("fieldPath"))
                if (actual?.toString() != filter.getJSONObject("value").toString()) continue
            }
            out.put(JSONObject().put("document", render(path, d)).put("readTime", Instant.now().toString()))
        }
        // Firestore answers an empty result with one row holding only readTime.
        if (out.length() == 0) out.put(JSONObject().put("readTime", Instant.now().toString()))
        return out
    }

    private fun error(code: Int, status: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("status", status)).toString()

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in alone on the port given (default 8085) and prints a token to use. */
fun main(args: Array<String>) {
    val standIn = FirestoreStandIn(args.firstOrNull()?.toInt() ?: 8085).start()
    println("Firestore stand-in at ${standIn.baseUrl}, token ${standIn.issueToken()}")
}
