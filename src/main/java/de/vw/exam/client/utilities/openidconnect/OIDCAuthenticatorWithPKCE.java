package de.vw.exam.client.utilities.openidconnect;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;

import de.vw.exam.client.utilities.rpc.proxy.ProxyManager;
import de.vw.exam.client.utilities.rpc.security.AuthenticationException;
import de.vw.exam.shared.common.types.ByRef;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.ssl.SSLContexts;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * OIDC authorization-code login with PKCE and client-secret basic auth. Token requests use a trust
 * store that is created lazily.
 */
public class OIDCAuthenticatorWithPKCE extends BaseOIDCAuthenticator {
    /** The configured refresh token lifetime. */
	private static final long REFRESH_TOKEN_LIFETIME = 36000;
	
	private final Scope scope = new Scope("openid");
	
	/** The configuration to use for authentication. */
	private final OIDCConfiguration config;

	/** The client ID. Not a secret. */
	private final ClientID clientId;

	/** The code verifier for the PKCE processes. */
	private final CodeVerifier codeVerifier;

	/** The socket factory for secure communication. */
	private SSLSocketFactory sslSocketFactory = null;

	/**
	 * Constructor.
	 * 
	 * @param config
	 *            {@link OIDCConfiguration} providing the configuration to be used.
	 * @param systemName
	 *            The system name to display for the product we wish to log in to.
	 * @param targetURL
	 *            The base URL of the system to access with the authenticated client.
	 */
	public OIDCAuthenticatorWithPKCE(OIDCConfiguration config, String systemName, String targetURL) {
		super(systemName);
		this.config = config;
		// One verifier for the whole life of the authenticator; every login's challenge and code
		// grant must use this same verifier.
		this.codeVerifier = new CodeVerifier();
		this.clientId = new ClientID(this.config.getClientId());
	}

	/**
	 * Initial login. Opens an inline browser dialog.
	 * 
	 * @return 0 on success.
	 * @throws AuthenticationException
	 *             If an authentication error occurred or the login was cancelled.
	 */
	public int login() throws AuthenticationException {
		AuthenticationRequest authenticationRequest = init();

		// Returns the code; throws if the dialog was cancelled or the redirect carried no code.
		String authCode = showBrowserAnyThread(authenticationRequest.toURI().toString());

		// With the code in hand, create a token request
		AuthorizationCodeGrant grant = new AuthorizationCodeGrant(new AuthorizationCode(authCode), config.getRedirectUri(),
				codeVerifier);
		requestToken(grant);
		return 0;
	}

	/**
	 * Login with a timeout. If the login process does not return within the given time, an exception is thrown. Opens an
	 * inline browser dialog.
	 * 
	 * @param timeout
	 *            The timeout for the authentication result, in seconds.
	 * @throws AuthenticationException
	 *             If an authentication error occurred.
	 * @throws TimeoutException
	 *             If the timeout was reached.
	 */
	public void login(long timeout) throws TimeoutException, AuthenticationException {
		AuthenticationRequest authenticationRequest = init();

		String authCode = showBrowserAnyThread(timeout, authenticationRequest.toURI().toString());

		// With the code in hand, create a token request
		AuthorizationCodeGrant grant = new AuthorizationCodeGrant(new AuthorizationCode(authCode), config.getRedirectUri(),
				codeVerifier);
		requestToken(grant);
	}

	/**
	 * Opens a browser dialog to the given URL. Runs in the display's Thread using SyncExec. Can be called on any
	 * thread that has successfully executed Display.getDefault() before.
	 * 
	 * @param url
	 *            The URL to open.
	 * @return The code in case of success.
	 * @throws AuthenticationException
	 *             if the authentication failed.
	 */
	private String showBrowserAnyThread(String url) throws AuthenticationException {
		ByRef<Integer> returncode = new ByRef<>(0);
		ByRef<String> authCode = new ByRef<>("");

		Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec blocks the calling thread until the dialog closes, so the results are in the
		// ByRef holders afterwards.
		display.syncExec(() -> {
			OAuth2BrowserDialog browserDlg = new OAuth2BrowserDialog(Display.getDefault().getActiveShell(),
					"Login to " + systemName, url);
			// Set before open(), so the redirect can be recognised even if the /auth page is not
			// seen.
			browserDlg.redirectUri = config.getRedirectUri().toString();
			browserDlg.setBlockOnOpen(true);
			returncode.set(browserDlg.open());
			authCode.set(browserDlg.code);
		});
		
		if (returncode.get().intValue() == IDialogConstants.CANCEL_ID) {
			throw new AuthenticationException("Authentication cancelled by user.");
		} else if (authCode.get() == null) {
			throw new AuthenticationException("No authorization code received.");
		}

		return authCode.get();
	}
	
