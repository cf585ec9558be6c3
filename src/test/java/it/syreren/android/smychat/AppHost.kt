package it.syreren.android.smychat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.stubs.server.ChatServer
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import it.syreren.android.smychat.webSocketManager.WebSocketManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.time.Duration

/**
 * The part of an Android device that Robolectric leaves to its caller: the chat server in stubs/ on
 * this machine (the app's address settings point at it), the launcher, an activity stack that follows
 * the activities the app starts and finishes, and time that passes. The app's own classes do the rest.
 */
class AppHost(val server: ChatServer = ChatServer.start(0, 0)) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    /** Intents the app started that no activity of its own answers (browser, camera, chooser …). */
    val outsideIntents = ArrayList<Intent>()
    private val askedForResult = HashSet<Activity>()

    init {
        System.setProperty("smychat.webServiceUrl", server.httpUrl)
        System.setProperty("smychat.webSocketUrl", server.wsUrl)
        // FileProvider's roots are read afresh in a new process (Robolectric keeps an earlier test's).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A device creates the manifest's content providers as the app's process starts.
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // A device plays the app's sounds; Robolectric's player needs to be told they exist.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(300, 0) }
        newProcess()
    }

    /**
     * The app's process ends and a new one will start: the activities go, the socket closes, and the
     * process-wide state that an earlier test or process left (Robolectric keeps static singletons
     * between the tests of a class) is as a new process has it: not set up, no current user.
     */
    fun newProcess() {
        stack.reversed().forEach { it.pause().stop().destroy() }
        stack.clear()
        WebSocketManager.sharedInstance.disconnect()
        waitUntil("the socket to close") { !RealtimeManager.sharedInstance.isConnected }
        pump()
        AppDelegate.getInstance().isInitialized = false
        WebServiceManager.sharedInstance.currentUser = null
    }

    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Runs [block] while the web service answers every call with HTTP 500, after [delayMs] (the realtime socket stays up). */
    fun <T> webServiceFailing(delayMs: Long = 0, block: () -> T): T =
        webService({ Thread.sleep(delayMs); it.sendResponseHeaders(500, -1); it.close() }, block)

    /** Runs [block] while [answer] serves every web service call in place of the chat server (the realtime socket stays up). */
    fun <T> webService(answer: HttpHandler, block: () -> T): T {
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/", answer)
        other.start()
        System.setProperty("smychat.webServiceUrl", "http://127.0.0.1:${other.address.port}")
        try { return block() } finally { System.setProperty("smychat.webServiceUrl", server.httpUrl); other.stop(0) }
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity in a new task. */
    fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(app, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(intent)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // Activities below the top, or all after home(), are stopped already: they are only destroyed
            stack.reversed().forEach { if ((it.get() as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != false) it.pause().stop(); it.destroy() }
            stack.clear()
        } else {
            stack.lastOrNull()?.pause()?.stop()
        }
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.add(controller)
        return controller.get()
    }

    /** The user leaves the app for the launcher: the top activity pauses and stops. */
    fun home() {
        stack.lastOrNull()?.pause()?.stop()
    }

    /** The user comes back to the app from the launcher: the top activity restarts and resumes. */
    fun returnToApp() {
        stack.lastOrNull()?.restart()?.resume()
        pump()
    }

    /** Signs in from the launcher as a user would (notifications allowed), up to the main tabs. */
    fun signIn(username: String, password: String): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (top == null) launch()
        waitUntil("the login screen") { top is LoginActivity }
        top!!.findViewById<EditText>(R.id.txtUsername).setText(username)
        top!!.findViewById<EditText>(R.id.txtPassword).setText(password)
        top!!.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil("the main tabs") { (top as? MainActivity)?.supportFragmentManager?.findFragmentByTag("mainTabFragment")?.isResumed == true }
        return top as MainActivity
    }

    /** Taps the action bar item [id] of the top activity as a user would: a moment after the last screen change. */
    fun tapMenu(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        top!!.window.decorView.findViewById<View>(id).performClick()
        pump()
    }

    /** Ends the current user's session on the server (its /logout), as another client of the user may; the app is not told. */
    fun endSessionOnServer() {
        var ended = false
        WebServiceManager.sharedInstance.logout({ _, _ -> ended = true }, { _, _ -> })
        waitUntil("the session ended on the server") { ended }
    }

    /** Signs in and opens the chat named [name] from the groups tab, as a user taps it. */
    fun openChat(username: String, password: String, name: String): ChatFragment {
        val main = signIn(username, password)
        val list = main.page<GroupsFragment>().list
        waitUntil("$name in the list") { list.indexOf(name) >= 0 }
        list.tap(name)
        waitUntil("the chat") { main.supportFragmentManager.findFragmentByTag("chatFragment")?.isResumed == true }
        return main.supportFragmentManager.findFragmentByTag("chatFragment") as ChatFragment
    }

    /** Runs what is due on the main thread, then follows started and finished activities. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            val asked = top?.let { shadowOf(it).peekNextStartedActivityForResult()?.intent === next } == true
            if (asked) shadowOf(top).nextStartedActivityForResult
            if (next.component?.packageName == app.packageName) start(next).also { if (asked) askedForResult.add(it) } else outsideIntents.add(next)
            shadowOf(Looper.getMainLooper()).idle()
        }
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            val done = stack.removeAt(stack.size - 1).pause().stop().destroy().get()
            stack.lastOrNull()?.let { below ->
                below.restart()
                // An activity started for a result hands it to the one that asked, as the system does.
                if (askedForResult.remove(done)) shadowOf(below.get()).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
                below.resume()
            }
        }
    }

    /** Lets [ms] of time pass on the app's clock and the real one. */
    fun advance(ms: Long) {
        val end = System.currentTimeMillis() + ms
        val appEnd = SystemClock.uptimeMillis() + ms
        while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < appEnd) step()
    }

    /** Lets time pass until [condition] holds; fails after [timeoutMs] with what the screen shows. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; screen:\n${screen()}")
            step()
        }
    }

    private fun step() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        pump()
    }

    /** The dialog on top, when one shows. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The message of the dialog on top (an alert's text), when one shows. */
    val dialogMessage: String? get() = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The visible views of the top activity and of a dialog on it, one per line: class, id, text. */
    fun screen(): String {
        val out = StringBuilder()
        top?.let { out.append("[${it.javaClass.simpleName}] ${(it as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.title ?: ""}\n"); describe(it.window.decorView, 1, out) }
        dialog?.let { out.append("[dialog]\n"); describe(it.window!!.decorView, 1, out) }
        return out.toString()
    }

    private fun describe(view: View, depth: Int, out: StringBuilder) {
        if (!view.isShown || (view.width > 0 && !view.getGlobalVisibleRect(Rect()))) return
        val id = if (view.id > 0) try { "#" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.let { if (it.text.isNullOrEmpty()) it.hint?.let { h -> " hint=\"$h\"" } ?: "" else " \"${it.text}\"" } ?: ""
        if (id.isNotEmpty() || text.isNotEmpty()) out.append("  ".repeat(depth)).append(view.javaClass.simpleName).append(' ').append(id).append(text).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), if (id.isNotEmpty() || text.isNotEmpty()) depth + 1 else depth, out)
    }

    override fun close() {
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        stack.clear()
        server.stop()
    }
}
