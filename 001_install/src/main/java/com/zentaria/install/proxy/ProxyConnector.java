package com.zentaria.install.proxy;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;

import java.io.IOException;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;

/**
 * Proxy interface to be used from plain URL. This class knows how to set up
 * the Authenticator and the property needed to connect to the proxy based on
 * the installer properties.
 */
public class ProxyConnector {
    /**
     * Opens a connection to the given URL through the configured proxy.
     *
     * The authenticator and the tunneling property are configured first, then
     * the connection is opened. The previous value of the tunneling property is
     * restored afterwards.
     *
     * @param url The URL to connect to
     * @return A URLConnection object
     * @throws IOException
     */
    public static URLConnection openConnection(URL url) throws IOException {

        String disabledSchemes = System.getProperty("jdk.http.auth.tunneling.disabledSchemes");
        String prevDisabledSchemes = disabledSchemes;
        // An unset property is treated as nothing disabled, so the empty value set below enables
        // every scheme.
        if (disabledSchemes == null) {
            disabledSchemes = "";
        } else {
            // Drops Basic wherever it sits in the comma list, leaving stray commas that the next
            // three steps collapse and trim; "Digest,Basic,NTLM" becomes "Digest,NTLM", and
            // "Basic,Digest" becomes ",Digest", then "Digest".
            disabledSchemes = disabledSchemes.replaceAll("(^Basic,|,Basic$|^Basic$|,Basic,)", ",");
            disabledSchemes = disabledSchemes.replaceAll(",[,]+", ",");
            disabledSchemes = disabledSchemes.replaceAll("^[,]+", "");
            disabledSchemes = disabledSchemes.replaceAll("[,]+$", "");
        }

        // Remove Basic from the schemes disabled for proxy tunneling, so that
        // the proxy user and password can be used.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", disabledSchemes);

        URLConnection connection;
        try {
            // Installed process-wide and left in place after return, so later connections also answer
            // proxy challenges with these credentials.
            Authenticator.setDefault(new ProxyAuthenticator());

            FlInstallRegistry registry = FlInstaller.installer.registry();
            connection = ProxyConnectionFactory.openProxyConnection(
                    url,
                    registry.getString("options.proxy.port"),
                    registry.getString("options.proxy.host"));
        } finally {
            // Puts back the earlier value, or removes the property if it was unset before.
            if (prevDisabledSchemes == null) {
                System.clearProperty("jdk.http.auth.tunneling.disabledSchemes");
            } else {
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", prevDisabledSchemes);
            }
        }

        return connection;
    }
}
