/*
 * Hosts the app's entry screen: after a splash delay it sends the user to login, to a permissions
 * screen or to the main tab fragment, then reacts to connection and call events while visible.
 * onCreate binds the views and calls setupActivity, which either skips the splash or runs
 * setupApp, whose delayed task leads to checkUser and one of the goto methods. Between onStart and
 * onStop the activity is registered on the EventBus and holds three realtime observers keyed by
 * realtimeObserverSenderId. That id survives recreation through the saved state, so removal always
 * matches what was added.
 */
package it.syreren.android.smychat

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.privezo.alto.AltoAppCompactActivity
import com.privezo.alto.AltoUtil
import com.google.android.material.snackbar.Snackbar
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.squareup.picasso.Picasso
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.push.PushNotificationManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeObserver
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.syreren.VideoCall
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import it.syreren.android.smychat.webSocketManager.WebSocketManager
import me.pushy.sdk.Pushy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

class  MainActivity : AltoAppCompactActivity() {

    private val webServiceManager: WebServiceManager = WebServiceManager.sharedInstance
    private val realtimeManager: RealtimeManager = RealtimeManager.sharedInstance

    lateinit var splashView: ViewGroup
    lateinit var offlineBanner: ViewGroup
    lateinit var mainFragmentContainer: ViewGroup

    /**
     * Identifies this activity's observers inside RealtimeManager. It is generated on a fresh
     * start and restored on recreation, so removeAllObservers in onStop drops exactly the
     * observers added in onStart.
     */
    private lateinit var realtimeObserverSenderId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        AppCenter.start(application, "<APP_CENTER_APP_SECRET>", Analytics::class.java, Crashes::class.java)

        offlineBanner = findViewById(R.id.offlineBanner)
        // Sets the banner from the connection state at creation; after that, socket events and the
        // UserConnected observer toggle it.
        offlineBanner.visibility = if (realtimeManager.isConnected) View.GONE else View.VISIBLE

        mainFragmentContainer = findViewById(R.id.mainFragmentContainer)
        splashView = findViewById(R.id.splashView)

        // Must run after the findViewById calls, because setupActivity reads and changes
        // splashView.
        setupActivity(savedInstanceState)

        // Launch extras are read only on a fresh start, so a recreated activity does not overwrite
        // the push manager's values. A missing "isDirect" extra, or no extras at all, gives false.
        if (savedInstanceState == null) {
            val extras = intent.extras
            PushNotificationManager.sharedInstance.chatGroupIdToOpenOnLaunch = extras?.getString("groupId")
            PushNotificationManager.sharedInstance.chatGroupToOpenOnLaunchIsDirect = extras?.getBoolean("isDirect") ?: false
        }

        // Runs on every creation, recreation included.
        realtimeManager.checkVideoCallOffer()
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    override fun onStart() {
        super.onStart()
        // The register in onStart and the unregister in onStop are paired, so the subscribers
        // below get events only while the activity is started.
        EventBus.getDefault().register(this)

        addRealtimeObservers()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

        removeRealtimeObservers()
    }

    private fun setupActivity(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            realtimeObserverSenderId = UUID.randomUUID().toString()
        }
        else {
            // The !! throws if the key is absent; onSaveInstanceState always writes it.
            realtimeObserverSenderId = savedInstanceState.getString("realtimeObserverSenderId")!!
        }

        // An activity recreated during the splash (no screen shown yet) runs the splash again.
        if (AppDelegate.getInstance().isInitialized && (savedInstanceState == null || supportFragmentManager.fragments.isNotEmpty())) {
            splashView.visibility = View.GONE
            supportActionBar?.show()

            if (savedInstanceState == null) {
                // A fresh start on an initialized app picks the screen from the in-memory current
                // user, not from stored data as checkUser does.
                if (webServiceManager.getCurrentUser() != null) {
                    gotoMain()
                }
                else {
                    gotoLogin()
                }
            }
        }
        else {
            splashView.visibility = View.VISIBLE
            supportActionBar?.hide()

            setupApp()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written with putSerializable but read back with getString; a String is Serializable, so
        // the same key returns it.
        outState.putSerializable("realtimeObserverSenderId", realtimeObserverSenderId)
    }

