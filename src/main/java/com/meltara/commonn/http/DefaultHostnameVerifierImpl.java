/*
 * Checks that a hostname matches the TLS session by passing the check on to the JVM's default
 * hostname verifier.
 */
package com.meltara.commonn.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DefaultHostnameVerifierImpl implements HostnameVerifier
{

    /**
     * The default verifier is read once, when the class loads, so later changes to the
     * HttpsURLConnection default do not reach this class.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String pUrlHostName, SSLSession pSession)
    {
        return PLATFORM_VERIFIER.verify(pUrlHostName, pSession);
    }



}
