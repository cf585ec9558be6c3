/*
 * Shows whether the storage-write and notification permissions are granted, using a tick or a fail
 * icon for each, and lets the user request each one. Each button callback calls refreshFields
 * after the request so the icons follow the result. The companion checks take any
 * AltoAppCompactActivity, so other screens can test the same conditions. Restart relaunches
 * MainActivity as a fresh task.
 */
package it.syreren.android.smychat

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.privezo.alto.AltoAppCompactActivity
import it.syreren.android.smychat.databinding.ActivityPermissionsBinding
import me.pushy.sdk.Pushy

class PermissionsActivity : AltoAppCompactActivity() {

    /**
     * Set in onCreate and cleared in onDestroy; every use dereferences it with !!, so it may only
     * be touched while the activity is alive.
     */
    private var b: ActivityPermissionsBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        b = ActivityPermissionsBinding.inflate(layoutInflater).also {
            setContentView(it.rootView)
        }

        setupView(savedInstanceState)

        // Draws the icons before any button press, so permissions already granted show as ticks at
        // once.
        refreshFields()
    }

    private fun setupView(savedInstanceState: Bundle?) {
        b!!.apply {

            btnExternalStorage.setOnClickListener {
                checkAndAskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    refreshFields()
                }
            }

            btnPushNotifications.setOnClickListener {
                // POST_NOTIFICATIONS exists only from API 33, so on older releases this button
                // does nothing, matching isPushNotificationsOk reporting true there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    checkAndAskPermission(Manifest.permission.POST_NOTIFICATIONS) {
                        // When the callback reports false, Pushy is asked to request the
                        // permission as a second route.
                        if (!it) {
                            Pushy.requestNotificationPermission(this@PermissionsActivity)
                        }
                        refreshFields()
                    }
                }
            }

            btnRestart.setOnClickListener {
                restart()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        b = null
    }

    fun refreshFields() {
        with (b!!) {
            val ctx = this@PermissionsActivity
            val ok = ContextCompat.getDrawable(ctx, R.drawable.ic_tick_white_24dp)
            val nok = ContextCompat.getDrawable(ctx, R.drawable.ic_textfield_nok_24dp)

            imgExternalStorage.setImageDrawable(if (isExternalStoragePermissionOk(this@PermissionsActivity)) ok else nok)
            imgPushNotifications.setImageDrawable(if (isPushNotificationsOk(this@PermissionsActivity)) ok else nok)
        }
    }

    private fun restart() {
        val startIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity in the current task, so MainActivity
        // starts as the only one.
        startIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startIntent)
    }

    companion object {

        fun isExternalStoragePermissionOk(activity: AltoAppCompactActivity): Boolean {
            // S_V2 is API 32, so storage counts as granted on API 33 and above with no check; on
            // API 30 the actual WRITE_EXTERNAL_STORAGE grant decides.
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                true
            } else {
                activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        fun isPushNotificationsOk(activity: AltoAppCompactActivity): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                true
            }
        }
    }
}