    private fun setupApp() {
        val activity = this

        AppDelegate.getInstance().init(applicationContext)
        Pushy.listen(this)

        Pushy.toggleFCM(true, applicationContext)

        // The splash stays visible for these 2,000 ms. The device token is requested first, and
        // only then is the stored session checked, unless this activity is gone by then.
        AltoUtil.delayRunnable(Runnable {
            // Stops the delayed task from touching an activity destroyed during the 2,000 ms wait.
            if (activity.isDestroyed) return@Runnable
            PushNotificationManager.sharedInstance.getDeviceToken(activity, null)
            activity.checkUser()
        }, 2_000)
    }

    private fun checkUser() {
        val activity = this

        // Three outcomes: no stored user or no access token leads to login; a missing storage or
        // push permission shows a warning; otherwise the session is restored and main is shown.
        val lastLoggedUserId = DataManager.retrieveLastLoggedUserId(applicationContext)
        var user: User? = null

        if (lastLoggedUserId != null) {
            user = DataManager.getUser (lastLoggedUserId)
        }

        if (user == null || user.accessToken == null) {
            gotoLogin()
        }
        else if (!PermissionsActivity.isExternalStoragePermissionOk(activity) || !PermissionsActivity.isPushNotificationsOk(activity)) {
            // The splash stays visible behind the warning; only its callback, through
            // gotoPermissions, hides it and leaves.
            AltoUtil.showWarning(this, getString(R.string.permissions_hint), { _ -> activity.gotoPermissions() })
        }
        else {
            // The device token is requested here too, in addition to the request in the delayed
            // task.
            PushNotificationManager.sharedInstance.getDeviceToken(this, null)

            webServiceManager.setCurrentUser(user)
            // The !! relies on the earlier accessToken null check. The current user is set before
            // the socket authenticates with the same token.
            WebSocketManager.sharedInstance.authenticateWithSmyChatServer(applicationContext, user.accessToken!!)

            gotoMain()
        }
    }

    private fun checkAutoStartup() {
        try {
            val intent = Intent()
            val manufacturer = Build.MANUFACTURER.toLowerCase()
            if ("xiaomi" == manufacturer) {
                intent.setComponent(
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                )
            } else if ("oppo" == manufacturer) {
                intent.setComponent(
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                    )
                )
            } else if ("vivo" == manufacturer) {
                intent.setComponent(
                    ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
                )
            } else if ("letv" == manufacturer) {
                intent.setComponent(
                    ComponentName(
                        "com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity"
                    )
                )
            } else if ("huawei" == manufacturer) {
                intent.setComponent(
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"
                    )
                )
            }

