// Stand-in for the product's backend (not available): serves the app API of api/AppApi.kt and
// api/NotificationApi.kt, the app configuration and the web login page on a loopback port, with its
// own users, sessions, cameras and push registrations kept in memory.
package stub.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class BackendServer(port: Int = 0, configsJson: String = File("src/main/assets/configs.json").readText()) {

    class User(val name: String, val password: String, val organization: String, val avatar: String)

    class Session(val token: String, val user: User, var lastAccess: Long)

    class Camera(val serial: String, val cameraNo: Int)

    /** One push registration per app instance, as registernotification and setnotification leave it. */
    class Registration(val token: String, val registerId: String, val oldRegisterId: String?,
                       val pushPlatformType: Int, val appInstanceId: String, val appId: String,
                       val osType: Int, val deviceBrand: String, var isEnabled: Boolean)

    val users = ConcurrentHashMap(mapOf("admin" to User("admin", "admin123", "Demo Organization", "/avatar/admin.png")))
    val cameras = ConcurrentHashMap(mapOf("1001" to Camera("D12345678", 1), "1002" to Camera("D87654321", 2)))
    val sessions = ConcurrentHashMap<String, Session>()
    val registrations = ConcurrentHashMap<String, Registration>()
    /** verCodeId -> the code last issued for it. */
    val verCodes = ConcurrentHashMap<String, String>()
    /** "METHOD path" of every request received, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())

    private val gson = Gson()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val configs = JsonParser().parse(configsJson).asJsonObject
    private val loginPath = URI(configs.getAsJsonObject("uris").getAsJsonObject("login").get("url").asString).path
    /** The other configured pages (tabs, profile links) and the cloud-set page. */
    private val pagePaths = configs.getAsJsonObject("uris").entrySet()
            .map { URI(it.value.asJsonObject.get("url").asString).path }.toSet() + "/cloudset"
    private val splashPath = configs.getAsJsonObject("splash")?.get("img")?.asString

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString())
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Checks the credentials and issues a token valid until logoff, as the login page does. */
    fun login(name: String, password: String): String? {
        val user = users[name]?.takeIf { it.password == password } ?: return null
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = Session(token, user, System.currentTimeMillis())
        return token
    }

    private fun session(token: String?) = token?.let { sessions[it] }?.apply { lastAccess = System.currentTimeMillis() }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $path")
        val params = parseForm(exchange.requestURI.rawQuery) +
                parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        when (path) {
            "/v1/app/getconfig" -> sendJson(exchange, 200, configsWithOwnDomains())
            "/v1/app/verifytoken" -> {
                val session = session(params["token"])
                sendJson(exchange, 200, mapOf(
                        "Token" to session?.token, "Validity" to (session != null),
                        "LastAccessedTime" to session?.lastAccess?.toString(), "MaxInactiveInterval" to session?.let { 1800 },
                        "EventBadge" to 0, "UserName" to session?.user?.name,
                        "OrganizationName" to session?.user?.organization, "Avatar" to session?.user?.let { avatarUrl(it) }))
            }
            "/v1/app/getaccountinfo" -> withSession(exchange, params) { user ->
                sendJson(exchange, 200, mapOf("UserName" to user.name, "OrganizationName" to user.organization,
                        "Avatar" to avatarUrl(user)))
            }
            "/v1/app/getvercode" -> withSession(exchange, params) {
                val code = String.format("%06d", random.nextInt(1000000))
                verCodes[params["verCodeId"] ?: ""] = code
                sendJson(exchange, 200, mapOf("VerCode" to code))
            }
            "/v1/app/getvideomonitortoken" -> withSession(exchange, params) {
                val camera = cameras[params["positionid"]]
                if (camera == null) sendJson(exchange, 404, mapOf("Message" to "unknown position"))
                else sendJson(exchange, 200, mapOf("AccessToken" to UUID.randomUUID().toString(),
                        "ExpiredTime" to System.currentTimeMillis() + 7200_000L, "AppKey" to "standin-appkey",
                        "DeviceSerial" to camera.serial, "CameraNo" to camera.cameraNo))
            }
            "/v1/app/logoff" -> {
                params["token"]?.let { sessions.remove(it) }
                send(exchange, 200, "application/json", "{}")
            }
            "/v1/app/registernotification" -> withSession(exchange, params) {
                val instanceId = params["appInstanceId"] ?: ""
                registrations[instanceId] = Registration(params["token"]!!, params["registerId"] ?: "",
                        params["oldRegisterId"], params["pushPlatformType"]?.toIntOrNull() ?: -1, instanceId,
                        params["appId"] ?: "", params["osType"]?.toIntOrNull() ?: 0, params["deviceBrand"] ?: "",
                        params["isEnabled"] == "true")
                sendJson(exchange, 200, mapOf("Result" to true))
            }
            "/v1/app/setnotification" -> withSession(exchange, params) {
                val registration = registrations[params["appInstanceId"]]
                registration?.isEnabled = params["isEnabled"] == "true"
                sendJson(exchange, 200, mapOf("Result" to (registration != null)))
            }
            loginPath -> loginPage(exchange, params)
            splashPath -> sendImage(exchange, 360, 640, 0x1E88E5)
            in users.values.map { it.avatar } -> sendImage(exchange, 96, 96, 0xFB8C00)
            in pagePaths -> send(exchange, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><title>$path</title></head><body><h1>$path</h1></body></html>")
            else -> send(exchange, 404, "text/plain", "not found")
        }
    }

    private fun withSession(exchange: HttpExchange, params: Map<String, String>, block: (User) -> Unit) {
        val session = session(params["token"])
        if (session == null) sendJson(exchange, 401, mapOf("Message" to "invalid token")) else block(session.user)
    }

    private fun loginPage(exchange: HttpExchange, params: Map<String, String>) {
        if (exchange.requestMethod == "POST") {
            val token = login(params["username"] ?: "", params["password"] ?: "")
            if (token != null) {
                exchange.responseHeaders.add("Location", "dvt://user/login?token=" + URLEncoder.encode(token, "UTF-8"))
                exchange.sendResponseHeaders(302, -1)
                exchange.close()
                return
            }
        }
        val error = if (exchange.requestMethod == "POST") "<p>Wrong user name or password</p>" else ""
        send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Login</title>" +
                "<meta name=\"viewport\" content=\"width=device-width\"></head><body>$error" +
                "<form method=\"post\" action=\"$loginPath\">" +
                "<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\">" +
                "<button type=\"submit\">Login</button></form></body></html>")
    }

    private fun ownUrl(path: String) = "http://127.0.0.1:$port$path"

    private fun avatarUrl(user: User) = ownUrl(user.avatar)

    private fun sendImage(exchange: HttpExchange, width: Int, height: Int, rgb: Int) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, width, height) }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun configsWithOwnDomains(): JsonObject {
        val result = configs.deepCopy()
        val own = mapOf("scheme" to "http", "domain" to "127.0.0.1", "port" to port.toString())
        result.add("domains", gson.toJsonTree(mapOf("web" to own, "api" to own, "resource" to own)))
        // An http(s) ad action moves to the own web address too.
        val splash = result.getAsJsonObject("splash")
        val action = splash?.get("action")?.asString?.let { URI(it) }
        if (action?.scheme != null) splash.addProperty("action", ownUrl(action.path))
        return result
    }

    private fun parseForm(text: String?): Map<String, String> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }

    private fun sendJson(exchange: HttpExchange, code: Int, body: Any) =
            send(exchange, code, "application/json; charset=utf-8", gson.toJson(body))

    private fun send(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in from the project folder: `main(arrayOf("8080"))`; no argument means any free port. */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Backend stand-in on http://127.0.0.1:${server.port}")
}
