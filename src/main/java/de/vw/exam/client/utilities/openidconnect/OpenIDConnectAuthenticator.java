/*
 * Signs a user in to an OpenID Connect provider through an embedded browser dialog, then calls the
 * provider's endpoints directly. login takes an authorization code from the dialog and trades it
 * for tokens, which the base class stores; refreshTokens, getUserInfo and logout then use those
 * stored tokens. Every endpoint URI comes from provider metadata that getProviderMetadata fetches
 * from the issuer once and then caches. Each network call swaps the process-wide default
 * ProxySelector for the application's one and puts the previous selector back in a finally block.
 */
package de.vw.exam.client.utilities.openidconnect;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.vw.exam.client.utilities.rpc.proxy.ProxyManager;
import de.vw.exam.client.utilities.rpc.security.AuthenticationException;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;

/**
 * Client id, redirect URI and issuer can be set beforehand; login fills in only those still null
 * from the dialog's values, so preset ones take precedence.
 */
public class OpenIDConnectAuthenticator extends BaseOIDCAuthenticator {

    /**
     * Address the login dialog opens; it is used only by login.
     */
    private String targetURL;
    private String issuerUri;
    private ClientID clientId;
    private URI redirectUri;
    /**
     * Filled on the first getProviderMetadata call and then reused for every later call on this
     * instance, even if issuerUri changes afterwards.
     */
    private OIDCProviderMetadata providerMetadata;

    private static final String LOGOUT_ERROR_MESSAGE_TEMPLATE = "Error during logout! Status Code: %d, Status Message: %s";
    /**
     * Key of a non-standard token-response parameter that gives the refresh token's lifetime.
     */
    protected static final String REFRESH_EXPIRES_IN_CUSTOM_PARAMETER = "refresh_expires_in";

    public OpenIDConnectAuthenticator(String systemName, String targetURL) {
        super(systemName);
        this.targetURL = targetURL;
    }

    /**
     * The URI syntax error is logged and then rethrown as an AuthenticationException, so callers
     * need to handle only the one exception type.
     */
    public void setRedirectUri(String redirectUri) throws AuthenticationException {
        try {
            this.redirectUri = new URI(redirectUri);
        } catch (URISyntaxException e) {
            Log.logger(this).error(e);
            throw new AuthenticationException(e.getMessage());
        }
    }

    public void setClientId(String clientId) {
        this.clientId = new ClientID(clientId);
    }

    public void setIssuerUri(String issuerUri) {
        this.issuerUri = issuerUri;
    }

    /**
     * Blocks until the dialog closes and returns the dialog's return code once tokens have been
     * stored.
     */
    public int login() throws AuthenticationException {

        OAuth2BrowserDialog browserDlg = new OAuth2BrowserDialog(Display.getDefault().getActiveShell(), "Login to " + systemName, this.targetURL);
        browserDlg.setBlockOnOpen(true);
        // A cancel fails even if a code was captured; a dialog that closes normally but has no
        // code fails the next check.
        if (browserDlg.open() == IDialogConstants.CANCEL_ID) {
            throw new AuthenticationException("Login cancelled");
        } else if (browserDlg.code == null) {
            throw new AuthenticationException("No authorization code received.");
        }
        
        // The identifiers must be in place before initTokens: the grant uses redirectUri and
        // clientId, and the metadata lookup uses issuerUri.
        if (this.clientId == null) {
            this.setClientId(browserDlg.clientId);
        }
        
        if (this.redirectUri == null) {
            this.setRedirectUri(browserDlg.redirectUri);
        }

        if (this.issuerUri == null) {
            this.setIssuerUri(browserDlg.issuerUri);
        }

        this.initTokens(new AuthorizationCode(browserDlg.code));

        return browserDlg.getReturnCode();
    }

