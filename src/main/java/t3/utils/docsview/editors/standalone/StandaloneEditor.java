package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.document.FieldType;

/**
 * A one-line input for a value of one field type, used outside table cells (e.g. the GridFS search
 * criteria).
 */
public class StandaloneEditor extends Composite {
	protected final Text text;
	protected final FieldType type;
	protected boolean ignoreLostFocus = false;

	/**
	 * type is the kind of value typed in; null means plain text.
	 */
	public StandaloneEditor(Composite parent, FieldType type) {
		super(parent, SWT.NONE);
		this.type = type;
		setLayout(new FillLayout());
		text = new Text(this, SWT.BORDER | SWT.SINGLE);
		if (type == FieldType.OBJECT_ID)
			text.setMessage("24 hex digits");
		else if (type == FieldType.DATE)
			text.setMessage("yyyy-MM-dd[ HH:mm:ss]");
		else if (type == FieldType.NUMBER_LONG)
			text.setMessage("number");
	}

	public Text getText() {
		return text;
	}

	/**
	 * When true, leaving the field keeps the typed text as it is instead of committing or
	 * reverting it.
	 */
	public void ignoreLostFocus(boolean ignore) {
		this.ignoreLostFocus = ignore;
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}
}
