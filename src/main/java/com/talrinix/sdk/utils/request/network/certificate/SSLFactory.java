/*
 * Wraps the platform TLS socket factory so that each SSLSocket it hands out has its protocols
 * limited to names without "SSL" and, below Android 5.0, gets a wider cipher-suite list. A static
 * initializer probes one default socket when the class loads and computes the shared protocols and
 * cipherSuites arrays. The constructor builds a fresh TLS context, and that context's factory does
 * the real socket creation. Each createSocket overload delegates to it, then passes any SSLSocket
 * result through upgradeTLS, which applies the precomputed arrays. If the probe fails, the arrays
 * stay null and sockets keep the platform defaults.
 */
package com.talrinix.sdk.utils.request.network.certificate;

import android.os.Build;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.helper.LrHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLFactory extends SSLSocketFactory {
    private SSLSocketFactory defaultFactory;
    /**
     * Shared by every instance and computed once in the static block; it stays null if the probe
     * there throws or, for cipherSuites, on Android 5.0 and above.
     */
    private static String[] cipherSuites;
    private static String[] protocols;

    static {
        try {
            // The unconnected default socket is used only to read its supported and enabled lists.
            SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            if (socket != null) {
                // set allow protocols
                List<String> list = new LinkedList<>();
                for (String protocol : socket.getSupportedProtocols()) {
                    // Remove all SSL protocols
                    if (!protocol.toUpperCase().contains("SSL")) {
                        list.add(protocol);
                    }
                }
                // Only protocols the socket reports as supported end up here, because
                // setEnabledProtocols rejects unsupported names with IllegalArgumentException.
                protocols = list.toArray(new String[list.size()]);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Below Android 5.0
                    // Extra cipher suites to enable where the socket supports them
                    List<String> extraCipherSuites = Arrays.asList(new String[]{
                            "TLS_RSA_WITH_AES_256_GCM_SHA384",
                            "TLS_RSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                            "TLS_ECHDE_RSA_WITH_AES_128_GCM_SHA256",
                            "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_RSA_WITH_AES_128_CBC_SHA",
                            "TLS_RSA_WITH_AES_256_CBC_SHA",
                            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"
                    });
                    List<String> supportedCiphers = Arrays.asList(socket.getSupportedCipherSuites());
                    // Keeps the extra suites this socket supports, then adds every suite already
                    // enabled, so no default suite is dropped. For example, if two extras are
                    // supported and ten suites are enabled with one of them overlapping, the
                    // result has eleven entries, in HashSet order.
                    Set<String> set = new HashSet<>(extraCipherSuites);
                    set.retainAll(supportedCiphers);
                    set.addAll(new HashSet<>(Arrays.asList(socket.getEnabledCipherSuites())));
                    cipherSuites = set.toArray(new String[set.size()]);
                }
            }
        } catch (Exception e) {
            // On failure the arrays keep their previous values, and upgradeTLS then skips
            // whichever of them is null.
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    public SSLFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Default trust managers verify the server certificate chain
            context.init(null, null, null);
            defaultFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            LrHelper.reportSdkException(null, e.getMessage(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            // Construction fails outright rather than leaving defaultFactory null for the
            // createSocket methods to dereference.
            throw new AssertionError();
        }
    }

    /**
     * Mutates the socket in place before the handshake, so the caller receives it already
     * restricted.
     */
    private void upgradeTLS(SSLSocket socket) {
        if (protocols != null) {
            socket.setEnabledProtocols(protocols);
        }
        // This mirrors the static block, which fills cipherSuites only below Android 5.0.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (cipherSuites != null) {
                socket.setEnabledCipherSuites(cipherSuites);
            }
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Returns the shared static array itself; on Android 5.0 and above the static block never
        // assigns it.
        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return cipherSuites;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket, for example one already tunnelled; autoClose decides
        // whether closing the TLS socket also closes the underlying one.
        Socket ss = defaultFactory.createSocket(socket, host, port, autoClose);
        // The type check lets a non-TLS result pass through unchanged instead of failing on the
        // cast.
        if (ss instanceof SSLSocket) {
            upgradeTLS((SSLSocket) ss);
        }
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket ss = defaultFactory.createSocket(host, port);
        if (ss instanceof SSLSocket) {
            upgradeTLS((SSLSocket) ss);
        }
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket ss = defaultFactory.createSocket(host, port, localHost, localPort);
        if (ss instanceof SSLSocket) {
            upgradeTLS((SSLSocket) ss);
        }
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket ss = defaultFactory.createSocket(address, port);
        if (ss instanceof SSLSocket) {
            upgradeTLS((SSLSocket) ss);
        }
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort)
            throws IOException {
        Socket ss = defaultFactory.createSocket(address, port, localAddress, localPort);
        if (ss instanceof SSLSocket) {
            upgradeTLS((SSLSocket) ss);
        }
        return ss;
    }
}
