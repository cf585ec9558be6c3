package it.syreren.android.smychat.webServiceManager

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.AppDelegate
import it.syreren.android.smychat.R
import it.syreren.android.smychat.push.PushNotificationManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.ChatGroupTopic
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.syreren.WebServiceUrls
import it.syreren.android.smychat.syreren.PasswordEncrypter
import it.syreren.android.smychat.syreren.User

import java.io.File
import java.net.URL
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the chat web service; the endpoints are described in CONTRACT.md beside this file.
 * Every call runs as a WebServiceAction: the reply is parsed in the background and the callbacks
 * run on the main thread. A failure hands an AltoReturnCode; a reply whose responseCode is not Ok
 * gives WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE with the WebServiceResponse as its object.
 */
class WebServiceManager {

    /**
     * A newly set user has the device sent for push (PushNotificationManager sends it only once
     * both the device token and a user are known).
     */
    @get:JvmName("currentUser") @set:JvmName("currentUser")
    var currentUser: User? = null
        set(value) {
            val isNewUser = value != null && value.userId != field?.userId
            field = value
            if (isNewUser) {
                PushNotificationManager.sharedInstance.tryRegisterUserDevice()
            }
        }

    private val CONNECTION_TIMEOUT_MS = 15000
    private val READ_TIMEOUT_MS = 30000
    private val TRANSFER_READ_TIMEOUT_MS = 60000

    // Read at each call, so a setting can point the app at another server
    private val webServiceUrl: String
        get() = System.getProperty("smychat.webServiceUrl") ?: WebServiceUrls.WEB_SERVICE_URL_PRODUCTION

    companion object {
        @get:JvmName("sharedInstance")
        val sharedInstance = WebServiceManager()

        fun getSharedInstance() = sharedInstance

        /**
         * Tells the user what failed: the server's message when it sent one, else the alternative
         * string. A dialog needs an Activity; any other context gets a toast.
         */
        fun manageWebServiceFail(context: Context, errorCode: AltoReturnCode, alternativeString: String, completion: Runnable?, isCancelable: Boolean) {
            val response = errorCode.`object` as? WebServiceResponse
            val message = if (response?.responseCode == WebServiceResponse.ResponseCode.Unauthorized)
                context.getString(R.string.error_auth_token_expired)
            else if (response?.message != null)
                response.message
            else if (errorCode.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_GENERIC
                    || (errorCode.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_HTTP && errorCode.httpReturnCode == 0))
                context.getString(R.string.error_no_internet)
            else
                alternativeString

            if (context is Activity) {
                val alert = AltoUtil.showWarning(context, message, DialogInterface.OnDismissListener { completion?.run() })
                alert.setCancelable(isCancelable)
            } else {
                AltoUtil.showToast(context, message)
                completion?.run()
            }
        }
    }

    fun getCurrentUser(): User? = currentUser

    fun setCurrentUser(user: User?) {
        currentUser = user
    }

    // region Calls

    /**
     * [passwordHash] is PasswordEncrypter.encryptPassword of the password, as the server takes it.
     */
    fun getAccessToken(username: String, passwordHash: String, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("username", username)
        parameters.put("password", passwordHash)
        return post("/getAccessToken", parameters, { it as String }, onSuccess, onFail, false)
    }

    fun recoverPassword(email: String, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("email", email)
        return post("/recoverPassword", parameters, { it }, onSuccess, onFail, false)
    }

    fun logout(onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        return post("/logout", JSONObject(), { it }, onSuccess, onFail)
    }

    fun addUserDevice(onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val appDelegate = AppDelegate.getInstance()
        val parameters = JSONObject()
        parameters.put("deviceToken", PushNotificationManager.sharedInstance.currentDeviceToken)
        parameters.put("udid", appDelegate.udid)
        parameters.put("deviceName", appDelegate.deviceName)
        parameters.put("deviceModel", appDelegate.deviceModel)
        parameters.put("deviceVersion", appDelegate.deviceVersion)
        parameters.put("deviceType", appDelegate.deviceType)
        parameters.put("osVersion", appDelegate.osVersion)
        parameters.put("appVersionName", appDelegate.appVersionName)
        parameters.put("appVersionCode", appDelegate.appVersionCode)
        parameters.put("bundleId", appDelegate.bundleId)
        parameters.put("languageCode", appDelegate.currentLanguageCode)
        return post("/addUserDevice", parameters, { it }, onSuccess, onFail)
    }

    fun getChatGroups(isDirect: Boolean, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("isDirect", isDirect)
        return post("/getChatGroups", parameters, { parseList(it) { item -> ChatGroup.init(item) } }, onSuccess, onFail)
    }

    fun getContacts(onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        return post("/getContacts", JSONObject(), { parseList(it) { item -> User.init(item) } }, onSuccess, onFail)
    }

