package com.zentaria.install.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class ProxyConnectionFactory {
    public static URLConnection openProxyConnection(URL url, String portStr, String addr) throws IOException {
        int port;
        try {
            // A port option that does not parse falls back to the port written in the URL; 443 is
            // used when no port can be taken from the URL.
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            try {
                port = url.toURI().getPort();
                if (port == -1) {
                    port = 443; // https port
                }
            } catch (URISyntaxException ex) {
                port = 443; // https port
            }
        }
        InetSocketAddress proxyAddress = new InetSocketAddress(addr, port);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
        URLConnection connection = url.openConnection(proxy);
        return connection;
    }
}
