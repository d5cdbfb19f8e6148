/*
 * Base tab that wires the search fields, paging bar, DocsView and status bar to the
 * DocsViewController. The create* methods fill widget fields that stay null until called, so
 * nearly every method checks a widget for null or disposal first. queryNext validates the three
 * JSON texts, starts the read, records it in the history and marks the viewer busy; showResult,
 * operationFailed and operationDone then update the documents, the skip and limit boxes and the
 * status line. The context menu is rebuilt from the DocsView's menu states each time it opens, and
 * every document edit is passed to the DocumentEditing instance.
 */
package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.MultiOption;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * Base of the tabs showing documents of one collection or one read (collection tab, statistics
 * and task tabs, shell results). The constructor creates no widgets: subclasses set their layout
 * and call the create* methods in the order the parts should stack (info bar, search box,
 * navigation bar, the DocsView they create themselves, status bar).
 * <p>
 * Reads go through the DocsViewController; it calls back showResult/operationFailed and then
 * operationDone on the UI thread. While one runs the viewer is busy.
 */
public abstract class CollectionViewer extends DocsViewContainer implements DocsViewControllerCallbacks, DocsView.Owner {

	/**
	 * Shared by all viewers; each constructor reloads any icon that is still null or already
	 * disposed.
	 */
	public static Image iconBlank16x16;
	public static Image iconCopy16x16;
	public static Image iconCopyMultiple16x16;
	public static Image iconPaste16x16;
	public static Image iconFind16x16;

	protected final CollectionViewerApp app;
	protected final DocsViewController docsViewController;
	protected final DBValueConverter valueConverter;
	/** Calls gotOverallFocus when one of the views gains the focus. */
	protected final FocusAdapter focusAdapter;
	/** The document edits (DocumentEditing). */
	protected final DocumentEditing editing = new DocumentEditing(this);

	/**
	 * With a null connection queries do nothing, edits are hidden from the menu and exports are
	 * refused.
	 */
	protected Connection connection;
	protected String database;
	protected String collection;
	/** Where a plain (non-DBRef) reference field points to; null when not set. */
	protected String referenceDatabase;
	protected String referenceCollection;

	protected DocsView docsView;
	/** The documents last shown; may be null. */
	protected DocumentList container;

	/**
	 * Set by showOperationStatus and cleared by operationDone; while true queryNext refuses to
	 * start and disposing the viewer cancels the read.
	 */
	protected boolean isBusy = false;
	/** Whether the running read is a paged query, whose result updates skip and limit. */
	protected boolean isQueryOp = false;
	/**
	 * Set by queryNext: true when the projection text is neither blank nor "{}" once whitespace is
	 * removed.
	 */
	protected boolean hasProjection = false;

	/**
	 * The last query texts; readQueryFields copies the boxes into them before a query or an
	 * export, and they seed the boxes when createSearchBox runs.
	 */
	protected String queryBase = "";
	protected String queryFields = "";
	protected String querySort = "";

	protected Composite databaseInfoBar;
	protected Label hostImage;
	protected Label lblHostDescription;
	protected Label dbImage;
	protected Label lblDB;
	protected Label collImage;
	protected Label lblColl;
	protected ToolBar historyToolBar;

	protected Composite searchBox;
	protected Composite projectionSortRow;
	protected Text txtQuery;
	protected Text txtProjection;
	protected Text txtSort;

	protected Composite toolBar;
	protected Composite toolBarSpace;
	protected Label btnStart;
	protected Label btnPrev;
	protected Label btnNext;
	protected Label btnEnd;
	protected Label lblBtnRefresh;
	protected Text txtFrom;
	protected Text txtLimit;
	/**
	 * Fallbacks for getFrom and getLimit when the boxes are missing or hold no valid number;
	 * showResult updates them from each paged result.
	 */
	protected int lastFrom = 0;
	protected int lastLimit = 50;
	/**
	 * Its items are picked by index: 0 tree, 1 table, 2 JSON.
	 */
	protected Combo comboViewType;

	protected Composite bottomStatusBar;
	protected Label lblCancel;
	protected ProgressBar progressBar;
	protected Label lblStatus;
	/** The status text of the running operation, cleared by operationDone. */
	private String operationStatus;

