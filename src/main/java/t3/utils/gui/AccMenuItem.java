package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.swt.SwtUtils;

/**
 * A menu item that shows its accelerator's key combination next to its text, which plain SWT menu
 * items leave to the caller, and that can carry a blank image so that its text lines up with items
 * that have one ({@link #setImageBlank()}).
 */
public class AccMenuItem extends MenuItem {

	private static final String BLANK_IMAGE_PATH = "/t3/utils/blank-16x16.png";

	/** The text as set, without any accelerator text. */
	private String label = "";
	private boolean showAcceleratorText = true;

	public AccMenuItem(Menu parent, int style) {
		super(parent, style);
	}

	/**
	 * @param showAcceleratorText whether the accelerator's key combination is shown after the text
	 */
	public AccMenuItem(Menu parent, int style, boolean showAcceleratorText) {
		super(parent, style);
		this.showAcceleratorText = showAcceleratorText;
	}

	@Override
	protected void checkSubclass() {
		// Subclassing is intended here.
	}

	/**
	 * Sets the text. Accelerator text given after a tab is dropped: the item writes its own while
	 * the accelerator is shown.
	 */
	@Override
	public void setText(String text) {
		if (text == null) {
			super.setText(text); // throws as SWT does
		}
		int tab = text.indexOf('\t');
		label = tab >= 0 ? text.substring(0, tab) : text;
		updateText();
	}

	/**
	 * Sets the accelerator, as {@link #setAccelerator(int)}, and whether its key combination (e.g.
	 * "Ctrl+Shift+N") is shown after the text, which it is unless turned off here. Later calls of
	 * {@link #setAccelerator(int)} keep that choice.
	 */
	public void setAccelerator(int accelerator, boolean showInText) {
		showAcceleratorText = showInText;
		setAccelerator(accelerator);
	}

	/** Sets the accelerator and, unless turned off, shows it after the text; 0 removes both. */
	@Override
	public void setAccelerator(int accelerator) {
		super.setAccelerator(accelerator);
		updateText();
	}

	/** Gives the item a transparent 16x16 image. */
	public void setImageBlank() {
		setImage(ImageSource.getImage(BLANK_IMAGE_PATH));
	}

	private void updateText() {
		int accelerator = getAccelerator();
		if (showAcceleratorText && accelerator != 0) {
			super.setText(label + '\t' + SwtUtils.getShortCutString(accelerator));
		} else {
			super.setText(label);
		}
	}
}
