/*
 * Collects where documents for one target collection should come from, plus the policy for _ids
 * that already exist in the target. The source can be a JSON file, clipboard text in a chosen
 * export format, or a collection on one of the open connections. Three radio buttons select the
 * source, and updateEnablement enables only that source's rows. The database and collection combos
 * of the collection source are refilled from the chosen connection through fill, which
 * ExportDocumentsDialog also uses. okPressed copies all widget values into fields and checks only
 * the chosen source, staying open on an error; the caller reads the getters after OK.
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * Asks where to import documents into one collection from: a JSON file (one document per line, or
 * an array), JSON text on the clipboard in one of the export formats, or another collection on any
 * open connection; and what to do with
 * documents whose _id already exists in the target.
 */
public class ImportDocumentsDialog extends Dialog {
	/**
	 * Compared in okPressed with the source connection's getCurrentServerShortString to tell
	 * whether source and target are on the same server.
	 */
	private final String targetConnectionInfo;
	private final String database;
	private final String collection;
	/**
	 * Every open connection, in the order the manager returns them; the indices match the entries
	 * of the connection combo.
	 */
	private final List<Connection> connections = new ArrayList<>();

	private Button btnFile;
	private Button btnClipboard;
	private Button btnCollection;
	private Text txtFilePath;
	private Combo comboFormat;
	private Combo comboIdPolicy;
	private Control[] fileControls;
	private Control[] clipboardControls;
	private Control[] collectionControls;
	private Combo comboSourceConn;
	private Combo comboSourceDb;
	private Combo comboSourceColl;

	private ExportContainer importSource = ExportContainer.FILE;
	private ExportFormat exportFormat = ExportFormat.JSON_MONGOEXPORT;
	private String sourceFilePath;
	/**
	 * Stays null when there are no open connections.
	 */
	private Connection sourceConnection;
	private String sourceDatabase;
	private String sourceCollection;
	private DocumentInsertionMode duplicateIdPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID;

	/**
	 * @param connectionManager Its open connections are the sources offered for a collection.
	 * @param targetConnectionInfo Short description of the target's server.
	 */
	public ImportDocumentsDialog(Shell parentShell, ConnectionManager connectionManager, String targetConnectionInfo,
			String database, String collection) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.targetConnectionInfo = targetConnectionInfo;
		this.database = database;
		this.collection = collection;
		if (connectionManager != null)
			connections.addAll(connectionManager.getOpenConnections());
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
		btnCollection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		// Without open connections, the collection source cannot be chosen.
		btnCollection.setEnabled(!connections.isEmpty());

