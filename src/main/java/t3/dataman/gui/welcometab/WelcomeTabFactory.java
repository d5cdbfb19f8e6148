package t3.dataman.gui.welcometab;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import t3.utils.properties.AppProperties;

/**
 * Creates the welcome tab's content: the rich page in a browser, or the basic tab when the rich page
 * is switched off or no browser can be created on this system.
 */
public class WelcomeTabFactory {

	private WelcomeTabFactory() {
	}

	public static WelcomeTab createWelcomeTab(CTabFolder parent) {
		if (AppProperties.INSTANCE.isUseRichContentWelcomePage()) {
			List<Control> before = Arrays.asList(parent.getChildren());
			try {
				return new WelcomeTabWeb(parent);
			} catch (SWTError e) {
				// The failed tab has already added itself to the folder; it goes before the basic
				// tab takes its place.
				for (Control child : parent.getChildren()) {
					if (!before.contains(child)) {
						child.dispose();
					}
				}
				Logger.info("The rich welcome page is not available, using the basic one: {0}", e.getMessage());
			}
		}
		return new WelcomeTabBasic(parent);
	}
}
