package t3.utils.json;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editors.json.JsonEditor;

/**
 * A dialog for editing one JSON document. The button with id 13 (IDialogConstants.DETAILS_ID,
 * "Validate") checks the text with the callback and puts the caret at an error. The text is kept
 * when the dialog closes, so getContent works after open() returned.
 */
public class JsonDocEditor extends Dialog {
	protected static final int VALIDATE_ID = IDialogConstants.DETAILS_ID;

	protected final JsonValidationCallback callback;
	protected final int initialCursorStart;
	protected final int initialCursorEnd;
	protected String title = "JSON";
	protected String okTitle = IDialogConstants.OK_LABEL;
	protected String content = "";
	protected JsonEditor editor;

	public JsonDocEditor(Shell parentShell, JsonValidationCallback callback, int initialCursorStart, int initialCursorEnd) {
		super(parentShell);
		this.callback = callback;
		this.initialCursorStart = initialCursorStart;
		this.initialCursorEnd = initialCursorEnd;
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOkTitle(String okTitle) {
		this.okTitle = okTitle;
	}

	public void setContent(String content) {
		this.content = content == null ? "" : content;
		if (editor != null && !editor.isDisposed())
			editor.getDocument().set(this.content);
	}

	public String getContent() {
		if (editor != null && !editor.isDisposed())
			content = editor.getDocument().get();
		return content;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 480);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		editor = new JsonEditor(area, SWT.NONE, 13);
		editor.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		editor.getDocument().set(content);
		editor.setSelection(initialCursorStart, initialCursorEnd);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, VALIDATE_ID, "Validate", false);
		addButtonBarPadding(parent);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		createButton(parent, IDialogConstants.OK_ID, okTitle, true);
	}

	/**
	 * Adds an empty cell that takes the spare width, so the buttons created after it sit at the
	 * right and those before it at the left.
	 */
	protected void addButtonBarPadding(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		Label padding = new Label(parent, SWT.NONE);
		padding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The bar's own layout data is right-aligned; it has to fill the width for the padding to
		// take effect.
		Object data = parent.getLayoutData();
		if (data instanceof GridData) {
			((GridData) data).horizontalAlignment = SWT.FILL;
			((GridData) data).grabExcessHorizontalSpace = true;
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == VALIDATE_ID)
			validate();
		else
			super.buttonPressed(buttonId);
	}

	/**
	 * Runs the callback on the text and reports the outcome; at an error the caret moves there.
	 */
	protected void validate() {
		if (callback == null)
			return;
		try {
			if (callback.validateJson(getContent()))
				MessageDialog.openInformation(getShell(), "JSON Validation", "The JSON is valid.");
			else
				MessageDialog.openWarning(getShell(), "JSON Validation", "The JSON is not valid.");
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation",
					ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			editor.setSelection(ex.getErrPos(), ex.getErrPos());
		}
	}

	@Override
	public boolean close() {
		getContent();
		return super.close();
	}
}
