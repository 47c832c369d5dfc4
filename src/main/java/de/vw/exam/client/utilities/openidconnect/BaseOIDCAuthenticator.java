package de.vw.exam.client.utilities.openidconnect;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import de.vw.exam.client.utilities.rpc.security.AuthenticationException;
import de.vw.exam.client.utilities.rpc.security.IRestApiAuthenticator;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;

/**
 * Base for OIDC authenticators used as a JAX-RS client filter. Token state is one snapshot:
 * tokens, receive time and refresh lifetime are set together in storeTokens and cleared together
 * in invalidateTokens.
 */
public abstract class BaseOIDCAuthenticator implements IRestApiAuthenticator  {
	/** The message template for errors in OAuth2 authentication. */
	protected static final String ERROR_MESSAGE_TEMPLATE = "An error occured. HTTPStatusCode: %d, Description: %s, Code: %s";
	/** The message for a timed out refresh token.  */
	protected static final String REFRESH_TOKEN_TIMED_OUT = "Refresh token timed out.";

	/** The name of the system, this authenticator is used for. */
	protected final String systemName;

	/** The most recently obtained tokens. Null, if initial login has not been done or logout has been executed. */
	protected OIDCTokens tokens;

	/**
	 * The system time, when the tokens were received, in seconds since January 1, 1970.
	 */
	protected long tokensReceivedAtTimeInSeconds;

	/** The lifetime of the refresh token, in seconds. Initial value is 0, and is updated when tokens are stored. */
	protected long refreshTokenLifetime = 0L;

	public BaseOIDCAuthenticator(String systemName) {
		this.systemName = systemName;
	}

	@Override
	public boolean isLoggedIn() {
		// Logged in while either token is usable; an expired access token alone still counts,
		// because it can be refreshed.
		if (!isAuthTokenStillValid() && !isRefreshTokenStillValid()) {
			return false;
		}
		return true;
	}

	@Override
	public String getAccessTokenHeader() throws AuthenticationException {
		// Refreshing replaces tokens, so the header below is read from the refreshed set.
		if (!isAuthTokenStillValid()) {
			// No valid auth token present - refresh to valid auth token
			// This will fail in case of an expired refresh token!
			refreshTokens();
		}

		// Throws NullPointerException if tokens is null here; callers rely on refreshTokens either
		// storing tokens or throwing.
		return tokens.getAccessToken().toAuthorizationHeader();
	}
	
	/**
	 * Requests token with refresh token grant and stores the resulting tokens.
	 * 
	 * @throws AuthenticationException
	 *             If an error occurs during refresh.
	 */
	protected abstract void refreshTokens() throws AuthenticationException;

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		try {
			String header = getAccessTokenHeader();
			requestContext.getHeaders().add("Authorization", header);
		} catch (AuthenticationException e) {
			Log.logger(this).error(e.getMessage());
			// Wrapped in IOException because the filter signature only allows IOException; the
			// request is not sent.
			throw new IOException(e);
		}
	}

	protected void handleError(ErrorObject e) throws AuthenticationException {
		String errorMessage = String.format(ERROR_MESSAGE_TEMPLATE, e.getHTTPStatusCode(), e.getDescription(), e.getCode());
		throw new AuthenticationException(errorMessage);
	}
	
	/**
	 * Sets token and refresh lifetime values of connection.
	 * 
	 * @param oidcTokens
	 *            Token containing auth- and refresh tokens.
	 * @param refreshTokLifetime
	 *            Lifetime of refresh token..
	 */
	protected void storeTokens(OIDCTokens oidcTokens, long refreshTokLifetime) {
		tokens = oidcTokens;
		// Both expiry checks measure lifetimes from this moment, in whole seconds, not from issue
		// time on the server.
		tokensReceivedAtTimeInSeconds = System.currentTimeMillis() / 1000L;
		refreshTokenLifetime = refreshTokLifetime;
	}

	/**
	 * Invalidates tokens and associated information, e.g. after a logout.
	 */
	protected void invalidateTokens() {
		tokens = null;
		tokensReceivedAtTimeInSeconds = 0L;
		refreshTokenLifetime = 0L;
	}

	/**
	 * @return true, if the refresh token is present and still valid.
	 */
	protected boolean isRefreshTokenStillValid() {
		if (tokens == null || tokens.getRefreshToken() == null) {
			return false;
		} else {
			long currentTimeInSeconds = System.currentTimeMillis() / 1000L;

			// Still valid at exactly received + lifetime; e.g. received 1000, lifetime 36000,
			// valid through second 37000.
			if (tokensReceivedAtTimeInSeconds + refreshTokenLifetime < currentTimeInSeconds) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true, if the access token is preset and still valid.
	 */
	protected boolean isAuthTokenStillValid() {
		if (tokens == null || tokens.getAccessToken() == null) {
			return false;
		} else {
			long currentTimeInSeconds = System.currentTimeMillis() / 1000L;

			// Uses the access token's own lifetime; if that lifetime is 0, the token is valid only
			// within its receive second.
			if (tokensReceivedAtTimeInSeconds + tokens.getAccessToken().getLifetime() < currentTimeInSeconds) {
				return false;
			}
		}
		return true;
	}

}
