package t3.dataman.gui;

import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.statsview.ExplainTab;
import t3.dataman.gui.statsview.IndexPropertiesTab;
import t3.dataman.gui.statsview.ServerBuildInfoTab;
import t3.dataman.gui.statsview.ServerStatusTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportCollectionsDialog;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportDocumentsDialog;
import t3.utils.export.ExportFormat;
import t3.utils.export.ImportCollectionsDialog;
import t3.utils.export.ImportDocumentsDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;

/**
 * Main window logic that opens stats, collection, GridFS and explain tabs from the connection tree
 * selection, and starts import and export jobs as background operations shown in the task bar.
 */
public class AppWindow implements NotificationHost {
  public DatabaseController controller;
  public BackgroundOperationController backgroundOperationController;
  private CTabFolder tabFolder;
  private OpenConnectionsTree openConnectionsTree = null;

  /**
   * Chooses how updateTooltip formats a tab's tooltip from the database and collection names
   * passed with it.
   */
  private enum TooltipStyles {
    Collection,
    GridFS,
    Index
  }

  /**
   * Opens a task monitor for the database of the first selected tree item. Returns null when
   * nothing is selected or the item is neither a database nor a collection, so a bare connection
   * node opens nothing.
   */
  StatsTab showCurrentOps() {
    TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
    if (sel == null || sel.length == 0) {
      return null;
    }

    Object selData = sel[0].getData();
    DatabaseNode databaseNode;
    if (selData instanceof DatabaseNode) {
      databaseNode = (DatabaseNode) selData;
    } else if (selData instanceof CollectionNode) {
      databaseNode = ((CollectionNode) selData).getParent();
    } else {
      return null;
    }

    Connection connection = databaseNode.getParent().getConnection();
    // The welcome tab is closed before each new tab is added. allTabsClosed brings it back once
    // the folder is empty.
    closeWelcomeTab();
    StatsTab tab = new TaskMonitorTab(tabFolder, this, connection);
    createStatsTab("Task Monitor: " + databaseNode.getName(), tab);
    // The database is set after the tab is created and before refresh, so the first load already
    // queries the right database.
    tab.setDatabase(databaseNode.getName());
    tab.refresh();

    return tab;
  }

  /**
   * Accepts a connection, database or collection node and walks up to its connection. Server info
   * does not depend on the selected database.
   */
  StatsTab showServerBuildInfo() {
    TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
    if (sel == null || sel.length == 0) {
      return null;
    }

    Object selData = sel[0].getData();
    Connection connection;
    if (selData instanceof ConnectionNode) {
      connection = ((ConnectionNode) selData).getConnection();
    } else if (selData instanceof DatabaseNode) {
      connection = ((DatabaseNode) selData).getParent().getConnection();
    } else if (selData instanceof CollectionNode) {
      connection = ((CollectionNode) selData).getParent().getParent().getConnection();
    } else {
      return null;
    }

    closeWelcomeTab();
    StatsTab tab = new ServerBuildInfoTab(tabFolder, this, connection);
    createStatsTab("Server Info", tab);
    // Always queried through "admin", whichever database or collection was selected.
    tab.setDatabase("admin");
    tab.refresh();

    return tab;
  }

  /**
   * Uses the same selection rules as showServerBuildInfo. Status is read through "admin".
   */
  StatsTab showServerStatus() {
    TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
    if (sel == null || sel.length == 0) {
      return null;
    }

    Object selData = sel[0].getData();
    Connection connection;
    if (selData instanceof ConnectionNode) {
      connection = ((ConnectionNode) selData).getConnection();
    } else if (selData instanceof DatabaseNode) {
      connection = ((DatabaseNode) selData).getParent().getConnection();
    } else if (selData instanceof CollectionNode) {
      connection = ((CollectionNode) selData).getParent().getParent().getConnection();
    } else {
      return null;
    }

    closeWelcomeTab();
    StatsTab tab = new ServerStatusTab(tabFolder, this, connection);
    createStatsTab("Server Status", tab);
    tab.setDatabase("admin");
    tab.refresh();

    return tab;
  }

