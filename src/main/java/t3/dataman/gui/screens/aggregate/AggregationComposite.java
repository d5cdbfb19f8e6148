/*
 * Provides an editor for a MongoDB aggregation pipeline on one collection. A tree lists the
 * stages, each stage has its own tab with an operator combo and a JSON editor, and optional tabs
 * hold the aggregate options and a generated shell-script preview. The stages list is the model:
 * every edit updates a StageEntry there, keeps stageNum equal to list position plus one, and keeps
 * each stage's tab at the folder index equal to its stageNum before refreshing the tree and the
 * preview. Execution parses the stages up to a given count on a background thread, runs the
 * aggregate through the driver's DBCollection API, and posts a results tab back to the UI thread,
 * while isExecuting allows one run at a time. Scripts are loaded by parsing shell syntax back into
 * stages and options, and saved by writing the generated script text, with flags tracking whether
 * the query is bound to a file and saved.
 */
package t3.dataman.gui.screens.aggregate;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.bson.BasicBSONObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.JavaScript;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.TreeScanner;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.LiveCollectionView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportFormat;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.intellishell.ConnectionPotentialInvalidationDetector;
import t3.utils.mongodb.intellishell.IntelliShellAggregateCommand;
import t3.utils.mongodb.intellishell.IntelliShellCommand;
import t3.utils.mongodb.intellishell.IntelliShellCommandSplitter;
import t3.utils.mongodb.intellishell.IntelliShellExecuteCommand;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;
import t3.utils.workbench.shellobjects.ShellMethodCall;

public class AggregationComposite extends Composite {

	/**
	 * Items offered in each stage's operator combo. The combo is created with SWT.DROP_DOWN and is
	 * editable, so an operator outside this list can still be typed and is stored as typed.
	 */
	public static final String[] OPERATORS = new String[] {
	      "$geoNear",
			"$group",
			"$limit",
			"$match",
			"$out",
			"$project",
	      "$redact",
			"$skip",
			"$sort",
			"$unwind" };

   /**
    * Operators whose new-stage template is an empty document "{\n\n}". When the combo changes on a
    * specification that has not been edited, any other operator gets an empty string instead.
    */
   public static final Set<String> DOCUMENT_INPUT_OPERATORS = Sets.newHashSet(
         "$geoNear",
         "$group",
         "$match",
         "$project",
         "$sort"
   );

   // Query data
	private List<StageEntry> stages = new ArrayList<>();
   /**
    * Supplies the MongoClient for execution and the server description for the connection bar. Its
    * server version is read once in the constructor.
    */
   private final Connection connection;
   private final String db;
   /**
    * Updated by the collection text box on every modification, so execution and the generated
    * script always use the name currently typed.
    */
   private String collection;

   // Versioning
   private final boolean isDb26OrLater;

   // Current display
   private AppWindow appWindow;
   /**
    * Tab in the outer window whose title shows "Aggregation: " plus the collection name while the
    * query is not bound to a file. It is set through setTopLevelTabItem.
    */
   private CTabItem topLevelTabItem;
	/**
	 * Query pane. Index 0 is the Pipeline tab and index N holds the tab of stage N. The Options
	 * and Query Preview tabs come after the stage tabs.
	 */
	private final CTabFolder aggregationQueryTabFolder;
   private Text collectionText;
	private TreeViewer pipelineTreeViewer;
	/**
	 * Option check boxes are created only by createOptionsTab on servers of version 2.6 or later
	 * and stay null otherwise. For this reason refreshOptionsTab tests isDb26OrLater before
	 * touching them.
	 */
	private Button cursorCheckButton;
   private Button allowDiskUseCheckButton;
   private Button explainCheckButton;
	/**
	 * Both references are null while the preview is hidden. refreshQueryPreviewTab uses the null
	 * tab item to skip its work.
	 */
	private CTabItem queryPreviewTabItem;
	private JsonEditor queryPreviewEditor;
	/**
	 * View of the results tab most recently created or selected. It is handed out to the window's
	 * docs-view actions.
	 */
	private DocsViewContainer currentResultDocsViewContainer;
	private final CTabFolder resultsTabFolder;

   // False when the appropriate tab is not open
   private boolean isShowingQueryPreviewTab;

   // State
   private boolean isExplainOptionSelected;
   /**
    * The option flags are kept even on pre-2.6 servers, but createAggregateQueryString writes an
    * options block only when isDb26OrLater is true.
    */
   private boolean isAllowDiskUseOptionSelected;
   private boolean isCursorOptionSelected;
   /**
    * Batch size kept as text and parsed with StringHelpers.parseNumber when the cursor option is
    * on. A value that fails to parse falls back to 50.
    */
   private String batchSize = "50";

	// Saving/loading
	private String currentScriptPath;
	/**
	 * Cleared by every edit. doSaveScript sets it before its write starts and clears it again if
	 * the write fails.
	 */
	private boolean currentScriptIsSaved = true;
	/**
	 * Set once promptToSave has asked, so the question is not repeated until
	 * setQueryHasBeenModified clears it.
	 */
	private boolean alreadyPromptedToSave;
	/**
	 * True once the query has been opened from or written to a file. promptToSave only asks about
	 * such queries, and the collection listener stops renaming the tab.
	 */
	private boolean currentScriptExistsOnFile;

	// Asynchronous execution
	private final AtomicBoolean isExecuting = new AtomicBoolean();
	/**
	 * Execution tool items. They are disabled together while a run is in progress and re-enabled
	 * by the tasks that executePipeline's worker posts to the UI thread.
	 */
	private ToolItem executeFullPipelineToolItem;
	private ToolItem showInputToSelectedStageToolItem;
	private ToolItem showOutputFromSelectedStageToolItem;

	/**
	 * Builds the connection bar, the toolbar, and a vertical sash with the query pane above the
	 * results pane. createPipelineTab must run first so that the Pipeline tab takes folder index 0
	 * and pipelineTreeViewer exists before the focus call and the listeners that read it.
	 */
	public AggregationComposite(Composite parent, int style, final Connection connection,
			String dbName, String collectionName, AppWindow appWindow) {

		super(parent, style);
		this.connection = connection;
		this.db = dbName;
		this.collection = collectionName;
      // Checked once. The result decides whether the Options tab exists, whether allowDiskUse is
      // sent, and whether the script includes an options block.
      this.isDb26OrLater = connection.isVersionOrLater(2, 6, 0);
		this.appWindow = appWindow;

		// UI setup
		this.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());

      // Connection information
      createConnectionBar(this);

      // Toolbar
      createToolBar(this);

