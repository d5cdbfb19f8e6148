package t3.dataman.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.gridfsview.GridFsOperations;
import t3.dataman.gui.indexmanager.IndexInfo;
import t3.dataman.gui.indexmanager.IndexOperations;
import t3.dataman.gui.megashell.MegaShell;
import t3.utils.DBValueConverter;
import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerDialog;
import t3.utils.connman.RecentConnection;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.UserManagementController_2_4;
import t3.utils.userrolemanagement.UserManagementController_2_6;

/**
 * The data layer behind the main window. It owns the connection manager and the connection tree's
 * content (a list of ConnectionNodes), connects off the UI thread, and hands out the shared
 * data-layer objects.
 */
public class MongoDatabaseController implements DatabaseController {

	private final AppWindow window;
	private final Display display;
	private final ConnectionManager connectionManager;
	/** The input of the connection tree; changed on the UI thread only. */
	private final List<ConnectionNode> connectionNodes = new ArrayList<>();
	/** Connects started and not yet finished; the busy cursor shows while this is above zero. */
	private int pendingConnects = 0;
	/** Connections being opened, so a second request for one of them is ignored. */
	private final Set<ConnectionInfo> connecting = new HashSet<>();

	private DocsViewController docsViewController;
	private SchemaScanner schemaScanner;
	private final CellEditorProvider cellEditorProvider = new CellEditorProvider();
	private final UserManagementController userManagement_2_6 = new UserManagementController_2_6();
	private final UserManagementController userManagement_2_4 = new UserManagementController_2_4();

	public MongoDatabaseController(AppWindow window) {
		this.window = window;
		this.display = window.getShell().getDisplay();
		this.connectionManager = new ConnectionManager();
		window.setConnectionTreeContent(connectionNodes);
	}

	// ------------------------------------------------------------------ connections

	@Override
	public void connect() {
		ConnectionManagerDialog dlg = new ConnectionManagerDialog(window.getShell(), connectionManager);
		boolean ok = dlg.open() == Window.OK;
		// The manager may have renamed or deleted connections that the recent list shows.
		window.refreshWelcomePage();
		if (ok && dlg.getSelectedConnection() != null) {
			connect(dlg.getSelectedConnection());
		}
	}

	@Override
	public void quickConnect() {
		InputDialog dlg = new InputDialog(window.getShell(), "Quick Connect",
				"Connection string (the connection is not saved):", "mongodb://localhost:27017",
				ConnectionInfo::validateConnectionString);
		if (dlg.open() != Window.OK) {
			return;
		}
		String connectionString = dlg.getValue().trim();
		connect(new ConnectionInfo(UUID.randomUUID(), ConnectionInfo.hostsOf(connectionString), connectionString));
	}

	@Override
	public void directConnect(UUID connectionId) {
		ConnectionInfo info = connectionManager.findConnectionInfo(connectionId);
		if (info == null) {
			MessageDialog.openError(window.getShell(), "Connect", "This connection is no longer available.");
			return;
		}
		connect(info);
	}

	/**
	 * Opens the connection on a background thread. On success the connection is recorded as
	 * recent and shown, expanded and selected, in the tree; on failure an error dialog names the
	 * address and the cause, and the tree is left as it is. A connection that is already open is
	 * only selected.
	 */
	void connect(ConnectionInfo info) {
		for (ConnectionNode node : connectionNodes) {
			if (node.getConnection().getConnectionInfo().equals(info)) {
				window.showAndSelectConnection(node);
				return;
			}
		}
		if (!connecting.add(info)) {
			return;
		}
		Logger.info("Connecting to {}", info.toDumpString());
		connectStarted();
		Thread thread = new Thread(() -> {
			Connection connection = null;
			RuntimeException failure = null;
			try {
				connection = connectionManager.openConnection(info);
			} catch (RuntimeException e) {
				failure = e;
			}
			final Connection opened = connection;
			final RuntimeException error = failure;
			if (!asyncExec(() -> connectFinished(info, opened, error)) && opened != null) {
				connectionManager.closeConnection(opened);
			}
		}, "Connect:" + info.toShortString());
		thread.setDaemon(true);
		thread.start();
	}