  /**
   * Returns null unless the first selected item is an index node. The tooltip carries the database
   * and collection, because the tab title shows only the index name.
   */
  StatsTab showIndexProperties() {
    TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
    if (sel == null || sel.length == 0) {
      return null;
    }

    IndexPropertiesTab tab = null;
    Object selData = sel[0].getData();
    if (selData instanceof IndexNode) {
      IndexNode indexNode = (IndexNode) selData;
      CollectionNode collectionNode = indexNode.getParent();
      DatabaseNode databaseNode = collectionNode.getParent();

      closeWelcomeTab();
      tab = new IndexPropertiesTab(tabFolder, this, databaseNode.getParent().getConnection(), indexNode.getName());
      CTabItem tabItem = createStatsTab("Index Properties: " + indexNode.getName(), tab);
      updateTooltip(tabItem, TooltipStyles.Index, databaseNode.getName(), collectionNode.getName());
      tab.setDatabase(databaseNode.getName());
      tab.setCollection(collectionNode.getName());
      tab.refresh();
    }

    return tab;
  }

  public ExplainTab showExplainResult(QueryResult result) {
    ExplainTab tab = new ExplainTab(tabFolder, this, result);
    createStatsTab("Explain", tab);
    tab.setDatabase(result.getDatabase());
    tab.setCollection(result.getCollection());
    tab.refresh();

    return tab;
  }

  /**
   * Opens a collection tab after asking how many documents to load first. Returns null on cancel
   * or on a value that is not a positive integer.
   */
  CollectionTab openCollectionWithOptions(Connection connection, String database, String collection)
  {
    InputDialog dlg = new InputDialog(getShell(), "Collection View Options", "Initial number of documents to load:",
                                      String.valueOf(AppProperties.INSTANCE.getInitNumDocsInDocsView()),
                                      new IInputValidator()
                                      {
                                        public String isValid(String newText)
                                        {
                                          try
                                          {
                                            // The validator blocks OK for non-numeric text and for
                                            // values below 1. "0", "-5" and "abc" are all
                                            // rejected.
                                            int initNumDocs = Integer.parseInt(newText);
                                            if (initNumDocs <= 0)
                                              return "At least 1 document needs to be loaded";

                                            return null;
                                          }
                                          catch (NumberFormatException ex)
                                          {
                                            return "Invalid input";
                                          }
                                        }
                                      });

    int res = dlg.open();
    if (res != Window.OK)
      return null;

    int initNumDocs;
    try
    {
      // The value is parsed and range-checked again, so a bad value still ends in null rather than
      // an exception or an empty first query.
      initNumDocs = Integer.parseInt(dlg.getValue());
      if (initNumDocs <= 0)
        return null;
    }
    catch (NumberFormatException ex)
    {
      return null;
    }

    closeWelcomeTab();
    CollectionTab tab = createCollectionTab(database, collection, connection);
    tab.setDatabase(database);
    tab.setCollection(collection);
    // Loads the first page starting at offset 0, e.g. documents 0..49 for an input of 50.
    tab.queryNext(0, initNumDocs);

    return tab;
  }

