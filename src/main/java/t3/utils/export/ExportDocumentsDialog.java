/*
 * Collects where a collection's documents should be exported: a JSON file in one of the export
 * formats, a collection on one of the open connections with a policy for _ids that already exist
 * there, or the clipboard. Three radio buttons in one group pick the target, and updateEnablement
 * enables only the widgets belonging to that target. okPressed copies every widget's value into
 * the result fields and runs its own checks for the chosen target, then the caller's validator; it
 * closes the dialog only when neither reports an error. setExportCollectionMode has to be called
 * before the dialog is opened, because the title and the source label read the flag when the shell
 * is built.
 */
package t3.utils.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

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
import t3.utils.schemascanner.SchemaScanner;

/**
 * Asks where to export the documents of a collection: a JSON file in one of the export formats,
 * another collection on any open connection (with a policy for _ids that already exist there), or
 * the clipboard.
 */
public class ExportDocumentsDialog extends Dialog {
	private final Connection connection;
	/**
	 * Index 0 is the source connection, and the other open connections follow, so list indices
	 * match the entries of the connection combo.
	 */
	private final List<Connection> connections = new ArrayList<>();
	private final String database;
	private final String collection;
	private final Function<ExportDocumentsDialog, String> validator;
	/**
	 * Read only in configureShell and createDialogArea, so setting it changes the dialog only if
	 * done before open.
	 */
	private boolean exportCollectionMode = false;

	private Button btnFile;
	private Button btnCollection;
	private Button btnClipboard;
	private Text txtFilePath;
	private Button btnBrowse;
	private Combo comboFormat;
	private Combo comboTargetConn;
	private Combo comboTargetDb;
	private Text txtTargetColl;
	private Combo comboIdPolicy;
	/**
	 * Widgets switched on together while their radio button is selected; both arrays are filled at
	 * the end of createDialogArea.
	 */
	private Control[] fileControls;
	private Control[] collectionControls;

	private ExportContainer target = ExportContainer.FILE;
	private ExportFormat exportFormat = ExportFormat.JSON_MONGOEXPORT;
	private String targetFilePath;
	/**
	 * Starts as the source connection, so the getter is not null before OK.
	 */
	private Connection targetConnection;
	private String targetDatabase;
	private String targetCollection;
	/**
	 * Defaults to inserting under a new _id; its ordinal is the index in the policy combo.
	 */
	private DocumentInsertionMode duplicateIdPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID;

