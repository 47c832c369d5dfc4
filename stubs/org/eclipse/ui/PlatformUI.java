// Stand-in for the Eclipse workbench, which needs a running OSGi platform that cannot start here.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the access to the running workbench: its display is the application's SWT display.
 */
public final class PlatformUI {

	private PlatformUI() {
	}

	/**
	 * @return The workbench, whose display is the application's default SWT display.
	 */
	public static IWorkbench getWorkbench() {
		// This never throws, unlike Eclipse, which throws IllegalStateException when no workbench
		// is running.
		return Display::getDefault;
	}
}
