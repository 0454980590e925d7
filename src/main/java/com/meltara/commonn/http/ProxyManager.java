/*
 * Keeps a process-wide registry of proxy configurations keyed by "IP^PORT", uppercased. It
 * installs, once at class load, a JVM-wide default Authenticator that answers proxy credential
 * requests from that registry. Connections through a registered proxy therefore get its user name
 * and password without further wiring, provided register runs before the credentials are asked
 * for.
 */
package com.meltara.commonn.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyManager
{

    private static final ConcurrentHashMap<String, ProxyConfiguration> proxySettings;
    private static final Authenticator defaultAuthenticator;

    static
    {
        proxySettings = new ConcurrentHashMap<>();
        defaultAuthenticator = new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                if (getRequestorType() == RequestorType.PROXY)
                {
                    // The key must be built the same way as in register. A request from host
                    // "proxy.local" on port 8080 looks up "PROXY.LOCAL^8080", so case differences
                    // in the host name still match.
                    String lKey = String.join("^", getRequestingHost() + "", getRequestingPort() + "").toUpperCase();
                    ProxyConfiguration lProxy = proxySettings.get(lKey);
                    if (lProxy != null && lProxy.isAuthenticationRequired())
                    {
                        return new PasswordAuthentication(lProxy.getUserName(), lProxy.getPassword().toCharArray());
                    }
                }
                // Returning null covers three cases: a request that is not for a proxy, an
                // unregistered host and port, and a proxy without credentials. In each case the
                // JVM supplies no credentials.
                return null;
            }
        };

        // This replaces whatever default Authenticator the JVM had, for every connection in the
        // process.
        Authenticator.setDefault(defaultAuthenticator);
    }


    public static ProxyConfiguration register(ProxyConfiguration pConfig)
    {
        String lKey = String.join("^", pConfig.getIp() + "", pConfig.getPort() + "").toUpperCase();
        ProxyConfiguration lOld = proxySettings.get(lKey);
        // An existing entry is overwritten only when its settings differ. Registering an equal
        // configuration again leaves the first instance in the map.
        if (lOld == null || !lOld.equals(pConfig))
        {
            proxySettings.put(lKey, pConfig);
        }
        // The value is read back from the map, so under concurrent registration the caller gets
        // whichever instance is stored at that moment.
        return proxySettings.get(lKey);
    }



    public static ProxyConfiguration register(String pIp, Long pPort, String pUserName, String pPassword, Proxy.Type pType)
    {
        return register(new ProxyConfiguration(pIp, pPort, pUserName, pPassword, pType));
    }



    public static ProxyConfiguration register(String pIp, Long pPort)
    {
        return register(pIp, pPort, null, null, null);
    }



    public static ProxyConfiguration register(String pIp, Long pPort, String pUserName, String pPassword)
    {
        return register(pIp, pPort, pUserName, pPassword, null);
    }



    public static Authenticator getDefaultAuthenticator()
    {
        return defaultAuthenticator;
    }

}
