/*
 * Collects an export request for several collections of one database: a checked table of
 * collection names, a target folder and a JSON format, laid out in a three-column grid. The caller
 * opens the dialog and, after OK, reads getSelectedCollections, getTargetFolder and
 * getExportFormat. okPressed copies the widget state into those fields only after the selection
 * and the folder pass its checks. A cancelled dialog therefore leaves the target folder null, the
 * selection as the full list given to the constructor and the format at its default.
 */
package t3.utils.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;

/**
 * Asks which collections of a database to export, into which folder and in which format. Each
 * collection is written to a file of its own in that folder.
 */
public class ExportCollectionsDialog extends Dialog {
	private final Connection connection;
	private final String database;
	private final List<String> collections;

	private Table tblCollections;
	private Text txtFolder;
	private Combo comboFormat;

	/**
	 * Null until OK is accepted; okPressed assigns it only after isDirectory has returned true for
	 * it.
	 */
	private File targetFolder;
	/**
	 * Its ordinal doubles as the combo index, because createDialogArea adds the format labels in
	 * values() order.
	 */
	private ExportFormat exportFormat = ExportFormat.JSON_MONGOEXPORT;
	/**
	 * Starts as a copy of every offered collection, so it holds them all unless OK replaces it
	 * with the ticked ones.
	 */
	private List<String> selectedCollections;

	/**
	 * @param collections The collections offered, all selected at first.
	 */
	public ExportCollectionsDialog(Shell parentShell, Connection connection, String database, List<String> collections) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.connection = connection;
		this.database = database;
		this.collections = collections;
		this.selectedCollections = new ArrayList<String>(collections);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Export Collections");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		GridData gdContainer = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdContainer.widthHint = 520;
		container.setLayoutData(gdContainer);

		// Falls back to an empty name when the connection or its info is missing, so the label
		// reads "Source: db @ " rather than failing.
		String connName = (connection != null && connection.getConnectionInfo() != null) ? connection.getConnectionInfo().getName() : "";
		Label lblSource = new Label(container, SWT.WRAP);
		lblSource.setText(String.format("Source: %s @ %s", database, connName));
		lblSource.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		Label lblColls = new Label(container, SWT.NONE);
		lblColls.setText("Collections to export:");
		lblColls.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		tblCollections = new Table(container, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		// Spanning two columns and two rows leaves the third grid column beside the table free,
		// and the Select All and Select None buttons stack in it.
		GridData gdTable = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		gdTable.heightHint = 200;
		tblCollections.setLayoutData(gdTable);
		// Every collection starts checked, matching the constructor's initial selection, so OK
		// without changes exports them all.
		for (String coll : collections) {
			TableItem item = new TableItem(tblCollections, SWT.NONE);
			item.setText(coll);
			item.setChecked(true);
		}

		Button btnAll = new Button(container, SWT.PUSH);
		btnAll.setText("Select All");
		btnAll.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btnAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(true);
			}
		});
		Button btnNone = new Button(container, SWT.PUSH);
		btnNone.setText("Select None");
		btnNone.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btnNone.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(false);
			}
		});

		Label lblFolder = new Label(container, SWT.NONE);
		lblFolder.setText("Folder:");
		// Defaults to the user's home folder, which okPressed still checks with isDirectory.
		txtFolder = new Text(container, SWT.BORDER);
		txtFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtFolder.setText(System.getProperty("user.home"));
		Button btnBrowse = new Button(container, SWT.PUSH);
		btnBrowse.setText("Browse...");
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(getShell());
				// Opens the chooser at whatever folder is typed; a cancelled chooser returns null
				// and leaves the text as it was.
				dlg.setFilterPath(txtFolder.getText().trim());
				String path = dlg.open();
				if (path != null)
					txtFolder.setText(path);
			}
		});

		Label lblFormat = new Label(container, SWT.NONE);
		lblFormat.setText("Format:");
		comboFormat = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (ExportFormat format : ExportFormat.values())
			comboFormat.add(format.getLabel());
		// Preselects the default format, which works because the labels were added in values()
		// order, so index equals ordinal.
		comboFormat.select(exportFormat.ordinal());

		Label lblInfo = new Label(container, SWT.WRAP);
		lblInfo.setText("Each collection is written to <collection name>.json in the folder.");
		lblInfo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		return area;
	}

	/**
	 * Only changes the check marks; selectedCollections is rebuilt from them in okPressed.
	 */
	private void setAllChecked(boolean checked) {
		for (TableItem item : tblCollections.getItems())
			item.setChecked(checked);
	}

	@Override
	protected void okPressed() {
		// Reading the items in table order keeps the result in the order the collections were
		// offered.
		List<String> selected = new ArrayList<String>();
		for (TableItem item : tblCollections.getItems())
			if (item.getChecked())
				selected.add(item.getText());
		File folder = new File(txtFolder.getText().trim());
		String error = null;
		// A missing selection is reported before the folder, so only one message shows at a time.
		// On an error the method returns without calling super.okPressed, and the dialog stays
		// open with the inputs intact.
		if (selected.isEmpty())
			error = "Please select at least one collection.";
		else if (txtFolder.getText().trim().isEmpty() || !folder.isDirectory())
			error = "Please choose an existing folder.";
		if (error != null) {
			MessageDialog.openError(getShell(), "Export Collections", error);
			return;
		}
		selectedCollections = selected;
		targetFolder = folder;
		// The read-only combo keeps the selection made in createDialogArea, and its index maps
		// back through values() to the format.
		exportFormat = ExportFormat.values()[comboFormat.getSelectionIndex()];
		super.okPressed();
	}

	public File getTargetFolder() {
		return targetFolder;
	}

	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	/**
	 * The collections ticked, in the order they were offered.
	 */
	public List<String> getSelectedCollections() {
		return selectedCollections;
	}
}
