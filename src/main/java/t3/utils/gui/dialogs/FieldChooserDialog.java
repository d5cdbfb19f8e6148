package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * Lets the user tick fields of a schema document, e.g. to add them to an index. Embedded documents
 * are shown as branches, and their fields can be ticked too.
 */
public class FieldChooserDialog extends SmartSizeDialogBase {

	private final Document schema;
	private final List<Field> selectedFields = new ArrayList<>();
	private Tree tree;

	public FieldChooserDialog(Shell parentShell, Document schema) {
		super(parentShell);
		this.schema = schema;
		setShellText("Choose Field(s)");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridData gdContainer = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdContainer.widthHint = 400;
		gdContainer.heightHint = getShell().getSize().y / 2;
		container.setLayoutData(gdContainer);

		Label lblFields = new Label(container, SWT.NONE);
		lblFields.setText("Select the fields:");

		tree = new Tree(container, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Collection<Field> fields = schema == null ? null : schema.getFields();
		if (fields == null || fields.isEmpty()) {
			// A schema that is still being scanned, or of an empty collection, has no fields.
			Label lblEmpty = new Label(container, SWT.WRAP);
			lblEmpty.setText("No fields known: the collection has no documents, or they are still being scanned.");
			lblEmpty.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		} else {
			for (Field field : fields) {
				addItem(new TreeItem(tree, SWT.NONE), field);
			}
		}
		return container;
	}

	private void addItem(TreeItem item, Field field) {
		item.setText(field.getName());
		item.setData(field);
		if (field instanceof ObjectField) {
			Collection<Field> children = ((ObjectField) field).getFields();
			if (children != null) {
				for (Field child : children) {
					addItem(new TreeItem(item, SWT.NONE), child);
				}
			}
			item.setExpanded(true);
		}
	}

	@Override
	protected void okPressed() {
		selectedFields.clear();
		collectChecked(tree.getItems());
		super.okPressed();
	}

	private void collectChecked(TreeItem[] items) {
		for (TreeItem item : items) {
			if (item.getChecked()) {
				selectedFields.add((Field) item.getData());
			}
			collectChecked(item.getItems());
		}
	}

	/** The ticked fields in tree order; empty unless the dialog was confirmed. */
	public List<Field> getSelectedFields() {
		return selectedFields;
	}
}
