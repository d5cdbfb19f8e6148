/*
 * Builds an SWT editor tab where a MongoDB index on one collection is defined and then sent to the
 * application controller for creation or re-creation. Each input widget writes its value into a
 * shared IndexInfo model through its listener. assignIndexInfo pushes the model back into the
 * widgets whenever a model is loaded or JSON edits are applied. A JSON tab shows the model as two
 * editable documents, fields and options; they are regenerated when the tab is entered and parsed
 * back when it is left or Create is pressed. Create disables input and calls the controller with
 * success and failure callbacks, which re-enable input and switch the tab into re-create mode.
 */
package t3.dataman.gui.indexmanager;

import java.util.Collection;
import java.util.EventObject;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.AppWindow;
import t3.utils.OperatingSystem;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.FieldChooserDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.schemascanner.SchemaScanner;

/**
 * The tab is itself the root composite, laid out as one grid column. It implements
 * SchemaScanner.Callback so a finished schema scan can hand in the field list that the chooser
 * dialogs offer.
 */
public class IndexTab extends Composite implements SchemaScanner.Callback {

	/**
	 * Written before the source row index in drag data, so dragging row 2 carries this prefix
	 * followed by "2". performDrop accepts only text that starts with it and refuses any other
	 * dropped text.
	 */
	private static final String DND_PREFIX_SHUFFLE = "$3T_shuffle$";

	/**
	 * These labels also act as the mode flag: the Create handler reads the button text back and
	 * treats the re-create label as a request to drop and rebuild. Changing either string
	 * therefore changes both the label and the behaviour.
	 */
	private static final String BTN_TXT_CREATE_INDEX = "Create Index";
	private static final String BTN_TXT_RECREATE_INDEX = "Re-create Index";

	/**
	 * Key added as a "text" index field when the field chooser returns the all-text-fields
	 * pseudo-field. addField never creates a weight for this key.
	 */
	private static final String ALL_TEXT_FIELDS = "$**";
	/**
	 * Display name of the pseudo-field that schemaScanDone adds to the schema document. Add
	 * Weight(s) looks it up by this exact name to take it out before its dialog opens and put it
	 * back afterwards.
	 */
	private static final String ALL_TEXT_FIELDS_LONG = ALL_TEXT_FIELDS + " (all text fields)";

	protected final AppWindow appWindow;

	/**
	 * Schema from the latest scan, which both chooser dialogs list from. It stays an empty
	 * document until schemaScanDone replaces it.
	 */
	protected Document schemaDoc = new Document();

	/**
	 * The model that every widget listener writes into. setIndexInfo replaces it wholesale, after
	 * which assignIndexInfo points both table viewers at the new model's lists.
	 */
	protected IndexInfo indexInfo = new IndexInfo();
	/**
	 * Name the index had when loaded or last created. It is passed to the controller together with
	 * isModify so a re-create knows which index to drop, and stays empty for a new index until a
	 * create succeeds.
	 */
	protected String originalIndexName = "";
	/**
	 * True for a tab that creates a new index. It picks the Create button label and whether input
	 * starts enabled; indexCreated sets it to false.
	 */
	protected boolean isAddNew;

	protected T3TableViewer tvIndexFields;
	protected Text txtIndexName;
	protected Table indexFieldsTable;

	protected Table weightsTable;
	protected T3TableViewer tvWeights;

	protected Button btnUnique;
	protected Button btnSparse;
	protected Button btnDropDuplicates;
	protected Button btnExpire;
	protected Text txtExpireAfter;
	protected Combo comboDefLang;
	protected Text txtLangOverride;
	protected Text txt2dMin;
	protected Text txt2dMax;
	protected Text txt2dBitPrecision;
	protected Combo combo2dsphereVersion;
	protected Text txtBucketSize;
	protected Button btnBackground;

	protected Label lblHostDescription;
	protected Label lblDB;
	protected Label lblColl;
	protected Connection connection;
	protected String databaseName;
	protected String collectionName;
	protected Composite databaseInfoBar;

	protected Button btnAddFields;
	protected Button btnRemoveField;
	protected Button btnMoveFieldUp;
	protected Button btnMoveFieldDown;
	protected Label lblSeconds;
	protected Button btnCreate;
	protected Composite bottomStatusBar;
	protected Label lblStatus;

	protected JsonEditor jsonEditorFields;
	protected JsonEditor jsonEditorOptions;

	protected Composite buttonRowContainer;

	protected Composite containerStatusBarLeftItem;
	/**
	 * The single current child of containerStatusBarLeftItem. Each show method disposes it before
	 * creating its replacement, so it must always refer to a live control.
	 */
	protected Control statusBarLeftItem;
	protected Label lblIndex;
	protected Button btnValidateJson;

	protected TabFolder tabFolder;
	protected TabItem tabItemJson;
	/**
	 * Tab that was selected before the current tab change. The tab listener uses it to tell
	 * entering the JSON tab apart from leaving it. The Create handler uses it to decide whether
	 * JSON edits must be parsed into the model first.
	 */
	protected TabItem prevTabItem;
	protected Button btnRevertChanges;

	protected Button btnMoveWeightUp;
	protected Button btnRemoveWeight;
	protected Button btnMoveWeightDown;
	protected Button btnAddWeights;

