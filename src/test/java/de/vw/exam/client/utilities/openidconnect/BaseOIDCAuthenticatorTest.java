/*
 * Tests how the authenticator handles token lifetimes against the Keycloak realm, with no waiting:
 * before each test alice signs in through the login dialog, and the tests then move the time the
 * tokens were received backwards. One test sends real userinfo requests through a JAX-RS client
 * and checks the header the authenticator sets, first with the original token, then with a
 * refreshed one, and finally after the refresh token has run out. The other test checks isLoggedIn
 * alone.
 */
package de.vw.exam.client.utilities.openidconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.ws.rs.Priorities;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseOIDCAuthenticatorTest {
	private final OpenIDConnectAuthenticator authenticator = new OpenIDConnectAuthenticator("Test",
			LoginExample.authorizationUrl());
	private String sentHeader;

	/**
	 * Each test gets a new authenticator from its field and fresh tokens, because SIGN_IN keeps
	 * filling the form while login blocks.
	 */
	@BeforeEach
	void login() throws Throwable {
		LoginDialogs.run(LoginDialogs.SIGN_IN, authenticator::login);
	}

	/**
	 * Moving the receipt time back makes the tokens seem that many seconds older to the
	 * authenticator's expiry checks.
	 */
	private void ageTokens(long seconds) {
		authenticator.tokensReceivedAtTimeInSeconds -= seconds;
	}

	@Test
	void filterSendsTheAccessTokenAndRefreshesItWhileItCan() {
		// The recording filter runs at USER + 1, after the authenticator, which has no stated
		// priority and so defaults to USER; it therefore sees the header the authenticator set.
		WebTarget userInfo = ClientBuilder.newClient().register(authenticator)
				.register((ClientRequestFilter) request -> sentHeader = request.getHeaderString(HttpHeaders.AUTHORIZATION),
						Priorities.USER + 1)
				.target(LoginExample.baseUrl() + "/userinfo");
		assertTrue(userInfo.request().get(String.class).contains("\"email\":\"alice@example.org\""));
		String first = sentHeader;

		// Once the access token is past its lifetime, the next request must carry a new token,
		// which is the one now held in tokens.
		ageTokens(authenticator.tokens.getAccessToken().getLifetime() + 1);
		assertEquals(200, userInfo.request().get().getStatus());
		assertNotEquals(first, sentHeader);
		assertEquals(authenticator.tokens.getAccessToken().toAuthorizationHeader(), sentHeader);

		// The tokens are now older than the refresh lifetime, so the request fails, the tokens are
		// dropped and the user counts as logged out.
		ageTokens(authenticator.refreshTokenLifetime + 1);
		assertThrows(ProcessingException.class, () -> userInfo.request().get());
		assertNull(authenticator.tokens);
		assertFalse(authenticator.isLoggedIn());
	}

	@Test
	void loggedInWhileTheRefreshTokenIsValid() {
		// For example, with lifetimes of 300 s and 1800 s, an age of 301 s is still logged in, and
		// the next step brings the age to 2101 s, past the refresh lifetime by the 1 s added here.
		ageTokens(authenticator.tokens.getAccessToken().getLifetime() + 1);
		assertTrue(authenticator.isLoggedIn());
		ageTokens(authenticator.refreshTokenLifetime);
		assertFalse(authenticator.isLoggedIn());
	}
}
