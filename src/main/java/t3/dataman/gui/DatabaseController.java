/*
 * Declares what the main window's controller offers on top of the collection viewer contract. It
 * covers opening and closing connections; managing databases, collections and indexes; browsing
 * and editing GridFS files; user management; and the recent connection list. It also creates the
 * pieces a collection tab needs, such as the search pane and the schema scanner. Index creation,
 * index lookup and GridFS work report back through passed-in functions or
 * GridFsViewControllerCallbacks rather than through return values.
 */
package t3.dataman.gui;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.indexmanager.IndexInfo;
import t3.dataman.gui.megashell.MegaShell;
import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.RecentConnection;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.userrolemanagement.UserManagementController;

public interface DatabaseController extends CollectionViewerApp {
	
	public void connect();

	public void quickConnect();

	public void directConnect(UUID connectionId);

	public void closeConnection(t3.utils.connman.Connection connection);

	public void refreshConnection(Connection connection, Object object);

	public void resetTimezone();

	/**
	 * The bulk operations take lists so several selected tree nodes can be handled in one call.
	 */
	public void clearCollections(List<CollectionNode> collections);

	public void dropCollections(List<CollectionNode> collections);

	public void renameCollection(CollectionNode collectionNode);

	void addCollection(DatabaseNode dbn);
	
	public void addGridFSBucket(DatabaseNode dbn);
	
	public void addDatabase(ConnectionNode cn);

	public void dropDatabases(List<DatabaseNode> databases);

	public void dropIndices(List<IndexNode> indices);

	/**
	 * Collection tabs call this with their SashForm and themselves, so the returned pane becomes a
	 * child of the split and calls back into that tab as its owner.
	 */
	public SearchPane createSearchPane(Composite sashForm, SearchPane.Owner callback);

	public MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell parent);

	public SchemaScanner getSchemaScanner();

	/**
	 * Returns nothing; results come back through completeTask or completeTaskWithError, each given
	 * a String. uiTaskName and isGridFS are passed along with the index definition.
	 */
	public void createIndex(Connection connection, String db, String collection, IndexInfo indexInfo, 
			boolean isGridFS, String uiTaskName, Function<String, ?> completeTask, Function<String, ?> completeTaskWithError);

	public Tuple<String, String> getIndexJson(IndexInfo indexInfo);

	/**
	 * Returns nothing; the IndexInfo that is found is handed to indexInfoUpdateFunc.
	 */
	public void getIndexInfo(Connection connection, String database, String collection,
			String indexName, Function<IndexInfo, ?> indexInfoUpdateFunc);

	/**
	 * Parses JSON text into a Document and throws JsonParseException when the text does not parse.
	 */
	public Document validateJson(String json) throws JsonParseException;

	public UserManagementController getUserManagementController_2_6();

	public UserManagementController getUserManagementController_2_4();

	/**
	 * CollectionTab.followReference reads the result as id, database and collection, and treats a
	 * null or blank database as the current one.
	 */
	public Triple<Object, String, String> getDbRef(Field refField);

	/**
	 * Each retrieveFilesBy method takes criteria to match, skip and limit for paging, and a sort
	 * field with an int direction, passes its results to the callbacks, and returns a boolean.
	 */
	public boolean retrieveFilesByName(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip,
			int limit, GridFsField sortField, int sortDir);

	public boolean retrieveFilesById(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip,
			int limit, GridFsField sortField, int sortDir);

	/**
	 * uploadedAfter selects which side of the given date matches.
	 */
	public boolean retrieveFilesByDate(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, boolean uploadedAfter, int skip,
			int limit, GridFsField sortField, int sortDir);

	/**
	 * sizeLarger selects whether larger or smaller files match.
	 */
	public boolean retrieveFilesBySize(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, boolean sizeLarger,
			int skip, int limit, GridFsField sortField, int sortDir);

	public boolean retrieveFilesByType(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip,
			int limit, GridFsField sortField, int sortDir);

	public boolean retrieveFilesByMD5(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, String criteria, int skip,
			int limit, GridFsField sortField, int sortDir);

	/**
	 * Writes the selected files into exportDir.
	 */
	public void writeOutFiles(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, List<GridFsFile> selectedFiles, String exportDir);

	public void removeFiles(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, List<GridFsFile> selectedFiles);

	/**
	 * doRecursive and isOverwrite are passed along with the file list to control directory
	 * recursion and replacing existing files.
	 */
	public void addFiles(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, List<File> files, boolean doRecursive,
			boolean isOverwrite);

	public void openFile(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile);

	public void renameFile(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String fileName);

	public void changeContentType(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String cType);

	public void cancelGridFSOperation(GridFsViewControllerCallbacks callbacks);

	/**
	 * Unlike the other GridFS edits, this returns a boolean and takes the metadata as raw text.
	 */
	public boolean updateMetaData(Connection connection, String database, String collection,
			GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile,
			String metaDataText);

	/**
	 * Clearing and listing recent connections form a pair over the same stored list.
	 */
	public void clearRecentConnections();

	public Collection<RecentConnection> getRecentConnections();
}
