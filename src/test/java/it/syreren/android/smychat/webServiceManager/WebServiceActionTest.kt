/*
 * Runs WebServiceAction against a real HTTP server on the loopback address, started fresh before
 * each test and stopped after it: /echo answers 200 with the request body unchanged, and /missing
 * answers 404 with no body. The run helper sets up a JSON action, starts it and waits for its
 * postExecuteTask while idling Robolectric's main looper. The tests then check the result codes
 * and the parsed reply.
 */
package it.syreren.android.smychat.webServiceManager

import android.os.Looper
import com.privezo.alto.AltoReturnCode
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebServiceActionTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which run reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = exchange.requestBody.readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/missing") { exchange -> exchange.sendResponseHeaders(404, -1); exchange.close() }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun run(path: String, type: WebServiceAction.WebServiceActionType, body: JSONObject? = null): WebServiceAction {
        val action = WebServiceAction()
        action.url = URL("http://127.0.0.1:${server.address.port}$path")
        action.actionType = type
        action.expectedResponseType = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON
        action.connectionTimeoutMS = 5000
        action.readTimeoutMS = 5000
        action.outputJSON = body
        var done = false
        action.postExecuteTask = Runnable { done = true }
        action.start()
        // Idling the main looper runs whatever was posted to it, so a completion callback posted
        // there can set done. After ten seconds the loop gives up and returns, so the assertions
        // fail instead of the test hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return action
    }

    @Test
    fun aPostReturnsTheServersJson() {
        // A non-ASCII key and value are sent through the echo, so getString gives "é" only if the
        // action encodes the request and decodes the reply with the same charset.
        val post = run("/echo", WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST, JSONObject().put("città", "é"))
        assertEquals(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, post.result.returnCode)
        assertEquals("é", (post.inputJSON as JSONObject).getString("città"))
    }

    @Test
    fun anHttpErrorCarriesItsStatus() {
        val action = run("/missing", WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST, JSONObject())
        assertEquals(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, action.result.returnCode)
        assertEquals(404, action.result.httpReturnCode)
    }
}
