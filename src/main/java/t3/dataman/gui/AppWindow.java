/*
 * Builds and runs the main window of a database GUI: a menu bar, a toolbar, a notification bar,
 * and a sash that splits a left pane (connection tree above a collapsible operations pane) from a
 * right tab folder. Tabs are opened by the open*, show* and create* methods from the
 * connection-tree selection. Each closable tab created here gets a dispose listener that re-runs
 * enableToolbarForTab, disposes its control and reopens the welcome tab once the folder is empty.
 * Menu enablement has two layers: the enable* methods set a few base items and toolbar buttons,
 * and each submenu's menuShown derives the rest from those and from the selected tab. Long
 * imports, exports and copies are registered with backgroundOperationController, and the
 * operations pane is expanded to show them. The callbacks at the end (collectionsDropped,
 * databaseAdded and the like) bring tree nodes and open tabs back in step after the controller's
 * database calls finish.
 */
package t3.dataman.gui;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.net.UrlEscapers;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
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
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.indexmanager.IndexInfo;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.megashell.ShellExecutableNotFoundException;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.statsview.AllCollectionStatsTab;
import t3.dataman.gui.statsview.CollectionStatsTab;
import t3.dataman.gui.statsview.DatabaseStatsTab;
import t3.dataman.gui.statsview.ExplainTab;
import t3.dataman.gui.statsview.IndexPropertiesTab;
import t3.dataman.gui.statsview.ServerBuildInfoTab;
import t3.dataman.gui.statsview.ServerStatusTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.dataman.gui.welcometab.WelcomeTabFactory;
import t3.utils.Edition;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.PathScanner;
import t3.utils.QueryResult;
import t3.utils.TreeScanner;
import t3.utils.Tuple;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.export.CopyCollectionDialog;
import t3.utils.export.CopyMode;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportCollectionsDialog;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportDocumentsDialog;
import t3.utils.export.ExportFormat;
import t3.utils.export.ImportCollectionsDialog;
import t3.utils.export.ImportDocumentsDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.AboutDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.gui.osx.CocoaUIEnhancer;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.ssh.SshException;
import t3.utils.swt.SwtUtils;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * Main application window. It owns the menu bar, the tab folder and a left-hand pane that splits
 * into the connections tree and the background operations pane. The toolbar and menu enablement
 * follow whichever tab is selected.
 *
 * Main application window: builds the Edit and Database menus, routes their actions to the
 * selected tab or the connection tree, and enables them to match the current selection.
 *
 * Main application window. Each menu recomputes its items' enablement, labels and accelerators in
 * menuShown from the selected tab and the connections-tree selection. The enable methods only set
 * the base items that menuShown reads.
 *
 * Main application window. It builds the GridFS, View and Help menus, and their handlers act on
 * whichever tab is currently selected in tabFolder.
 *
 * Main window. It holds the tab folder, the menu and toolbar items whose enabled state follows the
 * active tab, and opens tabs for whatever is selected in the connection tree.
 *
 * Main window logic that opens stats, collection, GridFS and explain tabs from the connection tree
 * selection, and starts import and export jobs as background operations shown in the task bar.
 *
 * Main window; it keeps the connection tree and the open tabs in step with database, collection
 * and index events.
 */
public class AppWindow implements NotificationHost {

    //----- Members -----
    private final Shell shell;
    /**
     * Assigned by setController after construction, so it is still null while createContents and
     * showWelcomeTab run; the first welcome tab receives that null, and setController later
     * replaces it. Nearly every menu and toolbar handler dereferences this field, so it must be
     * set before the user can trigger any of them.
     */
    public DatabaseController controller;
    /**
     * Created in createBackgroundOperationTree. Its cancel callback forwards each cancelled
     * operation to controller.cancelTask, and its update listener keeps the minimized bar's
     * running count current. Every import, export and copy method in this class registers its
     * operations here before starting the work.
     */
    public BackgroundOperationController backgroundOperationController;

    /**
     * Shared icons taken from ImageSource in the constructor. The shell's dispose listener
     * disposes only appIcons, not these images.
     */
    final Image iconConn16x16;
    final Image iconConn24x24;
    final Image iconDB16x16;
    final Image iconColl16x16;
    final Image iconFind24x24;
    final Image iconImport24x24;
    final Image iconExport24x24;
    final Image iconAggregation24x24;
    final Image iconIntelliShell24x24;
    final Image iconUsers24x24;
    final Image iconRoles24x24;
    final Image iconFeedback24x24;
    final Image iconExecute24x24;

    /**
     * Seven window icons from 16 to 256 pixels, created in the constructor from class-path
     * resources and owned by this window: the shell's dispose listener disposes each one.
     */
    final List<Image> appIcons;

    MenuItem mnShowLicenseManager;
    /**
     * File menu items are kept as fields because the enable* methods toggle them from outside the
     * menu code. enableFileMenu drives add database and the two server items,
     * enableAggregationScreen and enableIntelliShell drive the two open items, and
     * enableScriptFileItems drives the three script items.
     */
    private AccMenuItem mnFileConnect;
    private AccMenuItem mnFileQuickConnect;
    private AccMenuItem mnFileOpenAggregation;
    private AccMenuItem mnFileOpenIntelliShell;
    private AccMenuItem mnFileOpenScript;
    private AccMenuItem mnFileSaveScript;
    private AccMenuItem mnFileSaveScriptAs;
    private AccMenuItem mnFileAddDatabase;
    private MenuItem mnFileShowServerStatus;
    private MenuItem mnFileShowServerBuildInfo;
    /**
     * Acts as the Database menu's master switch. Only enableDatabaseMenu sets it, and when the
     * menu opens its state is copied to every other Database item except Drop, so changing the
     * rule for one of them means changing menuShown, not this field.
     */
    private AccMenuItem mnDatabaseAddCollection;
    /**
     * Management-level switch of the Collection menu, set from enableCollectionMenu's first flag.
     * When the menu opens its state is copied to Add Index, Show Statistics and Rename, and it
     * also feeds the Import rule.
     */
    private AccMenuItem mnCollectionOpen;
    private AccMenuItem mnCollectionQueryBuilder;
    /**
     * Document-level switch, set from enableCollectionMenu's second flag and forced on by
     * enableToolbarCollectionView. When the Collection menu opens it is copied to the update and
     * remove dialogs, blocks Copy Collection, and enables Export and Import.
     */
    protected AccMenuItem mnCollectionAddDoc;
    /**
     * Set by enableIndexMenu; when the Index menu opens, Show Properties copies its state.
     */
    private AccMenuItem mnIndexModify;
    /* GridFS */
    AccMenuItem mnGridFSOpen;
    /* View Menu */
    protected AccMenuItem mnRefreshView;
    /**
     * Radio items that show which document view the selected tab uses. They are enabled only
     * through enableDocsViews and the default branch of enableToolbarForTab, and their checked
     * state is synced in the View menu's menuShown and after each successful switch.
     */
    protected AccMenuItem mnTreeView;
    protected AccMenuItem mnTableView;
    protected AccMenuItem mnJsonView;
    /**
     * Close, next and previous tab are disabled by enableToolbarForTab while no recognized tab is
     * selected (for example on the welcome tab), and enabled by every enableToolbar* profile.
     */
    protected AccMenuItem mnCloseTab;
    protected AccMenuItem mnNextTab;
    protected AccMenuItem mnPrevTab;

    //----- Toolbar buttons -----
    private ToolItem tbitNewConn;
    /**
     * Created disabled; enableAggregationScreen switches it together with the File menu's Open
     * Aggregation Screen item.
     */
    private ToolItem tbitAggregation;
    private ToolItem tbitIntelliShell;
    private ToolItem tbitFeedbackSeparator;
    private ToolItem tbitFeedback;
    /**
     * Import and export buttons are set in two places: enableDatabaseMenu enables them only for
     * exactly one actionable database, and enableCollectionMenu recomputes them from the
     * collection switches. Every enableToolbar* profile calls the database method first, so the
     * collection rule decides their final state.
     */
    private ToolItem tbitImport;
    private ToolItem tbitExport;
    /**
     * Enabled and disabled together by enableDatabaseMenu; both open a tab for the database
     * selected in the tree.
     */
    private ToolItem tbitUsers;
    private ToolItem tbitRoles;
    /**
     * Created as the shell's second grid row, under the toolbar; getNotificationBar exposes it for
     * the NotificationHost interface.
     */
    private NotificationBar notificationBar;

    private CTabFolder tabFolder;
    /**
     * Null after closeWelcomeTab. showWelcomeTab creates it at startup and again from
     * allTabsClosed when the last tab goes away, so setController and refreshWelcomePage check it
     * for null and disposal before use.
     */
    private CTabItem welcomeTabItem;
    /**
     * Created in createContents after the menus are built. enableDatabaseMenu and
     * enableCollectionMenu check it for null before reading the tree selection.
     */
    private OpenConnectionsTree openConnectionsTree = null;
    /**
     * When true, import and export act on the selected collection tab if there is one; otherwise
     * they act on the connection tree.
     *
     * True only after enableToolbarCollectionView; every other toolbar method and
     * disableToolbarConnectionTree set it to false.
     */
    boolean isImExportFromTab = true;
    /**
     * One-line bar shown beneath the connection tree while the operations pane is collapsed. It is
     * hidden by giving it a zero height hint and calling setVisible(false), and revealed by
     * restoring the default height hint.
     */
    private Composite minimizedTaskBar;
    /**
     * The list of background operations inside the expanded operations pane; the title bar's Clear
     * button calls its clear method.
     */
    private BackgroundOperationTree backgroundOperationTree;

    /**
     * Title of the minimized bar; the controller's update listener rewrites it with the count of
     * running operations.
     */
    private Label lblMinimizedBar = null;
    /**
     * Grid composite holding the vertical sash and, below it, the minimized bar. minimizeTaskBar
     * sets its vertical spacing to the sash width, so the collapsed bar sits one sash-width below
     * the tree, and maximizeTaskBar sets it back to zero.
     */
    private Composite lhsContainer;
    /**
     * Horizontal sash holding lhsContainer and tabFolder, weighted 2 to 5 in createContents, which
     * gives the left pane about 29 percent of the width.
     */
    private SashForm lhs_rhs_view;
    /**
     * Vertical sash holding the connection tree and the operations pane, weighted 70 to 30. While
     * the pane is minimized, setMaximizedControl shows only the tree.
     */
    private SashForm lhsSplitView;

    /**
     * Order matters here: the default images are installed before the Shell is created so the
     * shell can copy them, the shared icons are fetched before createContents uses them in the
     * toolbar, and createContents runs last.
     */
    public AppWindow(final Display display) {
        // Capacity seven matches the seven icon sizes added below.
        appIcons = new ArrayList<>(7);
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-16.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-24.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-32.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-40.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-48.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-128.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-256.png").createImage());
        // Window.setDefaultImages makes these seven icons the default images of every JFace dialog
        // opened afterwards; the shell then takes the same array.
        Window.setDefaultImages(new Image[]{appIcons.get(0), appIcons.get(1), appIcons.get(2), appIcons.get(3), appIcons.get(4), appIcons.get(5), appIcons.get(6)});
        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setImages(Window.getDefaultImages());
        iconConn24x24 = ImageSource.getImage("/t3/utils/fc/24x24/connect.png");
        iconConn16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png");
        iconDB16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
        iconColl16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");
        iconFind24x24 = ImageSource.getImage("/t3/utils/fc/24x24/find.png");
        iconImport24x24 = ImageSource.getImage("/t3/utils/fc/24x24/import_tn.png");
        iconExport24x24 = ImageSource.getImage("/t3/utils/fc/24x24/export_tn.png");
        iconAggregation24x24 = ImageSource.getImage("/t3/utils/fc/24x24/aggregation_gt.png");
        iconIntelliShell24x24 = ImageSource.getImage("/t3/utils/fc/24x24/intellishell_gt.png");
        iconUsers24x24 = ImageSource.getImage("/t3/utils/fc/users/24x24/group_3t.png");
        iconRoles24x24 = ImageSource.getImage("/t3/utils/fc/roles/24x24/script_key_3t.png");
        iconFeedback24x24 = ImageSource.getImage("/t3/utils/fc/24x24/feedback.png");
        iconExecute24x24 = ImageSource.getImage("/t3/utils/fc/se/24x24/run.png");
        createContents();
    }

    public Shell getShell() {
        return shell;
    }

