package org.belrito.iris.server;

import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The demo world that the start and the tests behind login run the app against: the XSI server
 * and the discovery/UCaaS/UMS server on 127.0.0.1, with one demo user (the same id and password
 * on both), the demo access code, and branding that hands out the XSI server; the two are linked,
 * so the client config goes only to users with a client licence, which no one has. The UMS side speaks
 * HTTPS with the certificate for 127.0.0.1 in demo-tls.p12 (a test resource), which start() makes
 * this JVM trust (javax.net.ssl.trustStore), as the app's clients reach UMS only over HTTPS.
 */
public class DemoServers {
    public static final String USER = XsiServer.DEMO_USER;
    public static final String PASSWORD = XsiServer.DEMO_PASSWORD;
    public static final String ACCESS_CODE = UmsServer.DEMO_ACCESS_CODE;
    private static final String KEYSTORE = "/demo-tls.p12";
    private static final String KEYSTORE_PASSWORD = "demo-tls";

    private final XsiServer xsi;
    private final UmsServer ums;

    private DemoServers(XsiServer xsi, UmsServer ums) {
        this.xsi = xsi;
        this.ums = ums;
    }

    public static DemoServers start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = DemoServers.class.getResourceAsStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore",
                Paths.get(DemoServers.class.getResource(KEYSTORE).toURI()).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        XsiServer xsi = XsiServer.start();
        UmsServer ums = UmsServer.start(ssl);
        ums.setXsiServer(xsi);
        return new DemoServers(xsi, ums);
    }

    /** What the pre-login screen's server address field takes: the discovery server's URL. */
    public String getServerAddress() {
        return ums.getBaseUrl();
    }

    public XsiServer getXsi() {
        return xsi;
    }

    public UmsServer getUms() {
        return ums;
    }

    public void stop() {
        ums.stop();
        xsi.stop();
    }
}
