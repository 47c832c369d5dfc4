package de.vw.exam.client.utilities.openidconnect;

import java.net.URI;

/**
 * Container class for all OIDC-relevant configuration data. All endpoints have to be set.
 */
public class OIDCConfiguration {
	/** The Authorization endpoint URL. */
	private final URI authorizationEndpoint;

	/** The Token endpoint URL. */
	private final URI tokenEndpoint;

	/** The Client ID. */
	private final String clientId;

	/** The OIDC Client Secret. */
	private final char[] clientSecret;

	/** The Redirect URI. */
	private final URI redirectUri;

	/**
	 * Constructor for the container.
	 * 
	 * @param authorizationEndpoint
	 *            URL of the endpoint to send authentication requests to.
	 * @param tokenEndpoint
	 *            URL of the endpoint to send token requests to.
	 * @param clientId
	 *            Identifier of the OIDC client.
	 * @param clientSecret
	 *            Password of the OIDC client.
	 * @param redirectUri
	 *            URL or URI to redirect the user-agent to.
	 */
	public OIDCConfiguration(URI authorizationEndpoint, URI tokenEndpoint, String clientId,
			char[] clientSecret, URI redirectUri) {
		super();
		this.authorizationEndpoint = authorizationEndpoint;
		this.tokenEndpoint = tokenEndpoint;
		this.clientId = clientId;
		// The caller's array is kept without copying, so clearing it outside also clears the
		// secret stored here.
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	/**
	 * @return URI of the Authorization Endpoint.
	 */
	public URI getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	/**
	 * @return URI of the Token Endpoint.
	 */
	public URI getTokenEndpoint() {
		return tokenEndpoint;
	}

	/**
	 * @return Client ID.
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * @return Unencrypted Client Secret.
	 */
	public char[] getClientSecret() {
		// Returns the stored array itself; changes made by a caller also change this
		// configuration.
		return clientSecret;
	}

	/**
	 * @return Redirect URI.
	 */
	public URI getRedirectUri() {
		return redirectUri;
	}

}