	/**
	 * @param connectionManager Its open connections are the targets offered for a collection.
	 * @param schemaScanner Not used: the JSON formats export whole documents.
	 * @param validator Checks the answers when OK is pressed: returns an error message to show (the
	 * 			dialog then stays open) or null to accept them. It can read the getters.
	 */
	public ExportDocumentsDialog(Shell parentShell, ConnectionManager connectionManager, SchemaScanner schemaScanner,
			Connection connection, String database, String collection, Function<ExportDocumentsDialog, String> validator) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.connection = connection;
		this.targetConnection = connection;
		this.connections.add(connection);
		// The source is skipped by identity, so it appears once, at index 0, even though it is
		// also an open connection.
		if (connectionManager != null)
			for (Connection c : connectionManager.getOpenConnections())
				if (c != connection)
					connections.add(c);
		this.database = database;
		this.collection = collection;
		this.validator = validator;
	}

	/**
	 * The whole collection is exported, rather than the result of a collection tab's query.
	 */
	public void setExportCollectionMode() {
		this.exportCollectionMode = true;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(exportCollectionMode ? "Export Collection" : "Export Documents");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		GridData gdContainer = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdContainer.widthHint = 520;
		container.setLayoutData(gdContainer);

		Label lblSource = new Label(container, SWT.WRAP);
		// Example: in collection mode, with database "shop", collection "orders" and connection
		// "local", this yields "Source: all documents of shop.orders @ local".
		lblSource.setText(String.format("Source: %s%s.%s @ %s", exportCollectionMode ? "all documents of " : "documents of ",
				database, collection, connectionName(connection)));
		lblSource.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		Group grpTarget = new Group(container, SWT.NONE);
		grpTarget.setText("Export to");
		grpTarget.setLayout(new GridLayout(3, false));
		grpTarget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		btnFile = new Button(grpTarget, SWT.RADIO);
		btnFile.setText("JSON file");
		// A radio spanning all three columns heads each target's rows; the three radios share
		// grpTarget as parent, which makes them mutually exclusive.
		btnFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		Label lblFile = new Label(grpTarget, SWT.NONE);
		lblFile.setText("File:");
		txtFilePath = new Text(grpTarget, SWT.BORDER);
		txtFilePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Suggests the collection name plus ".json" in the user's home folder, for example
		// orders.json for collection "orders".
		txtFilePath.setText(new File(System.getProperty("user.home"), collection + ".json").getPath());
		btnBrowse = new Button(grpTarget, SWT.PUSH);
		btnBrowse.setText("Browse...");
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
				dlg.setFilterExtensions(new String[] { "*.json", "*.*" });
				// With overwrite on, the save chooser asks for confirmation when the chosen file
				// already exists.
				dlg.setOverwrite(true);
				File current = new File(txtFilePath.getText().trim());
				// A bare file name has no parent, in which case the chooser keeps its own start
				// folder.
				if (current.getParentFile() != null)
					dlg.setFilterPath(current.getParentFile().getPath());
				dlg.setFileName(current.getName());
				String path = dlg.open();
				if (path != null)
					txtFilePath.setText(path);
			}
		});

		btnCollection = new Button(grpTarget, SWT.RADIO);
		btnCollection.setText("Another collection");
		btnCollection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		Label lblConn = new Label(grpTarget, SWT.NONE);
		lblConn.setText("Connection:");
		comboTargetConn = new Combo(grpTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTargetConn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (Connection c : connections)
			comboTargetConn.add(connectionName(c) + (c == connection ? " (source)" : ""));
		// Entry 0 is the source connection, matching index 0 of connections, so the target
		// defaults to the source.
		comboTargetConn.select(0);
		comboTargetConn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo index is used directly as the list index, which relies on both being
				// filled in the same order.
				fillDatabases(connections.get(comboTargetConn.getSelectionIndex()));
			}
		});

		Label lblDb = new Label(grpTarget, SWT.NONE);
		lblDb.setText("Database:");
		// Editable, unlike the other combos, so the name of a database that does not exist yet can
		// be typed in.
		comboTargetDb = new Combo(grpTarget, SWT.DROP_DOWN);
		comboTargetDb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The list is filled before the text is set. fill restores the combo's earlier text, which
		// is empty here, so the setText that follows supplies the source database as the default.
		fillDatabases(connection);
		comboTargetDb.setText(database);

		Label lblColl = new Label(grpTarget, SWT.NONE);
		lblColl.setText("Collection:");
		txtTargetColl = new Text(grpTarget, SWT.BORDER);
		txtTargetColl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label lblPolicy = new Label(grpTarget, SWT.NONE);
		lblPolicy.setText("Existing _id:");
		comboIdPolicy = new Combo(grpTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboIdPolicy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (DocumentInsertionMode mode : DocumentInsertionMode.values())
			comboIdPolicy.add(mode.getLabel());
		// Policy labels are added in values() order, so the ordinal selects the default and
		// okPressed maps the index back through values().
		comboIdPolicy.select(duplicateIdPolicy.ordinal());

		btnClipboard = new Button(grpTarget, SWT.RADIO);
		btnClipboard.setText("Clipboard");
		btnClipboard.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		Label lblFormat = new Label(container, SWT.NONE);
		lblFormat.setText("Format:");
		// Placed outside the group because it serves both the file and the clipboard targets.
		comboFormat = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (ExportFormat format : ExportFormat.values())
			comboFormat.add(format.getLabel());
		comboFormat.select(exportFormat.ordinal());

		fileControls = new Control[] { lblFile, txtFilePath, btnBrowse };
		collectionControls = new Control[] { lblConn, comboTargetConn, lblDb, comboTargetDb, lblColl, txtTargetColl, lblPolicy, comboIdPolicy };
		SelectionAdapter targetListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		};
		btnFile.addSelectionListener(targetListener);
		btnCollection.addSelectionListener(targetListener);
		btnClipboard.addSelectionListener(targetListener);
		// setSelection does not send a selection event, so updateEnablement is called directly to
		// disable the collection rows at start.
		btnFile.setSelection(true);
		updateEnablement();

		return area;
	}

	private void fillDatabases(Connection c) {
		// Delegates to the shared helper, which keeps the typed database name. It logs and ignores
		// a runtime failure while listing names, leaving the combo with the names read before the
		// failure.
		ImportDocumentsDialog.fill(comboTargetDb, c::getDatabaseNames);
	}

	private void updateEnablement() {
		for (Control c : fileControls)
			c.setEnabled(btnFile.getSelection());
		for (Control c : collectionControls)
			c.setEnabled(btnCollection.getSelection());
		// The format applies to a file and to the clipboard.
		comboFormat.setEnabled(!btnCollection.getSelection());
	}

	@Override
	protected void okPressed() {
		// The radio state decides the target; when neither file nor collection is selected, the
		// clipboard is assumed.
		if (btnFile.getSelection())
			target = ExportContainer.FILE;
		else if (btnCollection.getSelection())
			target = ExportContainer.COLLECTION;
		else
			target = ExportContainer.CLIPBOARD;
		// All fields are set even for an unused target and even when the checks then fail. The
		// validator can therefore read any getter, and the getters show the last attempt.
		exportFormat = ExportFormat.values()[comboFormat.getSelectionIndex()];
		targetFilePath = txtFilePath.getText().trim();
		// Falls back to index 0, the source connection, if the combo reports no selection (-1).
		targetConnection = connections.get(Math.max(comboTargetConn.getSelectionIndex(), 0));
		targetDatabase = comboTargetDb.getText().trim();
		targetCollection = txtTargetColl.getText().trim();
		duplicateIdPolicy = DocumentInsertionMode.values()[comboIdPolicy.getSelectionIndex()];

		String error = null;
		if (target == ExportContainer.FILE) {
			// Checks run in order: empty path, then a folder, then a missing parent folder.
			// Resolving the absolute file gives a relative name such as "out.json" the working
			// directory as parent, so only a missing folder fails the last check.
			File file = new File(targetFilePath);
			if (targetFilePath.isEmpty())
				error = "Please enter the target file.";
			else if (file.isDirectory())
				error = "The target file is a folder.";
			else if (file.getAbsoluteFile().getParentFile() == null || !file.getAbsoluteFile().getParentFile().isDirectory())
				error = "The folder of the target file does not exist.";
		} else if (target == ExportContainer.COLLECTION) {
			// Connection identity plus equal database and collection names means the documents
			// would be exported into their own collection.
			if (targetDatabase.isEmpty() || targetCollection.isEmpty())
				error = "Please enter the target database and collection.";
			else if (targetConnection == connection && targetDatabase.equals(database) && targetCollection.equals(collection))
				error = "The target collection is the source collection.";
		}
		// The caller's validator runs only when the built-in checks passed.
		if (error == null && validator != null)
			error = validator.apply(this);
		if (error != null) {
			// The title follows the shell text, so it reads "Export Collection" or "Export
			// Documents".
			MessageDialog.openError(getShell(), getShell().getText(), error);
			return;
		}
		super.okPressed();
	}

	/**
	 * Returns an empty string for a missing connection or connection info, so the labels never
	 * show "null".
	 */
	private static String connectionName(Connection connection) {
		if (connection == null || connection.getConnectionInfo() == null)
			return "";
		return connection.getConnectionInfo().getName();
	}

	public ExportContainer getTarget() {
		return target;
	}

	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	public String getTargetFilePath() {
		return targetFilePath;
	}

	/**
	 * Options of the chosen format. The JSON formats have none, so this is null.
	 */
	public Object getFormatOptions() {
		return null;
	}

	public Connection getTargetConnection() {
		return targetConnection;
	}

	public String getTargetDatabase() {
		return targetDatabase;
	}

	public String getTargetCollection() {
		return targetCollection;
	}

	public DocumentInsertionMode getDuplicateIdPolicy() {
		return duplicateIdPolicy;
	}
}
