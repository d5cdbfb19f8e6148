/*
 * Builds a tab that lists the files of one GridFS bucket in a table, lets the user search, page
 * and sort them, and hands each file action (add, remove, rename, retype, save, view, metadata
 * edit) to the DatabaseController. The controller reports back through the
 * GridFsViewControllerCallbacks methods implemented here. Most request methods validate input,
 * call the controller, then call showOperationStatus, which sets isBusy and starts a background
 * thread that reveals a progress bar after 500 ms; operationDone clears that state again. Results
 * arrive via showResult, which makes result.files the viewer input, and addFile and removeFile
 * edit that same list before updateView refreshes it. Every controller call passes the connection
 * plus the database and bucket fields set through setDatabase and setBucket.
 */
package t3.dataman.gui.gridfsview;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.utils.ArrayHelpers;
import t3.utils.DBValueConverter;
import t3.utils.OperatingSystem;
import t3.utils.SerializationOption;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.Document;
import t3.utils.document.FieldType;
import t3.utils.export.ExportFormat;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonDocEditor;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * GridFS file viewer and editor component.
 */
public class GridFsViewTab extends Composite implements GridFsViewControllerCallbacks {
	/**
	 * Indicates selection of 'Add Files' over 'Add Files with path'.
	 */
	private final static int ADD_NAME_ONLY_ID = 0;
	
	/**
	 * Indicates selection of 'Add Files with path' over 'Add Files'.
	 */
	private final static int ADD_WITH_PATH_ID = 1;

	/**
	 * Indicates selection of 'Add New Files' over 'Replace Files'.
	 */
	private final static int ADD_NEW_FILES_ID = 0;
	
	/**
	 * Indicates selection of 'Replace Files' over 'Add New Files'.
	 */
	private final static int REPLACE_FILES_ID = 1;
	
	/**
	 * Search modes offered by the search-type combo. The combo listener maps each combo index to
	 * one constant with an explicit switch, so reordering either the combo items or this enum
	 * needs both sides updated. The before/after and smaller/larger pairs share one stored
	 * criteria text and one editor kind.
	 */
	private enum SearchType {
		FILE_NAME, ID, TYPE, UPLOADED_BEFORE, UPLOADED_AFTER, SMALLER, LARGER, MD5;
	}
	
	/**
	 * Flags computed by determineMenuOptions for the current table selection and read by
	 * fillPopupMenu. A fresh instance starts with every flag false, so only the cases that
	 * determineMenuOptions switches on are offered.
	 */
	public static class MenuItemStates {
		public boolean mnOpenFile = false;
		public boolean mnRenameFile = false;
		public boolean mnEditMetaData = false;
		public boolean mnExportFiles = false;
		public boolean mnRemoveFiles = false;
		public boolean mnAddFiles = false;
	}
	
	/**
	 * Reference to the application window.
	 */
	private final AppWindow appWindow;

	/**
	 * Reference to the app controller - needed for passing user actions to the controller.
	 */
	private final DatabaseController uiActionHandler;
	
	/**
	 * Converts DB values to strings.
	 */
	protected final DBValueConverter dbValueConverter;
	
	/**
	 * Criteria (input fields) for a current search type.
	 */
	private Composite criteriaContainer;

	/**
	 * Editor (input field) for a search criteria.
	 */
	private StandaloneEditor criteriaEditor = null;
	
	/**
	 * Previously entered name search text (to carry the context when switching search types).
	 */
	private String prevCriteriaName = "";
	
	/**
	 * Previously entered type search text (to carry the context when switching search types).
	 */
	private String prevCriteriaType = "";
	
	/**
	 * Previously entered date text (to carry the context when switching search types).
	 */
	private String prevCriteriaDate = "";
	
	/**
	 * Previously entered size text (to carry the context when switching search types).
	 */
	private String prevCriteriaSize = "";
	
	/**
	 * Previously entered ID text (to carry the context when switching search types).
	 */
	private String prevCriteriaId = "";
	
	/**
	 * Previously entered MD5 text (to carry the context when switching search types).
	 */
	private String prevCriteriaMD5 = "";
	
	/**
	 * Top status bar.
	 */
	protected Composite databaseInfoBar;

	/**
	 * Push button showing the sort direction icon. setSortOrder updates its image and tooltip, and
	 * its listener flips sortOrder between 1 and -1.
	 */
	private ToolItem tbitSortOrder;
	
	/**
	 * Skip field for paging. It is reset to 0 by the first-page button and by search-type changes,
	 * and showResult overwrites it with result.from.
	 */
	private Text txtSkip;

	/**
	 * Limit field for the page size. It starts at 100, and showResult overwrites it with
	 * result.limit.
	 */
	private Text txtLimit;

	/**
	 * Database connection.
	 */
	protected Connection connection;
	
	/**
	 * Database - which we are currently using.
	 */
	protected String database;
	
	/**
	 * GridFS bucket - which we are currently using.
	 */
	protected String bucket;

	/**
	 * Status text in the bottom bar. showStatus leaves it alone while isBusy is true, so selection
	 * messages never replace an operation message.
	 */
	protected Label lblStatus;

	/**
	 * Progress bar ranging from 0 to 100. It stays hidden until the delayed status presenter has
	 * waited 500 ms, and is then fed currPercentageDone every 250 ms.
	 */
	protected ProgressBar progressBar;

	/**
	 * Cancel icon beside the progress bar. Clicking it calls cancelOperation, and it is disabled
	 * for operations started with isCancelable false.
	 */
	protected Label lblCancel;

	/**
	 * Bottom status bar.
	 */
	protected Composite bottomStatusBar;

	/**
	 * Server label, filled from the connection in showResult.
	 */
	private Label lblHost;

	/**
	 * Database name label, set from the database field in showResult.
	 */
	private Label lblDB;

	/**
	 * Bucket label. Its GridData grabs extra horizontal space, so the info bar's trailing room
	 * goes to it.
	 */
	private Label lblBucket;

	/**
	 * SWT table behind dirTableViewer. Selections are read directly from it through getSelection
	 * and TableItem.getData.
	 */
	protected Table dirTable;

	/**
	 * Viewer whose input is result.files. The column order 0 Name, 1 Size, 2 Type, 3 Uploaded on,
	 * 4 MD5, 5 ID, 6 Meta Data is relied on by copyValues and by the Enter-key check for metadata
	 * editing.
	 */
	protected T3TableViewer dirTableViewer;
	
	/**
	 * Client-side comparator changed by header clicks in setSortCol. It reorders only the rows
	 * already loaded and is separate from sortField and sortOrder, which go into the query.
	 */
	protected GridFsViewerComparator colComparator = null;
	
	/**
	 * File name editor (TableViewer cell editor).
	 */
	protected GridFsFileNameEditor fileNameCellEditor;
	
	/**
	 * Icons are loaded once in the constructor. iconFile16x16 marks every row in the Name column;
	 * the connection, database, bucket and cancel icons go to the info bar and the status bar.
	 */
	protected Image iconFolder16x16 = null;
	
	protected Image iconFile16x16 = null;
	
	protected Image iconGridFS16x16 = null;

	protected Image iconConn16x16 = null;
	
	protected Image iconDB16x16 = null;

	protected Image iconCancel16x16 = null;
	
	/**
	 * Most recently used path for adding files.
	 */
	protected static String mostRecentPath = null;

	/**
	 * Stores the most recent GridFS file result.
	 */
	protected GridFsResult result = null;
	
	/**
	 * Whether we are currently busy (long-running background operation).
	 */
	protected boolean isBusy = false;
	
	/**
	 * UI background jobs for long-running tasks in which we show the user a progress after a short timeout.
	 */
	protected Thread currDelayedStatusPresenter = null;
	
	/**
	 * Current status presenter ID (to check whether a status presenter has already been stopped).
	 */
	protected int currDelayedStatusId = 0;
	
	/**
	 * Updated by the controller thread to indicate progress.
	 */
	protected volatile int currPercentageDone = 0;

	/**
	 * Indicates that we are in the process of disposing this tab
	 * (and should not attempt to update anything UI related anymore).
	 */
	protected boolean isDisposing = false;
	
	/**
	 * Current sort order.
	 */
	protected int sortOrder = 1;

	/**
	 * Selected search type.
	 */
	protected SearchType searchType;
	
	/**
	 * Current sort field, or 'null' for no order.
	 */
	protected GridFsField sortField = null;

	/**
	 * Previous skip value.
	 */
	protected int lastSkip = 0;
	
	/**
	 * Previous limit value.
	 */
	protected int lastLimit = 100;
	
