package t3.dataman.gui;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.dialogs.InputDialog;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.properties.AppProperties;

public class AppWindow implements NotificationHost {

    private final Shell shell;
    public DatabaseController controller;
    public BackgroundOperationController backgroundOperationController;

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

    final List<Image> appIcons;

    MenuItem mnShowLicenseManager;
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
    private AccMenuItem mnDatabaseAddCollection;
    private AccMenuItem mnCollectionOpen;
    private AccMenuItem mnCollectionQueryBuilder;
    protected AccMenuItem mnCollectionAddDoc;
    private AccMenuItem mnIndexModify;
    AccMenuItem mnGridFSOpen;
    protected AccMenuItem mnRefreshView;
    protected AccMenuItem mnTreeView;
    protected AccMenuItem mnTableView;
    protected AccMenuItem mnJsonView;
    protected AccMenuItem mnCloseTab;
    protected AccMenuItem mnNextTab;
    protected AccMenuItem mnPrevTab;

    private ToolItem tbitNewConn;
    private ToolItem tbitAggregation;
    private ToolItem tbitIntelliShell;
    private ToolItem tbitFeedbackSeparator;
    private ToolItem tbitFeedback;
    private ToolItem tbitImport;
    private ToolItem tbitExport;
    private ToolItem tbitUsers;
    private ToolItem tbitRoles;
    private NotificationBar notificationBar;

    private CTabFolder tabFolder;
    private CTabItem welcomeTabItem;
    private OpenConnectionsTree openConnectionsTree = null;
    boolean isImExportFromTab = true;
    private Composite minimizedTaskBar;
    private BackgroundOperationTree backgroundOperationTree;

    private Label lblMinimizedBar = null;
    private Composite lhsContainer;
    private SashForm lhs_rhs_view;
    private SashForm lhsSplitView;

    public AppWindow(final Display display) {
        appIcons = new ArrayList<>(7);
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-16.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-24.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-32.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-40.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-48.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-128.png").createImage());
        appIcons.add(ImageDescriptor.createFromFile(AppWindow.class, "/t3/dataman/icons/mc-256.png").createImage());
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

    protected void createContents() {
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
        final Menu connectMenu = new Menu(shell, SWT.POP_UP);
        MenuItem miQuickConnect = new AccMenuItem(connectMenu, SWT.PUSH);
        miQuickConnect.setText("Quick Connect...");
        miQuickConnect.setAccelerator('N' + SWT.SHIFT + SWT.MOD1);
        miQuickConnect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                controller.quickConnect();
            }
        });
        ToolBar toolBar = shell.getShell().getToolBar();
        GridData gd_toolbar = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        if (null == toolBar) {
            toolBar = new ToolBar(shell, SWT.FLAT);
        }
        toolBar.setLayoutData(gd_toolbar);
        tbitNewConn = new ToolItem(toolBar, SWT.DROP_DOWN);
        tbitNewConn.setText("Connect");
        tbitNewConn.setImage(iconConn24x24);
        final ToolBar finalToolBar = toolBar;
        tbitNewConn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.detail == SWT.ARROW) {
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
        if (isMacOSX) {
            new ToolItem(toolBar, SWT.SEPARATOR);
        }
        tbitAggregation = new ToolItem(toolBar, SWT.PUSH);
        tbitAggregation.setText("Aggregate");
        tbitAggregation.setImage(iconAggregation24x24);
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
        notificationBar = new NotificationBar(shell, SWT.NONE);

        lhs_rhs_view = new SashForm(shell, SWT.NONE);
        lhsContainer = new Composite(lhs_rhs_view, SWT.None);
        lhsContainer.setLayout(GridLayoutFactory.fillDefaults().margins(0, 0).extendedMargins(0, 0, 0, 0).spacing(0, 0).create());
        lhsSplitView = new SashForm(lhsContainer, SWT.VERTICAL);
        lhsSplitView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        openConnectionsTree = new OpenConnectionsTree(lhsSplitView, this);
        createBackgroundOperationTree(lhsContainer, lhsSplitView);
        createMinimizedTaskBar(lhsContainer, lhsSplitView);
        minimizeTaskBar();
        lhsSplitView.setWeights(new int[]{70, 30});
        tabFolder = new CTabFolder(lhs_rhs_view, SWT.NONE);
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
        tabFolder.addListener(SWT.MenuDetect, new Listener() {
            public void handleEvent(Event event) {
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
                    MenuItem miCloseTabToTheLeft = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miCloseTabToTheLeft.setText("Close tabs to the &right");
                    miCloseTabToTheLeft.addSelectionListener(new SelectionAdapter() {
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
                    MenuItem miMoveTabToTheRight = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miMoveTabToTheRight.setText("&Move tab to the front");
                    miMoveTabToTheRight.addSelectionListener(new SelectionAdapter() {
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
                            newTab.addDisposeListener(disposeEvent -> {
                                enableToolbarForTab();
                                if (newTab.getControl() != null) {
                                    newTab.getControl().dispose();
                                }
                                if (tabFolder.getItems().length == 0) {
                                    allTabsClosed();
                                }
                            });

                            activatedTab.setControl(null);
                            activatedTab.dispose();
                            tabFolder.setSelection(newTab);
                        }
                    });
                    new MenuItem(menuTabItem, SWT.SEPARATOR);
                    MenuItem miRenameTab = new AccMenuItem(menuTabItem, SWT.POP_UP);
                    miRenameTab.setText("Re&name tab...");
                    miRenameTab.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            InputDialog dlg = new InputDialog(getShell(), "Rename Tab", "Tab Title",
                                    activatedTab.getText(), null);
                            int res = dlg.open();
                            if (res == Window.OK) {
                                activatedTab.setText(dlg.getValue());
                            }
                        }
                    });
                    menuTabItem.setVisible(true);
                }
            }
        });
        showWelcomeTab();

        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
        gridData.verticalIndent = 0;
        lhs_rhs_view.setLayoutData(gridData);
        lhs_rhs_view.setWeights(new int[]{2, 5});
        shell.setText(MongoChef.getAppName() + " \u00b7 Sample Vendor");
        LicenseStatus status = LicenseManager.getInstance().getLicenseStatus();
        if (status.getLicenseType().equals(LicenseStatus.LicenseTypes.TRIAL)) {
            shell.setText(String.format("%s \u00b7 TRIAL LICENSE", shell.getText()));
        } else if (status.getLicenseType().equals(LicenseStatus.LicenseTypes.NON_COMMERCIAL)) {
            shell.setText(String.format("", shell.getText(), status.getDescription()));
        }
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
}
