// In-memory state of the chat server stub (users, tokens, groups and directs with members and topics,
// messages, uploaded files), seeded from stubs/server/seed.json, and its JSON in the shapes the app's
// init(JSONObject) methods read. Callers hold the lock on the Store while they use it.
package it.syreren.android.smychat.stubs.server;

import it.syreren.android.smychat.syreren.PasswordEncrypter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    static final class User {
        String userId, username, password, fullName, email, companyName, companyCode, repartoName, repartoCode, phone, mobile;
        boolean isInterno;
        int consoleRole, avatarVersion;
        Date lastAccess;
    }

    static final class Member {
        String userId, lastReadMessageId;
        int role, ackMessageCount;
        boolean isMute;
        Date joinDate, lastUpdate, lastReadMessageTimestamp;
    }

    static final class Group {
        String groupId, groupName, groupDescription;
        boolean isDirect;
        Date creationDate;
        List<Object> tags = new ArrayList<>();
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<Map<String, Object>> topics = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    static final class Message {
        String messageId, groupId, userId, message, topic, quotedMessageId, forwardedMessageId, auxData;
        int messageType;
        Integer topicType;
        Date timestamp, lastUpdate;
        boolean isDeleted;
        /** The media fields the app sent, without URLs; mediaPath is where its file is served. */
        Map<String, Object> media;
        String mediaPath;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Set<String>> deviceTokens = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Message> messages = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Object> translations;
    String baseUrl = "";
    private long lastTime;

    @SuppressWarnings("unchecked")
    Store(Path seedFile) throws IOException {
        Map<String, Object> seed = Json.parseObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> j = (Map<String, Object>) o;
            User u = new User();
            u.userId = (String) j.get("userId");
            u.username = (String) j.get("username");
            u.password = (String) j.get("password");
            u.fullName = (String) j.get("fullName");
            u.email = (String) j.get("email");
            u.companyName = (String) j.get("companyName");
            u.companyCode = (String) j.get("companyCode");
            u.repartoName = (String) j.get("repartoName");
            u.repartoCode = (String) j.get("repartoCode");
            u.phone = (String) j.get("phone");
            u.mobile = (String) j.get("mobile");
            u.isInterno = Boolean.TRUE.equals(j.get("isInterno"));
            u.consoleRole = j.get("consoleRole") == null ? 0 : (Integer) j.get("consoleRole");
            users.put(u.userId, u);
        }
        for (Object o : (List<Object>) seed.get("groups")) {
            Map<String, Object> j = (Map<String, Object>) o;
            Group g = newGroup((String) j.get("groupId"), false, parseDate(j.get("creationDate")));
            g.groupName = (String) j.get("groupName");
            g.groupDescription = (String) j.get("groupDescription");
            g.tags = (List<Object>) j.get("tags");
            for (Object mo : (List<Object>) j.get("members")) {
                Map<String, Object> mj = (Map<String, Object>) mo;
                Member m = addMember(g, (String) mj.get("userId"), (Integer) mj.get("role"));
                m.isMute = Boolean.TRUE.equals(mj.get("isMute"));
                if (mj.get("ackMessageCount") != null) m.ackMessageCount = (Integer) mj.get("ackMessageCount");
            }
            for (Object to : (List<Object>) j.get("topics")) {
                Map<String, Object> tj = (Map<String, Object>) to;
                addTopic(g, (Integer) tj.get("topicType"), (String) tj.get("topic"));
            }
        }
        for (Object o : (List<Object>) seed.get("directs")) {
            Map<String, Object> j = (Map<String, Object>) o;
            Group g = newGroup((String) j.get("groupId"), true, parseDate(j.get("creationDate")));
            for (Object userId : (List<Object>) j.get("users")) addMember(g, (String) userId, 0);
        }
        for (Object o : (List<Object>) seed.get("messages")) {
            Map<String, Object> j = (Map<String, Object>) o;
            Message m = messageFrom(j);
            m.userId = (String) j.get("userId");
            m.timestamp = parseDate(j.get("timestamp"));
            addMessage(m);
        }
        translations = (Map<String, Object>) seed.get("translations");
    }

    // Dates

    static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US).format(date);
    }

    static Date parseDate(Object value) {
        if (!(value instanceof String)) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse(((String) value).substring(0, Math.min(23, ((String) value).length())));
        } catch (ParseException e) {
            return null;
        }
    }

    /** The current time, always later than any time this store gave before, so messages keep their order. */
    Date now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }

    // Changes

    String login(String username, String passwordHash) {
        for (User u : users.values()) {
            if (u.username.equals(username) && PasswordEncrypter.encryptPassword(u.password).equals(passwordHash)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.userId);
                return token;
            }
        }
        return null;
    }

    User userForToken(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : users.get(userId);
    }

    Group newGroup(String groupId, boolean isDirect, Date creationDate) {
        Group g = new Group();
        g.groupId = groupId;
        g.isDirect = isDirect;
        g.creationDate = creationDate;
        groups.put(groupId, g);
        return g;
    }

    Member addMember(Group g, String userId, int role) {
        Member m = new Member();
        m.userId = userId;
        m.role = role;
        m.joinDate = g.creationDate;
        g.members.put(userId, m);
        return m;
    }

    void addTopic(Group g, int topicType, String topic) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("groupId", g.groupId);
        t.put("topicType", topicType);
        t.put("topic", topic);
        g.topics.add(t);
    }

    /** A message from the fields the app sends (ChatMessage.toDictionary); sender and time are set by the caller. */
    @SuppressWarnings("unchecked")
    static Message messageFrom(Map<String, Object> j) {
        Message m = new Message();
        m.messageId = (String) j.get("messageId");
        m.groupId = (String) j.get("groupId");
        m.messageType = j.get("messageType") instanceof Integer ? (Integer) j.get("messageType") : 0;
        m.message = (String) j.get("message");
        m.topic = (String) j.get("topic");
        m.topicType = j.get("topicType") instanceof Integer ? (Integer) j.get("topicType") : null;
        m.quotedMessageId = (String) j.get("quotedMessageId");
        m.forwardedMessageId = (String) j.get("forwardedMessageId");
        if (j.get("media") instanceof Map) {
            Map<String, Object> media = (Map<String, Object>) j.get("media");
            m.media = new LinkedHashMap<>();
            m.media.put("mediaFileSize", media.get("mediaFileSize") instanceof Number ? ((Number) media.get("mediaFileSize")).intValue() : 0);
            m.media.put("mediaRatio", media.get("mediaRatio") instanceof Number ? ((Number) media.get("mediaRatio")).doubleValue() : 1.0);
            m.media.put("mediaDuration", media.get("mediaDuration") instanceof Number ? ((Number) media.get("mediaDuration")).doubleValue() : 0.0);
            m.media.put("mediaType", media.get("mediaType"));
            m.media.put("mediaFileName", media.get("mediaFileName"));
            m.media.put("mediaExtension", media.get("mediaExtension"));
            m.mediaPath = "/media/" + m.groupId + "/" + m.messageId;
        }
        return m;
    }

    void addMessage(Message m) {
        groups.get(m.groupId).messages.add(m);
        messages.put(m.messageId, m);
    }

    // JSON views

    Map<String, Object> userJson(User u) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("userId", u.userId);
        j.put("username", u.username);
        j.put("fullName", u.fullName);
        j.put("companyName", u.companyName);
        j.put("companyCode", u.companyCode);
        j.put("phone", u.phone);
        j.put("mobile", u.mobile);
        j.put("email", u.email);
        j.put("repartoName", u.repartoName);
        j.put("repartoCode", u.repartoCode);
        j.put("isInterno", u.isInterno);
        j.put("isEnabled", true);
        j.put("consoleRole", u.consoleRole);
        j.put("avatarUrl", avatarUrl(u, ""));
        j.put("avatarThumbnailUrl", avatarUrl(u, "_tn"));
        j.put("lastAccess", formatDate(u.lastAccess));
        return j;
    }

    private String avatarUrl(User u, String suffix) {
        String path = "/avatars/" + u.userId + suffix;
        return files.containsKey(path) ? baseUrl + path + "?v=" + u.avatarVersion : null;
    }

    Map<String, Object> smartUserJson(String userId) {
        User u = users.get(userId);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("userId", u.userId);
        j.put("username", u.username);
        j.put("fullName", u.fullName);
        j.put("companyName", u.companyName);
        j.put("avatarThumbnailUrl", avatarUrl(u, "_tn"));
        return j;
    }

    Map<String, Object> memberJson(Group g, Member m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("groupId", g.groupId);
        j.put("userId", m.userId);
        j.put("joinDate", formatDate(m.joinDate));
        j.put("smartUser", smartUserJson(m.userId));
        j.put("lastUpdate", formatDate(m.lastUpdate));
        j.put("isMute", m.isMute);
        j.put("role", m.role);
        j.put("ackMessageCount", m.ackMessageCount);
        j.put("lastReadMessageId", m.lastReadMessageId);
        j.put("lastReadMessageTimestamp", formatDate(m.lastReadMessageTimestamp));
        j.put("lastAccess", formatDate(users.get(m.userId).lastAccess));
        return j;
    }

    /** messageCount counts every message of the group, deleted ones too; the unread count is it minus the member's ackMessageCount. */
    Map<String, Object> liveInfoJson(Group g) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("groupId", g.groupId);
        j.put("messageCount", g.messages.size());
        if (!g.messages.isEmpty()) {
            Message last = g.messages.get(g.messages.size() - 1);
            j.put("lastMessageId", last.messageId);
            j.put("lastMessageTimestamp", formatDate(last.timestamp));
            j.put("lastMessageUserId", last.userId);
            j.put("lastMessage", last.message);
            j.put("lastMessageMediaDuration", last.media != null ? last.media.get("mediaDuration") : 0.0);
            j.put("lastMessageType", last.messageType);
            j.put("lastMessageIsDeleted", last.isDeleted);
        }
        return j;
    }

    /** A group or direct as seen by userId: groupMember is that user's membership, directUser the other user of a direct. */
    Map<String, Object> groupJson(Group g, String userId) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("groupId", g.groupId);
        j.put("creationDate", formatDate(g.creationDate));
        j.put("groupMember", memberJson(g, g.members.get(userId)));
        j.put("groupName", g.groupName);
        j.put("groupDescription", g.groupDescription);
        j.put("imageUrl", null);
        j.put("isHistorical", false);
        j.put("isEnabled", true);
        j.put("tags", g.tags);
        j.put("liveInfo", liveInfoJson(g));
        Map<String, Object> directUser = null;
        if (g.isDirect) {
            for (String other : g.members.keySet()) if (!other.equals(userId)) directUser = userJson(users.get(other));
        }
        j.put("directUser", directUser);
        return j;
    }

    Map<String, Object> messageJson(Message m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("messageId", m.messageId);
        j.put("groupId", m.groupId);
        j.put("userId", m.userId);
        j.put("messageType", m.messageType);
        j.put("timestamp", formatDate(m.timestamp));
        j.put("smartUser", smartUserJson(m.userId));
        j.put("message", m.message);
        j.put("topic", m.topic);
        j.put("topicType", m.topicType);
        j.put("forwardedMessageId", m.forwardedMessageId);
        j.put("isDeleted", m.isDeleted);
        j.put("auxData", m.auxData);
        j.put("lastUpdate", formatDate(m.lastUpdate));
        if (m.media != null) {
            Map<String, Object> media = new LinkedHashMap<>(m.media);
            media.put("mediaUrl", baseUrl + m.mediaPath);
            media.put("mediaThumbnailUrl", thumbnailUrl(m));
            j.put("media", media);
        }
        return j;
    }

    String thumbnailUrl(Message m) {
        return files.containsKey(m.mediaPath + "_tn") ? baseUrl + m.mediaPath + "_tn" : null;
    }

    /** A message with the message it quotes, as the app shows it. */
    Map<String, Object> fullMessageJson(Message m) {
        Map<String, Object> j = messageJson(m);
        j.put("quotedMessageId", m.quotedMessageId);
        Message quoted = m.quotedMessageId == null ? null : messages.get(m.quotedMessageId);
        j.put("quotedMessage", quoted == null ? null : messageJson(quoted));
        return j;
    }

    List<Object> messagesJson(List<Message> list) {
        List<Object> out = new ArrayList<>();
        for (Message m : list) out.add(fullMessageJson(m));
        return out;
    }

    /** Messages of a group from startId and/or up to endId (both included when given), oldest first; null for an unknown id. */
    static List<Message> between(Group g, String startId, String endId) {
        int from = startId == null ? 0 : indexOf(g, startId);
        int to = endId == null ? g.messages.size() - 1 : indexOf(g, endId);
        if (from < 0 || (endId != null && to < 0)) return null;
        return new ArrayList<>(g.messages.subList(from, Math.max(from, to + 1)));
    }

    static int indexOf(Group g, String messageId) {
        for (int i = 0; i < g.messages.size(); i++) if (g.messages.get(i).messageId.equals(messageId)) return i;
        return -1;
    }

    Set<String> deviceTokensOf(String userId) {
        return deviceTokens.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }
}
