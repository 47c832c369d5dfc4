// Stand-in for the Windows root certificate store, which only Windows JDKs have: on this machine its
// key store "Windows-ROOT" reads the JDK's trusted root certificates (lib/security/cacerts).
package mscapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the provider "SunMSCAPI": register it with {@link java.security.Security#addProvider}
 * as a Windows JDK has it built in.
 */
public class SunMSCAPI extends Provider {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the provider with its read-only key store type "Windows-ROOT".
	 */
	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows root certificate store");
		putService(new Service(this, "KeyStore", "Windows-ROOT", RootStore.class.getName(), null, null));
	}

	/**
	 * The read-only root store: the trusted certificates of this JDK.
	 */
	public static class RootStore extends KeyStoreSpi {
		private final Map<String, Certificate> certificates = new LinkedHashMap<>();

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			// Unlike the Windows-ROOT store of a Windows JDK, which reads the Windows root
			// certificate store, this stub copies the trusted certificates of this JDK's cacerts
			// file and ignores the given stream and password.
			Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
			try (InputStream in = Files.newInputStream(cacerts)) {
				KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(in, null);
				for (String alias : Collections.list(store.aliases())) {
					certificates.put(alias, store.getCertificate(alias));
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return certificates.get(alias);
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
				if (entry.getValue().equals(cert)) {
					return entry.getKey();
				}
			}
			return null;
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(certificates.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return certificates.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return certificates.size();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return certificates.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return false;
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("read-only");
		}
	}
}
