/*
 * Builds the tab that shows one collection's documents. A header holds database info, history, a
 * search box and a navigation bar. Below it, a horizontal split puts the documents view on the
 * left and a query builder pane, hidden at first, on the right. The tab is that pane's owner: the
 * pane reads the dragged field, value converter and cell editors from it and calls back to run the
 * query or hide itself. Dragging from results is on for tree and table views and off for JSON
 * view, and the pane is cleared whenever a saved query is applied.
 */
package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.Triple;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.collectionview.PreviousQuery;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;

public class CollectionTab extends CollectionViewer implements SearchPane.Owner {
	protected final SearchPane searchPane;
	protected final SashForm docsSearchSplitView;
	protected final AppWindow appWindow;
	/**
	 * Cleared by the first non-null result in showResult, so the edit hint is written to the
	 * status label only once per tab.
	 */
	protected boolean justOpened = true;

	@Deprecated
	protected static boolean isQBHistoryMigrated = false;

	/**
	 * Order matters: the split view comes after the header bars so the single-column grid stacks
	 * it underneath, and the search pane is created after the docs view so it becomes the sash's
	 * second child and takes the 40 share of the weights.
	 */
	CollectionTab(final Composite parent, final AppWindow appWindow, final Connection connection) {
		super(parent, SWT.NONE, appWindow.controller, connection);
		// All margins and spacing are zero so the header bars and the split view sit flush against
		// each other and the tab edges.
		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		this.appWindow = appWindow;

		createDatabaseInfoBar();
		createHistoryToolbar(databaseInfoBar);
		createSearchBox(this, true, true);
		createNavigationBar(this);
		showProjectionAndSort(AppProperties.INSTANCE.isShowProjectionSort());

		this.docsSearchSplitView = new SashForm(this, SWT.HORIZONTAL);
		docsSearchSplitView.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		docsView = new DocsView(docsSearchSplitView, this , valueConverter, appWindow.controller.getCellEditorProvider(), appWindow.controller.createColComparator());
		docsView.init(true, AppProperties.INSTANCE.getDefaultCollectionView(),
				AppProperties.INSTANCE.isKeysSortOrderAlpha(), AppProperties.INSTANCE.getJsonViewFormat());

		docsView.registerFocusListener(focusAdapter);
		setViewSelection(AppProperties.INSTANCE.getDefaultCollectionView());

		searchPane = appWindow.controller.createSearchPane(docsSearchSplitView, this);
		searchPane.setVisible(false);
		// Drag starts out matching the initial view, so it is disabled if the default view came up
		// as JSON.
		searchPane.enableDrag(!isJsonViewActive());

		docsSearchSplitView.setWeights(new int[] { 60, 40 });

		addPopupHandler();

		createBottomStatusBar();
		// The static flag means only the first tab built in the process runs the history
		// migration; later tabs skip it.
		if (!PreviousQuery.legacyBookmarksAdded) {
			PreviousQuery.mapdb_migrateHistory();
			PreviousQuery.legacyBookmarksAdded = true;
		}
	}

	@Override
	protected void applyQuery(PreviousQuery qd) {
		// Passes false for isClearMain, then applies the stored query, so leftover builder input
		// is cleared before the restored query takes effect.
		searchPane.clear(false);
		super.applyQuery(qd);
	}

	/**
	 * Points the tab at another database and collection without rebuilding it: fields, the
	 * container name when there is a container, header labels and the docs view are updated, and
	 * the info bar is laid out again because new label texts can change their widths.
	 */
	public void resetCollection(final String newdbName, final String newcollName) {
		database = newdbName;
		collection = newcollName;
		if(container != null)
			container.setName(collection);
		lblDB.setText(newdbName);
		lblColl.setText(collection);
		databaseInfoBar.layout(true, true);
		docsView.resetCollection(newcollName);
	}

	@Override
	public boolean activateTreeView() {
		// Tree and table views let a field be dragged into the search pane; JSON view turns this
		// off, matching how getDragField resolves selections.
		searchPane.enableDrag(true);
		return super.activateTreeView();
	}

	@Override
	public boolean activateTableView() {
		searchPane.enableDrag(true);
		return super.activateTableView();
	}

	@Override
	public boolean activateJsonView() {
		searchPane.enableDrag(false);
		return super.activateJsonView(); 
	}

	protected SchemaScanner getSchemaScanner() {
		return appWindow.controller.getSchemaScanner();
	}

