package de.vw.exam.client.utilities.rpc.proxy;

import java.net.ProxySelector;

/**
 * Holds the application's proxy settings.
 */
public final class ProxyManager {

	private ProxyManager() {
	}

	/**
	 * @return The application's proxy selector: the JVM's default one, which follows the standard proxy
	 *         system properties.
	 */
	public static ProxySelector getProxySelector() {
		// Read on each call, so a selector later set with ProxySelector.setDefault takes effect.
		return ProxySelector.getDefault();
	}
}