	/**
	 * Loads icons and stores collaborators before building any widgets, because the builders read
	 * them: createSearchBar asks uiActionHandler for a cell editor provider, and createDirTable's
	 * label providers use dbValueConverter.
	 */
	public GridFsViewTab(Composite parent, AppWindow appWindow, DatabaseController uiActionHandler, Connection connection) {
		super(parent, SWT.NONE);
		
		this.iconFolder16x16 = ImageSource.getImage("/t3/utils/fc/gridfs/16x16/folder.png");
		this.iconFile16x16 = ImageSource.getImage("/t3/utils/fc/gridfs/16x16/file_tz.png");
		this.iconGridFS16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/gridfs.png");
		this.iconConn16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png");
		this.iconDB16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
		this.iconCancel16x16 = ImageSource.getImage("/t3/utils/fc/16x16/cancel.png");
		
		this.appWindow = appWindow;
		this.uiActionHandler = uiActionHandler;
		// One converter per tab, used for sizes, dates, IDs and metadata both in the table cells
		// and in copyValues.
		this.dbValueConverter = appWindow.controller.createDBValueConverter();
		this.connection = connection;
		
		// Single-column grid, so the five parts built below stack vertically in the order they are
		// created.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 3;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);		

		// The order matters. It fixes the vertical layout, and createSearchBar must run after
		// uiActionHandler is set, since its searchTypeChanged call creates the first criteria
		// editor from it.
		createDatabaseInfoBar();
		createSearchBar();
		createToolBar(this);
		createDirTable(this);
		createBottomStatusBar();
		
		// Focus in the table enables the application toolbar's GridFS actions. Other widgets call
		// gotOverallFocus from their own listeners.
		FocusAdapter focusAdapter = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		};
		dirTable.addFocusListener(focusAdapter);
	}
	
	/**
	 * Called when we gain focus at any point in the tab.
	 */
	public void gotOverallFocus() {
		// Delegates to the app window. Many listeners in this tab call it first, so the window
		// toolbar follows whichever GridFS tab is being used.
		appWindow.enableToolbarGridFSView();
	}
	
	@Override
	public void dispose() {
		// Stops the status thread first. If an operation is still running, isDisposing is set
		// before asking the controller to cancel, so that callbacks arriving later (operationDone,
		// showResult, updateView) return without touching disposed widgets.
		if (this.currDelayedStatusPresenter != null)
			this.currDelayedStatusPresenter.interrupt();
		if (this.isBusy) {
			this.isDisposing = true;
			this.uiActionHandler.cancelGridFSOperation(this);
		}

		super.dispose();
	}
	
	/**
	 * Builds the top row of icon/label pairs for host, database and bucket. The labels stay empty
	 * until showResult fills them.
	 */
	private void createDatabaseInfoBar() {
		this.databaseInfoBar = new Composite(this, SWT.NONE);
		this.databaseInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gridLayout = new GridLayout(8, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 4;
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 5;
		gridLayout.marginRight = 5;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 2;
		this.databaseInfoBar.setLayout(gridLayout);
		
		Label hostImage = new Label(this.databaseInfoBar, SWT.NONE);
		hostImage.setImage(this.iconConn16x16);
		this.lblHost = new Label(this.databaseInfoBar, SWT.NONE);
		this.lblHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Label dbImage = new Label(this.databaseInfoBar, SWT.NONE);
		dbImage.setImage(this.iconDB16x16);
		this.lblDB = new Label(this.databaseInfoBar, SWT.NONE);
		this.lblDB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Label bucketImage = new Label(this.databaseInfoBar, SWT.NONE);
		bucketImage.setImage(this.iconGridFS16x16);
		this.lblBucket = new Label(this.databaseInfoBar, SWT.NONE);
		this.lblBucket.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	/**
	 * Creates the search criteria bar.
	 */
	private void createSearchBar() {
		Composite searchBar = new Composite(this, SWT.NONE);
		searchBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 3;
		gridLayout.marginRight = 3;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 2;
		searchBar.setLayout(gridLayout);
		
		// The combo item order must match the index switch in the listener below, from 0 FILE_NAME
		// through 7 MD5.
		Combo comboSearchType = new Combo(searchBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboSearchType.add("File search");
		comboSearchType.add("ID search");
		comboSearchType.add("Type search");
		comboSearchType.add("Uploaded before");
		comboSearchType.add("Uploaded after");
		comboSearchType.add("File size smaller");
		comboSearchType.add("File size larger");
		comboSearchType.add("MD5 search");
		comboSearchType.select(0);
		comboSearchType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				// The old type is kept so that the text typed for it can be saved before its
				// editor is replaced.
				SearchType oldSearchType = GridFsViewTab.this.searchType;
				switch (comboSearchType.getSelectionIndex()) {
				case 0:
					GridFsViewTab.this.searchType = SearchType.FILE_NAME; break;
				case 1:
					GridFsViewTab.this.searchType = SearchType.ID; break;
				case 2:
					GridFsViewTab.this.searchType = SearchType.TYPE; break;
				case 3:
					GridFsViewTab.this.searchType = SearchType.UPLOADED_BEFORE; break;
				case 4:
					GridFsViewTab.this.searchType = SearchType.UPLOADED_AFTER; break;
				case 5:
					GridFsViewTab.this.searchType = SearchType.SMALLER; break;
				case 6:
					GridFsViewTab.this.searchType = SearchType.LARGER; break;
				case 7:
					GridFsViewTab.this.searchType = SearchType.MD5; break;				
				}
				// Reselecting the same type does nothing. A real change resets skip to 0, because
				// the old offset belongs to another query, saves the old criteria text, and then
				// builds the new editor.
				if (oldSearchType != GridFsViewTab.this.searchType) {
					GridFsViewTab.this.txtSkip.setText("0");
					GridFsViewTab.this.storeCriteria(oldSearchType);
					GridFsViewTab.this.searchTypeChanged();
				}
			}
		});
		// Matches combo index 0 selected above. It is set before the searchTypeChanged call at the
		// end of this method, which switches on it.
		this.searchType = SearchType.FILE_NAME;
		
		// Criteria container is where our actual search inputs will appear (-> depending on the selected search type):
		this.criteriaContainer = new Composite(searchBar, SWT.NONE);
		this.criteriaContainer.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		this.criteriaContainer.setLayout(Components.zeroMarginGridLayout(1));
		
		ToolBar toolBarFind = new ToolBar(searchBar, SWT.FLAT);
		toolBarFind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		ToolItem tbitFind = new ToolItem(toolBarFind, SWT.PUSH);
		tbitFind.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
		tbitFind.setToolTipText("(Re-)Run query (" + SwtUtils.getShortCutString(SWT.MOD1 + 'R') + ")");
		// The Find button runs refreshView, which takes the skip value from txtSkip and the limit
		// from txtLimit.
		tbitFind.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				GridFsViewTab.this.refreshView();
			}
		});
		

		Label lblSort = new Label(searchBar, SWT.NONE);
		lblSort.setText("Sort by");
		
		final Combo comboSortBy = new Combo(searchBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboSortBy.add("No Sort");
		comboSortBy.add("File Name");
		comboSortBy.add("Size");
		comboSortBy.add("File ID");
		comboSortBy.add("File Type");
		comboSortBy.add("Upload Date");
		comboSortBy.add("MD5");
		// Only updates sortField. The new order takes effect on the next query, not on the rows
		// already shown.
		comboSortBy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				switch (comboSortBy.getSelectionIndex()) {
				case 0: 
					GridFsViewTab.this.sortField = null; break;
				case 1:
					GridFsViewTab.this.sortField = GridFsField.NAME; break;
				case 2:
					GridFsViewTab.this.sortField = GridFsField.SIZE; break;
				case 3:
					GridFsViewTab.this.sortField = GridFsField.ID; break;
				case 4:
					GridFsViewTab.this.sortField = GridFsField.TYPE; break;
				case 5:
					GridFsViewTab.this.sortField = GridFsField.UPLOAD_DATE; break;
				case 6:
					GridFsViewTab.this.sortField = GridFsField.MD5; break;
				}
			}
		});
		// Selected after the listener is added. Combo.select sends no selection event, so
		// sortField is set explicitly to match the "No Sort" entry.
		comboSortBy.select(0);
		this.sortField = null;

		ToolBar toolBarSortOrder = new ToolBar(searchBar, SWT.FLAT);
		toolBarSortOrder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		this.tbitSortOrder = new ToolItem(toolBarSortOrder, SWT.PUSH);
		// Toggles between 1 and -1. Like the sort field, it affects only the next query.
		this.tbitSortOrder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				if (GridFsViewTab.this.sortOrder == 1)
					setSortOrder(-1);
				else
					setSortOrder(1);
			}
		});
		// Needs tbitSortOrder, created just above, because setSortOrder sets its image and
		// tooltip.
		setSortOrder(1);
		
		// Creates the first criteria editor. storeCriteria dereferences criteriaEditor, so this
		// must run before any search-type change can fire.
		searchTypeChanged();
	}

	/**
	 * Stores a criteria content for the given search type (so we can switch contents and restore them after).
	 * 
	 * @param searchType Search type criteria to store.
	 */
	private void storeCriteria(SearchType searchType) {
		// Reads the text of the current editor, so it must be called before searchTypeChanged
		// disposes that editor. Both date types share prevCriteriaDate and both size types share
		// prevCriteriaSize, so "1000" typed under "File size smaller" reappears under "File size
		// larger".
		switch (searchType) {
		case ID: 
			this.prevCriteriaId = this.criteriaEditor.getText().getText(); break;
		case MD5:
			this.prevCriteriaMD5 = this.criteriaEditor.getText().getText(); break;
		case UPLOADED_AFTER:
		case UPLOADED_BEFORE:
			this.prevCriteriaDate = this.criteriaEditor.getText().getText(); break;
		case SMALLER:
		case LARGER:
			this.prevCriteriaSize = this.criteriaEditor.getText().getText(); break;
		case TYPE:
			this.prevCriteriaType = this.criteriaEditor.getText().getText(); break;
		case FILE_NAME:
		default:
			this.prevCriteriaName = this.criteriaEditor.getText().getText(); break;
		}		
	}

	/**
	 * Swaps the criteria input when the search type changes (called by various listeners in create method).
	 */
	private void searchTypeChanged() {
		// Disposes the previous editor before creating a new one in the same container, so the
		// container only ever holds one input.
		if (this.criteriaEditor != null)
			this.criteriaEditor.dispose();
		CellEditorProvider cellEditorProvider = this.uiActionHandler.getCellEditorProvider();
		// The editor kind follows the field type: ObjectId for ID, date for the upload searches,
		// long number for the sizes, and plain text otherwise. Each editor is pre-filled with the
		// text last stored for its type.
		switch (this.searchType) {
		case ID: 
			this.criteriaEditor = cellEditorProvider.createStandaloneEditor(FieldType.OBJECT_ID, this.criteriaContainer);
			this.criteriaEditor.getText().setText(prevCriteriaId);
			break;
		case MD5:
			this.criteriaEditor = cellEditorProvider.createStandaloneTextEditor(this.criteriaContainer);
			this.criteriaEditor.getText().setText(prevCriteriaMD5);
			break;
		case UPLOADED_AFTER:
		case UPLOADED_BEFORE:
			this.criteriaEditor = cellEditorProvider.createStandaloneEditor(FieldType.DATE, this.criteriaContainer);
			this.criteriaEditor.getText().setText(prevCriteriaDate);
			break;
		case SMALLER:
		case LARGER:
			this.criteriaEditor = cellEditorProvider.createStandaloneEditor(FieldType.NUMBER_LONG, this.criteriaContainer);
			this.criteriaEditor.getText().setText(prevCriteriaSize);
			break;
		case TYPE:
			this.criteriaEditor = cellEditorProvider.createStandaloneTextEditor(this.criteriaContainer);
			this.criteriaEditor.getText().setText(prevCriteriaType);
			break;
		case FILE_NAME:
		default:
			this.criteriaEditor = cellEditorProvider.createStandaloneTextEditor(this.criteriaContainer);
			this.criteriaEditor.getText().setText(prevCriteriaName);
			break;
		}
		// Listeners are added to every new editor, since the earlier ones went away with the
		// disposed editor. Pressing Enter runs the query.
		this.criteriaEditor.getText().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
					GridFsViewTab.this.refreshView();
			}
		});
		this.criteriaEditor.getText().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		this.criteriaEditor.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		this.criteriaEditor.ignoreLostFocus(true);
		// Lays out the container and its children again, so the new editor takes the place of the
		// old one.
		this.criteriaContainer.layout(true, true);
	}

	/**
	 * Sets the current sort order to either 1 (ascending) or -1 (descending).
	 */
	protected void setSortOrder(int order) {
		// Stores any value, but only 1 and -1 change the icon and tooltip.
		this.sortOrder = order;
		if (this.sortOrder == 1) {
			this.tbitSortOrder.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/sort_ascending.png"));
			this.tbitSortOrder.setToolTipText("Current order: ascending");			
		} else if (this.sortOrder == -1) {
			this.tbitSortOrder.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/sort_descending.png"));
			this.tbitSortOrder.setToolTipText("Current order: descending");						
		}
	}

	/**
	 * Creates the toolbar.
	 */
	protected void createToolBar(Composite owner) {
		// Builds the paging controls (first, previous, skip, next, last, limit), the file action
		// buttons and the settings drop-down. Each action button forwards to the matching method
		// of this class after gotOverallFocus.
		Composite toolBar = new Composite(owner, SWT.NONE);
		GridLayout gl_toolBar = new GridLayout(9, false);
		gl_toolBar.verticalSpacing = 0;
		gl_toolBar.marginTop = 5;
		gl_toolBar.marginBottom = 5;
		gl_toolBar.marginHeight = 0;
		gl_toolBar.marginLeft = 0;
		gl_toolBar.marginWidth = 0;
		gl_toolBar.marginRight = 5;
		toolBar.setLayout(gl_toolBar);
		toolBar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		ToolBar toolBarNavLeft = new ToolBar(toolBar, SWT.FLAT);
		toolBarNavLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		ToolItem tbitFirstPage = new ToolItem(toolBarNavLeft, SWT.PUSH);
		tbitFirstPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/rewind_tz.png"));
		tbitFirstPage.setToolTipText("Show first page of files");
		// The first page is reached by writing 0 into the skip field and rerunning the query.
		tbitFirstPage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				GridFsViewTab.this.txtSkip.setText("0");
				GridFsViewTab.this.refreshView();
			}
		});
		ToolItem tbitPrevPage = new ToolItem(toolBarNavLeft, SWT.PUSH);
		tbitPrevPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png"));
		tbitPrevPage.setToolTipText("Show previous page of files");
		tbitPrevPage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				// Steps back one page. For example, skip 250 and limit 100 give 150, while skip 50
				// gives -50, which is clamped to 0.
				int from = Validator.checkIntegerInput(txtSkip, lastSkip);
				int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
				from -= limit;
				if (from < 0)
					from = 0;
				txtSkip.setText(String.valueOf(from));
				GridFsViewTab.this.refreshView();
			}
		});
		final Label lblSkip = new Label(toolBar, SWT.NONE);
		lblSkip.setText("Skip");
		lblSkip.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		lblSkip.setToolTipText("Skip this number of files");
		this.txtSkip = new Text(toolBar, SWT.BORDER);
		this.txtSkip.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(50, SWT.DEFAULT).create());
		this.txtSkip.setToolTipText("Skip this number of files");
		this.txtSkip.setText("0");
		this.txtSkip.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Checks the field on focus loss, with lastSkip passed as the fallback value.
				Validator.checkIntegerInput(txtSkip, lastSkip);
			}
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		this.txtSkip.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					Validator.checkIntegerInput(txtSkip, lastSkip);
					GridFsViewTab.this.refreshView();
				}
			}
		});
		this.txtSkip.addVerifyListener(new NumberVerifier());
		ToolBar toolBarNavRight = new ToolBar(toolBar, SWT.FLAT);
		toolBarNavRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		ToolItem tbitNextPage = new ToolItem(toolBarNavRight, SWT.PUSH);
		tbitNextPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));
		tbitNextPage.setToolTipText("Show next page of files");
		tbitNextPage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				// Steps forward one page: skip 200 and limit 100 give 300. If the sum passes
				// Integer.MAX_VALUE it wraps to a negative number and is replaced by
				// Integer.MAX_VALUE minus the limit, for example Integer.MAX_VALUE - 100 for a
				// limit of 100.
				int from = Validator.checkIntegerInput(txtSkip, lastSkip);
				int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
				from += limit;
				if (from < 0)
					from = Integer.MAX_VALUE - limit;
				txtSkip.setText(String.valueOf(from));
				GridFsViewTab.this.refreshView();
			}
		});
		ToolItem tbitLastPage = new ToolItem(toolBarNavRight, SWT.PUSH);
		tbitLastPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/ff_tz.png"));
		tbitLastPage.setToolTipText("Show last page of files");
		tbitLastPage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				// Passes -1 instead of reading txtSkip, asking the controller for the end of the
				// list. showResult later writes result.from back into txtSkip, and lastSkip is not
				// changed here.
				GridFsViewTab.this.refreshView(-1);
			}
		});

		final Label lblLimit = new Label(toolBar, SWT.NONE);
		lblLimit.setText("Limit");
		lblLimit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		lblLimit.setToolTipText("Number of files to display");
		
		this.txtLimit = new Text(toolBar, SWT.BORDER);
		this.txtLimit.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(40, SWT.DEFAULT).create());
		this.txtLimit.setToolTipText("Number of files to display");
		this.txtLimit.setText("100");
		this.txtLimit.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// On focus loss and on Enter, the limit check passes 1000 as an extra argument to
				// Validator.checkIntegerInput, alongside lastLimit.
				Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
			}
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		this.txtLimit.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
					GridFsViewTab.this.refreshView();
				}
			}
		});
		this.txtLimit.addVerifyListener(new NumberVerifier());

		Label lblSep = new Label(toolBar, SWT.SEPARATOR | SWT.VERTICAL);
		lblSep.setLayoutData(GridDataFactory.fillDefaults().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
		
		ToolBar toolBarFileActions = new ToolBar(toolBar, SWT.FLAT);
		// This toolbar grabs the free horizontal space, which pushes the settings toolbar created
		// later to the right edge.
		toolBarFileActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final ToolItem tbitAddFiles = new ToolItem(toolBarFileActions, SWT.PUSH);
		tbitAddFiles.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
		tbitAddFiles.setToolTipText("Add files (" + SwtUtils.getShortCutString(SWT.MOD1 + 'O') + ")" );
		tbitAddFiles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				GridFsViewTab.this.addFiles();
			}
		});
		final ToolItem tbitDeleteFiles = new ToolItem(toolBarFileActions, SWT.PUSH);
		tbitDeleteFiles.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
		tbitDeleteFiles.setToolTipText("Delete files (" + SwtUtils.getShortCutString(SWT.DEL) + ")" );
		tbitDeleteFiles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				GridFsViewTab.this.removeFiles();
			}
		});
		final ToolItem tbitSaveFiles = new ToolItem(toolBarFileActions, SWT.PUSH);
		tbitSaveFiles.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/disk.png"));
		tbitSaveFiles.setToolTipText("Save to disk (" + SwtUtils.getShortCutString(SWT.MOD1 + 'S') + ")" );
		tbitSaveFiles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				GridFsViewTab.this.writeOutFiles();
			}
		});
		ToolItem tbitViewFile = new ToolItem(toolBarFileActions, SWT.PUSH);
		tbitViewFile.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/magnifier.png"));
		tbitViewFile.setToolTipText("View file (" + SwtUtils.getShortCutString(SWT.F3) + ")" );
		tbitViewFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				GridFsViewTab.this.viewFile();
			}
		});
		final ToolItem tbitEditMeta = new ToolItem(toolBarFileActions, SWT.PUSH);
		tbitEditMeta.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
		tbitEditMeta.setToolTipText("Edit meta data (" + SwtUtils.getShortCutString(SWT.MOD1 + 'M') + ")" );
		tbitEditMeta.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				GridFsViewTab.this.editMetaData();
			}
		});

		// Pop-up menu with persistent GridFS settings, placed under the cog button when that
		// button is clicked.
		final Menu settingsMenu = new Menu(this.getShell(), SWT.POP_UP);
		// Owned by the shell, so it is disposed with the tab here.
		addDisposeListener(e -> settingsMenu.dispose());
		// Items are disposed and rebuilt every time the menu is shown, so the check marks reflect
		// the stored settings, which the dialogs in getAddOptions and viewFile also read.
		settingsMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				MenuItem[] items = settingsMenu.getItems();
				for (MenuItem item : items) {
					item.dispose();
				}
				
				final MenuItem miAbsPath = new MenuItem(settingsMenu, SWT.CHECK);
				miAbsPath.setText("&Add with absolute paths");				
				// Shares the "gridfs_add_abs_path" key with the dialog in getAddOptions. Checked
				// means the stored answer is ADD_WITH_PATH_ID (1), and toggling writes 1 or
				// ADD_NAME_ONLY_ID (0).
				miAbsPath.setSelection(AppProperties.INSTANCE.getDontAskAgainSettings().get("gridfs_add_abs_path") == ADD_WITH_PATH_ID);
				miAbsPath.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (miAbsPath.getSelection()) {
							AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_add_abs_path", ADD_WITH_PATH_ID);
						} else {
							AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_add_abs_path", ADD_NAME_ONLY_ID);
						}
					}
				});

				final MenuItem miReplace = new MenuItem(settingsMenu, SWT.CHECK);
				miReplace.setText("&Replace existing files with same name");				
				// Same scheme for "gridfs_replace": checked means REPLACE_FILES_ID (1) is stored,
				// and unchecked stores ADD_NEW_FILES_ID (0).
				miReplace.setSelection(AppProperties.INSTANCE.getDontAskAgainSettings().get("gridfs_replace") == REPLACE_FILES_ID);
				miReplace.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (miReplace.getSelection()) {
							AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_replace", REPLACE_FILES_ID);
						} else {
							AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_replace", ADD_NEW_FILES_ID);
						}
					}
				});

				new MenuItem(settingsMenu, SWT.SEPARATOR);
				
				final MenuItem miConfirmView = new MenuItem(settingsMenu, SWT.CHECK);
				miConfirmView.setText("Confirm before &viewing a file");				
				// Here the absence of the key means confirmation is on. Unchecking stores 0, the
				// id of the "View file" button that viewFile accepts; checking removes the key
				// again.
				miConfirmView.setSelection(! AppProperties.INSTANCE.getDontAskAgainSettings().contains("gridfs_confirm_view"));
				miConfirmView.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (miConfirmView.getSelection()) {
							AppProperties.INSTANCE.getDontAskAgainSettings().remove("gridfs_confirm_view");
						} else {
							AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_confirm_view", 0);
						}
					}
				});
			}
		});

		ToolBar toolBarSettings = new ToolBar(toolBar, SWT.FLAT);
		toolBarSettings.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		final ToolItem tbitSettings = new ToolItem(toolBarSettings, SWT.PUSH);
		tbitSettings.setImage(ImageSource.getImage("/t3/utils/fc/16x16/cog_with_bullet_arrow_down_edited.png"));
		tbitSettings.setToolTipText("Settings");
		tbitSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				// Positions the menu at the lower-left corner of the cog button, converted to
				// display coordinates, so it drops down below the button.
				Rectangle rect = tbitSettings.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBarSettings.toDisplay(pt);
				settingsMenu.setLocation(pt.x, pt.y);
				settingsMenu.setVisible(true);
			}
		});
	}

	/**
	 * Creates the bottom status bar.
	 * 
	 * @return A composite holding it.
	 */
	protected Composite createBottomStatusBar() {
		// Four cells from left to right: cancel icon, progress bar, separator and status label.
		// The first two stay hidden until an operation has been running for 500 ms.
		this.bottomStatusBar = new Composite(this, SWT.BORDER);
		GridData barData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		this.bottomStatusBar.setLayoutData(barData);
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginTop = 2;
		gridLayout.marginBottom = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 3;
		gridLayout.marginRight = 3;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		this.bottomStatusBar.setLayout(gridLayout);		
		
		this.lblCancel = Components.createIconButton(this.bottomStatusBar);
		this.lblCancel.setImage(this.iconCancel16x16);
		this.lblCancel.setVisible(false);
		this.lblCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				cancelOperation();
			}
		});
		
		this.progressBar = new ProgressBar(this.bottomStatusBar, SWT.HORIZONTAL);
		GridData pBarGrData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		pBarGrData.widthHint = 150;
		this.progressBar.setLayoutData(pBarGrData);
		this.progressBar.setVisible(false);
		this.progressBar.setMinimum(0);
		// A maximum of 100 matches the percentage values delivered through updateProgress.
		this.progressBar.setMaximum(100);
		
		Label lblSep = new Label(this.bottomStatusBar, SWT.SEPARATOR);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.heightHint = 16;
		lblSep.setLayoutData(gd);
		this.lblStatus = new Label(this.bottomStatusBar, SWT.NONE);
		this.lblStatus.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		return this.bottomStatusBar;
	}

	/**
	 * Create the main directory table view with its columns.
	 * 
	 * @param parent Parent to which the table is attached.
	 */
	void createDirTable(Composite parent) {
		// Builds the table and its seven columns with label providers, the comparator, the key,
		// mouse and drag-and-drop handlers, cell editor activation and the context menu.
		Composite dirTableContainer = new Composite(parent, SWT.NONE);
		GridLayout dirTableContainerLayout = new GridLayout(1, false);
		dirTableContainerLayout.marginWidth = 0;
		dirTableContainerLayout.marginRight = 0;
		dirTableContainerLayout.marginLeft = 0;
		dirTableContainerLayout.marginHeight = 0;
		dirTableContainerLayout.marginBottom = 0;
		dirTableContainerLayout.marginTop = 0;
		dirTableContainer.setLayout(dirTableContainerLayout);
		dirTableContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		this.dirTable = new Table(dirTableContainer, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		this.dirTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.dirTableViewer = new T3TableViewer(dirTable);
		
		TableViewerColumn vCol = new TableViewerColumn(dirTableViewer, SWT.NONE);
		final TableColumn colName = vCol.getColumn();
		colName.setText("Name");
		colName.setWidth(250);
		vCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof GridFsFile) {
					return ((GridFsFile)element).getName();
				}
				return "";
			}
			@Override
			public Image getImage(Object element) {
				return iconFile16x16;
			}
		});
		colName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortCol(colName, GridFsField.NAME);
			}
		});
		// The Name column is editable through a file name editor. It receives this tab as its
		// first argument, so that edits can be sent back through the tab.
		this.fileNameCellEditor = new GridFsFileNameEditor(this, this.dirTableViewer, this.uiActionHandler.getCellEditorProvider());
		vCol.setEditingSupport(this.fileNameCellEditor);
		
		vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
		final TableColumn colSize = vCol.getColumn();
		colSize.setText("Size");
		colSize.setWidth(100);
		vCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof GridFsFile) {
					// Sizes are formatted by the shared DB value converter, the same way
					// copyValues formats them.
					return dbValueConverter.convertValueToString(((GridFsFile) element).getSize());
				}
				return "";
			}
		});
		colSize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortCol(colSize, GridFsField.SIZE);
			}
		});
		
		vCol = new TableViewerColumn(dirTableViewer, SWT.NONE);
		final TableColumn colType = vCol.getColumn();
		colType.setText("Type");
		colType.setWidth(100);
		vCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof GridFsFile) {
					return ((GridFsFile)element).getType();
				}
				return "";
			}
		});
		colType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortCol(colType, GridFsField.TYPE);
			}
		});
		// The Type column gets its own editor; like the name editor, it is handed this tab and the
		// controller's cell editor provider.
		GridFsFileTypeEditor fileTypeCellEditor = new GridFsFileTypeEditor(this, this.dirTableViewer, this.uiActionHandler.getCellEditorProvider());
		vCol.setEditingSupport(fileTypeCellEditor);
		
		vCol = new TableViewerColumn(dirTableViewer, SWT.NONE);
		final TableColumn colUploaded = vCol.getColumn();
		colUploaded.setText("Uploaded on");
		colUploaded.setWidth(150);
		vCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null || !(element instanceof GridFsFile))
					return "";
				return dbValueConverter.convertValueToString(((GridFsFile)element).getUploadDate());
			}
		});
		colUploaded.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortCol(colUploaded, GridFsField.UPLOAD_DATE);
			}
		});
		
		vCol = new TableViewerColumn(dirTableViewer, SWT.NONE);
		final TableColumn colMD5 = vCol.getColumn();
		colMD5.setText("MD5");
		colMD5.setWidth(125);
		vCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null || !(element instanceof GridFsFile))
					return "";
				return ((GridFsFile)element).getMD5();
			}
		});
		colMD5.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortCol(colMD5, GridFsField.MD5);
			}
		});
		
		vCol = new TableViewerColumn(dirTableViewer, SWT.NONE);
		final TableColumn colID = vCol.getColumn();
		colID.setText("ID");
		colID.setWidth(125);
		vCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null || !(element instanceof GridFsFile))
					return "";
				return dbValueConverter.convertValueToString(((GridFsFile)element).getId());
			}
		});
		colID.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortCol(colID, GridFsField.ID);
			}
		});
		
		vCol = new TableViewerColumn(dirTableViewer, SWT.NONE);
		final TableColumn colMetaData = vCol.getColumn();
		colMetaData.setText("Meta Data");
		colMetaData.setWidth(300);
		vCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// The cell shows metadata as mongoexport-style JSON. Files whose metadata could
				// not be read show the escaped error text instead, and files without metadata show
				// an empty cell.
				if (!(element instanceof GridFsFile))
					return "";
				GridFsFile file = (GridFsFile) element;
				if (file.hasIllegalMetadata())
					return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(file.getMetadataError());
				if (file.getMetaData() == null)
					return "";
				return dbValueConverter.getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(file.getMetaData()).text;
			}
			@Override
			public Point getToolTipShift(Object object) {
				return new Point(5, 5);
			}
			// The tooltip shows the same metadata through the default JSON serializer with no
			// options, or the unescaped error text. Returning null means no tooltip for that row.
			@Override
			public String getToolTipText(Object element) {
				if (!(element instanceof GridFsFile))
					return null;
				GridFsFile file = (GridFsFile) element;
				if (file.hasIllegalMetadata())
					return file.getMetadataError();
				if (file.getMetaData() == null)
					return null;
				return dbValueConverter.getJsonSerializer().serialize(file.getMetaData(), SerializationOption.NONE).text;
			}
		});
		// Enables the getToolTipText and getToolTipShift overrides above. NO_RECREATE keeps one
		// tooltip alive while the mouse stays within the same cell.
		ColumnViewerToolTipSupport.enableFor(dirTableViewer, ToolTip.NO_RECREATE);
		// ArrayContentProvider takes the List passed to setInput. Because refresh reads that list
		// again, changes that addFile and removeFile make to result.files appear after updateView.
		dirTableViewer.setContentProvider(new ArrayContentProvider());
		this.colComparator = new GridFsViewerComparator(this.dbValueConverter);
		dirTableViewer.setComparator(this.colComparator);

		dirTable.setLinesVisible(true);
		dirTable.setHeaderVisible(true);
		
		// A double click anywhere in the table views the selected file, under the same busy and
		// single-selection checks as the F3 key.
		this.dirTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				GridFsViewTab.this.viewFile();
			}
		});
		
		this.dirTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showSelectedFileStatus();
			}
		});
		
		this.dirTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Each handled shortcut sets e.doit to false so the table does not also act on the
				// key. MOD1 is Ctrl, or Command on macOS.
				if (e.keyCode == SWT.F3) {
					e.doit = false;
					GridFsViewTab.this.viewFile();
				} else if (e.keyCode == SWT.F2) {
					e.doit = false;
					GridFsViewTab.this.renameFile();
				} else if (e.keyCode == SWT.DEL) {
					e.doit = false;
					GridFsViewTab.this.removeFiles();
				} else if (e.keyCode == 'c' && (e.stateMask & SWT.MOD1) > 0) {
					e.doit = false;
					GridFsViewTab.this.copyValues();
				} else if (e.keyCode == 'm' && (e.stateMask & SWT.MOD1) > 0) {
					e.doit = false;
					GridFsViewTab.this.editMetaData();
				} else if (e.keyCode == 'o' && (e.stateMask & SWT.MOD1) > 0) {
					e.doit = false;
					GridFsViewTab.this.addFiles();
				} else if (e.keyCode == 's' && (e.stateMask & SWT.MOD1) > 0) {
					e.doit = false;
					GridFsViewTab.this.writeOutFiles();
				} else if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)) {
					// Enter opens the metadata editor only when the focus cell is in column 6
					// (Meta Data) and exactly one row is selected. In other columns, Enter is left
					// to the cell editor activation set up below.
					if (GridFsViewTab.this.getSelectedColumnIndex() == 6 && ArrayHelpers.hasOneElement(GridFsViewTab.this.dirTable.getSelection())) {
						e.doit = false;
						GridFsViewTab.this.editMetaData();
					}
				} else {
					// Keys not handled above go to processCommonKeyShortcuts, which handles
					// Ctrl+F.
					GridFsViewTab.this.processCommonKeyShortcuts(e);
				}
			}
		});
		
		// Rows can be dragged as a move carrying only a fixed marker text, not file content.
		int operations = DND.DROP_MOVE;
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		dirTableViewer.addDragSupport(operations, transferTypes, new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					event.data = "GridFsViewTab_drag_source";
				}
			}
		});
        // Drop target for file lists from the desktop; FileTransfer is the only accepted type.
        operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        final DropTarget dropTarget = new DropTarget(this.dirTable, operations);
		final FileTransfer fileTransfer = FileTransfer.getInstance();
        Transfer[] types = new Transfer[]{fileTransfer};
        dropTarget.setTransfer(types);
        dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void drop(DropTargetEvent event) {
				// A busy tab refuses the drop with a message instead of queuing a second
				// operation.
				if (GridFsViewTab.this.isBusy) {
					MessageDialog.openInformation(GridFsViewTab.this.getShell(), "Busy", "Previous operation still running!");
					return;
				}
                if (fileTransfer.isSupportedType(event.currentDataType)) {
                	// Drops whose data is not a file name array are ignored.
                	if (! (event.data instanceof String[]))
                		return;
                	String[] fileNames = (String[]) event.data;
                	ArrayList<File> inFiles = new ArrayList<File>();
                	// Empty names are skipped, but a single directory cancels the whole drop. For
                	// example, dropping two files and one folder uploads nothing.
                	for(String fileName : fileNames) {
                		if (fileName == null || fileName.isEmpty())
                			continue;
                		File file = new File(fileName);
                		if (file.isDirectory()) {
							MessageDialog.openInformation(GridFsViewTab.this.getShell(), 
									"Folder drag&drop", "Uploading folders isn't currently supported yet.\nPlease drop us a line of feedback to up-vote this feature request.");
                			return;
                		}
						inFiles.add(file);
                	}
			        // Add options are asked for only when at least one file remains. A null result
			        // from getAddOptions means the user backed out, and nothing is uploaded.
			        if (inFiles.size() > 0) {
					    Tuple<Integer, Integer> addOptions = getAddOptions();
					    if (addOptions == null)
					    	return;
				        GridFsViewTab.this.uiActionHandler.addFiles(connection, database, bucket, GridFsViewTab.this, 
				        		inFiles, addOptions.first == ADD_WITH_PATH_ID, addOptions.second == REPLACE_FILES_ID);
				        showOperationStatus("Adding files", true);
			        }
                }
			}
        });
        
		// Tracks the focused cell. getSelectedColumnIndex reads it to decide which column
		// copyValues and the Enter key act on.
		TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(dirTableViewer, new T3FocusCellOwnerDrawHighlighter(dirTableViewer));
		// Editing starts only with exactly one row selected and either a programmatic request, as
		// from renameFile, or the Enter key. Mouse clicks never open an editor.
		ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(dirTableViewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				boolean singleSelect = ((IStructuredSelection) GridFsViewTab.this.dirTableViewer.getSelection()).size() == 1;
				boolean keyActivation = event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR;
				return singleSelect && (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC ||  keyActivation);
			}
		};
        dirTableViewer.setFocusCellManager(focusCellManager);
		// TABBING_VERTICAL moves editing to the same column of the next row on Tab.
		// KEYBOARD_ACTIVATION lets key events reach the activation strategy above.
		TableViewerEditor.create(dirTableViewer, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_VERTICAL | 
				ColumnViewerEditor.KEYBOARD_ACTIVATION);

		// The context menu is emptied and refilled on every show, so its items match the selection
		// at the moment of the right click.
		final Menu popup = new Menu(this.dirTable);
		popup.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				MenuItem[] items = popup.getItems();
				for (int i = 0; i < items.length; i++)
					items[i].dispose();
				GridFsViewTab.this.fillPopupMenu(popup);
			}
		});
		this.dirTable.setMenu(popup);
		
		// On macOS the table is packed, redrawn and its parent laid out again asynchronously,
		// after the current layout pass.
		if (OperatingSystem.isMac()) {
			// Force a re-layout of the table on Mac
			this.dirTable.pack();
			this.dirTable.getParent().redraw();
			this.dirTable.getDisplay().asyncExec(() -> this.dirTable.getParent().layout(true, true));
		}
	}

	/**
	 * Sets a selected column as a sort column.
	 *  
	 * @param col Column to be set as sort column.
	 * @param sortField Sort field in the result object.
	 */
	private void setSortCol(TableColumn col, GridFsField sortField) {
		// Hands the field to the comparator and mirrors the comparator's resulting direction in
		// the header arrow. Whether a repeated click flips the order is decided inside the
		// comparator.
		this.colComparator.setSortField(sortField);
	    this.dirTable.setSortColumn(col);
	    this.dirTable.setSortDirection(this.colComparator.getDirection());
	    // The refresh re-sorts the rows already loaded without querying the database.
	    this.dirTableViewer.refresh();
	}

	/**
	 * Processes common keyboard shortcuts like CTRL-F.
	 * 
	 * @param e Key event.
	 */
	protected void processCommonKeyShortcuts(KeyEvent e) {
		// Ctrl+F selects the whole criteria text and focuses it, so typing replaces the previous
		// search.
		if (e.keyCode == 'f' && (e.stateMask & SWT.MOD1) > 0) {
			e.doit = false;
			if (this.criteriaEditor != null) {
				this.criteriaEditor.getText().selectAll();
				this.criteriaEditor.getText().setFocus();
			}
		}		
	}

	/**
	 * Determines which menu options to display for the current selection.
	 */
	public MenuItemStates determineMenuOptions() {
		// Adding is always offered. Save and remove need at least one selected row, and rename
		// needs exactly one. View and metadata editing need exactly one row that holds a
		// GridFsFile.
		MenuItemStates states = new MenuItemStates();
		TableItem[] sel = this.dirTable.getSelection();
		if (sel != null && sel.length > 0) {
			states.mnExportFiles = true;
			states.mnRemoveFiles = true;
		}
		states.mnAddFiles = true;
		if (sel != null && sel.length == 1) {
			states.mnRenameFile = true;
			states.mnEditMetaData = (sel[0].getData() instanceof GridFsFile);
			if (sel[0].getData() instanceof GridFsFile) { 
	        	states.mnOpenFile = true;
			}
		}
		return states;
	}
	
	/**
	 * Creates the popup menu the moment the user right clicks on the SWT table.
	 * 
	 * @param menu Menu to be filled.
	 */
	public void fillPopupMenu(Menu menu) {
		// Adds the file actions in a fixed order according to the flags, then always appends
		// Refresh View and Copy.
		MenuItemStates states = determineMenuOptions();
		boolean sep = false;
		
		if (states.mnAddFiles) {
			sep = true;
	        MenuItem item = new AccMenuItem(menu, SWT.NONE);
	        item.setText("Add Files...");
	        item.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));	        
	        item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					GridFsViewTab.this.addFiles();
				}
			});			
		}
		
		if (states.mnRemoveFiles) {
			sep = true;
	        MenuItem item = new AccMenuItem(menu, SWT.NONE);
	        item.setText("Remove File(s)");
	        item.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
	        item.setAccelerator(SWT.DEL);
	        item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					GridFsViewTab.this.removeFiles();
				}
			});			
		}

		if (states.mnExportFiles) {
			sep = true;
	        MenuItem item = new AccMenuItem(menu, SWT.NONE);
	        item.setText("Save To Disk ...");
	        item.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/disk.png"));
	        item.setAccelerator(SWT.MOD1 + 'S');
	        item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					GridFsViewTab.this.writeOutFiles();
				}
			});			
		}

		if (states.mnRenameFile) {
			sep = true;
	        MenuItem item = new AccMenuItem(menu, SWT.NONE);
	        item.setText("Rename File...");
	        item.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
	        item.setAccelerator(SWT.F2);
	        item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					GridFsViewTab.this.renameFile();
				}
			});			
		}

		if (states.mnOpenFile) {
			sep = true;
	        MenuItem item = new AccMenuItem(menu, SWT.NONE);
	        item.setText("View File");
	        item.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/magnifier.png"));
	        item.setAccelerator(SWT.F3);
	        item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					GridFsViewTab.this.viewFile();
				}
			});			
		}

		if (states.mnEditMetaData) {
			sep = true;
	        MenuItem item = new AccMenuItem(menu, SWT.NONE);
	        item.setText("Edit Meta Data...");
	        item.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
	        item.setAccelerator(SWT.MOD1 + 'M');
	        item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					GridFsViewTab.this.editMetaData();
				}
			});			
		}

		if (sep) {
			sep = false;
			new MenuItem(menu, SWT.SEPARATOR);
		}
		
		if (sep)
			new MenuItem(menu, SWT.SEPARATOR);
		
        // Refresh View is present whatever the selection, since it only reruns the current query.
        MenuItem item = new AccMenuItem(menu, SWT.NONE);
        item.setText("Refresh View");
        item.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));        
        item.setAccelerator(SWT.MOD1 + 'R');
        item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab.this.refreshView();
			}
		});			
        
        new MenuItem(menu, SWT.SEPARATOR);      
        
        item = new AccMenuItem(menu, SWT.NONE);
        item.setText("Copy");
        item.setAccelerator(SWT.MOD1 + 'C');
        item.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy.png"));        
        item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab.this.copyValues();
			}
		});        
	}

	/**
	 * Starts in-place editing of the Name column (index 0) for one selected file. This is a
	 * programmatic activation, which the strategy in createDirTable allows only with a single
	 * selection.
	 */
	public void renameFile() {
		TableItem[] selItems = this.dirTable.getSelection();
		if (selItems == null || selItems.length != 1)
			return;

		if (selItems[0].getData() instanceof GridFsFile) {
			this.dirTableViewer.editElement(selItems[0].getData(), 0);
		}
	}
	
	/**
	 * Edits the metadata of exactly one selected file in a JSON dialog, then asks the controller
	 * to store it.
	 */
	public void editMetaData() {
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}

		TableItem[] selItems = this.dirTable.getSelection();
		if (selItems == null || selItems.length != 1)
			return;

		if (! (selItems[0].getData() instanceof GridFsFile))
			return;
		
		GridFsFile file = (GridFsFile) selItems[0].getData();
		
		// Files without metadata start from an empty object "{ }".
		String json;
		Document metaDataDoc = file.getMetaData();
		if (metaDataDoc == null)
			json = "{ }";
		else
			json = this.dbValueConverter.getJsonSerializer().serialize(file.getMetaData(), SerializationOption.NONE).text;

		int cursorStart = 0, cursorEnd = 0;
		
		// The loop reopens the editor until the JSON parses, NO_ID is returned, or the dialog ends
		// in another way. The editor receives a validity check that treats a non-null result from
		// validateJson as valid.
		do {
			JsonDocEditor editor = new GridFsMetaDataEditor(this.getShell(), 
					(j)->{return this.uiActionHandler.validateJson(j) != null; }, cursorStart, cursorEnd);
			editor.setTitle(file.getName() + " - Meta Data");
			editor.setOkTitle("Update");
			editor.setContent(json);
			
			int res = editor.open();
			if (res == IDialogConstants.OK_ID) {
				// The edited text is kept in json before validation, so after a parse error the
				// editor reopens with the user's text instead of the original.
				json = editor.getContent();
				
				try {
					this.uiActionHandler.validateJson(json);
					break;
				} catch (JsonParseException ex) {
					MessageDialog.openInformation(this.getShell(), 
							"JSON Parse Error", ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
					// Moves the caret to the error offset for the next round; an error at offset
					// 42 reopens the editor with the cursor at 42.
					cursorStart = cursorEnd = ex.getErrPos();
				}				
				
			} else if (res != IDialogConstants.NO_ID) {
				// Any result other than OK or NO_ID abandons the edit without calling the
				// controller.
				return;

			} else {
				// NO_ID leaves json null and still goes on to the updateMetaData call with that
				// null.
				json = null;
				break;
			}

		} while (true);
		
		// The controller returns whether it started an update. Only then is the busy status shown,
		// and it cannot be cancelled.
		if (this.uiActionHandler.updateMetaData(this.connection, this.database, this.bucket, this, file, json)) {
			showOperationStatus("Update meta data...", false);
		}
	}

	/**
	 * Stored as given and passed with every controller call; showResult also displays it.
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
	
	/**
	 * Asks for a target directory and then collects the selected files. One file without a name
	 * aborts the whole save before the controller is called.
	 */
	public void writeOutFiles() {
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}

		TableItem[] sel = this.dirTable.getSelection();
		if (sel == null || sel.length == 0)
			return;

		DirectoryDialog dlg = new DirectoryDialog(this.getShell(), SWT.NONE);
		dlg.setText("Save To Disk");
		dlg.setMessage("Select the target directory");
		String dir = dlg.open();
		if (dir == null)
			return;
				
		ArrayList<GridFsFile> files = new ArrayList<GridFsFile>();
		for(TableItem item : sel) {
			Object data = item.getData();
			if (! (data instanceof GridFsFile))
				continue;
			GridFsFile file = (GridFsFile) data;
			if (Strings.isNullOrEmpty(file.getName())) { 
				MessageDialog.openInformation(this.getShell(), "Save To Disk", 
						"A file in your selection does not have a file name.\n\nPlease rename it first.");
				return;
			}

			files.add(file);
		}
		
		this.uiActionHandler.writeOutFiles(this.connection, this.database, this.bucket, this, files, dir);
	}

	/**
	 * Removes all selected files after a confirmation dialog.
	 */
	public void removeFiles() {
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}
		
		TableItem[] sel = this.dirTable.getSelection();
		if (sel == null || sel.length == 0)
			return;

		int res = MessageDialogs.openDialog(this.getShell(), "Remove files", "Remove selected file(s) ?", 
				MessageDialog.QUESTION, "&Remove files", "&Cancel", false);
		// Only the OK result proceeds; any other answer leaves everything unchanged.
		if (res != Dialog.OK)
			return;
		
		// Rows without a GridFsFile are skipped, so the list may be shorter than the selection.
		ArrayList<GridFsFile> files = new ArrayList<GridFsFile>();
		for(TableItem item : sel) {
			Object data = item.getData();
			if (! (data instanceof GridFsFile))
				continue;
			files.add((GridFsFile)data);
		}
		
		// The status is cancellable, so a long removal can be stopped through the cancel icon.
		this.uiActionHandler.removeFiles(this.connection, this.database, this.bucket, this, files);
		showOperationStatus("Removing files", true);
	}

	/**
	 * Shows a relevant 'File Add' method dialogs.
	 * <br><br>
	 * Starts by asking for basenames vs. absolute paths (storing the selection, unless asked again is "de-selected").
	 * <br><br>
	 * Continues by asking whether to replace or add files (same as basenames vs. abs paths -- selection can be stored).
	 * 
	 * @return Tuple: (preferred file name selection, preferred replacement selection) 
	 */
	private Tuple<Integer, Integer> getAddOptions() {
		// Both dialogs use don't-ask-again keys that the settings menu also edits. Only 0 or 1
		// counts as an answer; any other button id returns null and stops the add.
		int pathButtonId = MessageDialogs.openDontAskAgainDialog(this.getShell(), "Add Files", 
				"Add file(s) with absolute paths?", MessageDialog.QUESTION, 
				"gridfs_add_abs_path", "Add without path", "Add with path", IDialogConstants.CANCEL_LABEL, true, 2);
		if (pathButtonId != ADD_NAME_ONLY_ID && pathButtonId != ADD_WITH_PATH_ID)
			return null;
			
		int replaceButtonId = MessageDialogs.openDontAskAgainDialog(this.getShell(), "Add Files", 
				"MongoDB allows you to store multiple files of the same name.\n\nDo you want to replace existing files with the same name?", MessageDialog.QUESTION, 
				"gridfs_replace", "Add as new files", "Replace existing files", IDialogConstants.CANCEL_LABEL, true, 2);
		if (replaceButtonId != ADD_NEW_FILES_ID && replaceButtonId != REPLACE_FILES_ID)
			return null;
		
		// The first value is the path choice and the second the replace choice. Callers compare
		// them with ADD_WITH_PATH_ID and REPLACE_FILES_ID.
		return new Tuple<Integer, Integer>(pathButtonId, replaceButtonId);
	}
	
	/**
	 * Picks files with a multi-select dialog, asks the add options, and hands the files to the
	 * controller.
	 */
	public void addFiles() {
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}	
		
	    try {
		    final FileDialog dlg = new FileDialog(this.getShell(), SWT.OPEN | SWT.MULTI);
	        dlg.setOverwrite(true);
	        dlg.setText("Add Files");
	        String[] filterExt = { "*.*" };
	        dlg.setFilterExtensions(filterExt);
	        String[] filterNames = { "All files" };
	        dlg.setFilterNames(filterNames);
	        // Opens in the folder last used by any tab, because mostRecentPath is static; null
	        // leaves the starting folder to the dialog.
	        dlg.setFilterPath(mostRecentPath);
	        String selected = dlg.open();
	        if (selected == null)
	            return;

		    // Asked after the files are chosen. Backing out here also leaves mostRecentPath
		    // unchanged.
		    Tuple<Integer, Integer> addOptions = getAddOptions();
	        if (addOptions == null)
	        	return;
	        
	        mostRecentPath = dlg.getFilterPath();
	        // getFileNames returns bare names, so each is joined with the filter path. For
	        // example, folder /tmp with names a.txt and b.png gives /tmp/a.txt and /tmp/b.png.
	        String[] fileNames = dlg.getFileNames();
	        ArrayList<File> inFiles = new ArrayList<File>();
	        for(String fileName : fileNames) {
	        	File in = new File(mostRecentPath, fileName);
	        	inFiles.add(in);
	        }
	        this.uiActionHandler.addFiles(this.connection, this.database, this.bucket, this, 
	        		inFiles, addOptions.first == ADD_WITH_PATH_ID, addOptions.second == REPLACE_FILES_ID);
	        showOperationStatus("Adding files", true);
		} catch (Throwable t) {
			// Any failure, including runtime errors from the controller call, ends in an error
			// dialog and a log entry instead of escaping into the SWT event loop.
			MessageDialog.openError(this.getShell(), "Execution Error", "Could not execute the operation. Please try again.");
			Logger.error(t, "Could not execute the operation. Please try again.");
		}
	}

	/**
	 * Opens one selected file through the controller, after an optional confirmation.
	 */
	public void viewFile() {
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}
		
		TableItem[] sel = this.dirTable.getSelection();
		if (sel == null || sel.length != 1)
			return;
		if (! (sel[0].getData() instanceof GridFsFile))
			return;
		GridFsFile file = (GridFsFile) sel[0].getData();

		// Only button 0, "View file", proceeds. The "gridfs_confirm_view" key is the one the
		// settings menu toggles.
		int buttonId = MessageDialogs.openDontAskAgainDialog(this.getShell(), "View File", 
				file.getName() + "\n\nOpen with default viewer?", MessageDialog.QUESTION, 
				"gridfs_confirm_view", "View file", IDialogConstants.CANCEL_LABEL, true, 1);
		if (buttonId != 0)
			return;
		this.uiActionHandler.openFile(this.connection, this.database, this.bucket, this, file);
		// Opening is not cancellable, so the cancel icon is shown disabled for this operation.
		showOperationStatus("Opening file", false);
	}

	/**
	 * Shows a status text in the status bar.
	 * 
	 * @param statusMsg Text to show.
	 */
	private void showStatus(String statusMsg) {
		// Ignored while busy, so the running operation's message stays visible.
		if (this.isBusy)
			return;
		
		this.lblStatus.setText(statusMsg);
		this.bottomStatusBar.layout(true, true);
	}

	/**
	 * One row shows its file name, and several rows show a count such as "3 file(s) selected". An
	 * empty selection leaves the text as it was.
	 */
	private void showSelectedFileStatus() {
		TableItem[] selItems = this.dirTable.getSelection();
		if (selItems == null || selItems.length == 0)
			return;
		
		if (selItems.length == 1) {
			if (! (selItems[0].getData() instanceof GridFsFile))
				return;
			GridFsFile file = (GridFsFile) selItems[0].getData();			
			showStatus(file.getName());
		} else {
			showStatus(String.format("%d file(s) selected", selItems.length));
		}
	}

	/**
	 * Copies the focus column's value of every selected row, one row per line; three rows with
	 * focus on Name give "a\nb\nc". Without a focus cell the index is -1, and no values are
	 * appended.
	 */
	public void copyValues() {
		TableItem[] selItems = this.dirTable.getSelection();
		if (selItems == null || selItems.length == 0)
			return;

		int selColIndex = getSelectedColumnIndex();
		
		StringBuilder values = new StringBuilder();
		boolean isFirst = true;
		for(TableItem selItem : selItems) {
			if (isFirst)
				isFirst = false;
			else
				values.append('\n');
			
			if (! (selItem.getData() instanceof GridFsFile))
				continue;
			GridFsFile file = (GridFsFile) selItem.getData();
			
			switch (selColIndex) {
			case 0:
				values.append(file.getName());
				break;
			case 1:
				values.append(this.dbValueConverter.convertValueToString(file.getSize()));
				break;
			case 2:
				values.append(file.getType());
				break;
			case 3:
				values.append(this.dbValueConverter.convertValueToString(file.getUploadDate()));
				break;
			case 4:
				values.append(file.getMD5());
				break;
			case 5:
				values.append(this.dbValueConverter.convertValueToString(file.getId()));
				break;
			case 6:
				// Metadata is copied as Mongo shell JSON, while the cell shows mongoexport JSON.
				values.append(this.dbValueConverter.getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(file.getMetaData()).text);
				break;
			}
		}
		if (! (selItems[0].getData() instanceof GridFsFile))
			return;
		
		TextTransfer textTransfer = TextTransfer.getInstance();
		// The SWT clipboard holds an OS resource, so it is disposed right after its contents are
		// set.
		Clipboard cb = new Clipboard(this.getDisplay());
		cb.setContents(new Object[]{values.toString()}, new Transfer[]{textTransfer});
		cb.dispose();
	}

	/**
	 * Returns the index of the currently selected column.
	 * 
	 * @return The column of the focus cell, or -1 if there is no focus cell.
	 */
	private int getSelectedColumnIndex() {
		// The focus cell comes from the viewer's editor support set up in createDirTable, not from
		// the row selection.
		ViewerCell cell = dirTableViewer.getColumnViewerEditor().getFocusCell();
		if (cell == null)
			return -1;
		return cell.getColumnIndex();
	}	
	
	/**
	 * Shows a delayed operation status.
	 * It is assumed that the operation will always be carried out in a separate (background) thread
	 * (see usage of {@link #currPercentageDone}).
	 * Call {@link #operationDone()} to stop the delayed status presenter.
	 * 
	 * @param status Operation status message to display.
	 * @param isCancelable Whether to support the ability to cancel the operation.
	 */
	private void showOperationStatus(final String status, boolean isCancelable) {
		// Stops any previous presenter and resets the progress to 0 before a new one starts.
		if (this.currDelayedStatusPresenter != null)
			this.currDelayedStatusPresenter.interrupt();
		this.currPercentageDone = 0;
		progressBar.setSelection(0);
		Display display = this.getDisplay();
		// Each call takes a new id. The thread and its UI runnables compare it with
		// currDelayedStatusId, so a presenter whose operation was ended by operationDone (which
		// increments the id) or replaced by a newer call stops changing the UI.
		final int myId = ++currDelayedStatusId;
		Runnable statusPresenter = new Runnable() {
			@Override
			public void run() {
				try {
					// A 500 ms grace period means operations that finish sooner never show the
					// progress bar. For example, a 300 ms query calls operationDone first, the id
					// no longer matches, and the thread exits.
					Thread.sleep(500);
					if (Thread.currentThread().isInterrupted()) {
						Logger.debug("Status thread terminated");
						return;
					}					
					if (currDelayedStatusId != myId) {
						Logger.debug("Status thread terminated");
						return;
					}
					// Widget access goes through asyncExec because this code runs off the UI
					// thread. The runnable checks disposal and the id again, since both may change
					// before it runs.
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							if (isDisposed())
								return;
							if (currDelayedStatusId == myId) {
								GridFsViewTab.this.progressBar.setVisible(true);
								GridFsViewTab.this.lblStatus.setText(status);
								GridFsViewTab.this.lblCancel.setVisible(true);
								GridFsViewTab.this.lblCancel.setEnabled(isCancelable);
								GridFsViewTab.this.bottomStatusBar.layout(true);
							}
						}
					});
					do {
						// Polls every 250 ms and pushes currPercentageDone, written by
						// updateProgress, into the bar. A value of 0 is not pushed, so the bar
						// keeps its reset position.
						Thread.sleep(250);
						if (Thread.currentThread().isInterrupted()) {
							Logger.debug("Status thread terminated");
							return;
						}					
						if (currDelayedStatusId != myId) {
							Logger.debug("Status thread terminated");
							return;
						}
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								if (isDisposed())
									return;
								if (currDelayedStatusId == myId && currPercentageDone > 0) {
									progressBar.setSelection(currPercentageDone);
								}
							}
						});
						
					} while (true);
				} catch (InterruptedException ex) {
					// An interrupt during a sleep ends the thread here; interrupts that arrive
					// between sleeps are caught by the isInterrupted checks.
					Logger.debug("Status thread terminated");
				}
			}			
		};
		// isBusy is set at once on the UI thread, so any action after this call sees the busy
		// state before the thread shows anything.
		this.isBusy = true;
		this.currDelayedStatusPresenter = new Thread(statusPresenter, "DelayedStatusPresenter-GridFS " + myId);
		this.currDelayedStatusPresenter.start();		
	}

	/**
	 * Called by the UI when cancel is requested.
	 * It will notify the controller that shall now try to cancel the operation
	 * (calling its {@link GridFsViewControllerCallbacks} when eventually done).
	 */
	private void cancelOperation() {
		// Cancelling only sends the request. The controller ends the operation through the
		// callbacks, and operationDone then clears the busy state.
		if (this.isBusy)
			this.uiActionHandler.cancelGridFSOperation(this);
	}
	
	/**
	 * Called by the UI itself when changing a file name (took place in the cell editor).
	 * Will notify the controller that shall now do the necessary and call {@link GridFsViewControllerCallbacks} when done.
	 * 
	 * @param file File to be renamed.
	 * @param newName Full file name to switch to.
	 */
	void renameFile(GridFsFile file, String newName) {
		// Used with the new name of an edited Name cell. The rename runs as a non-cancellable
		// operation.
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}	
		// A null file is ignored without contacting the controller.
		if (file == null)
			return;
		this.uiActionHandler.renameFile(this.connection, this.database, this.bucket, this, file, newName);
		showOperationStatus("Renaming file", false);
	}
	
	/**
	 * Called by the UI itself when changing a file type (took place in the cell editor).
	 * Will notify the controller that shall now do the necessary and call {@link GridFsViewControllerCallbacks} when done.
	 * 
	 * @param file File to be updated.
	 * @param mimeType New mime type to use.
	 */
	void setFileType(GridFsFile file, String mimeType) {
		// Changes the content type of one file; unlike renaming, this operation can be cancelled.
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}	
		this.uiActionHandler.changeContentType(this.connection, this.database, this.bucket, this, file, mimeType);
		showOperationStatus("Changing content type", true);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// GridFsViewControllerCallbacks
	// ///////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void operationDone() {
		// Ignored once the tab is disposed or disposing, so a controller that finishes late does
		// not touch widgets.
		if (this.isDisposed() || this.isDisposing)
			return;
		if (this.currDelayedStatusPresenter != null)
			this.currDelayedStatusPresenter.interrupt();
		// Incrementing the id invalidates UI runnables the presenter has already queued, in case
		// they run after this.
		this.currDelayedStatusId++;
		this.lblStatus.setText("");
		this.progressBar.setVisible(false);
		this.lblCancel.setVisible(false);
		this.bottomStatusBar.layout(true);
		// Clearing isBusy last lets the guarded actions start again.
		this.isBusy = false;
	}

	/**
	 * Initiates a re-paint of the view table.
	 * 
	 * @param result Result object
	 */
	public void showResult(GridFsResult result) {
		// Skipped while disposing, for the same reason as in operationDone.
		if (this.isDisposed() || this.isDisposing)
			return;
		
		this.result = result;
		this.lblHost.setText(this.connection.getCurrentServerShortString());
		this.lblDB.setText(this.database);
		this.lblBucket.setText(this.bucket);
		this.databaseInfoBar.layout(true, true);
		// Skip and limit are taken from the result, so a last-page request shows result.from
		// instead of -1.
		this.txtSkip.setText(String.valueOf(result.from));
		this.txtLimit.setText(String.valueOf(result.limit));
		// The list becomes the viewer input and is shared with addFile and removeFile, which edit
		// it in place.
		this.dirTableViewer.setInput(result.files);
		// Focusing the table also fires its focus listener, which enables the GridFS toolbar
		// through gotOverallFocus.
		this.dirTable.setFocus();
	}

	/**
	 * Silently adds a file after it has been added in the background.
	 * 
	 * @param file Added file.
	 * @param replace Whether we are replacing an existing file.
	 */
	public void addFile(GridFsFile file, boolean replace) {
		// Has no effect before the first result arrives. With replace, entries matching the name
		// are first removed through result.removeFile. The table changes only on the next
		// updateView.
		if (this.result == null)
			return;
		if (replace)
			this.result.removeFile(file.getName());
		this.result.files.add(file);
	}

	@Override
	public void updateView() {
		if (this.isDisposed() || this.isDisposing)
			return;
		// refresh(true) also updates the labels of rows that were already shown, so renamed or
		// retyped files display their new values.
		dirTableViewer.refresh(true);
	}

	@Override
	public void updateView(GridFsFile select) {
		this.updateView();
		// Selects the given file and scrolls it into view; null leaves the selection untouched.
		if (select != null)
			dirTableViewer.setSelection(new StructuredSelection(select), true);
	}

	/**
	 * Re-executes the search query with the same parameters as currently shown.
	 */
	public void refreshView() {
		// Reads the skip field, keeps it as the fallback for later invalid input, and queries with
		// it.
		int skip = Validator.checkIntegerInput(this.txtSkip, this.lastSkip);
		this.lastSkip = skip;
		this.refreshView(skip);
	}

	/**
	 * Re-executes the search query with the same limit but given skip value.
	 * 
	 * @param skip Skip amount (0 or number of rows to skip),
	 * 			or -1 to show as much as possible from the end.
	 */
	private void refreshView(int skip) {
		// Both refresh paths, including the last-page button, pass through this busy check.
		if (this.isBusy) {
			MessageDialog.openInformation(this.getShell(), "Busy", "Previous operation still running!");
			return;
		}	

		// The limit is read here for every search type and kept as the fallback for later invalid
		// input.
		int limit = Validator.checkIntegerInput(this.txtLimit, this.lastLimit);
		this.lastLimit = limit;
		
		// Each branch passes the raw criteria text. The controller returns false when it cannot
		// use the text; the user is then told, the editor is refocused, and no busy status is
		// started.
		if (this.searchType == SearchType.ID) {
			boolean res = this.uiActionHandler.retrieveFilesById(this.connection, this.database, this.bucket, this, 
					this.criteriaEditor.getText().getText(), skip, limit, this.sortField, this.sortOrder);
			if (! res) {
				MessageDialog.openInformation(this.getShell(), "Find Files", "Invalid file object id.");
				this.criteriaEditor.getText().setFocus();
				return;
			}
			
		} else if (this.searchType == SearchType.UPLOADED_AFTER || this.searchType == SearchType.UPLOADED_BEFORE) {
			// The boolean is true for "Uploaded after" and false for "Uploaded before"; both share
			// the date editor.
			boolean res = this.uiActionHandler.retrieveFilesByDate(this.connection, this.database, this.bucket, this,
					this.criteriaEditor.getText().getText(), this.searchType == SearchType.UPLOADED_AFTER, skip, limit, this.sortField, this.sortOrder);
			if (! res) {
				MessageDialog.openInformation(this.getShell(), "Find Files", "Invalid date format");
				this.criteriaEditor.getText().setFocus();
				return;
			}

		} else if (this.searchType == SearchType.SMALLER || this.searchType == SearchType.LARGER) {
			// The boolean is true for "File size larger" and false for "File size smaller".
			boolean res = this.uiActionHandler.retrieveFilesBySize(this.connection, this.database, this.bucket, this, 
					this.criteriaEditor.getText().getText(), this.searchType == SearchType.LARGER, skip, limit, this.sortField, this.sortOrder);
			if (! res) {
				MessageDialog.openInformation(this.getShell(), "Find Files", "Invalid file size format");
				this.criteriaEditor.getText().setFocus();
				return;
			}
			
		} else if (this.searchType == SearchType.TYPE) {
			boolean res = this.uiActionHandler.retrieveFilesByType(this.connection, this.database, this.bucket, this, 
					this.criteriaEditor.getText().getText(), skip, limit, this.sortField, this.sortOrder);
			if (! res) {
				MessageDialog.openInformation(this.getShell(), "Find Files", "Invalid file type.");
				this.criteriaEditor.getText().setFocus();
				return;
			}
			
		} else if (this.searchType == SearchType.MD5) {
			boolean res = this.uiActionHandler.retrieveFilesByMD5(this.connection, this.database, this.bucket, this, 
					this.criteriaEditor.getText().getText(), skip, limit, this.sortField, this.sortOrder);
			if (! res) {
				MessageDialog.openInformation(this.getShell(), "Find Files", "Invalid MD5.");
				this.criteriaEditor.getText().setFocus();
				return;
			}
			
		} else {
			// FILE_NAME and any type not matched above search by partial file name.
			boolean res = this.uiActionHandler.retrieveFilesByName(this.connection, this.database, this.bucket, this, 
					this.criteriaEditor.getText().getText(), skip, limit, this.sortField, this.sortOrder);
			if (! res) {
				MessageDialog.openInformation(this.getShell(), "Find Files", "Invalid partial filename.");
				this.criteriaEditor.getText().setFocus();
				return;
			}
		}
		// The results come back through showResult, and operationDone ends the busy state.
		showOperationStatus("Retrieving files...", true);
	}

	@Override
	public void updateProgress(int percentageDone) {
		// Only stores the value, which may come from the controller's thread; the presenter thread
		// reads the volatile field and moves it into the bar.
		this.currPercentageDone = percentageDone;
	}

	@Override
	public void removeFile(GridFsFile file) {
		if (this.result == null)
			return;
		// Like addFile, this changes only the list; updateView must follow before the row
		// disappears.
		this.result.files.remove(file);
	}

	@Override
	public Connection getConnection() {
		// The controller reads the connection back through this callback method.
		return this.connection;
	}
}