    /**
     * When the start-up preference is on, the connection dialog is queued with asyncExec so it
     * runs after the shell has been shown and the current event has finished; controller must
     * already be set by the time the queued runnable executes.
     */
    public void open() {
        shell.open();
        if (AppProperties.INSTANCE.isShowConnectionManagerOnStartup()) {
            shell.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    controller.connect();
                }
            });
        }
    }

    /**
     * Builds the whole widget tree in grid rows: optional toolbar, notification bar, then the main
     * sash. Menus come first because the toolbar and tab handlers call enable* methods that read
     * the menu item fields.
     */
    protected void createContents() {
        // Zero margins and spacing let the toolbar, notification bar and main sash sit edge to
        // edge.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginBottom = 0;
        gridLayout.marginTop = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        shell.setLayout(gridLayout);
        boolean isMacOSX = OperatingSystem.isMac();

        // Menus appear on the bar in the order they are created: File, Edit, Database, Collection,
        // Index, Document, GridFS, View, Help.
        Menu menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);
        createFileMenu(menuBar, isMacOSX);
        createEditMenu(menuBar);
        createDatabaseMenu(menuBar);
        createCollectionMenu(menuBar);
        createIndexMenu(menuBar);
        createDocumentMenu(menuBar);
        createGridFSMenu(menuBar);
        createViewMenu(menuBar);
        createHelpMenu(menuBar, isMacOSX);
        // Pop-up shown under the Connect button's drop-down arrow; its only item is Quick Connect.
        final Menu connectMenu = new Menu(shell, SWT.POP_UP);
        MenuItem miQuickConnect = new AccMenuItem(connectMenu, SWT.PUSH);
        miQuickConnect.setText("Quick Connect...");
        miQuickConnect.setAccelerator('N' + SWT.SHIFT + SWT.MOD1);
        miQuickConnect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                controller.quickConnect();
            }
        });
        // Where the shell provides its own toolbar, that native toolbar is used; otherwise a flat
        // ToolBar is created as the shell's first grid row. The layout data is set in both cases.
        ToolBar toolBar = shell.getShell().getToolBar();
        GridData gd_toolbar = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        if (null == toolBar) {
            toolBar = new ToolBar(shell, SWT.FLAT);
        }
        toolBar.setLayoutData(gd_toolbar);
        // With SWT.DROP_DOWN the selection event carries detail SWT.ARROW when the arrow part is
        // clicked, which the listener below uses to tell the pop-up from a plain click.
        tbitNewConn = new ToolItem(toolBar, SWT.DROP_DOWN);
        tbitNewConn.setText("Connect");
        tbitNewConn.setImage(iconConn24x24);
        final ToolBar finalToolBar = toolBar;
        tbitNewConn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.detail == SWT.ARROW) {
                    // The pop-up is placed at the button's bottom-left corner, converted from
                    // toolbar coordinates to display coordinates. For example, a button at x 10, y
                    // 2 with height 30 puts the menu at toolbar point (10, 32) before conversion.
                    Rectangle rect = tbitNewConn.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = finalToolBar.toDisplay(pt);
                    connectMenu.setLocation(pt.x, pt.y);
                    connectMenu.setVisible(true);
                } else {
                    controller.connect();
                }
            }
        });
        // On macOS a separator follows the Connect button.
        if (isMacOSX) {
            new ToolItem(toolBar, SWT.SEPARATOR);
        }
        tbitAggregation = new ToolItem(toolBar, SWT.PUSH);
        tbitAggregation.setText("Aggregate");
        tbitAggregation.setImage(iconAggregation24x24);
        // All connection-dependent buttons start disabled; the enable* methods turn them on once a
        // tab or tree selection allows it.
        tbitAggregation.setEnabled(false);
        tbitAggregation.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.openAggregationScreen();
            }
        });
        tbitIntelliShell = new ToolItem(toolBar, SWT.PUSH);
        tbitIntelliShell.setText("IntelliShell");
        tbitIntelliShell.setImage(iconIntelliShell24x24);
        tbitIntelliShell.setEnabled(false);
        tbitIntelliShell.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.openIntelliShell();
            }
        });
        // The Export button is created before Import, so it appears to the left of Import on the
        // toolbar.
        tbitExport = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows()) {
            tbitExport.setText("" + "Export" + "");
        } else {
            tbitExport.setText("Export");
        }
        tbitExport.setImage(iconExport24x24);
        tbitExport.setEnabled(false);
        tbitExport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                _export();
            }
        });
        tbitImport = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows()) {
            tbitImport.setText("" + "Import" + "");
        } else {
            tbitImport.setText("Import");
        }
        tbitImport.setImage(iconImport24x24);
        tbitImport.setEnabled(false);
        tbitImport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                _import();
            }
        });
        tbitUsers = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows()) {
            tbitUsers.setText("" + "Users" + "");
        } else {
            tbitUsers.setText("Users");
        }
        tbitUsers.setImage(iconUsers24x24);
        tbitUsers.setEnabled(false);
        tbitUsers.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openUsersTab();
            }
        });
        tbitRoles = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows()) {
            tbitRoles.setText("" + "Roles" + "");
        } else {
            tbitRoles.setText("Roles");
        }
        tbitRoles.setImage(iconRoles24x24);
        tbitRoles.setEnabled(false);
        tbitRoles.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openRolesTab();
            }
        });
        // A 24-pixel separator holding a disabled, zero-size label puts a gap in front of the
        // Feedback button.
        tbitFeedbackSeparator = new ToolItem(toolBar, SWT.SEPARATOR);
        tbitFeedbackSeparator.setWidth(24);
        Label dummyLabel = new Label(toolBar, SWT.NONE);
        dummyLabel.setEnabled(false);
        dummyLabel.setSize(0, 0);
        tbitFeedbackSeparator.setControl(dummyLabel);
        tbitFeedback = new ToolItem(toolBar, SWT.PUSH);
        tbitFeedback.setImage(iconFeedback24x24);
        tbitFeedback.setText("Feedback");
        tbitFeedback.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Program.launch("http://vendor.example/feedback");
            }
        });
        // Second grid row of the shell, between the toolbar and the main sash.
        notificationBar = new NotificationBar(shell, SWT.NONE);

        lhs_rhs_view = new SashForm(shell, SWT.NONE);
        lhsContainer = new Composite(lhs_rhs_view, SWT.None);
        lhsContainer.setLayout(GridLayoutFactory.fillDefaults().margins(0, 0).extendedMargins(0, 0, 0, 0).spacing(0, 0).create());
        lhsSplitView = new SashForm(lhsContainer, SWT.VERTICAL);
        lhsSplitView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The tree is created first, so it is the vertical sash's first child and receives the 70
        // weight.
        openConnectionsTree = new OpenConnectionsTree(lhsSplitView, this);
        // The operations pane becomes the sash's second child, and the minimized bar goes below
        // the sash in lhsContainer. minimizeTaskBar then starts the window with the pane
        // collapsed; it needs both openConnectionsTree and minimizedTaskBar to exist, so these
        // three calls must stay in this order.
        createBackgroundOperationTree(lhsContainer, lhsSplitView);
        createMinimizedTaskBar(lhsContainer, lhsSplitView);
        minimizeTaskBar();
        // The weight array must have one entry per sash child: tree, then operations pane.
        lhsSplitView.setWeights(new int[]{70, 30});
        tabFolder = new CTabFolder(lhs_rhs_view, SWT.NONE);
        // Both selection and focus gain re-run enableToolbarForTab, so the menus also catch up
        // when focus comes back to the folder without the selected tab changing.
        tabFolder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                enableToolbarForTab();
            }
        });
        tabFolder.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                enableToolbarForTab();
            }
        });
        // Middle-click (button 2) closes the tab under the pointer, but only a tab that shows a
        // close button, so the welcome tab cannot be closed this way.
        tabFolder.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (e.button == 2) {
                    Point point = new Point(e.x, e.y);
                    CTabItem activatedTab = tabFolder.getItem(point);
                    if ((activatedTab != null) && activatedTab.getShowClose()) {
                        activatedTab.dispose();
                    }
                }
            }
        });
        // Builds a fresh context menu on each right-click. A click outside any tab, or on a tab
        // without a close button, shows nothing.
        tabFolder.addListener(SWT.MenuDetect, new Listener() {
            public void handleEvent(Event event) {
                // MenuDetect reports the position in display coordinates; it is mapped into the
                // folder's coordinates before getItem hit-tests it.
                Point point = getShell().getDisplay().map(null, tabFolder, new Point(event.x, event.y));
                final CTabItem activatedTab = tabFolder.getItem(point);
                if (activatedTab == null) {
                    return;
                }
                if (activatedTab.getShowClose()) {
                    // Create the tab context menu.
                    final Menu menuTabItem = new Menu(shell, SWT.POP_UP);
                    MenuItem miCloseTab = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miCloseTab.setText("&Close tab");
                    if (OperatingSystem.isWindows()) {
                        miCloseTab.setAccelerator(SWT.MOD1 + SWT.F4);
                    } else {
                        miCloseTab.setAccelerator(SWT.MOD1 + 'W');
                    }
                    miCloseTab.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            activatedTab.dispose();
                        }
                    });
                    // Disposes every closable tab except the clicked one; the welcome tab and
                    // other unclosable tabs stay.
                    MenuItem miCloseOtherTab = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miCloseOtherTab.setText("Close &other tabs");
                    miCloseOtherTab.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            for (CTabItem anItem : tabFolder.getItems()) {
                                if ((anItem != activatedTab) && anItem.getShowClose()) {
                                    anItem.dispose();
                                }
                            }
                        }
                    });
                    // Finds the clicked tab's index in a snapshot of the items, then disposes
                    // every closable tab after it. Because getItems returns a new array, disposing
                    // items does not shift the indices being walked. For example, tabs [Welcome,
                    // A, B, C] right-clicked on A dispose B and C; if the tab is no longer found,
                    // nothing happens.
                    MenuItem miCloseTabsToTheRight = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miCloseTabsToTheRight.setText("Close tabs to the &right");
                    miCloseTabsToTheRight.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            CTabItem items[] = tabFolder.getItems();
                            int currentTabIndex = -1;
                            for (int index = 0; index < items.length; index++) {
                                if (items[index] == activatedTab) {
                                    currentTabIndex = index;
                                    break;
                                }
                            }
                            if (currentTabIndex < 0) {
                                return;
                            }
                            for (int index = currentTabIndex + 1; index < items.length; index++) {
                                if (items[index].getShowClose()) {
                                    items[index].dispose();
                                }
                            }
                        }
                    });
                    new MenuItem(menuTabItem, SWT.SEPARATOR);
                    // Builds a replacement item at index 0 and moves text, control, tooltip and
                    // close button onto it. Shell and aggregation tabs go through the doCreate*Tab
                    // overloads so the new item keeps its save prompt; any other tab gets a plain
                    // CTabItem.
                    MenuItem miMoveTabToTheFront = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miMoveTabToTheFront.setText("&Move tab to the front");
                    miMoveTabToTheFront.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            CTabItem newTab;
                            if (activatedTab.getControl() instanceof IntelliShellComposite) {
                                IntelliShellComposite intelliShellComposite = (IntelliShellComposite) activatedTab.getControl();
                                Shell shell = getShell();
                                newTab = doCreateIntelliShellTab(0, intelliShellComposite, tabFolder, shell);
                            } else if (activatedTab.getControl() instanceof AggregationComposite) {
                                AggregationComposite aggregationComposite = (AggregationComposite) activatedTab.getControl();
                                Shell shell = getShell();
                                newTab = doCreateAggregationTab(0, aggregationComposite, tabFolder, shell);
                            } else {
                                newTab = new CTabItem(tabFolder, SWT.NONE, 0);
                            }
                            newTab.setShowClose(activatedTab.getShowClose());
                            newTab.setText(activatedTab.getText());
                            newTab.setControl(activatedTab.getControl());
                            newTab.setToolTipText(activatedTab.getToolTipText());
                            // The new item needs the same dispose listener as the item it
                            // replaces, because the replaced item's listener goes away with it.
                            newTab.addDisposeListener(disposeEvent -> {
                                enableToolbarForTab();
                                if (newTab.getControl() != null) {
                                    newTab.getControl().dispose();
                                }
                                if (tabFolder.getItems().length == 0) {
                                    allTabsClosed();
                                }
                            });

                            // The control is detached before the old item is disposed. The old
                            // dispose listener therefore finds no control to dispose, and the old
                            // save-prompt hook, which compares the item's control with its
                            // composite, stays silent.
                            activatedTab.setControl(null);
                            activatedTab.dispose();
                            // Selecting the new item after the old one is gone keeps the moved tab
                            // in front.
                            tabFolder.setSelection(newTab);
                        }
                    });
                    new MenuItem(menuTabItem, SWT.SEPARATOR);
                    MenuItem miRenameTab = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miRenameTab.setText("Re&name tab...");
                    miRenameTab.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            // No validator is passed, so any text is accepted, the empty string
                            // included; Cancel leaves the title unchanged.
                            InputDialog dlg = new InputDialog(getShell(), "Rename Tab", "Tab Title",
                                    activatedTab.getText(), null);
                            int res = dlg.open();
                            if (res == Window.OK) {
                                activatedTab.setText(dlg.getValue());
                            }
                        }
                    });
                    // Disposed once hidden, after any chosen item has run.
                    menuTabItem.addListener(SWT.Hide, e -> getShell().getDisplay().asyncExec(menuTabItem::dispose));
                    menuTabItem.setVisible(true);
                }
            }
        });
        // Runs before setController, so this first welcome tab receives a null controller until
        // setController passes the real one.
        showWelcomeTab();

        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
        gridData.verticalIndent = 0;
        lhs_rhs_view.setLayoutData(gridData);
        // Weights 2 and 5 give the left pane two sevenths of the width, about 29 percent.
        lhs_rhs_view.setWeights(new int[]{2, 5});
        shell.setText(MongoChef.getAppName() + " \u00b7 Sample Vendor");
        // The license status is read once here: a trial license appends a middle-dot suffix to the
        // base title set just above.
        LicenseStatus status = LicenseManager.getInstance().getLicenseStatus();
        if (status.getLicenseType().equals(LicenseStatus.LicenseTypes.TRIAL)) {
            shell.setText(String.format("%s \u00b7 TRIAL LICENSE", shell.getText()));
        } else if (status.getLicenseType().equals(LicenseStatus.LicenseTypes.NON_COMMERCIAL)) {
            shell.setText(String.format("", shell.getText(), status.getDescription()));
        }
        // Disposes the seven images in appIcons when the window closes; the null check tolerates a
        // missing entry.
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                for (Image icon : appIcons) {
                    if (icon != null) {
                        icon.dispose();
                    }
                }
            }
        });

    }



	/**
	 * Builds the expanded operations pane as the second child of the vertical sash: a title bar
	 * with Clear and Hide icon buttons above a BackgroundOperationTree. It also creates
	 * backgroundOperationController, whose update listener reads lblMinimizedBar. That label only
	 * exists after createMinimizedTaskBar, which createContents calls straight after this method,
	 * so no update may fire in between.
	 */
	private void createBackgroundOperationTree(Composite lhsContainer, SashForm parent) {
		Composite backgroundOpsContainer = new Composite(parent, SWT.BORDER);
		GridLayout gl = new GridLayout(1, false);
		gl.marginTop=0;
		gl.marginHeight=0;
		gl.marginRight=0;
		gl.marginLeft = 0;
		gl.marginWidth=0;
		gl.marginBottom=0;
		gl.verticalSpacing = 0;
		backgroundOpsContainer.setLayout(gl);

		Composite titleBar = new Composite(backgroundOpsContainer, SWT.NONE);
		titleBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Three columns: title label, Clear button, Hide button.
		GridLayout gl_titleBar = new GridLayout(3, false);
		gl_titleBar.marginRight = 0;
		gl_titleBar.marginLeft = 0;
		gl_titleBar.marginWidth=3;
		gl_titleBar.marginHeight=1;
		gl_titleBar.marginTop=1;
		gl_titleBar.marginBottom=2;
		titleBar.setLayout(gl_titleBar);

		Label lblTitleBar = new Label(titleBar, SWT.NONE);
		lblTitleBar.setText("Operations");
		lblTitleBar.setBackground(titleBar.getBackground());
		// The label takes the free horizontal space, which pushes the two icon buttons to the
		// right edge.
		lblTitleBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Label btnClear = Components.createIconButton(titleBar, titleBar.getBackground());
		btnClear.setBackground(titleBar.getBackground());
		btnClear.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png")); //$NON-NLS-1$
		btnClear.setToolTipText("Clears all finished operations"); //$NON-NLS-1$
		btnClear.setAlignment(SWT.CENTER);
		btnClear.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// A mouse-up counts as a click only while the button's data is not the string
				// "exited"; every icon button in this file uses the same check.
				if ("exited".equals(btnClear.getData())) {
					return;
				}
				backgroundOperationTree.clear();
			}

		});
		final Label btnHide = Components.createIconButton(titleBar, titleBar.getBackground());
		btnHide.setBackground(titleBar.getBackground());
		btnHide.setImage(ImageSource.getImage("/t3/utils/fc/16x16/small_arrow_down.png")); //$NON-NLS-1$
		btnHide.setToolTipText("Minimizes the operations pane"); //$NON-NLS-1$
		btnHide.setAlignment(SWT.CENTER);
		btnHide.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(btnHide.getData())) {
					return;
				}
				minimizeTaskBar();
			}

		});

		// A cancel request from the pane goes to controller.cancelTask. The field is read when the
		// cancel happens, not now, so it may still be null at this point; the lambda returns null
		// only because the callback type expects a value.
		backgroundOperationController = new BackgroundOperationController(op->{controller.cancelTask(op); return null;} ) ;
		// Keeps the minimized bar's title current. For example, three running operations produce
		// "Operations (3 in progress...)", and zero restores plain "Operations". The disposal
		// check covers updates that arrive after the window has closed.
		backgroundOperationController.addUpdateListener(()->{
			int running = backgroundOperationController.getNumberOfRunningBackgroundOperations();
			if (lblMinimizedBar.isDisposed()) {
				return;
			}
			if (running > 0) {
				lblMinimizedBar.setText(String.format("Operations (%d in progress...)", running)); //$NON-NLS-1$
			} else {
				lblMinimizedBar.setText("Operations"); //$NON-NLS-1$
			}
		});


		// The tree is built with the controller, and then the controller is given the tree; each
		// holds the other.
		backgroundOperationTree =new BackgroundOperationTree(backgroundOpsContainer, backgroundOperationController);
		backgroundOperationTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		backgroundOperationController.setBackgroundOperationTree(backgroundOperationTree);


	}

	/**
	 * Collapses the operations pane: the sash shows only the connection tree, the container's
	 * spacing becomes one sash width, and the minimized bar gets its natural height and is shown.
	 * layout(true, true) is needed because changed layout data takes effect only on a relayout.
	 */
	private void minimizeTaskBar() {
		lhsSplitView.setMaximizedControl(openConnectionsTree.getConnTree());
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		lhsContainerLayout.verticalSpacing = lhsSplitView.getSashWidth();
		GridData gd = (GridData) minimizedTaskBar.getLayoutData();
		gd.heightHint=SWT.DEFAULT;
		minimizedTaskBar.setVisible(true);
		lhsContainer.layout(true, true);
	}
	
	/**
	 * Inverse of minimizeTaskBar. The import, export and copy methods call it after selecting a
	 * new operation, so the pane is open to show it.
	 */
	private void maximizeTaskBar() {
		lhsSplitView.setMaximizedControl(null);
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		lhsContainerLayout.verticalSpacing = 0;
		GridData gd = (GridData) this.minimizedTaskBar.getLayoutData();
		// A zero height hint, together with setVisible(false), takes the bar out of sight while
		// the grid row itself remains.
		gd.heightHint=0;
		this.minimizedTaskBar.setVisible(false);
		lhsContainer.layout(true, true);
	}

	/**
	 * Builds the one-line bar shown under the tree while the pane is collapsed. It starts hidden
	 * with a zero height hint, and createContents calls minimizeTaskBar right afterwards to reveal
	 * it.
	 */
	private void createMinimizedTaskBar(Composite lhsContainer, final SashForm sashForm) {
		minimizedTaskBar = new Composite(lhsContainer, SWT.BORDER); 
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.heightHint = 0;
		minimizedTaskBar.setLayoutData(gd);
		GridLayout gl_titleBar = new GridLayout(3, false);
		gl_titleBar.marginRight = 0;
		gl_titleBar.marginLeft = 0;
		gl_titleBar.marginWidth=3;
		gl_titleBar.marginHeight=1;
		gl_titleBar.marginTop=1;
		gl_titleBar.marginBottom=0;
		gl_titleBar.verticalSpacing = 0;
		minimizedTaskBar.setLayout(gl_titleBar);
		lblMinimizedBar = new Label(minimizedTaskBar, SWT.NONE);
		lblMinimizedBar.setText("Operations");
		lblMinimizedBar.setBackground(minimizedTaskBar.getBackground());
		lblMinimizedBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Label btnClear = Components.createIconButton(minimizedTaskBar, minimizedTaskBar.getBackground());
		btnClear.setBackground(minimizedTaskBar.getBackground());
		btnClear.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png")); //$NON-NLS-1$
		btnClear.setToolTipText("Clears all finished operations"); //$NON-NLS-1$
		btnClear.setAlignment(SWT.CENTER);
		// The Clear button here is created but kept invisible, so it only fills its grid cell;
		// clearing happens from the expanded pane.
		btnClear.setVisible(false);
		final Label btnShow = Components.createIconButton(minimizedTaskBar, minimizedTaskBar.getBackground());
		btnShow.setBackground(minimizedTaskBar.getBackground());
		btnShow.setImage(ImageSource.getImage("/t3/utils/fc/16x16/small_arrow_up.png")); //$NON-NLS-1$
		btnShow.setToolTipText("Show all operations"); //$NON-NLS-1$
		btnShow.setAlignment(SWT.CENTER);
		btnShow.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(btnShow.getData())) {
					return;
				}
				// Same steps as maximizeTaskBar, applied through the sashForm parameter, which is
				// the same lhsSplitView.
				sashForm.setMaximizedControl(null);
				GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
				lhsContainerLayout.verticalSpacing = 0;
				GridData gd = (GridData) minimizedTaskBar.getLayoutData();
				gd.heightHint = 0;
				minimizedTaskBar.setVisible(false);
				lhsContainer.layout(true, true);
			}

		});
		
		minimizedTaskBar.setVisible(false);

	}


	/**
	 * Chooses a menu profile from the selected tab's control type, tested in this order. The order
	 * matters because TaskMonitorTab is a StatsTab (showCurrentOps assigns it to one), so the task
	 * monitor test must come before the general stats test. UserTab and RolesTab share one
	 * profile. With no recognized tab, for example the welcome tab or an empty folder, everything
	 * tab-related is disabled.
	 */
	private void enableToolbarForTab() {
		if (this.getSelectedCollectionTab() != null ) {
			this.enableToolbarCollectionView();
		} else if (this.getSelectedGridFSViewTab() != null ) {
			this.enableToolbarGridFSView();
		}  else if (this.getSelectedTaskMonitorTab() != null ) {
			this.enableToolbarTaskMonitor();
		}  else if (this.getSelectedStatsTab() != null ) {
			this.enableToolbarStatsView();
		} else if (this.getSelectedAggregationTab() != null ) {
			this.enableToolbarAggregationView();
		} else if (this.getSelectedIntelliShellTab() != null ) {
			this.enableToolbarIntelliShellView();
		} else if (this.getSelectedIndexTab() != null ) {
			this.enableToolbarIndexTab();
		} else if (this.getSelectedUserTab() != null ) {
			this.enableToolbarUserRoleTab();
		} else if (this.getSelectedRolesTab() != null ) {
			this.enableToolbarUserRoleTab();
		} else {
			enableFileMenu(false);
			enableAggregationScreen(false);
			enableIntelliShell(false);
			enableScriptFileItems(false);
			enableDatabaseMenu(false);
			enableCollectionMenu(false, false);
			enableIndexMenu(false);
			enableGridFSMenu(false);

			// The isDisposed guards matter because this method also runs from tab dispose
			// listeners, which can fire while the window's widgets are being torn down.
			if(!mnRefreshView.isDisposed()) mnRefreshView.setEnabled(false);
			if(!mnNextTab.isDisposed()) mnNextTab.setEnabled(false);
			if(!mnPrevTab.isDisposed()) mnPrevTab.setEnabled(false);
			if(!mnCloseTab.isDisposed()) mnCloseTab.setEnabled(false);
			
			if(!mnTreeView.isDisposed()) mnTreeView.setEnabled(false);
			if(!mnTableView.isDisposed()) mnTableView.setEnabled(false);
			if(!mnJsonView.isDisposed()) mnJsonView.setEnabled(false);
			// Import and export now fall back to the connection-tree selection.
			isImExportFromTab=false;
		}
	}



	/**
	 * Enables every item of the menu except those passed in exempted, compared by identity. The
	 * menuShown handlers call it first so items disabled on an earlier opening start enabled
	 * again, and only the checks that follow decide what is disabled. Items driven by the enable*
	 * methods are passed as exemptions so their state is left alone.
	 */
	private void activateAll(final Menu menu, Object... exempted) {
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			boolean doit = true;
			for (int j = 0; j < exempted.length; j++) {
				if (items[i] == exempted[j]) {
					doit = false;
					break;
				}
			}
			if (doit) {
				items[i].setEnabled(true);
			}
		}
	}

	/**
	 * Clears the accelerators of all items except the exempted ones. Menus bind context keys such
	 * as Delete, Ctrl+C or Enter in menuShown and clear them here in menuHidden, so while the menu
	 * is closed those keys are not captured by it. The exempted items keep accelerators that were
	 * set once at creation.
	 */
	private void resetAllAccelerators(final Menu menu, Object... exempted) {
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			boolean doit = true;
			for (int j = 0; j < exempted.length; j++) {
				if (items[i] == exempted[j]) {
					doit = false;
					break;
				}
			}
			if (doit) {
				items[i].setAccelerator(0);
			}
		}
	}




	/**
	 * Builds File. Its items keep the accelerators set at creation, because this menu has no
	 * listener that clears them. On macOS, About and Preferences are hooked into the application
	 * menu and no Exit item is added.
	 */
	private void createFileMenu(Menu menuBar, boolean isMacOSX) {
		MenuItem mnFile = new MenuItem(menuBar, SWT.CASCADE);
		mnFile.setText("&File");

		Menu fileSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnFile.setMenu(fileSubMenu);

		mnFileConnect = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileConnect.setText("Co&nnect...");
		mnFileConnect.setAccelerator(SWT.MOD1 + 'N', true);
		mnFileConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.connect();
			}
		});

		mnFileQuickConnect= new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileQuickConnect.setText("Quic&k Connect...");
		mnFileQuickConnect.setAccelerator(SWT.MOD1+SWT.SHIFT+ 'N', true);
		mnFileQuickConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.quickConnect();
			}
		});
		
		
		new MenuItem(fileSubMenu, SWT.SEPARATOR);
		// Enabled only through enableFileMenu; the handler adds a database to whichever connection
		// the tree selection belongs to.
		mnFileAddDatabase=  new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileAddDatabase.setText("&Add Database...");
		mnFileAddDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addDatabase();
			}
		});
		
		new MenuItem(fileSubMenu, SWT.SEPARATOR);
		mnFileOpenAggregation= new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileOpenAggregation.setText("Open &Aggregation Screen");
		mnFileOpenAggregation.setImage(ImageSource.getImage("/t3/utils/fc/16x16/aggregation.png")); //$NON-NLS-1$
		mnFileOpenAggregation.setAccelerator(SWT.F4, true);
		mnFileOpenAggregation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openAggregationScreen();
			}
		});

		mnFileOpenIntelliShell = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileOpenIntelliShell.setText("Open Inte&lliShell"); //$NON-NLS-1$
		mnFileOpenIntelliShell.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png")); //$NON-NLS-1$
		mnFileOpenIntelliShell.setAccelerator(SWT.MOD1+'L', true);
		mnFileOpenIntelliShell.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openIntelliShell();
			}
		});
		mnFileOpenScript = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileOpenScript.setText("&Open Script");
		mnFileOpenScript.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png")); //$NON-NLS-1$
		mnFileOpenScript.setAccelerator(SWT.MOD1+'O', true);
		mnFileOpenScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openScript();
			}
		});

		mnFileSaveScript = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileSaveScript.setText("&Save Script");
		mnFileSaveScript.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png")); //$NON-NLS-1$
		mnFileSaveScript.setAccelerator(SWT.MOD1+'S', true);
		mnFileSaveScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveScript();
			}
		});

		mnFileSaveScriptAs = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileSaveScriptAs.setText("Save Script &As...");
		mnFileSaveScriptAs.setImageBlank();
		mnFileSaveScriptAs.setAccelerator(SWT.MOD1+SWT.SHIFT+'S', true);
		mnFileSaveScriptAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveScriptAs();
			}
		});


		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		// Plain MenuItems, toggled by enableFileMenu together with Add Database; the tab they open
		// reads from the admin database.
		mnFileShowServerStatus = new MenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerStatus.setText("Server Stat&us"); //$NON-NLS-1$
		mnFileShowServerStatus.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerStatus();
			}
		});

		mnFileShowServerBuildInfo = new MenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerBuildInfo.setText("Server &Build Info"); //$NON-NLS-1$
		mnFileShowServerBuildInfo.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerBuildInfo();
			}
		});
		
		
		
		if (isMacOSX) {
			CocoaUIEnhancer enhancer = new CocoaUIEnhancer("MongoChef"+ (Edition.isEnterprise() ? " Enterprise" : "")); //$NON-NLS-1$
			IAction aboutAction = new Action() {
				public void run() { showAboutDlg(); };
			};
			IAction prefAction = new Action() {
				public void run() { 
					// Registered licenses get the commercial preferences mode; every other license
					// type, trial included, gets the non-commercial one. The Edit menu and
					// openIntelliShell repeat this rule.
					PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
					if (LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED)) {
						propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
					} 


					PropertiesDialog dlg = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM, propertiesMode);
					int res = dlg.open();
					// Only a confirmed dialog that changed date settings resets the time zone and
					// refreshes the collection tabs.
					if (res == Window.OK && dlg.isDateChanged() ) {				
						controller.resetTimezone();
						refreshAllCollectionTabs();// needed to get the dates formated with the update timezone
					}				


				}
			};
			// The application menu hook needs a close listener; this one does nothing.
			Listener closeListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					// nothing to do when the application menu closes
				}
			};
			enhancer.hookApplicationMenu(shell.getDisplay(), closeListener, aboutAction, prefAction);
		} else {
			new MenuItem(fileSubMenu, SWT.SEPARATOR);
			AccMenuItem mnQuit = new AccMenuItem(fileSubMenu, SWT.PUSH);
			mnQuit.setText("E&xit");
			mnQuit.setAccelerator(SWT.MOD1 + 'Q', true);
			mnQuit.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Disposing the shell closes the window and, through the dispose listener in
					// createContents, frees the window icons.
					shell.dispose();
				}
			});
		}
	}

	/**
	 * Sends the action to the selected tab when it is a shell or aggregation tab; with any other
	 * tab, or none, it does nothing. saveScript and saveScriptAs below dispatch the same way.
	 */
	public void openScript() {
		if (this.tabFolder.getSelection()!=null ) {
			if( this.tabFolder.getSelection().getControl() instanceof IntelliShellComposite) {
				((IntelliShellComposite)this.tabFolder.getSelection().getControl()).openScript();
			} else if( this.tabFolder.getSelection().getControl() instanceof AggregationComposite) {
				((AggregationComposite)this.tabFolder.getSelection().getControl()).openScript();
			} 
		}
	}

	public void saveScript() {
		if (this.tabFolder.getSelection()!=null ) {
			if( this.tabFolder.getSelection().getControl() instanceof IntelliShellComposite) {
				((IntelliShellComposite)this.tabFolder.getSelection().getControl()).saveScript();
			} else if( this.tabFolder.getSelection().getControl() instanceof AggregationComposite) {
				((AggregationComposite)this.tabFolder.getSelection().getControl()).saveScript();
			} 
		}
	}

	public void saveScriptAs() {
		if (this.tabFolder.getSelection()!=null ) {
			if( this.tabFolder.getSelection().getControl() instanceof IntelliShellComposite) {
				((IntelliShellComposite)this.tabFolder.getSelection().getControl()).saveScriptAs();
			} else if( this.tabFolder.getSelection().getControl() instanceof AggregationComposite) {
				((AggregationComposite)this.tabFolder.getSelection().getControl()).saveScriptAs();
			} 
		}
	}
	
	

	
	
	/**
	 * The guard checks only the first item, so all three items are treated as disposed together;
	 * the early return also covers calls from dispose listeners during shutdown.
	 */
	public void enableFileMenu(boolean enabled) {
		if(this.shell.isDisposed()) return;
		if(this.mnFileAddDatabase.isDisposed()) return;
		this.mnFileAddDatabase.setEnabled(enabled);
		this.mnFileShowServerStatus.setEnabled(enabled);
		this.mnFileShowServerBuildInfo.setEnabled(enabled);
	}
	
	/**
	 * Menu item and toolbar button are kept in step; if either is disposed, neither is changed.
	 */
	public void enableAggregationScreen(boolean enabled) {
		if(this.shell.isDisposed()) return;
		if(this.mnFileOpenAggregation.isDisposed()) return;
		if(this.tbitAggregation.isDisposed()) return;
		this.mnFileOpenAggregation.setEnabled(enabled);
		this.tbitAggregation.setEnabled(enabled);
	}
	public void enableIntelliShell(boolean enabled) {
		if(this.shell.isDisposed()) return;
		if(this.mnFileOpenIntelliShell.isDisposed()) return;
		if(this.tbitIntelliShell.isDisposed()) return;
		this.mnFileOpenIntelliShell.setEnabled(enabled);
		this.tbitIntelliShell.setEnabled(enabled);
	}
	/**
	 * The three script items are enabled only by the aggregation and IntelliShell profiles, the
	 * two tab kinds openScript and the save methods can serve.
	 */
	public void enableScriptFileItems(boolean enabled) {
		if(this.shell.isDisposed()) return;
		if(this.mnFileOpenScript.isDisposed()) return;
		if(this.mnFileSaveScript.isDisposed()) return;
		if(this.mnFileSaveScriptAs.isDisposed()) return;
		this.mnFileOpenScript.setEnabled(enabled);
		this.mnFileSaveScript.setEnabled(enabled);
		this.mnFileSaveScriptAs.setEnabled(enabled);
	}


    /**
     * The View menu exempts these three from activateAll, so this method and the default branch of
     * enableToolbarForTab are what switch them on and off.
     */
    public void enableDocsViews(boolean enabled) {
        if(!mnTreeView.isDisposed()) mnTreeView.setEnabled(enabled);
        if(!mnTableView.isDisposed()) mnTableView.setEnabled(enabled);
        if(!mnJsonView.isDisposed()) mnJsonView.setEnabled(enabled);
    }





    /**
     * Builds Edit. Its handlers send each action to the selected collection, GridFS or stats tab,
     * tested in that order. Labels, enabled state and accelerators are worked out each time the
     * menu opens, and the accelerators are cleared again when it closes, so Ctrl+C and Ctrl+V
     * reach the focused widget the rest of the time.
     */
    private void createEditMenu(Menu menuBar) {

        MenuItem mnEdit = new MenuItem(menuBar, SWT.CASCADE);
        mnEdit.setText("&Edit");

        Menu editSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnEdit.setMenu(editSubMenu);

        // True selects value copying; Copy Field passes false to the same tab method.
        MenuItem mnEditCopyValue = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditCopyValue.setText("&Copy Value");
        mnEditCopyValue.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                GridFsViewTab gTab = getSelectedGridFSViewTab();
                StatsTab sTab = getSelectedStatsTab();
                if(cTab!=null) {
                    cTab.copySelectionToClipboard(true);
                } else if(gTab!=null) {
                    gTab.copyValues();
                } else if(sTab!=null) {
                    sTab.copySelectionToClipboard(true);
                }
            }
        });

        MenuItem mnEditCopyField = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditCopyField.setText("&Copy Field");
        mnEditCopyField.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                if(cTab!=null) {
                    cTab.copySelectionToClipboard(false);
                } else if(sTab!=null) {
                    sTab.copySelectionToClipboard(false);
                }
            }
        });

        MenuItem mnEditCopyDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditCopyDoc.setText("&Copy Document");
        mnEditCopyDoc.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                if (cTab != null) {
                    cTab.copyDocumentsToClipboard();
                } else if (sTab!=null) {
                    sTab.copyDocumentsToClipboard();
                }
            }
        });

        // Only collection tabs accept pasted documents; with any other tab selected the click does
        // nothing.
        MenuItem mnEditPasteDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditPasteDoc.setText("&Paste Document(s)");
        mnEditPasteDoc.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.paste();
                }
            }
        });


        editSubMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                // Re-enables every item before the checks below decide which ones to disable
                // again.
                activateAll(editSubMenu);
                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                DocsView.MenuItemStates cStates = null;
                if(cTab!=null) {
                    cStates = cTab.determineMenuOptions();
                    cStates.mnCollectionFind=true;
                } else if(sTab!=null) {
                    cStates = sTab.determineMenuOptions();
                    cStates.mnCollectionFind=false;
                }
                GridFsViewTab gTab = getSelectedGridFSViewTab();

                mnEditCopyValue.setAccelerator(SWT.MOD1 + 'C');
                // Copy Value rules: without a collection or stats tab it reads "Copy" for a GridFS
                // tab and is disabled otherwise; a collection tab in JSON view gives plain "Copy";
                // a single value gives "Copy Value"; several items give "Copy Selected Items";
                // anything else disables it. Past the first branch one of cTab and sTab is set, so
                // cStates is not null.
                if(cTab==null && sTab==null) {
                    if(gTab!=null) {
                        mnEditCopyValue.setText("&Copy");
                    } else {
                        mnEditCopyValue.setEnabled(false);
                    }
                }
                else if(cTab!=null && cTab.isJsonViewActive()) {
                    mnEditCopyValue.setText("&Copy");
                }
                else if(cStates.mnCollectionCopyValue) {
                    mnEditCopyValue.setText("&Copy Value");
                } else if(cStates.mnCollectionCopyMultiple) {
                    mnEditCopyValue.setText("&Copy Selected Items");
                } else {
                    mnEditCopyValue.setEnabled(false);
                }
                // Copy Field is disabled in JSON view and for multiple selections, and enabled
                // only when a single value is selected.
                mnEditCopyField.setAccelerator(SWT.MOD1+SWT.ALT+'C');
                if(cTab==null && sTab==null) { mnEditCopyField.setEnabled(false); }
                else if(cTab!=null && cTab.isJsonViewActive()) {
                    mnEditCopyField.setText("&Copy Field"); mnEditCopyField.setEnabled(false);
                } else if(cStates.mnCollectionCopyValue) {
                    mnEditCopyField.setText("&Copy Field");
                } else { mnEditCopyField.setEnabled(false); }

                // Copy Document uses the same single or multiple distinction; the multiple case
                // changes only the label.
                mnEditCopyDoc.setAccelerator(SWT.SHIFT+SWT.MOD1+'C');
                if(cTab==null && sTab==null) { mnEditCopyDoc.setEnabled(false); }
                else if(cStates.mnCollectionCopyValue) mnEditCopyDoc.setText("&Copy Document");
                else if(cStates.mnCollectionCopyMultiple) mnEditCopyDoc.setText("&Copy Selected Documents");
                else mnEditCopyDoc.setEnabled(false);

                mnEditPasteDoc.setAccelerator(SWT.MOD1+'V');
                // Paste is enabled for any collection tab whatever the clipboard holds; the tab's
                // paste method has to handle unusable content.
                mnEditPasteDoc.setEnabled(cTab!=null);
            }

            @Override
            public void menuHidden(MenuEvent e) {
                // No exemptions, so all four Edit accelerators go away when the menu closes.
                resetAllAccelerators(editSubMenu);
            }
        });

        // On macOS, Preferences comes from the application menu that createFileMenu hooks, so Edit
        // has no Preferences item there.
        if(!OperatingSystem.isMac()) {
            new MenuItem(editSubMenu, SWT.SEPARATOR);
            MenuItem mnProperties = new MenuItem(editSubMenu, SWT.PUSH);
            mnProperties.setText("Pr&eferences...");

            mnProperties.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
                    if (LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED)) {
                        propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
                    }
                    PropertiesDialog dlg = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM, propertiesMode);
                    int res = dlg.open();
                    if (res == Window.OK && dlg.isDateChanged()) {
                        //Date settings changed: reset the time zone and refresh the shown values.
                        controller.resetTimezone();
                        refreshAllCollectionTabs();
                    }
                }
            });
        }
    }


    /**
     * With isImExportFromTab set and a collection tab selected, the tab exports its own documents,
     * and the operations pane opens only when exportDocuments returns true. In every other case,
     * including the flag being set while another kind of tab is selected, the connection tree
     * exports its current selection.
     */
    private void _export() {
        if(isImExportFromTab) {
            CTabItem tabItem = tabFolder.getSelection();
            if(tabItem!=null && tabItem.getControl() instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) tabItem.getControl();
                if(tab.exportDocuments()) {
                    maximizeTaskBar();
                }
                return;
            }
        }
        openConnectionsTree.export();
    }

    /**
     * Same routing as _export: a selected collection tab imports into its own collection and
     * receives the operation's callbacks; otherwise the connection tree runs the import.
     */
    private void _import() {
        if(isImExportFromTab) {
            CTabItem tabItem = tabFolder.getSelection();
            if(tabItem!=null && tabItem.getControl() instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) tabItem.getControl();
                importIntoCollection(tab.getConnection(), tab.getDatabase(), tab.getCollection(), tab);
                return;
            }
        }
        openConnectionsTree.doImport();
    }



    /**
     * Builds Database. Every item except Drop follows mnDatabaseAddCollection's state, set by
     * enableDatabaseMenu; Drop follows the tree's actionable databases and focus.
     */
    private void createDatabaseMenu(Menu menuBar) {

        MenuItem mnDatabase = new MenuItem(menuBar, SWT.CASCADE);
        mnDatabase.setText("&Database");

        Menu databaseSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnDatabase.setMenu(databaseSubMenu);

        // Items that only menuShown needs are final locals rather than fields.
        final AccMenuItem mnDatabaseCopy = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseCopy.setText("&Copy Collections");
        mnDatabaseCopy.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.copyDatabaseCollections();
            }
        });

        final AccMenuItem mnDatabasePasteCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabasePasteCollection.setText("&Paste Collection");
        mnDatabasePasteCollection.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.paste();
            }
        });

        final AccMenuItem mnDatabaseExport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseExport.setText("&Export Collections...");
        mnDatabaseExport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.exportDatabaseCollections();
            }
        });

        final AccMenuItem mnDatabaseImport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseImport.setText("&Import Collections...");
        mnDatabaseImport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.doImport();
            }
        });

        new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        mnDatabaseAddCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseAddCollection.setText("Add C&ollection...");
        mnDatabaseAddCollection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addCollection();
            }
        });

        final AccMenuItem mnDatabaseAddGridFSBucket = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseAddGridFSBucket.setText("Add GridFS &Bucket...");
        mnDatabaseAddGridFSBucket.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                addGridFSBucket();
            }
        });

        new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        // Users and Roles open the same tabs as the toolbar buttons; both need a database node as
        // the first selected tree item.
        final AccMenuItem mnDatabaseUsers = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseUsers.setText("Manage &Users");

        mnDatabaseUsers.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openUsersTab();
            }
        });

        final AccMenuItem mnDatabaseRoles = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseRoles.setText("Manage &Roles");

        mnDatabaseRoles.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openRolesTab();
            }
        });



        new MenuItem(databaseSubMenu, SWT.SEPARATOR);
        final AccMenuItem mnDatabaseStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseStats.setText("Database &Statistics");
        mnDatabaseStats.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showDatabaseStats();
            }
        });

        final AccMenuItem mnDatabaseAllCollStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseAllCollStats.setText("Collection S&tatistics");
        mnDatabaseAllCollStats.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showAllCollectionStats();
            }
        });



        new MenuItem(databaseSubMenu, SWT.SEPARATOR);
        // A plain MenuItem, yet it follows the same master switch as the other items when the menu
        // opens.
        MenuItem mnDatabaseTaskMonitor = new MenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseTaskMonitor.setText("Task &Monitor");
        mnDatabaseTaskMonitor.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showCurrentOps();
            }
        });

        new MenuItem(databaseSubMenu, SWT.SEPARATOR);


        final AccMenuItem mnDatabaseDrop = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseDrop.setText("&Drop Database");
        mnDatabaseDrop.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dropSelectedDatabases();
            }
        });

        // Copy, Paste and Drop get Ctrl+C, Ctrl+V and Delete only while the menu is open;
        // menuHidden clears exactly these three. Paste also needs a collection or database
        // previously copied in the tree.
        databaseSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                mnDatabaseCopy.setAccelerator(SWT.MOD1+'C');
                mnDatabaseCopy.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseExport.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseImport.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabasePasteCollection.setAccelerator(SWT.MOD1+'V');
                mnDatabasePasteCollection.setEnabled(mnDatabaseAddCollection.isEnabled() &&
                        (openConnectionsTree.hasCopySourceCollection() || openConnectionsTree.hasCopySourceDatabase()));
                mnDatabaseAddGridFSBucket.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseUsers.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseRoles.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseStats.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseAllCollStats.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseTaskMonitor.setEnabled(mnDatabaseAddCollection.isEnabled());
                List<DatabaseNode> selectedDBs = openConnectionsTree.getActionableDatabases();
                // Label follows the count: two selected databases give "Drop Databases", one or
                // none give "Drop Database".
                if(selectedDBs.size()>1) {
                    mnDatabaseDrop.setText("&Drop Databases");
                } else {
                    mnDatabaseDrop.setText("&Drop Database");
                }
                mnDatabaseDrop.setAccelerator(SWT.DEL);
                // Drop also needs the tree to have keyboard focus, so a database still selected in
                // the tree does not enable it while a tab has focus.
                mnDatabaseDrop.setEnabled(selectedDBs.size()>0 && openConnectionsTree.hasFocus());
            }
            @Override
            public void menuHidden(MenuEvent e) {
                mnDatabaseCopy.setAccelerator(0);
                mnDatabasePasteCollection.setAccelerator(0);
                mnDatabaseDrop.setAccelerator(0);
            }
        });
    }

    //enables or disables the database menu and the database toolbar items
    public void enableDatabaseMenu(boolean enabled) {
        // Later lines touch only mnDatabaseAddCollection and the toolbar buttons, so these three
        // guards stand in for all of them.
        if(shell.isDisposed()) return;

        if(mnDatabaseAddCollection.isDisposed()) return;

        if(tbitUsers.isDisposed()) return;

        mnDatabaseAddCollection.setEnabled(enabled);

        tbitUsers.setEnabled(enabled);
        tbitRoles.setEnabled(enabled);

        // Toolbar export and import need exactly one actionable database. Without a tree the list
        // is empty, so both turn off. For example, two selected databases give size 2 and leave
        // both disabled even when enabled is true.
        List<DatabaseNode> selectedDBs;
        if(openConnectionsTree==null) selectedDBs = new ArrayList<>();
        else selectedDBs = openConnectionsTree.getActionableDatabases();
        tbitExport.setEnabled(enabled && selectedDBs.size()==1);
        tbitImport.setEnabled(enabled && selectedDBs.size()==1);
    }

    /**
     * Builds Collection. Open and Add Document are the two switches set by enableCollectionMenu;
     * menuShown derives the rest from them and from the tree's actionable collections.
     */
    private void createCollectionMenu(Menu menuBar) {
        MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
        mnCollection.setText("Co&llection");

        final Menu collectionSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnCollection.setMenu(collectionSubMenu);

        mnCollectionOpen = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionOpen.setText("&Open Collection View");
        mnCollectionOpen.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.openCollection();
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        // Set with the permanent form of setAccelerator and exempted from menuHidden's reset, so
        // Ctrl+D stays bound whenever the item is enabled.
        mnCollectionAddDoc = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionAddDoc.setText("Add &Document...");
        mnCollectionAddDoc.setAccelerator(SWT.MOD1 + 'D', true);
        mnCollectionAddDoc.setEnabled(false);
        mnCollectionAddDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.addDocument();
                }
            }
        });

        // The update and remove dialogs act on the selected collection tab; false is passed to
        // both tab methods.
        final MenuItem miUpdateDialog = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        miUpdateDialog.setText("Update Dialog...");
        miUpdateDialog.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.showUpdateDialog(false);
                }
            }
        });
        final MenuItem miRemove = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        miRemove.setText("Remove Dialog...");
        miRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.showRemoveDialog(false);
                }
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        // Ctrl+F stays bound like Add Document's key; the click runs the tab's find.
        mnCollectionQueryBuilder = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionQueryBuilder.setText("&Query Builder...");
        mnCollectionQueryBuilder.setAccelerator(SWT.MOD1 + 'F', true);
        mnCollectionQueryBuilder.setEnabled(false);
        mnCollectionQueryBuilder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.find();
                }
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        // Export and Import go through the same tab-or-tree routing as the toolbar buttons.
        final AccMenuItem mnCollectionExport = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionExport.setText("E&xport...");
        mnCollectionExport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                AppWindow.this._export();
            }
        });

        final AccMenuItem mnCollectionImport = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionImport.setText("&Import...");
        mnCollectionImport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                _import();
            }
        });

        final AccMenuItem mnCollectionCopy = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionCopy.setText("Cop&y Collection");
        mnCollectionCopy.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.copyCollections();
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnCollectionAddIndex = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionAddIndex.setText("Add &Index...");
        mnCollectionAddIndex.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openIndexTab();
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnCollectionStats = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionStats.setText("S&how Statistics");
        mnCollectionStats.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showCollectionStats();
            }
        });
        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnCollectionRename = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionRename.setText("Rena&me Collection...");
        mnCollectionRename.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                renameSelectedCollection();
            }
        });

        final AccMenuItem mnCollectionClear = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionClear.setText("C&lear Collection");
        mnCollectionClear.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearSelectedCollections();
            }
        });
        final AccMenuItem mnCollectionDrop = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionDrop.setText("D&rop Collection");
        mnCollectionDrop.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dropSelectedCollections();
            }
        });

        // Derives the remaining items from the two switches each time the menu opens; this menu
        // does not call activateAll, because every item's state is set explicitly below.
        collectionSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                mnCollectionAddIndex.setEnabled(mnCollectionOpen.isEnabled());
                mnCollectionStats.setEnabled(mnCollectionOpen.isEnabled());
                mnCollectionRename.setEnabled(mnCollectionOpen.isEnabled());

                miUpdateDialog.setAccelerator(SWT.MOD1 + 'U');
                miUpdateDialog.setEnabled(mnCollectionAddDoc.isEnabled());

                miRemove.setAccelerator(SWT.F8);
                miRemove.setEnabled(mnCollectionAddDoc.isEnabled());

                // first holds the actionable collections; second says whether that selection can
                // be exported.
                Tuple<List<CollectionNode>, Boolean> /*selectedCollections, isExportable*/ selectedColls = openConnectionsTree.getActionableCollections();
                boolean isExportable = selectedColls.second;

                // Labels follow the count, for example three collections give "Drop Collections"
                // and "Clear Collections".
                if (selectedColls.first.size() > 1) {
                    mnCollectionDrop.setText("D&rop Collections");
                    mnCollectionClear.setText("C&lear Collections");
                } else {
                    mnCollectionDrop.setText("D&rop Collection");
                    mnCollectionClear.setText("C&lear Collection");
                }
                // Clear needs at least one actionable collection and tree focus; Drop checks only
                // tree focus.
                mnCollectionClear.setEnabled(selectedColls.first.size() > 0 && openConnectionsTree.hasFocus());
                mnCollectionDrop.setEnabled(openConnectionsTree.hasFocus());
                mnCollectionDrop.setAccelerator(SWT.DEL);

                // Copy Collection needs an exportable tree selection while no collection tab has
                // the document switch on; Export accepts either; Import accepts a collection tab
                // or the management switch. For example, with a collection tab selected, Add
                // Document is on, so Copy is off and Export and Import are on.
                mnCollectionCopy.setEnabled(isExportable && !mnCollectionAddDoc.isEnabled());
                mnCollectionCopy.setAccelerator(SWT.MOD1 + 'C');
                mnCollectionExport.setEnabled(mnCollectionAddDoc.isEnabled() || isExportable);
                mnCollectionImport.setEnabled(mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled());
            }
            
            @Override
            public void menuHidden(MenuEvent e) {
                // Add Document and Query Builder keep their permanent Ctrl+D and Ctrl+F; the other
                // items lose their keys.
                resetAllAccelerators(collectionSubMenu, mnCollectionAddDoc, mnCollectionQueryBuilder);
            }
        });
    }

    /**
     * Sets the two switches and recomputes toolbar Import and Export using the Collection menu's
     * rules. Every enableToolbar* profile calls this after enableDatabaseMenu, so these values
     * replace the single-database rule. When the tree does not exist yet it returns before
     * changing anything, switches included.
     */
    public void enableCollectionMenu(boolean enableManagementLevel,
            boolean enableDocumentLevel) {
        if (shell.isDisposed()) return;
        if (mnCollectionOpen.isDisposed()) return;
        if (tbitExport.isDisposed()) return;
        if (tbitImport.isDisposed()) return;
        if (openConnectionsTree == null) return;
        this.mnCollectionOpen.setEnabled(enableManagementLevel);
        this.mnCollectionAddDoc.setEnabled(enableDocumentLevel);
        this.mnCollectionQueryBuilder.setEnabled(enableDocumentLevel);
        Tuple<List<CollectionNode>,Boolean> selectedColls = openConnectionsTree.getActionableCollections();
        boolean isExportable = selectedColls.second;
        // Reads the switch straight back after setting it; the toolbar follows the same rule as
        // the menu's Export item.
        this.tbitExport.setEnabled(mnCollectionAddDoc.isEnabled() || isExportable);
        this.tbitImport.setEnabled(mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled());
    }


    /**
     * Builds Index. enableIndexMenu sets Modify; the other two items are derived when the menu
     * opens.
     */
    private void createIndexMenu(Menu menuBar) {
        MenuItem mnIndex = new MenuItem(menuBar, SWT.CASCADE);
        mnIndex.setText("Inde&x");

        final Menu indexSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnIndex.setMenu(indexSubMenu);

        mnIndexModify = new AccMenuItem(indexSubMenu, SWT.PUSH);
        mnIndexModify.setText("&Modify Index...");
        mnIndexModify.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openIndexTab();
            }
        });

        final AccMenuItem mnIndexProperties = new AccMenuItem(indexSubMenu, SWT.PUSH);
        mnIndexProperties.setText("&Show Properties");
        mnIndexProperties.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showIndexProperties();
            }
        });

        final AccMenuItem mnIndexDrop = new AccMenuItem(indexSubMenu, SWT.PUSH);
        mnIndexDrop.setText("&Drop Index");
        mnIndexDrop.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dropSelectedIndices();
            }
        });

        indexSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // Show Properties follows Modify, which only the index profile enables.
                mnIndexProperties.setEnabled(mnIndexModify.getEnabled());
                List<IndexNode> selectedIndexes = openConnectionsTree.getActionableIndexes().first;
                // Drop needs tree focus, at least one actionable index and no _id index in the
                // selection; dropSelectedIndices checks the same size and _id rules again.
                mnIndexDrop.setEnabled(
                    openConnectionsTree.hasFocus() &&
                    selectedIndexes.size() > 0 &&
                    !OpenConnectionsTree.containsIdIndex(selectedIndexes));
                mnIndexDrop.setAccelerator(SWT.DEL);
                if (selectedIndexes.size() > 1) {
                    mnIndexDrop.setText("&Drop Indices");
                } else {
                    mnIndexDrop.setText("&Drop Index");
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {
                // Only Drop has a context accelerator in this menu, so only it is cleared.
                mnIndexDrop.setAccelerator(0);
            }
        });
    }

    public void enableIndexMenu(boolean enabled) {
        if (shell.isDisposed()) return;
        if (mnIndexModify.isDisposed()) return;
        this.mnIndexModify.setEnabled(enabled);
    }

    /**
     * Builds Document, whose items act on the selected collection tab. Several handlers ask
     * determineMenuOptions again at click time, because one item does different things depending
     * on the selection; Edit Value, for example, edits an existing value or adds a new one.
     */
    private void createDocumentMenu(Menu menuBar) {
        MenuItem mnDocument = new MenuItem(menuBar, SWT.CASCADE);
        mnDocument.setText("Docu&ment");

        final Menu documentSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnDocument.setMenu(documentSubMenu);

        final MenuItem mnEditValue = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditValue.setText("&Edit Value / Type...");
        mnEditValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    // Decided at click time, so an accelerator press acts on the selection as it
                    // stands now, not as it was when the menu last opened.
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    if (states.mnCollectionEditValue) {
                        cTab.editValue();
                    } else if (states.mnCollectionAddNewValue) {
                        cTab.addNewValue();
                    }
                }
            }
        });

        final MenuItem mnRemoveKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRemoveKey.setText("Re&move Field");
        mnRemoveKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    // Remove Field serves both fields and array elements through the same tab
                    // method.
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    if (states.mnCollectionRemoveField ||
                            states.mnCollectionRemoveElement) {
                        cTab.removeField();
                    }
                }
            }
        });

        final MenuItem mnRenameKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRenameKey.setText("Re&name Field...");
        mnRenameKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.renameKey();
                }
            }
        });

        final MenuItem mnAddKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnAddKey.setText("&Add Field/Value...");
        mnAddKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    // Add Field picks among key, array element and table column, in that order.
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    if (states.mnCollectionAddKey) {
                        cTab.addKey();
                    } else if (states.mnCollectionAddElement) {
                        cTab.addElement();
                    } else if (states.mnCollectionAddColumn) {
                        cTab.addTableColumn();
                    }
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnEditJSON = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditJSON.setText("Edit &JSON...");
        mnEditJSON.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.editDocumentJson();
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnDelDoc = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnDelDoc.setText("&Remove Document");
        mnDelDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    // A single document is deleted; a multiple selection is removed item by item.
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    if (states.mnCollectionDeleteDoc) {
                        cTab.deleteDocument();
                    } else if (states.mnCollectionRemoveMultiple) {
                        cTab.removeMultipleItems();
                    }
                }
            }
        });

        documentSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // Re-enables all items first; the branches below then disable each item its state
                // does not allow.
                activateAll(documentSubMenu);

                CollectionTab cTab = getSelectedCollectionTab();
                // Without a collection tab a fresh MenuItemStates and allowUpdates false are used,
                // so every item here ends disabled: each branch either disables its item or
                // enables it only through allowUpdates.
                DocsView.MenuItemStates cStates = new DocsView.MenuItemStates();
                boolean allowUpdates = false;
                if (cTab != null) {
                    cStates = cTab.determineMenuOptions();
                    allowUpdates = cTab.isAllowUpdates();
                }

                // Delete is never held by two items at once. With a document selected,
                // Shift+Delete deletes it and Delete removes a field. With several items selected,
                // Delete goes to "Remove Selected Items", and Remove Field keeps no key because
                // menuHidden cleared it last time.
                if (cStates.mnCollectionDeleteDoc) {
                    mnDelDoc.setText("De&lete Document");
                    mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                    mnDelDoc.setEnabled(allowUpdates);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                } else if (cStates.mnCollectionRemoveMultiple) {
                    mnDelDoc.setText("Remove Se&lected Items");
                    mnDelDoc.setAccelerator(SWT.DEL);
                    mnDelDoc.setEnabled(allowUpdates);
                } else {
                    mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                    mnDelDoc.setEnabled(false);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                }
                // Edit JSON needs both the selection state and an updatable tab.
                mnEditJSON.setEnabled(cStates.mnCollectionEditJSON && allowUpdates);
                mnEditJSON.setAccelerator(SWT.MOD1 + 'J');

                // Add Field is enabled first from allowUpdates and then disabled when no add
                // variant applies.
                mnAddKey.setEnabled(allowUpdates);
                mnAddKey.setAccelerator(SWT.MOD1 + 'K');
                if (cStates.mnCollectionAddKey) {
                    mnAddKey.setText("&Add Field/Value...");
                } else if (cStates.mnCollectionAddElement) {
                    mnAddKey.setText("&Add Element...");
                } else if (cStates.mnCollectionAddColumn) {
                    mnAddKey.setText("&Add Field (Column)...");
                } else {
                    mnAddKey.setEnabled(false);
                }
                if (cStates.mnCollectionRemoveField) {
                    mnRemoveKey.setEnabled(allowUpdates);
                    mnRemoveKey.setText("Re&move Field");
                } else if (cStates.mnCollectionRemoveElement) {
                    mnRemoveKey.setText("Re&move Element");
                    mnRemoveKey.setEnabled(allowUpdates);
                } else {
                    mnRemoveKey.setEnabled(false);
                }
                // Shift+F2 is bound only while the menu is open, like every accelerator in this
                // menu.
                mnRenameKey.setEnabled(cStates.mnCollectionRenameKey && allowUpdates);
                mnRenameKey.setAccelerator(SWT.SHIFT + SWT.F2);

                mnEditValue.setAccelerator(SWT.MOD1 + 'E');
                if (cStates.mnCollectionEditValue) {
                    mnEditValue.setEnabled(allowUpdates);
                    mnEditValue.setText("&Edit Value / Type...");
                } else if(cStates.mnCollectionAddNewValue) {
                    mnEditValue.setText("Add N&ew Value...");
                    mnEditValue.setEnabled(allowUpdates);
                } else {
                    mnEditValue.setEnabled(false);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {
                // No exemptions: every Document accelerator is cleared when the menu closes.
                resetAllAccelerators(documentSubMenu);
            }
        });
    }

	/**
	 * Menu for GridFS handling
	 */
	private void createGridFSMenu(Menu menuBar) {
		MenuItem mnGridFS = new MenuItem(menuBar, SWT.CASCADE);
		mnGridFS.setText("&GridFS");

		final Menu gridfsSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnGridFS.setMenu(gridfsSubMenu);

		// The only GridFS item switched from outside, by enableGridFSMenu.
		mnGridFSOpen = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnGridFSOpen.setText("Open &GridFS View");
		mnGridFSOpen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openGridFS();
			}
		});

		new MenuItem(gridfsSubMenu, SWT.SEPARATOR);

		// The file actions below act only on a selected GridFS tab; any other tab makes the click
		// do nothing.
		final MenuItem mnOpenFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnOpenFile.setText("&View File");
		mnOpenFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab tab = getSelectedGridFSViewTab();
				if (tab != null) {
					tab.viewFile();
				}
			}
		});

		final MenuItem mnRenameFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnRenameFile.setText("Re&name File...");
		mnRenameFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab tab = getSelectedGridFSViewTab();
				if (tab != null) {
					tab.renameFile();
				}
			}
		});

		final MenuItem mnEditMetaData = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnEditMetaData.setText("Edit &Meta Data...");
		mnEditMetaData.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab tab = getSelectedGridFSViewTab();
				if (tab != null) {
					tab.editMetaData();
				}
			}
		});

		final MenuItem mnExport = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnExport.setText("&Save To Disk)...");
		mnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab tab = getSelectedGridFSViewTab();
				if (tab != null) {
					tab.writeOutFiles();
				}
			}
		});

		final MenuItem mnRemoveFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnRemoveFile.setText("Re&move File(s)");
		mnRemoveFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab tab = getSelectedGridFSViewTab();
				if (tab != null) {
					tab.removeFiles();
				}
			}
		});

		new MenuItem(gridfsSubMenu, SWT.SEPARATOR);

		final MenuItem mnAddFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnAddFile.setText("&Add File(s)...");
		mnAddFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridFsViewTab tab = getSelectedGridFSViewTab();
				if (tab != null) {
					tab.addFiles();
				}
			}
		});

		gridfsSubMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				GridFsViewTab tab = getSelectedGridFSViewTab();
				GridFsViewTab.MenuItemStates states;
				// With no GridFS tab a fresh states object is used, so the items follow its
				// default flags.
				if (tab == null) {
					states = new GridFsViewTab.MenuItemStates();
				} else {
					states = tab.determineMenuOptions();
				}
				mnOpenFile.setEnabled(states.mnOpenFile);
				// All six accelerators exist only while the menu is open; menuHidden clears them.
				mnOpenFile.setAccelerator(SWT.F3);
				mnRenameFile.setEnabled(states.mnRenameFile);
				mnRenameFile.setAccelerator(SWT.F2);
				mnEditMetaData.setEnabled(states.mnEditMetaData);
				mnEditMetaData.setAccelerator(SWT.MOD1 | 'M');
				mnExport.setEnabled(states.mnExportFiles);
				mnExport.setAccelerator(SWT.MOD1 | 'S');
				mnRemoveFile.setEnabled(states.mnRemoveFiles);
				mnRemoveFile.setAccelerator(SWT.DEL);
				mnAddFile.setEnabled(states.mnAddFiles);
				mnAddFile.setAccelerator(SWT.MOD1 | 'O');
			}

			@Override
			public void menuHidden(MenuEvent e) {
				resetAllAccelerators(gridfsSubMenu);
			}
		});
	}

	/**
	 * Guards against disposal because the profiles that call it also run from dispose listeners.
	 */
	public void enableGridFSMenu(boolean enabled) {
		if (shell.isDisposed()) {
			return;
		}
		if (mnGridFSOpen.isDisposed()) {
			return;
		}
		mnGridFSOpen.setEnabled(enabled);
	}

	/**
	 * Builds View. Refresh, the three view radios, Next, Previous and Close Tab are driven by the
	 * enable* profiles and exempted from activateAll; the rest are derived in menuShown.
	 */
	private void createViewMenu(Menu menuBar) {
		MenuItem mnView = new MenuItem(menuBar, SWT.CASCADE);
		mnView.setText("&View");

		final Menu viewSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnView.setMenu(viewSubMenu);

		// refresh view
		mnRefreshView = new AccMenuItem(viewSubMenu, SWT.PUSH);
		// Ctrl+R uses the permanent accelerator form and is exempted from the reset on hide.
		mnRefreshView.setText("&Refresh View");
		mnRefreshView.setAccelerator(SWT.MOD1 | 'R', true);
		mnRefreshView.setEnabled(false);
		mnRefreshView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With keyboard focus in the tree, Refresh reloads the whole tree. Otherwise the
				// selected tab is refreshed, tried as collection, GridFS, stats, users, then
				// roles. A task monitor tab is refreshed through the stats branch because it is a
				// StatsTab.
				if (openConnectionsTree.getConnTree().isFocusControl()) {
					openConnectionsTree.refreshAll();
				} else {
					CollectionTab cTab = getSelectedCollectionTab();
					GridFsViewTab gTab = getSelectedGridFSViewTab();
					StatsTab sTab = getSelectedStatsTab();
					UserTab uTab = getSelectedUserTab();
					RolesTab rTab = getSelectedRolesTab();
					if (cTab != null) {
						cTab.refresh();
					} else if (gTab != null) {
						gTab.refreshView();
					} else if (sTab != null) {
						sTab.refresh();
					} else if (uTab != null) {
						uTab.refresh();
					} else if (rTab != null) {
						rTab.refresh();
					}
				}
			}
		});

		// Enabled only for a collection tab whose selection allows a document refresh and whose
		// data is updatable.
		final MenuItem mnRefreshDoc = new AccMenuItem(viewSubMenu, SWT.NONE);
		mnRefreshDoc.setText("Refres&h Document");
		mnRefreshDoc.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.refreshDocument();
				}
			}
		});

		new MenuItem(viewSubMenu, SWT.SEPARATOR);

		// The three step items serve collection and task monitor tabs; Enter, Shift+Enter and
		// Backspace are bound to them only while the menu is open.
		final MenuItem mnStepInto = new AccMenuItem(viewSubMenu, SWT.NONE);
		mnStepInto.setText("&Step Into");
		mnStepInto.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				TaskMonitorTab tTab = getSelectedTaskMonitorTab();
				if (cTab != null) {
					cTab.stepInto();
				} else if (tTab != null) {
					tTab.stepInto();
				}
			}
		});

		final MenuItem mnStepIntoIndividually = new AccMenuItem(viewSubMenu, SWT.NONE);
		mnStepIntoIndividually.setText("Step Into &Individually");
		mnStepIntoIndividually.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				TaskMonitorTab tTab = getSelectedTaskMonitorTab();
				if (cTab != null) {
					cTab.stepIntoIndividually();
				} else if (tTab != null) {
					tTab.stepIntoIndividually();
				}
			}
		});

		final MenuItem mnStepOut = new AccMenuItem(viewSubMenu, SWT.NONE);
		mnStepOut.setText("Step &Out");
		mnStepOut.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				TaskMonitorTab tTab = getSelectedTaskMonitorTab();
				if (cTab != null) {
					cTab.stepOut();
				} else if (tTab != null) {
					tTab.stepOut();
				}
			}
		});

		new MenuItem(viewSubMenu, SWT.SEPARATOR);

		// Document View Menu Items
		mnTreeView = new AccMenuItem(viewSubMenu, SWT.RADIO);
		// The three radio items form one group. Each handler below looks for a docs-view target in
		// this order: collection tab, task monitor tab, then the current result view of an
		// aggregation or shell tab.
		mnTreeView.setEnabled(false);
		mnTreeView.setText("&Tree View");
		mnTreeView.setAccelerator(SWT.MOD1 | SWT.ALT | '1', true);
		mnTableView = new AccMenuItem(viewSubMenu, SWT.RADIO);
		mnTableView.setText("Ta&ble View");
		mnTableView.setEnabled(false);
		mnTableView.setAccelerator(SWT.MOD1 | SWT.ALT | '2', true);
		mnJsonView = new AccMenuItem(viewSubMenu, SWT.RADIO);
		mnJsonView.setText("&JSON View");
		mnJsonView.setEnabled(false);
		mnJsonView.setAccelerator(SWT.MOD1 | SWT.ALT | '3', true);
		// The first two targets are cast to DocsViewContainer, which they must implement. The
		// radio marks change only when activateTreeView reports success.
		mnTreeView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Control control;
				control = getSelectedCollectionTab();
				if (control == null) {
					control = getSelectedTaskMonitorTab();
				}
				if (control == null) {
					AggregationComposite aTab = getSelectedAggregationTab();
					if (aTab != null) {
						control = aTab.getCurrentResultDocsViewContainer();
					}
				}
				if (control == null) {
					IntelliShellComposite iTab = getSelectedIntelliShellTab();
					if (iTab != null) {
						control = iTab.getCurrentResultDocsViewContainer();
					}
				}

				if (control != null && ((DocsViewContainer) control).activateTreeView()) {
					mnTreeView.setSelection(true);
					mnTableView.setSelection(false);
					mnJsonView.setSelection(false);
				}
			}
		});
		// Same target search as Tree View; the marks change only when activateTableView reports
		// success.
		mnTableView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Control control;
				control = getSelectedCollectionTab();
				if (control == null) {
					control = getSelectedTaskMonitorTab();
				}
				if (control == null) {
					AggregationComposite aTab = getSelectedAggregationTab();
					if (aTab != null) {
						control = aTab.getCurrentResultDocsViewContainer();
					}
				}
				if (control == null) {
					IntelliShellComposite iTab = getSelectedIntelliShellTab();
					if (iTab != null) {
						control = iTab.getCurrentResultDocsViewContainer();
					}
				}
				if (control != null && ((DocsViewContainer) control).activateTableView()) {
					mnTreeView.setSelection(false);
					mnTableView.setSelection(true);
					mnJsonView.setSelection(false);
				}
			}
		});
		// Same target search again; the marks change only when activateJsonView reports success.
		mnJsonView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Control control;
				control = getSelectedCollectionTab();
				if (control == null) {
					control = getSelectedTaskMonitorTab();
				}
				if (control == null) {
					AggregationComposite aTab = getSelectedAggregationTab();
					if (aTab != null) {
						control = aTab.getCurrentResultDocsViewContainer();
					}
				}
				if (control == null) {
					IntelliShellComposite iTab = getSelectedIntelliShellTab();
					if (iTab != null) {
						control = iTab.getCurrentResultDocsViewContainer();
					}
				}
				if (control != null && ((DocsViewContainer) control).activateJsonView()) {
					mnTreeView.setSelection(false);
					mnTableView.setSelection(false);
					mnJsonView.setSelection(true);
				}
			}
		});

		new MenuItem(viewSubMenu, SWT.SEPARATOR);

		// Next and Previous start disabled and are enabled by every enableToolbar* profile.
		mnNextTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
		mnNextTab.setText("Ne&xt Tab");
		mnNextTab.setEnabled(false);
		mnNextTab.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Asks the folder to move to the next tab as a page traversal would.
				tabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT);
			}
		});

		mnPrevTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
		mnPrevTab.setText("&Previous Tab");
		mnPrevTab.setEnabled(false);
		mnPrevTab.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
			}
		});

		// Windows uses Ctrl+F4 and other systems Ctrl+W, the same keys the tab context menu shows.
		mnCloseTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
		mnCloseTab.setText("C&lose Tab");
		if (OperatingSystem.isWindows()) {
			mnCloseTab.setAccelerator(SWT.MOD1 | SWT.F4, true);
		} else {
			mnCloseTab.setAccelerator(SWT.MOD1 | 'W', true);
		}
		mnCloseTab.setEnabled(false);
		mnCloseTab.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The default branch of enableToolbarForTab disables this item when the selected
				// tab is unrecognized, such as the welcome tab, so the item cannot dispose the
				// welcome tab through the menu.
				CTabItem selectedTab = getSelectedTabItem();
				if (selectedTab != null) {
					selectedTab.dispose();
				}
			}
		});
		viewSubMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// The exempted items belong to the enable* profiles, so activateAll must not
				// switch them on; every other View item starts enabled here.
				activateAll(viewSubMenu, mnRefreshView, mnTreeView, mnTableView, mnJsonView, mnNextTab, mnPrevTab, mnCloseTab);
				CollectionTab cTab = getSelectedCollectionTab();
				TaskMonitorTab tTab = getSelectedTaskMonitorTab();
				AggregationComposite aTab = getSelectedAggregationTab();
				IntelliShellComposite iTab = getSelectedIntelliShellTab();
				DocsView.MenuItemStates cStates = null;
				boolean allowUpdates = false;
				// Collection tabs, and the current result view of aggregation and shell tabs, set
				// the radio marks; a task monitor tab supplies only menu states.
				if (cTab != null) {
					cStates = cTab.determineMenuOptions();
					allowUpdates = cTab.isAllowUpdates();
					mnTreeView.setSelection(cTab.isTreeViewActive());
					mnTableView.setSelection(cTab.isTableViewActive());
					mnJsonView.setSelection(cTab.isJsonViewActive());
				} else if (tTab != null) {
					cStates = tTab.determineMenuOptions();
				} else if (aTab != null) {
					DocsViewContainer resultView = aTab.getCurrentResultDocsViewContainer();
					if (resultView != null) {
						mnTreeView.setSelection(resultView.isTreeViewActive());
						mnTableView.setSelection(resultView.isTableViewActive());
						mnJsonView.setSelection(resultView.isJsonViewActive());
					}
				} else if (iTab != null) {
					DocsViewContainer resultView = iTab.getCurrentResultDocsViewContainer();
					if (resultView != null) {
						mnTreeView.setSelection(resultView.isTreeViewActive());
						mnTableView.setSelection(resultView.isTableViewActive());
						mnJsonView.setSelection(resultView.isJsonViewActive());
					}
				}

				// Ctrl+Shift+R is bound on show and cleared on hide.
				mnRefreshDoc.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'R');
				if (cTab != null) {
					mnRefreshDoc.setEnabled(cStates.mnCollectionRefreshDoc && allowUpdates);
				} else {
					mnRefreshDoc.setEnabled(false);
				}
				mnStepInto.setAccelerator(SWT.CR);
				mnStepIntoIndividually.setAccelerator(SWT.CR | SWT.SHIFT);
				mnStepOut.setAccelerator(SWT.BS);
				// The step items need a collection or task monitor tab; in the other branch one of
				// them is set, so cStates is not null.
				if (cTab == null && tTab == null) {
					mnStepInto.setEnabled(false);
				} else {
					mnStepInto.setEnabled(cStates.mnCollectionStepInto);
				}
				if (cTab == null && tTab == null) {
					mnStepIntoIndividually.setEnabled(false);
				} else {
					mnStepIntoIndividually.setEnabled(cStates.mnCollectionStepIntoIndividually);
				}
				if (cTab == null && tTab == null) {
					mnStepOut.setEnabled(false);
				} else {
					mnStepOut.setEnabled(cStates.mnCollectionStepOut);
				}
				// Ctrl+PageDown and Ctrl+PageUp are not in menuHidden's exemptions, so they are
				// bound only while the menu is open.
				mnNextTab.setAccelerator(SWT.CTRL | SWT.PAGE_DOWN);
				mnPrevTab.setAccelerator(SWT.CTRL | SWT.PAGE_UP);
			}

			@Override
			public void menuHidden(MenuEvent e) {
				// These five keep their permanent accelerators; Next and Previous are not exempted
				// and lose theirs.
				resetAllAccelerators(viewSubMenu, mnRefreshView, mnTreeView, mnTableView, mnJsonView, mnCloseTab);
			}
		});
	}

	/**
	 * Builds Help. On macOS About lives in the application menu, so this menu omits it there.
	 */
	private void createHelpMenu(Menu menuBar, boolean isMacOSX) {
		MenuItem mnHelp = new MenuItem(menuBar, SWT.CASCADE);
		mnHelp.setText("&Help");

		Menu subMenuHelp = new Menu(shell, SWT.DROP_DOWN);
		mnHelp.setMenu(subMenuHelp);

		mnShowLicenseManager = new MenuItem(subMenuHelp, SWT.PUSH);
		mnShowLicenseManager.setText("&License Manager...");
		mnShowLicenseManager.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LicenseManager.getInstance().openManagerDialog(shell);
			}
		});

		if (!isMacOSX) {
			new MenuItem(subMenuHelp, SWT.SEPARATOR);
			MenuItem mnAbout = new MenuItem(subMenuHelp, SWT.PUSH);
			mnAbout.setText("&About...");
			mnAbout.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					showAboutDlg();
				}
			});
		}

		new MenuItem(subMenuHelp, SWT.SEPARATOR);

		// The tutorial items open web pages through Program.launch, which hands the address to the
		// system's default handler.
		MenuItem aggregationScreenTutorialMenuItem = new MenuItem(subMenuHelp, SWT.PUSH);
		aggregationScreenTutorialMenuItem.setText("How to Do Aggregation Queries");
		aggregationScreenTutorialMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Program.launch("http://docs.example/blog/aggregation-queries/?utm_source=HelpAggScreen&utm_medium=app&utm_campaign=inapp");
			}
		});

		MenuItem intelliShellTutorialMenuItem = new MenuItem(subMenuHelp, SWT.PUSH);
		intelliShellTutorialMenuItem.setText("Getting Started with IntelliShell");
		intelliShellTutorialMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Program.launch("http://docs.example/blog/getting-started-with-intellishell/?utm_source=HelpIntelliShell&utm_medium=app&utm_campaign=inapp");
			}
		});
	}

    //----- Inner types -----
    private enum TooltipStyles {
        /**
         * Selects the tooltip header in updateTooltip; GridFS also changes the second line's label
         * from Collection to Bucket.
         */
        Collection,
        GridFS,
        Index
    }

    /**
     * Reads the version from the jar manifest. If that fails, the error is logged and the dialog
     * opens with an empty version string.
     */
    private void showAboutDlg() {
        String appVersion = "";

        try {
            Metadata metadata = JarReader.getManifestMetadata(this.getClass());
            appVersion = metadata.getLongVersionNumber();
        } catch (IOException e) {
            Logger.error("Failed to read the metadata.");
        }

        AboutDialog dlg = new AboutDialog(shell, MongoChef.getAppName(), appVersion);
        dlg.open();
    }

    /**
     * Creates the unclosable welcome tab, then selects and focuses it. Its dispose listener only
     * disposes the control and does not call allTabsClosed, so closing the welcome tab never
     * brings it back by itself.
     */
    private void showWelcomeTab() {
        welcomeTabItem = new CTabItem(tabFolder, SWT.NONE);
        welcomeTabItem.setShowClose(false);
        welcomeTabItem.setText("Welcome");

        welcomeTabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (welcomeTabItem.getControl() != null) {
                    welcomeTabItem.getControl().dispose();
                }
            }
        });

        WelcomeTab welcomeTab = WelcomeTabFactory.createWelcomeTab(tabFolder);

        // At start-up controller is still null here; setController later passes the real one to
        // this tab.
        welcomeTab.setController(controller);

        welcomeTabItem.setControl(welcomeTab);

        tabFolder.setSelection(welcomeTabItem);

        welcomeTab.setFocus();
    }

    /**
     * Can be called repeatedly; after the first call the field is null, so setController and
     * refreshWelcomePage skip it.
     */
    public void closeWelcomeTab() {
        if (welcomeTabItem != null) {
            welcomeTabItem.dispose();
            welcomeTabItem = null;
        }
    }

    /**
     * Profile for a collection tab: document-level collection actions, aggregation, shell,
     * refresh, tab navigation and the docs-view items on; file, database, index and GridFS items
     * off. It is the only profile that routes import and export to the tab.
     */
    public void enableToolbarCollectionView() {
        enableFileMenu(false);
        enableAggregationScreen(true);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, true);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnCollectionAddDoc.isDisposed()) {
            mnCollectionAddDoc.setEnabled(true);
        }

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(true);

        isImExportFromTab = true;
    }

    /**
     * Profile for an aggregation tab: aggregation, shell and script items on; refresh and
     * docs-view items off. Toolbar Import and Export may still be enabled through
     * enableCollectionMenu from an exportable tree selection, and then act on the tree.
     */
    public void enableToolbarAggregationView() {
        enableFileMenu(false);
        enableAggregationScreen(true);
        enableIntelliShell(true);
        enableScriptFileItems(true);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(false);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * Profile for a shell tab, identical to the aggregation profile: script items on, refresh and
     * docs-view items off.
     */
    public void enableToolbarIntelliShellView() {
        enableFileMenu(false);
        enableAggregationScreen(true);
        enableIntelliShell(true);
        enableScriptFileItems(true);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(false);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * Profile for a GridFS tab: shell, GridFS menu and refresh on; aggregation and docs-view items
     * off.
     */
    public void enableToolbarGridFSView() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(true);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * Profile for stats, explain and index property tabs: shell and refresh on; docs-view items
     * off. createStatsTab applies it to each tab it creates.
     */
    public void enableToolbarStatsView() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * Profile for a task monitor tab: like the stats profile but with the docs-view items on,
     * since the View handlers can switch its view.
     */
    public void enableToolbarTaskMonitor() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(true);

        isImExportFromTab = false;
    }

    /**
     * Profile for an index tab: index menu on, shell, aggregation and refresh off.
     */
    public void enableToolbarIndexTab() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(false);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(true);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(false);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * Profile shared by user and role tabs: shell and refresh on, so View › Refresh reloads their
     * lists.
     */
    public void enableToolbarUserRoleTab() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }


    /**
     * Turns off only the two toolbar buttons and routes later imports and exports to the tree;
     * menus are not changed.
     */
    public void disableToolbarConnectionTree() {
        if (!tbitImport.isDisposed()) {
            tbitImport.setEnabled(false);
        }

        if (!tbitExport.isDisposed()) {
            tbitExport.setEnabled(false);
        }

        isImExportFromTab = false;
    }

    /**
     * The profile is applied explicitly because CTabFolder.setSelection, which
     * createAggregationTab uses, does not send selection events.
     */
    public void openAggregationScreen(Connection connection,
                                      String database, String collection) {
        enableToolbarAggregationView();
        closeWelcomeTab();
        createAggregationTab(database, collection, connection);
    }

    /**
     * Searches the open collection tabs for the one that shows the queried collection.
     */
    Tuple<CTabItem, CollectionTab> findCollectionTab(Connection connection,
                                                         String database, String collection) {
        // Returns a pair of nulls, never null itself, when the shell is gone, the connection has
        // no id, or no tab matches; the first match in tab order wins.
        if (shell.isDisposed()) {
            return new Tuple<CTabItem, CollectionTab>(null, null);
        }

        UUID connId = connection.getConnectionInfo().getId();
        // A null id could otherwise match tabs without a connection, because Objects.equals(null,
        // null) is true.
        if (connId == null) {
            return new Tuple<CTabItem, CollectionTab>(null, null);
        }

        for (CTabItem tabItem : tabFolder.getItems()) {
            final Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) control;

                UUID tabConnId = null;
                if (tab.getConnection() != null) {
                    tabConnId = tab.getConnection().getConnectionInfo().getId();
                }

                // Matches on connection id, database and collection name; for example two tabs on
                // the same server and database but different collections do not match.
                if (Objects.equals(tabConnId, connId) &&
                        Objects.equals(database, tab.getDatabase()) &&
                        Objects.equals(collection, tab.getCollection())) {
                    return new Tuple<CTabItem, CollectionTab>(tabItem, tab);
                }
            }
        }

        return new Tuple<CTabItem, CollectionTab>(null, null);
    }

    /**
     * Unless multiple tabs per collection are allowed, an open tab for the same connection,
     * database and collection is selected and returned as it is, without reloading. Otherwise a
     * new tab loads the configured initial number of documents starting at 0.
     */
    CollectionTab openCollection(Connection connection,
                                 String database, String collection) {
        // Applied first because the selection change made by createCollectionTab does not send a
        // selection event.
        enableToolbarCollectionView();
        closeWelcomeTab();

        Tuple<CTabItem, CollectionTab> existingTab = new Tuple<CTabItem, CollectionTab>(null, null);
        if (!AppProperties.INSTANCE.isAllowMultipleCollectionTabs()) {
            existingTab = findCollectionTab(connection, database, collection);
        }
        if (existingTab.first != null) {
            tabFolder.setSelection(existingTab.first);

            return existingTab.second;
        }

        CollectionTab tab = createCollectionTab(database, collection, connection);
        tab.setDatabase(database);
        tab.setCollection(collection);
        tab.queryNext(0, AppProperties.INSTANCE.getInitNumDocsInDocsView());

        return tab;
    }

    /**
     * Always opens a new tab filtered to a single _id and loads one document. The id is serialized
     * with the controller's JSON serializer, so a numeric id 42 serialized as 42 gives the query
     * {_id: 42}.
     */
    CollectionTab openReference(Connection connection, Object id,
                                String database, String collection) {
        enableToolbarCollectionView();
        closeWelcomeTab();

        CollectionTab tab = createCollectionTab(database, collection, connection);
        String query = "{_id: " + controller.createDBValueConverter().
                getJsonSerializer().serialize(id).text + "}";
        tab.setQueryBase(query);
        tab.setDatabase(database);
        tab.setCollection(collection);
        tab.queryNext(0, 1);

        return tab;
    }

    /**
     * A collection node opens an empty Add Index tab; an index node opens that index for
     * modification, except the _id index. An empty selection, any other node or a placeholder
     * collection returns null. For an existing index the definition arrives asynchronously through
     * setIndexInfo, and in both cases SchemaScanner reads documents into the tab.
     */
    IndexTab openIndexTab() {
        // Only the first selected tree item is used; the same holds for every tree-driven method
        // below.
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        CollectionNode collectionNode;
        String originalIndexName;
        boolean isAddNew;

        if (selData instanceof CollectionNode) {
            collectionNode = (CollectionNode) selData;

            originalIndexName = "";
            isAddNew = true;
        } else if (selData instanceof IndexNode) {
            IndexNode indexNode = (IndexNode) selData;
            // The _id index cannot be modified (Index › Modify Index... stays enabled for it).
            if (indexNode.isIdIndex()) {
                return null;
            }
            collectionNode = indexNode.getParent();
            originalIndexName = indexNode.getName();
            isAddNew = false;
        } else {
            return null;
        }

        // Placeholder collection nodes are rejected before any tab is made.
        if (collectionNode.isPlaceholder()) {
            return null;
        }

        String databaseName = collectionNode.getParent().getName();
        String collectionName = collectionNode.getName();

        // The welcome tab is closed only after every check has passed, so a rejected selection
        // leaves it open.
        closeWelcomeTab();

        Connection connection = collectionNode.getParent().getParent().getConnection();

        final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        if (isAddNew) {
            tabItem.setText("Add Index");
        } else {
            tabItem.setText(originalIndexName);
        }

        updateTooltip(tabItem, TooltipStyles.Index, databaseName, collectionName);
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }

                if (tabFolder.getItems().length == 0) {
                    allTabsClosed();
                }
            }
        });

        // The tab receives this window so that indexAdded and indexCreationFailed can later be
        // routed back to it as context.
        final IndexTab indexTab = new IndexTab(tabFolder, this, isAddNew);
        indexTab.setDatabaseInfo(connection, databaseName, collectionName,
                isAddNew ? "" : originalIndexName);

        // The fetched definition is delivered to indexTab directly; the callback returns null only
        // because Function needs a result.
        if (!isAddNew) {
            controller.getIndexInfo(connection, collectionNode.getParent().getName(),
                    collectionNode.getName(), originalIndexName,
                    new Function<IndexInfo, Void>() {
                        @Override
                        public Void apply(IndexInfo indexInfo) {
                            indexTab.setIndexInfo(indexInfo);
                            return null;
                        }
                    });
        }

        // Reads the configured initial number of documents, with indexTab as the receiver of the
        // scan.
        SchemaScanner schemaScanner = controller.getSchemaScanner();
        schemaScanner.readAndScanDocuments(connection,
                collectionNode.getParent().getName(),
                collectionNode.getName(),
                AppProperties.INSTANCE.getInitNumDocsInDocsView(),
                indexTab);

        tabItem.setControl(indexTab);

        tabFolder.setSelection(tabItem);

        // Applied explicitly because setSelection above sends no selection event.
        enableToolbarIndexTab();

        return indexTab;
    }


    /**
     * Only a database node works. Servers older than 2.4 get an information dialog and no tab. For
     * 2.6 and later one user management controller is used, for 2.4.x the other.
     */
    UserTab openUsersTab() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode databaseNode = (DatabaseNode) selData;

            closeWelcomeTab();

            Connection connection = databaseNode.getParent().getConnection();
            if (!connection.isVersionOrLater(2, 4, 0)) {
                MessageDialog.openInformation(getShell(), "User Management",
                        "We are very sorry!\n\n" + MongoChef.getAppName() +
                                " currently supports user management for MongoDB 2.4 and later.");
                return null;
            }

            final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
            tabItem.setShowClose(true);
            tabItem.setText("Users: " + databaseNode.getName());
            tabItem.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    enableToolbarForTab();
                    if (tabItem.getControl() != null) {
                        tabItem.getControl().dispose();
                    }

                    if (tabFolder.getItems().length == 0) {
                        allTabsClosed();
                    }
                }
            });

            UserManagementController userController;
            if (connection.isVersionOrLater(2, 6, 0)) {
                userController = controller.getUserManagementController_2_6();
            } else {
                userController = controller.getUserManagementController_2_4();
            }

            UserTab userTab = new UserTab(tabFolder, this, userController);
            tabItem.setControl(userTab);

            tabFolder.setSelection(tabItem);

            // Database info is set after the control is attached, and refresh then loads the user
            // list.
            userTab.setDatabaseInfo(connection, databaseNode.getName());
            userTab.refresh();

            enableToolbarUserRoleTab();

            return userTab;
        }

        return null;
    }

    /**
     * Same flow as openUsersTab, with a RolesTab that also receives the connection.
     */
    RolesTab openRolesTab() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode databaseNode = (DatabaseNode) selData;

            closeWelcomeTab();

            Connection connection = databaseNode.getParent().getConnection();
            if (!connection.isVersionOrLater(2, 4, 0)) {
                MessageDialog.openInformation(getShell(), "Roles Management",
                        "We are very sorry!\n\n" + MongoChef.getAppName() +
                                " currently supports roles management for MongoDB 2.6 and later.");
                return null;
            }

            final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
            tabItem.setShowClose(true);
            tabItem.setText("Roles: " + databaseNode.getName());
            tabItem.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    enableToolbarForTab();
                    if (tabItem.getControl() != null) {
                        tabItem.getControl().dispose();
                    }

                    if (tabFolder.getItems().length == 0) {
                        allTabsClosed();
                    }
                }
            });

            UserManagementController userController;
            if (connection.isVersionOrLater(2, 6, 0)) {
                userController = controller.getUserManagementController_2_6();
            } else {
                userController = controller.getUserManagementController_2_4();
            }

            RolesTab rolesTab = new RolesTab(tabFolder, this, connection, userController);
            tabItem.setControl(rolesTab);

            tabFolder.setSelection(tabItem);

            rolesTab.setDatabaseInfo(databaseNode.getName());
            rolesTab.refresh();

            enableToolbarUserRoleTab();

            return rolesTab;
        }

        return null;
    }

    /**
     * Needs a non-placeholder collection node. The title joins database and collection, for
     * example "Stats: shop.orders", and createStatsTab applies the stats profile.
     */
    StatsTab showCollectionStats() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            if (collectionNode.isPlaceholder()) {
                return null;
            }

            DatabaseNode databaseNode = collectionNode.getParent();
            Connection connection = databaseNode.getParent().getConnection();

            closeWelcomeTab();

            StatsTab tab = new CollectionStatsTab(tabFolder, this, connection);
            createStatsTab("Stats: " + databaseNode.getName() + "." +
                    collectionNode.getName(), tab);
            tab.setDatabase(databaseNode.getName());
            tab.setCollection(collectionNode.getName());
            tab.refresh();

            return tab;
        }

        return null;
    }

    /**
     * Accepts a database node or, through its parent, a collection node. The collection profile
     * applied here is replaced straight away by the stats profile that createStatsTab applies.
     */
    StatsTab showDatabaseStats() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        DatabaseNode databaseNode;

        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode) selData;
        } else if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            databaseNode = collectionNode.getParent();
        } else {
            return null;
        }

        Connection connection = databaseNode.getParent().getConnection();

        enableToolbarCollectionView();
        closeWelcomeTab();

        StatsTab tab = new DatabaseStatsTab(tabFolder, this, connection);
        createStatsTab("Stats: " + databaseNode.getName(), tab);
        tab.setDatabase(databaseNode.getName());
        tab.refresh();

        return tab;
    }

    /**
     * Only a database node works; the tab lists statistics for all its collections.
     */
    StatsTab showAllCollectionStats() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        if (!(selData instanceof DatabaseNode)) {
            return null;
        }

        DatabaseNode databaseNode = (DatabaseNode) selData;
        Connection connection = databaseNode.getParent().getConnection();

        closeWelcomeTab();

        StatsTab tab = new AllCollectionStatsTab(tabFolder, this, connection);
        createStatsTab("All Stats: " + databaseNode.getName(), tab);
        tab.setDatabase(databaseNode.getName());
        tab.refresh();

        return tab;
    }

  /**
   * Accepts a database node or a collection node's parent database. createStatsTab applies the
   * stats profile to the new task monitor tab.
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
    closeWelcomeTab();
    StatsTab tab = new TaskMonitorTab(tabFolder, this, connection);
    createStatsTab("Task Monitor: " + databaseNode.getName(), tab);
    tab.setDatabase(databaseNode.getName());
    tab.refresh();

    return tab;
  }

  /**
   * The connection can come from a connection, database or collection node; an index node or an
   * empty selection returns null. The tab reads from the admin database.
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
    tab.setDatabase("admin");
    tab.refresh();

    return tab;
  }

  /**
   * Same node rules as showServerBuildInfo; the status is read from the admin database.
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
   * Returns null unless the first selected item is an index node; the tooltip names the index's
   * database and collection.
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

  /**
   * Needs no tree selection: database and collection come from the query result, and the welcome
   * tab is left as it is.
   */
  public ExplainTab showExplainResult(QueryResult result) {
    ExplainTab tab = new ExplainTab(tabFolder, this, result);
    createStatsTab("Explain", tab);
    tab.setDatabase(result.getDatabase());
    tab.setCollection(result.getCollection());
    tab.refresh();

    return tab;
  }

  /**
   * Asks for the initial number of documents. The validator rejects non-integers and values of 0
   * or less while typing, which keeps OK disabled, and the value is parsed again after OK. For
   * example "50" opens a new tab loading 50 documents, while "0" or "abc" cannot be confirmed.
   * Unlike openCollection, it always opens a new tab.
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
    tab.queryNext(0, initNumDocs);

    return tab;
  }

  void exportCollection(Connection connection, String database, String collection)
  {
    BackgroundOperation op;

    // The final argument is a callback that returns null.
    ExportDocumentsDialog dlg = new ExportDocumentsDialog(getShell(), controller.getConnectionManager(), controller.getSchemaScanner(),
                                                          connection, database, collection, v -> null);
    dlg.setExportCollectionMode();
    int res = dlg.open();
    if (res != Window.OK)
      return;

    // The dialog's target picks one of three jobs: file, another collection, or the clipboard,
    // which is the fallback branch. Each job gets its own operation whose text names source and
    // target, and empty strings and zeros fill the remaining query arguments.
    ExportFormat format = dlg.getExportFormat();
    ExportContainer exportTo = dlg.getTarget();
    try
    {
      if (exportTo == ExportContainer.FILE)
      {
        // The file branch describes the source with toShortString; the other two branches use the
        // connection name.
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

      // Runs only when no JsonParseException was thrown; after that exception the pane is left as
      // it is.
      backgroundOperationController.selectOperation(op);
      maximizeTaskBar();
    }
    catch (JsonParseException ex)
    {
      // Ignored
    }
  }

  /**
   * Imports each chosen JSON file into a collection named after the file, all under one parent
   * operation. With JSON verification each file gets a collection-level operation with two
   * children: validation, whose completion callback starts the import, and the import itself; a
   * failure in either cancels the collection-level operation. Without verification the import
   * starts directly. Each collection-level operation refreshes the target database in the tree
   * when it finishes or fails.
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
      // The collection name is the file name up to its last dot: "users.json" gives "users",
      // "a.b.json" gives "a.b", ".json" gives the empty name (dot at index 0), and "users" gives
      // "users".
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
        // gives collection "a/b", and a plus stays a plus. If decoding fails, the undecoded name is
        // used and only a log entry is written.
        collectionName = URLDecoder.decode(collectionName.replace("+", "%2B"), "UTF-8");
      }
      catch (Exception ex)
      {
        Logger.error(ex);
      }

      // Used as both the completion and the failure callback, so the tree is refreshed whichever
      // way the import ends.
      Function<String, Void> finishedCallback = msg -> {
        controller.refreshConnection(targetConnection, targetDatabase);
        return null;
      };

      boolean validateJson = dlg.isVerifyJsonSelected();
      if (validateJson)
      {
        // Validation and import are children of this operation, so cancelling it from either
        // failure callback covers both.
        BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(parentOp,null, finishedCallback, finishedCallback, false, fileName + " → " + targetDatabase + '.' + collectionName, 24576, new String[0]);
        BackgroundOperation opValidation = backgroundOperationController.createBackgroundOperation(opCollectionLevel,null, null, null, false, "Validating JSON file -", 4096, new String[0]);
        BackgroundOperation opImport = backgroundOperationController.createBackgroundOperation(opCollectionLevel,null, null, null, false, "Importing documents -", 4096, new String[0]);

        // The lambda below needs an effectively final copy of the decoded name.
        String fCollectionName = collectionName;
        // The import runs only after validation has completed, writing progress into opImport.
        opValidation.setCompletionCallback(msg -> {
          controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, fCollectionName, opImport,
                                                                         fileName, insertionMode);
          return null;
        });

        opValidation.setFailureCallback(msg -> {
          backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
          return null;
        });

        opImport.setFailureCallback(msg -> {
          backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
          return null;
        });

        // Starts only the validation; the import follows from the completion callback above.
        controller.getDocsViewController().validateJsonFile(fileName, opValidation);
      }
      else
      {
        // Without verification a single operation runs the import directly.
        BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(parentOp,null, finishedCallback, finishedCallback, false, fileName + " → " + targetDatabase + '.' + collectionName, 8192, "Importing documents");

        controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, collectionName,
                                                                       opCollectionLevel, fileName, insertionMode);
      }
    }

    // Selecting the parent and expanding the pane shows all file operations at once.
    backgroundOperationController.selectOperation(parentOp);
    maximizeTaskBar();
  }

  /**
   * Imports into one collection from the clipboard, a file or another collection, as the dialog
   * chooses. The tab is passed as the operation's first argument so the import can report back to
   * it.
   */
  void importIntoCollection(Connection connection, String database, String collection, DocsViewControllerCallbacks tab)
  {
    BackgroundOperation op = null;
    String targetConnectionInfo;
    // Text shown in the dialog as the import target; without connection info it is empty.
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

      // The clipboard is read before any operation exists, so empty or non-text contents end with
      // an error dialog and no operation.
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
   * The profile is applied first because setSelection in createGridFSTab sends no selection event.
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

  /**
   * Called from tab dispose listeners once the folder is empty.
   */
  private void allTabsClosed()
  {
    showWelcomeTab();
  }

  /**
   * Only sends the request; the tree and tabs are updated later, when the controller calls
   * databasesDropped.
   */
  void dropSelectedDatabases()
  {
    List<DatabaseNode> databases = openConnectionsTree.getActionableDatabases();
    controller.dropDatabases(databases);
  }

  /**
   * Clear and drop likewise only send requests; collectionCleared and collectionsDropped bring the
   * tabs in step afterwards.
   */
  void clearSelectedCollections()
  {
    List<CollectionNode> collectionNodes = openConnectionsTree.getActionableCollections().first;
    controller.clearCollections(collectionNodes);
  }

  void dropSelectedCollections()
  {
    List<CollectionNode> collections = openConnectionsTree.getActionableCollections().first;
    controller.dropCollections(collections);
  }

  /**
   * Renames the first selected collection; placeholders and other node kinds are ignored, and
   * collectionRenamed later updates tabs and tree.
   */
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
      if (((CollectionNode) selData).isPlaceholder())
      {
        return;
      }
      controller.renameCollection((CollectionNode) selData);
    }
  }

  /**
   * Reloads the source database's collection names and then copies all non-system collections into
   * the target. All widget work in the callback goes through asyncExec, so it runs on the UI
   * thread whichever thread calls back. An error message opens an error dialog; an empty one means
   * success.
   */
  void copyDatabaseCollections(DatabaseNode sourceDatabase, DatabaseNode targetDatabase)
  {
    if ((sourceDatabase == null) || (targetDatabase == null))
      return;

    sourceDatabase.getParent().getConnection().refreshCollectionNames(sourceDatabase.getName(), errMsg -> {
      // Checks the shell first: after the window has closed there is nothing left to update.
      if (getShell().isDisposed())
        return null;

      if (!Strings.isNullOrEmpty(errMsg))
      {
        getShell().getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Copy Database", "Failed to read source collection names:\n\n" + errMsg));
        return null;
      }

      getShell().getDisplay().asyncExec(() -> {

        // The source node's children are rebuilt from the refreshed names and the tree redrawn
        // before the copy reads them.
        sourceDatabase.populateCollections();
        openConnectionsTree.getConnTreeViewer().refresh(sourceDatabase, true);

        List<CollectionNode> sourceCollections = new ArrayList<>();
        for (CollectionNode sourceCollection : sourceDatabase.getCollections())
        {
          // Collections whose names start with "system." are not copied; for example
          // "system.profile" is skipped.
          if (!sourceCollection.getName().startsWith("system."))
            sourceCollections.add(sourceCollection);
        }

        // True marks this as a database copy, which only changes the parent operation's title.
        copyCollections(sourceCollections, targetDatabase, true);
      });
      return null;
    });
  }

  /**
   * Same refresh-then-act pattern as copyDatabaseCollections, ending in exportCollections with the
   * refreshed names.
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
   * Exports the collections chosen in the dialog, one file each in the chosen folder, under a
   * parent operation. An empty list returns before any dialog is shown.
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
    // The dialog can narrow the list, so only its selection is exported.
    collections = dlg.getSelectedCollections();

    BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(null, null, null, null, false, "Export Collections - ", 4096, String.format("Source DB: %s @ %s", sourceDatabase, sourceConnection.getConnectionInfo().getName()));
    // Holds {done, total} in an array so the lambdas can update it. With three collections the
    // parent shows 0/3, 1/3, 2/3 and is marked done on the third callback, whether each export
    // finished or failed.
    int[] overallProgress = new int[] { 0, collections.size() };
    parentOp.updateProgress(overallProgress[0], overallProgress[1]);
    for (String s : collections)
    {
      Function<String, Void> finishedCallback = msg -> {
        overallProgress[0] += 1;
        if (overallProgress[0] >= overallProgress[1])
          parentOp.operationDone();
        else
          parentOp.updateProgress(overallProgress[0], overallProgress[1]);

        return null;
      };

      // Escaped name is used for the target file name only
      String collection = UrlEscapers.urlPathSegmentEscaper().escape(s);
      // The escaped name is used only for the file: "a/b" becomes "a%2Fb", and a space, escaped to
      // %20, is put back, so "my coll" gives "my coll.json". importCollections reverses this when
      // reading the files back.
      collection = collection.replaceAll("%20", " ");
      File targetFile = new File(targetDir, collection + ".json");
      BackgroundOperation op = backgroundOperationController.createBackgroundOperation(parentOp, null, finishedCallback, finishedCallback, false, collection + " → " + targetFile.getAbsolutePath(), 8192, new String[0]);
      try
      {
        // The real collection name s is used for the export; null is passed for format options.
        controller.getDocsViewController().exportDocumentsToFile(sourceConnection, sourceDatabase, s, op, targetFile.getAbsolutePath(), exportFormat, null, "", "", "", 0, 0);
      }
      catch (JsonParseException ex)
      {
        Logger.debug(ex);
      }
    }

    backgroundOperationController.selectOperation(parentOp);
    maximizeTaskBar();
  }

    /**
     * One planned copy: the source collection, how to write into the target, and the target
     * collection's name.
     */
    private static class CopyCollectionInfo
    {
        CollectionNode sourceCollection;
        CopyMode copyMode;
        DocumentInsertionMode documentInsertionMode;
        String targetName;

        CopyCollectionInfo(CollectionNode sourceCollection, CopyMode copyMode,
            DocumentInsertionMode documentInsertionMode,
            String targetName)
        {
            this.sourceCollection = sourceCollection;
            this.copyMode = copyMode;
            this.documentInsertionMode = documentInsertionMode;
            this.targetName = targetName;
        }
    }

    /**
     * Returns false only for a null target; true means the copy was scheduled, not that it ran.
     * The source list is copied so later changes to the caller's list do not reach the deferred
     * work.
     */
    boolean copyCollections(List<CollectionNode> sourceCollections, DatabaseNode targetDatabase, boolean isCopyDB)
    {
        if (targetDatabase == null) {
            return false;
        }
        List<CollectionNode> sourceCollectionList = new ArrayList<>(sourceCollections);

        targetDatabase.getParent().getConnection().refreshCollectionNames(targetDatabase.getName(), errMsg -> {
            if (getShell().isDisposed()) {
                return null;
            }
            if (!Strings.isNullOrEmpty(errMsg)) {
                getShell().getDisplay().asyncExec(
                    () -> MessageDialog.openError(getShell(), "Copy Collections", "Failed to read target collection names:\n\n" + errMsg));
                return null;
            }
            getShell().getDisplay().asyncExec(() -> {
                _copyCollections(sourceCollectionList, targetDatabase, isCopyDB);
            });
            return null;
        });
        return true;
    }

    /**
     * Plans one copy per source collection and asks the user only when a collection of the same
     * name already exists in the target. Cancelling any dialog abandons the whole batch before
     * anything starts. Afterwards, one child operation per plan runs under a parent whose progress
     * counts finished children.
     */
    private void _copyCollections(List<CollectionNode> sourceCollections, DatabaseNode targetDatabase, boolean isCopyDB)
    {
        List<CopyCollectionInfo> copyOps = new ArrayList<>();
        Connection targetConnection = targetDatabase.getParent().getConnection();
        // Target names are read once; names already chosen for earlier plans are tracked through
        // copyOps instead.
        List<String> targetCollections = targetConnection.getCollectionNames(targetDatabase.getName(), false);

        // if target collections already exist, then ask which ones should be overwritten
        boolean applyToAll = false;
        DocumentInsertionMode applyToAllDuplIdPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID;
        CopyMode applyToAllCopyMode = CopyMode.APPEND;
        for (int i = 0; i < sourceCollections.size(); i++) {
            CollectionNode sourceCollection = sourceCollections.get(i);
            // special case: by default, if the target collection does not exist then perform a basic copy operation;
            // if the target collection exists then ask the user what they want to do
            CopyMode copyMode = CopyMode.APPEND;
            // A collection with no name clash is appended into a target of the same name, with new
            // ids for inserted documents.
            DocumentInsertionMode documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID;
            String targetName = sourceCollection.getName();
            if (targetCollections.contains(sourceCollection.getName())) {
                // Once apply-to-all has been chosen, later clashes reuse its mode and id policy
                // without a dialog and keep the source name as target.
                if (!applyToAll) {
                    DatabaseNode sourceDatabase = sourceCollection.getParent();
                    Connection sourceConnection = sourceDatabase.getParent().getConnection();
                    String targetCollectionName = "";
                    // Proposes Copy_of_X, then Copy(1)_of_X, Copy(2)_of_X and so on, taking the
                    // first name that is neither in the target nor chosen for an earlier plan. For
                    // example, with Copy_of_X already present the proposal is Copy(1)_of_X.
                    for (int n = 0; n < Integer.MAX_VALUE; n++) {
                        if (n == 0) {
                            targetCollectionName = "Copy_of_" + sourceCollection.getName();
                        } else {
                            targetCollectionName = String.format("Copy(%d)_of_%s", n, sourceCollection.getName());
                        }
                        boolean targetCollExists = targetCollections.contains(targetCollectionName);
                        boolean nameAlreadyChosen = false;
                        for (CopyCollectionInfo copyOp : copyOps) {
                            if (targetCollectionName.equals(copyOp.targetName)) {
                                nameAlreadyChosen = true;
                                break;
                            }
                        }
                        if (!targetCollExists && !nameAlreadyChosen) {
                            break;
                        }
                    }
                    // The third argument is true unless this is the last collection of the batch.
                    CopyCollectionDialog dlg = new CopyCollectionDialog(getShell(), targetCollectionName, i < sourceCollections.size()-1);
                    dlg.setDatabaseInfo(sourceConnection, sourceDatabase.getName(), sourceCollection.getName(), targetConnection, targetDatabase.getName());
                    int res = dlg.open();
                    // Returns before anything has started, so collections planned earlier are not
                    // copied either.
                    if (res != Window.OK) {
                        return;
                    }
                    copyMode = dlg.getCopyMode();
                    documentInsertionMode = dlg.getIdPolicy();
                    // Copying into a new target uses the name typed in the dialog and always
                    // appends with new ids; this choice is never stored for apply-to-all.
                    if (copyMode == CopyMode.CREATE_NEW_TARGET) {
                        targetName = dlg.getTargetName();
                        copyMode = CopyMode.APPEND;
                        documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID;
                    } else {
                        if (dlg.isApplyToAll()) {
                            applyToAll = true;
                            applyToAllCopyMode = copyMode;
                            applyToAllDuplIdPolicy = documentInsertionMode;
                        }
                    }
                } else {
                    copyMode = applyToAllCopyMode;
                    documentInsertionMode = applyToAllDuplIdPolicy;
                }
            }
            copyOps.add(new CopyCollectionInfo(sourceCollection, copyMode, documentInsertionMode, targetName));
        }

        // nothing to copy
        if (copyOps.size() == 0) {
            return;
        }

        // Source database and connection come from the first plan and are used for every copy.
        DatabaseNode sourceDatabase = copyOps.get(0).sourceCollection.getParent();
        Connection sourceConnection = sourceDatabase.getParent().getConnection();

        // create one parent background operation for all copy operations
        BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(
            null,
            null, null, null, false, isCopyDB ? "Copy Database - " : "Copy Collections - ",
            4096,
            new String[] {
                String.format("Source DB: %s @ %s", sourceDatabase.getName(), sourceConnection.getConnectionInfo().getName()),
                String.format("Target DB: %s @ %s", targetDatabase.getName(), targetConnection.getConnectionInfo().getName()) });
        // Same {done, total} counter as in exportCollections.
        int[] overallProgress = new int[] { 0, copyOps.size() };
        parentOp.updateProgress(overallProgress[0], overallProgress[1]);

        // create copy collection operations
        for (CopyCollectionInfo copyOp : copyOps) {
            // Runs on both finish and failure, counts the child, and refreshes the target database
            // in the tree after each copy.
            Function<String, Void> finishedCallback = msg -> {
                overallProgress[0]++;
                if (overallProgress[0] >= overallProgress[1]) {
                    parentOp.operationDone();
                } else {
                    parentOp.updateProgress(overallProgress[0], overallProgress[1]);
                }
                controller.refreshConnection(targetConnection, targetDatabase);
                return null;
            };
            BackgroundOperation op = backgroundOperationController.createBackgroundOperation(
                parentOp,
                null, finishedCallback, finishedCallback, false,
                copyOp.sourceCollection.getName() + " \u2192 " + copyOp.targetName,
                8192, new String[0]);
            try {
                controller.getDocsViewController().exportDocumentsToCollection(sourceConnection, sourceDatabase.getName(), copyOp.sourceCollection.getName(),
                    op, "", "", "", 0, 0,
                    targetConnection, targetDatabase.getName(), copyOp.targetName, false, copyOp.documentInsertionMode, controller.getConnectionManager(),
                    true);
            } catch (JsonParseException ex) {
                // ignore
            }
        }

        // display background task monitor and select the operation we just created
        backgroundOperationController.selectOperation(parentOp);
        maximizeTaskBar();
    }

    /**
     * A database node, or a collection node's parent, receives the new collection; other
     * selections do nothing. collectionAdded later updates the tree.
     */
    void addCollection()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode selDatabase = (DatabaseNode) selData;
            controller.addCollection(selDatabase);
        } else if (selData instanceof CollectionNode) {
            DatabaseNode databaseNode = ((CollectionNode) selData).getParent();
            controller.addCollection(databaseNode);
        } else {
            return;
        }
    }

    /**
     * Same node rules as addCollection; gridFSBucketAdded later adds the bucket's two collection
     * nodes.
     */
    void addGridFSBucket()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode selDatabase = (DatabaseNode) selData;
            controller.addGridFSBucket(selDatabase);
        } else if (selData instanceof CollectionNode) {
            DatabaseNode databaseNode = ((CollectionNode) selData).getParent();
            controller.addGridFSBucket(databaseNode);
        } else {
            return;
        }
    }

    /**
     * Accepts a connection node, or the connection above a database or collection node;
     * databaseAdded later updates the tree.
     */
    void addDatabase()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        if (selData instanceof ConnectionNode) {
            ConnectionNode connectionNode = (ConnectionNode) selData;
            controller.addDatabase(connectionNode);
        } else if (selData instanceof DatabaseNode) {
            ConnectionNode connectionNode = ((DatabaseNode) selData).getParent();
            controller.addDatabase(connectionNode);
        } else if (selData instanceof CollectionNode) {
            DatabaseNode dbNode = ((CollectionNode) selData).getParent();
            if (dbNode != null) {
                ConnectionNode connectionNode = dbNode.getParent();
                controller.addDatabase(connectionNode);
            }
        } else {
            return;
        }
    }

    /**
     * Does nothing for an empty selection or one that includes the _id index; the Index menu's
     * Drop item is disabled in the same cases.
     */
    void dropSelectedIndices()
    {
        // get all selected Index Nodes
        List<IndexNode> indexNodes = openConnectionsTree.getActionableIndexes().first;
        if (indexNodes.size() == 0) {
            return;
        }

        // cannot drop _id index
        if (OpenConnectionsTree.containsIdIndex(indexNodes)) {
            return;
        }

        controller.dropIndices(indexNodes);
    }

    /**
     * Returns the selected tab's control only when it is a CollectionTab; null when the folder is
     * disposed, nothing is selected, or another kind of tab is selected. The getSelected* helpers
     * below repeat this with their own types.
     */
    private CollectionTab getSelectedCollectionTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof CollectionTab)) {
            return null;
        }
        return (CollectionTab)ctrl;
    }

    private GridFsViewTab getSelectedGridFSViewTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof GridFsViewTab)) {
            return null;
        }
        return (GridFsViewTab)ctrl;
    }

    private TaskMonitorTab getSelectedTaskMonitorTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof TaskMonitorTab)) {
            return null;
        }
        return (TaskMonitorTab)ctrl;
    }

    /**
     * Matches any StatsTab subtype, which includes task monitor tabs; callers that must tell them
     * apart test for TaskMonitorTab first.
     */
    private StatsTab getSelectedStatsTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof StatsTab)) {
            return null;
        }
        return (StatsTab)ctrl;
    }

    private AggregationComposite getSelectedAggregationTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof AggregationComposite)) {
            return null;
        }
        return (AggregationComposite)ctrl;
    }

    private IntelliShellComposite getSelectedIntelliShellTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof IntelliShellComposite)) {
            return null;
        }
        return (IntelliShellComposite)ctrl;
    }
    
    private IndexTab getSelectedIndexTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof IndexTab)) {
            return null;
        }
        return (IndexTab)ctrl;
    }

    private UserTab getSelectedUserTab() {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof UserTab)) {
            return null;
        }
        return (UserTab)ctrl;
    }

    private RolesTab getSelectedRolesTab() {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof RolesTab)) {
            return null;
        }
        return (RolesTab)ctrl;
    }

    /**
     * May return the welcome tab, unlike the typed helpers above.
     */
    private CTabItem getSelectedTabItem()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        return tabFolder.getSelection();
    }

    /**
     * Finds the item showing the given control, compared by identity; null when none does.
     */
    public CTabItem getTabItem(Control control)
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        for (CTabItem tabItem : tabFolder.getItems()) {
            if (tabItem.getControl() == control) {
                return tabItem;
            }
        }
        return null;
    }

    public OpenConnectionsTree getOpenConnectionsTree()
    {
        return openConnectionsTree;
    }

    /**
     * Also hands the controller to the current welcome tab, which was created before the
     * controller existed.
     */
    public void setController(DatabaseController controller)
    {
        this.controller = controller;
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            WelcomeTab tab = (WelcomeTab) welcomeTabItem.getControl();
            tab.setController(controller);
        }
    }

    /**
     * Replaces the tree viewer's whole input with the given list.
     */
    public void setConnectionTreeContent(List<?> connections)
    {
        openConnectionsTree.getConnTreeViewer().setInput(connections);
    }

    /**
     * Refreshes labels too, then gives the tree focus and lets it update its menus.
     */
    public void updateConnectionTree()
    {
        openConnectionsTree.getConnTreeViewer().refresh(true);
        openConnectionsTree.getConnTree().setFocus();
        openConnectionsTree.activateMenus();
    }

    /**
     * Creates a closable tab titled with the collection name and selects it, but does not change
     * the menu profile; callers such as openCollection apply enableToolbarCollectionView
     * themselves. Its dispose listener re-evaluates the profile, disposes the control and reopens
     * the welcome tab when the folder is empty.
     */
    public CollectionTab createCollectionTab(String database, String collection, Connection connection)
    {
        final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        updateTooltip(tabItem, TooltipStyles.Collection, database, collection);
        tabItem.setShowClose(true);
        tabItem.setText(collection);
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }
                if (tabFolder.getItems().length == 0) {
                    AppWindow.this.allTabsClosed();
                }
            }
        });

        CollectionTab collTab = new CollectionTab(tabFolder, this, connection);
        tabItem.setControl(collTab);
        tabFolder.setSelection(tabItem);

        return collTab;
    }

    /**
     * Does nothing while the welcome tab is closed.
     */
    public void refreshWelcomePage()
    {
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            WelcomeTab tab = (WelcomeTab)welcomeTabItem.getControl();
            tab.refreshWelcomePage();
        }
    }

    public NotificationBar getNotificationBar()
    {
        return notificationBar;
    }

    /**
     * Builds a three-line tooltip: for example Collection style with "shop" and "orders" gives
     * "COLLECTION VIEW", "Database: shop", "Collection: orders"; GridFS style labels the last line
     * "Bucket".
     */
    private void updateTooltip(CTabItem tabItem, TooltipStyles style, String database, String details) {
        String header = "";
        String detailsHeader = "Collection";
        switch (style) {
            case Collection: header = "COLLECTION VIEW\n"; break;
            case GridFS: header = "GRIDFS VIEW\n"; detailsHeader = "Bucket"; break;
            case Index: header = "INDEX\n"; break;
            default: break;
        }
        tabItem.setToolTipText(String.format("%sDatabase: %s\n%s: %s", header, database, detailsHeader, details));
    }

    /**
     * Shared by every StatsTab opener. It returns the item so callers can add a tooltip, and
     * applies the stats profile because setSelection sends no selection event.
     */
    private CTabItem createStatsTab(String title, StatsTab statsTab)
    {
        final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText(title);
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }
                if (tabFolder.getItems().length == 0) {
                    AppWindow.this.allTabsClosed();
                }
            }
        });

        tabItem.setControl(statsTab);
        tabFolder.setSelection(tabItem);
        enableToolbarStatsView();

        return tabItem;
    }

    /**
     * Tab titled with the bucket name; controller is passed to the tab at creation, so it must
     * already be set.
     */
    GridFsViewTab createGridFSTab(String database, String bucket, Connection connection) {
        final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText(bucket);
        updateTooltip(tabItem, TooltipStyles.GridFS, database, bucket);
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }
                if (tabFolder.getItems().length == 0) {
                    AppWindow.this.allTabsClosed();
                }
            }
        });

        GridFsViewTab gridFsTab = new GridFsViewTab(tabFolder, this, controller, connection);
        tabItem.setControl(gridFsTab);
        tabFolder.setSelection(tabItem);

        return gridFsTab;
    }

    /**
     * Refreshes every open collection tab on the same server, database and collection. Servers are
     * compared by ConnectionInfo equality rather than by id, and tabs without a connection are
     * skipped.
     */
    public void collectionCleared(CollectionNode collectionNode)
    {
        Connection connection = collectionNode.getConnection();
        DatabaseNode databaseNode = collectionNode.getParent();
        for (CTabItem tabItem : tabFolder.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) {
                continue;
            }
            CollectionTab tab = (CollectionTab) control;
            if (tab.getConnection() == null) {
                continue;
            }
            if (!connection.getConnectionInfo().equals(tab.getConnection().getConnectionInfo())) {
                continue;
            }
            if (!databaseNode.getName().equals(tab.getDatabase()) ||
                !collectionNode.getName().equals(tab.getCollection())) {
                continue;
            }
            tab.refresh();
        }
    }

    /**
     * For each dropped collection, closes its tabs, removes the node and redraws the parent
     * database. Nodes without a database, connection node or connection info are skipped.
     * Disposing tabs inside the loop is unproblematic because getItems returns a snapshot.
     */
    public void collectionsDropped(List<CollectionNode> collectionNodes)
    {
        if (shell.isDisposed()) {
            return;
        }

        for (CollectionNode collectionNode : collectionNodes) {
            DatabaseNode databaseNode = collectionNode.getParent();
            if (databaseNode == null) {
                continue;
            }
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                continue;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                continue;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            for (CTabItem tabItem : tabFolder.getItems()) {
                Control control = tabItem.getControl();
                if (!(control instanceof CollectionTab)) {
                    continue;
                }
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() == null) {
                    continue;
                }
                if (!info.equals(tab.getConnection().getConnectionInfo())) {
                    continue;
                }
                if (!databaseNode.getName().equals(tab.getDatabase()) ||
                    !collectionNode.getName().equals(tab.getCollection())) {
                    continue;
                }
                tabItem.dispose();
            }

            // The node is removed only after its tabs are closed.
            databaseNode.removeCollection(collectionNode);
            // refresh(node, true) rebuilds the node's children and labels; update(node, null) then
            // redraws the node itself.
            openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
            openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        }
    }

    /**
     * Removes each index node and redraws its collection; open index tabs are not closed.
     */
    public void indicesDropped(List<IndexNode> indexNodes)
    {
        if (shell.isDisposed()) {
            return;
        }

        for (IndexNode indexNode : indexNodes) {
            CollectionNode collectionNode = indexNode.getParent();
            if (collectionNode == null) {
                continue;
            }

            collectionNode.removeIndex(indexNode);
            openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
        }
    }

    /**
     * context must be the IndexTab that requested the creation; it is told of success even when no
     * collection node is given.
     */
    public void indexAdded(CollectionNode collectionNode, String indexName, Object context) {
        if (collectionNode != null) {
            openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
        }
        ((IndexTab) context).indexCreated(indexName);
    }

	/**
	 * context must be an IndexTab, as in indexAdded.
	 */
	public void indexCreationFailed(String errMsg, Object context) {
        ((IndexTab) context).indexCreationFailed(errMsg);
    }

    /**
     * Reloads every collection tab, used after a date-setting change so values are shown in the
     * new time zone.
     */
    private void refreshAllCollectionTabs() {
        for (CTabItem tabItem : this.tabFolder.getItems()) {
            Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) control;
                tab.refresh();
            }
        }
    }

    /**
     * Retitles and retargets every open tab on the old collection, then renames the node. The
     * order matters: tabs are matched against collectionNode.getName(), which keeps the old name
     * until setName runs.
     */
    public void collectionRenamed(CollectionNode collectionNode, String newName) {
        if (shell.isDisposed()) {
            return;
        }
        DatabaseNode databaseNode = collectionNode.getParent();
        if (databaseNode == null) {
            return;
        }
        final String dbName = databaseNode.getName();
        ConnectionNode connectionNode = databaseNode.getParent();
        if (connectionNode == null) {
            return;
        }
        Connection connection = connectionNode.getConnection();
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }
        ConnectionInfo info = connection.getConnectionInfo();
        for (CTabItem tabItem : this.tabFolder.getItems()) {
            Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() != null && info.equals(tab.getConnection().getConnectionInfo())) {
                    if (databaseNode.getName().equals(tab.getDatabase())) {
                        if (collectionNode.getName().equals(tab.getCollection())) {
                            tabItem.setText(newName);
                            updateTooltip(tabItem, TooltipStyles.Collection, dbName, newName);
                            tab.resetCollection(dbName, newName);
                        }
                    }
                }
            }
        }
        collectionNode.setName(newName);
        openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
        openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
    }

    /**
     * Skipped once the shell is disposed, since there is no parent for the dialog.
     */
    public void collectionOperationFailed(String errMsg) {
        if (shell.isDisposed()) {
            return;
        }
        MessageDialog.openError(this.shell, "Collection operation failed", errMsg);
    }

    public void collectionAdded(DatabaseNode databaseNode, String collName) {
        if (shell.isDisposed()) {
            return;
        }
        // the node attaches itself to its parent database node
        new CollectionNode(collName, databaseNode);
        this.openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
        this.openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        // After adding the node, the new collection opens straight away in a tab.
        openCollection(databaseNode.getParent().getConnection(), databaseNode.getName(), collName);
    }

    public void gridFSBucketAdded(DatabaseNode databaseNode, String bucket) {
        if (shell.isDisposed()) {
            return;
        }
        // A bucket is shown as its two collections, for example bucket "fs" gives "fs.chunks" and
        // "fs.files".
        new CollectionNode(bucket + ".chunks", databaseNode);
        new CollectionNode(bucket + ".files", databaseNode);
        this.openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
        this.openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
    }


    public void databaseAdded(ConnectionNode connectionNode, String dbName) {
        if (shell.isDisposed()) {
            return;
        }
        // The name is registered with the Connection as well as added as a tree node.
        if (connectionNode.getConnection() != null) {
            connectionNode.getConnection().addDatabase(dbName);
        }
        new DatabaseNode(dbName, connectionNode);
        this.openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
        this.openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
    }

    public void databaseAddFailed(String errMsg) {
        if (shell.isDisposed()) {
            return;
        }
        MessageDialog.openError(this.shell, "Failed to add database", errMsg);
    }

    /**
     * For each dropped database, closes its collection tabs, removes the name from the Connection,
     * removes the node and redraws the connection. Other tab kinds for that database, such as
     * stats or GridFS tabs, stay open.
     */
    public void databasesDropped(List<DatabaseNode> databaseNodes) {
        if (shell.isDisposed()) {
            return;
        }

        for (DatabaseNode databaseNode : databaseNodes) {
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                continue;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                continue;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            for (CTabItem tabItem : this.tabFolder.getItems()) {
                Control control = tabItem.getControl();
                if (control instanceof CollectionTab) {
                    CollectionTab tab = (CollectionTab) control;
                    if (tab.getConnection() != null && info.equals(tab.getConnection().getConnectionInfo())) {
                        if (databaseNode.getName().equals(tab.getDatabase())) {
                            tabItem.dispose();
                        }
                    }
                }
            }
            if (connectionNode.getConnection() != null) {
                connectionNode.getConnection().removeDatabase(databaseNode.getName());
            }
            connectionNode.removeDatabase(databaseNode);
            this.openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
            this.openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
        }
    }


    public void databaseDropFailed(String errMsg) {
        if (shell.isDisposed()) {
            return;
        }
        MessageDialog.openError(this.shell, "Failed to drop database", errMsg);
    }


    /**
     * The welcome tab is closed and the shell profile applied only after the tab has been created.
     * On failure a dialog names the cause: a missing shell executable (three texts, depending on
     * PATH mode and whether a path is set), an SSH failure, or another launch error. Choosing
     * Configure opens the preferences on the shell category.
     */
    public void openIntelliShell(Connection connection, String db) {
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }
        Logger.debug("Opening IntelliShell on " + connection.getConnectionInfo().toDumpString() + "...");
        try {
            createIntelliShellTab(connection, db);
            closeWelcomeTab();
            enableToolbarIntelliShellView();
        }
        catch (Exception ex) {
            String title, message;
            // Decides which executable the messages describe: the one found on PATH, or the
            // configured file path.
            boolean usingShellOnPath = AppProperties.INSTANCE.isUseMegaShellExecutableOnPath();
            if (ex instanceof ShellExecutableNotFoundException) {
                title = "Shell Configuration";
                if (usingShellOnPath) {
                    message = "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? " +
                        "A little configuration is required before we get going.\n\nIntelliShell requires access to a 'mongo' shell executable " +
                        "in order to operate. It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found " +
                        "in the 'bin' directory of your local MongoDB installation.\n\nThe current settings state to use the 'mongo' shell executable " +
                        "that is found on the 'PATH' environment variable, but no executable can currently be found.\n\nPlease select 'Configure' below if " +
                        "you wish to update the shell settings.";
                }
                else {
                    // An unset path and a blank one are treated alike after nullToEmpty and trim.
                    String megaShellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
                    if (megaShellExecutablePath.isEmpty()) {
                        message = "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? " +
                            "A little configuration is required before we get going.\n\nIntelliShell requires access to a 'mongo' shell executable " +
                            "in order to operate. It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found " +
                            "in the 'bin' directory of your local MongoDB installation.\n\nThe current settings state to use the 'mongo' shell executable " +
                            "at a specified file path, but the file path is currently not set.\n\nPlease select 'Configure' below if " +
                            "you wish to update the shell settings.";
                    }
                    else {
                        message = "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? " +
                            "A little configuration is required before we get going.\n\nIntelliShell requires access to a 'mongo' shell executable " +
                            "in order to operate. It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found " +
                            "in the 'bin' directory of your local MongoDB installation.\n\nThe current settings state to use the 'mongo' shell executable " +
                            "at a specified file path, but it is currently set to an invalid location.\n\nPlease select 'Configure' below if " +
                            "you wish to update the shell settings.";
                    }
                }
            }
            else {
                title = "Unable to open shell";
                if (ex instanceof SshException) {
                    message = "Unable to open SSH session.\n\n" + ex.getMessage() + "\n\n" +
                        "Please select review your connection settings.";
                }
                else {
                    // In PATH mode the message shows the executable PathScanner finds; otherwise
                    // it shows the configured path, trimmed.
                    String megaShellExecutablePath = Strings.nullToEmpty(usingShellOnPath ? PathScanner.findShell() :
                        AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
                    message = "The 'mongo' shell executable, which is currently configured as '" + megaShellExecutablePath + "', " +
                        "cannot be run due to the following reason:\n\n" + ex.getMessage() + "\n\n" +
                        "Please select 'Configure' below if you wish to update the shell settings.";
                }
            }
            // Index 0 is the first button, Configure; any other result, closing the dialog
            // included, does nothing.
            int result = MessageDialogs.openDialog(getShell(), title, message, MessageDialog.QUESTION, "Configure",
                "Cancel", true);
            if (result == 0) {
                PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
                if (LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED)) {
                    propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
                }
                PropertiesDialog dlg;
                dlg = new PropertiesDialog(getShell(), PropertiesDialog.T3Tools.DM, propertiesMode, PropertiesDialog.Category.MEGA_SHELL);
                int res = dlg.open();
                if (res == Window.OK && dlg.isDateChanged()) {
                    controller.resetTimezone();
                    refreshAllCollectionTabs();
                }
            }
        }
    }

    /**
     * The composite is built before the tab item, so if its constructor throws, no item exists yet
     * and openIntelliShell reports the error with the folder unchanged.
     */
    public void createIntelliShellTab(final Connection connection, final String db) throws Exception {
        final IntelliShellComposite intelliShellComposite = new IntelliShellComposite(tabFolder, SWT.NONE, connection, db, this);
        final Shell shell = getShell();
        final CTabItem tabItem = doCreateIntelliShellTab(intelliShellComposite, tabFolder, shell);
        tabItem.setShowClose(true);
        tabItem.setText("IntelliShell: " + connection.getConnectionInfo().getName());
        tabItem.addDisposeListener(e -> {
            enableToolbarForTab();
            if (tabItem.getControl() != null) {
                tabItem.getControl().dispose();
            }
            if (tabFolder.getItems().length == 0) {
                allTabsClosed();
            }
        });
        tabItem.setControl(intelliShellComposite);
        tabFolder.setSelection(tabItem);
    }

    /**
     * Appends the new item at the end of the folder.
     */
    public CTabItem doCreateIntelliShellTab(IntelliShellComposite intelliShellComposite, CTabFolder tabFolder, Shell shell) {
        return doCreateIntelliShellTab(-1, intelliShellComposite, tabFolder, shell);
    }

    // A negative index appends the tab; the hook asks to save the shell content before the tab goes away.
    public CTabItem doCreateIntelliShellTab(int index, IntelliShellComposite intelliShellComposite, CTabFolder tabFolder, Shell shell) {
        // The pre-dispose hook prompts to save only while the item still shows this composite, so
        // it stays silent once the control has been moved to another item.
        return index < 0 ? SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE,
            ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
                if (theTabItem.getControl() == intelliShellComposite) {
                    intelliShellComposite.promptToSave(shell);
                }
                return null;
            })) : SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE, index,
            ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
                if (theTabItem.getControl() == intelliShellComposite) {
                    intelliShellComposite.promptToSave(shell);
                }
                return null;
            }));
    }

    /**
     * The composite is told its top-level item before becoming that item's control; the dispose
     * listener matches those on the other tabs.
     */
    public void createAggregationTab(final String database, final String collection, final Connection connection) {
        AggregationComposite aggregationComposite = new AggregationComposite(tabFolder, SWT.NONE, connection, database, collection, this);
        final CTabItem tabItem = doCreateAggregationTab(aggregationComposite, tabFolder, getShell());
        tabItem.setShowClose(true);
        tabItem.setText("Aggregation: " + collection);
        tabItem.addDisposeListener(e -> {
            enableToolbarForTab();
            if (tabItem.getControl() != null) {
                tabItem.getControl().dispose();
            }
            if (tabFolder.getItems().length == 0) {
                allTabsClosed();
            }
        });
        aggregationComposite.setTopLevelTabItem(tabItem);
        tabItem.setControl(aggregationComposite);
        tabFolder.setSelection(tabItem);
    }


    /**
     * Appends the new item; the indexed overload is what Move tab to the front uses.
     */
    public CTabItem doCreateAggregationTab(final AggregationComposite aggregationComposite, final CTabFolder tabFolder, final Shell shell) {
        return doCreateAggregationTab(-1, aggregationComposite, tabFolder, shell);
    }

    // A negative index appends the tab; the hook asks to save the aggregation before the tab goes away.
    public CTabItem doCreateAggregationTab(final int index, final AggregationComposite aggregationComposite, final CTabFolder tabFolder, final Shell shell) {
        // Same pre-dispose pattern as the shell tabs: the save prompt fires only while the item
        // still holds this composite.
        return index < 0 ? SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE, ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
            if (theTabItem.getControl() == aggregationComposite) {
                aggregationComposite.promptToSave(shell);
            }
            return null;
        })) : SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE, index, ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
            if (theTabItem.getControl() == aggregationComposite) {
                aggregationComposite.promptToSave(shell);
            }
            return null;
        }));
    }

    /**
     * Expands, reveals and selects the connection's tree item. Setting the tree selection in code
     * sends no selection event, so activateMenus is called explicitly; if the node has no tree
     * item, nothing happens.
     */
    public void showAndSelectConnection(ConnectionNode connectionNode) {
        Tree tree = this.openConnectionsTree.getConnTreeViewer().getTree();
        TreeItem connectionTreeItem = TreeScanner.find(tree.getItems(), connectionNode);
        if (connectionTreeItem != null) {
            connectionTreeItem.setExpanded(true);
            tree.showItem(connectionTreeItem);
            tree.setSelection(connectionTreeItem);
            this.openConnectionsTree.getConnTreeViewer().refresh();
            this.openConnectionsTree.activateMenus();
        }
    }

    /**
     * Closes every tab bound to the connection's id: docs-view containers and index, user, role
     * and GridFS tabs; tabs of other kinds stay open. An exception is logged and ends the loop, so
     * tabs after it stay open.
     */
    public void closeTabs(Connection connection) {
        if (shell.isDisposed()) {
            return;
        }
        // A connection without an id closes nothing.
        UUID connId = connection.getConnectionInfo().getId();
        if (connId == null) {
            return;
        }
        try {
            for (CTabItem tabItem : this.tabFolder.getItems()) {
                Control control = tabItem.getControl();
                UUID tabConnId = null;
                if (control instanceof DocsViewContainer) {
                    DocsViewContainer tab = (DocsViewContainer) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof IndexTab) {
                    IndexTab tab = (IndexTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof UserTab) {
                    UserTab tab = (UserTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof RolesTab) {
                    RolesTab tab = (RolesTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof GridFsViewTab) {
                    GridFsViewTab tab = (GridFsViewTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                // Tabs without a connection leave tabConnId null, and equals then returns false,
                // so they stay open.
                if (connId.equals(tabConnId)) {
                    tabItem.dispose();
                }
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
