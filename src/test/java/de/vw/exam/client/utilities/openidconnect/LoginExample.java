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
		String mode = args.length > 0 ? args[0] : "oidc";
		// On Windows the JDK has this provider built in.
		Security.addProvider(new SunMSCAPI());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText(SYSTEM_NAME);
		shell.setSize(300, 200);
		shell.open();
		shell.forceActive();
		try {
			if ("oidc".equals(mode)) {
				OpenIDConnectAuthenticator authenticator = new OpenIDConnectAuthenticator(SYSTEM_NAME, authorizationUrl());
				authenticator.login();
				System.out.println("Logged in: " + authenticator.isLoggedIn());
				System.out.println("JAX-RS call: " + getUserInfoJson(authenticator));
				System.out.println("User info: " + authenticator.getUserInfo().toJSONObject());
				logout(authenticator);
			} else {
				OIDCAuthenticatorWithPKCE authenticator = new OIDCAuthenticatorWithPKCE(pkceConfiguration("pkce-secret"),
						SYSTEM_NAME, baseUrl());
				if (args.length > 1) {
					authenticator.login(Long.parseLong(args[1]));
				} else {
					authenticator.login();
				}
				System.out.println("Logged in: " + authenticator.isLoggedIn());
				System.out.println("JAX-RS call: " + getUserInfoJson(authenticator));
				logout(authenticator);
			}
		} catch (AuthenticationException | TimeoutException e) {
			System.out.println("Login failed: " + e.getMessage());
		} finally {
			display.dispose();
		}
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
	 * @param secret
	 *            The client secret.
	 * @return The configuration of the confidential PKCE client.
	 */
	static OIDCConfiguration pkceConfiguration(String secret) {
		return new OIDCConfiguration(URI.create(baseUrl() + "/auth"), URI.create(baseUrl() + "/token"), "security-pkce",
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
			client.close();
		}
	}

	private static void logout(IRestApiAuthenticator authenticator) throws AuthenticationException {
		authenticator.logout();
		System.out.println("Logged out; logged in: " + authenticator.isLoggedIn());
	}
}
