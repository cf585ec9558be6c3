/*
 * Runs the login screen. It restores the saved username and password hash into the form. On login
 * it hashes the password and asks the web service for an access token, then signs in to the
 * realtime server with that token. If the user differs from the last one, it wipes the local chat
 * data, stores the user and opens the main screen. While the screen is started it also listens for
 * a sticky logout event, which clears the saved password and disconnects the socket.
 */
package it.syreren.android.smychat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.privezo.alto.AltoAppCompactActivity
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.databinding.ActivityLoginBinding
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.syreren.PasswordEncrypter
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import it.syreren.android.smychat.webSocketManager.WebSocketManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : AltoAppCompactActivity() {

    /**
     * Set to null in onDestroy, so the asynchronous callbacks check b?.rootView and return early
     * when the activity is gone.
     */
    private var b: ActivityLoginBinding? = null
    /**
     * Set at the start of login and cleared on token failure and after the sign-in callback, so
     * repeated taps on the login button are ignored meanwhile.
     */
    private var isLoggingIn = false

    private val REGISTER_URL = "http://www.company.example/profilo/registration-request?IdSubjectInput=10648"
    /**
     * Used when currentLanguageCode is "it"; every other language code gets the English page.
     */
    private val PRIVACY_POLICY_IT_URL = "https://www.company.example/profilo/app-privacy?lang=it"
    private val PRIVACY_POLICY_EN_URL = "https://www.company.example/profilo/app-privacy?lang=en"

    private var webServiceManager: WebServiceManager = WebServiceManager.sharedInstance
    private var socketManager: WebSocketManager = WebSocketManager.sharedInstance


    /*
    ---------------------------------------------
    Activity
    ---------------------------------------------
     */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b!!.rootView)
        // savedInstanceState is passed on so the saved credentials are filled in only on a fresh
        // creation, not after recreation.
        setupView(savedInstanceState)

        val dir: String = AppDelegate.getInstance().filesCacheDir

        // The cache directory is deleted on every creation of this screen.
        AltoUtil.deleteFile(dir)

    }

    override fun onDestroy() {
        super.onDestroy()
        b = null
    }

    override fun onStart() {
        super.onStart()

        // Registration lasts only from onStart to onStop; because LogoutEvent is subscribed as
        // sticky, one posted earlier is still delivered on registration.
        EventBus.getDefault().register(this)

        // If either permission is missing, a warning is shown whose action replaces this screen
        // with PermissionsActivity.
        if(!PermissionsActivity.isExternalStoragePermissionOk(this) || !PermissionsActivity.isPushNotificationsOk(this)){
            AltoUtil.showWarning(this, getString(R.string.permissions_hint)
            ) { gotoPermissions() }
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    /*
    ---------------------------------------------
    View
    ---------------------------------------------
     */

    private fun setupView(savedInstanceState: Bundle?) {

        b!!.btnLogin.setOnClickListener {
            if (!isLoggingIn) login()
        }

        b!!.btnForgotPassword.setOnClickListener { gotoPasswordRecovery() }
        b!!.btnRegister.setOnClickListener { gotoRegister() }
        b!!.btnPrivacy.setOnClickListener { if(AppDelegate.getInstance().currentLanguageCode == "it")AltoUtil.openUrl(this, PRIVACY_POLICY_IT_URL) else AltoUtil.openUrl(this, PRIVACY_POLICY_EN_URL) }

        // INVISIBLE rather than GONE keeps the label's layout space while it is hidden.
        b!!.lblMessage.visibility = View.INVISIBLE

        // Restore last user account
        if (savedInstanceState == null) {
            // The password field receives the stored hash, not the typed password; login
            // recognises it by comparing it with the stored value.
            b!!.txtUsername.setText(retrieveUsername())
            b!!.txtPassword.setText(retrievePassword())
        }

    }

    /*
    ---------------------------------------------
    Actions
    ---------------------------------------------
     */

    private fun login() {

        // Set before any work so a second tap during the request does nothing.
        isLoggingIn = true

        b!!.activityIndicator.visibility = View.VISIBLE

        b!!.lblMessage.text = getString(R.string.retrieving_access_token)
        b!!.lblMessage.visibility = View.VISIBLE

        // Get the Username and Password to perform the login
        val username = b!!.txtUsername.text.toString().toUpperCase()
        // Both fields are upper-cased, so "abc" and "ABC" produce the same hash and the same saved
        // username.
        val password = b!!.txtPassword.text.toString().toUpperCase()
        // The password is kept as the hash the server takes, never as typed; a form restored with
        // it sends it as it is (a password kept upper-cased by an earlier version is hashed)
        val passwordHash = retrievePassword()?.takeIf { it == b!!.txtPassword.text.toString() && it != password } ?: PasswordEncrypter.encryptPassword(password)

        // Save the Username and the password's hash to restore them in the login form
        saveUsername(username)
        // Saved before the request is sent, so the values persist even if the login then fails.
        savePassword(passwordHash)

        // Get the access token from the web service
        webServiceManager.getAccessToken(
                username,
                passwordHash,
                { _, userData ->
                    if(b?.rootView == null){ return@getAccessToken }

                    // Login on the chat server
                    authenticateWithSmyChatServer(userData as String)
                },
                { _, error ->

                    if(b?.rootView == null){ return@getAccessToken }

                    // Failure path: hide progress, allow another attempt, and let
                    // manageWebServiceFail report the error.
                    b!!.activityIndicator.visibility = View.GONE
                    b!!.lblMessage.visibility = View.INVISIBLE
                    isLoggingIn = false
                    val errorMessage = getString(R.string.error_retrieving_access_token)
                    WebServiceManager.manageWebServiceFail(
                            this.applicationContext, error, errorMessage, null, true)
                })

    }

    private fun gotoPermissions() {
        val intent = Intent(this, PermissionsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
    }

    /**
     * The token is the userData from the access-token success callback, cast to String.
     */
    private fun authenticateWithSmyChatServer(token: String) {

        b!!.activityIndicator.visibility = View.VISIBLE

        b!!.lblMessage.text = getString(R.string.retrieving_user_info)
        b!!.lblMessage.visibility = View.VISIBLE

        RealtimeManager.sharedInstance.signInWithToken(token) { user: User? ->
            if(b?.rootView == null){ return@signInWithToken }

            // A null user means sign-in failed, whether by connection or by credentials.
            if (user != null) {

                // Grabs the last logged userId
                val lastLoggedUserId: String? = DataManager.retrieveLastLoggedUserId(applicationContext)

                // If last user is different from now, the local database of chats is reset
                if (lastLoggedUserId != null && lastLoggedUserId != user.userId) {
                    // Runs only when an earlier id exists and differs; on a first login (null id)
                    // the local data is kept.
                    DataManager.deleteAll(this)
                }

                // Save the userId to the local database
                DataManager.saveLastLoggedUserId(this.applicationContext, user.userId)

                DataManager.saveUser(user)
                webServiceManager.setCurrentUser(user)
                gotoMain()
            } else {
                AltoUtil.showWarning(this, "Error connecting to SmyChatServer or Invalid credentials")
                // The socket opened by the failed sign-in attempt is closed.
                socketManager.disconnect()
            }
            // Runs on both branches, including after gotoMain, so the form is reset either way.
            b!!.activityIndicator.visibility = View.GONE
            b!!.lblMessage.visibility = View.INVISIBLE
            isLoggingIn = false
        }

    }

    private fun retrieveUsername(): String? {
        // All four preference helpers share the "UserPreferences" file; the "password" key holds
        // the hash, never the typed password.
        val preferences = getSharedPreferences("UserPreferences", MODE_PRIVATE)
        return preferences.getString("username", null)
    }

    private fun retrievePassword(): String? {
        val preferences = getSharedPreferences("UserPreferences", MODE_PRIVATE)
        return preferences.getString("password", null)
    }

    private fun saveUsername(username: String) {
        val preferences = getSharedPreferences("UserPreferences", MODE_PRIVATE)
        preferences.edit().putString("username", username).apply()
    }

    private fun savePassword(password: String?) {
        val preferences = getSharedPreferences("UserPreferences", MODE_PRIVATE)
        // apply writes asynchronously; a null value removes the key, which is how logout clears
        // it.
        preferences.edit().putString("password", password).apply()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        // The sticky event is removed so it is not delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)

        // Only the password is cleared; the username stays in the form and in preferences.
        b!!.txtPassword.setText(null)
        savePassword(null)
        webServiceManager.setCurrentUser(null)

        // Clearing the last id means the next login, by any user, does not trigger deleteAll.
        DataManager.saveLastLoggedUserId(this, null)
        WebSocketManager.sharedInstance.disconnect()
    }


    /*
    ---------------------------------------------
    Navigation
    ---------------------------------------------
     */

    private fun gotoMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes this screen, so Back from the main screen does not return to
        // login.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
    }

    private fun gotoRegister() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(REGISTER_URL))
        // resolveActivity is null when no installed app can view the URL, in which case a warning
        // is shown instead.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            AltoUtil.showWarning(
                    this, getString(R.string.error_opening_registration_url))
        }
    }

    private fun gotoPasswordRecovery() {
        // Started without flags, so Back from password recovery returns to this screen.
        startActivity(Intent(this, PasswordRecoveryActivity::class.java))
    }

    /*
    ---------------------------------------------
    Events
    ---------------------------------------------
     */

    class LogoutEvent

}
