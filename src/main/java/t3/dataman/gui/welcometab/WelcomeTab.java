package t3.dataman.gui.welcometab;

import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.DatabaseController;

/**
 * Content of the welcome tab. It may be created before the main window has its controller, so the
 * controller is handed over later, and may be null until then.
 */
public abstract class WelcomeTab extends Composite {

	private DatabaseController controller;

	public WelcomeTab(Composite parent, int style) {
		super(parent, style);
	}

	public void setController(DatabaseController controller) {
		this.controller = controller;
	}

	protected DatabaseController getController() {
		return controller;
	}

	/** Shows the current recent connections. Nothing to do for a tab that lists none. */
	public void refreshWelcomePage() {
	}
}
