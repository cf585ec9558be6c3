package it.syreren.android.smychat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the chat server from stubs/ on this machine, then the app as the launcher
 * starts it under Robolectric; past the splash it prints what the screen shows.
 * Run with `mvn -q -B test -Dtest=AppStart` (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppHost().use { host ->
            println("Chat server: ${host.server.httpUrl} (web service), ${host.server.wsUrl} (realtime)")
            host.launch()
            host.advance(2_500)
            host.waitUntil("the screen after the splash") { host.top !is MainActivity || !(host.top as MainActivity).splashView.isShown }
            host.advance(500)
            println(host.screen())
        }
    }
}