  /**
   * Exports a whole collection to a file, another collection or the clipboard. When
   * JsonParseException is thrown, no operation is selected and the task bar stays as it was.
   */
  void exportCollection(Connection connection, String database, String collection)
  {
    BackgroundOperation op;

    ExportDocumentsDialog dlg = new ExportDocumentsDialog(getShell(), controller.getConnectionManager(), controller.getSchemaScanner(),
                                                          connection, database, collection, v -> null);
    dlg.setExportCollectionMode();
    int res = dlg.open();
    if (res != Window.OK)
      return;

    ExportFormat format = dlg.getExportFormat();
    ExportContainer exportTo = dlg.getTarget();
    try
    {
      if (exportTo == ExportContainer.FILE)
      {
        op = backgroundOperationController.createBackgroundOperation(null, null, null, false, "Export Collection",
                                                                     String.format("Source: %s.%s @ %s", database, collection,
                                                                                   connection.getConnectionInfo().toShortString()),
                                                                     String.format("Target: %s", dlg.getTargetFilePath()));
        controller.getDocsViewController().exportDocumentsToFile(connection, database, collection, op,
                                                                 dlg.getTargetFilePath(), format, dlg.getFormatOptions(), "", "",
                                                                 "", 0, 0);
      }
      else if (exportTo == ExportContainer.COLLECTION)
      {
        op = backgroundOperationController.createBackgroundOperation(null, null, null, false, "Export Collection",
                                                                     String.format("Source: %s.%s @ %s", database, collection,
                                                                                   connection.getConnectionInfo().getName()),
                                                                     String.format("Target: %s.%s @ %s", dlg.getTargetDatabase(),
                                                                                   dlg.getTargetCollection(),
                                                                                   dlg.getTargetConnection().getConnectionInfo().getName()));
        controller.getDocsViewController().exportDocumentsToCollection(connection, database, collection, op, "", "", "", 0, 0,
                                                                       dlg.getTargetConnection(), dlg.getTargetDatabase(),
                                                                       dlg.getTargetCollection(), true,
                                                                       dlg.getDuplicateIdPolicy(),
                                                                       controller.getConnectionManager(), false);
      }
      else // Exporting into clipboard
      {
        op = backgroundOperationController.createBackgroundOperation(null, null, null, false, "Export Collection",
                                                                     String.format("Source: %s.%s @ %s", database, collection,
                                                                                   connection.getConnectionInfo().getName()),
                                                                     "Target: Clipboard");
        controller.getDocsViewController().exportDocumentsToClipboard(connection, database, collection, op, format,
                                                                      dlg.getFormatOptions(), "", "", "", 0, 0, getShell());
      }

      // Selecting the new operation and maximizing the task bar lets the user follow its progress.
      backgroundOperationController.selectOperation(op);
      maximizeTaskBar();
    }
    catch (JsonParseException ex)
    {
      // Ignored
    }
  }

