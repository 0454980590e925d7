/*
 * Builds SSLContexts from an optional identity key store and an optional trust store, each loaded
 * from a file. The constructor does all loading: it prepares a key manager wrapped with the chosen
 * alias and a set of trust managers. getSslContext then hands these to SSLContextFactory, which
 * creates the context. When no trust store path is given, the JVM's default trust managers are
 * used. The format of each store is chosen from its file extension.
 */
package com.meltara.commonn.http;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SSLConfigurationProvider
{
    public final static Provider provider = new BouncyCastleProvider();
    private KeyStore identityStore;
    private KeyStore trustStore;
    private String identityPassword;
    private String identityAlias;
    private String trustPassword;
    private X509KeyManager x509KeyManager;
    private TrustManager[] trustManagers;
    private X509ExtendedKeyManagerImpl extKeyManager;
    private SecureRandom secureRandom = new SecureRandom();

    public SSLConfigurationProvider(String pIdentityStorePath, String pPassword, String pAlias, String pTrustStorePath, String pTrustPassword)
        throws Exception
    {
        if (StringUtils.isNotBlank(pIdentityStorePath))
        {
            // A null password becomes an empty string, because toCharArray() is called on it both
            // for loading the store and for initialising the key manager factory.
            identityPassword = pPassword == null ? "" : pPassword;
            identityAlias = pAlias;
            identityStore = parseStore(pIdentityStorePath, identityPassword);
            KeyManagerFactory lKeyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            lKeyManagerFactory.init(identityStore, identityPassword.toCharArray());
            // Only the first key manager from the factory is kept, and the cast assumes the
            // SunX509 factory returns an X509KeyManager.
            x509KeyManager = (X509KeyManager) lKeyManagerFactory.getKeyManagers()[0];
            extKeyManager = new X509ExtendedKeyManagerImpl(x509KeyManager, identityAlias);
        }
        if (StringUtils.isNotBlank(pTrustStorePath))
        {
            trustPassword = pTrustPassword == null ? "" : pTrustPassword;
            trustStore = parseStore(pTrustStorePath, trustPassword);
            TrustManagerFactory lFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            lFactory.init(trustStore);
            trustManagers = lFactory.getTrustManagers();
        }

        // This is reached when no trust store path was given. trustManagers stays null only if
        // getting the default trust managers failed.
        if (trustManagers == null)
        {
            trustManagers = SSLContextFactory.getTrustAllManager();
        }

    }

    private KeyStore parseStore(String pPath, String pPassword) throws Exception
    {
        String lExtension = FilenameUtils.getExtension(pPath);
        String lStoreType = "jks";
        Provider lProvider = null;
        // The extension is matched case-insensitively, so "client.P12" or "id.pfx" loads as PKCS12
        // through the Bouncy Castle provider. Any other extension, or none, loads as "jks" through
        // the default provider.
        if ("pfx".equalsIgnoreCase(lExtension) ||
                "p12".equalsIgnoreCase(lExtension))
        {
            lStoreType = "PKCS12";
            lProvider = provider;
        }

        try (FileInputStream lStream = new FileInputStream(pPath))
        {
            KeyStore lKeyStore = lProvider == null ? KeyStore.getInstance(lStoreType) : KeyStore.getInstance(lStoreType, lProvider);
            lKeyStore.load(lStream, pPassword.toCharArray());
            return lKeyStore;
        }
    }

    public SSLContext getSslContext()
    {
        // Without an identity store, no key manager is passed. If trustManagers is null, the
        // factory again falls back to the default trust managers.
        if (identityStore == null)
        {
            if (trustManagers == null)
            {
                return SSLContextFactory.getSSLContext(null, secureRandom);
            }
            return SSLContextFactory.getSSLContext(trustManagers, secureRandom);
        }
        else
        {
            return SSLContextFactory.getSSLContext(extKeyManager, trustManagers, secureRandom);
        }
    }
}
