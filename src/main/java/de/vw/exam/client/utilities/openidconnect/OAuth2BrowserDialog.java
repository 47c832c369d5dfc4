/*
 * Displays the identity provider's login page in an embedded SWT browser inside a resizable JFace
 * dialog and captures the authorization code from the final redirect. createDialogArea loads
 * resUri and attaches OAuthLocationListener, which inspects each navigation before it happens. A
 * URL whose path ends in /auth supplies client_id, the decoded redirect_uri and possibly the
 * issuer, and a later URL starting with that redirect URI yields the code and closes the dialog.
 * Callers read the package-visible code field after open returns.
 */
package de.vw.exam.client.utilities.openidconnect;

import de.vw.exam.client.utilities.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to display user authentication web page from IDP.
 */
public class OAuth2BrowserDialog extends Dialog {
	private String title;
	private final String resUri;
	/**
	 * Stays null unless a navigation matched redirectUri, for example after Cancel.
	 */
	protected String code;
	protected String clientId;
	/**
	 * Prefix that each navigated URL is compared with; while it is null no code is captured. Each
	 * /auth URL overwrites it with its redirect_uri parameter.
	 */
	protected String redirectUri;
	protected String issuerUri;
	private Browser browser;

	private static final String CODE_PARAM = "code";
	private static final String CLIENT_ID_PARAM = "client_id";
	private static final String REDIRECT_URI_PARAM = "redirect_uri";
	private static final String AUTH_PATH = "/auth";
	private static final String ISSUER_POSTFIX = "/protocol/openid-connect/auth";

	/**
	 * Constructor
	 * 
	 * @param shell the SWT shell of the parent
	 * @param title the title to display in the dialog
	 * @param resUri the uri to the resource to display in the dialog
	 */
	public OAuth2BrowserDialog(Shell shell, String title,  String resUri) {
		super(shell);
		this.title = title;
		this.resUri = resUri;
	}
	
	class OAuthLocationListener extends LocationAdapter {		

		/**
		 * The callback located at /auth provides required parameters for obtaining a token.
		 * We can intercept the redirect callback and save the Code parameter.
		 */
		public void changing(LocationEvent event) {
			try {
				URI uri = new URI(event.location);
				// Checked first, so an /auth URL is never treated as the redirect even if it
				// starts with redirectUri.
				if (uri.getPath() != null && uri.getPath().endsWith(AUTH_PATH)) {
					clientId = getParamValue(uri, CLIENT_ID_PARAM);
					redirectUri = URLDecoder.decode(getParamValue(uri, REDIRECT_URI_PARAM), StandardCharsets.UTF_8.name());
					if (uri.getPath().endsWith(ISSUER_POSTFIX)) {
						String[] tokens = uri.toString().split("\\?");
						// ISSUER_POSTFIX also ends in /auth, so only this longer form gives an
						// issuer: the 29-character postfix is cut from the part before the query,
						// e.g. .../realms/r/protocol/openid-connect/auth?client_id=c gives
						// .../realms/r.
						issuerUri = tokens[0].substring(0, tokens[0].length() - ISSUER_POSTFIX.length());
					}
				} else if (redirectUri != null && uri.toString().startsWith(redirectUri)) {
					code = getParamValue(uri, CODE_PARAM);
					// Cancelling the navigation keeps the browser from loading the redirect
					// target.
					event.doit = false;
					close();
				}
			} catch (URISyntaxException | UnsupportedEncodingException e) {
				// A malformed location is only logged, and the navigation then proceeds unchanged.
				Log.logger(this).error(e);
			}
		}

		private String getParamValue(URI uri, String paramName) {
			// Returns the first parameter with that name, already decoded by URLEncodedUtils, or
			// null when the query lacks it.
			for (NameValuePair param : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8.name())) {
				if (paramName.equals(param.getName())) {
					return param.getValue();
				}
			}
			return null;
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only Cancel is offered; a successful login ends the dialog through the listener's close
		// call.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite control = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(control, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(container);
		GridDataFactory.fillDefaults().hint(400, 600).grab(true, true).applyTo(container);
		browser = new Browser(container, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(browser);
		browser.setUrl(resUri);
		browser.addLocationListener(new OAuthLocationListener());
		getShell().setText(title);
		return control;
	}
}
