package de.vw.exam.client.utilities.openidconnect;

import de.vw.exam.client.utilities.rpc.security.AuthenticationException;
import de.vw.exam.client.utilities.rpc.security.IRestApiAuthenticator;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import mscapi.SunMSCAPI;

/**
 * The example: does the host application's part and logs alice in through the login dialog, calls the
 * realm's userinfo endpoint with the authenticator registered on a JAX-RS client and logs her out.
 * Arguments: {@code oidc}, {@code pkce} or {@code pkce SECONDS}. Keycloak's base URL is the system
 * property {@code keycloak.url}.
 */
public class LoginExample {
	/** The redirect URI of the realm's clients; the dialogs intercept it. */
	static final String REDIRECT_URI = "http://localhost/oidc-callback";
	/** The system name shown in the dialog's title. */
	private static final String SYSTEM_NAME = "Security example";

	/**
	 * @param args
	 *            The mode: {@code oidc}, {@code pkce} or {@code pkce SECONDS}.
	 */
	public static void main(String[] args) {
		// Without arguments, the public client's plain OpenID Connect login runs.
		String mode = args.length > 0 ? args[0] : "oidc";
		Display display = Display.getDefault();
		openMainShell();
		try {
			IRestApiAuthenticator authenticator;
			if ("oidc".equals(mode)) {
				OpenIDConnectAuthenticator oidcAuthenticator = new OpenIDConnectAuthenticator(SYSTEM_NAME, authorizationUrl());
				oidcAuthenticator.login();
				authenticator = oidcAuthenticator;
			} else {
				OIDCAuthenticatorWithPKCE pkceAuthenticator = new OIDCAuthenticatorWithPKCE(pkceConfiguration("security-pkce", "pkce-secret"),
						SYSTEM_NAME, baseUrl());
				if (args.length > 1) {
					// The second argument is the timeout in seconds, and a value that is not a
					// number throws NumberFormatException.
					pkceAuthenticator.login(Long.parseLong(args[1]));
				} else {
					pkceAuthenticator.login();
				}
				authenticator = pkceAuthenticator;
			}
			System.out.println("Logged in: " + authenticator.isLoggedIn());
			System.out.println("JAX-RS call: " + getUserInfoJson(authenticator));
			// Only the OpenID Connect authenticator offers getUserInfo.
			if (authenticator instanceof OpenIDConnectAuthenticator) {
				System.out.println("User info: " + ((OpenIDConnectAuthenticator) authenticator).getUserInfo().toJSONObject());
			}
			authenticator.logout();
			System.out.println("Logged out; logged in: " + authenticator.isLoggedIn());
		} catch (AuthenticationException | TimeoutException e) {
			System.out.println("Login failed: " + e.getMessage());
		} finally {
			// Disposing the display also disposes the main window and any dialog still open.
			display.dispose();
		}
	}

	/**
	 * The host application's part: registers the root-store stand-in, as a Windows JDK has it built in,
	 * and opens the client's main window, the parent of the login dialogs.
	 * 
	 * @return The main window.
	 */
	static Shell openMainShell() {
		// Called again for each main window, but Security.addProvider returns -1 and changes
		// nothing when a provider of this name is already installed.
		Security.addProvider(new SunMSCAPI());
		Shell shell = new Shell(Display.getDefault());
		shell.setText(SYSTEM_NAME);
		shell.setSize(300, 200);
		shell.open();
		shell.forceActive();
		return shell;
	}

	/**
	 * @return Keycloak's URL of the realm's OpenID Connect endpoints.
	 */
	static String baseUrl() {
		return System.getProperty("keycloak.url", "http://localhost:8180") + "/realms/security/protocol/openid-connect";
	}

	/**
	 * @return The authorization URL of the public client, which the login dialog opens.
	 */
	static String authorizationUrl() {
		return baseUrl() + "/auth?client_id=security-desktop&response_type=code&scope=openid&redirect_uri="
				+ URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);
	}

	/**
	 * @param clientId
	 *            The client, {@code security-pkce} in the example.
	 * @param secret
	 *            The client secret.
	 * @return The configuration of the client for the PKCE login.
	 */
	static OIDCConfiguration pkceConfiguration(String clientId, String secret) {
		return new OIDCConfiguration(URI.create(baseUrl() + "/auth"), URI.create(baseUrl() + "/token"), clientId,
				secret.toCharArray(), URI.create(REDIRECT_URI));
	}

	/**
	 * @param authenticator
	 *            The authenticator to register on the JAX-RS client.
	 * @return The answer of the userinfo endpoint.
	 */
	static String getUserInfoJson(IRestApiAuthenticator authenticator) {
		Client client = ClientBuilder.newClient().register(authenticator);
		try {
			return client.target(baseUrl() + "/userinfo").request().get(String.class);
		} finally {
			// The client is closed even when the request throws.
			client.close();
		}
	}
}
