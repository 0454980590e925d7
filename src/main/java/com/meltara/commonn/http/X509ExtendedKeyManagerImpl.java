/*
 * Adapts any X509KeyManager to the extended form that SSLEngine connections use, passing every
 * call to the wrapped manager except alias choice. Whenever a fixed alias was given, the four
 * choose methods return it without consulting the key type or issuers, and the certificate chain
 * and private key are then looked up under that alias.
 */
package com.meltara.commonn.http;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Wraps a key manager so that the configured alias is always the one presented; with a null alias
 * the wrapped manager chooses.
 */
public class X509ExtendedKeyManagerImpl extends X509ExtendedKeyManager
{
	private final X509KeyManager keyManager;
	private final String alias;

	public X509ExtendedKeyManagerImpl(X509KeyManager pKeyManager, String pAlias)
	{
		keyManager = pKeyManager;
		alias = pAlias;
	}

	@Override
	public String[] getClientAliases(String pKeyType, Principal[] pIssuers)
	{
		return keyManager.getClientAliases(pKeyType, pIssuers);
	}

	@Override
	public String chooseClientAlias(String[] pKeyType, Principal[] pIssuers, Socket pSocket)
	{
		return alias != null ? alias : keyManager.chooseClientAlias(pKeyType, pIssuers, pSocket);
	}

	@Override
	public String chooseEngineClientAlias(String[] pKeyType, Principal[] pIssuers, SSLEngine pEngine)
	{
		// A plain X509KeyManager has no engine methods, so the engine variants call its
		// socket-based methods with a null socket.
		return alias != null ? alias : keyManager.chooseClientAlias(pKeyType, pIssuers, null);
	}

	@Override
	public String[] getServerAliases(String pKeyType, Principal[] pIssuers)
	{
		return keyManager.getServerAliases(pKeyType, pIssuers);
	}

	@Override
	public String chooseServerAlias(String pKeyType, Principal[] pIssuers, Socket pSocket)
	{
		return alias != null ? alias : keyManager.chooseServerAlias(pKeyType, pIssuers, pSocket);
	}

	@Override
	public String chooseEngineServerAlias(String pKeyType, Principal[] pIssuers, SSLEngine pEngine)
	{
		return alias != null ? alias : keyManager.chooseServerAlias(pKeyType, pIssuers, null);
	}

	@Override
	public X509Certificate[] getCertificateChain(String pAlias)
	{
		// The alias comes from the choose methods, so a fixed alias must exist in the wrapped
		// manager, which returns null for an alias it cannot find.
		return keyManager.getCertificateChain(pAlias);
	}

	@Override
	public PrivateKey getPrivateKey(String pAlias)
	{
		return keyManager.getPrivateKey(pAlias);
	}
}
