package de.vw.exam.client.utilities.rpc.security;

import javax.ws.rs.client.ClientRequestFilter;

/**
 * Authenticates the requests of a JAX-RS client: registered on the client, it adds the
 * authorization header to every request.
 */
public interface IRestApiAuthenticator extends ClientRequestFilter {

	/**
	 * @return true, if the user is logged in and requests can be authorized.
	 */
	boolean isLoggedIn();

	/**
	 * @return The value of the authorization header for the next request.
	 * @throws AuthenticationException
	 *             If no valid access token can be had.
	 */
	String getAccessTokenHeader() throws AuthenticationException;

	/**
	 * Ends the user's session.
	 * 
	 * @throws AuthenticationException
	 *             If the logout failed.
	 */
	void logout() throws AuthenticationException;
}
