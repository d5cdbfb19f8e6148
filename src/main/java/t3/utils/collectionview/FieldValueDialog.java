/*
 * Modal JFace dialog that reads a typed value, optionally with a field name and a choice between
 * this document and every shown document. createDialogArea adds the name row only when an initial
 * name is given, and the radio pair only when asked. okPressed checks the name, converts the text
 * with ValueConversion.toValue for the chosen type, and keeps the dialog open on any failure. The
 * getters hold results only after OK is accepted; before that they return null, and multiOption
 * stays THIS_DOCUMENT.
 */
package t3.utils.collectionview;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.MultiOption;
import t3.utils.docsview.editors.ValueConversion;
import t3.utils.document.FieldType;

/**
 * Asks for a value and its type, and, where a field is added, for the field name and whether the
 * field goes into this document or into every document shown. OK is accepted only when the text
 * is a value of the chosen type.
 */
public class FieldValueDialog extends Dialog {
	private final String title;
	private final String initialName;
	private final FieldType initialType;
	private final String initialValue;
	/**
	 * Whether the radio pair is built; multiDefault picks which radio starts selected.
	 */
	private final boolean withMultiOption;
	private final boolean multiDefault;

	/**
	 * txtName stays null when no name is asked; okPressed and the focus step test it.
	 */
	private Text txtName;
	private Combo comboType;
	private Text txtValue;
	/**
	 * Null unless the radio pair was built.
	 */
	private Button btnAll;

	/**
	 * Set by okPressed; still null after Cancel.
	 */
	private String fieldName;
	private FieldType type;
	private Object value;
	/**
	 * Kept unless the all-documents radio is on when OK is pressed.
	 */
	private MultiOption multiOption = MultiOption.THIS_DOCUMENT;

	/**
	 * name null: no name is asked for. withMultiOption offers "this document" or "all documents in
	 * view", the latter chosen first when multiDefault.
	 */
	public FieldValueDialog(Shell parent, String title, String name, FieldType type, String value, boolean withMultiOption,
			boolean multiDefault) {
		super(parent);
		this.title = title;
		this.initialName = name;
		// A null type falls back to STRING and a null value to the empty string, so the controls
		// always get valid initial content.
		this.initialType = type == null ? FieldType.STRING : type;
		this.initialValue = value == null ? "" : value;
		this.withMultiOption = withMultiOption;
		this.multiDefault = multiDefault;
		// Adds resizing to the shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(area, SWT.NONE);
		c.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(420, SWT.DEFAULT).create());
		c.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
		// The name row appears only for a non-null name; an empty string shows an empty box.
		if (initialName != null) {
			new Label(c, SWT.NONE).setText("Field name:");
			txtName = new Text(c, SWT.BORDER | SWT.SINGLE);
			txtName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
			txtName.setText(initialName);
		}
		new Label(c, SWT.NONE).setText("Type:");
		comboType = new Combo(c, SWT.READ_ONLY | SWT.DROP_DOWN);
		for (FieldType t : ValueConversion.EDITABLE_TYPES)
			comboType.add(t.getDisplayName());
		// A type not in EDITABLE_TYPES gives -1, so the first type is selected.
		int index = java.util.Arrays.asList(ValueConversion.EDITABLE_TYPES).indexOf(initialType);
		comboType.select(Math.max(index, 0));
		Label lblValue = new Label(c, SWT.NONE);
		lblValue.setText("Value:");
		lblValue.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create());
		txtValue = new Text(c, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		txtValue.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 90).create());
		txtValue.setText(initialValue);
		if (withMultiOption) {
			new Label(c, SWT.NONE).setText("Add to:");
			Composite radios = new Composite(c, SWT.NONE);
			radios.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
			Button btnThis = new Button(radios, SWT.RADIO);
			btnThis.setText("This document");
			btnAll = new Button(radios, SWT.RADIO);
			btnAll.setText("All documents in view");
			btnThis.setSelection(!multiDefault);
			btnAll.setSelection(multiDefault);
		}
		// Focus goes to the name when it is asked for, otherwise to the value, with the text
		// selected so typing replaces it.
		if (txtName != null) {
			txtName.setFocus();
			txtName.selectAll();
		} else {
			txtValue.setFocus();
			txtValue.selectAll();
		}
		return area;
	}

	@Override
	protected void okPressed() {
		if (txtName != null) {
			String name = txtName.getText();
			// The same rule as Rename Field: not empty, no leading '$', no '.'.
			if (name.isEmpty() || name.startsWith("$") || name.contains(".")) {
				MessageDialog.openError(getShell(), title, "A field name must not be empty, start with '$' or hold a '.'.");
				txtName.setFocus();
				return;
			}
			fieldName = name;
		}
		// The combo is read-only and filled from EDITABLE_TYPES, so its index maps straight into
		// that array; no selection (-1) counts as the first type.
		FieldType t = ValueConversion.EDITABLE_TYPES[Math.max(comboType.getSelectionIndex(), 0)];
		try {
			// Conversion errors show their message and keep the dialog open; type is set only
			// after a successful conversion.
			value = ValueConversion.toValue(txtValue.getText(), t);
		} catch (IllegalArgumentException e) {
			MessageDialog.openError(getShell(), title, e.getMessage());
			txtValue.setFocus();
			return;
		}
		type = t;
		// btnAll is null when no choice was offered, and THIS_DOCUMENT then stays.
		if (btnAll != null && btnAll.getSelection())
			multiOption = MultiOption.ALL_DOCUMENTS_IN_VIEW;
		super.okPressed();
	}

	public String getFieldName() {
		return fieldName;
	}

	public FieldType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public MultiOption getMultiOption() {
		return multiOption;
	}
}
