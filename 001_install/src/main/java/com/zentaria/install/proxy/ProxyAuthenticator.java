package com.zentaria.install.proxy;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Only a proxy's challenge is answered; a server asking for a login gets no proxy user.
        if (getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        // Credentials are read from the installer registry each time the JDK asks, so edited proxy
        // options take effect on the next challenge.
        FlInstallRegistry registry = FlInstaller.installer.registry();
        String proxyUser = registry.getString("options.proxy.user");
        char[] proxyPass = registry.getString("options.proxy.password").toCharArray();
        return new PasswordAuthentication(proxyUser, proxyPass);
    }
}
