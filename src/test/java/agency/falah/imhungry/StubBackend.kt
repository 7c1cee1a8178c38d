package agency.falah.imhungry

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Test side of stubs/server.js: starts it when nothing answers on the app's port (and stops it
 * when the JVM ends), and calls it directly to set up accounts and households.
 */
object StubBackend {
    private const val PORT = 8765
    private val out = CopyOnWriteArrayList<String>()
    private var started = false

    data class Account(val token: String, val id: Int, val name: String, val email: String, val password: String)

    @Synchronized
    fun ensure() {
        if (started) return
        started = true
        if (runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess) return
        val proc = ProcessBuilder("node", "stubs/server.js", "$PORT").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val ready = CountDownLatch(1)
        thread(isDaemon = true) {
            proc.inputStream.bufferedReader().forEachLine { out.add(it); if (it.startsWith("listening")) ready.countDown() }
        }
        check(ready.await(15, TimeUnit.SECONDS)) { "stubs/server.js did not start" }
    }

    /** POSTs [body] to `index.php?r=route` (GET with [query] when body is null). */
    fun call(route: String, body: Map<String, Any?>? = emptyMap(), token: String? = null, query: Map<String, Any> = emptyMap()): JsonObject {
        val q = query.entries.joinToString("") { "&${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
        val con = URL("http://127.0.0.1:$PORT/index.php?r=$route$q").openConnection() as HttpURLConnection
        if (token != null) con.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            con.requestMethod = "POST"; con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        }
        val stream = try { con.inputStream } catch (e: IOException) { con.errorStream }
        return Gson().fromJson(stream.bufferedReader().readText(), JsonObject::class.java)
    }

    fun register(name: String = "Tester", password: String = "secret1"): Account {
        val email = "t${UUID.randomUUID().toString().take(12)}@example.com"
        val r = call("auth/register", mapOf("name" to name, "email" to email, "password" to password))
        return Account(r["token"].asString, r["user"].asJsonObject["id"].asInt, name, email, password)
    }

    /** The user that [token] is signed in as, as the backend has it. */
    fun me(token: String): JsonObject = call("auth/me", null, token)["user"].asJsonObject

    /** Creates a household owned by [owner]; returns its id and invite code. */
    fun createHousehold(owner: Account, name: String = "Home"): Pair<Int, String> {
        val f = call("families/create", mapOf("name" to name), owner.token)["family"].asJsonObject
        return f["id"].asInt to f["invite_code"].asString
    }

    /** The newest mail link of [kind] (verify or reset) printed for [email]. */
    fun mailLink(email: String, kind: String): String {
        repeat(50) {
            out.lastOrNull { it.startsWith("MAIL $email ") && "r=$kind&" in it }?.let { return it.substringAfterLast(' ') }
            Thread.sleep(100)
        }
        error("no $kind mail for $email")
    }

    fun printed(prefix: String): List<String> = out.filter { it.startsWith(prefix) }
}