    fun newDirect(userId: String, successHandler: (WebServiceAction, Any?) -> Unit, failHandler: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("userId", userId)
        return post("/newDirect", parameters, { ChatGroup.init(it as JSONObject)!! }, successHandler, failHandler)
    }

    fun getUser(userId: String, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("userId", userId)
        return post("/getUser", parameters, { User.init(it as JSONObject)!! }, onSuccess, onFail)
    }

    fun updateGroupMember(groupMember: GroupMember, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("groupMember", groupMember.toDictionary())
        return post("/updateGroupMember", parameters, { GroupMember.init(it as JSONObject)!! }, onSuccess, onFail)
    }

    fun getGroupMembers(groupId: String, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("groupId", groupId)
        return post("/getGroupMembers", parameters, { parseList(it) { item -> GroupMember.init(item) } }, onSuccess, onFail)
    }

    fun getChatGroupTopics(groupId: String, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("groupId", groupId)
        return post("/getChatGroupTopics", parameters, { parseList(it) { item -> ChatGroupTopic.init(item) } }, onSuccess, onFail)
    }

    fun createNewTicket(groupId: String, topic: String, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("groupId", groupId)
        parameters.put("topic", topic)
        return post("/createNewTicket", parameters, { it as String }, onSuccess, onFail)
    }

    /**
     * Hands Triple(server date of this sync, new or changed messages, deleted messages).
     */
    fun syncChatMessages(groupId: String, lastSync: Date?, maxResults: Long, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("groupId", groupId)
        parameters.put("lastSync", if (lastSync != null) RealtimeManager.dateToString(lastSync) else JSONObject.NULL)
        parameters.put("maxResults", maxResults)
        return post("/syncChatMessages", parameters, {
            val data = it as JSONObject
            Triple(RealtimeManager.stringToDate(data.getString("lastSync"))!!,
                    parseList(data.get("chatMessages")) { item -> ChatMessage.init(item) },
                    parseList(data.get("deletedChatMessages")) { item -> ChatMessage.init(item) })
        }, onSuccess, onFail)
    }

    fun getChatMessages(groupId: String, startMessageId: String?, endMessageId: String?, maxResults: Long, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("groupId", groupId)
        parameters.put("startMessageId", startMessageId ?: JSONObject.NULL)
        parameters.put("endMessageId", endMessageId ?: JSONObject.NULL)
        parameters.put("maxResults", maxResults)
        return post("/getChatMessages", parameters, { parseList(it) { item -> ChatMessage.init(item) } }, onSuccess, onFail)
    }

