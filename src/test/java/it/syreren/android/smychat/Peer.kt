package it.syreren.android.smychat

import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeMessage
import it.syreren.android.smychat.syreren.PasswordEncrypter
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Another user of the chat on a device of their own: signs in on the web service and the realtime
 * socket of the chat server and speaks the realtime protocol (RealtimeMessage frames) directly.
 */
class Peer(private val host: AppHost, username: String, password: String) : Closeable {
    lateinit var token: String
    val frames = LinkedBlockingQueue<JSONObject>()
    private var lastId = 0
    private val socket by lazy { object : WebSocketClient(URI("${host.server.wsUrl}/?token=$token")) {
        override fun onOpen(handshake: ServerHandshake?) {}
        override fun onMessage(message: String?) {}
        override fun onMessage(bytes: ByteBuffer) { frames.add(JSONObject(String(bytes.array(), bytes.position(), bytes.remaining()))) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception?) {}
    } }
    val userId: String

    init {
        token = call("/getAccessToken", JSONObject().put("username", username)
            .put("password", PasswordEncrypter.encryptPassword(password))).getString("auxObject")
        socket.connectBlocking(10, TimeUnit.SECONDS)
        userId = await(1).getJSONObject("AuxData").getJSONObject("user").getString("userId")
    }

    /** A web-service call with this user's token; returns the reply envelope. */
    fun call(path: String, body: JSONObject): JSONObject {
        if (this::token.isInitialized) body.put("accessToken", token)
        val connection = URL(host.server.httpUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.use { String(it.readBytes()) })
    }

    /** A multipart upload (CONTRACT.md) with this user's token: the text fields, then the file part. */
    fun upload(path: String, fields: Map<String, String>, bytes: ByteArray): JSONObject {
        val boundary = "peer" + System.nanoTime()
        val connection = URL(host.server.httpUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { out ->
            (fields + ("accessToken" to token)).forEach { (k, v) -> out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray()) }
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n\r\n".toByteArray())
            out.write(bytes)
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        return JSONObject(connection.inputStream.use { String(it.readBytes()) })
    }

    /** Sends a realtime message of [type] (RealtimeMessage.MessageType's value); returns its MessageId. */
    fun send(type: Int, auxData: Any?): Int {
        val id = ++lastId
        socket.send(JSONObject().put("MessageId", id).put("MessageType", type).put("AuxData", auxData ?: JSONObject.NULL).toString().toByteArray())
        return id
    }

    /** Sends [bytes] as a media message to [groupId] as the app does: thumbnail and file uploads, then SendChatMessage. */
    fun sendMedia(groupId: String, messageType: Int, media: JSONObject, bytes: ByteArray, thumbnail: ByteArray? = null): String {
        val id = java.util.UUID.randomUUID().toString()
        thumbnail?.let { upload("/uploadChatMessageMediaThumbnail", mapOf("groupId" to groupId, "messageId" to id), it) }
        upload("/uploadChatMessageMedia", mapOf("groupId" to groupId, "messageId" to id, "fileOffset" to "0"), bytes)
        send(RealtimeMessage.MessageType.SendChatMessage.value, JSONObject().put("messageId", id).put("groupId", groupId).put("userId", userId).put("messageType", messageType)
            .put("timestamp", RealtimeManager.dateToString(java.util.Date())).put("media", media.put("mediaFileSize", bytes.size)))
        return id
    }

    /** The next frame of [type] that [match] accepts (frames before it are dropped). */
    fun await(type: Int, timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean = { true }): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val frame = frames.poll()
            if (frame != null && frame.getInt("MessageType") == type && match(frame)) return frame
            if (System.currentTimeMillis() > end) throw AssertionError("no realtime message of type $type")
            if (frame == null) host.advance(20)
        }
    }

    override fun close() = socket.closeBlocking()
}
