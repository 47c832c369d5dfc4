package de.vw.exam.client.utilities.openidconnect;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.function.Executable;

/**
 * Does the host application's part for the tests and acts in the login dialog the way a user does.
 */
final class LoginDialogs {
	/** Fills and submits Keycloak's login form as alice, once the dialog shows it. */
	static final Consumer<Browser> SIGN_IN = browser -> browser.execute("var f = document.getElementById('kc-form-login');"
			+ " if (f && !f.dataset.sent) { f.dataset.sent = 1; f.username.value = 'alice';"
			+ " f.password.value = 'wonderland'; f.submit(); }");
	/** Presses the dialog's Cancel button. */
	static final Consumer<Browser> CANCEL = browser -> find(browser.getShell(),
			control -> control instanceof Button && IDialogConstants.CANCEL_LABEL.equals(((Button) control).getText()))
			.notifyListeners(SWT.Selection, new Event());
	/** Signs in as alice and answers No when the client asks for her consent. */
	static final Consumer<Browser> DENY_CONSENT = SIGN_IN.andThen(browser -> browser.execute("var b = document.getElementById('kc-cancel');"
			+ " if (b && !b.dataset.sent) { b.dataset.sent = 1; b.click(); }"));
	/** Closes the dialog's window, as its close button does. */
	static final Consumer<Browser> CLOSE = browser -> browser.getShell().close();
	/** Nobody signs in. */
	static final Consumer<Browser> NOBODY = browser -> {
	};

	/**
	 * Opened once and kept for all tests as the parent of every login dialog.
	 */
	private static Shell mainShell;

	private LoginDialogs() {
	}

	/**
	 * Runs a login while the user acts in the dialog that it opens. Keycloak's session cookies are
	 * dropped first, so that the dialog starts at the login form.
	 */
	static void run(Consumer<Browser> user, Executable login) throws Throwable {
		Display display = Display.getDefault();
		if (mainShell == null) {
			mainShell = LoginExample.openMainShell();
		}
		mainShell.forceActive();
		Browser.clearSessions();
		// An array, so that the timer's inner class can clear a flag it captured.
		boolean[] open = { true };
		// Polls every 250 ms. SWT runs the timer only while the event loop is spun, and it stops
		// rescheduling once the login has returned.
		display.timerExec(250, new Runnable() {
			@Override
			public void run() {
				if (open[0]) {
					for (Shell shell : display.getShells()) {
						Control browser = find(shell, control -> control instanceof Browser);
						if (browser != null) {
							// Acts in every open browser on each tick, because the scripts mark
							// what they sent, so a repeat does nothing.
							user.accept((Browser) browser);
						}
					}
					display.timerExec(250, this);
				}
			}
		});
		try {
			login.execute();
		} finally {
			// Cleared even when the login throws, so that no later tick acts in another test's
			// dialog.
			open[0] = false;
		}
	}

	/**
	 * @return The status of the realm's userinfo endpoint for a request with this authorization header.
	 */
	static int userInfoStatus(String authorizationHeader) {
		// This client has no authenticator, so only the given header is sent.
		Client client = ClientBuilder.newClient();
		try {
			return client.target(LoginExample.baseUrl() + "/userinfo").request()
					.header(HttpHeaders.AUTHORIZATION, authorizationHeader).get().getStatus();
		} finally {
			client.close();
		}
	}

	/**
	 * Depth-first search of the control tree that returns the first match, or null if nothing
	 * matches.
	 */
	private static Control find(Control control, Predicate<Control> test) {
		if (test.test(control)) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
