/*
 * Declares an IntentService, named by its class's simple name, that handles each started intent.
 */
package it.syreren.android.smychat.media

import android.app.IntentService
import android.content.Intent

class UploadService : IntentService(UploadService::class.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        TODO("not implemented")
    }

}
