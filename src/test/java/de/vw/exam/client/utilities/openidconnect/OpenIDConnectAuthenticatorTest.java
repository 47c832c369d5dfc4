/*
 * Runs the authenticator that starts from a full authorization URL against the Keycloak realm,
 * logging in through the dialog as alice. It checks login, a cancelled login, denied consent,
 * reading the user info and that logout ends the session on the server. Its cancel message, "Login
 * cancelled", is different from the PKCE authenticator's.
 */
package de.vw.exam.client.utilities.openidconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import de.vw.exam.client.utilities.rpc.security.AuthenticationException;

import org.junit.jupiter.api.Test;

class OpenIDConnectAuthenticatorTest {
	private final OpenIDConnectAuthenticator authenticator = new OpenIDConnectAuthenticator("Test",
			LoginExample.authorizationUrl());

	@Test
	void loginLearnsClientRedirectUriAndIssuerFromTheDialog() throws Throwable {
		LoginDialogs.run(LoginDialogs.SIGN_IN, authenticator::login);
		assertTrue(authenticator.isLoggedIn());

		// Each failing case uses its own authenticator, so the field's logged-in one stays as it
		// is.
		OpenIDConnectAuthenticator cancelled = new OpenIDConnectAuthenticator("Test", LoginExample.authorizationUrl());
		AuthenticationException e = assertThrows(AuthenticationException.class,
				() -> LoginDialogs.run(LoginDialogs.CANCEL, cancelled::login));
		assertEquals("Login cancelled", e.getMessage());

		// Swapping the client id in the URL makes Keycloak ask for consent, which DENY_CONSENT
		// turns down, so no code comes back.
		OpenIDConnectAuthenticator denied = new OpenIDConnectAuthenticator("Test",
				LoginExample.authorizationUrl().replace("security-desktop", "security-consent"));
		e = assertThrows(AuthenticationException.class, () -> LoginDialogs.run(LoginDialogs.DENY_CONSENT, denied::login));
		assertEquals("No authorization code received.", e.getMessage());
	}

	@Test
	void getUserInfoReadsAlice() throws Throwable {
		LoginDialogs.run(LoginDialogs.SIGN_IN, authenticator::login);
		// The user info comes from the server with the current access token; alice's name and
		// email are set in the realm.
		UserInfo userInfo = authenticator.getUserInfo();
		assertEquals("alice", userInfo.getPreferredUsername());
		assertEquals("alice@example.org", userInfo.getEmailAddress());
	}

	@Test
	void logoutEndsTheSession() throws Throwable {
		LoginDialogs.run(LoginDialogs.SIGN_IN, authenticator::login);
		String header = authenticator.getAccessTokenHeader();
		// The header works before logout, so the 401 afterwards can only come from the logout.
		assertEquals(200, LoginDialogs.userInfoStatus(header));

		authenticator.logout();
		assertFalse(authenticator.isLoggedIn());
		assertEquals(401, LoginDialogs.userInfoStatus(header));
	}
}