  /**
   * Imports each chosen file into its own collection, named after the file. All per-file
   * operations are children of a single parent operation.
   */
  void importCollections(Connection targetConnection, String targetDatabase)
  {
    ImportCollectionsDialog dlg = new ImportCollectionsDialog(getShell(), targetConnection, targetDatabase);
    int res = dlg.open();
    if (res != Window.OK)
      return;

    List<String> sourceFiles = dlg.getSourceFiles();
    DocumentInsertionMode insertionMode = dlg.getInsertionMode();
    BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(null, null, null, null, false,
                                                                                           "Import Collections - ", 20480,
                                                                                           String.format("Target DB: %s @ %s", targetDatabase,
                                                                                                         targetConnection.getConnectionInfo().getName()));
    for (String fileName : sourceFiles)
    {
      File sourceFile = new File(fileName);
      String collectionName = null;
      // Name derivation: "users.json" gives "users", ".json" (dot at index 0) gives "", and
      // "users" (no dot) stays "users". Only the last dot counts, so "a.b.json" gives "a.b".
      int ext = sourceFile.getName().lastIndexOf('.');
      if (ext > 0)
        collectionName = sourceFile.getName().substring(0, ext);
      else if (ext == 0)
        collectionName = "";
      else if (ext < 0)
        collectionName = sourceFile.getName();

      try
      {
        // Reverses the escaping that exportCollections applies to file names, e.g. "a%2Fb.json"
        // gives collection "a/b". If decoding fails, the undecoded name is used and only a log
        // entry is written.
        collectionName = URLDecoder.decode(collectionName, "UTF-8");
      }
      catch (Exception ex)
      {
        Logger.error(ex);
      }

      // Used as both the success and the failure callback of the per-file operation, so the tree
      // refreshes whether or not the import worked.
      Function<String, Void> finishedCallback = msg -> {
        controller.refreshConnection(targetConnection, targetDatabase);
        return null;
      };

      boolean validateJson = dlg.isVerifyJsonSelected();
      if (validateJson)
      {
        // With validation on, each file gets a collection-level operation with two children, and
        // validation always runs before import.
        BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(parentOp,null, finishedCallback, finishedCallback, false, fileName + " → " + targetDatabase + '.' + collectionName, 24576, new String[0]);
        BackgroundOperation opValidation = backgroundOperationController.createBackgroundOperation(opCollectionLevel,null, null, null, false, "Validating JSON file -", 4096, new String[0]);
        BackgroundOperation opImport = backgroundOperationController.createBackgroundOperation(opCollectionLevel,null, null, null, false, "Importing documents -", 4096, new String[0]);

        // A copy is needed because collectionName is reassigned above and a lambda can only
        // capture effectively final locals.
        String fCollectionName = collectionName;
        // The import starts only from validation's completion callback, so a file that fails
        // validation is never imported.
        opValidation.setCompletionCallback(msg -> {
          controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, fCollectionName, opImport,
                                                                         fileName, insertionMode);
          return null;
        });

        // Failure in either step cancels the collection-level operation, which also stops the
        // sibling step.
        opValidation.setFailureCallback(msg -> {
          backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
          return null;
        });

        opImport.setFailureCallback(msg -> {
          backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
          return null;
        });

        controller.getDocsViewController().validateJsonFile(fileName, opValidation);
      }
      else
      {
        // Without validation the import runs directly under the collection-level operation, with
        // no child steps.
        BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(parentOp,null, finishedCallback, finishedCallback, false, fileName + " → " + targetDatabase + '.' + collectionName, 8192, "Importing documents");

        controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, collectionName,
                                                                       opCollectionLevel, fileName, insertionMode);
      }
    }

    backgroundOperationController.selectOperation(parentOp);
    maximizeTaskBar();
  }

  /**
   * Imports into one existing collection from the clipboard, a file or another collection. The new
   * operation is parented to the given tab.
   */
  void importIntoCollection(Connection connection, String database, String collection, DocsViewControllerCallbacks tab)
  {
    BackgroundOperation op = null;
    String targetConnectionInfo;
    // A connection without connection info gives the dialog an empty server string.
    if (connection.getConnectionInfo() != null)
      targetConnectionInfo = connection.getCurrentServerShortString();
    else
      targetConnectionInfo = "";

    ImportDocumentsDialog dlg = new ImportDocumentsDialog(getShell(), controller.getConnectionManager(), targetConnectionInfo,
                                                          database, collection);
    int res = dlg.open();
    if (res != Window.OK)
      return;

    ExportContainer importSource = dlg.getImportSource();
    DocumentInsertionMode documentInsertionMode = dlg.getDuplicateIdPolicy();
    if (importSource == ExportContainer.CLIPBOARD)
    {
      ExportFormat exportFormat = dlg.getExportFormat();
      String cbText = DocsViewContainer.getClipboardText(getShell().getDisplay());

      // A null clipboard text stops here with an error, before any background operation is
      // created.
      if (cbText == null)
      {
        MessageDialog.openError(getShell(), "Import Documents", "Clipboard doesn't contain JSON text");
        return;
      }

      op = backgroundOperationController.createBackgroundOperation(tab, null, null, false, "Import Documents",
                                                                   String.format("Target: %s.%s @ %s", database, collection,
                                                                                 connection.getConnectionInfo().toShortString()),
                                                                   "Source: clipboard");
      controller.getDocsViewController().importDocumentsFromClipboard(connection, database, collection, cbText, op, exportFormat,
                                                                      documentInsertionMode);
    }
    else if (importSource == ExportContainer.FILE)
    {
      op = backgroundOperationController.createBackgroundOperation(tab, null, null, false, "Import Documents",
                                                                   String.format("Target: %s.%s @ %s", database, collection,
                                                                                 connection.getConnectionInfo().toShortString()),
                                                                   String.format("Source: %s", dlg.getSourceFilePath()));
      controller.getDocsViewController().importDocumentsFromJsonFile(connection, database, collection, op,
                                                                     dlg.getSourceFilePath(), documentInsertionMode);
    }
    else if (importSource == ExportContainer.COLLECTION)
    {
      op = backgroundOperationController.createBackgroundOperation(tab, null, null, false, "Import Documents",
                                                                   String.format("Target: %s.%s @ %s", database, collection,
                                                                                 connection.getConnectionInfo().toShortString()),
                                                                   String.format("Source: %s.%s @ %s", dlg.getSourceDatabase(),
                                                                                 dlg.getSourceCollection(),
                                                                                 dlg.getSourceConnection().getConnectionInfo().toShortString()));
      controller.getDocsViewController().importDocumentsFromCollection(connection, database, collection, op,
                                                                       dlg.getSourceConnection(), dlg.getSourceDatabase(),
                                                                       dlg.getSourceCollection(), documentInsertionMode,
                                                                       controller.getConnectionManager());
    }

    backgroundOperationController.selectOperation(op);
    maximizeTaskBar();
  }

  /**
   * The GridFS toolbar is enabled before the tab is created, and the bucket is set before the
   * first refresh.
   */
  void openGridFS(Connection connection, String database, String bucket)
  {
    enableToolbarGridFSView();
    closeWelcomeTab();
    GridFsViewTab tab = createGridFSTab(database, bucket, connection);
    tab.setDatabase(database);
    tab.setBucket(bucket);
    tab.refreshView();
  }

  private void allTabsClosed()
  {
    showWelcomeTab();
  }

  void dropSelectedDatabases()
  {
    // Acts on whatever the tree reports as actionable, which may be several databases.
    List<DatabaseNode> databases = openConnectionsTree.getActionableDatabases();
    controller.dropDatabases(databases);
  }

  void clearSelectedCollections()
  {
    // Only the collection list (first) of the returned pair is used.
    List<CollectionNode> collectionNodes = openConnectionsTree.getActionableCollections().first;
    controller.clearCollections(collectionNodes);
  }

  void dropSelectedCollections()
  {
    List<CollectionNode> collections = openConnectionsTree.getActionableCollections().first;
    controller.dropCollections(collections);
  }

  void renameSelectedCollection()
  {
    TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
    if (sel == null || sel.length == 0)
    {
      return;
    }
    Object selData = sel[0].getData();
    if (selData instanceof CollectionNode)
    {
      // Placeholder collection nodes cannot be renamed, so they are ignored.
      if (((CollectionNode) selData).isPlaceholder())
      {
        return;
      }
      controller.renameCollection((CollectionNode) selData);
    }
  }

  /**
   * Copies every non-system collection of one database into another. The collection names are
   * refreshed first, so the copy sees the server's current list.
   */
  void copyDatabaseCollections(DatabaseNode sourceDatabase, DatabaseNode targetDatabase)
  {
    if ((sourceDatabase == null) || (targetDatabase == null))
      return;

    // The callback may run on a non-UI thread after the window is gone. The disposed check guards
    // against that, and all widget work goes through asyncExec.
    sourceDatabase.getParent().getConnection().refreshCollectionNames(sourceDatabase.getName(), errMsg -> {
      if (getShell().isDisposed())
        return null;

      if (!Strings.isNullOrEmpty(errMsg))
      {
        getShell().getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Copy Database", "Failed to read source collection names:\n\n" + errMsg));
        return null;
      }

      getShell().getDisplay().asyncExec(() -> {

        // The nodes are repopulated from the refreshed names before the tree is redrawn and the
        // list is read.
        sourceDatabase.populateCollections();
        openConnectionsTree.getConnTreeViewer().refresh(sourceDatabase, true);

        List<CollectionNode> sourceCollections = new ArrayList<>();
        for (CollectionNode sourceCollection : sourceDatabase.getCollections())
        {
          // Collections named "system.*" are skipped, so internal collections are never copied.
          if (!sourceCollection.getName().startsWith("system."))
            sourceCollections.add(sourceCollection);
        }

        copyCollections(sourceCollections, targetDatabase, true);
      });
      return null;
    });
  }

  /**
   * Exports all collections of a database. Names are refreshed first, and then exportCollections
   * does the dialog and the work on the UI thread.
   */
  void exportDatabaseCollections(DatabaseNode sourceDatabase)
  {
    if (sourceDatabase == null)
      return;

    sourceDatabase.getConnection().refreshCollectionNames(sourceDatabase.getName(), errMsg -> {
      if (getShell().isDisposed())
        return null;

      if (!Strings.isNullOrEmpty(errMsg))
      {
        getShell().getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Export Database", "Failed to read source collection names:\n\n" + errMsg));
        return null;
      }

      getShell().getDisplay().asyncExec(() -> {
        List<String> sourceCollections = sourceDatabase.getConnection().getCollectionNames(
          sourceDatabase.getName(), false);
        exportCollections(sourceDatabase.getConnection(), sourceDatabase.getName(), sourceCollections);
      });

      return null;
    });
  }

  /**
   * Exports each collection to its own file in the chosen folder, as children of one parent
   * operation. An empty input list returns before any dialog opens.
   */
  void exportCollections(Connection sourceConnection, String sourceDatabase, List<String> collections)
  {
    if (collections.size() == 0) { return; }

    ExportCollectionsDialog dlg = new ExportCollectionsDialog(getShell(), sourceConnection, sourceDatabase, collections);
    int res = dlg.open();
    if (res != Window.OK)
      return;

    File targetDir = dlg.getTargetFolder();
    ExportFormat exportFormat = dlg.getExportFormat();
    // The dialog may narrow the list, so the selection it returns replaces the argument.
    collections = dlg.getSelectedCollections();

    BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(null, null, null, null, false, "Export Collections - ", 4096, String.format("Source DB: %s @ %s", sourceDatabase, sourceConnection.getConnectionInfo().getName()));
    // An array holds {done, total} so the callbacks can change the count. Captured locals must be
    // effectively final.
    int[] overallProgress = new int[] { 0, collections.size() };
    parentOp.updateProgress(overallProgress[0], overallProgress[1]);
    for (String s : collections)
    {
      Function<String, Void> finishedCallback = msg -> {
        // Success and failure both count as finished. With 3 collections the progress goes 1/3,
        // then 2/3, and the third call ends the parent operation.
        overallProgress[0] += 1;
        if (overallProgress[0] >= overallProgress[1])
          parentOp.operationDone();
        else
          parentOp.updateProgress(overallProgress[0], overallProgress[1]);

        return null;
      };

      // Escaped name is used for the target file name only
      String collection = UrlEscapers.urlPathSegmentEscaper().escape(s);
      // Escaped spaces are turned back into real spaces. "a/b c" becomes the file "a%2Fb c.json",
      // and importCollections decodes it back to "a/b c".
      collection = collection.replaceAll("%20", " ");
      File targetFile = new File(targetDir, collection + ".json");
      BackgroundOperation op = backgroundOperationController.createBackgroundOperation(parentOp, null, finishedCallback, finishedCallback, false, collection + " → " + targetFile.getAbsolutePath(), 8192, new String[0]);
      try
      {
        // The unescaped name s is the one queried. The escaped form is used only for the path and
        // the label.
        controller.getDocsViewController().exportDocumentsToFile(sourceConnection, sourceDatabase, s, op, targetFile.getAbsolutePath(), exportFormat, null, "", "", "", 0, 0);
      }
      catch (JsonParseException ex)
      {
        // A parse error for one collection is logged, and the remaining collections still export.
        Logger.debug(ex);
      }
    }

    backgroundOperationController.selectOperation(parentOp);
    maximizeTaskBar();
  }
}