	/**
	 * Opens a browser dialog to the given URL. Runs in the display's Thread using SyncExec. Can be called on any
	 * thread that has successfully executed Display.getDefault() before.
	 * 
	 * @param timeout
	 *            The timeout value in seconds.
	 * @param url
	 *            The URL to open.
	 * @return The code in case of success.
	 * @throws AuthenticationException
	 *             if the authentication failed.
	 * @throws TimeoutException
	 *             if the authentication was not given within the timeout.
	 */
	private String showBrowserAnyThread(long timeout, String url) throws AuthenticationException, TimeoutException {
		ByRef<Integer> returncode = new ByRef<>(0);
		ByRef<String> authCode = new ByRef<>("");

		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(() -> {
			OAuth2BrowserDialogWithTimeout browserDlg = new OAuth2BrowserDialogWithTimeout(Display.getDefault().getActiveShell(),
					"Login to " + systemName, url, config.getRedirectUri().toString(), timeout);
			browserDlg.setBlockOnOpen(true);
			returncode.set(browserDlg.open());
			authCode.set(browserDlg.code);
		});
		
		int code = returncode.get().intValue();
		if (code == IDialogConstants.CANCEL_ID) {
			throw new AuthenticationException("Authentication cancelled by user.");
		} else if (code == OAuth2BrowserDialogWithTimeout.TIMEOUT) {
			throw new TimeoutException("Timeout reached while waiting for authentication.");
		} else if (authCode.get() == null) {
			throw new AuthenticationException("No authorization code received.");
		}

		return authCode.get();
	}

	/**
	 * Common initialization for all login() methods.
	 * 
	 * @return The authentication request to use.
	 * @throws AuthenticationException
	 *             if an error occurred.
	 */
	private AuthenticationRequest init() throws AuthenticationException {
		// Created once and reused; logout and refresh depend on a login having run first to set
		// it.
		if (sslSocketFactory == null) {
			try {
				sslSocketFactory = createSocketFactory();
			} catch (GeneralSecurityException | IOException e) {
				throw new AuthenticationException(e.getMessage(), e);
			}
		}

		return new AuthenticationRequest.Builder(
				new ResponseType(ResponseType.Value.CODE), scope, clientId,
				config.getRedirectUri()).endpointURI(config.getAuthorizationEndpoint())
				.nonce(new Nonce())
				.state(new State())
				.codeChallenge(codeVerifier, CodeChallengeMethod.S256)
				.build();
	}

	@Override
	public void logout() throws AuthenticationException {
		if (tokens == null) {
			// Returns without a request when there are no tokens, so repeated logout calls are
			// harmless.
			return; // already logged out
		}
		ProxySelector selector = ProxySelector.getDefault();
		try {
			ProxySelector.setDefault(ProxyManager.getProxySelector());
			URI logoutEndpoint = getLogoutEndpoint();
			LogoutRequest lReq = new LogoutRequest(logoutEndpoint, tokens.getIDToken());
			HTTPRequest request = lReq.toHTTPRequest();
			request.setSSLSocketFactory(sslSocketFactory);
			HTTPResponse res = request.send();
			int statusCode = res.getStatusCode();
			if (statusCode != HTTPResponse.SC_OK) {
				String msg = String.format(
						"Error during logout! Status Code: %d, Status Message: %s",
						statusCode, res.getStatusMessage());
				throw new AuthenticationException(msg);
			}
		} catch (IOException | RuntimeException e) {
			throw new AuthenticationException(e.getMessage(), e);
		} finally {
			ProxySelector.setDefault(selector);
			// Local tokens are always cleared, even when the server logout fails or throws.
			invalidateTokens();
		}
	}
	