	/**
	 * Widgets are built before enableInput runs because that method touches almost every one of
	 * them. A tab for an existing index therefore starts disabled and is enabled later by
	 * setIndexInfo, once a model has been loaded.
	 */
	public IndexTab(Composite parent, AppWindow appWindow, boolean isAddNew) {
		super(parent, SWT.NONE);

		this.appWindow = appWindow;
		this.isAddNew = isAddNew;

		createContentArea(this);
		enableInput(isAddNew);
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Called from the focus listeners of the input widgets so the application window switches its
	 * toolbar to this tab's state whichever control takes focus.
	 */
	protected void gotOverallFocus() {
		appWindow.enableToolbarIndexTab();
	}

	/**
	 * The call order fixes the row order in the single-column grid: database info bar, name row,
	 * tab folder, button row, status bar. Only the tab folder grabs vertical space, so it absorbs
	 * any extra height.
	 */
	protected void createContentArea(Composite parent) {

		GridLayout layout = Components.zeroMarginGridLayout(1);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		createDatabaseInfoBar(parent);

		// Top row: index name
		Composite containerName = new Composite(parent, SWT.NONE);
		containerName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		containerName.setLayout(new GridLayout(2, false));

		Label lblIndexName = new Label(containerName, SWT.NONE);
		lblIndexName.setText("Name:");

		txtIndexName = new Text(containerName, SWT.BORDER);
		txtIndexName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtIndexName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		// The model name follows every keystroke. SWT also sends Modify for programmatic setText,
		// so assignIndexInfo and indexCreated write the name back into the model through this
		// listener as well.
		txtIndexName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				indexInfo.setName(txtIndexName.getText());
			}
		});

		// Second row: Tab folder
		createTabs(parent);

		// Third row: button row
		createButtonRow(parent);

		// Bottom row: status bar
		createBottomStatusBar(parent);

		parent.pack(true);
	}

	/**
	 * Creates the tabs in the order Fields, Text Options, Geo Options, JSON. Each tab's control is
	 * built by its own method with the folder as parent.
	 */
	protected Composite createTabs(Composite parent) {
		tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});

		TabItem tabItemFields = new TabItem(tabFolder, SWT.NONE);
		tabItemFields.setText("Fields");
		tabItemFields.setControl(createFieldsTab(tabFolder));

		TabItem tabItemTextOptions = new TabItem(tabFolder, SWT.NONE);
		tabItemTextOptions.setText("Text Options");
		tabItemTextOptions.setControl(createTextOptionsTab(tabFolder));

		TabItem tabItemGeoOptions = new TabItem(tabFolder, SWT.NONE);
		tabItemGeoOptions.setText("Geo Options");
		tabItemGeoOptions.setControl(createGeoOptionsTab(tabFolder));

		tabItemJson = new TabItem(tabFolder, SWT.NONE);
		tabItemJson.setText("JSON");
		tabItemJson.setControl(createJsonTab(tabFolder));

		// Switching tabs syncs the JSON view and the model, as does Create Index on the JSON tab.
		// Entering JSON from another tab regenerates both editors from indexInfo, which discards
		// any earlier unsaved JSON edits. Leaving JSON parses both editors back into indexInfo.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				TabItem[] sel = tabFolder.getSelection();
				if (sel == null || sel.length == 0) {
					return;
				}

				// Both conditions are needed. Reselecting JSON while it is already current must
				// not regenerate the editors, because that would discard edits the user has made
				// there.
				if (sel[0] == tabItemJson && prevTabItem != tabItemJson) {
					showJson();
					btnRevertChanges.setVisible(true);
					btnValidateJson.setVisible(true);
				}
				else {
					if (prevTabItem == tabItemJson) {
						// validateJson returns null fields when the fields editor fails to parse,
						// and returns parsed fields with null options when only the options fail.
						// Each case puts the user back on the JSON tab with focus in the editor
						// that failed.
						Tuple<Document,Document> jsonDocs = validateJson();
						if (jsonDocs.first == null) {
							tabFolder.setSelection(tabItemJson);
							jsonEditorFields.setFocus();
							btnRevertChanges.setVisible(true);
							btnValidateJson.setVisible(true);
							// Returning here skips the prevTabItem update, so it still names the
							// JSON tab and the next attempt to leave validates again.
							return;
						}
						if (jsonDocs.second == null) {
							tabFolder.setSelection(tabItemJson);
							jsonEditorOptions.setFocus();
							btnRevertChanges.setVisible(true);
							btnValidateJson.setVisible(true);
							return;
						}
						indexInfo.setDocFields(jsonDocs.first);
						indexInfo.setDocOptions(jsonDocs.second);
						// Parsed documents replace the model's fields and options, then every
						// widget on the other tabs is refreshed from the model.
						assignIndexInfo();
					}
					btnRevertChanges.setVisible(false);
					btnValidateJson.setVisible(false);
				}

				// Updated only after a successful switch, so it always names the tab whose
				// contents were last in sync with the model.
				prevTabItem = sel[0];
			}
		});
		// Fields is the first tab and the one selected when the folder is created.
		prevTabItem = tabItemFields;

		return tabFolder;
	}

	/**
	 * Each row has three cells: a label, an input and an info icon. The rows sit in a vertically
	 * scrolling container whose minimum size is computed once from the content, so a scrollbar
	 * appears when the tab is shorter than that.
	 */
	protected Composite createTextOptionsTab(TabFolder parent) {

		ScrolledComposite scrollableContainer = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrollableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Composite container = new Composite(scrollableContainer, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(3, false));

		Label lblDefLang = new Label(container, SWT.NONE);
		lblDefLang.setText("Default Language:");

		comboDefLang = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboDefLang.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Entry 0 stands for no language. Entries from 1 follow IndexInfo.TEXT_LANGUAGES in order,
		// so combo index i+1 matches array index i, and assignIndexInfo relies on that offset.
		comboDefLang.add("(default)");
		for (Tuple<String, String> language : IndexInfo.TEXT_LANGUAGES) {
			comboDefLang.add(language.second);
		}
		comboDefLang.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		comboDefLang.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 clears the option. Any other entry stores its display text lowercased,
				// so a display text "Xyz" is stored as "xyz". assignIndexInfo can match that form
				// back to an entry.
				if (comboDefLang.getSelectionIndex() == 0) {
					indexInfo.setDefaultLanguage(null);
				}
				else {
					indexInfo.setDefaultLanguage(comboDefLang.getText().toLowerCase());
				}
			}
		});

		Label lblInfoDefLang = Components.createIconButton(container);
		lblInfoDefLang.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfoDefLang.setAlignment(SWT.CENTER);
		lblInfoDefLang.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoDefLang.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Releases are ignored while the icon's widget data is the string "exited".
				// Otherwise a popup built by Components.createInfoPopup for this icon is shown and
				// given focus. Every info icon in this class follows the same pattern.
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "The default language for the indexed data is English.\n" +
				        "To specify a different language, choose from these available languages.", 400, 200, lblInfoDefLang);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Label lblLangOverride = new Label(container, SWT.NONE);
		lblLangOverride.setText("Language Override:");

		txtLangOverride = new Text(container, SWT.BORDER);
		txtLangOverride.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		txtLangOverride.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		txtLangOverride.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The override is stored exactly as typed, so clearing the text stores an empty
				// string rather than null.
				indexInfo.setLanguageOverride(txtLangOverride.getText());
			}
		});

		Label lblInfoLangOverride = Components.createIconButton(container);
		lblInfoLangOverride.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfoLangOverride.setAlignment(SWT.CENTER);
		lblInfoLangOverride.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoLangOverride.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "To use a field with a name other than \"language\" to specify the Language for a document, you can specify a language override when creating the index.", 400, 200, lblInfoLangOverride);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Label lblFieldWeights = new Label(container, SWT.NONE);
		lblFieldWeights.setText("Field Weights:");
		lblFieldWeights.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		// The weights table fills the middle column, so it lines up with the inputs of the rows
		// above it.
		createWeightsTable(container);

		Label lblInfoWeights = Components.createIconButton(container);
		// Top alignment keeps the icon beside the "Field Weights:" label instead of centring it
		// against the taller table.
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.widthHint = 24;
		gd.heightHint = 24;
		lblInfoWeights.setLayoutData(gd);
		lblInfoWeights.setAlignment(SWT.CENTER);
		lblInfoWeights.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoWeights.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "For a text index, the weight of an indexed field denotes the significance of the field relative to the other indexed fields.\n" +
				        "The default weight is 1 for the indexed fields.\n" +
				        "\n" +
				        "WARNING\n" +
				        "Choose the weights carefully in order to prevent the need to reindex.", 400, 200, lblInfoWeights);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});


		scrollableContainer.setContent(container);
		scrollableContainer.setExpandHorizontal(true);
		scrollableContainer.setExpandVertical(true);
		scrollableContainer.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		return scrollableContainer;
	}

	/**
	 * A four-column grid. Each option row starts with an empty padding label, followed by a label,
	 * a text or combo, and an info icon. Section headings span the remaining or all four columns,
	 * so each heading sits on its own row.
	 */
	protected Composite createGeoOptionsTab(TabFolder parent) {

		ScrolledComposite scrollableContainer = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrollableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Composite container = new Composite(scrollableContainer, SWT.NONE);
		container.setLayout(new GridLayout(4, false));

		Label lbl2d = new Label(container, SWT.NONE);
		lbl2d.setText("2D:");

		Label buffer = new Label(container, SWT.NONE);
		// Spans the three columns after "2D:" so the first option row starts again in column one.
		buffer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

		new Label(container, SWT.NONE);		// Padding

		Label lbl2dMin = new Label(container, SWT.NONE);
		lbl2dMin.setText("Lower Bound:");

		txt2dMin = new Text(container, SWT.BORDER);
		txt2dMin.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		txt2dMin.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		txt2dMin.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Non-empty text is stored as an Integer when it parses and as the raw string
				// otherwise; empty text clears the option. For example "-90" stores Integer -90,
				// "1.5" stores the string "1.5", and "" stores null. The upper bound, bit
				// precision and bucket size fields follow the same rule.
				if (!txt2dMin.getText().isEmpty()) {
					try {
						indexInfo.set2dMin(Integer.parseInt(txt2dMin.getText()));
					}
					catch (NumberFormatException ex) {
						indexInfo.set2dMin(txt2dMin.getText());
					}
				}
				else {
					indexInfo.set2dMin(null);
				}
			}
		});

		Label lbl2dMinHint = Components.createIconButton(container);
		lbl2dMinHint.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lbl2dMinHint.setAlignment(SWT.CENTER);
		lbl2dMinHint.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lbl2dMinHint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\n" +
				        "You can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.", 400, 200, lbl2dMinHint);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		// Padding cell so the Upper Bound row starts in column one.
		new Label(container, SWT.NONE);

		Label lbl2dMax = new Label(container, SWT.NONE);
		lbl2dMax.setText("Upper Bound:");

		txt2dMax = new Text(container, SWT.BORDER);
		txt2dMax.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		txt2dMax.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		txt2dMax.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!txt2dMax.getText().isEmpty()) {
					try {
						indexInfo.set2dMax(Integer.parseInt(txt2dMax.getText()));
					}
					catch (NumberFormatException ex) {
						indexInfo.set2dMax(txt2dMax.getText());
					}
				}
				else {
					indexInfo.set2dMax(null);
				}
			}
		});

		Label lbl2dMaxHint = Components.createIconButton(container);
		lbl2dMaxHint.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lbl2dMaxHint.setAlignment(SWT.CENTER);
		lbl2dMaxHint.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lbl2dMaxHint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\n" +
				        "You can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.", 400, 200, lbl2dMaxHint);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		new Label(container, SWT.NONE);		// Padding

		Label lbl2dBitPrecision = new Label(container, SWT.NONE);
		lbl2dBitPrecision.setText("Bit Precision:");

		txt2dBitPrecision = new Text(container, SWT.BORDER);
		txt2dBitPrecision.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		txt2dBitPrecision.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		txt2dBitPrecision.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!txt2dBitPrecision.getText().isEmpty()) {
					try {
						indexInfo.set2dBits(Integer.parseInt(txt2dBitPrecision.getText()));
					}
					catch (NumberFormatException ex) {
						indexInfo.set2dBits(txt2dBitPrecision.getText());
					}
				}
				else {
					indexInfo.set2dBits(null);
				}
			}
		});

		Label lbl2dBitPrecisionHint = Components.createIconButton(container);
		lbl2dBitPrecisionHint.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lbl2dBitPrecisionHint.setAlignment(SWT.CENTER);
		lbl2dBitPrecisionHint.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lbl2dBitPrecisionHint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "By default, a 2d index on legacy coordinate pairs uses 26 bits of precision, which is roughly equivalent to 60 centimeters of precision using the default range of -180 to 180. " +
				        "Precision is measured by the size in bits of the geohash values used to store location data. You can configure geospatial indexes with up to 32 bits of precision.", 400, 200, lbl2dBitPrecisionHint);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Label lbl2dsphere = new Label(container, SWT.NONE);
		lbl2dsphere.setText("2D Sphere:");
		// Spans all four columns so the heading takes a full row of its own.
		lbl2dsphere.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));

		new Label(container, SWT.NONE);		// Padding

		Label lbl2dsphereVersion = new Label(container, SWT.NONE);
		lbl2dsphereVersion.setText("Index Version:");

		combo2dsphereVersion = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo2dsphereVersion.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		combo2dsphereVersion.add("(default)");
		combo2dsphereVersion.add("Version 1");
		combo2dsphereVersion.add("Version 2");
		// Starts at "(default)". assignIndexInfo selects again from the loaded model.
		combo2dsphereVersion.select(0);
		combo2dsphereVersion.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		combo2dsphereVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo index equals the version number stored: index 1 stores 1, index 2
				// stores 2, and index 0 ("(default)") stores null.
				int versionIndex = combo2dsphereVersion.getSelectionIndex();
				if (versionIndex == 1) {
					indexInfo.set2dsphereIndexVersion(1);
				}
				else if (versionIndex == 2) {
					indexInfo.set2dsphereIndexVersion(2);
				}
				else {
					indexInfo.set2dsphereIndexVersion(null);
				}
			}
		});

		Label lbl2dsphereVersionHint = Components.createIconButton(container);
		lbl2dsphereVersionHint.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lbl2dsphereVersionHint.setAlignment(SWT.CENTER);
		lbl2dsphereVersionHint.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lbl2dsphereVersionHint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "Choose the version of the 2dsphere index. MongoDB 2.6 introduced version 2 of 2dsphere indexes. Version 2 is the default version of 2dsphere indexes created in MongoDB 2.6.", 400, 200, lbl2dsphereVersionHint);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Label lblGeoHaystack = new Label(container, SWT.NONE);
		lblGeoHaystack.setText("Geo Haystack:");
		lblGeoHaystack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));

		new Label(container, SWT.NONE);		// Padding

		Label lblBucketSize = new Label(container, SWT.NONE);
		lblBucketSize.setText("Bucket Size:");

		txtBucketSize = new Text(container, SWT.BORDER);
		txtBucketSize.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		txtBucketSize.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		txtBucketSize.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!txtBucketSize.getText().isEmpty()) {
					try {
						indexInfo.setBucketSize(Integer.parseInt(txtBucketSize.getText()));
					}
					catch (NumberFormatException ex) {
						indexInfo.setBucketSize(txtBucketSize.getText());
					}
				}
				else {
					indexInfo.setBucketSize(null);
				}
			}
		});

		Label lblBucketSizeHint = Components.createIconButton(container);
		lblBucketSizeHint.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblBucketSizeHint.setAlignment(SWT.CENTER);
		lblBucketSizeHint.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblBucketSizeHint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				"You must specify the bucketSize option when creating a geoHaystack index. A bucketSize of 5 creates an index that groups location values that are within 5 units from a specified longitude and latitude. The bucketSize determines the granularity of the index.", 400, 200, lblBucketSizeHint);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		scrollableContainer.setContent(container);
		scrollableContainer.setExpandHorizontal(true);
		scrollableContainer.setExpandVertical(true);
		scrollableContainer.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		return scrollableContainer;
	}

	/**
	 * Eight cells hold icon and label pairs for host, database, collection and index. Only the
	 * index label grabs horizontal space, so it absorbs the rest of the row.
	 */
	protected void createDatabaseInfoBar(Composite parent) {
		GridData gridData;

		databaseInfoBar = new Composite(parent, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		databaseInfoBar.setLayoutData(gridData);

		GridLayout gridLayout = new GridLayout(8, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 3;
		gridLayout.marginRight = 3;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 2;
		databaseInfoBar.setLayout(gridLayout);

		Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Label collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));

		lblColl = new Label(databaseInfoBar, SWT.NONE);
		lblColl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Label indexImage = new Label(databaseInfoBar, SWT.NONE);
		indexImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/index.png"));

		lblIndex = new Label(databaseInfoBar, SWT.NONE);
		lblIndex.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	/**
	 * Stores the target that the Create handler passes to the controller and shows it in the info
	 * bar. The bar is laid out again because the new texts change the label widths.
	 */
	public void setDatabaseInfo(Connection connection, String databaseName, String collectionName, String indexName) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		lblHostDescription.setText(connection.getConnectionInfo().toShortString());
		lblDB.setText(databaseName);
		lblColl.setText(collectionName);
		lblIndex.setText(indexName);
		databaseInfoBar.layout(true, true);
	}

	/**
	 * The scrolling table area sits on top and the Index Options group sits below it, outside the
	 * scroller, so the options stay visible however long the field list grows.
	 */
	protected Composite createFieldsTab(TabFolder tabFolder) {

		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		tabContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tabContainer.setLayout(Components.zeroMarginGridLayout(1));

		ScrolledComposite scrollableContainer = new ScrolledComposite(tabContainer, SWT.V_SCROLL);
		scrollableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Composite tableContainer = new Composite(scrollableContainer, SWT.NONE);
		tableContainer.setLayout(new GridLayout(1, false));
		tableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label lblIndexedFields = new Label(tableContainer, SWT.NONE);
		lblIndexedFields.setText("Indexed Fields:");
		lblIndexedFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		createIndexFieldsTable(tableContainer);

		scrollableContainer.setContent(tableContainer);
		scrollableContainer.setExpandHorizontal(true);
		scrollableContainer.setExpandVertical(true);
		scrollableContainer.setMinSize(tableContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		createOptions(tabContainer);

		return tabContainer;
	}

	/**
	 * Builds the field table with its viewer, label providers, cell editing, popup menu, Delete
	 * key handling and drag reordering, plus the button column on its right. The table allows
	 * multi-selection, but every action here works on the first selected row.
	 */
	protected void createIndexFieldsTable(Composite container) {


		Composite containerIndexTable = new Composite(container, SWT.NONE);
		containerIndexTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		containerIndexTable.setLayout(Components.zeroMarginGridLayout(2));

		Composite containerTable = new Composite(containerIndexTable, SWT.NONE);
		containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		indexFieldsTable = new Table(containerTable, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);

		indexFieldsTable.setHeaderVisible(true);
		indexFieldsTable.setLinesVisible(true);

		TableColumn col1 = new TableColumn(indexFieldsTable, SWT.NONE);
		col1.setText("Field");
		TableColumn col2 = new TableColumn(indexFieldsTable, SWT.NONE);
		col2.setText("Index Type");

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableColumnLayout.setColumnData(col1, new ColumnWeightData(6));
		// Column weights 6 and 4 split the table width 60/40 between field name and index type.
		tableColumnLayout.setColumnData(col2, new ColumnWeightData(4));
		containerTable.setLayout(tableColumnLayout);

		tvIndexFields = new T3TableViewer(indexFieldsTable);
		TableViewerColumn tvCol1 = new TableViewerColumn(tvIndexFields, col1);
		TableViewerColumn tvCol2 = new TableViewerColumn(tvIndexFields, col2);
		tvCol1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null || !(element instanceof Field)) {
					return "";
				}
				return ((Field) element).getName();
			}
		});
		tvCol2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null || !(element instanceof Field)) {
					return "";
				}
				Object value = ((Field) element).getValue();
				// Direction values are shown as words: 1 becomes "ascending" and -1 becomes
				// "descending". Any other value, such as "text", is shown through toString.
				if (value instanceof Integer) {
					if (((Integer) value).intValue() == 1) {
						return "ascending";
					}
					else if (((Integer) value).intValue() == -1) {
						return "descending";
					}
				}
				return value.toString();
			}
		});

		tvCol1.setEditingSupport(new IndexFieldEditingSupport(tvIndexFields));
		// Receives the edited field and the chosen label, and maps the label back into the stored
		// value. "ascending" becomes 1, "descending" becomes -1, and any other label is stored as
		// the string itself, which mirrors the label provider above.
		tvCol2.setEditingSupport(new IndexTypeEditingSupport(tvIndexFields, new Function<Tuple<Field, String>, Void>() {
			@Override
			public Void apply(Tuple<Field, String> fieldStringTuple) {
				Object oldIndexType = fieldStringTuple.first.getValue();
				if (fieldStringTuple.second.equals("ascending")) {
					fieldStringTuple.first.setValue(1);
				}
				else if (fieldStringTuple.second.equals("descending")) {
					fieldStringTuple.first.setValue(-1);
				}
				else {
					fieldStringTuple.first.setValue(fieldStringTuple.second);
				}
				// Keeps weights in step with text fields. Changing a field from "text" to another
				// type removes its weight, and changing it to "text" adds one under its path name;
				// other changes leave the weights alone.
				if (oldIndexType.equals("text") && !fieldStringTuple.second.equals("text")) {
					indexInfo.removeWeight(fieldStringTuple.first.getPathName());
					refreshWeightsSource();
				}
				else if (!oldIndexType.equals("text") && fieldStringTuple.second.equals("text")) {
					indexInfo.addWeight(fieldStringTuple.first.getPathName());
					refreshWeightsSource();
				}
				return null;
			}
		}));

		TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvIndexFields, new T3FocusCellOwnerDrawHighlighter(tvIndexFields));
		tvIndexFields.setFocusCellManager(focusCellManager);
		// A single click starts an editor unless it came from mouse button 3, so a right-click
		// opens the context menu instead. Every other trigger needs exactly one selected row: a
		// double click, F2, Enter, or a programmatic request.
		ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(tvIndexFields) {
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
					EventObject source = event.sourceEvent;
					return !(source instanceof MouseEvent) || ((MouseEvent) source).button != 3;
				}
				boolean singleSelect = ((IStructuredSelection)tvIndexFields.getSelection()).size() == 1;
				return singleSelect && 
						(event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION || 
						(event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2) ||
						(event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR) ||
						event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC);
			}
		};
		// Tab moves the editor across columns, and keyboard activation lets the F2 and Enter
		// checks above take effect.
		TableViewerEditor.create(tvIndexFields, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_HORIZONTAL |
				ColumnViewerEditor.KEYBOARD_ACTIVATION);

		tvIndexFields.setContentProvider(new ArrayContentProvider());
		// The viewer shows the model's list directly. Edits go through IndexInfo methods and are
		// followed by a refresh rather than a new input.
		tvIndexFields.setInput(indexInfo.getIndexFields());

		Menu popupMenu = new Menu(indexFieldsTable);
		indexFieldsTable.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// The menu is rebuilt each time it opens so the item's enabled state matches the
				// current selection. The Delete key itself is handled by the key listener below.
				MenuItem[] items = popupMenu.getItems();
				for (MenuItem item : items) {
					item.dispose();
				}
				AccMenuItem mnRemoveField = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemoveField.setText("Remove Field");
				mnRemoveField.setAccelerator(SWT.DEL);

				TableItem[] sel = indexFieldsTable.getSelection();
				mnRemoveField.setEnabled(sel != null && sel.length > 0);

				mnRemoveField.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeField();
					}
				});
			}
		});

		indexFieldsTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					removeField();
				}
			}
		});
		indexFieldsTable.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});

		// Drag and drop both use plain text transfer, so only the row index travels as the drag
		// data.
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
	    Transfer[] transferTypes = new Transfer[]{ TextTransfer.getInstance() };
	    
	    tvIndexFields.addDragSupport(operations, transferTypes, new DragSourceAdapter() {
	    	@Override
	    	public void dragSetData(DragSourceEvent event) {
	    		// getSelectionIndex gives the first selected row, or -1 when nothing is selected;
	    		// -1 is refused later by the range check in performDrop.
	    		String index = String.valueOf(indexFieldsTable.getSelectionIndex());
	    		if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
	    			event.data = DND_PREFIX_SHUFFLE + index;
	    		}
	    	}
	    } );
	    
	    // Drag and drop reorders the index fields
	    tvIndexFields.addDropSupport(operations, transferTypes, new ViewerDropAdapter(tvIndexFields) {
	    	
	    	// Set in drop before super.drop calls performDrop, because performDrop receives only
	    	// the dragged data and not the target row or its location.
	    	private Field targetInfo = null;
	    	private int targetLocation = -1;
	    	
			@Override
			public void drop(DropTargetEvent event) {
				Object target = determineTarget(event);
				if (target != null && target instanceof Field) {
					targetLocation = determineLocation(event);
					targetInfo = (Field) target;
				}
				super.drop(event);
			}

			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				// Any row is an acceptable target. A drop on empty space below the rows has no
				// target and is refused.
				if (target == null) {
					return false;
				}
				return true;
			}

			@Override
	        public boolean performDrop(Object data) {
				
				if (targetInfo == null || data == null || !(data instanceof String)) {
					return false;
				}

				if (targetLocation == LOCATION_NONE) {
					return false;
				}
				boolean below = true;
				// Dropping before or on a row inserts above it, and dropping after a row inserts
				// below it. For example, dragging row 0 after the row at index 2 calls
				// shuffleIndexField with the row-2 field, 0 and below true.
				if (targetLocation == LOCATION_BEFORE || targetLocation == LOCATION_ON) {
					below = false;
				}

		 		String strData = (String) data;
				if (strData.startsWith(DND_PREFIX_SHUFFLE)) {
					int index;
					try {
						index = Integer.parseInt(strData.substring(DND_PREFIX_SHUFFLE.length()));
					}
					catch (NumberFormatException ex) {
						return false;
					}

					// The parsed index is checked against the current list, so a value outside it,
					// such as -1 from a drag with no selection, is refused.
					if (index < 0 || index >= indexInfo.getIndexFields().size()) {
						return false;
					}

					indexInfo.shuffleIndexField(targetInfo, index, below);
					tvIndexFields.refresh(true);
					return true;
				}
				else {
					return false;
				}
			}
	    });

		if (OperatingSystem.isMac()) {
			// Force the table to be laid out again on macOS
			indexFieldsTable.pack();
			indexFieldsTable.getParent().redraw();
			// asyncExec runs the relayout after the current event has been handled, once the pack
			// and redraw above have taken effect.
			indexFieldsTable.getDisplay().asyncExec(() -> indexFieldsTable.getParent().layout(true, true));
		}

			// The button column sits to the right of the table and takes no extra width.
			Composite containerFieldsButtons = new Composite(containerIndexTable, SWT.NONE);
		containerFieldsButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		GridLayout glButtons = Components.zeroMarginGridLayout(1);
		glButtons.verticalSpacing = 2;
		containerFieldsButtons.setLayout(glButtons);

		btnAddFields = new Button(containerFieldsButtons, SWT.PUSH);
		btnAddFields.setText("Add Field(s)...");
		btnAddFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnAddFields.setAlignment(SWT.CENTER);
		btnAddFields.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The chooser lists the latest schema. The all-text-fields pseudo-field becomes a
				// "$**" text field and every other choice becomes an ascending field; addField
				// skips names that are already indexed.
				FieldChooserDialog dlg = new FieldChooserDialog(getShell(), schemaDoc);
				int res = dlg.open();
				if (res == Dialog.OK) {
					for (Field field : dlg.getSelectedFields()) {
						if (field.getType() == FieldType.ALL_TEXT_FIELDS) {
							addField(ALL_TEXT_FIELDS, "text");
						}
						else {
							addField(field.getPathName(), "ascending");
						}
					}
				}
			}
		});

		btnRemoveField = new Button(containerFieldsButtons, SWT.PUSH);
		btnRemoveField.setText("Remove Field");
		btnRemoveField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnRemoveField.setAlignment(SWT.CENTER);
		btnRemoveField.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeField();
			}
		});

		btnMoveFieldUp = new Button(containerFieldsButtons, SWT.PUSH);
		btnMoveFieldUp.setText("Move Up");
		btnMoveFieldUp.setAlignment(SWT.CENTER);
		btnMoveFieldUp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnMoveFieldUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] sel = indexFieldsTable.getSelection();
				if (sel == null || sel.length == 0) {
					return;
				}
				// Moves only the first selected row one step and refreshes the labels. The move
				// rule at either end of the list is left to IndexInfo.
				indexInfo.moveIndexField((Field) sel[0].getData(), SWT.UP);
				tvIndexFields.refresh(true);
			}
		});

		btnMoveFieldDown = new Button(containerFieldsButtons, SWT.PUSH);
		btnMoveFieldDown.setText("Move Down");
		btnMoveFieldDown.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnMoveFieldDown.setAlignment(SWT.CENTER);
		btnMoveFieldDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] sel = indexFieldsTable.getSelection();
				if (sel == null || sel.length == 0) {
					return;
				}
				indexInfo.moveIndexField((Field) sel[0].getData(), SWT.DOWN);
				tvIndexFields.refresh(true);
			}
		});
	}

	/**
	 * Called after every change to the model's weights. When exactly one weight remains, the
	 * viewer is given the collection as new input; for any other count the current input is
	 * refreshed in place.
	 */
	protected void refreshWeightsSource() {
		Collection<Field> weightsList = indexInfo.getWeights();
		if (weightsList.size() == 1) {
			tvWeights.setInput(weightsList);
		}
		else {
			tvWeights.refresh(true);
		}
	}

	/**
	 * Built like the field table, with a field and a weight column, a popup menu, Delete key
	 * handling and a button column. It allows single selection only, has no drag support, and only
	 * the weight column is editable.
	 */
	protected void createWeightsTable(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(Components.zeroMarginGridLayout(2));

		Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		weightsTable = new Table(containerTable, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);

		weightsTable.setHeaderVisible(true);
		weightsTable.setLinesVisible(true);

		TableColumn col1 = new TableColumn(weightsTable, SWT.NONE);
		col1.setText("Field");
		TableColumn col2 = new TableColumn(weightsTable, SWT.NONE);
		col2.setText("Weight");

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableColumnLayout.setColumnData(col1, new ColumnWeightData(6));
		tableColumnLayout.setColumnData(col2, new ColumnWeightData(4));
		containerTable.setLayout(tableColumnLayout);

		tvWeights = new T3TableViewer(weightsTable);
		TableViewerColumn tvCol1 = new TableViewerColumn(tvWeights, col1);
		TableViewerColumn tvCol2 = new TableViewerColumn(tvWeights, col2);
		tvCol1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null || !(element instanceof Field)) {
					return "";
				}
				return ((Field) element).getName();
			}
		});
		tvCol2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null || !(element instanceof Field)) {
					return "";
				}
				Object value = ((Field) element).getValue();
				if (value != null) {
					return value.toString();
				}
				return "";
			}
		});

		// Only the weight column gets editing support. Weight field names come from the chooser or
		// from fields set to the "text" type.
		tvCol2.setEditingSupport(new IndexWeightEditingSupport(tvWeights));

		TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvWeights, new T3FocusCellOwnerDrawHighlighter(tvWeights));
		tvWeights.setFocusCellManager(focusCellManager);
		ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(tvWeights) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
					EventObject source = event.sourceEvent;
					return !(source instanceof MouseEvent) || ((MouseEvent) source).button != 3;
				}
				boolean singleSelect = ((IStructuredSelection)tvWeights.getSelection()).size() == 1;
				return singleSelect && 
						(event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION || 
						(event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2) ||
						(event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR) ||
						event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC);
			}
		};
		TableViewerEditor.create(tvWeights, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_HORIZONTAL |
				ColumnViewerEditor.KEYBOARD_ACTIVATION);

		tvWeights.setContentProvider(new ArrayContentProvider());
		tvWeights.setInput(indexInfo.getWeights());

		weightsTable.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		weightsTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					removeWeight();
				}
			}
		});

		Menu popupMenu = new Menu(weightsTable);
		weightsTable.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				MenuItem[] items = popupMenu.getItems();
				for (MenuItem item : items) {
					item.dispose();
				}
				AccMenuItem mnRemoveField = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemoveField.setText("Remove Field");
				mnRemoveField.setAccelerator(SWT.DEL);

				TableItem[] sel = weightsTable.getSelection();
				mnRemoveField.setEnabled(sel != null && sel.length > 0);

				mnRemoveField.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeWeight();
					}
				});
			}
		});

		if (OperatingSystem.isMac()) {
			// Force the table to be laid out again on macOS
			weightsTable.pack();
			weightsTable.getParent().redraw();
			weightsTable.getDisplay().asyncExec(() -> weightsTable.getParent().layout(true, true));
		}

		// Buttons


		Composite containerWeightsButtons = new Composite(container, SWT.NONE);
		containerWeightsButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		GridLayout glButtons = Components.zeroMarginGridLayout(1);
		glButtons.verticalSpacing = 2;
		containerWeightsButtons.setLayout(glButtons);

		btnAddWeights = new Button(containerWeightsButtons, SWT.PUSH);
		btnAddWeights.setText("Add Weight(s)...");
		btnAddWeights.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnAddWeights.setAlignment(SWT.CENTER);
		btnAddWeights.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The pseudo-field is removed so the weight chooser does not list it, and it is
				// added back after the dialog closes. That happens even if no scan had added it
				// before, so from then on the field chooser lists it too.
				schemaDoc.removeField(ALL_TEXT_FIELDS_LONG);
				FieldChooserDialog dlg = new WeightFieldChooserDialog(getShell(), schemaDoc);
				int res = dlg.open();
				schemaDoc.addField(new Field(ALL_TEXT_FIELDS_LONG, FieldType.ALL_TEXT_FIELDS));
				if (res == Dialog.OK) {
					for (Field field : dlg.getSelectedFields()) {
						String fieldName = field.getPathName();
						// Names that already have a weight are skipped. The refresh runs even when
						// the dialog is cancelled.
						if (!indexInfo.hasWeightField(fieldName)) {
							indexInfo.addWeight(fieldName);
						}
					}
				}
				refreshWeightsSource();
			}
		});

		btnRemoveWeight = new Button(containerWeightsButtons, SWT.PUSH);
		btnRemoveWeight.setText("Remove Weight");
		btnRemoveWeight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnRemoveWeight.setAlignment(SWT.CENTER);
		btnRemoveWeight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeWeight();
			}
		});

		btnMoveWeightUp = new Button(containerWeightsButtons, SWT.PUSH);
		btnMoveWeightUp.setText("Move Up");
		btnMoveWeightUp.setAlignment(SWT.CENTER);
		btnMoveWeightUp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnMoveWeightUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] sel = weightsTable.getSelection();
				if (sel == null || sel.length == 0) {
					return;
				}
				indexInfo.moveWeightField((Field) sel[0].getData(), SWT.UP);
				refreshWeightsSource();
			}
		});

		btnMoveWeightDown = new Button(containerWeightsButtons, SWT.PUSH);
		btnMoveWeightDown.setText("Move Down");
		btnMoveWeightDown.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnMoveWeightDown.setAlignment(SWT.CENTER);
		btnMoveWeightDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] sel = weightsTable.getSelection();
				if (sel == null || sel.length == 0) {
					return;
				}
				indexInfo.moveWeightField((Field) sel[0].getData(), SWT.DOWN);
				refreshWeightsSource();
			}
		});
	}

	/**
	 * A four-column group: Unique, Sparse and Drop Duplicates share the first row. A bottom row
	 * spans all four columns and holds Expire After, the seconds text, its label and info icon,
	 * and the background checkbox pushed to the right.
	 */
	protected void createOptions(Composite parent) {

		Group container = new Group(parent, SWT.SHADOW_NONE);
		container.setText("Index Options");
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout gl = new GridLayout(4, false);
		gl.horizontalSpacing = 20;
		container.setLayout(gl);

		Composite containerUnique = new Composite(container, SWT.NONE);
		containerUnique.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout glUnique = Components.zeroMarginGridLayout(2);
		glUnique.horizontalSpacing = 2;
		containerUnique.setLayout(glUnique);

		btnUnique = new Button(containerUnique, SWT.CHECK);
		btnUnique.setText("Unique");
		btnUnique.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		btnUnique.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each option checkbox stores its boolean state in the model as soon as it is
				// toggled.
				indexInfo.setUnique(btnUnique.getSelection());
			}
		});

		Label lblInfoUnique = Components.createIconButton(containerUnique);
		lblInfoUnique.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfoUnique.setAlignment(SWT.CENTER);
		lblInfoUnique.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoUnique.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "Set this if you want to create a unique index.\n" +
				        "A unique index will prevent the insertion of documents where the index key(s) match(es) an already existing value in the collection.\n" +
				        "\n" +
				        "The unique constraint is often combined with the sparse option.", 400, 200, lblInfoUnique);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Composite containerSparse = new Composite(container, SWT.NONE);
		containerSparse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		containerSparse.setLayout(Components.zeroMarginGridLayout(2));

		btnSparse = new Button(containerSparse, SWT.CHECK);
		btnSparse.setText("Sparse");
		btnSparse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				indexInfo.setSparse(btnSparse.getSelection());
			}
		});

		Label lblInfoSparse = Components.createIconButton(containerSparse);
		lblInfoSparse.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfoSparse.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoSparse.setAlignment(SWT.CENTER);
		lblInfoSparse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "Set this if you want to create a sparse index.\n" +
				        "Sparse indexes omit references to documents that do not include the indexed field.\n" +
				        "For fields that are only present in some documents, sparse indexes may provide significant space savings.", 400, 200, lblInfoSparse);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Composite containerDropDuplicates = new Composite(container, SWT.NONE);
		containerDropDuplicates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		containerDropDuplicates.setLayout(Components.zeroMarginGridLayout(2));

		btnDropDuplicates = new Button(containerDropDuplicates, SWT.CHECK);
		btnDropDuplicates.setText("Drop Duplicates");
		btnDropDuplicates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		btnDropDuplicates.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				indexInfo.setDropDuplicates(btnDropDuplicates.getSelection());
			}
		});

		Label lblInfoDropDuplicates = Components.createIconButton(containerDropDuplicates);
		lblInfoDropDuplicates.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfoDropDuplicates.setAlignment(SWT.CENTER);
		lblInfoDropDuplicates.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoDropDuplicates.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "Set this if you want to force MongoDB to create a unique index by deleting documents with duplicate values when building the index.\n" +
				        "\n" +
				        "WARNING\n" +
				        "Setting this option may delete data from your database. Use with extreme caution.", 400, 200, lblInfoDropDuplicates);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Composite containerBottomRow = new Composite(container, SWT.NONE);
		containerBottomRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		containerBottomRow.setLayout(Components.zeroMarginGridLayout(5));

		btnExpire = new Button(containerBottomRow, SWT.CHECK);
		btnExpire.setText("Expire After");
		btnExpire.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		btnExpire.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking the box parses the current text and unchecking it clears the TTL; text
				// that is not an integer also clears it. For example, a checked box with "3600"
				// stores 3600, while "1h" stores null.
				if (btnExpire.getSelection()) {
					try {
						int ttl = Integer.parseInt(txtExpireAfter.getText());
						indexInfo.setTTL(ttl);
					}
					catch (NumberFormatException ex) {
						indexInfo.setTTL(null);
					}
				}
				else {
					indexInfo.setTTL(null);
				}
			}
		});

		txtExpireAfter = new Text(containerBottomRow, SWT.BORDER);
		GridData gdTTL = new GridData(SWT.FILL, SWT.FILL, false, false);
		// About five line heights wide, enough for a number of seconds.
		gdTTL.widthHint = txtExpireAfter.getLineHeight() * 5;
		txtExpireAfter.setLayoutData(gdTTL);
		txtExpireAfter.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		// Typing sets the TTL from the text while Expire After is checked, and any non-integer
		// clears it.
		txtExpireAfter.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					int ttl = Integer.parseInt(txtExpireAfter.getText());
					indexInfo.setTTL(btnExpire.getSelection() ? ttl : null);
				}
				catch (NumberFormatException ex) {
					indexInfo.setTTL(null);
				}
			}
		});

		lblSeconds = new Label(containerBottomRow, SWT.NONE);
		lblSeconds.setText("Seconds");

		Label lblInfoTTL = Components.createIconButton(containerBottomRow);
		lblInfoTTL.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfoTTL.setAlignment(SWT.CENTER);
		lblInfoTTL.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoTTL.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "TTL indexes are special indexes that MongoDB can use to automatically remove documents from a collection after a certain amount of time.\n" +
				        "Specify the time to live in seconds that documents should remain in the collection for.\n" +
				        "The indexed field must be a date type.", 400, 200, lblInfoTTL);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Composite containerBackground = new Composite(containerBottomRow, SWT.NONE);
		containerBackground.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		containerBackground.setLayout(Components.zeroMarginGridLayout(1));

		Composite containerBackgroundInner = new Composite(containerBackground, SWT.NONE);
		// END alignment inside a container that grabs the spare width pushes the checkbox and its
		// icon to the right edge of the row.
		containerBackgroundInner.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		containerBackgroundInner.setLayout(Components.zeroMarginGridLayout(2));

		btnBackground = new Button(containerBackgroundInner, SWT.CHECK);
		btnBackground.setText("Create In Background");
		btnBackground.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		btnBackground.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				indexInfo.setBuildInBackground(btnBackground.getSelection());
			}
		});

		Label lblInfoBackground = Components.createIconButton(containerBackgroundInner);
		lblInfoBackground.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfoBackground.setAlignment(SWT.CENTER);
		lblInfoBackground.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoBackground.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				Shell infoPopup = Components.createInfoPopup(getShell(),
				        "Set this if you want to create the index in the background.\n" +
				        "By default, MongoDB builds indexes in the foreground, which prevents all read and write operations to the database while the index builds. " +
				        "Background index construction allows read and write operations to continue while building the index.\n" +
				        "\n" +
				        "Background index builds take longer to complete and result in an index that is initially larger, or less compact, than an index built in the foreground." +
				        " Over time, the compactness of indexes built in the background will approach foreground-built indexes.", 400, 200, lblInfoBackground);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
 	}

	/**
	 * Replaces the left status cell with an indeterminate progress bar 150 pixels wide while a
	 * build runs.
	 */
	private void showProgressBar() {
		statusBarLeftItem.dispose();
		ProgressBar indexProgressBar = new ProgressBar(containerStatusBarLeftItem, SWT.INDETERMINATE | SWT.HORIZONTAL);
		GridData gdProgressBar = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gdProgressBar.widthHint = 150;
		indexProgressBar.setLayoutData(gdProgressBar);
		statusBarLeftItem = indexProgressBar;
		bottomStatusBar.layout(true, true);
	}

	/**
	 * Replaces the left status cell with a success tick; the status text is set by the caller.
	 */
	private void showSuccessTick() {
		statusBarLeftItem.dispose();
		Label lblStatusBarSuccess = new Label(containerStatusBarLeftItem, SWT.NONE);
		lblStatusBarSuccess.setImage(ImageSource.getImage("/t3/utils/fc/16x16/tick.png"));
		statusBarLeftItem = lblStatusBarSuccess;
		bottomStatusBar.layout(true, true);
	}

	/**
	 * Replaces the left status cell with an error icon; the status text is set by the caller.
	 */
	private void showErrorIcon() {
		statusBarLeftItem.dispose();
		Label lblStatusBarError = new Label(containerStatusBarLeftItem, SWT.NONE);
		lblStatusBarError.setImage(ImageSource.getImage("/t3/utils/fc/16x16/error.png"));
		statusBarLeftItem = lblStatusBarError;
		bottomStatusBar.layout(true, true);
	}

	/**
	 * Four cells: Revert and Validate, which are hidden unless the JSON tab is selected, then a
	 * spacer label that grabs the spare width, then Create at the right edge.
	 */
	protected void createButtonRow(Composite parent) {

		buttonRowContainer = new Composite(parent, SWT.NONE);
		buttonRowContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		buttonRowContainer.setLayout(new GridLayout(4, false));

		btnRevertChanges = new Button(buttonRowContainer, SWT.PUSH);
		btnRevertChanges.setText("Revert Changes");
		btnRevertChanges.setVisible(false);
		btnRevertChanges.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		btnRevertChanges.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Regenerates both editors from the model, discarding any JSON edits made since
				// the model was last updated.
				showJson();
			}
		});
		
		btnValidateJson = new Button(buttonRowContainer, SWT.PUSH);
		btnValidateJson.setText("Validate JSON");
		btnValidateJson.setVisible(false);
		btnValidateJson.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		btnValidateJson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only checks the two editors and reports the result; nothing is written into the
				// model here.
				Tuple<Document,Document> jsonDocs = validateJson();
				if (jsonDocs.first == null) {
					jsonEditorFields.setFocus();
				}
				else if (jsonDocs.second == null) {
					jsonEditorOptions.setFocus();
				}
				else {
					MessageDialog.openInformation(getShell(), "JSON Validation", "JSON OK!");
				}
			}
		});
		
		new Label(buttonRowContainer, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		btnCreate = new Button(buttonRowContainer, SWT.PUSH);
		// Set from isAddNew here. The click handler later reads this text back to decide whether
		// this is a re-create.
		btnCreate.setText(isAddNew ? BTN_TXT_CREATE_INDEX : BTN_TXT_RECREATE_INDEX);
		btnCreate.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});

		btnCreate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Edits on the JSON tab are parsed into the model first, as leaving the tab does.
				// Invalid JSON stops here; validateJson has shown the error.
				if (prevTabItem == tabItemJson) {
					Tuple<Document,Document> jsonDocs = validateJson();
					// Checking only the options is enough, because a failure in the fields editor
					// also returns null options.
					if (jsonDocs.second == null) {
						return;
					}
					indexInfo.setDocFields(jsonDocs.first);
					indexInfo.setDocOptions(jsonDocs.second);
					assignIndexInfo();
				}

				boolean isModify = false;
				// A re-create must be confirmed before anything is disabled, so cancelling leaves
				// the tab fully usable.
				if (btnCreate.getText().equals(BTN_TXT_RECREATE_INDEX)) {
					isModify = true;
					if (! confirmRecreate()) {
						return;
					}
				}

				// Input stays disabled until one of the two callbacks below runs.
				enableInput(false);
				lblStatus.setText("Building index... (You may close this tab at any time. The job will continue on the server.)");
				showProgressBar();

				// originalIndexName tells a re-create which index to drop. The result comes back
				// through indexCreated or indexCreationFailed.
				appWindow.controller.createIndex(connection, databaseName, collectionName, indexInfo, isModify, originalIndexName,
				        new Function<String, Void>() {
					@Override
					public Void apply(String indexName) {
						indexCreated(indexName);
						return null;
					}
				},
				new Function<String, Void>() {
					@Override
					public Void apply(String errMsg) {
						indexCreationFailed(errMsg);
						return null;
					}
				});
			}
		});

	}

	/**
	 * The controller renders the model as two JSON strings, fields and options, which replace the
	 * contents of the two editors.
	 */
	protected void showJson() {
		Tuple<String, String> json = appWindow.controller.getIndexJson(indexInfo);
		jsonEditorFields.getDocument().set(json.first);
		jsonEditorOptions.getDocument().set(json.second);
	}

	/**
	 * Returns true only when the user picks "Drop and Re-create Index"; Cancel or closing the
	 * dialog returns false.
	 */
	protected boolean confirmRecreate() {
		int res = MessageDialogs.openDialog(getShell(), "Modify Index",
				"MongoDB indices cannot be modified directly.\n\n" +
				"To modify an existing index, the index needs to be first dropped and then rebuilt from scratch.\n\n" +
				"Caution: If the index build then fails, the original index will still have been dropped.\n\n" +
				"Do you want to proceed?",
		        MessageDialog.CONFIRM, "Drop and Re-create Index", "Cancel", true);
		return res == Dialog.OK;
	}

	/**
	 * The left cell holds one swappable control, which starts as an empty label and is replaced by
	 * the show methods. The status text on the right grabs the remaining width.
	 */
	protected Composite createBottomStatusBar(Composite parent) {
		bottomStatusBar = new Composite(parent, SWT.BORDER);
		GridData barData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		bottomStatusBar.setLayoutData(barData);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginTop = 2;
		gridLayout.marginBottom = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 3;
		gridLayout.marginRight = 3;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		bottomStatusBar.setLayout(gridLayout);

		containerStatusBarLeftItem = new Composite(bottomStatusBar, SWT.NONE);
		containerStatusBarLeftItem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		containerStatusBarLeftItem.setLayout(Components.zeroMarginGridLayout(1));
		statusBarLeftItem = new Label(containerStatusBarLeftItem, SWT.NONE);
		lblStatus = new Label(bottomStatusBar, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		return bottomStatusBar;
	}

	/**
	 * Both editors grab space in both directions, so they split the tab's height between fields
	 * and options.
	 */
	private Composite createJsonTab(Composite stackParent) {

		Composite container = new Composite(stackParent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		
		Label lblFields = new Label(container, SWT.NONE);
		lblFields.setText("Fields:");
		
		jsonEditorFields = new JsonEditor(container, SWT.NONE, 13);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		jsonEditorFields.setLayoutData(gd);
		
		Label lblOptions = new Label(container, SWT.NONE);
		lblOptions.setText("Index Options:");
		
		jsonEditorOptions = new JsonEditor(container, SWT.NONE, 13);
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		jsonEditorOptions.setLayoutData(gd2);

		return container;
	}

	/**
	 * Disabling always hides the JSON buttons. Enabling shows them only when the JSON tab is the
	 * selected tab, which matches what the tab listener does.
	 */
	private void enableInput(boolean enabled) {

		btnCreate.setEnabled(enabled);

		if (enabled) {
			TabItem[] sel = tabFolder.getSelection();
			if (sel != null && sel.length != 0) {
				if (sel[0] == tabItemJson) {
					btnRevertChanges.setVisible(true);
					btnValidateJson.setVisible(true);
				}
				else {
					btnRevertChanges.setVisible(false);
					btnValidateJson.setVisible(false);
				}
			}
			else {
				btnRevertChanges.setVisible(false);
				btnValidateJson.setVisible(false);
			}
		}
		else {
			btnRevertChanges.setVisible(false);
			btnValidateJson.setVisible(false);
		}

		txtIndexName.setEnabled(enabled);

		indexFieldsTable.setEnabled(enabled);

		btnUnique.setEnabled(enabled);
		btnSparse.setEnabled(enabled);
		btnDropDuplicates.setEnabled(enabled);
		btnExpire.setEnabled(enabled);
		txtExpireAfter.setEnabled(enabled);
		lblSeconds.setEnabled(enabled);
		btnBackground.setEnabled(enabled);

		btnAddFields.setEnabled(enabled);
		btnRemoveField.setEnabled(enabled);
		btnMoveFieldUp.setEnabled(enabled);
		btnMoveFieldDown.setEnabled(enabled);

		comboDefLang.setEnabled(enabled);
		txtLangOverride.setEnabled(enabled);

		weightsTable.setEnabled(enabled);
		btnAddWeights.setEnabled(enabled);
		btnRemoveWeight.setEnabled(enabled);
		btnMoveWeightUp.setEnabled(enabled);
		btnMoveWeightDown.setEnabled(enabled);

		txt2dMin.setEnabled(enabled);
		txt2dMax.setEnabled(enabled);
		txt2dBitPrecision.setEnabled(enabled);
		combo2dsphereVersion.setEnabled(enabled);

		txtBucketSize.setEnabled(enabled);
	}

	/**
	 * Duplicate names are ignored. A "text" field other than "$**" also gets a weight unless it
	 * already has one, so addField("title", "text") adds both the index field and a "title"
	 * weight.
	 */
	private void addField(String fieldName, String indexType) {
		if (indexInfo.hasIndexField(fieldName)) {
			return;
		}

		indexInfo.addIndexField(fieldName, indexType);

		if (indexType.equals("text") && !fieldName.equals(ALL_TEXT_FIELDS) && !indexInfo.hasWeightField(fieldName)) {
			indexInfo.addWeight(fieldName);
			refreshWeightsSource();
		}

		tvIndexFields.refresh(true);
	}

	/**
	 * Acts on the first selected row. A "text" field has its weight removed by path name before
	 * the field itself is removed.
	 */
	private void removeField() {
		TableItem[] sel = indexFieldsTable.getSelection();
		if (sel == null || sel.length == 0 || !(sel[0].getData() instanceof Field)) {
			return;
		}

		Field field = (Field) sel[0].getData();
		if ("text".equals(field.getValue())) {
			indexInfo.removeWeight(field.getPathName());
			refreshWeightsSource();
		}
		indexInfo.removeFieldInfo(field);

		tvIndexFields.refresh(true);
	}

	/**
	 * Removes only the weight. The matching index field keeps its "text" type.
	 */
	private void removeWeight() {
		TableItem[] sel = weightsTable.getSelection();
		if (sel == null || sel.length == 0 || !(sel[0].getData() instanceof Field)) {
			return;
		}

		indexInfo.removeWeight((Field) sel[0].getData());
		refreshWeightsSource();
	}

	/**
	 * originalIndexName is replaced only when the model has a name, so a model without one keeps
	 * the previous value. Input is enabled after the widgets have been filled from the model.
	 */
	public void setIndexInfo(IndexInfo indexInfo) {
		this.indexInfo = indexInfo;

		Object rawName = indexInfo.getName();
		if (rawName != null) {
			originalIndexName = rawName.toString();
			lblIndex.setText(rawName.toString());
		}

		assignIndexInfo();

		enableInput(true);

		databaseInfoBar.layout(true, true);
	}

	/**
	 * Shows null as empty text and any other value through toString.
	 */
	private static void setRawText(Text text, Object rawValue) {
		if (rawValue != null) {
			text.setText(rawValue.toString());
		}
		else {
			text.setText("");
		}
	}

	/**
	 * Pushes every model value into its widget. SWT sends Modify for setText, so the text
	 * listeners write their values straight back into the model; for example a bucket size of 5 is
	 * shown as "5" and parsed back to Integer 5.
	 */
	private void assignIndexInfo() {

		setRawText(txtIndexName, indexInfo.getName());

		tvIndexFields.setInput(indexInfo.getIndexFields());

		btnUnique.setSelection(Boolean.TRUE.equals(indexInfo.getUnique()));
		btnSparse.setSelection(Boolean.TRUE.equals(indexInfo.getSparse()));
		btnDropDuplicates.setSelection(Boolean.TRUE.equals(indexInfo.getDropDuplicates()));

		Object ttl = indexInfo.getTTL();
		// The checkbox is set before the text on purpose. The text's modify listener keeps the TTL
		// only while the box is checked, so the reverse order would clear a loaded TTL whenever
		// the box had been unchecked.
		btnExpire.setSelection(ttl != null);
		txtExpireAfter.setText(ttl == null ? "" : ttl.toString());

		btnBackground.setSelection(Boolean.TRUE.equals(indexInfo.getBuildInBackground()));

		comboDefLang.setText("");
		Object defLang = indexInfo.getDefaultLanguage();
		if (defLang != null) {
			comboDefLang.deselectAll();
			for (int i = 0; i < IndexInfo.TEXT_LANGUAGES.length; i++) {
				Tuple<String,String> language = IndexInfo.TEXT_LANGUAGES[i];
				// A language matches either by its first value or by its lowercased display name,
				// which is the form the combo's listener stores. On a match, item i+1 is selected
				// because of the "(default)" entry; with no match nothing stays selected.
				if (language.first.equals(defLang) || language.second.toLowerCase().equals(defLang)) {
					comboDefLang.setText(indexInfo.getDefaultLanguage().toString());
					comboDefLang.select(i+1);
					break;
				}
			}
		}
		else {
			comboDefLang.select(0);		// "(default)"
		}
		setRawText(txtLangOverride, indexInfo.getLanguageOverride());

		tvWeights.setInput(indexInfo.getWeights());

		setRawText(txt2dMin, indexInfo.get2dMin());
		setRawText(txt2dMax, indexInfo.get2dMax());
		setRawText(txt2dBitPrecision, indexInfo.get2dBits());

		combo2dsphereVersion.setText("");
		Object indexVersion = indexInfo.get2dsphereIndexVersion();
		if (indexVersion == null) {
			combo2dsphereVersion.select(0);
		}
		else if (new Integer(1).equals(indexVersion) || new Integer(2).equals(indexVersion)) {
			// The version number is also the combo index, so version 2 selects item 2, "Version
			// 2". Any other value leaves nothing selected.
			combo2dsphereVersion.select((int) indexVersion);
		}
		else {
			combo2dsphereVersion.deselectAll();
		}

		setRawText(txtBucketSize, indexInfo.getBucketSize());
	}

	/**
	 * May run after the tab has been closed, since the build continues on the server, hence the
	 * isDisposed check. A success switches the tab into re-create mode through the button label,
	 * isAddNew, originalIndexName and the tab title, so the next Create asks for confirmation.
	 */
	public void indexCreated(String indexName) {

		if (isDisposed()) {
			return;
		}

		enableInput(true);
		txtIndexName.setText(indexName);
		btnCreate.setText(BTN_TXT_RECREATE_INDEX);
		buttonRowContainer.layout();

		lblStatus.setText("Index built successfully");
		showSuccessTick();

		lblIndex.setText(indexName);
		databaseInfoBar.layout(true, true);

		CTabItem tabItem = appWindow.getTabItem(this);
		if (tabItem != null) {
			tabItem.setText("Modify Index: " + indexName);
		}

		isAddNew = false;
		originalIndexName = indexName;
	}

	/**
	 * Reports the error and re-enables input. The mode is left unchanged, so a failed new index
	 * can be tried again as a create.
	 */
	public void indexCreationFailed(String errMsg) {

		if (isDisposed()) {
			return;
		}

		MessageDialog.openError(getShell(), "Index Creation Error", errMsg);
		enableInput(true);

		lblStatus.setText("Index build failed");
		showErrorIcon();
	}

	/**
	 * Parses the fields editor first and the options editor second. A fields failure returns
	 * (null, null) and an options failure returns (fields, null); either way a dialog is shown and
	 * the caret moves to the error position in the editor that failed.
	 */
	public Tuple<Document,Document> validateJson() {
		Document fieldDoc;
		try {
			fieldDoc = appWindow.controller.validateJson(jsonEditorFields.getDocument().get());
		}
		catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation", "Fields definition contains invalid JSON:\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			jsonEditorFields.setSelection(ex.getErrPos(), ex.getErrPos());
			return new Tuple(null, null);
		}
		Document optionsDoc;
		try {
			optionsDoc = appWindow.controller.validateJson(jsonEditorOptions.getDocument().get());
		}
		catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation", "Options definition contains invalid JSON:\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			jsonEditorOptions.setSelection(ex.getErrPos(), ex.getErrPos());
			return new Tuple(fieldDoc, null);
		}
		return new Tuple<>(fieldDoc, optionsDoc);
	}

	@Override
	public void schemaScanDone(final Document schemaDocument, boolean errorOccurred) {
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				schemaDocument.addField(new Field(ALL_TEXT_FIELDS_LONG, FieldType.ALL_TEXT_FIELDS));
				schemaDoc = schemaDocument;
			}
		});
	}
}
