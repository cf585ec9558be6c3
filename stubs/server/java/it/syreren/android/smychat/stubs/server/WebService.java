// The web service of the chat server stub (JDK HttpServer): the calls of
// webServiceManager/CONTRACT.md (POST, JSON or multipart/form-data, replied with the WebServiceResponse
// envelope) and GET downloads of uploaded media and avatars, with Range.
package it.syreren.android.smychat.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebService implements HttpHandler {
    // ResponseCode of WebServiceResponse.kt
    static final int OK = 0, ERROR = 1, UNAUTHORIZED = 3;

    /** A failed call: its responseCode and the message the app shows. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ChatServer server;
    private final Store store;

    WebService(ChatServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestMethod().equals("GET")) {
                download(ex);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, Object> params;
            if (contentType.startsWith("multipart/form-data")) {
                params = multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else {
                params = body.length == 0 ? new HashMap<>() : Json.parseObject(new String(body, StandardCharsets.UTF_8));
            }
            Map<String, Object> reply = Realtime.map("responseCode", OK, "message", null, "exceptionMessage", null, "auxObject", null);
            try {
                synchronized (store) {
                    reply.put("auxObject", call(ex.getRequestURI().getPath(), params));
                }
            } catch (Fail f) {
                reply.put("responseCode", f.code);
                reply.put("message", f.getMessage());
            }
            respond(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void respond(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // Calls

    @SuppressWarnings("unchecked")
    private Object call(String path, Map<String, Object> p) throws Fail {
        if (path.equals("/getAccessToken")) {
            String token = store.login(str(p, "username"), str(p, "password"));
            // Refusals of login and recovery carry no message: the app shows its own error.
            if (token == null) throw new Fail(ERROR, null);
            return token;
        }
        if (path.equals("/recoverPassword")) {
            for (Store.User u : store.users.values()) {
                if (u.email.equalsIgnoreCase(String.valueOf(p.get("email")))) {
                    System.out.println("ChatServer: password recovery mail to " + u.email);
                    return null;
                }
            }
            throw new Fail(ERROR, null);
        }
        Store.User me = store.userForToken(str(p, "accessToken"));
        if (me == null) throw new Fail(UNAUTHORIZED, "Access token expired");
        switch (path) {
            case "/logout":
                store.tokens.remove(str(p, "accessToken"));
                return null;
            case "/addUserDevice":
                store.deviceTokensOf(me.userId).add(need(p, "deviceToken"));
                return null;
            case "/getChatGroups": {
                boolean direct = Boolean.TRUE.equals(p.get("isDirect"));
                List<Object> list = new ArrayList<>();
                for (Store.Group g : store.groups.values()) {
                    if (g.isDirect == direct && g.members.containsKey(me.userId)) list.add(store.groupJson(g, me.userId));
                }
                return list;
            }
            case "/getContacts": {
                List<Object> list = new ArrayList<>();
                for (Store.User u : store.users.values()) if (u != me) list.add(store.userJson(u));
                return list;
            }
            case "/newDirect": {
                Store.User other = user(need(p, "userId"));
                if (other == me) throw new Fail(ERROR, "A direct needs another user");
                for (Store.Group g : store.groups.values()) {
                    if (g.isDirect && g.members.containsKey(me.userId) && g.members.containsKey(other.userId)) {
                        return store.groupJson(g, me.userId);
                    }
                }
                Store.Group g = store.newGroup("d-" + UUID.randomUUID(), true, store.now());
                store.addMember(g, me.userId, 0);
                store.addMember(g, other.userId, 0);
                return store.groupJson(g, me.userId);
            }
            case "/getUser":
                return store.userJson(user(need(p, "userId")));
            case "/updateGroupMember": {
                Map<String, Object> j = p.get("groupMember") instanceof Map ? (Map<String, Object>) p.get("groupMember") : new HashMap<>();
                Store.Group g = group(need(j, "groupId"), me);
                if (!me.userId.equals(j.get("userId"))) throw new Fail(ERROR, "Only your own membership can be changed");
                Store.Member m = g.members.get(me.userId);
                m.isMute = Boolean.TRUE.equals(j.get("isMute"));
                m.lastUpdate = store.now();
                return store.memberJson(g, m);
            }
            case "/getGroupMembers": {
                Store.Group g = group(need(p, "groupId"), me);
                List<Object> list = new ArrayList<>();
                for (Store.Member m : g.members.values()) list.add(store.memberJson(g, m));
                return list;
            }
            case "/getChatGroupTopics":
                return group(need(p, "groupId"), me).topics;
            case "/createNewTicket": {
                Store.Group g = group(need(p, "groupId"), me);
                String machine = need(p, "topic");
                int n = 1;
                for (Map<String, Object> t : g.topics) {
                    if (Integer.valueOf(2).equals(t.get("topicType")) && String.valueOf(t.get("topic")).startsWith(machine + " #")) n++;
                }
                String ticket = machine + " #" + n;
                store.addTopic(g, 2, ticket);
                return ticket;
            }
            case "/syncChatMessages":
                return syncChatMessages(group(need(p, "groupId"), me), Store.parseDate(p.get("lastSync")), p.get("maxResults"));
            case "/getChatMessages": {
                Store.Group g = group(need(p, "groupId"), me);
                String start = str(p, "startMessageId"), end = str(p, "endMessageId");
                List<Store.Message> list = Store.between(g, start, end);
                if (list == null) throw new Fail(ERROR, "Unknown message");
                int max = p.get("maxResults") instanceof Number ? ((Number) p.get("maxResults")).intValue() : Integer.MAX_VALUE;
                if (start != null && end == null && list.size() > max) list = list.subList(0, max);
                if (start == null && list.size() > max) list = list.subList(list.size() - max, list.size());
                return store.messagesJson(list);
            }
            case "/translate":
                return translate(String.valueOf(p.get("message")), str(p, "languageCode"));
            case "/forwardMessage": {
                Store.Message original = store.messages.get(need(p, "messageId"));
                if (original == null || !store.groups.get(original.groupId).members.containsKey(me.userId)) {
                    throw new Fail(ERROR, "Unknown message");
                }
                List<Object> groupIds = p.get("groupIds") instanceof List ? (List<Object>) p.get("groupIds") : List.of();
                for (Object groupId : groupIds) group(String.valueOf(groupId), me);
                for (Object groupId : groupIds) {
                    Store.Message m = new Store.Message();
                    m.messageId = UUID.randomUUID().toString();
                    m.groupId = (String) groupId;
                    m.userId = me.userId;
                    m.timestamp = store.now();
                    m.messageType = original.messageType;
                    m.message = original.message;
                    m.forwardedMessageId = original.messageId;
                    m.media = original.media;
                    m.mediaPath = original.mediaPath;
                    store.addMessage(m);
                    Realtime realtime = server.realtime();
                    if (realtime != null) realtime.announce(Realtime.NEW_CHAT_MESSAGE, m);
                }
                return null;
            }
            case "/getChatMessageMediaInfo": {
                String mediaPath = mediaPath(p, me);
                return Realtime.map("thumbnailSize", size(mediaPath + "_tn"), "mediaSize", size(mediaPath));
            }
            case "/uploadChatMessageMediaThumbnail": {
                String mediaPath = mediaPath(p, me);
                store.files.put(mediaPath + "_tn", file(p));
                return Realtime.map("thumbnailSize", size(mediaPath + "_tn"));
            }
            case "/uploadChatMessageMedia": {
                String mediaPath = mediaPath(p, me);
                int offset = Integer.parseInt(need(p, "fileOffset").trim());
                byte[] held = store.files.getOrDefault(mediaPath, new byte[0]);
                if (offset > held.length) throw new Fail(ERROR, "The server holds only " + held.length + " bytes");
                byte[] part = file(p);
                byte[] joined = Arrays.copyOf(held, offset + part.length);
                System.arraycopy(part, 0, joined, offset, part.length);
                store.files.put(mediaPath, joined);
                return Realtime.map("mediaSize", joined.length);
            }
            case "/uploadUserAvatar": {
                if (!me.userId.equals(p.get("userId"))) throw new Fail(ERROR, "Only your own avatar can be changed");
                String avatarPath = "/avatars/" + me.userId;
                if (p.get("file") instanceof byte[]) {
                    store.files.put(avatarPath, (byte[]) p.get("file"));
                    store.files.put(avatarPath + "_tn", (byte[]) p.get("file"));
                } else {
                    store.files.remove(avatarPath);
                    store.files.remove(avatarPath + "_tn");
                }
                me.avatarVersion++;
                return store.userJson(me);
            }
            default:
                throw new Fail(ERROR, "Unknown call " + path);
        }
    }

    /** lastSync: the time of this sync; chatMessages: not deleted, new or changed since lastSync (the newest maxResults); deletedChatMessages: deleted since. */
    private Object syncChatMessages(Store.Group g, Date lastSync, Object maxResults) {
        Date now = store.now(); // later messages and changes get later times
        List<Store.Message> changed = new ArrayList<>(), deleted = new ArrayList<>();
        for (Store.Message m : g.messages) {
            Date changedAt = m.lastUpdate != null ? m.lastUpdate : m.timestamp;
            if (lastSync != null && !changedAt.after(lastSync)) continue;
            (m.isDeleted ? deleted : changed).add(m);
        }
        int max = maxResults instanceof Number ? ((Number) maxResults).intValue() : Integer.MAX_VALUE;
        if (changed.size() > max) changed = changed.subList(changed.size() - max, changed.size());
        return Realtime.map("lastSync", Store.formatDate(now), "chatMessages", store.messagesJson(changed),
                "deletedChatMessages", store.messagesJson(deleted));
    }

    /** Word by word from the seed's list for the target language; unknown words are kept, a capital initial too. */
    @SuppressWarnings("unchecked")
    private String translate(String text, String languageCode) {
        Map<String, Object> words = (Map<String, Object>) store.translations.getOrDefault(languageCode, Map.of());
        Matcher m = Pattern.compile("\\p{L}+").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String word = m.group();
            Object translated = words.get(word.toLowerCase());
            String out = translated == null ? word : (String) translated;
            if (translated != null && Character.isUpperCase(word.charAt(0))) {
                out = Character.toUpperCase(out.charAt(0)) + out.substring(1);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(out));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Downloads

    private void download(HttpExchange ex) throws IOException {
        byte[] data;
        synchronized (store) {
            data = store.files.get(ex.getRequestURI().getPath());
        }
        if (data == null) {
            respond(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            respond(ex, 200, "application/octet-stream", data);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            respond(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        respond(ex, 206, "application/octet-stream", Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    // Parameters

    /** Text parts as Strings, the file part as byte[] under "file" (or under its own name). */
    static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name.find()) {
                boolean isFile = headers.contains("filename=");
                parts.put(name.group(1), isFile ? content : new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String str(Map<String, Object> p, String key) {
        return p.get(key) instanceof String ? (String) p.get(key) : null;
    }

    private static String need(Map<String, Object> p, String key) throws Fail {
        Object value = p.get(key);
        if (value == null) throw new Fail(ERROR, "Missing " + key);
        return String.valueOf(value);
    }

    private Store.User user(String userId) throws Fail {
        Store.User u = store.users.get(userId);
        if (u == null) throw new Fail(ERROR, "Unknown user");
        return u;
    }

    private Store.Group group(String groupId, Store.User me) throws Fail {
        Store.Group g = store.groups.get(groupId);
        if (g == null || !g.members.containsKey(me.userId)) throw new Fail(ERROR, "Unknown chat");
        return g;
    }

    /** Where the media of a message of a group the user belongs to is kept and served. */
    private String mediaPath(Map<String, Object> p, Store.User me) throws Fail {
        String groupId = group(need(p, "groupId"), me).groupId;
        return "/media/" + groupId + "/" + need(p, "messageId");
    }

    private int size(String path) {
        byte[] data = store.files.get(path);
        return data == null ? 0 : data.length;
    }

    private static byte[] file(Map<String, Object> p) throws Fail {
        if (!(p.get("file") instanceof byte[])) throw new Fail(ERROR, "Missing file");
        return (byte[]) p.get("file");
    }
}
