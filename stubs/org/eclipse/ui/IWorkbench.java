// Stand-in for the Eclipse workbench, which needs a running OSGi platform that cannot start here.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the running workbench: only what this project calls.
 */
public interface IWorkbench {

	/**
	 * @return The display of the application's user interface.
	 */
	Display getDisplay();
}
