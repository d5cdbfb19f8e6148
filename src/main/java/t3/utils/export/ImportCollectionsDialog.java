/*
 * Collects a set of JSON files to import into one database, the policy for documents whose _id
 * already exists, and whether each file's JSON is checked first. Files are gathered in a list
 * widget through a multi-select file chooser and a Remove button; nothing is read from them here.
 * okPressed refuses an empty list, and otherwise copies the paths, the policy and the check box
 * into fields that the caller reads through the getters after OK.
 */
package t3.utils.export;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;

/**
 * Asks for JSON files to import into a database, each into the collection named after the file;
 * what to do with documents whose _id already exists; and whether to check each file's JSON
 * before importing it.
 */
public class ImportCollectionsDialog extends Dialog {
	private final Connection connection;
	private final String database;

	/**
	 * Fully qualified because java.util.List is imported for the path list.
	 */
	private org.eclipse.swt.widgets.List lstFiles;
	private Combo comboInsertionMode;
	private Button btnVerifyJson;

	/**
	 * Stays empty until OK is accepted, so a cancelled dialog reports no files.
	 */
	private List<String> sourceFiles = new ArrayList<String>();
	private DocumentInsertionMode insertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID;
	/**
	 * Sets the check box's initial state in createDialogArea, and okPressed overwrites it with the
	 * box's final state.
	 */
	private boolean verifyJson = true;

	public ImportCollectionsDialog(Shell parentShell, Connection connection, String database) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.connection = connection;
		this.database = database;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Import Collections");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		GridData gdContainer = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdContainer.widthHint = 520;
		container.setLayoutData(gdContainer);

		String connName = (connection != null && connection.getConnectionInfo() != null) ? connection.getConnectionInfo().getName() : "";
		Label lblTarget = new Label(container, SWT.WRAP);
		lblTarget.setText(String.format("Target: %s @ %s", database, connName));
		lblTarget.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		Label lblFiles = new Label(container, SWT.WRAP);
		lblFiles.setText("JSON files; each is imported into the collection named after the file, without its extension:");
		lblFiles.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		lstFiles = new org.eclipse.swt.widgets.List(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Spanning two columns and two rows leaves the third column free, and the Add and Remove
		// buttons stack there beside the list.
		GridData gdList = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		gdList.heightHint = 200;
		lstFiles.setLayoutData(gdList);

		Button btnAdd = new Button(container, SWT.PUSH);
		btnAdd.setText("Add Files...");
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				dlg.setFilterExtensions(new String[] { "*.json", "*.*" });
				// Cancelling the chooser returns null, and nothing is added.
				if (dlg.open() == null)
					return;
				for (String name : dlg.getFileNames()) {
					// getFileNames returns bare names, so each is joined with the chooser's folder
					// to form a full path.
					String path = new File(dlg.getFilterPath(), name).getPath();
					// A path already in the list is skipped by exact string comparison, so adding
					// the same file twice keeps one entry.
					if (!Arrays.asList(lstFiles.getItems()).contains(path))
						lstFiles.add(path);
				}
			}
		});
		Button btnRemove = new Button(container, SWT.PUSH);
		btnRemove.setText("Remove");
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes every selected row at once; with nothing selected the index array is
				// empty and nothing changes.
				lstFiles.remove(lstFiles.getSelectionIndices());
			}
		});

		Label lblMode = new Label(container, SWT.NONE);
		lblMode.setText("Existing _id:");
		comboInsertionMode = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboInsertionMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (DocumentInsertionMode mode : DocumentInsertionMode.values())
			comboInsertionMode.add(mode.getLabel());
		// Labels are added in values() order, so the ordinal selects the default and okPressed
		// maps the index back through values().
		comboInsertionMode.select(insertionMode.ordinal());

		btnVerifyJson = new Button(container, SWT.CHECK);
		btnVerifyJson.setText("Verify JSON before importing (a file with an error is not imported)");
		btnVerifyJson.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnVerifyJson.setSelection(verifyJson);

		return area;
	}

	@Override
	protected void okPressed() {
		if (lstFiles.getItemCount() == 0) {
			MessageDialog.openError(getShell(), "Import Collections", "Please add at least one file.");
			return;
		}
		// Keeps the list order, which is the order the files were added; whether the files still
		// exist is not checked here.
		sourceFiles = new ArrayList<String>(Arrays.asList(lstFiles.getItems()));
		insertionMode = DocumentInsertionMode.values()[comboInsertionMode.getSelectionIndex()];
		verifyJson = btnVerifyJson.getSelection();
		super.okPressed();
	}

	/**
	 * Full paths of the chosen files.
	 */
	public List<String> getSourceFiles() {
		return sourceFiles;
	}

	public DocumentInsertionMode getInsertionMode() {
		return insertionMode;
	}

	public boolean isVerifyJsonSelected() {
		return verifyJson;
	}
}
