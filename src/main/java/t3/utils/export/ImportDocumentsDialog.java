package t3.utils.export;

import java.io.File;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * Asks where to import documents into one collection from: a JSON file (one document per line, or
 * an array), or JSON text on the clipboard in one of the export formats; and what to do with
 * documents whose _id already exists in the target.
 */
public class ImportDocumentsDialog extends Dialog {
	private final String targetConnectionInfo;
	private final String database;
	private final String collection;

	private Button btnFile;
	private Button btnClipboard;
	private Button btnCollection;
	private Text txtFilePath;
	private Combo comboFormat;
	private Combo comboIdPolicy;
	private Control[] fileControls;
	private Control[] clipboardControls;

	private ExportContainer importSource = ExportContainer.FILE;
	private ExportFormat exportFormat = ExportFormat.JSON_MONGOEXPORT;
	private String sourceFilePath;
	private DocumentInsertionMode duplicateIdPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID;

	/**
	 * @param connectionManager Not used yet: importing from another collection needs the list of
	 * 			open connections, which it does not give yet.
	 * @param targetConnectionInfo Short description of the target's server.
	 */
	public ImportDocumentsDialog(Shell parentShell, ConnectionManager connectionManager, String targetConnectionInfo,
			String database, String collection) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.targetConnectionInfo = targetConnectionInfo;
		this.database = database;
		this.collection = collection;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Import Documents");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		GridData gdContainer = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdContainer.widthHint = 520;
		container.setLayoutData(gdContainer);

		Label lblTarget = new Label(container, SWT.WRAP);
		lblTarget.setText(String.format("Target: %s.%s @ %s", database, collection, targetConnectionInfo));
		lblTarget.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		Group grpSource = new Group(container, SWT.NONE);
		grpSource.setText("Import from");
		grpSource.setLayout(new GridLayout(3, false));
		grpSource.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		btnFile = new Button(grpSource, SWT.RADIO);
		btnFile.setText("JSON file (one document per line, or an array of documents)");
		btnFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		Label lblFile = new Label(grpSource, SWT.NONE);
		lblFile.setText("File:");
		txtFilePath = new Text(grpSource, SWT.BORDER);
		txtFilePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button btnBrowse = new Button(grpSource, SWT.PUSH);
		btnBrowse.setText("Browse...");
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
				dlg.setFilterExtensions(new String[] { "*.json", "*.*" });
				String path = dlg.open();
				if (path != null)
					txtFilePath.setText(path);
			}
		});

		btnClipboard = new Button(grpSource, SWT.RADIO);
		btnClipboard.setText("Clipboard");
		btnClipboard.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		Label lblFormat = new Label(grpSource, SWT.NONE);
		lblFormat.setText("Format:");
		comboFormat = new Combo(grpSource, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (ExportFormat format : ExportFormat.values())
			comboFormat.add(format.getLabel());
		comboFormat.select(exportFormat.ordinal());

		btnCollection = new Button(grpSource, SWT.RADIO);
		btnCollection.setText("Another collection");
		btnCollection.setToolTipText("Not available yet");
		btnCollection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnCollection.setEnabled(false);

		Label lblPolicy = new Label(container, SWT.NONE);
		lblPolicy.setText("Existing _id:");
		comboIdPolicy = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboIdPolicy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (DocumentInsertionMode mode : DocumentInsertionMode.values())
			comboIdPolicy.add(mode.getLabel());
		comboIdPolicy.select(duplicateIdPolicy.ordinal());

		fileControls = new Control[] { lblFile, txtFilePath, btnBrowse };
		clipboardControls = new Control[] { lblFormat, comboFormat };
		SelectionAdapter sourceListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		};
		btnFile.addSelectionListener(sourceListener);
		btnClipboard.addSelectionListener(sourceListener);
		btnFile.setSelection(true);
		updateEnablement();

		return area;
	}

	private void updateEnablement() {
		for (Control c : fileControls)
			c.setEnabled(btnFile.getSelection());
		for (Control c : clipboardControls)
			c.setEnabled(btnClipboard.getSelection());
	}

	@Override
	protected void okPressed() {
		importSource = btnFile.getSelection() ? ExportContainer.FILE : ExportContainer.CLIPBOARD;
		exportFormat = ExportFormat.values()[comboFormat.getSelectionIndex()];
		sourceFilePath = txtFilePath.getText().trim();
		duplicateIdPolicy = DocumentInsertionMode.values()[comboIdPolicy.getSelectionIndex()];
		if (importSource == ExportContainer.FILE && !new File(sourceFilePath).isFile()) {
			MessageDialog.openError(getShell(), "Import Documents",
					sourceFilePath.isEmpty() ? "Please choose the file to import." : "File not found: " + sourceFilePath);
			return;
		}
		super.okPressed();
	}

	public ExportContainer getImportSource() {
		return importSource;
	}

	public DocumentInsertionMode getDuplicateIdPolicy() {
		return duplicateIdPolicy;
	}

	/**
	 * The format of the clipboard text.
	 */
	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	public String getSourceFilePath() {
		return sourceFilePath;
	}

	public Connection getSourceConnection() {
		throw new UnsupportedOperationException("import from a collection: not yet available");
	}

	public String getSourceDatabase() {
		throw new UnsupportedOperationException("import from a collection: not yet available");
	}

	public String getSourceCollection() {
		throw new UnsupportedOperationException("import from a collection: not yet available");
	}
}