            val list = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (list.size > 0) startActivity(intent)
        } catch (e: java.lang.Exception) {
        }
    }

    private fun gotoLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK finishes this activity and the rest of its task, so Back cannot
        // return to the splash.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION

        startActivity(intent)
    }

    private fun gotoMain() {
        supportActionBar?.show()

        splashView.visibility = View.GONE
        gotoFragment(MainTabFragment(), "mainTabFragment", false)
    }

    private fun gotoPermissions() {
        supportActionBar?.show()

        splashView.visibility = View.GONE

        val intent = Intent(this, PermissionsActivity::class.java)
        // Same flags as gotoLogin, so this activity is cleared from the task as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION

        startActivity(intent)
    }

    private fun addRealtimeObservers() {
        // All three observers share one sender id, so a single removeAllObservers call undoes
        // them.
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.UserConnected, userConnectedEventBlock)
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.UserRejected, userRejectedEventBlock)
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.NewVideoCall, newVideoCallEventBlock)
    }

    private fun removeRealtimeObservers() {
        realtimeManager.removeAllObservers(realtimeObserverSenderId)
    }

    /**
     * Each observer gets an error and an optional payload map, and acts only when the error is
     * null. On reconnect the banner is hidden and a pending call offer is checked again.
     */
    var userConnectedEventBlock: Function2<RealtimeObserver.ObserverError?, HashMap<String, Any?>?, Unit> = { error, item ->
        if (error == null) {
            offlineBanner.visibility = View.GONE

            realtimeManager.checkVideoCallOffer()
        }
    }

    /**
     * A rejected user is logged out.
     */
    var userRejectedEventBlock: Function2<RealtimeObserver.ObserverError?, HashMap<String, Any?>?, Unit> = { error, item ->
        if (error == null) {
            logout()
        }
    }

    var newVideoCallEventBlock: Function2<RealtimeObserver.ObserverError?, HashMap<String, Any?>?, Unit> = { error, item ->
        if (error == null && !AppDelegate.getInstance().isVideoCalling) {
            val videoCall = item?.get("videoCall") as? VideoCall

            if (videoCall != null) {

                // The microphone is asked for only after the camera is granted; if either is
                // denied, the call is dropped without a message.
                checkAndAskPermission(Manifest.permission.CAMERA) { ok ->
                    if (ok) {
                        checkAndAskPermission(Manifest.permission.RECORD_AUDIO) { ok ->
                            if (ok) {
                                gotoVideoCall(videoCall)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun logout() {
        // The socket is closed before the login screen clears the task.
        WebSocketManager.sharedInstance.disconnect()

        gotoLogin()
    }

    internal fun gotoVideoCall(videoCall: VideoCall) {
        val fragment = VideoCallFragment()
        // The fields are set before pushFragment, so the fragment has the callee, the call and its
        // mode when it starts.
        fragment.targetUserId = videoCall.target.userId
        fragment.currentVideoCall = videoCall
        fragment.currentMode = VideoCallFragment.VideoCallMode.Target

        pushFragment(fragment, "videoCallFragment", false)
    }

    /**
     * MAIN thread delivery is needed because these handlers change views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WebSocketManager.WebSocketDidConnectEvent) {
        offlineBanner.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WebSocketManager.WebSocketDidDisconnectEvent) {
        offlineBanner.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowChatMessagePopupEvent) {
        showChatMessagePopup(event.chatMessage, event.showUserName)
    }

    // A push that reaches the running app: a call offer is fetched as on reconnect; chat messages
    // come through the realtime observers
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PushNotificationManager.PushNotificationEvent) {
        // Pushes that are not video calls are ignored here.
        if (event.isVideoCall) {
            realtimeManager.checkVideoCallOffer()
        }
    }

    /**
     * Posted on the EventBus by other code to ask this activity to show a message popup; it only
     * carries the message and the name flag.
     */
    class ShowChatMessagePopupEvent {
        var chatMessage: ChatMessage
        var showUserName: Boolean

        constructor(chatMessage: ChatMessage, showUserName: Boolean) {
            this.chatMessage = chatMessage
            this.showUserName = showUserName
        }
    }

    private fun showChatMessagePopup(chatMessage: ChatMessage, showUserName: Boolean) {
        // The Snackbar serves only as a container. Its own text view is hidden, and the custom
        // banner is inserted at index 0 with the padding removed.
        val snackbar: Snackbar = Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_LONG)

        val snackbarLayout = snackbar.view as ViewGroup

        val textView = snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
        textView.visibility = View.INVISIBLE

        // Inflated with no parent; its layout params come from addView.
        val popupView: View = layoutInflater.inflate(R.layout.banner_push, null)

        val imgAvatar: ImageView = popupView.findViewById(R.id.imgAvatar)
        // The !! throws if the message has no user. The placeholder shows until the avatar loads.
        Picasso.get().load(chatMessage.smartUser!!.avatarThumbnailUrl).placeholder(R.drawable.avatar_placeholder).into(imgAvatar);

        val lblMessage: TextView = popupView.findViewById(R.id.lblMessage)
        // The sender's name appears in the text only when showUserName is true.
        lblMessage.text = chatMessage.getShortDescription(this, showUserName)

        snackbarLayout.setPadding(0, 0, 0, 0)
        snackbarLayout.addView(popupView, 0)

        snackbar.show()
    }
}