	@Override
	protected Menu fillPopupMenu(Menu mnuPopup, DocsView.MenuItemStates itemStates) {
		// Find is always enabled and Add Column is disabled while a projection is active. The
		// superclass builds the menu and returns its advanced submenu, which gets Export and
		// Import after a separator. Export follows mnCollectionExportDocs, while Import is never
		// disabled.
		itemStates.mnCollectionFind = true;
		if(hasProjection)
			itemStates.mnCollectionAddColumn = false;
		final Menu mnuAdvanced = super.fillPopupMenu(mnuPopup, itemStates);

		new MenuItem(mnuAdvanced, SWT.SEPARATOR);
		final MenuItem mnExport = new AccMenuItem(mnuAdvanced, SWT.PUSH);
		mnExport.setText("E&xport..."); //$NON-NLS-1$
		mnExport.setImage(CollectionViewer.iconBlank16x16);
		mnExport.setEnabled(itemStates.mnCollectionExportDocs);
		mnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				exportDocuments();
			}
		});
		final MenuItem mnImport = new AccMenuItem(mnuAdvanced, SWT.PUSH);
		mnImport.setText("&Import..."); //$NON-NLS-1$
		mnImport.setImage(CollectionViewer.iconBlank16x16);
		mnImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				appWindow.importIntoCollection(connection, database, collection, CollectionTab.this);
			}
		});
		return mnuAdvanced;
	}

	public void find() {
		// In JSON view, opens the embedded editor's own search box if the editor exists and is not
		// disposed; any other view toggles the query builder instead.
		if(isJsonViewActive()) {
			final JsonEditor editor = docsView.getDocsJsonView().getJsonEditor();
			if(editor != null && !editor.isDisposed())
				editor.showSearchBox(true, false);
		} else
			showQueryBuilder();
	}

	public void showQueryBuilder() {
		// Toggles rather than shows, so a second call hides the pane again; laying out the sash
		// lets the docs view yield or reclaim the space.
		searchPane.setVisible(!searchPane.getVisible());
		docsSearchSplitView.layout(true, true);
	}

	@Override
	protected void createNavigationBar(final Composite tabArea) {
		// Adds the tab's toolbar once the base navigation bar exists.
		super.createNavigationBar(tabArea);
		createToolBar();
	}

	@Override
	public void showResult(final QueryResult queryResult, final boolean isToShowDocs) {
		// Returns early on a disposed tab so no widget of a closed tab is touched.
		if(isDisposed())
			return;
		super.showResult(queryResult, isToShowDocs);
		if(queryResult != null && justOpened) {
			justOpened = false;
			lblStatus.setText("Double-click field to edit value");
		}
	}

	protected void followReference(final Field refField) {
		Object refId;
		String refDb, refColl;
		// For a DBREF field, the controller splits the field into id, database and collection, and
		// a null or blank database falls back to this tab's database. Any other field type is
		// treated as a plain id and looked up in referenceDatabase and referenceCollection.
		if(refField.getType() == FieldType.DBREF) {
			final Triple<Object, String, String> res = appWindow.controller.getDbRef(refField);
			refId = res.first;
			refDb = res.second;
			refColl = res.third;
			if(refDb == null || refDb.trim().isEmpty())
				refDb = database;
		} else {
			refId = refField.getValue();
			refDb = referenceDatabase;
			refColl = referenceCollection;
		}
		appWindow.openReference(connection, refId, refDb, refColl);
	}

	/**
	 * Called from search pane. It will get the field if the Drag operation was allowed (From the 
	 * field in the result pane).
	 */
	@Override
	public Field getDragField(final String dragField) {
		final Field dragSrcField = docsView.getSelectedField();
		// A null selection is returned as is; otherwise the selected field counts only if its full
		// path name equals the dragged name.
		if(dragSrcField == null || dragSrcField.getPathName().equals(dragField)) // For tree/table view
			return dragSrcField;
		// In JSON view the selection is the whole document, so only the id field's name resolves,
		// to the document's id field; any other name yields null.
		if(dragSrcField instanceof Document) { // For JSON view
			final Document doc = (Document)dragSrcField;
			if(dragField.equals(doc.getIdFieldName()))
				return doc.getIdField();
		}
		return null;
	}

	@Override
	public DBValueConverter getDBValueConverter() {
		return valueConverter;
	}

	@Override
	public CellEditorProvider getCellEditorProvider() {
		return appWindow.controller.getCellEditorProvider();
	}

	@Override
	public void runQuery() {
		// Called by the search pane; passes 0 and the tab's current limit to queryNext.
		queryNext(0, getLimit());
	}

	@Override
	public void hideSearchPane() {
		// Unlike showQueryBuilder this always hides; the relayout hands the space back to the docs
		// view.
		searchPane.setVisible(false);
		docsSearchSplitView.layout(true, true);
	}
}