      // Composite for the remainder of the dialog
      Composite queryAndResultsComposite = new Composite(this, SWT.NONE);
      queryAndResultsComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
      queryAndResultsComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());

      // Create the split sash for the remainder of the dialog between the query builder and the results
      SashForm sashForm = new SashForm(queryAndResultsComposite, SWT.SMOOTH | SWT.VERTICAL);
      sashForm.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
      sashForm.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
		sashForm.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

      // Query pane
      aggregationQueryTabFolder = new CTabFolder(sashForm, SWT.BORDER);
      aggregationQueryTabFolder.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
      aggregationQueryTabFolder.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
      
      // Pipeline tab, plus the options tab where the server supports it
      CTabItem pipelineTabItem = createPipelineTab(aggregationQueryTabFolder);
      if (isDb26OrLater) {
         createOptionsTab(aggregationQueryTabFolder);
      }

      // Brings the Pipeline tab to the front on startup, even though the Options tab was added
      // after it.
      aggregationQueryTabFolder.setSelection(pipelineTabItem);

		// Add the results tab
		resultsTabFolder = createResultsTabFolder(sashForm);

		// Set default weights for the sashes
		sashForm.setWeights(new int[] {2, 3});

      // Load to display the latest query preview on startup
		refreshQueryPreviewTab();

		// Give the treeviewer focus so that keyboard shortcuts work
		if (OperatingSystem.isWindows() || OperatingSystem.isMac()) {
			pipelineTreeViewer.getTree().setFocus();
		}

		// If the user switches to a JSON tab, give focus to the editor
		aggregationQueryTabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Stage tabs carry their StageEntry as data, which tells them apart from the
				// Pipeline, Options and Query Preview tabs.
				if (e.item.getData() instanceof StageEntry) {
					// The editor is looked up inside the tab's control instead of being kept in a
					// field, because each stage tab owns its own JsonEditor.
					JsonEditor jsonEditor = (JsonEditor) SwtUtils.getFirstControlOfType(
							aggregationQueryTabFolder.getSelection().getControl(), JsonEditor.class);
					if (jsonEditor != null) {
						jsonEditor.setFocus();
					}
				}
			}
		});
	}

	/**
	 * The collection text listener renames this tab item when the query is not bound to a file, so
	 * this must be set before that text can change.
	 */
	public void setTopLevelTabItem(CTabItem topLevelTabItem) {
		this.topLevelTabItem = topLevelTabItem;
	}

	public DocsViewContainer getCurrentResultDocsViewContainer() {
		return currentResultDocsViewContainer;
	}

	/**
	 * Builds the Pipeline tab: a three-column tree of StageEntry rows over the stages list, a
	 * context menu rebuilt each time it opens, and key handling for Delete and the execution
	 * shortcuts. The returned tab item is also captured by a listener that refocuses the tree when
	 * this tab is selected.
	 */
	private CTabItem createPipelineTab(final CTabFolder pipelineTabFolder) {

		CTabItem result = SwtUtils.createControlDisposingCTabItem(pipelineTabFolder, SWT.NONE);
		result.setText("Pipeline");
		result.setShowClose(false);

		Composite pipelineTreeTableComposite = new Composite(pipelineTabFolder, SWT.NONE);
		pipelineTreeTableComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

      // Create the tree
		pipelineTreeViewer = new TreeViewer(pipelineTreeTableComposite,
				SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		pipelineTreeViewer.getTree().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		pipelineTreeViewer.getTree().setHeaderVisible(true);
      pipelineTreeViewer.getTree().setLinesVisible(!OperatingSystem.isWindows());

		// Switch to the correct stage on double-click
		pipelineTreeViewer.addDoubleClickListener(event -> {
			StageEntry selectedStageEntry = getSelectedStageEntry();
			if (selectedStageEntry != null) {
				// Stage N's tab sits at folder index N, so the stage number doubles as the tab
				// index. For example, double-clicking the row of stage 2 selects tab 2, the Stage
				// 2 editor.
				pipelineTabFolder.setSelection(selectedStageEntry.stageNum);
			}
		});

		// Create menu that operates on selected treeitem
		final Menu pipelineTreeViewerMenu = new Menu(pipelineTreeViewer.getTree());
		pipelineTreeViewer.getTree().setMenu(pipelineTreeViewerMenu);

      // Stage
      TreeViewerColumn stageNumColumn = new TreeViewerColumn(pipelineTreeViewer, SWT.NONE);
      stageNumColumn.getColumn().setText("Stage #");
      stageNumColumn.getColumn().setResizable(true);
      stageNumColumn.setLabelProvider(new ColumnLabelProvider() {

         @Override
         public String getText(Object element) {
            return element instanceof StageEntry ? Integer.toString(((StageEntry)element).stageNum) : null;
         }
      });

      // Operator
      TreeViewerColumn stageOperatorColumn = new TreeViewerColumn(pipelineTreeViewer, SWT.NONE);
      stageOperatorColumn.getColumn().setText("Operator");
      stageOperatorColumn.getColumn().setResizable(true);
      stageOperatorColumn.setLabelProvider(new ColumnLabelProvider() {

         @Override
         public String getText(Object element) {
            return element instanceof StageEntry ? ((StageEntry)element).operator : null;
         }
      });

      // Specification
      TreeViewerColumn specificationColumn = new TreeViewerColumn(pipelineTreeViewer, SWT.NONE);
      specificationColumn.getColumn().setText("Specification");
      specificationColumn.getColumn().setResizable(true);
      specificationColumn.setLabelProvider(new ColumnLabelProvider() {

         @Override
         public String getText(Object element) {

            if (element instanceof StageEntry) {
               // Collapses a multi-line specification into one line for the table cell. For
               // example, "{\n  a: 1\n}" is shown as "{ a: 1 }", and a null specification shows as
               // empty.
               return Strings.nullToEmpty(((StageEntry)element).specification).trim().replaceAll("\\s+", " ");
            } else if (element instanceof String) {
               return (String)element;
            } else {
               return null;
            }
         }
      });

		TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
      // Relative widths are 1:2:9, so with 1200 pixels available the columns get about 100, 200
      // and 900.
      treeColumnLayout.setColumnData(stageNumColumn.getColumn(), new ColumnWeightData(1, true));
      treeColumnLayout.setColumnData(stageOperatorColumn.getColumn(), new ColumnWeightData(2, true));
      treeColumnLayout.setColumnData(specificationColumn.getColumn(), new ColumnWeightData(9, true));
		pipelineTreeTableComposite.setLayout(treeColumnLayout);

		pipelineTreeViewer.setContentProvider(new PipelineTreeContentProvider());
		// The viewer starts on the live list. Later changes pass a fresh stages.toArray(), which
		// gives setInput a new input object each time so the rows are rebuilt.
		pipelineTreeViewer.setInput(stages);

		// Listen for menu events
		pipelineTreeViewerMenu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {

				// The menu is rebuilt every time it opens, so enabled states and the Show/Hide
				// label match the state at that moment. The old items are disposed first so they
				// do not pile up.
				for (MenuItem menuItem : pipelineTreeViewerMenu.getItems()) {
					menuItem.dispose();
				}

				// Captured once per opening. Every handler below acts on this entry, not on
				// whatever is selected when the item is clicked.
				final StageEntry selectedStageEntry = getSelectedStageEntry();

				// Execute full pipeline
				final AccMenuItem executeFullPipelineMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				executeFullPipelineMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
				executeFullPipelineMenuItem.setText("&Execute Full Pipeline");
				executeFullPipelineMenuItem.setAccelerator(SWT.F5);
				executeFullPipelineMenuItem.setEnabled(true);
				executeFullPipelineMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
                  executeFullPipeline();
					}
				});

				// Show Input To This Stage
				final AccMenuItem showInputMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				showInputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_input_tn.png"));
				showInputMenuItem.setText("Show Input &To This Stage");
				showInputMenuItem.setAccelerator(SWT.F6);
				showInputMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (selectedStageEntry != null) {
							showInputToStage(selectedStageEntry);
						}
					}
				});

				// Show Output From This Stage
				final AccMenuItem showOutputMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				showOutputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_output_tn.png"));
				showOutputMenuItem.setText("Show Output &From This Stage");
				showOutputMenuItem.setAccelerator(SWT.F7);
				showOutputMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (selectedStageEntry != null) {
							showOutputFromStage(selectedStageEntry);
						}
					}
				});

				// Clear Results
				final AccMenuItem clearResultsMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				clearResultsMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png"));
				clearResultsMenuItem.setText("&Clear Results");
				clearResultsMenuItem.setEnabled(!stages.isEmpty());
				clearResultsMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						clearResults();
					}
				});

				new MenuItem(pipelineTreeViewerMenu, SWT.SEPARATOR);

				// Add New Stage
				final AccMenuItem addNewStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				addNewStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/add_gt.png"));
				addNewStageMenuItem.setText("&Add New Stage");
				addNewStageMenuItem.setEnabled(true);
				addNewStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {

						// addNewStage() appends, so the returned number equals stages.size() after
						// the add, and selecting it highlights the new last row.
						int stageNum = addNewStage();
						selectStage(stageNum);
					}
				});

            // Add New Stage Before Selected Stage
				final AccMenuItem addNewStageBeforeSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu,
						SWT.NONE);
				addNewStageBeforeSelectedStageMenuItem.setImageBlank();
				addNewStageBeforeSelectedStageMenuItem.setText("Add New Stage &Before Selected Stage");
				addNewStageBeforeSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
				addNewStageBeforeSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {

						if (selectedStageEntry != null) {
                     // Inserting at the selected stage's number pushes the selected entry down
                     // one, and the loop in addNewStage(int) increments its stageNum. So stageNum
                     // - 1 is now the new stage. For example, with stage 3 selected, the new stage
                     // becomes 3, the old one becomes 4, and row 3 is selected.
                     addNewStage(selectedStageEntry.stageNum);
                     selectStage(selectedStageEntry.stageNum - 1);
						}
					}
				});

            // Add New Stage After Selected Stage
            final AccMenuItem addNewStageAfterSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu,
               SWT.NONE);
            addNewStageAfterSelectedStageMenuItem.setImageBlank();
            addNewStageAfterSelectedStageMenuItem.setText("Add New Stage A&fter Selected Stage");
            addNewStageAfterSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
            addNewStageAfterSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {

                  if (selectedStageEntry != null) {
                     // The selected entry sits before the insertion point and keeps its number, so
                     // stageNum + 1 is the new stage. For example, with stage 3 selected, the new
                     // stage is 4.
                     addNewStage(selectedStageEntry.stageNum + 1);
                     selectStage(selectedStageEntry.stageNum + 1);
                  }
               }
            });

				// Edit Selected Stage
				final AccMenuItem editSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				editSelectedStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_gt.png"));
				editSelectedStageMenuItem.setText("&Edit Selected Stage");
				editSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
				editSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (selectedStageEntry != null) {
							pipelineTabFolder.setSelection(selectedStageEntry.stageNum);
						}
					}
				});

				// Move Selected Stage Up
				final AccMenuItem moveSelectedStageUpMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				moveSelectedStageUpMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up.png"));
				moveSelectedStageUpMenuItem.setText("&Move Selected Stage Up");
				moveSelectedStageUpMenuItem.setEnabled(selectedStageEntry != null);
				moveSelectedStageUpMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (selectedStageEntry != null) {
							moveStageUp(selectedStageEntry);
						}
					}
				});

				// Move Selected Stage Down
				final AccMenuItem moveSelectedStageDownMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				moveSelectedStageDownMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down.png"));
				moveSelectedStageDownMenuItem.setText("Move Selected Stage &Down");
				moveSelectedStageDownMenuItem.setEnabled(selectedStageEntry != null);
				moveSelectedStageDownMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (selectedStageEntry != null) {
							moveStageDown(selectedStageEntry);
						}
					}
				});

				// Delete Selected Stage
				final AccMenuItem deleteSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				deleteSelectedStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/delete_gt.png"));
				deleteSelectedStageMenuItem.setText("Dele&te Selected Stage");
				deleteSelectedStageMenuItem.setAccelerator(SWT.DEL);
				deleteSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
				deleteSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (selectedStageEntry != null) {
							deleteStage(selectedStageEntry);
						}
					}
				});

				new MenuItem(pipelineTreeViewerMenu, SWT.SEPARATOR);

				// Show/Hide Query Preview
				final AccMenuItem showHideQueryPreviewMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				showHideQueryPreviewMenuItem.setImageBlank();
				// The label is chosen from isShowingQueryPreviewTab at the moment the menu opens.
				showHideQueryPreviewMenuItem.setText((isShowingQueryPreviewTab ? "&Hide" : "Sho&w") + " Query Preview");
				showHideQueryPreviewMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						toggleQueryPreview();
					}
				});

				new MenuItem(pipelineTreeViewerMenu, SWT.SEPARATOR);

				// Open Aggregate Query
				final AccMenuItem openAggregateQueryMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				openAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
				openAggregateQueryMenuItem.setText("&Open Aggregate Query");
				openAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'O', true);
				openAggregateQueryMenuItem.setEnabled(true);
				openAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openScript();
					}
				});

				// Save Aggregate Query
				final AccMenuItem saveAggregateQueryMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				saveAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
				saveAggregateQueryMenuItem.setText("&Save Aggregate Query");
				saveAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'S', true);
				saveAggregateQueryMenuItem.setEnabled(true);
				saveAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						saveScript();
					}
				});

				// Save Aggregate Query As
				final AccMenuItem saveAsAggregateQueryMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
				saveAsAggregateQueryMenuItem.setImageBlank();
				saveAsAggregateQueryMenuItem.setText("Save Aggregate Query &As...");
				saveAsAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | SWT.MOD2 | 'S', true);
				saveAsAggregateQueryMenuItem.setEnabled(true);
				saveAsAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						saveScriptAs();
					}
				});

				// Set the default action
				pipelineTreeViewerMenu.setDefaultItem(editSelectedStageMenuItem);
			}
		});

		// Handle Delete and the execution shortcuts
		pipelineTreeViewer.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {

				// Only a plain Delete deletes the stage. With any modifier held, the event goes to
				// processShortcuts, which ignores Delete.
				if (event.keyCode == SWT.DEL
						&& (event.stateMask & SWT.MOD1) == 0
						&& (event.stateMask & SWT.MOD2) == 0
						&& (event.stateMask & SWT.MOD3) == 0
						&& (event.stateMask & SWT.MOD4) == 0) {
					// Clearing doit marks the key as handled. deleteStage still asks for
					// confirmation before anything is removed.
					event.doit = false;
					final StageEntry selectedStageEntry = getSelectedStageEntry();
					if (selectedStageEntry != null) {
						deleteStage(selectedStageEntry);
					}
				} else {
					// The selected entry is null when no row is selected. processShortcuts still
					// runs the full pipeline on F5 or Ctrl+Enter but skips F6 and F7.
					processShortcuts(event, getSelectedStageEntry());
				}

				// Give the treeviewer focus so that keyboard shortcuts still work
				pipelineTreeViewer.getTree().setFocus();
			}
		});

		// Give the treeviewer focus so that keyboard shortcuts work when the tab is switched to
		aggregationQueryTabFolder.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// result is the Pipeline tab item built above. Only selecting that tab moves focus
				// back to the tree.
				if (result == e.item) {
					pipelineTreeViewer.getTree().setFocus();
				}
			}
		});

		// Add the composite control to the newly created page
		result.setControl(pipelineTreeTableComposite);

		return result;
	}

	/**
	 * Creates the lower pane, which holds one closable tab per execution. Its listener keeps
	 * currentResultDocsViewContainer pointing at the selected results view and tells the window
	 * whether docs-view actions apply.
	 */
	private CTabFolder createResultsTabFolder(Composite parent) {

		CTabFolder result = new CTabFolder(parent, SWT.BORDER);

		// Disables the DocsView menu when a tab's contents cannot be used by it
		result.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				if (e.item instanceof CTabItem) {
					CTabItem tabItem = (CTabItem) e.item;
					// A disposed item has no control to inspect, so docs views are switched off
					// for it.
					if (tabItem.isDisposed()) {
						appWindow.enableDocsViews(false);
						return;
					}
					if (tabItem.getControl() instanceof DocsViewContainer) {
						currentResultDocsViewContainer = (DocsViewContainer) tabItem.getControl();
						appWindow.enableDocsViews(true);
					} else {
						appWindow.enableDocsViews(false);
					}
				}
			}
		});

		return result;
	}

   /**
    * Builds a six-column row of icon and label pairs for the server, the database and the
    * collection. The collection is shown as an editable text box.
    */
   private void createConnectionBar(Composite parent) {

      final Composite connectionStatusBarComposite = new Composite(parent, SWT.NONE);
      connectionStatusBarComposite.setLayout(GridLayoutFactory.swtDefaults().numColumns(6).spacing(2, 5).create());
      connectionStatusBarComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

      // Connection
      Label connectionImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
      connectionImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

      // The server and database labels are shortened to this many characters by redactMiddle, and
      // the full text is kept as the tooltip.
      final int maxLabelTextLength = 22;

      Label connectionDescriptionLabel = new Label(connectionStatusBarComposite, SWT.NONE);
      connectionDescriptionLabel.setLayoutData(GridDataFactory.fillDefaults().indent(0, 2).create());
      String connDesc = connection.getCurrentServerShortString();
      connectionDescriptionLabel.setToolTipText(connDesc);
      connDesc = StringHelpers.redactMiddle(connDesc, maxLabelTextLength);
      connectionDescriptionLabel.setText(connDesc);

      // Database
      Label dbImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
      dbImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

      Label dbNameLabel = new Label(connectionStatusBarComposite, SWT.NONE);
      dbNameLabel.setLayoutData(
         GridDataFactory.fillDefaults().indent(0, 2).create());
      dbNameLabel.setToolTipText(db);
      dbNameLabel.setText(StringHelpers.redactMiddle(db, maxLabelTextLength));

      // Collection
      Label collImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
      collImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));

      collectionText = new Text(connectionStatusBarComposite, SWT.BORDER);
      collectionText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).indent(4, -1).create());
      // The text is set before the modify listener is added. This initial value therefore does not
      // trigger the tab rename while topLevelTabItem is still null.
      collectionText.setText(collection);
      collectionText.addModifyListener((e) -> {
         // Every edit updates the collection used by execution and the preview. The tab title
         // follows it only while the query is not bound to a file, because a file-bound tab shows
         // the file name.
         collection = collectionText.getText();
         if (!currentScriptExistsOnFile) {
            topLevelTabItem.setText("Aggregation: " + collection);
         }
         refreshQueryPreviewTab();
      });
   }

	/**
	 * Builds the toolbar row: open and save, the execution buttons, the stage editing buttons with
	 * an Add drop-down, and two help links. The execution items are kept in fields so they can be
	 * disabled during a run.
	 */
	private void createToolBar(Composite parent) {

      Composite toolBarComposite = new Composite(parent, SWT.NONE);
		toolBarComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		toolBarComposite.setLayout(GridLayoutFactory.fillDefaults()
            .numColumns(5)
				.spacing(0, 0)
				.extendedMargins(0, 0, 0, 3)
				.create());

		// Create the toolbar and then create all its items
		// -------------------------------------------------------------------------------------------------------
		final int spacerWidth = 16;
		ToolBar toolBar = new ToolBar(toolBarComposite, SWT.FLAT);
		toolBar.setLayoutData(GridDataFactory.fillDefaults().create());

		// Open Aggregate Query Script
		ToolItem loadAggregateQueryToolItem = new ToolItem(toolBar, SWT.PUSH);
		loadAggregateQueryToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
		loadAggregateQueryToolItem.setToolTipText("&Open an aggregate query");
		loadAggregateQueryToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openScript();
			}
		});

		// Save Aggregate Query Script
		ToolItem saveAggregateQueryToolItem = new ToolItem(toolBar, SWT.PUSH);
		saveAggregateQueryToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
		saveAggregateQueryToolItem.setToolTipText("&Save the current aggregate query");
		saveAggregateQueryToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveScript();
			}
		});

		// Spacer
		ToolItem spacer1 = new ToolItem(toolBar, SWT.SEPARATOR);
		// A separator item with a fixed width and a zero-size, disabled label as its control
		// leaves a 16-pixel gap between tool groups.
		spacer1.setWidth(spacerWidth);
		Label dummyLabel1 = new Label(toolBar, SWT.NONE);
		dummyLabel1.setEnabled(false);
		dummyLabel1.setSize(0, 0);
		spacer1.setControl(dummyLabel1);

		// Execute Full Pipeline
		executeFullPipelineToolItem = new ToolItem(toolBar, SWT.PUSH);
		executeFullPipelineToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
		executeFullPipelineToolItem.setToolTipText("Execute full pipeline (F5)");
		executeFullPipelineToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
            executeFullPipeline();
			}
		});

		// Show the input to the selected stage:
		showInputToSelectedStageToolItem = new ToolItem(toolBar, SWT.PUSH);
		showInputToSelectedStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_input_tn.png"));
		showInputToSelectedStageToolItem.setToolTipText("Show the input to the selected stage (F6)");
		showInputToSelectedStageToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final StageEntry selectedStageEntry = getSelectedStageEntry();
				if (selectedStageEntry != null) {
					showInputToStage(selectedStageEntry);
				}
			}
		});

		// Show the output from the selected stage
		showOutputFromSelectedStageToolItem = new ToolItem(toolBar, SWT.PUSH);
		showOutputFromSelectedStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_output_tn.png"));
		showOutputFromSelectedStageToolItem.setToolTipText("Show the output from the selected stage (F7)");
		showOutputFromSelectedStageToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final StageEntry selectedStageEntry = getSelectedStageEntry();
				if (selectedStageEntry != null) {
					showOutputFromStage(selectedStageEntry);
				}
			}
		});

		// Clear results
		ToolItem clearResultsToolItem = new ToolItem(toolBar, SWT.PUSH);
		clearResultsToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png"));
		clearResultsToolItem.setToolTipText("Clear the results");
		clearResultsToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clearResults();
			}
		});

		// Spacer
		ToolItem spacer2 = new ToolItem(toolBar, SWT.SEPARATOR);
		spacer2.setWidth(spacerWidth);
		Label dummyLabel2 = new Label(toolBar, SWT.NONE);
		dummyLabel2.setEnabled(false);
		dummyLabel2.setSize(0, 0);
		spacer2.setControl(dummyLabel2);

		// Drop-down menu of the "Add new stage" tool item
		final Menu addNewStageMenu = new Menu(getShell(), SWT.POP_UP);
		
		final MenuItem addNewStageMenuItem = new MenuItem(addNewStageMenu, SWT.PUSH);
		addNewStageMenuItem.setText("&Add New Stage");
		addNewStageMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Checked before the add, because inserting a stage tab shifts tab indices. On the
				// Pipeline tab the new tree row is selected; otherwise the folder switches to the
				// new stage's tab, whose index equals its stage number.
				boolean onPipelineTab = isShowingPipelineTab();
				int stageNum = addNewStage();
				if (onPipelineTab) {
					selectStage(stageNum);
				} else {
					aggregationQueryTabFolder.setSelection(stageNum);
				}
			}
		});
		
      final MenuItem addNewStageBeforeSelectedStageMenuItem = new MenuItem(addNewStageMenu, SWT.PUSH);
      addNewStageBeforeSelectedStageMenuItem.setText("Add New Stage &Before Selected Stage");
      addNewStageBeforeSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {

            // getSelectedStageEntry reads the tree on the Pipeline tab or the open stage tab. On
            // the Options or Query Preview tab it returns null and nothing is added.
            final StageEntry selectedStageEntry = getSelectedStageEntry();
            if (selectedStageEntry != null) {

               boolean onPipelineTab = isShowingPipelineTab();
               // Both flags are computed before the add, because the insert changes both the
               // selection index and the stages.size() that isShowingStageTab compares against.
               boolean onStageTab = !onPipelineTab && isShowingStageTab();
               addNewStage(selectedStageEntry.stageNum);
               if (onPipelineTab) {
                  // Numbering works as in the tree menu: the selected entry has moved down one, so
                  // stageNum - 1 is the new stage.
                  selectStage(selectedStageEntry.stageNum - 1);
               } else if (onStageTab) {
                  aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum - 1);
               }
            }
         }
      });
      
      final MenuItem addNewStageAfterSelectedStageMenuItem = new MenuItem(addNewStageMenu, SWT.PUSH);
      addNewStageAfterSelectedStageMenuItem.setText("Add New Stage A&fter Selected Stage");
      addNewStageAfterSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {

            final StageEntry selectedStageEntry = getSelectedStageEntry();
            if (selectedStageEntry != null) {

               boolean onPipelineTab = isShowingPipelineTab();
               boolean onStageTab = !onPipelineTab && isShowingStageTab();
               addNewStage(selectedStageEntry.stageNum + 1);
               if (onPipelineTab) {
                  // The selected entry keeps its number, so stageNum + 1 is both the new stage and
                  // its tab index.
                  selectStage(selectedStageEntry.stageNum + 1);
               } else if (onStageTab) {
                  aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum + 1);
               }
            }
         }
      });
      
      // Add new stage
		final ToolItem addNewStageToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		addNewStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/add_gt.png"));
		addNewStageToolItem.setToolTipText("Add a new stage to the pipeline");
		addNewStageToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT.ARROW marks a click on the drop-down arrow. The menu is placed at the item's
				// lower-left corner, converted from toolbar to display coordinates.
				if (e.detail == SWT.ARROW) {
					
					final Rectangle bounds = addNewStageToolItem.getBounds();
					Point p = new Point(bounds.x, bounds.y + bounds.height);
					p = toolBar.toDisplay(p);
					addNewStageMenu.setLocation(p.x, p.y);
					addNewStageMenu.setVisible(true);
					
				} else {
					// A click on the button itself appends a stage, the same as the first menu
					// entry.
					boolean onPipelineTab = isShowingPipelineTab();
					int stageNum = addNewStage();
					if (onPipelineTab) {
						selectStage(stageNum);
					} else {
						aggregationQueryTabFolder.setSelection(stageNum);
					}
				}
			}
		});

		// Edit the selected stage
		ToolItem editStageToolItem = new ToolItem(toolBar, SWT.PUSH);
		editStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_gt.png"));
		editStageToolItem.setToolTipText("Edit the selected stage");
		editStageToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final StageEntry selectedStageEntry = getSelectedStageEntry();
				if (selectedStageEntry != null) {
					aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum);
				}
			}
		});

		// Move stage up
		ToolItem moveStageUpToolItem = new ToolItem(toolBar, SWT.PUSH);
		moveStageUpToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up.png"));
		moveStageUpToolItem.setToolTipText("Move the selected stage up to earlier in the pipeline");
		moveStageUpToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final StageEntry selectedStageEntry = getSelectedStageEntry();
				if (selectedStageEntry != null) {
					// swapStages disposes and recreates the stage tab, so the open tab is selected
					// again at the entry's new stageNum. For example, moving stage 3 up opens tab
					// 2.
					boolean onStageTab = isShowingStageTab();
					moveStageUp(selectedStageEntry);
					if (onStageTab) {
						aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum);
					}
				}
			}
		});

		// Move stage down
		ToolItem moveStageDownToolItem = new ToolItem(toolBar, SWT.PUSH);
		moveStageDownToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down.png"));
		moveStageDownToolItem.setToolTipText("Move the selected stage down to later in the pipeline");
		moveStageDownToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final StageEntry selectedStageEntry = getSelectedStageEntry();
				if (selectedStageEntry != null) {
					// The same re-selection as for moving up. For example, moving stage 2 down
					// opens tab 3.
					boolean onStageTab = isShowingStageTab();
					moveStageDown(selectedStageEntry);
					if (onStageTab) {
						aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum);
					}
				}
			}
		});

		// Delete the selected stage
		ToolItem deleteStageIconToolItem = new ToolItem(toolBar, SWT.PUSH);
		deleteStageIconToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/delete_gt.png"));
		deleteStageIconToolItem.setToolTipText("Delete the selected stage from the pipeline");
		deleteStageIconToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final StageEntry selectedStageEntry = getSelectedStageEntry();
				if (selectedStageEntry != null) {
					deleteStage(selectedStageEntry);
				}
			}
		});

      // "Operator Quick Reference" link
      Link operatorReferenceLink = new Link(toolBarComposite, SWT.NONE);
      operatorReferenceLink.setLayoutData(GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(17, OperatingSystem.isMac() ? 4 : 2).create());
      operatorReferenceLink.setText("<a>Operator Quick Reference</a>");
      operatorReferenceLink.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            Program.launch("http://inapp.tool.example/aggregation/operator-quick-reference/");
         }
      });

      // "Aggregation Tutorial" link
      Link aggregationTutorialLink = new Link(toolBarComposite, SWT.NONE);
      aggregationTutorialLink.setLayoutData(
            GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent((OperatingSystem.isMac() ? 0 : 6), OperatingSystem.isMac() ? 4 : 2).create());
      aggregationTutorialLink.setText("<a>Aggregation Tutorial</a>");
      aggregationTutorialLink.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            Program.launch("http://inapp.tool.example/aggregation/tutorial/");
         }
      });
   }

	/**
	 * Highlights the tree row of the stage with the given 1-based number. Numbers outside
	 * 1..stages.size(), and entries without a row, are ignored.
	 */
	private void selectStage(int stageNum) {

		if (stageNum < 1 || stageNum > stages.size()) {
			return;
		}

		final StageEntry stageEntry = stages.get(stageNum - 1);
		if (stageEntry == null) {
			return;
		}

		// TreeScanner locates the item whose data is this StageEntry object.
		final TreeItem treeItem = TreeScanner.find(pipelineTreeViewer.getTree().getItems(), stageEntry);
		if (treeItem == null) {
			return;
		}

		pipelineTreeViewer.getTree().setSelection(treeItem);
	}

	public void toggleQueryPreview() {
		if (isShowingQueryPreviewTab) {
			hideQueryPreviewTab();
		} else {
			showQueryPreviewTab();
		}
	}

	/**
	 * Creates the preview tab only on the first show, then brings it to the front.
	 */
	private void showQueryPreviewTab() {

		if (queryPreviewTabItem == null) {
			createQueryPreviewTab(aggregationQueryTabFolder);
		}

		aggregationQueryTabFolder.setSelection(queryPreviewTabItem);
		isShowingQueryPreviewTab = true;
	}

	private void hideQueryPreviewTab() {

		// Read before disposal, because afterwards the folder's selection no longer refers to the
		// preview.
		final boolean onQueryPreviewTab = aggregationQueryTabFolder.getSelection() == queryPreviewTabItem;
		if (queryPreviewTabItem != null && !queryPreviewTabItem.isDisposed()) {
			queryPreviewTabItem.dispose();
		}
		// Nulling both references makes refreshQueryPreviewTab return early, and makes the next
		// show build a fresh tab.
		queryPreviewTabItem = null;
		queryPreviewEditor = null;
		isShowingQueryPreviewTab = false;
		if (onQueryPreviewTab) {
			// Falls back to the Pipeline tab only when the preview was the tab on display.
			aggregationQueryTabFolder.setSelection(0);
			pipelineTreeViewer.getTree().setFocus();
		}
	}

   /**
    * Index 0 holds the Pipeline tab, which is created first and never moved.
    */
   private boolean isShowingPipelineTab() {
		return aggregationQueryTabFolder.getSelectionIndex() == 0;
	}

	/**
	 * Stage N's tab is kept at index N, so indices 1..stages.size() are stage tabs. For example,
	 * with three stages index 3 is a stage tab and index 4 is Options or Query Preview.
	 */
	private boolean isShowingStageTab() {
		int selIdx = aggregationQueryTabFolder.getSelectionIndex();
		return selIdx > 0 && selIdx <= stages.size();
	}

	/**
	 * Resolves the stage the user is working on. That is the selected tree row on the Pipeline
	 * tab, or the stage of the open tab on a stage tab. It returns null on any other tab or when
	 * no row is selected.
	 */
	private StageEntry getSelectedStageEntry() {

      if (isShowingPipelineTab()) {

         StageEntry selectedStageEntry = null;

         // If there's a selected tree item, work out which stage was selected
         ISelection selection = pipelineTreeViewer.getSelection();
         if (selection instanceof TreeSelection) {
            TreeSelection treeSelection = (TreeSelection) selection;
            TreePath[] treePaths = treeSelection.getPaths();
            if (treePaths != null && treePaths.length > 0) {
               // Rows are top-level StageEntry items, so the first segment of the first path is
               // the selected stage.
               final Object firstSegment = treePaths[0].getFirstSegment();
               if (firstSegment instanceof StageEntry) {
                  selectedStageEntry = (StageEntry) firstSegment;
               }
            }
         }
         return selectedStageEntry;

		} else if (isShowingStageTab()) {

        int selIdx = aggregationQueryTabFolder.getSelectionIndex();
        // Tab index N maps to list index N - 1.
        return stages.get(selIdx - 1);

		} else {

			return null;
		}
	}

	private void moveStageDown(StageEntry lhsStageEntry) {

		if (lhsStageEntry.stageNum < stages.size()) {
			// stageNum is 1-based, so get(stageNum) is the following entry. For example, stage 2
			// swaps with list index 2, which is stage 3. The last stage has no follower and stays
			// put.
			StageEntry rhsStageEntry = stages.get(lhsStageEntry.stageNum);
			swapStages(lhsStageEntry, rhsStageEntry);
			setQueryHasBeenModified();
		}
	}

	private void moveStageUp(StageEntry lhsStageEntry) {

		// Stage 1 cannot move up. For stage N the previous entry is at list index N - 2; for
		// example, stage 3 swaps with index 1, which is stage 2.
		if (lhsStageEntry.stageNum > 1) {
			StageEntry rhsStageEntry = stages.get(lhsStageEntry.stageNum - 2);
			swapStages(lhsStageEntry, rhsStageEntry);
			setQueryHasBeenModified();
		}
	}

	private void clearResults() {
		// Closes every tab in the results pane.
		SwtUtils.closeAllTabs(resultsTabFolder);
	}

	private void executeUpToStage(StageEntry stageEntry) {

		executePipeline(
            stageEntry.stageNum,
            findCallChain -> null,  // This scenario should never occur

            cursor -> { // onLiveCursorResult

               // Create the new tab and view
					CTabItem upToStageTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               upToStageTabItem.setText("Up to stage " + stageEntry.stageNum);
               LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, cursor, appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView());
               upToStageTabItem.setControl(liveCursorView);
               currentResultDocsViewContainer = liveCursorView;
               resultsTabFolder.setSelection(upToStageTabItem);
               return null;
            },

            (documents -> { // onStaticDocumentCollectionResult

               // Create the new Up to Stage tab and view
					CTabItem upToStageTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
					upToStageTabItem.setText("Up to stage " + stageEntry.stageNum + ", " + documents.size() + " "
                  + StringHelpers.pluralise("result", (documents.size())));
            StaticDocumentsView staticDocumentsView = new StaticDocumentsView(
                  resultsTabFolder,
						appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView(),
                  documents.size() > 1);
            staticDocumentsView.showDocuments(documents);
					upToStageTabItem.setControl(staticDocumentsView);
            currentResultDocsViewContainer = staticDocumentsView;
					resultsTabFolder.setSelection(upToStageTabItem);
               return null;
            }));
	}

	/**
	 * Runs all stages. With no stages, the worker hands a single find() call to a live collection
	 * view showing the whole collection. Otherwise the results arrive as a live cursor or as a
	 * static list, depending on the options.
	 */
	private void executeFullPipeline() {

      executePipeline(
			stages.size(),
            (findCallChain) -> { //onLiveDocumentCollectionResult

               // Each callback builds a closable results tab, makes its view the current docs-view
               // container, and selects it.
               CTabItem executeFullPipelineTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               executeFullPipelineTabItem.setText("Full pipeline");
               LiveCollectionView liveCollectionView = new LiveCollectionView(resultsTabFolder, appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView());
               // The view runs the given find chain itself against db and collection, so its rows
               // come from its own query rather than from an aggregate.
               liveCollectionView.showQueryResult(connection, db, collection, findCallChain);
               executeFullPipelineTabItem.setControl(liveCollectionView);
               currentResultDocsViewContainer = liveCollectionView;
               resultsTabFolder.setSelection(executeFullPipelineTabItem);

               return null;
            },

            (cursor) -> { //onLiveCursorResult

               CTabItem executeFullPipelineTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               executeFullPipelineTabItem.setText("Full pipeline");
               LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, cursor, appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView());
               executeFullPipelineTabItem.setControl(liveCursorView);
               currentResultDocsViewContainer = liveCursorView;
               resultsTabFolder.setSelection(executeFullPipelineTabItem);
               return null;
            },

            (documents) -> { //onStaticDocumentCollectionResult

               CTabItem executeFullPipelineTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               // The title carries the document count and a pluralised "result" from
               // StringHelpers.pluralise.
               executeFullPipelineTabItem.setText("Full pipeline, " + documents.size() + " "
                  + StringHelpers.pluralise("result", (documents.size())));
               StaticDocumentsView staticDocumentsView = new StaticDocumentsView(
                  resultsTabFolder,
                  appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView(),
                  documents.size() > 1
               );
               staticDocumentsView.showDocuments(documents);
               executeFullPipelineTabItem.setControl(staticDocumentsView);
               currentResultDocsViewContainer = staticDocumentsView;
               resultsTabFolder.setSelection(executeFullPipelineTabItem);

               return null;
            });
	}

   /**
    * Parses a shell script such as db.coll.aggregate([...], {...}) back into stages, collection
    * name and options, replacing the current query. It returns true on success. Any exception is
    * shown in an error dialog, logged, and answered with false; a failure before setStages leaves
    * the current stages untouched.
    */
   public boolean setAggregateQueryFromScript(String script) {

		try {

         // Parse the script
         final IntelliShellCommandSplitter commandSplitter = new IntelliShellCommandSplitter(null,
            new ConnectionPotentialInvalidationDetector());
         final IntelliShellExecuteCommand executeCommand = new IntelliShellExecuteCommand(script, false,
            result -> null);
         // Only the first command in the script is used, and anything after it is ignored.
         final List<IntelliShellCommand> splitCommands = commandSplitter.split(executeCommand, false);

         // Make sure we have an aggregate command
         if (splitCommands.isEmpty() || !(splitCommands.get(0) instanceof IntelliShellAggregateCommand)) {
            throw new RuntimeException("Script does not contain a valid aggregate query.");
         }

         IntelliShellAggregateCommand aggregateCommand = (IntelliShellAggregateCommand) splitCommands.get(0);

         // Make sure the method call chain is valid
         List<ShellMethodCall> methodCalls = aggregateCommand.getCollectionMethodCall().getMethodCallChain();
         // The collection call must carry exactly one method, and that method must be aggregate. A
         // chain of further calls after aggregate is rejected.
         if (methodCalls == null || methodCalls.size() != 1) {
            throw new RuntimeException("Script does not contain a valid aggregate query.");
         }

         ShellMethodCall aggregateCall = methodCalls.get(0);
         if (!"aggregate".equals(aggregateCall.getMethodName())) {
            throw new RuntimeException("Script does not contain a valid aggregate query.");
         }

         // Extract query parameters
         boolean cursorSelected = false;
         boolean allowDiskUseSelected = false;
         boolean explainSelected = false;

         List<DBObject> pipelineObjs = new ArrayList<>();

         final int numParams = aggregateCall.getArgumentValues().size();

         // Four argument shapes are accepted: one document (a single stage), one array (the
         // pipeline), several documents (one stage each), or an array followed by an options
         // document. Zero arguments leave an empty pipeline.
         if (numParams >= 1) {

            if (numParams == 1) {

               // Get the parameter
               final Object arg = aggregateCall.getArgumentValues().get(0);

               if (arg instanceof DBObject) {

                  // Single pipeline stage not enclosed in array
                  pipelineObjs.add((DBObject) arg);

               } else if (arg instanceof List) {

                  // Query pipeline only
                  List argList = (List)arg;

                  for (Object element : argList) {
                     if (element instanceof BasicBSONObject) {
                        // Every array element must be a document. Any other element type ends the
                        // parse with an exception.
                        pipelineObjs.add(new BasicDBObject((BasicBSONObject)element));
                     } else {
                        throw new IllegalArgumentException("Unsupported pipeline type '" + arg.getClass() + "', should be document.");
                     }
                  }

               } else {
                  throw new IllegalArgumentException("Unsupported type '" + arg.getClass() + "' of aggregate pipeline parameter.");
               }

            } else {

               // Get the first parameter
               Object arg = aggregateCall.getArgumentValues().get(0);

               // With several arguments, the first one decides the shape. A document means every
               // argument is a stage. An array means the second argument holds the options and any
               // further arguments are ignored.
               if (arg instanceof DBObject) {

                  // > 1 pipeline stages not enclosed in array

                  // Convert every argument to a stage
                  for (int i = 0; i < aggregateCall.getArgumentValues().size(); i++) {

                     // Convert to a DBObject and add to the list
                     arg = aggregateCall.getArgumentValues().get(i);
                     if (arg instanceof BasicBSONObject) {
                        pipelineObjs.add(new BasicDBObject((BasicBSONObject)arg));
                     } else {
                        throw new IllegalArgumentException("Unsupported pipeline type '" + arg.getClass() + "', should be document.");
                     }
                  }

               } else if (arg instanceof List) {

                  // Query pipeline + options
                  List argList = (List) arg;
                  for (Object element : argList) {
                     if (element instanceof BasicBSONObject) {
                        pipelineObjs.add(new BasicDBObject((BasicBSONObject) element));
                     } else {
                        throw new IllegalArgumentException("Unsupported pipeline type '" + arg.getClass()
                              + "', should be document.");
                     }
                  }

                  // Get the second parameter
                  arg = aggregateCall.getArgumentValues().get(1);
                  // A second argument that is not a document is ignored, and all options stay off.
                  if (arg instanceof BasicBSONObject) {

                     // Get the options
                     BasicBSONObject options = (BasicBSONObject) arg;

                     // Cursor option
                     if (options.containsField("cursor")) {
                        final Object cursor = options.get("cursor");
                        if (cursor instanceof BasicBSONObject) {
                           if (((BasicBSONObject)cursor).containsField("batchSize")) {
                              cursorSelected = true;
                           }
                        }
                     }

                     // allowDiskUse option
                     if (options.containsField("allowDiskUse")) {
                        // The cast throws for a non-Boolean value. The outer catch then reports it
                        // as a parse error.
                        final Boolean allowDiskUse = (Boolean) options.get("allowDiskUse");
                        if (Boolean.TRUE.equals(allowDiskUse)) {
                           allowDiskUseSelected = true;
                        }
                     }

                     // explain option
                     if (options.containsField("explain")) {
                        final Boolean explain = (Boolean) options.get("explain");
                        if (Boolean.TRUE.equals(explain)) {
                           explainSelected = true;
                        }
                     }
                  }
               }
            }
         }

         // Collection name
         String collectionName = aggregateCommand.getCollectionMethodCall().getCollectionName();
         // A blank collection name is rejected before any state changes.
         if (Strings.nullToEmpty(collectionName).trim().isEmpty()) {
            throw new RuntimeException("Collection name is invalid.");
         }

			// Extract the query
			List<StageEntry> newStages = new ArrayList<>();

         DBValueConverter valueConverter = new MongoConverter();
         // Stages are numbered from 1 in script order.
         int stageNum = 1;

			for (DBObject stageObj : pipelineObjs) {

            // Each stage document must hold exactly one key, the operator. For example, {$match:
            // {...}, $limit: 5} is rejected with its 1-based stage number.
            if (stageObj.keySet().size() != 1) {
               throw new RuntimeException("Stage " + stageNum + " is invalid, " +
                  "a pipeline stage specification object must contain exactly one field.");             
            }

            // Get the stage object
            String operator = stageObj.keySet().iterator().next();
            Object specObj = stageObj.get(operator);

            // Get the specification
            final String specification;

            // The specification is serialised again as multi-line JSON. The editor therefore shows
            // the parsed value, without the script's own formatting or comments.
            DBValueSerializer.Result jsonResult = valueConverter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE)
               .serialize(specObj);

            specification = jsonResult.text;

            // Add the stage
				StageEntry stageEntry = new StageEntry(stageNum, operator, specification);
				newStages.add(stageEntry);

            stageNum++;
         }

			// Set the stages data
			setStages(newStages);

			// Collection - set in UI
         collection = collectionName;
         // Setting the text fires the collection listener. That listener refreshes the preview and
         // also retitles the tab when the query is not bound to a file.
         collectionText.setText(collection);

			// Set the options state
         this.isCursorOptionSelected = cursorSelected;
         this.isAllowDiskUseOptionSelected = allowDiskUseSelected;
			this.isExplainOptionSelected = explainSelected;
         // The check boxes are updated only on 2.6+ servers. On older servers the flags are stored
         // but not shown.
         refreshOptionsTab();
         return true;

		} catch (Exception e) {
			// Every failure above ends here, including the explicit RuntimeExceptions, and its
			// message becomes the dialog body.
			MessageDialog.openError(getShell(), "Aggregate Query Parse Error",
               "Unable to parse the aggregate query script:\n\n" + e.getMessage());
			Logger.error(e, "Unable to parse script.");
			return false;
		}
	}

	/**
	 * Renames the tab that holds this composite to the file name without its directory. For
	 * example, a path ending in queries/sales.js gives "sales.js". Nothing happens if no such tab
	 * is found.
	 */
	public void setScriptFileNameAsTabName(String scriptPath) {

		final String scriptFileName = new File(scriptPath).getName();
		CTabItem tabItem = SwtUtils.getCTabItemOfControl(this);
		if (tabItem != null) {
			tabItem.setText(scriptFileName);
		}
	}
	
	/**
	 * Called by every model edit. Clearing alreadyPromptedToSave lets promptToSave ask again about
	 * the new changes.
	 */
	private void setQueryHasBeenModified() {
		currentScriptIsSaved = false;
		alreadyPromptedToSave = false;
	}

	/**
	 * Asks once whether to save unsaved changes, and only for a query already bound to a file; a
	 * query never saved is not asked about. The prompted flag is set before the disposal check, so
	 * a disposed composite is not asked again either.
	 */
	public void promptToSave(final Shell shell) {
		
		if (!currentScriptExistsOnFile || alreadyPromptedToSave) {
			return;
		}
		alreadyPromptedToSave = true;

      if (isDisposed()) {
         return;
      }
		
		if (!currentScriptIsSaved) {

			final CTabItem tabItem = SwtUtils.getCTabItemOfControl(AggregationComposite.this);
			if (tabItem == null) {
				return;
			}
			
			final String tabName;
			// A blank tab title falls back to a generic description in the question.
			if (Strings.nullToEmpty(tabItem.getText()).trim().isEmpty()) {
				tabName = "current aggregate query";
			} else {
				tabName = "aggregate query '" + tabItem.getText() + "'";
			}
			
			// Move focus to this tab
			SwtUtils.switchToTabOfControl(this);

			final boolean shouldSave = MessageDialog.openQuestion(shell, "Save Aggregate Query",
					"The " + tabName + " contains unsaved changes.\n\n" +
					"Would you like to save the changes now?");
			if (shouldSave) {
				saveScript();
			}
		}
	}

	/**
	 * Opens a script file chosen by the user. The file is read on a worker thread, while parsing
	 * and all state updates are posted back to the UI thread, because setAggregateQueryFromScript
	 * touches widgets.
	 */
	public void openScript() {

		try {

			// Unsaved changes to a file-bound query are offered for saving before the new file
			// replaces them.
			promptToSave(getShell());

			final FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
			fileDialog.setText("Open Aggregate Query Script");
			fileDialog.setOverwrite(true);
			fileDialog.setFilterExtensions(new String[] { "*.js", "*.txt", "*.*" });
			fileDialog.setFilterNames(new String[] { "JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)" });

			final String scriptPath = fileDialog.open();
			// A null path means the dialog was cancelled.
			if (scriptPath == null) {
				return;
			}
			
			Runnable openWorker = () -> {

				final String script;

				try {
					script = StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds(
							new String(Files.readAllBytes(Paths.get(scriptPath))));
				} catch (Exception ex) {

               // The composite may have been closed while the file was read. getDisplay on a
               // disposed widget throws, so the worker stops here.
               if (isDisposed()) {
                  return;
               }

					// The error dialog must open on the UI thread, so it is posted with asyncExec
					// from the worker.
					getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Open Aggregate Query Script",
							"Could not open aggregate query script:\n\n" + ex.getMessage()));
					return;
				}

            if (isDisposed()) {
               return;
            }

				// The query is loaded before the script is bound to the file and the tab is
				// renamed. A parse error, reported in its own dialog, leaves the old query bound.
				getDisplay().asyncExec(() -> {
					if (setAggregateQueryFromScript(script)) {
						currentScriptPath = scriptPath;
						currentScriptIsSaved = true;
						currentScriptExistsOnFile = true;
						setScriptFileNameAsTabName(scriptPath);
					}
				});
			};
			
			// A plain thread is started for each open. Nothing waits on it, and its result reaches
			// the UI only through asyncExec.
			new Thread(openWorker).start();

		} catch (Throwable t) {
			MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
			Logger.error(t, "Could not execute the operation. Please try again.");
		}
	}

	/**
	 * Saves to the bound file if it still exists. Otherwise, including when that file was deleted
	 * after opening, it falls back to Save As. An invalid stage stops the save before any dialog.
	 */
	public void saveScript() {

      if (!checkAggregateQueryIsValid()) {
         return;
      }

		if (currentScriptPath != null && new File(currentScriptPath).exists()) {
			doSaveScript(currentScriptPath);
		} else {
			saveScriptAs();
		}
	}

	/**
	 * Validates first, then asks for a path. Cancelling the dialog writes nothing and leaves the
	 * file binding unchanged.
	 */
	public void saveScriptAs() {

      if (!checkAggregateQueryIsValid()) {
         return;
      }

      try {

			final FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
			fileDialog.setText("Save Aggregate Query Script");
			// setOverwrite makes the save dialog ask for confirmation before replacing an existing
			// file.
			fileDialog.setOverwrite(true);
			fileDialog.setFilterExtensions(new String[] { "*.js", "*.txt", "*.*" });
			fileDialog.setFilterNames(new String[] { "JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)" });

			final String scriptPath = fileDialog.open();
			if (scriptPath == null) {
				return;
			}

			doSaveScript(scriptPath);

		} catch (Throwable t) {
			MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
			Logger.error(t, "Could not execute the operation. Please try again.");
		}
	}

	private void doSaveScript(String scriptPath) {

		// Built on the UI thread before the worker starts, so edits made after this call do not
		// change what this save writes. It counts as saved from here, so such an edit marks it
		// unsaved again, as does a failed write.
		final String script = createAggregateQueryString(stages.size());
		currentScriptIsSaved = true;

		Runnable saveWorker = () -> {

			PrintStream out;
			try {
				// Opening the stream creates or truncates the file. A failure here, such as a
				// missing directory, is reported and leaves the binding on the previous path.
				out = new PrintStream(new FileOutputStream(scriptPath));
			} catch (Exception ex) {

				// Cleared from the worker thread so the next prompt treats the query as unsaved.
				currentScriptIsSaved = false;
				if (isDisposed()) {
					return;
				}

				getDisplay().asyncExec(() -> {
					// The dialog is parented to the window's shell, which is checked for null and
					// disposal first, because the task may run after the window has started
					// closing.
					if (appWindow != null
							&& appWindow.getShell() != null
							&& !appWindow.getShell().isDisposed()) {
						MessageDialog.openError(appWindow.getShell(), "Save Aggregate Query Script",
								"Could not save aggregate query script:\n\n" + ex.getMessage());
					}
				});

				return;
			}

			// try (out) closes the existing stream on every exit. Naming an effectively final
			// variable this way requires Java 9 or later.
			try (out) {

				out.print(script);
				// PrintStream keeps write errors to itself until asked.
				if (out.checkError()) {
					throw new IOException("Writing " + scriptPath + " failed.");
				}
				// From here the script is on file. The tab title is updated afterwards on the UI
				// thread.
				currentScriptPath = scriptPath;
				alreadyPromptedToSave = false;
				currentScriptExistsOnFile = true;

				getDisplay().asyncExec(() -> {
               // The composite may already be disposed by the time the posted task runs.
               if (!isDisposed()) {
							setScriptFileNameAsTabName(scriptPath);
               }
				});

			} catch (final Exception ex) {
				currentScriptIsSaved = false;
				if (isDisposed()) {
					return;
				}
				getDisplay().asyncExec(() -> {
					if (appWindow != null
							&& appWindow.getShell() != null
							&& !appWindow.getShell().isDisposed() ) {

						MessageDialog.openError(appWindow.getShell(), "Save Aggregate Query Script",
							"Could not save aggregate query script:\n\n" + ex.getMessage());
					}
				});
				return;
			}
		};

		new Thread(saveWorker).start();
	}

   /**
    * Parses each stage's specification with the same wrapper used for execution and stops at the
    * first invalid one. The error dialog is posted asynchronously, so this returns false at once
    * and the dialog opens afterwards. Choosing Go To Error moves the caret to the reported
    * position.
    */
   private boolean checkAggregateQueryIsValid() {

      // Validate the script
      final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
      for (StageEntry stage : stages) {

         try {
            // Wrapping the specification in {spec: ...} lets any JSON value parse, not only
            // documents. For example, a $limit specification of 5 becomes "{spec:\n5\n}". The
            // wrapper adds one line before the specification, which is why the row is reduced by
            // one below.
            String specDoc = "{spec:\n" + stage.specification + "\n}";
            jsonParser.parse(specDoc);
         } catch (JsonParseException e) {

            getDisplay().asyncExec(() -> {

               final int result = MessageDialogs.openDialog(
                  getShell(),
                  "Stage " + stage.stageNum + " specification contains errors",
                  "The aggregation query cannot be saved as the specification of " +
                  "Stage " + stage.stageNum + " contains invalid JSON:\n" +
                     e.getMessage() + " at line " + (e.getErrRow() - 1) + ", col " + e.getErrCol() + "\n\n" +
										"Please correct any errors and then try saving again.",
								MessageDialog.ERROR,
                  "Go To &Error", "&Cancel",
								true);
               if (result == 0) {
									goToError(stage.stageNum, e.getErrRow() - 1, e.getErrCol());
							}
            });
            return false;
         }
      }

      return true;
   }

	/**
	 * Appends a stage and returns its number; for example, it returns 4 when three stages already
	 * exist.
	 */
	public int addNewStage() {

		int stageNum = stages.size() + 1;
		addNewStage(stageNum);
		return stageNum;
	}

	/**
	 * Inserts a new $match stage with an empty document at the given 1-based position and
	 * renumbers the stages after it. For example, with stages 1 to 3, addNewStage(2) inserts at
	 * list index 1. The old stages 2 and 3 become 3 and 4 and their tabs are retitled, then the
	 * new tab goes in at folder index 2.
	 */
	public void addNewStage(int stageNum) {

      // The position is clamped to 1..size+1. For example, 0 or a negative number inserts at the
      // front, and 10 with three stages appends at list index 3.
      int stageIdx = Math.min(Math.max(stageNum - 1, 0), stages.size());

      StageEntry newStageEntry = new StageEntry(stageIdx + 1, "$match", "{\n\n}");
      stages.add(stageIdx, newStageEntry);

      int n = stages.size();
      for (int i = stageIdx + 1; i < n; i++) {
         StageEntry stageEntry = stages.get(i);
			stageEntry.stageNum++;
         updateStageTabText(stageEntry);
      }

		// A fresh array makes the viewer rebuild its rows with the new order and numbers.
		pipelineTreeViewer.setInput(stages.toArray());
		// The tab is created after renumbering, so it is inserted at index stageNum, just before
		// the tab that previously had that number.
		createStageTab(newStageEntry);
		setQueryHasBeenModified();
		refreshQueryPreviewTab();
	}

	/**
	 * Replaces every stage with the given entries in order and creates a tab for each. The entries
	 * are used as given, so their stageNum values must already run 1, 2, 3 in list order. The
	 * query is not marked modified.
	 */
	public void setStages(List<StageEntry> stages) {

		deleteAllStages();

		for (StageEntry stage : stages) {
			this.stages.add(stage);
			createStageTab(stage);
		}

		pipelineTreeViewer.setInput(this.stages.toArray());
		refreshQueryPreviewTab();
	}

	/**
	 * Swaps two entries, normally neighbours, both in the list and in their stageNum fields. The
	 * list slots are set using the old numbers before the numbers are exchanged. Both tabs are
	 * then recreated at their new indices. For example, with lhs 2 and rhs 3, lhs is recreated at
	 * index 3, giving Pipeline, S1, rhs, lhs, and then rhs is recreated at index 2.
	 */
	public void swapStages(StageEntry lhsStage, StageEntry rhsStage) {

		stages.set(lhsStage.stageNum - 1, rhsStage);
		stages.set(rhsStage.stageNum - 1, lhsStage);

		int tmpStageNum = lhsStage.stageNum;
		lhsStage.stageNum = rhsStage.stageNum;
		rhsStage.stageNum = tmpStageNum;

		removeStageTab(lhsStage);
		createStageTab(lhsStage);

		removeStageTab(rhsStage);
		createStageTab(rhsStage);

		pipelineTreeViewer.setInput(stages.toArray());
		refreshQueryPreviewTab();
	}

	public void deleteStage(StageEntry stage) {

		// Only a confirmed answer removes the stage.
		final boolean proceed = MessageDialog.openQuestion(getShell(),
					"Delete Stage " + stage.stageNum + "?",
					"This will delete Stage " + stage.stageNum + ".\n\nDo you wish to proceed?");
		if (proceed) {
			doDeleteStage(stage);
		}
	}

	/**
	 * Removes the entry at list index stageNum - 1, disposes its tab, and decrements the stages
	 * that followed. For example, deleting stage 2 of 4 leaves the old stages 3 and 4 at list
	 * indices 1 and 2. The loop starting at index 1 then retitles them Stage 2 and Stage 3.
	 */
	private void doDeleteStage(StageEntry stage) {

		// Delete the tab and adjust other stages
		stages.remove(stage.stageNum - 1);
		removeStageTab(stage);

      int n = stages.size();
      for (int i = stage.stageNum - 1; i < n; i++) {
         StageEntry stageEntry = stages.get(i);
			stageEntry.stageNum--;
         updateStageTabText(stageEntry);
      }

		pipelineTreeViewer.setInput(stages.toArray());
		setQueryHasBeenModified();
		refreshQueryPreviewTab();
	}

	/**
	 * Called by setStages before the new entries are added. It does not mark the query modified.
	 */
	private void deleteAllStages() {

		stages.forEach(stage -> removeStageTab(stage));
		stages.clear();
		pipelineTreeViewer.setInput(stages.toArray());
		refreshQueryPreviewTab();
	}

	/**
	 * Finds the stage's tab by identity against the tab data set in createStageTab and disposes
	 * it. A stage with no tab is ignored.
	 */
	public void removeStageTab(StageEntry stage) {

		for (CTabItem cTabItem : aggregationQueryTabFolder.getItems()) {
            if (stage == cTabItem.getData()) {
				cTabItem.dispose();
				break;
			}
		}
	}

	/**
	 * Retitles the stage's tab after renumbering. The tab's position in the folder is not changed,
	 * which matches the list because inserts and removals shift the tabs the same way.
	 */
	public void updateStageTabText(StageEntry stage) {

		for (CTabItem cTabItem : aggregationQueryTabFolder.getItems()) {
			if (stage == cTabItem.getData()) {
				cTabItem.setText("Stage " + stage.stageNum);
				break;
			}
		}
	}

	/**
	 * Builds the editor tab of one stage and inserts it at folder index stageNum, just after the
	 * tabs of the earlier stages. The tab holds an operator combo above a JSON editor. Both write
	 * straight into the StageEntry and refresh its tree row and the preview.
	 */
	public CTabItem createStageTab(final StageEntry stageEntry) {

		// Create the tab item
		CTabItem result = SwtUtils.createControlDisposingCTabItem(this.aggregationQueryTabFolder, SWT.NONE,
				stageEntry.stageNum);
      // The entry is stored as tab data so tabs can be found by identity and recognised as stage
      // tabs.
      result.setData(stageEntry);
      result.setText("Stage " + stageEntry.stageNum);
		result.setShowClose(false);

      // Create composite to hold the UI for the page
      Composite stageComposite = new Composite(aggregationQueryTabFolder, SWT.NONE);
      stageComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
      stageComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());

      // Stage toolbar
      Composite stageToolBarComposite = new Composite(stageComposite, SWT.NONE);
      stageToolBarComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
      stageToolBarComposite.setLayout(GridLayoutFactory.fillDefaults()
            .extendedMargins(0, 0, 0, (OperatingSystem.isMac() ? 1 : 3))
            .spacing(0, 0)
            .create());

      // Operator
      final Combo stageOperatorCombo = new Combo(stageToolBarComposite, SWT.DROP_DOWN);
      stageOperatorCombo.setLayoutData(
            GridDataFactory.fillDefaults().indent((OperatingSystem.isMac() ? 4 : 5), 3).create());
      stageOperatorCombo.setItems(OPERATORS);
      stageOperatorCombo.setText(stageEntry.operator);
      // Per-tab flag kept as widget data. It stays false while the specification still holds the
      // operator's template, which lets a change of operator replace it.
      stageOperatorCombo.setData("specificationHasBeenModified", false);

      // Specification
      final JsonEditor stageEditor = new JsonEditor(stageComposite, SWT.NONE, 13, null);
      stageEditor.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		stageEditor.getViewer().getTextWidget().setText(stageEntry.specification);
      // Offset 2 puts the caret on the empty middle line of the default "{\n\n}" template.
      stageEditor.getViewer().getTextWidget().setCaretOffset(2);

		// Handle changes to the query text for this stage
		stageEditor.getViewer().addTextListener(e -> {

			// The stage text for this stage has been modified either:
			// - From the stage UI editor this tab, or
			// - From the pipeline tree viewer
			stageOperatorCombo.setData("specificationHasBeenModified", true);
         // The editor text is the source of the specification. Each change copies it into the
         // entry, marks the query modified, and refreshes the tree row and the preview.
         stageEntry.specification = stageEditor.getViewer().getTextWidget().getText();
			setQueryHasBeenModified();
         refreshTabs(stageEntry);
		});

		// Handle changes to the combo text for this stage
      stageOperatorCombo.addModifyListener(e -> {

			if (e.getSource() instanceof Combo) {

				final Combo combo = (Combo) e.getSource();
            stageEntry.operator = combo.getText();
				setQueryHasBeenModified();

				// If the stage text has not been modified, load the template for this operator
				if (!(boolean) stageOperatorCombo.getData("specificationHasBeenModified")) {
               stageEntry.specification = DOCUMENT_INPUT_OPERATORS.contains(stageEntry.operator) ? "{\n\n}" : "";
               // Setting the editor text fires the text listener, which sets the flag to true. It
               // is reset straight after so the template still counts as untouched.
               stageEditor.getViewer().getTextWidget().setText(stageEntry.specification);
					stageOperatorCombo.setData("specificationHasBeenModified", false);
            }

            refreshTabs(stageEntry);
            }
      });

		result.setControl(stageComposite);

		// Listen for menu events
      final Menu stageEditorContextMenu = stageEditor.getEditorContextMenu();
		stageEditorContextMenu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {

				// These items follow whatever the editor already put in its menu, with a separator
				// between the two groups.
				if (stageEditorContextMenu.getItems().length > 0) {
               new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);
            }

				// Execute full pipeline
				final AccMenuItem executeFullPipelineMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				executeFullPipelineMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
				executeFullPipelineMenuItem.setText("&Execute Full Pipeline");
				executeFullPipelineMenuItem.setAccelerator(SWT.F5);
				executeFullPipelineMenuItem.setEnabled(true);
				executeFullPipelineMenuItem.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  executeFullPipeline();
               }
            });

				// Show Input To This Stage
				final AccMenuItem showInputMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				showInputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_input_tn.png"));
				showInputMenuItem.setText("Show Input &To This Stage");
				showInputMenuItem.setAccelerator(SWT.F6);
				showInputMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
                  // These items act on this tab's own stage, not on the tree selection.
                  showInputToStage(stageEntry);
					}
				});

				// Show Output From This Stage
				final AccMenuItem showOutputMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				showOutputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_output_tn.png"));
				showOutputMenuItem.setText("Show Output &From This Stage");
				showOutputMenuItem.setAccelerator(SWT.F7);
				showOutputMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
                  showOutputFromStage(stageEntry);
					}
				});

				// Clear Results
				final AccMenuItem clearResultsMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				clearResultsMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png"));
				clearResultsMenuItem.setText("&Clear Results");
				clearResultsMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						clearResults();
					}
				});

				new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);

				// Add New Stage
				final AccMenuItem addNewStageMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				addNewStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/add_gt.png"));
				addNewStageMenuItem.setText("&Add New Stage");
				addNewStageMenuItem.setEnabled(true);
				addNewStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
                  int stageNum = addNewStage();
						aggregationQueryTabFolder.setSelection(stageNum);
					}
				});

				// Add New Stage Before This Stage
				final AccMenuItem addNewStageBeforeSelectedStageMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				addNewStageBeforeSelectedStageMenuItem.setImageBlank();
				addNewStageBeforeSelectedStageMenuItem.setText("Add New Stage &Before This Stage");
				addNewStageBeforeSelectedStageMenuItem.setEnabled(true);
				addNewStageBeforeSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {

                  addNewStage(stageEntry.stageNum);
                  // Numbering works as in the tree menu: this stage moves down one, so stageNum -
                  // 1 is both the new stage and its tab index.
                  aggregationQueryTabFolder.setSelection(stageEntry.stageNum - 1);
					}
				});

            // Add New Stage After This Stage
				final AccMenuItem addNewStageAfterSelectedStageMenuItem = new AccMenuItem(stageEditorContextMenu,
						SWT.NONE);
				addNewStageAfterSelectedStageMenuItem.setImageBlank();
				addNewStageAfterSelectedStageMenuItem.setText("Add New Stage A&fter This Stage");
				addNewStageAfterSelectedStageMenuItem.setEnabled(true);
				addNewStageAfterSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {

                  addNewStage(stageEntry.stageNum + 1);
                  aggregationQueryTabFolder.setSelection(stageEntry.stageNum + 1);
                  }
            });

				// Move This Stage Up
				final AccMenuItem moveSelectedStageUpMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				moveSelectedStageUpMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up.png"));
				moveSelectedStageUpMenuItem.setText("&Move This Stage Up");
				// The enabled state is computed when the menu opens. Stage 1 cannot move up and
				// the last stage cannot move down.
				moveSelectedStageUpMenuItem.setEnabled(stageEntry.stageNum > 1);
				moveSelectedStageUpMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
                  moveStageUp(stageEntry);
                  // swapStages recreates this tab, so the folder is pointed at the stage's new tab
                  // index.
                  aggregationQueryTabFolder.setSelection(stageEntry.stageNum);
					}
				});

				// Move This Stage Down
				final AccMenuItem moveSelectedStageDownMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				moveSelectedStageDownMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down.png"));
				moveSelectedStageDownMenuItem.setText("Move This Stage &Down");
				moveSelectedStageDownMenuItem.setEnabled(stageEntry.stageNum < stages.size());
				moveSelectedStageDownMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
                  moveStageDown(stageEntry);
                  aggregationQueryTabFolder.setSelection(stageEntry.stageNum);
					}
				});

				// Delete This Stage
				final AccMenuItem deleteSelectedStageMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				deleteSelectedStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/delete_gt.png"));
				deleteSelectedStageMenuItem.setText("Dele&te This Stage");
				deleteSelectedStageMenuItem.setEnabled(true);
				deleteSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
                  deleteStage(stageEntry);
					}
				});

				new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);

				// Show/Hide Query Preview
				final AccMenuItem showHideQueryPreviewMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				showHideQueryPreviewMenuItem.setImageBlank();
				showHideQueryPreviewMenuItem.setText((isShowingQueryPreviewTab ? "&Hide" : "Sho&w") + " Query Preview");
				showHideQueryPreviewMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						toggleQueryPreview();
					}
				});

				new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);

				// Open Aggregate Query
				final AccMenuItem openAggregateQueryMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				openAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
				openAggregateQueryMenuItem.setText("&Open Aggregate Query");
				openAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'O', true);
				openAggregateQueryMenuItem.setEnabled(true);
				openAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openScript();
					}
				});

				// Save Aggregate Query
				final AccMenuItem saveAggregateQueryMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				saveAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
				saveAggregateQueryMenuItem.setText("&Save Aggregate Query");
				saveAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'S', true);
				saveAggregateQueryMenuItem.setEnabled(true);
				saveAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						saveScript();
					}
				});

				// Save Aggregate Query As
				final AccMenuItem saveAsAggregateQueryMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
				saveAsAggregateQueryMenuItem.setImageBlank();
				saveAsAggregateQueryMenuItem.setText("Save Aggregate Query &As...");
				saveAsAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | SWT.MOD2 | 'S', true);
				saveAsAggregateQueryMenuItem.setEnabled(true);
				saveAsAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						saveScriptAs();
					}
				});
			}
		});

		// Handle the execution shortcuts
      stageEditor.getViewer().getTextWidget().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {

            // This tab's stage is passed explicitly, so F6 and F7 in an editor always act on the
            // stage being edited.
            processShortcuts(event, stageEntry);

				// Give the editor focus so that keyboard shortcuts still work
            stageEditor.setFocus();
         }
      });

		return result;
	}

	/**
	 * Maps keys to execution. MOD1 with Enter (Ctrl, or Command on macOS) or a bare F5 runs the
	 * full pipeline, a bare F6 shows the stage's input, and a bare F7 shows its output. F6 and F7
	 * do nothing when the stage is null, and other keys pass through untouched.
	 */
	private void processShortcuts(KeyEvent event, final StageEntry stageEntry) {

		// MOD1 must be held and no other modifier. Adding Shift, Alt or MOD4 to Enter does
		// nothing.
		if (// Ctrl+Enter
            (event.keyCode == SWT.CR && (event.stateMask & SWT.MOD1) > 0
					&& (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0
					&& (event.stateMask & SWT.MOD4) == 0)
				// f5
            || (event.keyCode == SWT.F5 && (event.stateMask & SWT.MOD1) == 0
					&& (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0
					&& (event.stateMask & SWT.MOD4) == 0)) {

			event.doit = false;
			executeFullPipeline();

		} else if (event.keyCode == SWT.F6 && (event.stateMask & SWT.MOD1) == 0
				&& (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0
				&& (event.stateMask & SWT.MOD4) == 0) {
			event.doit = false;
			if (stageEntry != null) {
				showInputToStage(stageEntry);
			}

		} else if (event.keyCode == SWT.F7 && (event.stateMask & SWT.MOD1) == 0
				&& (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0
				&& (event.stateMask & SWT.MOD4) == 0) {
			event.doit = false;
			if (stageEntry != null) {
				showOutputFromStage(stageEntry);
			}
		}
	}

	/**
	 * Runs the stages before this one, so the result is what this stage would receive. For stage 1
	 * the pipeline is empty, and the worker instead shows the whole collection through a find()
	 * call, hence the "full collection" title.
	 */
	private void showInputToStage(final StageEntry stageEntry) {

      executePipeline(
			stageEntry.stageNum - 1,

            (findCallChain) -> { //onLiveDocumentCollectionResult

               // Create the new tab and view
               CTabItem executeStageInputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               executeStageInputTabItem.setText("Stage " + stageEntry.stageNum + " input, full collection");
               LiveCollectionView liveCollectionView = new LiveCollectionView(resultsTabFolder, appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView());
               liveCollectionView.showQueryResult(connection, db, collection, findCallChain);
               executeStageInputTabItem.setControl(liveCollectionView);
               currentResultDocsViewContainer = liveCollectionView;
               resultsTabFolder.setSelection(executeStageInputTabItem);

               return null;
            },

            (cursor) -> { //onLiveCursorResult

               // Create the new tab and view
               CTabItem executeStageInputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               executeStageInputTabItem.setText("Stage " + stageEntry.stageNum + " input");
               LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, cursor, appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView());
               executeStageInputTabItem.setControl(liveCursorView);
               currentResultDocsViewContainer = liveCursorView;
               resultsTabFolder.setSelection(executeStageInputTabItem);

               return null;
            },

            (documents) -> { //onStaticDocumentCollectionResult

               CTabItem executeStageInputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               executeStageInputTabItem.setText("Stage " + stageEntry.stageNum + " input, " + documents.size()
                  + " " + StringHelpers.pluralise("result", documents.size()));
               StaticDocumentsView staticDocumentsView = new StaticDocumentsView(
                  resultsTabFolder,
                  appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView(),
                  documents.size() > 1
               );
               staticDocumentsView.showDocuments(documents);
               executeStageInputTabItem.setControl(staticDocumentsView);
               currentResultDocsViewContainer = staticDocumentsView;
               resultsTabFolder.setSelection(executeStageInputTabItem);

               return null;
            });
	}

	/**
	 * Runs stages 1 through this stage. The pipeline always has at least one stage here, so only
	 * the cursor and static callbacks can be reached.
	 */
	private void showOutputFromStage(final StageEntry stageEntry) {

      executePipeline(
			stageEntry.stageNum,

            findCallChain -> null, // Never called, the pipeline is never empty here

            cursor -> { // onLiveCursorResult

               // Create the new tab and view
               CTabItem executeStageOutputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               executeStageOutputTabItem.setText("Stage " + stageEntry.stageNum + " output");
               LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, cursor, appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView());
               executeStageOutputTabItem.setControl(liveCursorView);
               currentResultDocsViewContainer = liveCursorView;
               resultsTabFolder.setSelection(executeStageOutputTabItem);

               return null;
            },

            (documents) -> { //onStaticDocumentCollectionResult

               CTabItem executeStageOutputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder,
                  SWT.CLOSE);
               executeStageOutputTabItem.setText("Stage " + stageEntry.stageNum + " output, " + documents.size()
                  + " " + StringHelpers.pluralise("result", documents.size()));
               StaticDocumentsView staticDocumentsView = new StaticDocumentsView(
                  resultsTabFolder,
                  appWindow.controller,
                  AppProperties.INSTANCE.getDefaultCollectionView(),
                  documents.size() > 1
               );
               staticDocumentsView.showDocuments(documents);
               executeStageOutputTabItem.setControl(staticDocumentsView);
               currentResultDocsViewContainer = staticDocumentsView;
               resultsTabFolder.setSelection(executeStageOutputTabItem);
               return null;
   });
	}

	public void refreshTabs(StageEntry stageEntry) {

		// Called after an edit to one stage: its tree row is redrawn and the whole script preview
		// is rebuilt.
		refreshPipelineTab(stageEntry);
		refreshQueryPreviewTab();
	}

	public void refreshPipelineTab(StageEntry stageEntry) {
		// The second argument also updates the row's labels, so the operator and specification
		// columns show the new values.
		pipelineTreeViewer.refresh(stageEntry, true);
	}

   /**
    * Pushes the option flags into the check boxes, which exist only on 2.6+ servers.
    */
   public void refreshOptionsTab() {
      if (isDb26OrLater) {
         cursorCheckButton.setSelection(isCursorOptionSelected);
         allowDiskUseCheckButton.setSelection(isAllowDiskUseOptionSelected);
         explainCheckButton.setSelection(isExplainOptionSelected);
      }
   }

	/**
	 * Rewrites the preview with the script for all stages. It does nothing while the preview is
	 * hidden.
	 */
	public void refreshQueryPreviewTab() {

		if (queryPreviewTabItem == null) {
			return;
		}

		String aggregateQuery = createAggregateQueryString(stages.size());
		queryPreviewEditor.getViewer().getTextWidget().setText(aggregateQuery);
	}

   /**
    * Builds the shell script for the first upToStageIdxExclusive stages. The same text is shown in
    * the preview and written to file. For a collection sales with one $match stage of "{\n\n}" and
    * no options, the script is db.sales.aggregate( followed by a Pipeline comment and an array
    * whose stage reads "$match: {", an indented empty line, and an indented "}", then the
    * signature comment and ");".
    */
   public String createAggregateQueryString(int upToStageIdxExclusive) {

      StringBuilder result = new StringBuilder();

		result.append("db");

		// A name that is a valid JavaScript identifier uses dot notation, and any other name uses
		// brackets. For example, my-coll becomes db['my-coll'], and a name containing a single
		// quote is wrapped in double quotes instead.
		if (JavaScript.isValidJavaScriptVariableName(collection)) {
			result.append('.').append(collection);

		} else {
			final char quote = collection.contains("'") ? '"' : '\'';
			result.append('[').append(quote).append(collection).append(quote).append(']');
      }

      result.append(".aggregate(\n\n  // Pipeline\n  [");

      for (int i = 0; i < upToStageIdxExclusive; i++) {

         final StageEntry stage = stages.get(i);

         result.append("\n    // Stage ").append(stage.stageNum).append("\n");
         result.append("    {\n      ").append(stage.operator).append(": ");

			// The first specification line follows the operator on the same line. Every later line
			// is indented six spaces so it sits under the operator.
			Iterator<String> lineItr = Splitter.on('\n').split(stage.specification).iterator();
         if (lineItr.hasNext()) {

				String line  = lineItr.next();
				result.append(line).append('\n');

				while (lineItr.hasNext()) {
					line = lineItr.next();
					result.append("      ").append(line).append('\n');
				}
				}

         // Stages are separated by commas, and the last stage written gets none.
         result.append("    }").append(i < upToStageIdxExclusive - 1 ? ",\n" : "\n");
			}

		final String comment = "// Created with DataTool, the GUI for MongoDB - http://tool.example/datatool";

      // Options
      if ((isCursorOptionSelected || isAllowDiskUseOptionSelected || isExplainOptionSelected) && isDb26OrLater) {

         // Closes the pipeline array. With stages present the bracket is indented on its own line;
         // with none, "[]," follows directly.
         if (!stages.isEmpty()) {
				result.append("  ");	
			}
         result.append("],\n\n  // Options\n  {\n");

			List<String> options = new ArrayList<>();
         if (isCursorOptionSelected) {
				// The script always writes a batch size of 50 for the cursor option.
				options.add("    cursor: {\n" +
                  "      batchSize: 50\n" +
				"    }");
			}
         if (isAllowDiskUseOptionSelected) {
				options.add("    allowDiskUse: true");
			}
			if (isExplainOptionSelected) {
				options.add("    explain: true");
			}

         // Options are separated by a comma and a blank line. For example, allowDiskUse and
         // explain give "    allowDiskUse: true,\n\n    explain: true".
         result.append(Joiner.on(",\n\n").join(options));

			result.append("\n  }\n\n  ").append(comment);

      } else {

         if (!stages.isEmpty()) {
            result.append("\n  ");
         }

         // Without options, or on a pre-2.6 server, the array is closed and no options document is
         // written.
         result.append("]\n\n  ").append(comment);
      }

		result.append("\n\n);\n");

      return result.toString();
   }

	private void enableExecution() {
		// Re-enables the three execution tool items. It is called on the UI thread when a run
		// finishes or fails.
		executeFullPipelineToolItem.setEnabled(true);
		showInputToSelectedStageToolItem.setEnabled(true);
		showOutputFromSelectedStageToolItem.setEnabled(true);
	}

	private void disableExecution() {
		// Greys out the execution tool items during a run. Menu and keyboard paths stay active and
		// are stopped by isExecuting instead.
		executeFullPipelineToolItem.setEnabled(false);
		showInputToSelectedStageToolItem.setEnabled(false);
		showOutputFromSelectedStageToolItem.setEnabled(false);
	}

	/**
	 * Runs the first upToStageIdxExclusive stages on a worker thread and delivers the result to
	 * one callback on the UI thread. onLiveDocumentCollectionResult receives a find() call when
	 * the pipeline is empty. onStaticDocumentCollectionResult receives an explain result or inline
	 * output. onLiveCursorResult receives the cursor when that option is on. Each outcome disposes
	 * the placeholder tab, re-enables execution, and clears isExecuting.
	 */
	private void executePipeline(final int upToStageIdxExclusive,
                                Function<List<ShellMethodCall>, Void> onLiveDocumentCollectionResult,
                                Function<Cursor, Void> onLiveCursorResult,
                                Function<List<Document>, Void> onStaticDocumentCollectionResult) {

		// Don't allow multiple executions of the pipeline to occur simultaneously
		if (!isExecuting.compareAndSet(false, true)) {
			Logger.debug("Aggregate query is currently executing, this call ignored.");
			return;
		}

		disableExecution();

		// Create the executing placeholder tab
		CTabItem executingPlaceholderTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.NONE);
		executingPlaceholderTab.setText("Executing...");

		Composite executingPlaceholderComposite = new Composite(resultsTabFolder, SWT.NONE);
      // Eight equal columns, with the bar spanning the middle six, centre the bar across three
      // quarters of the tab's width.
      executingPlaceholderComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(8).equalWidth(true).create());
		executingPlaceholderTab.setControl(executingPlaceholderComposite);

      // Spacer
		@SuppressWarnings("unused")
      Label leftSpacerLabel = new Label(executingPlaceholderComposite, SWT.NONE);

      // Progress bar
      ProgressBar progressBar = new ProgressBar(executingPlaceholderComposite, SWT.HORIZONTAL | SWT.INDETERMINATE);
		progressBar.setLayoutData(
            GridDataFactory.fillDefaults().grab(true, false).span(6, 1).indent(0, 9).create());

      // Spacer
		@SuppressWarnings("unused")
      Label rightSpacerLabel = new Label(executingPlaceholderComposite, SWT.NONE);

		// Switch to execution tab
		resultsTabFolder.setSelection(executingPlaceholderTab);
		
		// Parsing and the database call run off the UI thread, and every widget update inside goes
		// through asyncExec.
		new Thread() {
			@Override
			public void run() {
				
				// Parse the pipeline
				final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
            List<DBObject> pipeline = new ArrayList<>(stages.size());
				for (int i = 0; i < upToStageIdxExclusive; i++) {

               StageEntry stage = stages.get(i);
					final BasicDBObject object;

					try {
						// This is the same wrapper used by the save check, so any JSON value is
						// accepted as a specification and read back from the spec field.
						final String specDocText = "{spec:\n" + stage.specification + "\n}";
						object = jsonParser.parse(specDocText);

               } catch (JsonParseException ex) {

						getDisplay().asyncExec(() -> {

							// State is reset before the dialog opens, so the user can run again
							// right after correcting the stage.
							executingPlaceholderTab.dispose();
							enableExecution();
							isExecuting.set(false);

							final int dialogResult = MessageDialogs.openDialog(
									getShell(),
									"Stage " + stage.stageNum + " specification contains errors",
									"The specification of Stage " + stage.stageNum + " contains invalid JSON:\n" +
										ex.getMessage() + " at line " + (ex.getErrRow() - 1) + ", col " + ex.getErrCol(),
									MessageDialog.ERROR,
									"Go To &Error", "&Cancel",
									true);
							if (dialogResult == 0) {
								// The reported row counts the wrapper's opening line, so one is
								// subtracted to land on the matching line of the stage editor.
								goToError(stage.stageNum, ex.getErrRow() - 1, ex.getErrCol());
               }
            });

						return;
					}

					// Add the stage
               pipeline.add(new BasicDBObject(stage.operator, object.get("spec")));
				}

				// Run the pipeline
				try {
               // With no stages the aggregate is skipped. A single find() call is handed to the
               // live collection view, which lists the whole collection.
               if (pipeline.isEmpty()) {
						if (onLiveDocumentCollectionResult != null) {
                     getDisplay().asyncExec(() -> {
                        executingPlaceholderTab.dispose();
                        onLiveDocumentCollectionResult.apply(Lists.newArrayList(new ShellMethodCall("find")));
                        enableExecution();
                        isExecuting.set(false);
                     });
							}

               } else {
						final AggregationOptions.Builder aggregationOptionsBuilder = AggregationOptions.builder();
                  // Cursor mode returns results in batches through a cursor. Inline mode returns
                  // them in the command's reply.
                  aggregationOptionsBuilder.outputMode(isCursorOptionSelected
                     ? AggregationOptions.OutputMode.CURSOR
                     : AggregationOptions.OutputMode.INLINE);
						
                  if (isCursorOptionSelected) {
                     int size;
							try {
                        // A batch size that fails to parse falls back to 50.
                        size = StringHelpers.parseNumber(batchSize).intValue();
							} catch (Exception ex) {
								size = 50;
							}
							aggregationOptionsBuilder.batchSize(size);
						}

						// allowDiskUse is only sent to 2.6+ servers.
						if (isDb26OrLater) {
                     aggregationOptionsBuilder.allowDiskUse(isAllowDiskUseOptionSelected);
						}

						// Run the aggregate command on the collection
                  final MongoClient mongoClient = connection.getClient();
                  final DBCollection aggColl = mongoClient.getDB(db).getCollection(collection);
						// Explain takes precedence over the cursor option. The explain output is
						// converted into one document and shown as a static list of one.
						if (isExplainOptionSelected) {

							if (onStaticDocumentCollectionResult != null) {
                        final CommandResult result = aggColl.explainAggregate(pipeline,
                           aggregationOptionsBuilder.build());
                        getDisplay().asyncExec(() -> {
                           executingPlaceholderTab.dispose();
                           onStaticDocumentCollectionResult
                              .apply(Lists.newArrayList(MongoConverter.convertToDocument(result, "")));
                           enableExecution();
                           isExecuting.set(false);
                        });
									}

                  } else if (isCursorOptionSelected) {

							if (onLiveCursorResult != null) {
                        // The cursor is passed to the live view still open, and that view reads
                        // the later batches.
                        final Cursor cursor = aggColl.aggregate(pipeline, aggregationOptionsBuilder.build());
                        getDisplay().asyncExec(() -> {
                           executingPlaceholderTab.dispose();
                           onLiveCursorResult.apply(cursor);
                           enableExecution();
                           isExecuting.set(false);
                        });
									}

                  } else {

							if (onStaticDocumentCollectionResult != null) {

								// Get the output from the aggregate command
                        final Cursor cursor = aggColl.aggregate(pipeline, aggregationOptionsBuilder.build());

								// Copy it to a list
								final List<Document> docs = new ArrayList<>();
								while (cursor.hasNext()) {
									docs.add(MongoConverter.convertToDocument(cursor.next(), ""));
                           }
								
                        getDisplay().asyncExec(() -> {
                           executingPlaceholderTab.dispose();
                           onStaticDocumentCollectionResult.apply(docs);
                           enableExecution();
                           isExecuting.set(false);
                        });
							}
						}
					}

            } catch (final Exception ex) {
						
					// Driver errors are reported on the UI thread after the same reset a
					// successful run performs.
					getDisplay().asyncExec(() -> {

						executingPlaceholderTab.dispose();
                  enableExecution();
                  isExecuting.set(false);

						boolean isCursorException = false;
                  if (ex instanceof MongoCommandException) {
							final MongoCommandException mce = (MongoCommandException) ex;
                     // The dialog below treats this error code as the result exceeding the maximum
                     // document size and offers to re-run with a cursor.
                     if (mce.getErrorCode() == 16389) {

								isCursorException = true;

								int dialogResult = MessageDialogs.openDialog(
										getShell(),
										"Results exceed maximum document size",
										"The results of this aggregation query are too large to be returned in a single document, " +
												"and require the use of a cursor to be displayed.\n\n" +
												"Please press 'Re-Run Using Cursor' to automatically select the cursor option and " +
												"re-run this query, or 'Cancel' to abort execution of the query.\n\n" +
										"The following error was returned from the database:\n\n" + ex.getMessage(),
										MessageDialog.CONFIRM,
										"Re-Run Using Cursor", "Cancel",
										true);

								if (dialogResult == 0) {
                           // Re-running turns the cursor option on, updates the check box and the
                           // preview, and calls executePipeline again with the same stage count
                           // and callbacks. isExecuting was cleared above, so the new run can
                           // start.
                           isCursorOptionSelected = true;
                           refreshOptionsTab();
                           refreshQueryPreviewTab();
                           executePipeline(
                              upToStageIdxExclusive,
                              onLiveDocumentCollectionResult,
                              onLiveCursorResult,
                              onStaticDocumentCollectionResult);
								}
							}
						}

						// All other failures get a plain error dialog with the driver's message.
						if (!isCursorException) {
                     MessageDialog.openError(getShell(), "Unable to execute aggregate",
									"The following error occurred whilst attempting to execute the aggregate query:\n\n" +
											ex.getMessage());
						}
					});
				}
			}

		}.start();
	}

	/**
	 * Switches to the stage's tab, whose index equals stageNum, focuses its editor, and puts the
	 * caret at the given row and column.
	 */
	public void goToError(int stageNum, int errorRowNum, int errorColumnNum) {

		aggregationQueryTabFolder.setSelection(stageNum);

		JsonEditor jsonEditor = (JsonEditor) SwtUtils.getFirstControlOfType(
				aggregationQueryTabFolder.getSelection().getControl(), JsonEditor.class);

		if (jsonEditor != null) {
			jsonEditor.setFocus();
			SwtUtils.setCaretOffset(errorRowNum, errorColumnNum, jsonEditor.getViewer().getTextWidget());
		}
	}

	/**
	 * Builds the Options tab with three check boxes and their explanations; the constructor calls
	 * it only for 2.6+ servers. Each box writes its flag, marks the query modified, and refreshes
	 * the preview. executePipeline and createAggregateQueryString read the flags.
	 */
	public CTabItem createOptionsTab(final CTabFolder pipelineTabFolder) {

		// A plain CTabItem is appended after the Pipeline tab. Stage tabs created later are
		// inserted before it.
		final CTabItem optionsTabItem = new CTabItem(pipelineTabFolder, SWT.NONE);
		optionsTabItem.setText("Options");
		optionsTabItem.setShowClose(false);

		final Composite aggregationOptionsTab = new Composite(pipelineTabFolder, SWT.NONE);
		aggregationOptionsTab.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		aggregationOptionsTab.setLayout(GridLayoutFactory.fillDefaults().margins(10, 10).spacing(10, 5).create());
		optionsTabItem.setControl(aggregationOptionsTab);

		cursorCheckButton = new Button(aggregationOptionsTab, SWT.CHECK);
		cursorCheckButton.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		cursorCheckButton.setText("Cursor");
      cursorCheckButton.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            isCursorOptionSelected = cursorCheckButton.getSelection();
            setQueryHasBeenModified();
            refreshQueryPreviewTab();
         }
      });

      Label cursorLabel = new Label(aggregationOptionsTab, SWT.WRAP);
      cursorLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
      cursorLabel.setText("Results will be returned as a cursor. Select this option if MongoDB complains " +
            "that the aggregate results exceed the document size limit.");

      allowDiskUseCheckButton = new Button(aggregationOptionsTab, SWT.CHECK);
      allowDiskUseCheckButton.setLayoutData(
            GridDataFactory.fillDefaults().grab(true, false).indent(0, 7).create());
      allowDiskUseCheckButton.setText("Allow disk use");
      allowDiskUseCheckButton.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            isAllowDiskUseOptionSelected = allowDiskUseCheckButton.getSelection();
            setQueryHasBeenModified();
            refreshQueryPreviewTab();
         }
      });

      Label allowDiskUseLabel = new Label(aggregationOptionsTab, SWT.WRAP);
      allowDiskUseLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
      allowDiskUseLabel.setText("Enables writing to temporary files. When selected, aggregation operations " +
                    "can write data to the _tmp subdirectory in the dbPath directory. ");

      explainCheckButton = new Button(aggregationOptionsTab, SWT.CHECK);
      explainCheckButton.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).indent(0, 7).create());
      explainCheckButton.setText("Explain");
      explainCheckButton.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            isExplainOptionSelected = explainCheckButton.getSelection();
            setQueryHasBeenModified();
            refreshQueryPreviewTab();
         }
      });

      Label explainLabel = new Label(aggregationOptionsTab, SWT.WRAP);
      explainLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
      explainLabel.setText("Select this option to return the information on the processing of the pipeline.");

		return optionsTabItem;
	}

	/**
	 * Builds the Query Preview tab at the end of the folder. It holds a JSON editor whose context
	 * menu offers the preview toggle, open and save, and it is filled with the current script at
	 * once.
	 */
	public void createQueryPreviewTab(final CTabFolder pipelineTabFolder) {

		queryPreviewTabItem = SwtUtils.createControlDisposingCTabItem(pipelineTabFolder, SWT.NONE);
		queryPreviewTabItem.setText("Query Preview");
		queryPreviewTabItem.setShowClose(false);

      final Composite queryPreviewComposite = new Composite(pipelineTabFolder, SWT.NONE);
		queryPreviewComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
      queryPreviewComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());

      // Create the json editor
		queryPreviewEditor = new JsonEditor(
            queryPreviewComposite,
            SWT.NONE,
				21,
				null);
      queryPreviewEditor.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		// Listen for menu events
		final Menu queryPreviewEditorContextMenu = queryPreviewEditor.getEditorContextMenu();
		queryPreviewEditorContextMenu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {

				// These items follow whatever the editor already put in its menu, with a separator
				// between the two groups.
				if (queryPreviewEditorContextMenu.getItems().length > 0) {
               new MenuItem(queryPreviewEditorContextMenu, SWT.SEPARATOR);
            }

				// Show/Hide Query Preview
				final AccMenuItem showHideQueryPreviewMenuItem = new AccMenuItem(queryPreviewEditorContextMenu,
						SWT.NONE);
				showHideQueryPreviewMenuItem.setImageBlank();
				showHideQueryPreviewMenuItem.setText((isShowingQueryPreviewTab ? "&Hide" : "Sho&w") + " Query Preview");
				showHideQueryPreviewMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						toggleQueryPreview();
					}
				});

				new MenuItem(queryPreviewEditorContextMenu, SWT.SEPARATOR);

				// Open Aggregate Query
				final AccMenuItem openAggregateQueryMenuItem = new AccMenuItem(queryPreviewEditorContextMenu, SWT.NONE);
				openAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
				openAggregateQueryMenuItem.setText("&Open Aggregate Query");
				openAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'O', true);
				openAggregateQueryMenuItem.setEnabled(true);
				openAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openScript();
					}
				});

				// Save Aggregate Query
				final AccMenuItem saveAggregateQueryMenuItem = new AccMenuItem(queryPreviewEditorContextMenu, SWT.NONE);
				saveAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
				saveAggregateQueryMenuItem.setText("&Save Aggregate Query");
				saveAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'S', true);
				saveAggregateQueryMenuItem.setEnabled(true);
				saveAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						saveScript();
					}
				});

				// Save Aggregate Query As
				final AccMenuItem saveAsAggregateQueryMenuItem = new AccMenuItem(queryPreviewEditorContextMenu,
						SWT.NONE);
				saveAsAggregateQueryMenuItem.setImageBlank();
				saveAsAggregateQueryMenuItem.setText("Save Aggregate Query &As...");
				saveAsAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | SWT.MOD2 | 'S', true);
				saveAsAggregateQueryMenuItem.setEnabled(true);
				saveAsAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						saveScriptAs();
					}
				});
			}
		});

		// Add the control for the page
		queryPreviewTabItem.setControl(queryPreviewComposite);

		// Set the correct query
		refreshQueryPreviewTab();
	}
}
