// The realtime socket of the chat server stub (Java-WebSocket server): binary frames of JSON
// {MessageId, MessageType, RefMessageId, AuxData} as realtime/RealtimeMessage.kt defines, for what
// RealtimeManager, WebSocketManager and RtcManager send and handle. Message ids rise by one per
// connection from 1; replies carry the client's MessageId as RefMessageId.
package it.syreren.android.smychat.stubs.server;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Realtime extends WebSocketServer {
    // RealtimeMessage.MessageType
    static final int CLIENT_ID = 1, CANT_RECOVER = 2, NEW_CHAT_MESSAGE = 10, CHAT_MESSAGE_UPDATE = 11, ONLINERS = 12,
            TYPERS_UPDATE = 14, HEART_BEAT = 1001, NEED_RECOVERY = 1002, GET_CHAT_MESSAGES = 1010,
            SEND_CHAT_MESSAGE = 1011, DELETE_CHAT_MESSAGE = 1012, UPDATE_GROUP_MEMBER_LIVE_INFO = 1020,
            UPDATE_TYPER = 1021, OBSERVE_EVENT = 2001, STOP_OBSERVING_EVENT = 2002, CHECK_VIDEO_CALL_OFFER = 3000,
            NEW_VIDEO_CALL = 3001, VIDEO_CALL_UPDATE = 3002, VIDEO_CALL_RTC_SIGNALING = 3003, VIDEO_CALL_HEARTBEAT = 3004;
    // RealtimeManager.RealtimeEventType sent in ObserveEvent
    static final int EVENT_TYPERS = 100, EVENT_ONLINERS = 101;
    // VideoCall.CallStatus and RealtimeManager.NewVideoCallError
    static final int OFFER = 0, ACCEPTED = 1, RUNNING = 2, CLOSED = 3;
    static final int ERROR_GENERIC = 0, ERROR_NOT_ONLINE = 1, ERROR_BUSY = 2;
    /** A closed connection's session is kept this long, collecting what it misses, for a restore. */
    static final long SESSION_GRACE_MS = 60000;
    static final int OUTBOX_SIZE = 1000;

    /** One connection; its session (clientUuid, outbox, observed events) passes to the connection that restores it. */
    static final class Client {
        WebSocket ws;
        String userId, clientUuid;
        boolean live, observesOnliners;
        long closedAt;
        int lastId;
        final ArrayDeque<Object[]> outbox = new ArrayDeque<>(); // {MessageId, MessageType, RefMessageId, AuxData}
        final Set<String> observedTypers = new HashSet<>();
    }

    static final class Call {
        String callId, callerUserId, targetUserId, callerClientId, targetClientId;
        int status;
        Date creation, start, end;
        long heartbeat;
    }

    private final ChatServer server;
    private final Store store;
    private final Map<String, Client> sessions = new HashMap<>();
    private final Map<String, Set<String>> typers = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private ScheduledExecutorService timer;

    Realtime(ChatServer server, Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.server = server;
        this.store = store;
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        started.await(10, TimeUnit.SECONDS);
        if (startError != null) throw startError;
    }

    void shutdown() throws InterruptedException {
        if (timer != null) timer.shutdownNow();
        stop(1000);
    }

    @Override
    public void onStart() {
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(this::closeSilentCalls, 1, 1, TimeUnit.SECONDS);
        started.countDown();
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        if (ws == null) {
            startError = e;
            started.countDown();
        } else {
            System.err.println("ChatServer realtime: " + e);
        }
    }

    // Connections

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        Map<String, String> query = query(handshake.getResourceDescriptor());
        synchronized (store) {
            Client c = new Client();
            c.ws = ws;
            ws.setAttachment(c);
            Store.User user = store.userForToken(query.get("token"));
            if (user == null) {
                // Refused: the ClientId carries no user, then the connection ends.
                send(c, CLIENT_ID, null, map("clientUuid", null, "user", null));
                ws.close();
                return;
            }
            c.userId = user.userId;
            Client old = query.get("clientUuid") == null ? null : sessions.get(query.get("clientUuid"));
            boolean restore = old != null && old.userId.equals(user.userId);
            boolean wasOnline = isOnline(user.userId);
            c.clientUuid = restore ? old.clientUuid : UUID.randomUUID().toString();
            c.live = true;
            sessions.put(c.clientUuid, c);
            user.lastAccess = store.now();
            Map<String, Object> userJson = store.userJson(user);
            userJson.put("accessToken", query.get("token"));
            send(c, CLIENT_ID, null, map("clientUuid", c.clientUuid, "user", userJson));
            if (query.containsKey("clientUuid")) {
                List<Object[]> missed = null;
                if (restore) {
                    if (old.live) {
                        old.live = false;
                        old.ws.close();
                    }
                    c.observesOnliners = old.observesOnliners;
                    c.observedTypers.addAll(old.observedTypers);
                    missed = missedSince(old, parseInt(query.get("lastReadMessageId")));
                }
                if (missed == null) send(c, CANT_RECOVER, null, null);
                else for (Object[] e : missed) send(c, (Integer) e[1], (Integer) e[2], e[3]);
            }
            if (!wasOnline) {
                for (Client o : liveClients(null)) {
                    if (o.observesOnliners && o != c) send(o, ONLINERS, null, map("newOnliner", user.userId));
                }
            }
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        synchronized (store) {
            Client c = ws.getAttachment();
            if (c == null || c.userId == null || !c.live) return;
            c.live = false;
            c.closedAt = System.currentTimeMillis();
            if (isOnline(c.userId)) return;
            store.users.get(c.userId).lastAccess = store.now();
            for (Map.Entry<String, Set<String>> t : typers.entrySet()) {
                if (t.getValue().remove(c.userId)) sendTypers(t.getKey());
            }
            for (Client o : liveClients(null)) {
                if (o.observesOnliners) send(o, ONLINERS, null, map("formerOnliner", c.userId));
            }
        }
    }

    /** Outbox entries after lastRead, or null when they are no longer all kept (or lastRead is unknown). */
    private static List<Object[]> missedSince(Client c, Integer lastRead) {
        if (lastRead == null || lastRead > c.lastId) return null;
        int first = c.outbox.isEmpty() ? c.lastId + 1 : (Integer) c.outbox.peekFirst()[0];
        if (lastRead + 1 < first) return null;
        List<Object[]> missed = new ArrayList<>();
        for (Object[] e : c.outbox) if ((Integer) e[0] > lastRead) missed.add(e);
        return missed;
    }

    /** Live connections of a user (all users for null); with includeDetached also sessions still waiting for a restore. */
    private List<Client> clients(String userId, boolean includeDetached) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> !s.live && now - s.closedAt > SESSION_GRACE_MS);
        List<Client> list = new ArrayList<>();
        for (Client s : sessions.values()) {
            if ((userId == null || userId.equals(s.userId)) && (s.live || includeDetached)) list.add(s);
        }
        return list;
    }

    private List<Client> liveClients(String userId) {
        return clients(userId, false);
    }

    boolean isOnline(String userId) {
        return !liveClients(userId).isEmpty();
    }

    // Sending

    private void send(Client c, int type, Integer refMessageId, Object auxData) {
        Object[] e = {++c.lastId, type, refMessageId, auxData};
        c.outbox.add(e);
        if (c.outbox.size() > OUTBOX_SIZE) c.outbox.removeFirst();
        if (c.userId != null && server.loseNext.remove(c.userId)) return;
        write(c, e);
    }

    private static void write(Client c, Object[] e) {
        Map<String, Object> frame = map("MessageId", e[0], "MessageType", e[1], "RefMessageId", e[2], "AuxData", e[3]);
        try {
            if (c.ws.isOpen()) c.ws.send(Json.write(frame).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException ignored) {
            // closing meanwhile: the entry stays in the outbox for a restore
        }
    }

    /** NewChatMessage or ChatMessageUpdate to every connection of the group's members, the sender's too. */
    void announce(int type, Store.Message m) {
        Store.Group g = store.groups.get(m.groupId);
        Map<String, Object> aux = map("chatMessage", store.fullMessageJson(m), "chatGroupLiveInfo", store.liveInfoJson(g));
        for (String userId : g.members.keySet()) {
            for (Client c : clients(userId, true)) send(c, type, null, aux);
        }
    }

    private void sendTypers(String groupId) {
        Map<String, Object> aux = map("groupId", groupId, "typers", new ArrayList<>(typersOf(groupId)));
        for (Client o : liveClients(null)) if (o.observedTypers.contains(groupId)) send(o, TYPERS_UPDATE, null, aux);
    }

    private Set<String> typersOf(String groupId) {
        return typers.computeIfAbsent(groupId, k -> new LinkedHashSet<>());
    }

    // Messages from the app

    @Override
    public void onMessage(WebSocket ws, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        onMessage(ws, new String(data, StandardCharsets.UTF_8));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(WebSocket ws, String text) {
        Map<String, Object> message;
        try {
            message = Json.parseObject(text);
        } catch (RuntimeException e) {
            return;
        }
        if (!(message.get("MessageType") instanceof Integer)) return;
        Integer ref = message.get("MessageId") instanceof Integer ? (Integer) message.get("MessageId") : null;
        Map<String, Object> a = message.get("AuxData") instanceof Map ? (Map<String, Object>) message.get("AuxData") : new HashMap<>();
        synchronized (store) {
            Client c = ws.getAttachment();
            if (c == null || c.userId == null || !c.live) return;
            switch ((Integer) message.get("MessageType")) {
                case SEND_CHAT_MESSAGE: sendChatMessage(c, ref, a); break;
                case DELETE_CHAT_MESSAGE: deleteChatMessage(c, ref, a); break;
                case GET_CHAT_MESSAGES: getChatMessages(c, ref, a); break;
                case UPDATE_GROUP_MEMBER_LIVE_INFO: updateGroupMemberLiveInfo(c, a); break;
                case UPDATE_TYPER: updateTyper(c, a); break;
                case OBSERVE_EVENT: observeEvent(c, ref, a, true); break;
                case STOP_OBSERVING_EVENT: observeEvent(c, ref, a, false); break;
                case NEED_RECOVERY: needRecovery(c, a); break;
                case CHECK_VIDEO_CALL_OFFER: checkVideoCallOffer(c, ref); break;
                case NEW_VIDEO_CALL: newVideoCall(c, ref, a); break;
                case VIDEO_CALL_UPDATE: videoCallUpdate(c, ref, a); break;
                case VIDEO_CALL_RTC_SIGNALING: videoCallRtcSignaling(c, a); break;
                case VIDEO_CALL_HEARTBEAT: videoCallHeartbeat(c, a); break;
                default: break; // HeartBeat and others: nothing to answer
            }
        }
    }

    private void sendChatMessage(Client c, Integer ref, Map<String, Object> a) {
        Store.Group g = store.groups.get(str(a, "groupId"));
        String messageId = str(a, "messageId");
        if (g == null || messageId == null || !g.members.containsKey(c.userId)) return;
        Store.Message m = store.messages.get(messageId);
        boolean isNew = (m == null);
        if (isNew) {
            // a retry of a message already stored (its ack was lost) is acknowledged again, not stored twice
            m = Store.messageFrom(a);
            m.userId = c.userId;
            m.timestamp = store.now();
            store.addMessage(m);
        }
        send(c, SEND_CHAT_MESSAGE, ref, map("messageId", m.messageId, "serverTimestamp", Store.formatDate(m.timestamp),
                "mediaUrl", m.media == null ? null : store.baseUrl + m.mediaPath,
                "mediaThumbnailUrl", m.media == null ? null : store.thumbnailUrl(m)));
        if (isNew) announce(NEW_CHAT_MESSAGE, m);
    }

    private void deleteChatMessage(Client c, Integer ref, Map<String, Object> a) {
        Store.Message m = store.messages.get(str(a, "messageId"));
        Store.Member member = m == null ? null : store.groups.get(m.groupId).members.get(c.userId);
        // the sender may delete a message, and a moderator or admin any message of the group
        if (member == null || (!m.userId.equals(c.userId) && member.role < 2)) return;
        boolean isNew = !m.isDeleted;
        if (isNew) {
            m.isDeleted = true;
            m.lastUpdate = store.now();
        }
        send(c, DELETE_CHAT_MESSAGE, ref, map("messageId", m.messageId, "lastUpdate", Store.formatDate(m.lastUpdate)));
        if (isNew) announce(CHAT_MESSAGE_UPDATE, m);
    }

    /**
     * A page of the group's messages: after startMessageId (oldest first), or before endMessageId (newest
     * first, as the app prepends them), or the newest ones (oldest first); the given message itself is not
     * repeated. An unknown group or message gives JSON null.
     */
    private void getChatMessages(Client c, Integer ref, Map<String, Object> a) {
        Store.Group g = store.groups.get(str(a, "groupId"));
        int max = a.get("maxResults") instanceof Number ? ((Number) a.get("maxResults")).intValue() : Integer.MAX_VALUE;
        List<Store.Message> page = null;
        if (g != null && g.members.containsKey(c.userId)) {
            int size = g.messages.size();
            String start = str(a, "startMessageId"), end = str(a, "endMessageId");
            if (start != null) {
                int i = Store.indexOf(g, start);
                if (i >= 0) page = new ArrayList<>(g.messages.subList(i + 1, (int) Math.min(size, i + 1L + max)));
            } else if (end != null) {
                int i = Store.indexOf(g, end);
                if (i >= 0) {
                    page = new ArrayList<>(g.messages.subList(Math.max(0, i - max), i));
                    Collections.reverse(page);
                }
            } else {
                page = new ArrayList<>(g.messages.subList(Math.max(0, size - max), size));
            }
        }
        send(c, GET_CHAT_MESSAGES, ref, page == null ? null : store.messagesJson(page));
    }

    private void updateGroupMemberLiveInfo(Client c, Map<String, Object> a) {
        Store.Group g = store.groups.get(str(a, "groupId"));
        Store.Member m = g == null ? null : g.members.get(c.userId);
        if (m == null) return;
        if (a.get("ackMessageCount") instanceof Integer) m.ackMessageCount = (Integer) a.get("ackMessageCount");
        if (a.containsKey("lastReadMessageId")) m.lastReadMessageId = str(a, "lastReadMessageId");
        Date read = Store.parseDate(a.get("lastReadMessageTimestamp"));
        if (read != null) m.lastReadMessageTimestamp = read;
        m.lastUpdate = store.now();
    }

    private void updateTyper(Client c, Map<String, Object> a) {
        String groupId = str(a, "groupId");
        Store.Group g = store.groups.get(groupId);
        if (g == null || !g.members.containsKey(c.userId)) return;
        Set<String> set = typersOf(groupId);
        boolean changed = Boolean.TRUE.equals(a.get("isTyping")) ? set.add(c.userId) : set.remove(c.userId);
        if (changed) sendTypers(groupId);
    }

    /** ObserveEvent answers at once (TypersUpdate or the full Onliners list); StopObservingEvent echoes the pair. */
    private void observeEvent(Client c, Integer ref, Map<String, Object> a, boolean observe) {
        String groupId = str(a, "groupId");
        Object eventType = a.get("eventType");
        if (!observe) {
            if (Integer.valueOf(EVENT_TYPERS).equals(eventType)) c.observedTypers.remove(groupId);
            if (Integer.valueOf(EVENT_ONLINERS).equals(eventType)) c.observesOnliners = false;
            send(c, STOP_OBSERVING_EVENT, ref, map("groupId", groupId, "eventType", eventType));
        } else if (Integer.valueOf(EVENT_TYPERS).equals(eventType) && store.groups.containsKey(groupId)) {
            c.observedTypers.add(groupId);
            send(c, TYPERS_UPDATE, ref, map("groupId", groupId, "typers", new ArrayList<>(typersOf(groupId))));
        } else if (Integer.valueOf(EVENT_ONLINERS).equals(eventType)) {
            c.observesOnliners = true;
            Set<String> onliners = new LinkedHashSet<>();
            for (Client o : liveClients(null)) onliners.add(o.userId);
            send(c, ONLINERS, ref, map("onliners", new ArrayList<>(onliners)));
        }
    }

    /** Resends, with their own ids, the messages after the client's lastReadMessageId, or CantRecover. */
    private void needRecovery(Client c, Map<String, Object> a) {
        List<Object[]> missed = missedSince(c, a.get("lastReadMessageId") instanceof Integer ? (Integer) a.get("lastReadMessageId") : null);
        if (missed == null || missed.isEmpty()) send(c, CANT_RECOVER, null, null);
        else for (Object[] e : missed) write(c, e);
    }

    // Video calls

    private void checkVideoCallOffer(Client c, Integer ref) {
        for (Call call : calls.values()) {
            if (call.status == OFFER && call.targetUserId.equals(c.userId)) send(c, NEW_VIDEO_CALL, ref, callJson(call));
        }
    }

    private void newVideoCall(Client c, Integer ref, Map<String, Object> a) {
        String target = str(a, "targetUserId");
        int error = -1;
        if (target == null || !store.users.containsKey(target) || target.equals(c.userId)) error = ERROR_GENERIC;
        else if (!isOnline(target)) error = ERROR_NOT_ONLINE;
        else {
            for (Call other : calls.values()) {
                if (other.callerUserId.equals(target) || other.targetUserId.equals(target)) error = ERROR_BUSY;
            }
        }
        if (error >= 0) {
            send(c, NEW_VIDEO_CALL, ref, map("errorCode", error));
            return;
        }
        Call call = new Call();
        call.callId = UUID.randomUUID().toString();
        call.callerUserId = c.userId;
        call.targetUserId = target;
        call.callerClientId = c.clientUuid;
        call.status = OFFER;
        call.creation = store.now();
        call.heartbeat = System.currentTimeMillis();
        calls.put(call.callId, call);
        Map<String, Object> json = callJson(call);
        send(c, NEW_VIDEO_CALL, ref, json);
        for (Client t : liveClients(target)) send(t, NEW_VIDEO_CALL, null, json);
    }

    private void videoCallUpdate(Client c, Integer ref, Map<String, Object> a) {
        Call call = calls.get(str(a, "callId"));
        Object status = a.get("status");
        if (call == null || !(c.userId.equals(call.callerUserId) || c.userId.equals(call.targetUserId))) return;
        if (Integer.valueOf(ACCEPTED).equals(status) && call.status == OFFER && c.userId.equals(call.targetUserId)) {
            call.status = ACCEPTED;
            call.targetClientId = c.clientUuid;
            call.start = store.now();
        } else if (Integer.valueOf(RUNNING).equals(status) && call.status == ACCEPTED) {
            call.status = RUNNING;
        } else if (Integer.valueOf(CLOSED).equals(status)) {
            closeCall(call, c, ref);
            return;
        } else {
            send(c, VIDEO_CALL_UPDATE, ref, callJson(call));
            return;
        }
        notifyCall(call, c, ref);
    }

    private void closeCall(Call call, Client from, Integer ref) {
        call.status = CLOSED;
        call.end = store.now();
        calls.remove(call.callId);
        notifyCall(call, from, ref);
    }

    /** VideoCallUpdate to every connection of both parties. */
    private void notifyCall(Call call, Client from, Integer ref) {
        Map<String, Object> json = callJson(call);
        List<Client> parties = liveClients(call.callerUserId);
        parties.addAll(liveClients(call.targetUserId));
        for (Client o : parties) send(o, VIDEO_CALL_UPDATE, o == from ? ref : null, json);
    }

    /** Passed to the other party: the caller's connection, or the target's answering one (all of the target's before an answer). */
    private void videoCallRtcSignaling(Client c, Map<String, Object> a) {
        Call call = calls.get(str(a, "callId"));
        if (call == null) return;
        boolean fromCaller = c.userId.equals(call.callerUserId);
        if (!fromCaller && !c.userId.equals(call.targetUserId)) return;
        String otherClientId = fromCaller ? call.targetClientId : call.callerClientId;
        for (Client o : liveClients(fromCaller ? call.targetUserId : call.callerUserId)) {
            if (otherClientId == null || otherClientId.equals(o.clientUuid)) send(o, VIDEO_CALL_RTC_SIGNALING, null, a);
        }
    }

    private void videoCallHeartbeat(Client c, Map<String, Object> a) {
        Call call = calls.get(str(a, "callId"));
        if (call != null && (c.userId.equals(call.callerUserId) || c.userId.equals(call.targetUserId))) {
            call.heartbeat = System.currentTimeMillis();
        }
    }

    /** A call whose heartbeats stopped for ChatServer.videoCallTimeoutMs is closed for both parties. */
    private void closeSilentCalls() {
        synchronized (store) {
            long now = System.currentTimeMillis();
            for (Call call : new ArrayList<>(calls.values())) {
                if (now - call.heartbeat > server.videoCallTimeoutMs) closeCall(call, null, null);
            }
        }
    }

    private Map<String, Object> callJson(Call call) {
        return map("callId", call.callId, "callerUserId", call.callerUserId, "targetUserId", call.targetUserId,
                "callerClientId", call.callerClientId, "targetClientId", call.targetClientId, "status", call.status,
                "caller", store.smartUserJson(call.callerUserId), "target", store.smartUserJson(call.targetUserId),
                "creationTimestamp", Store.formatDate(call.creation), "startTimestamp", Store.formatDate(call.start),
                "endTimestamp", Store.formatDate(call.end));
    }

    // Helpers

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String str(Map<String, Object> map, String key) {
        return map.get(key) instanceof String ? (String) map.get(key) : null;
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> query = new HashMap<>();
        int q = resource == null ? -1 : resource.indexOf('?');
        if (q < 0) return query;
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
