/*
 * Shows the identity provider's login page in an embedded browser, with a fixed redirect URI and a
 * deadline. open bypasses JFace's window handling with its own Shell and event loop, pumping the
 * display until that shell is disposed. The listener stores the code and disposes the shell when a
 * navigation starts with redirectUri; Cancel and the close button set CANCEL_ID, and passing the
 * deadline sets TIMEOUT. The caller reads the return code and the code field after open returns.
 */
package de.vw.exam.client.utilities.openidconnect;

import de.vw.exam.client.utilities.util.log.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class OAuth2BrowserDialogWithTimeout extends Dialog {
	private static final String CODE_PARAM = "code";

	/**
	 * HTTP status code "Request Timeout". For use in returncode of dialog.
	 */
	public static final int TIMEOUT = 408;

	private final String title;
	private final String resUri;
	protected final String redirectUri;
	/**
	 * Seconds the user has to finish the login; open converts this to milliseconds.
	 */
	private final long timeout;

	protected String code;

	private Browser browser;

	private final Shell parentShell;

	/**
	 * Assigned only in open, so createDialogArea and dispose must not run before it.
	 */
	private Shell shell;

	public OAuth2BrowserDialogWithTimeout(Shell shell, String title, String resUri, String redirectUri, long timeout) {
		super(shell);
		this.title = title;
		this.resUri = resUri;
		this.redirectUri = redirectUri;
		this.timeout = timeout;
		this.parentShell = shell;

	}

	class OAuthLocationListener extends LocationAdapter {
		/**
		 * Intercepts the navigation to the redirect URI and saves the Code parameter.
		 */
		@Override
		public void changing(LocationEvent event) {
			try {
				URI uri = new URI(event.location);
				// redirectUri must be non-null here; any location with that prefix counts as the
				// redirect, whatever follows it.
				if (uri.toString().startsWith(redirectUri)) {
					code = getParamValue(uri, CODE_PARAM);
					event.doit = false;
					// The return code is not changed, so a captured code is reported with the
					// dialog's initial return code.
					dispose();
				}
			} catch (URISyntaxException e) {
				Log.logger(this).error(e);
			}
		}

		private String getParamValue(URI uri, String paramName) {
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
		Button cancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(@NonNull SelectionEvent e) {
					// Set before disposing, because open returns getReturnCode as soon as the
					// shell is gone.
					setReturnCode(IDialogConstants.CANCEL_ID);
					dispose();
				}
			});
			
	}

	@Override
	public int open() {
		Display display = parentShell.getDisplay();
		shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.RESIZE);
		// The window's close button cancels, as it does in a JFace dialog.
		shell.addListener(SWT.Close, event -> setReturnCode(IDialogConstants.CANCEL_ID));
		shell.setSize(400, 600);
		shell.setLayout(new GridLayout());
		// createContents builds the dialog area, whose createDialogArea sets this shell's title,
		// and the button bar.
		createContents(shell);

		// E.g. a timeout of 120 gives a deadline 120000 ms from now; zero or a negative value
		// makes the first idle check time out.
		long endTime = System.currentTimeMillis() + 1000L * timeout;

		shell.layout();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
				// Tested only after sleep returns, when an event wakes the loop, so the timeout
				// fires on the first wake-up at or after endTime.
				if (System.currentTimeMillis() >= endTime) {
					setReturnCode(TIMEOUT);
					dispose();
				}
			}
		}
		return getReturnCode();
	}

	protected void dispose() {
		// Shared by the listener, Cancel and the deadline; disposing the shell ends the loop in
		// open.
		shell.dispose();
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
		shell.setText(title);
		return control;
	}
}
