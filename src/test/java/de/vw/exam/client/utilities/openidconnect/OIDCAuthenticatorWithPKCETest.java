/*
 * Runs the PKCE authenticator against the realm's confidential clients, with LoginDialogs acting
 * as the user. Each login is the authenticator's blocking login, run while a dialog action fills
 * the form, cancels, closes the window, denies consent or does nothing. The tests check the token
 * exchange and refresh, the failure messages for a wrong secret, denied consent and cancelling,
 * that the timed login gives up after the given seconds, and that logout revokes the token on the
 * server. Each failing case builds its own authenticator, so the field's logged-in one stays as it
 * is.
 */
package de.vw.exam.client.utilities.openidconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.utilities.rpc.security.AuthenticationException;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class OIDCAuthenticatorWithPKCETest {
	private final OIDCAuthenticatorWithPKCE authenticator = authenticator("pkce-secret");

	private static OIDCAuthenticatorWithPKCE authenticator(String secret) {
		return authenticator("security-pkce", secret);
	}

	/**
	 * The second overload allows other clients, such as security-consent, whose login asks for
	 * consent.
	 */
	private static OIDCAuthenticatorWithPKCE authenticator(String clientId, String secret) {
		return new OIDCAuthenticatorWithPKCE(LoginExample.pkceConfiguration(clientId, secret), "Test", LoginExample.baseUrl());
	}

	@Test
	void loginExchangesAndRefreshesTokensWithTheClientSecret() throws Throwable {
		LoginDialogs.run(LoginDialogs.SIGN_IN, authenticator::login);
		assertTrue(authenticator.isLoggedIn());
		String header = authenticator.getAccessTokenHeader();
		// This ages the tokens past the access lifetime, so the next getAccessTokenHeader has to
		// refresh, which needs the client secret, and returns a different header.
		authenticator.tokensReceivedAtTimeInSeconds -= authenticator.tokens.getAccessToken().getLifetime() + 1;
		assertNotEquals(header, authenticator.getAccessTokenHeader());

		// A wrong secret only fails when the code is exchanged for tokens, after the dialog, so
		// the server's 401 ends up in the exception message.
		OIDCAuthenticatorWithPKCE wrongSecret = authenticator("wrong-secret");
		AuthenticationException e = assertThrows(AuthenticationException.class,
				() -> LoginDialogs.run(LoginDialogs.SIGN_IN, wrongSecret::login));
		assertTrue(e.getMessage().contains("HTTPStatusCode: 401"), e.getMessage());

		// Denying consent sends the user to the redirect URI without a code, so the exchange never
		// starts.
		e = assertThrows(AuthenticationException.class,
				() -> LoginDialogs.run(LoginDialogs.DENY_CONSENT, authenticator("security-consent", "")::login));
		assertEquals("No authorization code received.", e.getMessage());
	}

	@Test
	void loginWithTimeoutEndsInTimeOrOnCancel() throws Throwable {
		LoginDialogs.run(LoginDialogs.SIGN_IN, () -> authenticator.login(60));
		assertTrue(authenticator.isLoggedIn());

		// Nobody acts in the dialog, so login(2) must give up with a TimeoutException; the whole
		// run has to take at least 2 s and under 10 s.
		long start = System.currentTimeMillis();
		assertThrows(TimeoutException.class,
				() -> LoginDialogs.run(LoginDialogs.NOBODY, () -> authenticator("pkce-secret").login(2)));
		long seconds = (System.currentTimeMillis() - start) / 1000;
		assertTrue(seconds >= 2 && seconds < 10, seconds + " s");

		// Cancel and closing the window both give the same message, so the dialog treats them
		// alike.
		AuthenticationException e = assertThrows(AuthenticationException.class,
				() -> LoginDialogs.run(LoginDialogs.CANCEL, () -> authenticator("pkce-secret").login(60)));
		assertEquals("Authentication cancelled by user.", e.getMessage());
		e = assertThrows(AuthenticationException.class,
				() -> LoginDialogs.run(LoginDialogs.CLOSE, () -> authenticator("pkce-secret").login(60)));
		assertEquals("Authentication cancelled by user.", e.getMessage());
		// A timed login with denied consent fails with the same message as the untimed one.
		e = assertThrows(AuthenticationException.class,
				() -> LoginDialogs.run(LoginDialogs.DENY_CONSENT, () -> authenticator("security-consent", "").login(60)));
		assertEquals("No authorization code received.", e.getMessage());
	}

	@Test
	void logoutEndsTheSessionOnce() throws Throwable {
		LoginDialogs.run(LoginDialogs.SIGN_IN, authenticator::login);
		String header = authenticator.getAccessTokenHeader();
		authenticator.logout();
		assertFalse(authenticator.isLoggedIn());
		// After logout the old header gets 401 from userinfo, so the token was ended on the
		// server, not just dropped locally.
		assertEquals(401, LoginDialogs.userInfoStatus(header));

		// A second logout on a logged-out authenticator must not throw.
		authenticator.logout();
	}
}