	/**
	 * Determines and returns the logout endpoint URL derived from the authentication endpoint URL. Unfortunately, this cannot
	 * be determined from the OIDC configuration. For Keycloak, it is /auth to /logout. For other SSOs, this might need a
	 * different logic and adaption.
	 * 
	 * @return The logout endpoint URL.
	 */
	private URI getLogoutEndpoint() {
		String urlString = config.getAuthorizationEndpoint().toString();
		// Replaces the last path segment; e.g. ".../openid-connect/auth" becomes
		// ".../openid-connect/logout". If there is no slash after position 0, the URL is kept
		// unchanged.
		int index = urlString.lastIndexOf("/");
		if (index > 0) {
			urlString = urlString.substring(0, index);
			urlString += "/logout";
		}
		return URI.create(urlString);
	}
	
	@Override
	protected void refreshTokens() throws AuthenticationException {
		if (!isRefreshTokenStillValid()) {
			// Clears the tokens so that isLoggedIn reports false before the caller sees the
			// exception.
			invalidateTokens();
			throw new AuthenticationException(REFRESH_TOKEN_TIMED_OUT);
		}

		RefreshTokenGrant grant = new RefreshTokenGrant(tokens.getRefreshToken());
		requestToken(grant);
	}

	/**
	 * Ask the token endpoint for a token, using the given authorization grant. Stores the tokens in case of success.
	 * Throws an exception in case of failure.
	 * 
	 * @param grant
	 *            The OAuth-2 authorization grant to use.
	 * @throws AuthenticationException
	 *             If an error occured during communication / token creation.
	 */
	private void requestToken(AuthorizationGrant grant) throws AuthenticationException {
		// ProxySelector is JVM-wide; the swap is not synchronised with other threads making
		// requests at the same time.
		ProxySelector selector = ProxySelector.getDefault();
		try {
			// use the application's proxy selector for the token request; the previous one is restored afterwards
			ProxySelector.setDefault(ProxyManager.getProxySelector());
			Secret secret = new Secret(String.valueOf(config.getClientSecret()));
			ClientAuthentication clientAuth = new ClientSecretBasic(clientId, secret);
			TokenRequest tokenReq = new TokenRequest(config.getTokenEndpoint(), clientAuth, grant);
			HTTPRequest request = tokenReq.toHTTPRequest();
			request.setSSLSocketFactory(this.sslSocketFactory);
			TokenResponse tokenResponse = OIDCTokenResponseParser.parse(request.send());

			if (!tokenResponse.indicatesSuccess()) {
				// handleError always throws, so the cast below only runs for success responses.
				handleError(tokenResponse.toErrorResponse().getErrorObject());
			}

			OIDCTokenResponse accessTokenResponse = (OIDCTokenResponse) tokenResponse.toSuccessResponse();
			storeTokens(accessTokenResponse.getOIDCTokens(), REFRESH_TOKEN_LIFETIME);
		} catch (ParseException | IOException e) {
			throw new AuthenticationException(e.getMessage(), e);
		} finally {
			ProxySelector.setDefault(selector);
		}
	}


	/**
	 * Creates the default SSL socket Factory using the Windows Trust Certificate Store.
	 * 
	 * @return The created SSLSocketFactory.
	 * @throws GeneralSecurityException
	 *             In case of an error.
	 * @throws IOException
	 *             In case of an error.
	 */
	private static SSLSocketFactory createSocketFactory() throws GeneralSecurityException, IOException {
		// Windows-only: needs the SunMSCAPI provider; on other platforms this throws
		// GeneralSecurityException, which init reports as AuthenticationException.
		KeyStore trustStore = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
		// The Windows root store takes no stream or password; both are null here.
		trustStore.load(null, null);

		SSLContext context = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
		return context.getSocketFactory();
	}

}