    /**
     * Hands the translated text; the caller keeps its message in the returned action's auxObject.
     */
    fun translate(message: String?, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction? {
        val parameters = JSONObject()
        parameters.put("message", message)
        parameters.put("languageCode", AppDelegate.getInstance().currentLanguageCode)
        return post("/translate", parameters, { it as String }, onSuccess, onFail)
    }

    fun forwardMessage(messageId: String, groupIds: ArrayList<String>, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        val parameters = JSONObject()
        parameters.put("messageId", messageId)
        parameters.put("groupIds", JSONArray(groupIds))
        return post("/forwardMessage", parameters, { it }, onSuccess, onFail)
    }

    /**
     * Hands the reply's JSONObject: thumbnailSize and mediaSize, the bytes the server already holds.
     */
    fun getChatMessageMediaInfo(groupId: String, messageId: String, callback: (WebServiceAction, Any?) -> Unit, errorCallback: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction? {
        val parameters = JSONObject()
        parameters.put("groupId", groupId)
        parameters.put("messageId", messageId)
        return post("/getChatMessageMediaInfo", parameters, { it as JSONObject }, callback, errorCallback)
    }

    fun uploadChatMessageMediaThumbnail(groupId: String, messageId: String, filePath: String, callback: (WebServiceAction, Any?) -> Unit, errorCallback: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction? {
        val parameters = hashMapOf("groupId" to groupId, "messageId" to messageId)
        return upload("/uploadChatMessageMediaThumbnail", parameters, MultipartFile("file", File(filePath), 0), callback, errorCallback, null)
    }

    /**
     * Sends the file from fileOffset on; the server appends it to the bytes it already holds.
     */
    fun uploadChatMessageMedia(groupId: String, messageId: String, filePath: String, fileOffset: Long, callback: (WebServiceAction, Any?) -> Unit, errorCallback: (WebServiceAction, AltoReturnCode) -> Unit, progressCallback: ((WebServiceAction) -> Unit)?): WebServiceAction? {
        val parameters = hashMapOf("groupId" to groupId, "messageId" to messageId, "fileOffset" to fileOffset.toString())
        return upload("/uploadChatMessageMedia", parameters, MultipartFile("file", File(filePath), fileOffset), callback, errorCallback, progressCallback)
    }

    /**
     * A null file removes the avatar. Hands the User with the new avatar URLs.
     */
    fun uploadUserAvatar(userId: String, avatarFile: File?, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction? {
        val parameters = hashMapOf("userId" to userId)
        return upload("/uploadUserAvatar", parameters, avatarFile?.let { MultipartFile("file", it, 0) }, onSuccess, onFail, null, { User.init(it as JSONObject)!! })
    }

    /**
     * Downloads url into localFilePath; a resumeFrom above 0 asks only for the bytes from there on
     * and appends them. Hands the local file path.
     */
    fun downloadFile(url: String, localFilePath: String, resumeFrom: Long, fileSize: Int, delegate: WebServiceAction.WebServiceActionDelegate?, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit, onProgress: ((WebServiceAction) -> Unit)?): WebServiceAction? {
        val action = WebServiceAction()
        action.url = URL(url)
        action.actionType = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD
        action.connectionTimeoutMS = CONNECTION_TIMEOUT_MS
        action.readTimeoutMS = TRANSFER_READ_TIMEOUT_MS
        action.downloadLocalFilePath = localFilePath
        action.downloadStartOffset = resumeFrom
        action.downloadFileExpectedSize = fileSize.toLong()
        if (resumeFrom > 0) {
            action.customizeConnectionTask = Runnable { action.urlConn.setRequestProperty("Range", "bytes=$resumeFrom-") }
        }
        action.setDelegate(delegate)
        onProgress?.let { action.progressTask = Runnable { it(action) } }
        action.postExecuteTask = Runnable {
            if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                onSuccess(action, localFilePath)
            else
                onFail(action, action.result)
        }
        action.start()
        return action
    }

    // endregion

    // region Helpers

    private fun post(path: String, parameters: JSONObject, parse: (Any?) -> Any?, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit, sendAccessToken: Boolean = true): WebServiceAction {
        if (sendAccessToken) {
            parameters.put("accessToken", currentUser?.accessToken)
        }
        val action = WebServiceAction()
        action.actionType = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST
        action.outputJSON = parameters
        return start(action, path, READ_TIMEOUT_MS, parse, onSuccess, onFail)
    }

    private fun upload(path: String, parameters: HashMap<String, String>, file: MultipartFile?, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit, onProgress: ((WebServiceAction) -> Unit)?, parse: (Any?) -> Any? = { it }): WebServiceAction {
        currentUser?.accessToken?.let { parameters["accessToken"] = it }
        val action = WebServiceAction()
        action.actionType = WebServiceAction.WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA
        action.multipartParameters = parameters
        if (file != null) {
            action.outputFiles = arrayListOf(file)
        }
        onProgress?.let { action.progressTask = Runnable { it(action) } }
        return start(action, path, TRANSFER_READ_TIMEOUT_MS, parse, onSuccess, onFail)
    }

    /**
     * Reads the reply envelope in the background and hands parse's result (of auxObject) to
     * onSuccess. A reply that does not parse, or whose auxObject does not fit, is a parsing error.
     */
    private fun start(action: WebServiceAction, path: String, readTimeoutMS: Int, parse: (Any?) -> Any?, onSuccess: (WebServiceAction, Any?) -> Unit, onFail: (WebServiceAction, AltoReturnCode) -> Unit): WebServiceAction {
        var result: Any? = null
        action.url = URL(webServiceUrl + path)
        action.expectedResponseType = WebServiceAction.WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON
        action.connectionTimeoutMS = CONNECTION_TIMEOUT_MS
        action.readTimeoutMS = readTimeoutMS
        action.parseTask = Runnable {
            try {
                val response = WebServiceResponse.initWithDictionary(action.inputJSON as JSONObject)
                if (response == null) {
                    action.result = AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING)
                } else if (!response.isSuccess()) {
                    action.result = AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, response)
                } else {
                    result = parse(if (response.auxObject == JSONObject.NULL) null else response.auxObject)
                }
            } catch (e: Exception) {
                action.result = AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING)
            }
        }
        action.postExecuteTask = Runnable {
            if (action.result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
                onSuccess(action, result)
            else
                onFail(action, action.result)
        }
        action.start()
        return action
    }

    /**
     * Builds the objects of a JSON array; items that init rejects are left out.
     */
    private fun <T> parseList(data: Any?, init: (JSONObject) -> T?): ArrayList<T> {
        val array = data as JSONArray
        val list = ArrayList<T>()
        for (i in 0 until array.length()) {
            (array.opt(i) as? JSONObject)?.let(init)?.let { list.add(it) }
        }
        return list
    }

    // endregion
}
