/*
 * Opens password recovery from the login screen and submits addresses. A known address ends in a
 * completion dialog and a return to login. A malformed one is stopped at the field with an error
 * mark and no request. An unknown one is refused with an error dialog while the recovery screen
 * stays.
 */
package it.syreren.android.smychat

import android.Manifest
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Password recovery from the login screen. */
@RunWith(RobolectricTestRunner::class)
class PasswordRecoveryTest {

    /**
     * Fills the email field and taps recover. It returns the field so the caller can inspect its
     * right-hand drawable.
     */
    private fun recover(host: AppHost, email: String): EditText {
        val field = host.top!!.findViewById<EditText>(R.id.txtEmail)
        field.setText(email)
        host.top!!.findViewById<View>(R.id.btnRecover).performClick()
        return field
    }

    private fun openRecovery(host: AppHost) {
        // The permission is granted first so login opens without the permissions warning, leaving
        // btnForgotPassword reachable.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.launch()
        host.waitUntil("the login screen") { host.top is LoginActivity }
        host.top!!.findViewById<View>(R.id.btnForgotPassword).performClick()
        host.waitUntil("the recovery screen") { host.top is PasswordRecoveryActivity }
    }


    @Test
    fun knownEmailCompletesAndReturnsToLogin() {
        AppHost().use { host ->
            openRecovery(host)
            recover(host, "mario.rossi@example.com")
            host.waitUntil("the answer") { host.dialog != null }
            assertEquals(host.app.getString(R.string.password_recovery_completed), host.dialogMessage)
            host.dialog!!.dismiss()
            // Dismissing the completion dialog leads back to LoginActivity.
            host.waitUntil("the login screen") { host.top is LoginActivity }
        }
    }

    @Test
    fun invalidEmailStopsAtTheFieldAndUnknownIsRefused() {
        AppHost().use { host ->
            openRecovery(host)
            val field = recover(host, "mario.rossi@example")
            // The indicator stays hidden, so the malformed address never started a request.
            assertEquals(View.GONE, host.top!!.findViewById<View>(R.id.activityIndicator).visibility)
            host.advance(500)
            // compoundDrawables[2] is the field's right-hand drawable, here the error mark shown
            // after validation.
            assertNotNull(field.compoundDrawables[2])
            assertNull(host.dialog)

            recover(host, "nobody@example.com")
            host.waitUntil("the refusal") { host.dialog != null }
            // A well-formed address clears the mark even though the server then refuses it.
            assertNull(field.compoundDrawables[2])
            assertEquals(host.app.getString(R.string.error_recovering_password), host.dialogMessage)
            host.dialog!!.dismiss()
            host.pump()
            // After the refusal is dismissed, the user stays on the recovery screen to try again.
            assertTrue(host.top is PasswordRecoveryActivity)
        }
    }
}