	public CollectionViewer(Composite parent, int style, CollectionViewerApp app, Connection connection) {
		super(parent, style);
		this.app = app;
		this.connection = connection;
		this.valueConverter = app.createDBValueConverter();
		this.docsViewController = app.getDocsViewController();
		this.focusAdapter = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		};
		// The icons go with the display that loaded them, so they are loaded again for a new one.
		if (iconBlank16x16 == null || iconBlank16x16.isDisposed())
			iconBlank16x16 = ImageSource.getImage("/t3/utils/blank-16x16.png");
		if (iconCopy16x16 == null || iconCopy16x16.isDisposed())
			iconCopy16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy.png");
		if (iconCopyMultiple16x16 == null || iconCopyMultiple16x16.isDisposed())
			iconCopyMultiple16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy_multiple.png");
		if (iconPaste16x16 == null || iconPaste16x16.isDisposed())
			iconPaste16x16 = ImageSource.getImage("/t3/utils/fc/16x16/paste.png");
		if (iconFind16x16 == null || iconFind16x16.isDisposed())
			iconFind16x16 = ImageSource.getImage("/t3/utils/fc/16x16/find.png");
		// A read still running when the tab is disposed is cancelled through the controller.
		addDisposeListener(e -> {
			if (isBusy)
				docsViewController.cancel(this);
		});
	}

	// -----------------------------------------------------------------------------------------
	// Parts
	// -----------------------------------------------------------------------------------------

	/**
	 * The bar naming the server, database and collection.
	 */
	protected void createDatabaseInfoBar() {
		databaseInfoBar = new Composite(this, SWT.NONE);
		databaseInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Six columns, one icon and one label for each of server, database and collection; the
		// collection label grabs the spare width.
		GridLayout layout = new GridLayout(6, false);
		layout.marginTop = 4;
		layout.marginBottom = 2;
		layout.marginHeight = 0;
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 3;
		databaseInfoBar.setLayout(layout);
		hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setText(connection == null ? "" : connection.getCurrentServerShortString());
		dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setText(database == null ? "" : database);
		collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));
		lblColl = new Label(databaseInfoBar, SWT.NONE);
		lblColl.setText(collection == null ? "" : collection);
		lblColl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * A "History" drop-down at the right of the given bar, listing this collection's previous
	 * queries; choosing one runs it again.
	 */
	protected void createHistoryToolbar(Composite parent) {
		// Adds one column to a grid parent so the toolbar lands in a new cell at the end of the
		// row instead of wrapping onto the next line.
		if (parent.getLayout() instanceof GridLayout)
			((GridLayout) parent.getLayout()).numColumns++;
		historyToolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		historyToolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		final ToolItem item = new ToolItem(historyToolBar, SWT.DROP_DOWN);
		item.setText("History");
		item.setToolTipText("Run a previous query again");
		final Menu menu = new Menu(historyToolBar);
		// The menu is emptied and refilled on each click, with the history looked up for the
		// database and collection current at that moment.
		item.addListener(SWT.Selection, e -> {
			for (MenuItem mi : menu.getItems())
				mi.dispose();
			List<PreviousQuery> history = PreviousQuery.getHistory(database, collection);
			if (history.isEmpty()) {
				MenuItem none = new MenuItem(menu, SWT.PUSH);
				none.setText("(no queries yet)");
				none.setEnabled(false);
			}
			for (final PreviousQuery q : history) {
				MenuItem mi = new MenuItem(menu, SWT.PUSH);
				mi.setText(q.toString());
				mi.addListener(SWT.Selection, ev -> applyQuery(q));
			}
			// Opens the menu just under the tool item by turning its bounds into display
			// coordinates.
			Rectangle r = item.getBounds();
			Point pt = historyToolBar.toDisplay(new Point(r.x, r.y + r.height));
			menu.setLocation(pt.x, pt.y);
			menu.setVisible(true);
		});
	}

	/**
	 * The query line: Query field, and with withProjectionAndSort a second line with the
	 * Projection and Sort fields (shown per showProjectionAndSort), with withButtons the Find and
	 * Clear buttons. Enter in a field runs the query.
	 */
	protected void createSearchBox(Composite parent, boolean withProjectionAndSort, boolean withButtons) {
		searchBox = new Composite(parent, SWT.NONE);
		searchBox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Four columns with buttons (label, query text, Find, Clear), two without.
		searchBox.setLayout(GridLayoutFactory.fillDefaults().numColumns(withButtons ? 4 : 2).margins(5, 3).create());
		new Label(searchBox, SWT.NONE).setText("Query");
		txtQuery = queryText(searchBox, "{}");
		txtQuery.setText(queryBase);
		if (withButtons) {
			Button find = new Button(searchBox, SWT.PUSH);
			find.setText("Find");
			find.setImage(iconFind16x16);
			find.addListener(SWT.Selection, e -> queryNext(0, getLimit()));
			Button clear = new Button(searchBox, SWT.PUSH);
			clear.setText("Clear");
			// Clear only empties the texts; the documents shown stay until a new query runs.
			clear.addListener(SWT.Selection, e -> {
				setQueryBase("");
				setQueryFields("");
				setQuerySort("");
			});
		}
		if (withProjectionAndSort) {
			projectionSortRow = new Composite(searchBox, SWT.NONE);
			// Spans all columns of the search box so the projection and sort fields get a line of
			// their own below the query.
			projectionSortRow.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(withButtons ? 4 : 2, 1).create());
			projectionSortRow.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).equalWidth(false).create());
			new Label(projectionSortRow, SWT.NONE).setText("Projection");
			txtProjection = queryText(projectionSortRow, "{}");
			txtProjection.setText(queryFields);
			new Label(projectionSortRow, SWT.NONE).setText("Sort");
			txtSort = queryText(projectionSortRow, "{}");
			txtSort.setText(querySort);
		}
	}

	private Text queryText(Composite parent, String message) {
		Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		text.setMessage(message);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Enter in any query field runs the query from the first page with the current limit.
		text.addListener(SWT.DefaultSelection, e -> queryNext(0, getLimit()));
		text.addFocusListener(focusAdapter);
		return text;
	}

	/**
	 * Shows or hides the Projection and Sort line.
	 */
	public void showProjectionAndSort(boolean show) {
		if (projectionSortRow == null || projectionSortRow.isDisposed())
			return;
		((GridData) projectionSortRow.getLayoutData()).exclude = !show;
		projectionSortRow.setVisible(show);
		layout(true, true);
	}

	/**
	 * The paging bar: first, previous, skip, next, last, limit, refresh and, at the right, the
	 * view combo.
	 */
	protected void createNavigationBar(Composite parent) {
		toolBar = new Composite(parent, SWT.NONE);
		// Starts with one column; the last step of this method sets the count to the number of
		// children so everything sits in one row.
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 3;
		layout.marginRight = 5;
		toolBar.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd.heightHint = 30;
		toolBar.setLayoutData(gd);

		// Shared by the back and forward groups so each pair of arrows sits with no gap between
		// them.
		GridLayout noSpace = Components.zeroMarginGridLayout(2);
		noSpace.horizontalSpacing = 0;
		Composite back = new Composite(toolBar, SWT.NONE);
		back.setLayout(noSpace);
		btnStart = navButton(back, "/t3/utils/fc/docsview/16x16/rewind_tz.png", "Show first page", () -> queryNext(0, getLimit()));
		btnPrev = navButton(back, "/t3/utils/fc/docsview/16x16/arrow_left_tz.png", "Show previous page",
				() -> queryNext(Math.max(0, getFrom() - getLimit()), getLimit()));

		Label lblSkip = new Label(toolBar, SWT.NONE);
		lblSkip.setText("Skip");
		txtFrom = numberText(toolBar, 50, "Skip this number of documents", String.valueOf(lastFrom));

		Composite forward = new Composite(toolBar, SWT.NONE);
		forward.setLayout(noSpace);
		btnNext = navButton(forward, "/t3/utils/fc/docsview/16x16/arrow_right_tz.png", "Show next page", () -> {
			// For example skip Integer.MAX_VALUE - 10 with limit 50 sums to a negative number and
			// becomes Integer.MAX_VALUE - 50.
			int from = getFrom() + getLimit();
			// Past Integer.MAX_VALUE the skip wraps; it is held a page below the maximum.
			queryNext(from < 0 ? Integer.MAX_VALUE - getLimit() : from, getLimit());
		});
		// Skip -1 asks queryNext for the last page.
		btnEnd = navButton(forward, "/t3/utils/fc/docsview/16x16/ff_tz.png", "Show last page", () -> queryNext(-1, getLimit()));

		Label lblLimit = new Label(toolBar, SWT.NONE);
		lblLimit.setText("Limit");
		txtLimit = numberText(toolBar, 40, "Number of documents to show on a page", String.valueOf(lastLimit));

		// Runs the query again with whatever skip and limit the boxes hold now.
		lblBtnRefresh = navButton(toolBar, "/t3/utils/fc/16x16/arrow_refresh.png", "Refresh", this::refresh);

		toolBarSpace = new Composite(toolBar, SWT.NONE);
		// Grabs the spare width, which pushes the view combo to the right end; createToolBar
		// inserts its buttons just before this space.
		toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		comboViewType = new Combo(toolBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboViewType.setItems(new String[] { "Tree View", "Table View", "JSON View" });
		comboViewType.select(0);
		// Goes through the overridable activate methods, so subclasses see view changes made from
		// the combo.
		comboViewType.addListener(SWT.Selection, e -> {
			gotOverallFocus();
			switch (getComboSelectedView()) {
			case TABLE:
				activateTableView();
				break;
			case JSON:
				activateJsonView();
				break;
			default:
				activateTreeView();
			}
		});
		// Counted after all controls exist, including the two composites that each hold two
		// arrows.
		layout.numColumns = toolBar.getChildren().length;
	}

	/**
	 * A label acting as a button: 24 by 24 pixels, the action run on mouse release, with a text
	 * sign instead of the icon when the icon has no visible pixel.
	 */
	private Label navButton(Composite parent, String image, String tip, Runnable action) {
		final Label button = Components.createIconButton(parent);
		GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gd.widthHint = 24;
		gd.heightHint = 24;
		button.setLayoutData(gd);
		Image icon = ImageSource.getImage(image);
		// Signs are looked up by the image's file name, the text after the last slash.
		String glyph = NAV_GLYPHS.get(image.substring(image.lastIndexOf('/') + 1));
		// The art may be a blank placeholder; the button then shows a sign, so it can be found.
		if (glyph != null && isBlank(icon)) {
			button.setText(glyph);
			// A sign of three or more characters, such as "Query Builder", would be cut off at 24
			// pixels, so the width is left to the label.
			if (glyph.length() > 2)
				gd.widthHint = SWT.DEFAULT;
		} else
			button.setImage(icon);
		button.setAlignment(SWT.CENTER);
		button.setToolTipText(tip);
		button.addListener(SWT.MouseUp, e -> {
			gotOverallFocus();
			// When the label's data is the marker "exited" the release runs no action; the focus
			// notification above still happens.
			if ("exited".equals(button.getData()))
				return;
			action.run();
		});
		return button;
	}

	/**
	 * Keyed by icon file name, as navButton derives it; an icon missing from this map always shows
	 * its image, blank or not.
	 */
	private static final java.util.Map<String, String> NAV_GLYPHS = java.util.Map.of("rewind_tz.png", "|\u25C0",
			"arrow_left_tz.png", "\u25C0", "arrow_right_tz.png", "\u25B6", "ff_tz.png", "\u25B6|", "arrow_refresh.png",
			"\u27F3", "find.png", "Query Builder");

	/**
	 * Whether the image has no visible pixel.
	 */
	static boolean isBlank(Image image) {
		// A missing image counts as blank, so a mapped button without an image shows its sign.
		if (image == null)
			return true;
		org.eclipse.swt.graphics.ImageData data = image.getImageData();
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				// A pixel is visible when its alpha is non-zero and either the image has no
				// transparent colour (transparentPixel negative) or the pixel differs from it.
				if (data.getAlpha(x, y) != 0 && (data.transparentPixel < 0 || data.getPixel(x, y) != data.transparentPixel))
					return false;
			}
		}
		return true;
	}

	private Text numberText(Composite parent, int width, String tip, String initial) {
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(width, SWT.DEFAULT).create());
		text.setToolTipText(tip);
		// The verifier filters typed input; Enter in the box re-reads with the current skip and
		// limit.
		text.addVerifyListener(new NumberVerifier());
		text.setText(initial);
		text.addListener(SWT.DefaultSelection, e -> refresh());
		return text;
	}

	/**
	 * Adds the collection tab's buttons to the navigation bar, before the view combo.
	 */
	protected void createToolBar() {
		// Relies on createNavigationBar having run; without a navigation bar nothing is added.
		if (toolBar == null)
			return;
		Label builder = navButton(toolBar, "/t3/utils/fc/16x16/find.png", "Query Builder", this::showQueryBuilder);
		// Placing the button before the spacer keeps it next to the paging buttons; the column
		// count is then recounted to include it.
		builder.moveAbove(toolBarSpace);
		((GridLayout) toolBar.getLayout()).numColumns = toolBar.getChildren().length;
	}

	/**
	 * Shows the status line at the bottom: a cancel button, a progress bar and the status text.
	 */
	protected void createBottomStatusBar() {
		bottomStatusBar = new Composite(this, SWT.BORDER);
		bottomStatusBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Four columns: cancel button, progress bar, separator and status text. Cancel and
		// progress stay hidden until showOperationStatus asks for them.
		GridLayout layout = new GridLayout(4, false);
		layout.marginTop = 2;
		layout.marginBottom = 2;
		layout.marginHeight = 0;
		layout.marginLeft = 3;
		layout.marginRight = 3;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		bottomStatusBar.setLayout(layout);
		lblCancel = Components.createIconButton(bottomStatusBar);
		lblCancel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/cancel.png"));
		lblCancel.setToolTipText("Cancel");
		lblCancel.setVisible(false);
		lblCancel.addListener(SWT.MouseUp, e -> {
			// The cancel button acts only while a read is running, and not when the label's data
			// is "exited".
			if (isBusy && !"exited".equals(lblCancel.getData()))
				docsViewController.cancel(this);
		});
		progressBar = new ProgressBar(bottomStatusBar, SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData pgd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		pgd.widthHint = 120;
		progressBar.setLayoutData(pgd);
		progressBar.setVisible(false);
		Label sep = new Label(bottomStatusBar, SWT.SEPARATOR);
		GridData sgd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		sgd.heightHint = 16;
		sep.setLayoutData(sgd);
		lblStatus = new Label(bottomStatusBar, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * Gives the docs view a context menu that is filled by fillPopupMenu each time it opens.
	 */
	protected void addPopupHandler() {
		// Every item is disposed and rebuilt each time the menu is shown, so enabled states always
		// match the current selection and edit rights.
		final Menu menu = new Menu(docsView);
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				for (MenuItem item : menu.getItems())
					item.dispose();
				fillPopupMenu(menu, determineMenuOptions());
			}
		});
		docsView.setPopupMenu(menu);
		editing.installKeys();
		// The menu belongs to the docs view's parent chain only through this listener, which
		// disposes it with the viewer.
		addDisposeListener(e -> menu.dispose());
	}

	/**
	 * Fills the context menu and returns its "Advanced" submenu, to which subclasses append.
	 */
	protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
		item(menu, "Copy Value", SWT.MOD1 + 'C', iconCopy16x16, states.mnCollectionCopyValue,
				() -> copySelectionToClipboard(true));
		item(menu, "Copy Field", SWT.MOD1 + SWT.ALT + 'C', iconBlank16x16, states.mnCollectionCopyValue,
				() -> copySelectionToClipboard(false));
		// Copy Document is enabled when either a single value or several items can be copied.
		item(menu, "Copy Document", SWT.SHIFT + SWT.MOD1 + 'C', iconCopyMultiple16x16,
				states.mnCollectionCopyValue || states.mnCollectionCopyMultiple, this::copyDocumentsToClipboard);
		// Edit entries appear only with a connection and a collection; a viewer with no collection
		// never shows them.
		if (isAllowUpdates() && collection != null)
			fillEditItems(menu, states);
		Field selected = docsView.getSelectedField();
		// Follow Reference appears only for a DBRef field and is enabled only with a connection.
		if (selected != null && selected.getType() == FieldType.DBREF) {
			new MenuItem(menu, SWT.SEPARATOR);
			item(menu, "Follow Reference", 0, iconBlank16x16, connection != null, () -> followReference(selected));
		}
		if (states.mnCollectionFind) {
			new MenuItem(menu, SWT.SEPARATOR);
			item(menu, "Find...", SWT.MOD1 + 'F', iconFind16x16, true, this::find);
		}
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem stepInto = item(menu, "Step Into", SWT.CR, iconBlank16x16, states.mnCollectionStepInto, this::stepInto);
		// Made the default item only when stepping in is possible, so the menu never defaults to a
		// disabled entry.
		if (states.mnCollectionStepInto)
			menu.setDefaultItem(stepInto);
		item(menu, "Step Into Individually", SWT.SHIFT + SWT.CR, iconBlank16x16, states.mnCollectionStepIntoIndividually,
				this::stepIntoIndividually);
		item(menu, "Step Out", SWT.BS, iconBlank16x16, states.mnCollectionStepOut, this::stepOut);
		new MenuItem(menu, SWT.SEPARATOR);
		item(menu, "Refresh View", SWT.MOD1 + 'R', iconBlank16x16, states.mnCollectionRefresh, this::refresh);
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem advanced = new AccMenuItem(menu, SWT.CASCADE);
		advanced.setText("Advanced");
		advanced.setImage(iconBlank16x16);
		Menu mnuAdvanced = new Menu(advanced);
		advanced.setMenu(mnuAdvanced);
		// Expand and collapse work on the tree viewer, so they are disabled in the table and JSON
		// views.
		boolean tree = isTreeViewActive() && docsView.getDocsTreeView() != null;
		item(mnuAdvanced, "Expand All", 0, iconBlank16x16, tree, () -> docsView.getDocsTreeView().getTreeViewer().expandAll());
		item(mnuAdvanced, "Collapse All", 0, iconBlank16x16, tree, () -> docsView.getDocsTreeView().getTreeViewer().collapseAll());
		return mnuAdvanced;
	}

	/**
	 * The document edits of the context menu, as the Document menu offers them.
	 */
	private void fillEditItems(Menu menu, DocsView.MenuItemStates s) {
		new MenuItem(menu, SWT.SEPARATOR);
		// Add New Value replaces Edit Value only when a new value can be added and the selection
		// cannot be edited; if neither is possible, a disabled Edit Value is shown.
		if (s.mnCollectionEditValue || !s.mnCollectionAddNewValue)
			item(menu, "Edit Value / Type...", SWT.MOD1 + 'E', iconBlank16x16, s.mnCollectionEditValue, this::editValue);
		else
			item(menu, "Add New Value...", SWT.MOD1 + 'E', iconBlank16x16, true, this::addNewValue);
		// Add Element wins over the other add entries. Add Field/Value is left out only when just
		// a column can be added, in which case the column entry alone is shown.
		if (s.mnCollectionAddElement)
			item(menu, "Add Element...", SWT.MOD1 + 'K', iconBlank16x16, true, this::addElement);
		else if (s.mnCollectionAddKey || !s.mnCollectionAddColumn)
			item(menu, "Add Field/Value...", SWT.MOD1 + 'K', iconBlank16x16, s.mnCollectionAddKey, this::addKey);
		if (s.mnCollectionAddColumn)
			item(menu, "Add Field (Column)...", s.mnCollectionAddKey || s.mnCollectionAddElement ? 0 : SWT.MOD1 + 'K',
					iconBlank16x16, true, this::addTableColumn);
		item(menu, "Rename Field...", SWT.SHIFT + SWT.F2, iconBlank16x16, s.mnCollectionRenameKey, this::renameKey);
		// One entry covers both cases; its text depends on whether the selection is an array
		// element.
		item(menu, s.mnCollectionRemoveElement ? "Remove Element" : "Remove Field", SWT.DEL, iconBlank16x16,
				s.mnCollectionRemoveField || s.mnCollectionRemoveElement, this::removeField);
		new MenuItem(menu, SWT.SEPARATOR);
		item(menu, "Add Document...", SWT.MOD1 + 'D', iconBlank16x16, true, this::addDocument);
		item(menu, "Edit JSON...", SWT.MOD1 + 'J', iconBlank16x16, s.mnCollectionEditJSON, this::editDocumentJson);
		// A multiple selection replaces Delete Document with a removal of all selected items, both
		// on the Delete key family.
		if (s.mnCollectionRemoveMultiple)
			item(menu, "Remove Selected Items", SWT.DEL, iconBlank16x16, true, this::removeMultipleItems);
		else
			item(menu, "Delete Document", SWT.SHIFT + SWT.DEL, iconBlank16x16, s.mnCollectionDeleteDoc, this::deleteDocument);
		item(menu, "Paste Document(s)", SWT.MOD1 + 'V', iconPaste16x16, true, this::paste);
		item(menu, "Refresh Document", SWT.MOD1 + SWT.SHIFT + 'R', iconBlank16x16, s.mnCollectionRefreshDoc,
				this::refreshDocument);
	}

	/**
	 * Accelerator 0 means no shortcut; the action runs on selection.
	 */
	private MenuItem item(Menu menu, String text, int accelerator, Image image, boolean enabled, Runnable action) {
		MenuItem item = new AccMenuItem(menu, SWT.PUSH);
		item.setText(text);
		if (accelerator != 0)
			item.setAccelerator(accelerator);
		item.setImage(image);
		item.setEnabled(enabled);
		item.addListener(SWT.Selection, e -> action.run());
		return item;
	}

	/**
	 * The layout of the shell result views: the navigation bar (if wanted), the docs view in the
	 * given view and the status bar. Escape in the docs view gives the focus to the reset-focus
	 * control.
	 */
	protected void createResultView(DocsViewContainer.Views defaultView, DBValueConverter converter,
			boolean numberDocuments, boolean withNavigation) {
		// Stacks, with no spacing, the optional navigation bar, the docs view and the status bar,
		// in that order.
		setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
		if (withNavigation)
			createNavigationBar(this);
		docsView = new DocsView(this, this, converter, app.getCellEditorProvider(), app.createColComparator());
		// The key sort order and JSON format come from the application properties at creation and
		// are not re-read here later.
		docsView.init(numberDocuments, defaultView, AppProperties.INSTANCE.isKeysSortOrderAlpha(),
				AppProperties.INSTANCE.getJsonViewFormat());
		docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		docsView.registerFocusListener(focusAdapter);
		// Escape in any of the three views moves the focus to the inherited resetFocusControl,
		// when one is set and still alive.
		for (Control c : new Control[] { docsView.getDocsTreeView().getTreeViewer().getTree(),
				docsView.getDocsTableView().getTableViewer().getTable(),
				docsView.getDocsJsonView().getJsonEditor().getViewer().getTextWidget() }) {
			c.addListener(SWT.KeyDown, e -> {
				if (e.keyCode == SWT.ESC && resetFocusControl != null && !resetFocusControl.isDisposed())
					resetFocusControl.setFocus();
			});
		}
		addPopupHandler();
		createBottomStatusBar();
		// Shows the start view without calling the overridable activate methods.
		setViewSelection(defaultView);
	}

	// -----------------------------------------------------------------------------------------
	// State and accessors
	// -----------------------------------------------------------------------------------------

	@Override
	public Connection getConnection() {
		return connection;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		// Relayout follows the text change because the label's width changes with the name.
		this.database = database;
		if (lblDB != null && !lblDB.isDisposed())
			lblDB.setText(database == null ? "" : database);
		relayoutInfoBar();
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
		if (lblColl != null && !lblColl.isDisposed())
			lblColl.setText(collection == null ? "" : collection);
		relayoutInfoBar();
	}

	private void relayoutInfoBar() {
		if (databaseInfoBar != null && !databaseInfoBar.isDisposed())
			databaseInfoBar.layout(true, true);
	}

	/**
	 * The skip of the navigation bar (invalid text falls back to the last one used).
	 */
	public int getFrom() {
		return txtFrom == null || txtFrom.isDisposed() ? lastFrom : Validator.checkIntegerInput(txtFrom, lastFrom);
	}

	/**
	 * The page size of the navigation bar (invalid text falls back to the last one used).
	 */
	public int getLimit() {
		return txtLimit == null || txtLimit.isDisposed() ? lastLimit : Validator.checkIntegerInput(txtLimit, lastLimit);
	}

	public void setQueryBase(String query) {
		// Null becomes the empty string; the box is updated only when the search box was created.
		queryBase = query == null ? "" : query;
		if (txtQuery != null && !txtQuery.isDisposed())
			txtQuery.setText(queryBase);
	}

	public void setQuerySort(String sort) {
		querySort = sort == null ? "" : sort;
		if (txtSort != null && !txtSort.isDisposed())
			txtSort.setText(querySort);
	}

	public void setQueryFields(String fields) {
		queryFields = fields == null ? "" : fields;
		if (txtProjection != null && !txtProjection.isDisposed())
			txtProjection.setText(queryFields);
	}

	/**
	 * The boxes win over the stored texts; a missing box leaves its stored text, e.g. a viewer
	 * without the projection row keeps whatever setQueryFields set.
	 */
	private void readQueryFields() {
		if (txtQuery != null && !txtQuery.isDisposed())
			queryBase = txtQuery.getText();
		if (txtProjection != null && !txtProjection.isDisposed())
			queryFields = txtProjection.getText();
		if (txtSort != null && !txtSort.isDisposed())
			querySort = txtSort.getText();
	}

	/**
	 * Whether the documents may be changed here: only with a connection.
	 */
	public boolean isAllowUpdates() {
		return connection != null;
	}

	public DocsView.MenuItemStates determineMenuOptions() {
		// Before the docs view exists all menu states stay at their defaults.
		if (docsView == null || docsView.getDocsTreeView() == null)
			return new DocsView.MenuItemStates();
		DocsView.MenuItemStates states = docsView.determineMenuOptions();
		// Export needs a connection and a collection; editing.restrict may then narrow the states
		// further.
		states.mnCollectionExportDocs = connection != null && collection != null;
		editing.restrict(states, docsView);
		return states;
	}

	// -----------------------------------------------------------------------------------------
	// Views
	// -----------------------------------------------------------------------------------------

	/**
	 * Shows the given view and selects it in the combo, without going through the overridable
	 * activate methods (subclasses may not be fully built yet).
	 */
	public void setViewSelection(DocsViewContainer.Views view) {
		// Null falls back to the tree view.
		if (view == null)
			view = DocsViewContainer.Views.TREE;
		if (docsView != null) {
			switch (view) {
			case TABLE:
				docsView.activateTableView();
				break;
			case JSON:
				docsView.activateJsonView();
				break;
			default:
				docsView.activateTreeView();
			}
		}
		setComboSelectedView(view);
	}

	public DocsViewContainer.Views getComboSelectedView() {
		if (comboViewType == null || comboViewType.isDisposed())
			return docsView == null ? DocsViewContainer.Views.TREE : docsView.getActiveView();
		switch (comboViewType.getSelectionIndex()) {
		case 1:
			return DocsViewContainer.Views.TABLE;
		case 2:
			return DocsViewContainer.Views.JSON;
		default:
			return DocsViewContainer.Views.TREE;
		}
	}

	public void setComboSelectedView(DocsViewContainer.Views view) {
		if (comboViewType != null && !comboViewType.isDisposed())
			comboViewType.select(view == null ? 0 : view.ordinal());
	}

	@Override
	public boolean activateTreeView() {
		// The combo is moved to the requested view even when the docs view is missing or refuses
		// the switch.
		boolean done = docsView != null && docsView.activateTreeView();
		setComboSelectedView(DocsViewContainer.Views.TREE);
		return done;
	}

	@Override
	public boolean activateTableView() {
		boolean done = docsView != null && docsView.activateTableView();
		setComboSelectedView(DocsViewContainer.Views.TABLE);
		return done;
	}

	@Override
	public boolean activateJsonView() {
		boolean done = docsView != null && docsView.activateJsonView();
		setComboSelectedView(DocsViewContainer.Views.JSON);
		return done;
	}

	@Override
	public boolean isTreeViewActive() {
		return docsView != null && docsView.getActiveView() == DocsViewContainer.Views.TREE;
	}

	@Override
	public boolean isTableViewActive() {
		return docsView != null && docsView.getActiveView() == DocsViewContainer.Views.TABLE;
	}

	@Override
	public boolean isJsonViewActive() {
		return docsView != null && docsView.getActiveView() == DocsViewContainer.Views.JSON;
	}

	public void stepInto() {
		if (docsView != null)
			docsView.stepInto(false);
	}

	public void stepIntoIndividually() {
		if (docsView != null)
			docsView.stepInto(true);
	}

	public void stepOut() {
		if (docsView != null)
			docsView.stepOut();
	}

	/**
	 * In the JSON view opens the editor's find box; otherwise the query builder.
	 */
	public void find() {
		// The JSON search box opens only while the JSON editor is alive; outside the JSON view the
		// query builder is toggled instead.
		if (isJsonViewActive()) {
			if (docsView.getDocsJsonView() != null && !docsView.getDocsJsonView().getJsonEditor().isDisposed())
				docsView.getDocsJsonView().getJsonEditor().showSearchBox(true, false);
		} else
			showQueryBuilder();
	}

	/**
	 * Toggles the query builder; viewers without one have nothing to show.
	 */
	public void showQueryBuilder() {
	}

	/**
	 * Called when any part of the viewer gets the focus; subclasses enable their toolbar. A viewer
	 * in a tab folder tells the folder it has the focus, so the window sets its menus and toolbar
	 * for the selected tab (after, e.g., the connection tree had set them for its selection).
	 */
	public void gotOverallFocus() {
		// An empty FocusIn event is sent to the tab folder; a folder that is disposed or not a
		// CTabFolder gets nothing.
		if (getParent() instanceof CTabFolder && !getParent().isDisposed())
			getParent().notifyListeners(SWT.FocusIn, new Event());
	}

	@Override
	public void selectionChanged() {
		// While busy the line keeps the operation status; selecting a whole document leaves the
		// line as it is.
		if (isBusy || lblStatus == null || lblStatus.isDisposed() || docsView == null)
			return;
		Field f = docsView.getSelectedField();
		if (f != null && !(f instanceof Document))
			lblStatus.setText(f.getPathName());
	}

	// -----------------------------------------------------------------------------------------
	// Reads
	// -----------------------------------------------------------------------------------------

	/**
	 * Runs the query of the search box on the collection, from skip from (-1: the last page) with
	 * limit documents. Invalid JSON in a field is shown with its position and nothing runs; the
	 * documents shown stay.
	 */
	public void queryNext(int from, int limit) {
		// Only one read at a time: a second request while busy shows a message and starts nothing.
		if (isBusy) {
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
			return;
		}
		// Viewers without a connection or collection have nothing to query and return quietly.
		if (connection == null || collection == null)
			return;
		readQueryFields();
		JsonParserMongoDB parser = new JsonParserMongoDB();
		String[] names = { "Query", "Projection", "Sort" };
		String[] texts = { queryBase, queryFields, querySort };
		Text[] fields = { txtQuery, txtProjection, txtSort };
		// Each of query, projection and sort is parsed in turn; the first error stops the run
		// before anything is sent.
		for (int i = 0; i < texts.length; i++) {
			try {
				parser.parse(texts[i]);
			} catch (JsonParseException ex) {
				MessageDialog.openError(getShell(), "Invalid " + names[i],
						ex.getMessage().replaceAll("\\.\\s*$", "") + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
				if (fields[i] != null && !fields[i].isDisposed()) {
					fields[i].setFocus();
					// Puts the caret at the error position in the field that failed.
					fields[i].setSelection(ex.getErrPos());
				}
				return;
			}
		}
		// The texts were parsed just above, so a parse error here is only logged and the viewer
		// stays idle.
		try {
			docsViewController.find(connection, database, collection, queryBase, queryFields, querySort, from,
					Math.max(limit, 1), this);
		} catch (JsonParseException ex) {
			Logger.error(ex, "Query text changed while it was parsed");
			return;
		}
		// E.g. " { } " counts as no projection.
		hasProjection = !queryFields.trim().isEmpty() && !queryFields.replaceAll("\\s", "").equals("{}");
		// lastFrom is not set here; it follows the result's own skip in showResult.
		lastLimit = Math.max(limit, 1);
		// The history keeps the limit as given; applyQuery clamps it again when running it.
		PreviousQuery.add(new PreviousQuery(database, collection, queryBase, queryFields, querySort, from, limit));
		// Busy with cancel button and progress bar shown; operationDone clears both.
		showOperationStatus("Reading documents...", true, true);
		isQueryOp = true;
	}

	/**
	 * Runs a query of the history again, from its skip with its limit.
	 */
	protected void applyQuery(PreviousQuery query) {
		setQueryBase(query.query);
		setQueryFields(query.projection);
		setQuerySort(query.sort);
		// The projection and sort row is opened when the stored query has either part, so the user
		// sees what runs.
		if (!query.projection.isEmpty() || !query.sort.isEmpty())
			showProjectionAndSort(true);
		if (txtLimit != null && !txtLimit.isDisposed())
			txtLimit.setText(String.valueOf(Math.max(query.limit, 1)));
		// Skip is clamped at 0, so an entry recorded from the last-page button (skip -1) runs from
		// the first page.
		queryNext(Math.max(query.skip, 0), Math.max(query.limit, 1));
	}

	/**
	 * Reads the documents again with the current query, skip and limit.
	 */
	public void refresh() {
		queryNext(getFrom(), getLimit());
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		// Results that arrive after disposal or come as null are dropped.
		if (isDisposed() || result == null)
			return;
		container = result.getDocsContainer();
		if (docsView != null && container != null)
			docsView.showDocuments(container);
		// The server label is replaced only when the result names a server.
		if (lblHostDescription != null && !lblHostDescription.isDisposed() && !result.getServerDescription().isEmpty())
			lblHostDescription.setText(result.getServerDescription());
		// Only paged queries write their skip and limit back; a limit of zero or less leaves the
		// limit box as it was.
		if (isQueryOp) {
			lastFrom = result.getFrom();
			if (txtFrom != null && !txtFrom.isDisposed())
				txtFrom.setText(String.valueOf(result.getFrom()));
			if (result.getLimit() > 0) {
				lastLimit = result.getLimit();
				if (txtLimit != null && !txtLimit.isDisposed())
					txtLimit.setText(String.valueOf(result.getLimit()));
			}
		}
		if (lblStatus != null && !lblStatus.isDisposed()) {
			String status = "";
			if (displayDocsCount && container != null) {
				int n = container.getFields().size();
				// E.g. skip 100, 50 documents and a total of 1234 read "Documents 101 to 150 of
				// 1234"; a negative total leaves out the " of" part.
				status = n == 0 ? "No documents"
						: "Documents " + (result.getFrom() + 1) + " to " + (result.getFrom() + n)
								+ (result.getTotalCount() >= 0 ? " of " + result.getTotalCount() : "");
			}
			lblStatus.setText(status);
		}
		// Labels may have new text widths, so the info and status bars lay out again.
		relayoutInfoBar();
		if (bottomStatusBar != null && !bottomStatusBar.isDisposed())
			bottomStatusBar.layout(true);
	}

	@Override
	public void operationFailed(String message) {
		if (isDisposed())
			return;
		// The error stays in the status bar: operationDone clears only the operation's own status.
		if (lblStatus != null && !lblStatus.isDisposed()) {
			// Assumes createBottomStatusBar built the status bar, since lblStatus exists only
			// then.
			lblStatus.setText(message);
			bottomStatusBar.layout(true);
		}
		// The error is also shown in a dialog, so it is seen even with no status bar.
		MessageDialog.openError(getShell(), "Error", message);
	}

	/**
	 * Shows the status of an operation that has started and marks the viewer busy until
	 * operationDone. isCancelable shows the cancel button, showProgress the progress bar.
	 */
	public void showOperationStatus(String status, boolean isCancelable, boolean showProgress) {
		// The viewer is marked busy even without a status bar, so queryNext still refuses a second
		// read.
		isBusy = true;
		operationStatus = status;
		if (lblStatus == null || lblStatus.isDisposed())
			return;
		lblStatus.setText(status);
		// lblCancel, progressBar and bottomStatusBar exist whenever lblStatus does, as
		// createBottomStatusBar builds them together.
		lblCancel.setVisible(isCancelable);
		progressBar.setVisible(showProgress);
		bottomStatusBar.layout(true);
	}

	public void showOperationStatus(String status) {
		showOperationStatus(status, false, false);
	}

	@Override
	public void operationDone() {
		if (isDisposed())
			return;
		isBusy = false;
		if (lblStatus == null || lblStatus.isDisposed())
			return;
		// The text is cleared only if it still shows this operation's status; e.g. after
		// showResult wrote "Documents 1 to 50" that count stays.
		if (operationStatus != null && operationStatus.equals(lblStatus.getText()))
			lblStatus.setText("");
		operationStatus = null;
		lblCancel.setVisible(false);
		progressBar.setVisible(false);
		bottomStatusBar.layout(true);
	}

	// -----------------------------------------------------------------------------------------
	// Clipboard
	// -----------------------------------------------------------------------------------------

	/**
	 * Copies the selected value (valueOnly) or field ("name": value); with several selected items
	 * one per line.
	 */
	public void copySelectionToClipboard(boolean valueOnly) {
		if (docsView == null)
			return;
		List<String> parts = new ArrayList<>();
		List<Field> selected = docsView.getSelectedFields();
		// For a single selection the focused field is copied, as getSelectedField returns it,
		// rather than the list entry.
		if (selected.size() == 1 && docsView.getSelectedField() != null)
			selected = List.of(docsView.getSelectedField());
		for (Field f : selected)
			parts.add(docsView.toClipboardText(f, valueOnly));
		// Several selected items are copied one per line.
		setClipboardText(getDisplay(), String.join("\n", parts));
	}

	/**
	 * Copies the documents of the selection as JSON.
	 */
	public void copyDocumentsToClipboard() {
		if (docsView == null)
			return;
		List<String> parts = new ArrayList<>();
		// Each selected document becomes one line of JSON in the copied text.
		for (Document d : docsView.getSelectedDocuments())
			parts.add(docsView.toClipboardText(d, true));
		setClipboardText(getDisplay(), String.join("\n", parts));
	}

	// -----------------------------------------------------------------------------------------
	// Actions of later features
	// -----------------------------------------------------------------------------------------

	/**
	 * Opens the document a reference field points to.
	 */
	protected void followReference(Field refField) {
		// Only the application type checked here can resolve and open references; with any other
		// app nothing happens.
		if (!(app instanceof t3.dataman.gui.MongoDatabaseController))
			return;
		t3.dataman.gui.MongoDatabaseController controller = (t3.dataman.gui.MongoDatabaseController) app;
		t3.utils.Triple<Object, String, String> ref = controller.getDbRef(refField);
		// A reference without a database name, or with only spaces, points into this viewer's
		// database.
		String refDb = ref.second == null || ref.second.trim().isEmpty() ? database : ref.second;
		controller.openReference(connection, ref.first, refDb, ref.third);
	}

	/**
	 * Exports the documents of the current query; returns whether an export job was started.
	 */
	public boolean exportDocuments() {
		// Returns false without a connection, a collection or the application type that offers the
		// background operations.
		if (connection == null || collection == null
				|| !(app instanceof t3.dataman.gui.MongoDatabaseController))
			return false;
		// The texts currently in the boxes are exported, even when they were never run.
		readQueryFields();
		return t3.utils.export.ImportExportJobs.exportFromTab(getShell(), app,
				((t3.dataman.gui.MongoDatabaseController) app).getBackgroundOperationController(), connection, database,
				collection, queryBase, queryFields, querySort);
	}

	public void paste() {
		editing.paste();
	}

	public void pasteDocuments() {
		editing.paste();
	}

	public void addDocument() {
		editing.addDocument();
	}

	public void showUpdateDialog(boolean preselectQuery) {
		editing.showUpdateDialog(preselectQuery);
	}

	public void showRemoveDialog(boolean preselectQuery) {
		editing.showRemoveDialog(preselectQuery);
	}

	public void editValue() {
		editing.editValue();
	}

	public void addNewValue() {
		editing.addNewValue();
	}

	public void removeField() {
		editing.removeField();
	}

	public void renameKey() {
		editing.renameKey();
	}

	public void addKey() {
		editing.addKey();
	}

	public void addElement() {
		editing.addElement();
	}

	public void addElementInTableView() {
		editing.addElement();
	}

	public void addTableColumn() {
		editing.addTableColumn();
	}

	public void editDocumentJson() {
		editing.editDocumentJson();
	}

	public void deleteDocument() {
		editing.deleteDocument();
	}

	public void removeMultipleItems() {
		editing.removeMultipleItems();
	}

	public void refreshDocument() {
		editing.refreshDocument();
	}

	@Override
	public void updateFieldName(Field field, String newName) {
		editing.updateFieldName(field, newName);
	}

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue) {
		editing.updateFieldValue(field, newType, newValue);
	}

	@Override
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type,
			Object value, MultiOption multiOption) {
		editing.addNewValue(root, fieldPath, pathOffset, fieldName, type, value, multiOption);
	}

	/**
	 * The focus goes to the docs view.
	 */
	@Override
	public boolean setFocus() {
		// The focus goes to the control of the active view: the JSON editor, the table or the
		// tree.
		if (docsView != null && !docsView.isDisposed()) {
			Control top = isJsonViewActive() ? docsView.getDocsJsonView().getJsonEditor()
					: isTableViewActive() ? docsView.getDocsTableView().getTableViewer().getTable()
							: docsView.getDocsTreeView().getTreeViewer().getTree();
			return top.setFocus();
		}
		// Without a live docs view the composite's own focus handling decides.
		return super.setFocus();
	}
}
