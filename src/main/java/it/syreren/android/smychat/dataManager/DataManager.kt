/*
 * Local storage for the chat app: a Realm database for users, groups, messages, group members and
 * per-group sync markers, plus one SharedPreferences entry for the last logged-in user id. All
 * functions live on the companion object. Each Realm function opens the default instance, runs one
 * query or transaction, and closes the instance through use. Reads hand back copies made with
 * copyFromRealm or the models' own unmanaged helpers, so callers can use them after the instance
 * is closed. Writes catch every exception and report success as a Boolean. setupRealm must run
 * before anything else here, and getChatMessages is the only function that returns its result
 * through a callback, via AltoUtil.execute.
 */
package it.syreren.android.smychat.dataManager

import android.content.Context
import com.privezo.alto.AltoUtil
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import io.realm.Sort
import it.syreren.android.smychat.media.MediaHelper
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.ChatGroupLastSync
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.syreren.ChatMessage.MessageStatus
import it.syreren.android.smychat.syreren.ChatMessage.MessageType
import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.syreren.Media
import it.syreren.android.smychat.syreren.User

class DataManager {

    companion object {

        val sharedInstance = DataManager()


        /**
         * Call this once before any other Realm function in this object, because every later
         * Realm.getDefaultInstance relies on the default configuration registered here.
         */
        fun setupRealm(context: Context) {
            Realm.init(context)
            // deleteRealmIfMigrationNeeded wipes the local file when the schema changes instead of
            // migrating it, so stored messages, groups and sync markers are lost and must be
            // fetched again. The two UI-thread flags let the synchronous getters and savers below
            // run on the main thread without Realm rejecting them.
            val config = RealmConfiguration.Builder()
                .name("smychat.realm")
                .deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
                .build()
            Realm.setDefaultConfiguration(config)
        }


        // <SharedPreferences>
        fun retrieveLastLoggedUserId(context: Context): String? {
            val sharedPref = context.getSharedPreferences(
                "UserPreferences", Context.MODE_PRIVATE)
            // Returns null if no id was ever saved or if it was cleared by saving null.
            return sharedPref.getString("lastLoggedUserId", null)
        }

        fun saveLastLoggedUserId(context: Context, userId: String?) {
            val sharedPref = context.getSharedPreferences(
                "UserPreferences", Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                // Under SharedPreferences rules, putting a null string removes the key, so
                // saveLastLoggedUserId(context, null) acts as a logout marker. apply updates
                // memory at once and writes to disk in the background.
                putString("lastLoggedUserId", userId)
                apply()
            }
        }
        // </SharedPreferences>



        // <User>
        fun getUser(userId: String): User? {
            // The result goes through unmanaged before use closes the instance on return.
            Realm.getDefaultInstance().use { realm ->
                return realm.where(User::class.java)
                    .equalTo("userId", userId)
                    .findFirst()?.unmanaged
            }
        }

        /**
         * insertOrUpdate replaces the whole stored object that has the same primary key, with no
         * field-by-field merge. Any failure, such as Realm not being set up, gives false.
         */
        fun saveUser(user: User): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        realm.insertOrUpdate(user)
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }
        // </User>



        // <ChatGroup>
        fun getAllUChatGroups(): ArrayList<ChatGroup> {
            Realm.getDefaultInstance().use { realm ->
                val chatGroups = realm.where(ChatGroup::class.java)
                    .sort("groupName")
                    .findAll()
                // copyFromRealm detaches the sorted results, so the returned ArrayList stays valid
                // after use closes the instance.
                return ArrayList(realm.copyFromRealm(chatGroups))
            }
        }

