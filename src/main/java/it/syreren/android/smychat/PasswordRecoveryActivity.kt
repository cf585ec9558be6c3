/*
 * Lets a user request a password reset by email. A button tap validates the address, shows a
 * progress indicator and passes the address to the shared WebServiceManager with success and
 * failure callbacks, and both callbacks hide the indicator. On success a warning is shown, and
 * dismissing it opens a fresh login screen.
 */
package it.syreren.android.smychat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.privezo.alto.AltoAppCompactActivity
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

class PasswordRecoveryActivity : AltoAppCompactActivity() {

    private val webServiceManager = WebServiceManager.sharedInstance
    private lateinit var txtEmail : TextView
    private lateinit var btnRecover : Button
    private lateinit var activityIndicator: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery)
        backWithoutAsk = true
        setupView(savedInstanceState)
    }

    private fun setupView(savedInstanceState: Bundle?) {

        activityIndicator = findViewById(R.id.activityIndicator)

        txtEmail = findViewById(R.id.txtEmail)
        btnRecover = findViewById(R.id.btnRecover)
        btnRecover.setOnClickListener {
            recoverPassword()
        }

    }

    private fun recoverPassword() {
        if (checkFields()) {
            activityIndicator.visibility = View.VISIBLE
            webServiceManager.recoverPassword(txtEmail.text.toString(), didRecoverPassword, didFailRecoverPassword)
        }
    }

    private fun checkFields() : Boolean {

        val errorIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_textfield_nok_24dp, null)
        errorIcon?.let {
            // setCompoundDrawables draws with the drawable's current bounds, so without these
            // bounds the icon would not appear.
            errorIcon.setBounds(0, 0, errorIcon.minimumWidth, errorIcon.minimumHeight)
        }

        // email field
        val isValidEmail = AltoUtil.isValidEmail(txtEmail.text.toString())
        // Only the end slot is used, and it is cleared for a valid address, so an earlier error
        // icon disappears once the address is corrected.
        txtEmail.setCompoundDrawables(null, null, if (isValidEmail) null else errorIcon, null)

        return isValidEmail
    }

    private val didRecoverPassword : (action: WebServiceAction, response: Any?) -> Unit = {
        action, _ ->
        activityIndicator.visibility = View.GONE
        AltoUtil.showWarning(this, getString(R.string.password_recovery_completed)) {
            gotoLogin()
        }
    }

    private val didFailRecoverPassword : (action: WebServiceAction, error: AltoReturnCode) -> Unit = {
        _, error ->
        activityIndicator.visibility = View.GONE
        WebServiceManager.manageWebServiceFail(this, error, getString(R.string.error_recovering_password), null, true)
    }

    private fun gotoLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so pressing back
        // on the login screen does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