	private void connectStarted() {
		pendingConnects++;
		Shell shell = window.getShell();
		if (!shell.isDisposed()) {
			shell.setCursor(display.getSystemCursor(SWT.CURSOR_APPSTARTING));
		}
	}

	private void connectFinished(ConnectionInfo info, Connection connection, RuntimeException failure) {
		pendingConnects--;
		connecting.remove(info);
		Shell shell = window.getShell();
		if (shell.isDisposed()) {
			if (connection != null) {
				connectionManager.closeConnection(connection);
			}
			return;
		}
		if (pendingConnects == 0) {
			shell.setCursor(null);
		}
		if (failure != null) {
			Logger.error(failure, "Could not connect to " + info.toShortString());
			String cause = failure.getMessage() != null ? failure.getMessage() : failure.toString();
			MessageDialog.openError(shell, "Connection Failed",
					"Could not connect to " + info.toShortString() + ".\n\n" + cause);
			return;
		}
		connectionManager.addRecentConnection(info);
		ConnectionNode node = new ConnectionNode(connection);
		connectionNodes.add(node);
		window.updateConnectionTree();
		window.showAndSelectConnection(node);
		window.refreshWelcomePage();
	}

	/**
	 * Posts the task to the UI thread; false when the display is already gone.
	 */
	private boolean asyncExec(Runnable task) {
		if (display.isDisposed()) {
			return false;
		}
		try {
			display.asyncExec(task);
			return true;
		} catch (org.eclipse.swt.SWTException e) {
			return false;
		}
	}

