package t3.utils.gui.notifications;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A strip for notifications across the top of a window, under its toolbar. The window's shell must
 * use a GridLayout. The bar takes no room while it has nothing to show, which is always so for now.
 */
public class NotificationBar extends Composite {

	public NotificationBar(Shell parent, int style) {
		super(parent, style);
		GridData layoutData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		layoutData.exclude = true;
		setLayoutData(layoutData);
		setVisible(false);
	}
}