        /**
         * isDirect true selects groups whose directUserId is set, and false selects groups where
         * it is null. Together the two calls cover exactly what getAllUChatGroups returns, with
         * the same groupName order.
         */
        fun getUChatGroups(isDirect: Boolean): ArrayList<ChatGroup> {
            Realm.getDefaultInstance().use { realm ->
                if (isDirect) {
                    val chatGroups = realm.where(ChatGroup::class.java)
                        .isNotNull("directUserId")
                        .sort("groupName")
                        .findAll()
                    return ArrayList(realm.copyFromRealm(chatGroups))
                }
                else {
                    val chatGroups = realm.where(ChatGroup::class.java)
                        .isNull("directUserId")
                        .sort("groupName")
                        .findAll()
                    return ArrayList(realm.copyFromRealm(chatGroups))
                }
            }
        }

        /**
         * The whole list is written in one transaction. If any element fails, executeTransaction
         * cancels it, nothing is saved, and the method returns false.
         */
        fun saveChatGroups(chatGroups: List<ChatGroup>): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        realm.insertOrUpdate(chatGroups)
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }

        fun saveChatGroup(chatGroup: ChatGroup): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        realm.insertOrUpdate(chatGroup)
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }
        // </ChatGroup>



        // <ChatMessage>
        fun getFirstChatMessage(groupId: String): ChatMessage? {
            // The first match after an ascending timestamp sort is the oldest message in the
            // group. An empty group gives null.
            Realm.getDefaultInstance().use { realm ->
                val result = realm.where(ChatMessage::class.java)
                    .equalTo("groupId", groupId)
                    .sort("timestamp", Sort.ASCENDING)
                    .findFirst()
                if (result != null) {
                    return result.getUnmanaged()
                }
                else {
                    return null
                }
            }
        }

        /**
         * Same query as getFirstChatMessage but sorted descending, so the match is the newest
         * message in the group.
         */
        fun getLastChatMessage(groupId: String): ChatMessage? {
            Realm.getDefaultInstance().use { realm ->
                val result = realm.where(ChatMessage::class.java)
                    .equalTo("groupId", groupId)
                    .sort("timestamp", Sort.DESCENDING)
                    .findFirst()
                if (result != null) {
                    return result.getUnmanaged()
                }
                else {
                    return null
                }
            }
        }

        /**
         * The branch depends on which boundary ids are given: both, only the start, only the end,
         * or neither. maxResults caps the count in every branch except the both-ids one, and null
         * means no cap (Long.MAX_VALUE). The completion receives null when a given boundary id
         * matches no message.
         */
        fun getChatMessages(groupId: String, startMessageId: String?,
                endMessageId: String?, maxResults: Long?,
                completionBlock: (chatMessages: ArrayList<ChatMessage>?) -> Unit) {
            // Only the first lambda writes this and only the second reads it, so AltoUtil.execute
            // must run the completion after the work lambda has finished.
            var chatMessages: List<ChatMessage>? = null
            AltoUtil.execute(
                {
                    Realm.getDefaultInstance().use { realm ->
                        var isDescendingSort = false
                        var result: RealmResults<ChatMessage>? = null
                        // Both boundaries are looked up by messageId alone, not by group. The
                        // range is then every message in groupId whose timestamp lies between
                        // them, including both ends and any other message with an equal timestamp.
                        if (startMessageId != null && endMessageId != null) {
                            val startResult = realm.where(ChatMessage::class.java)
                                .equalTo("messageId", startMessageId)
                                .findFirst()
                            val endResult = realm.where(ChatMessage::class.java)
                                .equalTo("messageId", endMessageId)
                                .findFirst()
                            if (startResult != null && endResult != null) {
                                result = realm.where(ChatMessage::class.java)
                                    .equalTo("groupId", groupId)
                                    .greaterThanOrEqualTo("timestamp", startResult.timestamp)
                                    .lessThanOrEqualTo("timestamp", endResult.timestamp)
                                    .sort("timestamp", Sort.ASCENDING)
                                    .findAll()
                            }
                        }
                        else if (startMessageId != null) {
                            // Start only: messages at or after the start message's timestamp,
                            // oldest first, keeping the first maxResults.
                            val startResult = realm.where(ChatMessage::class.java)
                                .equalTo("messageId", startMessageId)
                                .findFirst()
                            if (startResult != null) {
                                result = realm.where(ChatMessage::class.java)
                                    .equalTo("groupId", groupId)
                                    .greaterThanOrEqualTo("timestamp", startResult.timestamp)
                                    .sort("timestamp", Sort.ASCENDING)
                                    .limit(maxResults ?: Long.MAX_VALUE)
                                    .findAll()
                            }
                        }
                        else if (endMessageId != null) {
                            // End only: the descending sort plus limit picks the maxResults newest
                            // messages at or before the end message. isDescendingSort stays false
                            // on this path, so the list is not reversed and reaches the completion
                            // newest first.
                            val endResult = realm.where(ChatMessage::class.java)
                                .equalTo("messageId", endMessageId)
                                .findFirst()
                            if (endResult != null) {
                                result = realm.where(ChatMessage::class.java)
                                    .equalTo("groupId", groupId)
                                    .lessThanOrEqualTo("timestamp", endResult.timestamp)
                                    .sort("timestamp", Sort.DESCENDING)
                                    .limit(maxResults ?: Long.MAX_VALUE)
                                    .findAll()
                            }
                        }
                        else {
                            // No ids: for example, with maxResults 20 and 50 stored messages, the
                            // query takes the 20 newest (timestamps 31st to 50th) in descending
                            // order. The flag then reverses them into oldest-to-newest order.
                            result = realm.where(ChatMessage::class.java)
                                .equalTo("groupId", groupId)
                                .sort("timestamp", Sort.DESCENDING)
                                .limit(maxResults ?: Long.MAX_VALUE)
                                .findAll()
                            isDescendingSort = true
                        }
                        // result is still null only when a boundary message was not found.
                        // chatMessages then stays null as well.
                        if (result != null) {
                            // Since we need a list of unmanaged objects we must use
                            // realm.copyFromRealm to create our list.
                            chatMessages = if (isDescendingSort)
                                // The latest messages are fetched in descending sort;
                                // return them in an ascending sort.
                                realm.copyFromRealm(result).reversed()
                            else
                                realm.copyFromRealm(result)
                        }
                    }
                },
                {
                    // The completion tells two cases apart: null when a boundary lookup failed,
                    // and an empty list when the query ran but matched nothing.
                    var list: ArrayList<ChatMessage>? = null
                    if (chatMessages != null) {
                        list = ArrayList(chatMessages!!)
                    }
                    completionBlock(list)
                }
            )
        }

        /**
         * Looks up the message by id in any group, giving null when no message has that id.
         */
        fun getChatMessage(messageId: String): ChatMessage? {
            Realm.getDefaultInstance().use { realm ->
                return realm.where(ChatMessage::class.java)
                    .equalTo("messageId", messageId)
                    .findFirst()?.getUnmanaged()
            }
        }

        /**
         * Matches on the stored int messageStatusInt against status.value, across every group,
         * oldest first.
         */
        fun getChatMessages(status: MessageStatus): List<ChatMessage> {
            Realm.getDefaultInstance().use { realm ->
                val chatMessages = realm.where(ChatMessage::class.java)
                    .equalTo("messageStatusInt", status.value)
                    .sort("timestamp", Sort.ASCENDING)
                    .findAll()
                // Since we need objects outside a Realm thread we must use
                // realm.copyFromRealm to create a list of unmanaged objects.
                return realm.copyFromRealm(chatMessages)
            }
        }

        /**
         * Selects the group's Image and Video messages whose status is Ok or one of the three
         * upload states, sorted by ascending timestamp (Realm's default direction). Messages with
         * any other status are left out.
         */
        fun getChatMessagesWithBrowsableMedias(groupId: String): List<ChatMessage> {
            Realm.getDefaultInstance().use { realm ->
                val chatMessages = realm.where(ChatMessage::class.java)
                    .equalTo("groupId", groupId)
                    .and()
                        .beginGroup()
                            .equalTo("messageTypeInt", MessageType.Image.value)
                            .or()
                            .equalTo("messageTypeInt", MessageType.Video.value)
                        .endGroup()
                    .and()
                        .beginGroup()
                            .equalTo("messageStatusInt", MessageStatus.Ok.value)
                            .or()
                            .equalTo("messageStatusInt", MessageStatus.UploadPending.value)
                            .or()
                            .equalTo("messageStatusInt", MessageStatus.MediaUploadPending.value)
                            .or()
                            .equalTo("messageStatusInt", MessageStatus.MediaUploadCancelled.value)
                        .endGroup()
                    .sort("timestamp")
                    .findAll()
                // Since we need objects outside a Realm thread we must use
                // realm.copyFromRealm to create a list of unmanaged objects.
                return realm.copyFromRealm(chatMessages)
            }
        }

        /**
         * Merges into an existing row instead of replacing it, so local-only state on that row
         * survives a server update.
         */
        fun addOrUpdateChatMessage(chatMessage: ChatMessage): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        val realmChatMessage = realm.where(ChatMessage::class.java)
                            .equalTo("messageId", chatMessage.messageId)
                            .findFirst()
                        if (realmChatMessage != null) {
                            // Only timestamp, message, lastUpdate, isDeleted and the two media
                            // URLs are copied. Status, translation and audioPlayed keep their
                            // stored values and change only through the dedicated update methods
                            // below.
                            realmChatMessage.timestamp = chatMessage.timestamp
                            realmChatMessage.message = chatMessage.message
                            realmChatMessage.lastUpdate = chatMessage.lastUpdate
                            realmChatMessage.isDeleted = chatMessage.isDeleted
                            // If the incoming message has no media, the stored URLs are set to "".
                            // If the stored row has no media, nothing is written, and the incoming
                            // media is not attached.
                            realmChatMessage.media?.mediaUrl = chatMessage.media?.mediaUrl ?: ""
                            realmChatMessage.media?.mediaThumbnailUrl =
                                chatMessage.media?.mediaThumbnailUrl ?: ""
                        }
                        else {
                            // A new messageId is stored in full, media included, through
                            // insertOrUpdate.
                            realm.insertOrUpdate(chatMessage)
                        }
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }

        /**
         * Applies the same merge as addOrUpdateChatMessage to each message in one transaction. A
         * failure on any message rolls back the whole batch and returns false.
         */
        fun addOrUpdateChatMessages(chatMessages: List<ChatMessage>): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        for (chatMessage in chatMessages) {
                            val realmChatMessage = realm.where(ChatMessage::class.java)
                                .equalTo("messageId", chatMessage.messageId)
                                .findFirst()
                            if (realmChatMessage != null) {
                                realmChatMessage.timestamp = chatMessage.timestamp
                                realmChatMessage.message = chatMessage.message
                                realmChatMessage.lastUpdate = chatMessage.lastUpdate
                                realmChatMessage.isDeleted = chatMessage.isDeleted
                                realmChatMessage.media?.mediaUrl =
                                    chatMessage.media?.mediaUrl ?: ""
                                realmChatMessage.media?.mediaThumbnailUrl =
                                    chatMessage.media?.mediaThumbnailUrl ?: ""
                            }
                            else {
                                realm.insertOrUpdate(chatMessage)
                            }
                        }
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }

        /**
         * Only messageStatus is written. The result is still true when no message with that id
         * exists, so true does not prove a row was changed.
         */
        fun updateChatMessageStatus(chatMessage: ChatMessage): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        val realmChatMessage = realm.where(ChatMessage::class.java)
                            .equalTo("messageId", chatMessage.messageId)
                            .findFirst()
                        if (realmChatMessage != null) {
                            realmChatMessage.messageStatus = chatMessage.messageStatus
                        }
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }
        
        /**
         * Writes only the translated text and its display flag. A missing messageId is a silent
         * no-op that still returns true.
         */
        fun updateChatMessagetranslation(chatMessage: ChatMessage): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        val realmChatMessage = realm.where(ChatMessage::class.java)
                            .equalTo("messageId", chatMessage.messageId)
                            .findFirst()
                        if (realmChatMessage != null) {
                            realmChatMessage.translatedMessage = chatMessage.translatedMessage
                            realmChatMessage.showTranslatedMessage = chatMessage.showTranslatedMessage
                        }
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }

        /**
         * Writes only audioPlayed. As with the other targeted updates, an unknown id still returns
         * true.
         */
        fun updateChatMessageAudioPlayed(chatMessage: ChatMessage): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        val realmChatMessage = realm.where(ChatMessage::class.java)
                            .equalTo("messageId", chatMessage.messageId)
                            .findFirst()
                        if (realmChatMessage != null) {
                            realmChatMessage.audioPlayed = chatMessage.audioPlayed
                        }
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }

        /**
         * The row is removed inside the transaction first, and the files are deleted only after it
         * commits.
         */
        fun bruteDeleteChatMessage(context: Context, chatMessage: ChatMessage): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        val result = realm.where(ChatMessage::class.java)
                            .equalTo("messageId", chatMessage.messageId)
                            .findFirst()
                        result?.deleteFromRealm()
                    }
                }
                // The files come from the media on the passed-in object, not from the stored row,
                // so the caller's copy must carry media for its files to be removed. deleteMedia's
                // result is ignored, and true means only that the row removal succeeded.
                if (chatMessage.media != null) {
                    deleteMedia(context, chatMessage.media!!)
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }
        // </ChatMessage>



        // <ChatGroupLastSync>
        fun getChatGroupLastSync(groupId: String): ChatGroupLastSync? {
            // Holds at most the one sync marker for this groupId. The result is null for a group
            // that was never synced.
            Realm.getDefaultInstance().use { realm ->
                return realm.where(ChatGroupLastSync::class.java)
                    .equalTo("groupId", groupId)
                    .findFirst()?.unmanaged
            }
        }

        /**
         * The marker is replaced as a whole object through insertOrUpdate.
         */
        fun updateChatGroupLastSync(chatGroupLastSync: ChatGroupLastSync): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        realm.insertOrUpdate(chatGroupLastSync)
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }
        // </ChatGroupLastSync>



        // <GroupMember>
        fun addOrUpdateGroupMember(groupMember: GroupMember): Boolean {
            // Inserts or replaces the member by primary key, with no field merge.
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        realm.insertOrUpdate(groupMember)
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }
        // </GroupMember>



        // <DeleteAll>
        fun deleteAll(context: Context): Boolean {
            // Media files are removed only after the database wipe succeeds. If the wipe fails,
            // the files are left in place and false is returned.
            var success = deleteAllRealm()
            if (success) {
                success = deleteAllMedia(context)
            }
            return success
        }

        private fun deleteAllRealm(): Boolean {
            try {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        // Clears every stored class in the default Realm, including users and sync
                        // markers. The lastLoggedUserId preference is not touched.
                        realm.deleteAll()
                    }
                }
                return true
            }
            catch (ex: Exception) {
                return false
            }
        }

        private fun deleteAllMedia(context: Context): Boolean {
            // Deletes the whole folder path given by MediaHelper and returns AltoUtil's result for
            // that deletion.
            val mediaContainer = MediaHelper.getChatMessagesMediaFolderPath()
            return AltoUtil.deleteFile(mediaContainer);
        }

        private fun deleteMedia(context: Context, media: Media): Boolean {
            // The thumbnail is optional, and a failure to delete it is ignored. The return value
            // reflects only the main media file.
            val mediaThumbnailFilePath = media.mediaThumbnailFilePath()
            if (mediaThumbnailFilePath != null) {
                AltoUtil.deleteFile(mediaThumbnailFilePath)
            }
            val mediaFilePath = media.mediaFilePath()
            return AltoUtil.deleteFile(mediaFilePath)
        }
        // </DeleteAll>

    }
}