	private ConnectionNode findNode(Connection connection) {
		for (ConnectionNode node : connectionNodes) {
			if (node.getConnection() == connection) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Closes the connection's tabs, removes its node and closes the client.
	 */
	@Override
	public void closeConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		window.closeTabs(connection);
		ConnectionNode node = findNode(connection);
		if (node != null) {
			connectionNodes.remove(node);
		}
		window.updateConnectionTree();
		Thread thread = new Thread(() -> connectionManager.closeConnection(connection), "Disconnect");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads the connection's databases again, with the collections and indexes read before. The
	 * second argument (the node the request came from, or a database name) needs no special
	 * treatment, because the whole connection is read. May be called from any thread.
	 */
	@Override
	public void refreshConnection(Connection connection, Object object) {
		if (Display.getCurrent() == null) {
			asyncExec(() -> refreshConnection(connection, object));
			return;
		}
		ConnectionNode node = findNode(connection);
		if (node == null || window.getShell().isDisposed()) {
			return;
		}
		window.getOpenConnectionsTree().refreshConnectionNode(node, errMsg -> {
			if (!window.getShell().isDisposed()) {
				MessageDialog.openError(window.getShell(), "Refresh Failed", "Could not read the databases of "
						+ connection.getCurrentServerShortString() + ".\n\n" + errMsg);
			}
		});
	}

	@Override
	public void clearRecentConnections() {
		connectionManager.clearRecentConnections();
	}

	@Override
	public Collection<RecentConnection> getRecentConnections() {
		return connectionManager.getRecentConnections();
	}

	// ------------------------------------------------------------------ CollectionViewerApp

	@Override
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	@Override
	public synchronized DocsViewController getDocsViewController() {
		if (docsViewController == null) {
			docsViewController = new DocsViewController(display);
		}
		return docsViewController;
	}

	@Override
	public DBValueConverter createDBValueConverter() {
		return new DBValueConverter();
	}

	@Override
	public synchronized SchemaScanner getSchemaScanner() {
		if (schemaScanner == null) {
			schemaScanner = new SchemaScanner();
		}
		return schemaScanner;
	}

	@Override
	public CellEditorProvider getCellEditorProvider() {
		return cellEditorProvider;
	}

	@Override
	public Comparator<Object> createColComparator() {
		// Column keys: _id first, the others by name.
		return (a, b) -> a.equals(b) ? 0 : "_id".equals(a) ? -1 : "_id".equals(b) ? 1
				: a.toString().compareToIgnoreCase(b.toString());
	}

	@Override
	public void cancelTask(BackgroundOperation operation) {
		// The operation is marked cancelled already, which the job checks; this also closes the
		// cursor it may be waiting on.
		t3.utils.export.ImportExportJobs.cancel(operation);
	}

	/** The operations pane's controller, for the export started from a collection tab. */
	public t3.utils.backgroundoperationui.BackgroundOperationController getBackgroundOperationController() {
		return window.backgroundOperationController;
	}

	/** Opens the referenced document in a collection tab, as CollectionTab's own references do. */
	public void openReference(Connection connection, Object id, String database, String collection) {
		window.openReference(connection, id, database, collection);
	}

	@Override
	public void resetTimezone() {
		// The value converters read the date setting for every date they format, so no zone is
		// cached here: the tabs refreshed next already show the zone now chosen.
		Logger.info("Dates are now shown in {0}.",
				AppProperties.INSTANCE.isShowDatesInLocalTimeZone() ? java.util.TimeZone.getDefault().getID() : "UTC");
	}

	@Override
	public SearchPane createSearchPane(Composite sashForm, SearchPane.Owner callback) {
		return new QueryBuilderPane(sashForm, callback, window);
	}

	@Override
	public Triple<Object, String, String> getDbRef(Field refField) {
		if (!(refField.getValue() instanceof com.mongodb.DBRef))
			throw new IllegalArgumentException("Not a DBRef: " + refField.getPathName());
		com.mongodb.DBRef ref = (com.mongodb.DBRef) refField.getValue();
		return new Triple<>(ref.getId(), ref.getDatabaseName(), ref.getCollectionName());
	}

	// ------------------------------------------------------------------ databases and collections

	@Override
	public void clearCollections(List<CollectionNode> collections) {
		new DatabaseOperations(window).clearCollections(collections);
	}

	@Override
	public void dropCollections(List<CollectionNode> collections) {
		new DatabaseOperations(window).dropCollections(collections);
	}

	@Override
	public void renameCollection(CollectionNode collectionNode) {
		new DatabaseOperations(window).renameCollection(collectionNode);
	}

	@Override
	public void addCollection(DatabaseNode dbn) {
		new DatabaseOperations(window).addCollection(dbn);
	}

	@Override
	public void addGridFSBucket(DatabaseNode dbn) {
		new DatabaseOperations(window).addGridFSBucket(dbn);
	}

	@Override
	public void addDatabase(ConnectionNode cn) {
		new DatabaseOperations(window).addDatabase(cn);
	}

	@Override
	public void dropDatabases(List<DatabaseNode> databases) {
		new DatabaseOperations(window).dropDatabases(databases);
	}

	// ------------------------------------------------------------------ indexes

	@Override
	public void dropIndices(List<IndexNode> indices) {
		new IndexOperations(window, this).dropIndices(indices);
	}

	/**
	 * The caller (IndexTab) passes "is modify" and the name of the index to drop first as the
	 * 5th and 6th arguments, whatever the interface calls them.
	 */
	@Override
	public void createIndex(Connection connection, String db, String collection, IndexInfo indexInfo,
			boolean isModify, String originalIndexName, Function<String, ?> completeTask, Function<String, ?> completeTaskWithError) {
		new IndexOperations(window, this).createIndex(connection, db, collection, indexInfo, isModify, originalIndexName,
				completeTask, completeTaskWithError);
	}

	@Override
	public Tuple<String, String> getIndexJson(IndexInfo indexInfo) {
		return IndexOperations.getIndexJson(indexInfo);
	}

	@Override
	public void getIndexInfo(Connection connection, String database, String collection, String indexName,
			Function<IndexInfo, ?> indexInfoUpdateFunc) {
		new IndexOperations(window, this).getIndexInfo(connection, database, collection, indexName, indexInfoUpdateFunc);
	}

	@Override
	public Document validateJson(String json) throws JsonParseException {
		return IndexOperations.validateJson(json);
	}

	// ------------------------------------------------------------------ shell, users

	@Override
	public MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell parent) {
		return new MegaShellContentAssistProcessor(parent);
	}

	@Override
	public UserManagementController getUserManagementController_2_6() {
		return userManagement_2_6;
	}

	@Override
	public UserManagementController getUserManagementController_2_4() {
		return userManagement_2_4;
	}

	// ------------------------------------------------------------------ GridFS
	// The view passes the bucket as "collection" and, to retrieveFilesBy*, the criteria text as
	// "bucketName", the skip (-1 for the last page) as "searchType" (retrieveFilesBySize:
	// "compareVal") and the limit as "fileCount"; retrieveFilesBySize's "sizeSmaller" is true for
	// larger; addFiles' "doRecursive" means: store the absolute path as the name. A criterion
	// that cannot be used gives a null query, and retrieve then returns false.

	@Override
	public boolean retrieveFilesByName(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip, int limit,
			GridFsField sortField, int sortDir) {
		return new GridFsOperations(window).retrieve(connection, database, collection, callbacks, GridFsOperations.nameQuery(criteria), skip, limit, sortField, sortDir);
	}

	@Override
	public boolean retrieveFilesById(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip, int limit,
			GridFsField sortField, int sortDir) {
		return new GridFsOperations(window).retrieve(connection, database, collection, callbacks, GridFsOperations.idQuery(criteria), skip, limit, sortField, sortDir);
	}

	@Override
	public boolean retrieveFilesByDate(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, boolean uploadedAfter, int skip, int limit,
			GridFsField sortField, int sortDir) {
		return new GridFsOperations(window).retrieve(connection, database, collection, callbacks, GridFsOperations.dateQuery(criteria, uploadedAfter), skip, limit, sortField, sortDir);
	}

	@Override
	public boolean retrieveFilesBySize(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, boolean sizeLarger, int skip,
			int limit, GridFsField sortField, int sortDir) {
		return new GridFsOperations(window).retrieve(connection, database, collection, callbacks, GridFsOperations.sizeQuery(criteria, sizeLarger), skip, limit, sortField, sortDir);
	}

	@Override
	public boolean retrieveFilesByType(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip, int limit,
			GridFsField sortField, int sortDir) {
		return new GridFsOperations(window).retrieve(connection, database, collection, callbacks, GridFsOperations.typeQuery(criteria), skip, limit, sortField, sortDir);
	}

	@Override
	public boolean retrieveFilesByMD5(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip, int limit,
			GridFsField sortField, int sortDir) {
		return new GridFsOperations(window).retrieve(connection, database, collection, callbacks, GridFsOperations.md5Query(criteria), skip, limit, sortField, sortDir);
	}

	@Override
	public void writeOutFiles(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, List<GridFsFile> selectedFiles, String exportDir) {
		new GridFsOperations(window).writeOutFiles(connection, database, collection, callbacks, selectedFiles, exportDir);
	}

	@Override
	public void removeFiles(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, List<GridFsFile> selectedFiles) {
		new GridFsOperations(window).removeFiles(connection, database, collection, callbacks, selectedFiles);
	}

	@Override
	public void addFiles(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, List<File> files, boolean doRecursive, boolean isOverwrite) {
		new GridFsOperations(window).addFiles(connection, database, collection, callbacks, files, doRecursive, isOverwrite);
	}

	@Override
	public void openFile(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile) {
		new GridFsOperations(window).openFile(connection, database, collection, callbacks, selectedFile);
	}

	@Override
	public void renameFile(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String fileName) {
		new GridFsOperations(window).renameFile(connection, database, collection, callbacks, selectedFile, fileName);
	}

	@Override
	public void changeContentType(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String cType) {
		new GridFsOperations(window).changeContentType(connection, database, collection, callbacks, selectedFile, cType);
	}

	@Override
	public void cancelGridFSOperation(GridFsViewControllerCallbacks callbacks) {
		GridFsOperations.cancel(callbacks);
	}

	@Override
	public boolean updateMetaData(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String metaDataText) {
		return new GridFsOperations(window).updateMetaData(connection, database, collection, callbacks, selectedFile, metaDataText);
	}
}
