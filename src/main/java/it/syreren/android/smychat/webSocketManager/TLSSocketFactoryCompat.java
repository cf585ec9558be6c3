/*
 * Wraps the platform's default SSL socket factory so that every socket made by any of its six
 * createSocket overloads passes through enableTls12 before it is returned. Cipher-suite queries go
 * straight to the delegate. The only state is the delegate, fetched once per instance when it is
 * constructed. Protocols that were already enabled stay enabled, and TLS 1.2 is added only when
 * the socket reports that it supports it.
 */
package it.syreren.android.smychat.webSocketManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the realtime WebSocket. It hands every call on to the platform's default
 * SSLSocketFactory (that of SSLContext.getDefault()) and enables TLS 1.2 on each socket it makes,
 * which older Android versions support but leave disabled.
 */
public class TLSSocketFactoryCompat extends SSLSocketFactory {
    private static final String TLS_1_2 = "TLSv1.2";

    /**
     * SSLSocketFactory.getDefault() is typed as SocketFactory, hence the cast; each overload below
     * creates its socket here before adjusting it.
     */
    private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket is adjusted now, so the protocol list is already in place when it
        // later connects and handshakes.
        return enableTls12(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls12(Socket socket) {
        // Sockets that are not SSLSocket instances come back unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Naming an unsupported protocol makes setEnabledProtocols throw
            // IllegalArgumentException, so sockets without TLS 1.2 keep their defaults.
            if (Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_1_2)) {
                // The LinkedHashSet keeps the enabled order and drops a repeat: enabled [TLSv1,
                // TLSv1.1] becomes [TLSv1, TLSv1.1, TLSv1.2], while [TLSv1.2] stays a single
                // entry.
                Set<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
                protocols.add(TLS_1_2);
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }
}
