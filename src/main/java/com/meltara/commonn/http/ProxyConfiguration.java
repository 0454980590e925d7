/*
 * Holds an immutable proxy endpoint (IP, port), optional credentials and a proxy type, and turns
 * them into a java.net.Proxy for opening connections. Every constructor ends in the five-argument
 * form, which supplies HTTP as the type when none is given and works out whether credentials must
 * be sent. ProxyManager keys these objects by IP and port and uses equals to decide whether a
 * registration replaces the stored one.
 */
package com.meltara.commonn.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ProxyConfiguration
{

    private final String ip;
    private final Long port;
    private final String userName;
    private final String password;
    private final Proxy.Type proxyType;
    private final boolean authenticationRequired;



    public ProxyConfiguration(String pIp, Long pPort)
    {
        this(pIp, pPort, null, null, null);
    }



    public ProxyConfiguration(String pIp, Long pPort, String pUserName, String pPassword)
    {
        this(pIp, pPort, pUserName, pPassword, null);
    }



    public ProxyConfiguration(String pIp, Long pPort, String pUserName, String pPassword, Proxy.Type pProxyType)
    {
        ip = pIp;
        port = pPort;
        userName = pUserName;
        password = pPassword;

        // A null type falls back to HTTP, so the two shorter constructors always give an HTTP
        // proxy.
        if (pProxyType == null)
        {
            proxyType = Proxy.Type.HTTP;
        }
        else
        {
            proxyType = pProxyType;
        }

        // Authentication depends only on the user name: null, empty or whitespace-only means no
        // credentials are sent, whatever the password holds.
        if (StringUtils.isNotBlank(userName))
        {
            authenticationRequired = true;
        }
        else
        {
            authenticationRequired = false;
        }
    }



    public String getIp()
    {
        return ip;
    }

    public Long getPort()
    {
        return port;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public Proxy.Type getProxyType()
    {
        return proxyType;
    }

    public boolean isAuthenticationRequired()
    {
        return authenticationRequired;
    }



    public Proxy getProxy()
    {
        return new Proxy(proxyType, new InetSocketAddress(ip, port.intValue()));
    }



    @Override
    public boolean equals(Object pCompareTo)
    {
        // isAssignableFrom also accepts subclasses. All five stored inputs are compared
        // null-safely, and authenticationRequired is left out because it follows from userName.
        if (pCompareTo != null && ProxyConfiguration.class.isAssignableFrom(pCompareTo.getClass()))
        {
            ProxyConfiguration lCompareTo = (ProxyConfiguration) pCompareTo;

            if (Objects.equals(ip, lCompareTo.ip) && Objects.equals(port, lCompareTo.port) && Objects.equals(userName, lCompareTo.userName)
                && Objects.equals(password, lCompareTo.password) && Objects.equals(proxyType, lCompareTo.proxyType))
            {
                return true;
            }
            else
            {
                return false;
            }

        }
        else
        {
            return false;
        }
    }


}