		Label lblConn = new Label(grpSource, SWT.NONE);
		lblConn.setText("Connection:");
		comboSourceConn = new Combo(grpSource, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboSourceConn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// A connection without info is listed with an empty name, so the entries still line up
		// with connections by index.
		for (Connection c : connections)
			comboSourceConn.add(c.getConnectionInfo() == null ? "" : c.getConnectionInfo().getName());
		Label lblDb = new Label(grpSource, SWT.NONE);
		lblDb.setText("Database:");
		comboSourceDb = new Combo(grpSource, SWT.DROP_DOWN);
		comboSourceDb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label lblColl = new Label(grpSource, SWT.NONE);
		lblColl.setText("Collection:");
		comboSourceColl = new Combo(grpSource, SWT.DROP_DOWN);
		comboSourceColl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		comboSourceConn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Choosing another connection refreshes only the database names; the collection
				// names are refreshed when a database is picked from the list.
				fill(comboSourceDb, () -> selectedConnection().getDatabaseNames());
			}
		});
		comboSourceDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the combo's current text, so it lists the collections of the database just
				// picked.
				fill(comboSourceColl, () -> selectedConnection().getCollectionNames(comboSourceDb.getText(), false));
			}
		});
		// With open connections, the first is preselected, the target's database name is suggested
		// and its collections are listed. fill keeps the empty collection text, so no collection
		// is preselected.
		if (!connections.isEmpty()) {
			comboSourceConn.select(0);
			fill(comboSourceDb, () -> selectedConnection().getDatabaseNames());
			comboSourceDb.setText(database);
			fill(comboSourceColl, () -> selectedConnection().getCollectionNames(database, false));
		}

		// The policy sits outside the source group because it applies to every source.
		Label lblPolicy = new Label(container, SWT.NONE);
		lblPolicy.setText("Existing _id:");
		comboIdPolicy = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboIdPolicy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (DocumentInsertionMode mode : DocumentInsertionMode.values())
			comboIdPolicy.add(mode.getLabel());
		comboIdPolicy.select(duplicateIdPolicy.ordinal());

		fileControls = new Control[] { lblFile, txtFilePath, btnBrowse };
		clipboardControls = new Control[] { lblFormat, comboFormat };
		collectionControls = new Control[] { lblConn, comboSourceConn, lblDb, comboSourceDb, lblColl, comboSourceColl };
		SelectionAdapter sourceListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		};
		btnFile.addSelectionListener(sourceListener);
		btnClipboard.addSelectionListener(sourceListener);
		btnCollection.addSelectionListener(sourceListener);
		// setSelection does not send a selection event, so updateEnablement is called directly.
		btnFile.setSelection(true);
		updateEnablement();

		return area;
	}

	/**
	 * Falls back to the first connection when the combo reports no selection (-1). It needs at
	 * least one connection, and okPressed checks for that before calling it.
	 */
	private Connection selectedConnection() {
		return connections.get(Math.max(comboSourceConn.getSelectionIndex(), 0));
	}

	/**
	 * Refills a combo's list while keeping its text: the text is saved first and restored after
	 * removeAll, so a typed or preset name survives. A RuntimeException from the supplier is
	 * logged at debug level and leaves the list with whatever names were added before it.
	 * Package-visible and static, so ExportDocumentsDialog can use it for its target databases.
	 */
	static void fill(Combo combo, java.util.function.Supplier<List<String>> names) {
		String text = combo.getText();
		combo.removeAll();
		try {
			for (String name : names.get())
				combo.add(name);
		} catch (RuntimeException ex) {
			Logger.debug(ex, "Names not available");
		}
		combo.setText(text);
	}

	/**
	 * Each row group is enabled only while its radio is selected; the _id policy combo stays
	 * enabled for every source.
	 */
	private void updateEnablement() {
		for (Control c : fileControls)
			c.setEnabled(btnFile.getSelection());
		for (Control c : clipboardControls)
			c.setEnabled(btnClipboard.getSelection());
		for (Control c : collectionControls)
			c.setEnabled(btnCollection.getSelection());
	}

	@Override
	protected void okPressed() {
		// The radio state picks the source; when neither file nor clipboard is selected, the
		// collection is assumed.
		importSource = btnFile.getSelection() ? ExportContainer.FILE
				: btnClipboard.getSelection() ? ExportContainer.CLIPBOARD : ExportContainer.COLLECTION;
		sourceDatabase = comboSourceDb.getText().trim();
		sourceCollection = comboSourceColl.getText().trim();
		// Read from the combo only when connections exist; otherwise null.
		sourceConnection = connections.isEmpty() ? null : selectedConnection();
		// The format and file path are read whatever the source, so the getters hold the last
		// widget values.
		exportFormat = ExportFormat.values()[comboFormat.getSelectionIndex()];
		sourceFilePath = txtFilePath.getText().trim();
		duplicateIdPolicy = DocumentInsertionMode.values()[comboIdPolicy.getSelectionIndex()];
		// isFile fails for an empty path, a missing file and a folder; the empty path gets its own
		// message.
		if (importSource == ExportContainer.FILE && !new File(sourceFilePath).isFile()) {
			MessageDialog.openError(getShell(), "Import Documents",
					sourceFilePath.isEmpty() ? "Please choose the file to import." : "File not found: " + sourceFilePath);
			return;
		}
		if (importSource == ExportContainer.COLLECTION) {
			String error = null;
			// The source counts as the target only when database, collection and server string all
			// match. Example: source shop.orders on a connection whose short server string equals
			// targetConnectionInfo is refused for target shop.orders.
			if (sourceDatabase.isEmpty() || sourceCollection.isEmpty())
				error = "Please choose the source database and collection.";
			else if (sourceDatabase.equals(database) && sourceCollection.equals(collection)
					&& targetConnectionInfo.equals(sourceConnection.getCurrentServerShortString()))
				error = "The source collection is the target collection.";
			if (error != null) {
				MessageDialog.openError(getShell(), "Import Documents", error);
				return;
			}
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
		return sourceConnection;
	}

	public String getSourceDatabase() {
		return sourceDatabase;
	}

	public String getSourceCollection() {
		return sourceCollection;
	}
}