    /**
     * Ends the provider session using the stored ID token and sends a request to the end-session
     * endpoint.
     */
    public void logout() throws AuthenticationException {
        ProxySelector selector = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(ProxyManager.getProxySelector());
            LogoutRequest lReq = new LogoutRequest(this.getProviderMetadata().getEndSessionEndpointURI(), this.tokens.getIDToken());
            HTTPResponse res = lReq.toHTTPRequest().send();

            int statusCode = res.getStatusCode();

            // Only status 200 counts as success; a redirect or any other code is logged and
            // raised.
            if (statusCode != HTTPResponse.SC_OK) {
                String msg = String.format(LOGOUT_ERROR_MESSAGE_TEMPLATE, statusCode, res.getStatusMessage());
                Log.logger(this).error(msg);
                throw new AuthenticationException(msg);
            }

        } catch (IOException e) {
            Log.logger(this).error(e);
            throw new AuthenticationException(e.getMessage());
        } finally {
            ProxySelector.setDefault(selector);
            // Runs on success, on a bad status and on an IO error alike, so the local tokens are
            // always dropped even when the provider's session may remain.
            this.invalidateTokens();
        }

    }

    /**
     * Exchanges a one-time authorization code for ID, access and refresh tokens at the token
     * endpoint.
     */
    protected void initTokens(AuthorizationCode acode) throws AuthenticationException {
        ProxySelector selector = ProxySelector.getDefault();
        try {
            // route the token request through the application's proxy settings
            ProxySelector.setDefault(ProxyManager.getProxySelector());

            // The redirect URI here must be the one used when the code was issued, which is why
            // login copies it from the dialog.
            AuthorizationCodeGrant grant = new AuthorizationCodeGrant(acode, this.redirectUri);
            TokenRequest tokenReq = new TokenRequest(this.getProviderMetadata().getTokenEndpointURI(), this.clientId, grant);

            TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenReq.toHTTPRequest().send());

            if (!tokenResponse.indicatesSuccess()) {
                this.handleError(tokenResponse.toErrorResponse().getErrorObject());
            }

            // The cast relies on OIDCTokenResponseParser having produced an OIDC success response.
            OIDCTokenResponse accessTokenResponse = (OIDCTokenResponse) tokenResponse.toSuccessResponse();
            // Only a value parsed as a Long is used: 1800 gives a lifetime of 1800, while a
            // missing key or a value of another type, such as the string "1800", leaves 0.
            Object o = accessTokenResponse.getCustomParameters().get(REFRESH_EXPIRES_IN_CUSTOM_PARAMETER);
            long lifetime = 0L;
            if (o instanceof Long) {
                lifetime = (Long) o;
            }

            this.storeTokens(accessTokenResponse.getOIDCTokens(), lifetime);

        } catch (ParseException | IOException e) {
            Log.logger(this).error(e);
            throw new AuthenticationException(e.getMessage()); 
        } finally {
            ProxySelector.setDefault(selector);
        }
    }

    @Override
    protected void refreshTokens() throws AuthenticationException {

        // Fails fast with no network call once the refresh token has expired, and clears the
        // tokens so a new login is needed.
        if (!isRefreshTokenStillValid()) {
            this.invalidateTokens();
            throw new AuthenticationException(REFRESH_TOKEN_TIMED_OUT);
        }

        ProxySelector selector = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(ProxyManager.getProxySelector());

            // Sends the stored refresh token; the response is parsed and stored the same way as in
            // initTokens.
            RefreshTokenGrant grant = new RefreshTokenGrant(this.tokens.getRefreshToken());
            TokenRequest tokenReq = new TokenRequest(this.getProviderMetadata().getTokenEndpointURI(), this.clientId, grant);

            TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenReq.toHTTPRequest().send());

            if (!tokenResponse.indicatesSuccess()) {
                this.handleError(tokenResponse.toErrorResponse().getErrorObject());
            }

            OIDCTokenResponse accessTokenResponse = (OIDCTokenResponse) tokenResponse.toSuccessResponse();

            Object o = accessTokenResponse.getCustomParameters().get(REFRESH_EXPIRES_IN_CUSTOM_PARAMETER);
            long lifetime = 0;
            if (o instanceof Long) {
                lifetime = (Long) o;
            }
            this.storeTokens(accessTokenResponse.getOIDCTokens(), lifetime);

        } catch (ParseException | IOException e) {
            Log.logger(this).error(e);
            throw new AuthenticationException(e.getMessage());
        } finally {
            ProxySelector.setDefault(selector);
        }
    }

    /**
     * Fetches the signed-in user's claims by presenting the stored access token as a bearer token.
     */
    public UserInfo getUserInfo() throws AuthenticationException {
        ProxySelector selector = ProxySelector.getDefault();

        try {
            ProxySelector.setDefault(ProxyManager.getProxySelector());

            UserInfoRequest userInfoReq = new UserInfoRequest(this.getProviderMetadata().getUserInfoEndpointURI(), tokens.getBearerAccessToken());
            HTTPResponse res = userInfoReq.toHTTPRequest().send();

            UserInfoResponse userInfoResponse = UserInfoResponse.parse(res);

            if (!userInfoResponse.indicatesSuccess()) {

                this.handleError(userInfoResponse.toErrorResponse().getErrorObject());

            }

            return userInfoResponse.toSuccessResponse().getUserInfo();
        } catch (IOException | ParseException e) {
            Log.logger(this).error(e);
            throw new AuthenticationException(e.getMessage());
        } finally {
            ProxySelector.setDefault(selector);
        }
    }

    /**
     * Calls from inside the other methods save the selector those methods already set and restore
     * that same one, so the outer finally still puts back the original.
     */
    private OIDCProviderMetadata getProviderMetadata() throws AuthenticationException {
        ProxySelector selector = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(ProxyManager.getProxySelector());

            // The selector swap happens even when the cache hits, and the finally block undoes it
            // as usual.
            if (this.providerMetadata != null)
                return this.providerMetadata;
            // Discovery needs issuerUri to be set, either through setIssuerUri or by a login that
            // has taken it from the dialog.
            OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(this.issuerUri));
            HTTPResponse httpResponse = request.toHTTPRequest().send();
            this.providerMetadata = OIDCProviderMetadata.parse(httpResponse.getContent());
        } catch (ParseException | IOException e) {
            Log.logger(this).error(e);
            throw new AuthenticationException(e.getMessage());
        } finally {
            ProxySelector.setDefault(selector);
        }

        return this.providerMetadata;
    }

}
