/*
 * IntentService subclass named after its class, with an empty onHandleIntent.
 */
package it.syreren.android.smychat.media

import android.app.IntentService
import android.content.Intent

class DownloadService: IntentService(DownloadService::class.simpleName) {

    override fun onHandleIntent(intent: Intent?) {

    }
}
