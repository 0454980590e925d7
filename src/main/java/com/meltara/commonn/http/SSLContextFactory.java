/*
 * Creates "SSL" protocol SSLContexts from an optional key manager, trust managers and a random
 * source. Null trust managers or a null random source are replaced by the JVM default trust
 * managers and a new SecureRandom. Failures are printed, and the caller gets null back.
 */
package com.meltara.commonn.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextFactory
{

    public static SSLContext getSSLContext()
    {
        return getSSLContext(null, getTrustAllManager(), new SecureRandom());
    }


    public static SSLContext getSSLContext(TrustManager[] pManager, SecureRandom pRandom)
    {
        return getSSLContext(null, pManager, pRandom);
    }


    public static SSLContext getSSLContext(KeyManager pManager, TrustManager[] pTrustManager, SecureRandom pRandom)
    {
        try
        {
            SSLContext lSSLContext = SSLContext.getInstance("SSL");
            // A single key manager is wrapped in a one-element array. A null key manager means the
            // context presents no client certificate.
            lSSLContext.init(pManager == null ? null : new KeyManager[]{pManager}, pTrustManager == null ? getTrustAllManager() : pTrustManager, pRandom == null ? new SecureRandom() : pRandom);
            return lSSLContext;
        }
        catch (Exception e)
        {
            // Errors are not thrown, so every caller must be ready for a null context.
            e.printStackTrace();
            return null;
        }
    }

    public static TrustManager[] getTrustAllManager()
    {
        try
        {
            TrustManagerFactory lFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the JVM's default trust store. On
            // failure, null is returned.
            lFactory.init((KeyStore) null);
            return lFactory.getTrustManagers();
        }
        catch (GeneralSecurityException e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
