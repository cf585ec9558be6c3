// The chat server stub that the app talks to here (its real servers cannot be had): the web service of
// webServiceManager/CONTRACT.md on a JDK HttpServer and the realtime socket on a Java-WebSocket server,
// sharing in-memory state seeded from stubs/server/seed.json. Started by tests in-process, or by main.
package it.syreren.android.smychat.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatServer {
    public static final String SEED_FILE = "stubs/server/seed.json";

    /** A video call without heartbeats for this long is closed. */
    public volatile long videoCallTimeoutMs = 30000;
    /** Users whose next realtime message gets its id but is not sent (a gap, for recovery). */
    final Set<String> loseNext = new HashSet<>();

    private final Store store;
    private int httpPort, wsPort;
    private HttpServer http;
    private ExecutorService httpThreads;
    private volatile Realtime realtime;

    private ChatServer(Store store, int httpPort, int wsPort) {
        this.store = store;
        this.httpPort = httpPort;
        this.wsPort = wsPort;
    }

    /** Starts a server with the seed's state; a port 0 takes a free port, kept for restart(). */
    public static ChatServer start(int httpPort, int wsPort) throws Exception {
        ChatServer server = new ChatServer(new Store(Paths.get(SEED_FILE)), httpPort, wsPort);
        server.restart();
        return server;
    }

    /** Starts again on the same ports with the same state (after stop(), or stops first). */
    public synchronized void restart() throws Exception {
        stop();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.createContext("/", new WebService(this, store));
        http.start();
        httpPort = http.getAddress().getPort();
        synchronized (store) {
            store.baseUrl = getHttpUrl();
        }
        Realtime rt = new Realtime(this, store, wsPort);
        rt.startAndWait();
        wsPort = rt.getPort();
        realtime = rt;
    }

    /** Closes both servers and every connection; the state stays for restart(). */
    public synchronized void stop() throws InterruptedException {
        if (realtime != null) realtime.shutdown();
        realtime = null;
        if (http != null) {
            http.stop(0);
            httpThreads.shutdownNow();
        }
        http = null;
    }

    Realtime realtime() {
        return realtime;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getWsPort() {
        return wsPort;
    }

    public String getHttpUrl() {
        return "http://127.0.0.1:" + httpPort;
    }

    public String getWsUrl() {
        return "ws://127.0.0.1:" + wsPort;
    }

    // State for tests

    /** The device tokens a user registered (addUserDevice). */
    public Set<String> getDeviceTokens(String userId) {
        synchronized (store) {
            return new LinkedHashSet<>(store.deviceTokensOf(userId));
        }
    }

    /** A group's messages as the app receives them, oldest first. */
    public List<Map<String, Object>> getMessages(String groupId) {
        synchronized (store) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Message m : store.groups.get(groupId).messages) list.add(store.fullMessageJson(m));
            return list;
        }
    }

    /** A member's state in a group as the app receives it (isMute, ackMessageCount, lastReadMessageId, …). */
    public Map<String, Object> getGroupMember(String groupId, String userId) {
        synchronized (store) {
            Store.Group g = store.groups.get(groupId);
            return store.memberJson(g, g.members.get(userId));
        }
    }

    /** The id of the direct between two users, or null. */
    public String getDirectId(String userId, String otherUserId) {
        synchronized (store) {
            for (Store.Group g : store.groups.values()) {
                if (g.isDirect && g.members.containsKey(userId) && g.members.containsKey(otherUserId)) return g.groupId;
            }
            return null;
        }
    }

    /** Makes the user's next realtime message skip the wire, so the app sees a gap in the ids. */
    public void loseNextRealtimeMessage(String userId) {
        synchronized (store) {
            loseNext.add(userId);
        }
    }

    /** Starts on the given ports (default 8080 and 8081) and prints the two addresses. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        ChatServer server = start(httpPort, wsPort);
        System.out.println("Chat server web service: " + server.getHttpUrl());
        System.out.println("Chat server realtime:    " + server.getWsUrl());
        Thread.currentThread().join();
    }
}
