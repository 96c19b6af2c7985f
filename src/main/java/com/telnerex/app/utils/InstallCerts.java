package com.telnerex.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the TLS certificate chains of servers to the trust store, so that later connections (for
 * example secure LDAP) trust them. The store is the file named by the system property
 * "KeystoreFile", else "javax.net.ssl.trustStore", else the JVM's lib/security/cacerts, with the
 * password of the system property "KeystorePassword" (default "changeit"). A missing file is created.
 */
public class InstallCerts
{
	private static final Logger log = LoggerFactory.getLogger(InstallCerts.class);
	private static final int DEFAULT_PORT = 443;
	private static final int TIMEOUT_MILLIS = 10000;
	private static final char[] PASSWORD = System.getProperty("KeystorePassword", "changeit").toCharArray();

	/**
	 * Each argument is "host" or "host:port" (port 443 when absent). Certificates of the chain that
	 * the store does not hold yet are added under the alias "host-n", and the store is saved once
	 * after all hosts. Any failure is thrown and nothing is saved.
	 */
	public static void configureCertificates(List<String> args) throws Exception
	{
		if (args == null || args.isEmpty())
		{
			throw new IllegalArgumentException("Usage: <hostname:port> ...");
		}
		File storeFile = getTrustStoreFile();
		KeyStore ks = loadKeyStore(storeFile);
		int added = 0;
		for (String arg : args)
		{
			String host = arg.trim();
			int port = DEFAULT_PORT;
			int sep = host.lastIndexOf(':');
			if (sep > 0)
			{
				port = Integer.parseInt(host.substring(sep + 1).trim());
				host = host.substring(0, sep).trim();
			}
			added += installChain(ks, host, port);
		}
		if (added > 0)
		{
			try (OutputStream out = new FileOutputStream(storeFile))
			{
				ks.store(out, PASSWORD);
			}
			log.info("Added {} certificate(s) to {}", added, storeFile.getAbsolutePath());
		}
		else
		{
			log.info("No new certificate to add to {}", storeFile.getAbsolutePath());
		}
	}

	static File getTrustStoreFile()
	{
		String path = System.getProperty("KeystoreFile");
		if (path == null || path.trim().isEmpty())
			path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null || path.trim().isEmpty())
			path = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
					+ File.separator + "cacerts";
		return new File(path);
	}

	private static KeyStore loadKeyStore(File file) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				ks.load(in, PASSWORD);
			}
		}
		else
		{
			ks.load(null, PASSWORD);
		}
		return ks;
	}

	/**
	 * Runs a TLS handshake with host:port, records the chain the server presents and adds its
	 * certificates that are not in the store yet. Returns how many were added.
	 */
	private static int installChain(KeyStore ks, String host, int port) throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		X509TrustManager defaultTm = null;
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				defaultTm = (X509TrustManager) tm;
				break;
			}
		}
		SavingTrustManager savingTm = new SavingTrustManager(defaultTm);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { savingTm }, null);
		SSLSocketFactory factory = context.getSocketFactory();

		log.info("Opening connection to {}:{}", host, port);
		try (SSLSocket socket = (SSLSocket) factory.createSocket())
		{
			socket.connect(new java.net.InetSocketAddress(host, port), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			socket.startHandshake();
			log.info("Certificate of {}:{} is already trusted", host, port);
		}
		catch (SSLException e)
		{
			// Expected for an untrusted server: the chain has been recorded before the failure.
			log.debug("Handshake with {}:{} failed: {}", host, port, e.getMessage());
		}

		X509Certificate[] chain = savingTm.chain;
		if (chain == null)
		{
			throw new CertificateException("Could not obtain server certificate chain from " + host + ":" + port);
		}
		int added = 0;
		for (int i = 0; i < chain.length; i++)
		{
			if (ks.getCertificateAlias(chain[i]) != null)
				continue;
			String alias = host + "-" + (i + 1);
			ks.setCertificateEntry(alias, chain[i]);
			log.info("Adding certificate {} as alias [{}]", chain[i].getSubjectX500Principal(), alias);
			added++;
		}
		return added;
	}

	/**
	 * Keeps the chain the server presents and then defers to the trust manager of the store.
	 */
	private static class SavingTrustManager implements X509TrustManager
	{
		private final X509TrustManager tm;
		private X509Certificate[] chain;

		SavingTrustManager(X509TrustManager tm)
		{
			this.tm = tm;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}
	}
}
