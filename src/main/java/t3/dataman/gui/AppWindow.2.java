package t3.dataman.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.utils.Edition;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.gui.osx.CocoaUIEnhancer;

/**
 * Main application window. It owns the menu bar, the tab folder and a left-hand pane that splits
 * into the connections tree and the background operations pane. The toolbar and menu enablement
 * follow whichever tab is selected.
 */
public class AppWindow implements NotificationHost {
	private final Shell shell;
	public DatabaseController controller;
	public BackgroundOperationController backgroundOperationController;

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


	protected AccMenuItem mnRefreshView;

	protected AccMenuItem mnTreeView;
	protected AccMenuItem mnTableView;
	protected AccMenuItem mnJsonView;
	protected AccMenuItem mnCloseTab;
	protected AccMenuItem mnNextTab;
	protected AccMenuItem mnPrevTab;

	private ToolItem tbitAggregation;
	private ToolItem tbitIntelliShell;

	private CTabFolder tabFolder;
	private OpenConnectionsTree openConnectionsTree=null; 
	
	boolean isImExportFromTab=true;

	private Composite minimizedTaskBar;


	private BackgroundOperationTree backgroundOperationTree;

	private Label lblMinimizedBar = null;
	private Composite lhsContainer;
	private SashForm lhsSplitView;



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
		lblTitleBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Label btnClear = Components.createIconButton(titleBar, titleBar.getBackground());
		btnClear.setBackground(titleBar.getBackground());
		btnClear.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png")); //$NON-NLS-1$
		btnClear.setToolTipText("Clears all finished operations"); //$NON-NLS-1$
		btnClear.setAlignment(SWT.CENTER);
		btnClear.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// A release does nothing while the button's data holds "exited". Every icon button
				// in this class uses the same guard.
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

		// Cancelling an operation from the operations pane goes to controller.cancelTask. The null
		// is only there because the callback must return a value. controller must be assigned
		// before the user can cancel anything.
		backgroundOperationController = new BackgroundOperationController(op->{controller.cancelTask(op); return null;} ) ;
		// This listener writes to lblMinimizedBar, so createMinimizedTaskBar must have run before
		// the first update fires. Otherwise the field is still null. Example: with 2 running
		// operations the bar reads "Operations (2 in progress...)". With 0 it reads just
		// "Operations".
		backgroundOperationController.addUpdateListener(()->{
			int running = backgroundOperationController.getNumberOfRunningBackgroundOperations();
			// Updates can arrive after the window has closed, so a disposed label is left alone.
			if (lblMinimizedBar.isDisposed()) {
				return;
			}
			if (running > 0) {
				lblMinimizedBar.setText(String.format("Operations (%d in progress...)", running)); //$NON-NLS-1$
			} else {
				lblMinimizedBar.setText("Operations"); //$NON-NLS-1$
			}
		});


		backgroundOperationTree =new BackgroundOperationTree(backgroundOpsContainer, backgroundOperationController);
		backgroundOperationTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The controller is given the tree only after the tree exists. Updates that fire before
		// this point reach only the minimized-bar listener.
		backgroundOperationController.setBackgroundOperationTree(backgroundOperationTree);


	}

	/**
	 * Maximizing the connections tree hides the operations pane, and the collapsed bar below takes
	 * its place. Setting verticalSpacing to the sash width keeps the same gap the sash had.
	 * SWT.DEFAULT lets the bar take its natural height.
	 */
	private void minimizeTaskBar() {
		lhsSplitView.setMaximizedControl(openConnectionsTree.getConnTree());
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		lhsContainerLayout.verticalSpacing = lhsSplitView.getSashWidth();
		GridData gd = (GridData) minimizedTaskBar.getLayoutData();
		gd.heightHint=SWT.DEFAULT;
		minimizedTaskBar.setVisible(true);
		// The deep layout is needed because the size change of one child alters the sizes of its
		// siblings in the container.
		lhsContainer.layout(true, true);
	}
	
	/**
	 * Mirror of minimizeTaskBar. GridLayout still reserves room for an invisible control, so the
	 * height hint of 0 is what actually removes the bar's row. Hiding it alone would leave a blank
	 * strip.
	 */
	private void maximizeTaskBar() {
		lhsSplitView.setMaximizedControl(null);
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		lhsContainerLayout.verticalSpacing = 0;
		GridData gd = (GridData) this.minimizedTaskBar.getLayoutData();
		gd.heightHint=0;
		this.minimizedTaskBar.setVisible(false);
		lhsContainer.layout(true, true);
	}

	/**
	 * The bar starts collapsed: height hint 0 and invisible. It must be a child of lhsContainer,
	 * whose GridLayout minimizeTaskBar and maximizeTaskBar cast and edit.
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
		// The clear button keeps its column in the three-column layout but is never shown, so the
		// arrow stays in the last column as in the full title bar.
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
				// Same steps as maximizeTaskBar, acting on the sash passed in. Keep both in step
				// if either changes.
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
	 * Checks run in this order and the first selected tab type wins. User and role tabs share one
	 * toolbar state. With no recognised tab, everything tab-related is switched off.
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

			// Items are checked for disposal because this can run while the window is shutting
			// down.
			if(!mnRefreshView.isDisposed()) mnRefreshView.setEnabled(false);
			if(!mnNextTab.isDisposed()) mnNextTab.setEnabled(false);
			if(!mnPrevTab.isDisposed()) mnPrevTab.setEnabled(false);
			if(!mnCloseTab.isDisposed()) mnCloseTab.setEnabled(false);
			
			if(!mnTreeView.isDisposed()) mnTreeView.setEnabled(false);
			if(!mnTableView.isDisposed()) mnTableView.setEnabled(false);
			if(!mnJsonView.isDisposed()) mnJsonView.setEnabled(false);
			isImExportFromTab=false;
		}
	}



	/**
	 * Enables every item of the menu except those in exempted, which keep their current state
	 * rather than being disabled. Items are matched by identity, not equals. With no exemptions,
	 * all items are enabled.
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
	 * Clears the accelerator of every non-exempt item; 0 means no accelerator. Exemption uses
	 * identity, as in activateAll.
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
	 * On macOS there is no Exit item. About and Preferences are attached to the system application
	 * menu instead. MOD1 is Command there and Ctrl elsewhere.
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
			// The application-menu name gets " Enterprise" appended only for the enterprise
			// edition.
			CocoaUIEnhancer enhancer = new CocoaUIEnhancer("MongoChef"+ (Edition.isEnterprise() ? " Enterprise" : "")); //$NON-NLS-1$
			IAction aboutAction = new Action() {
				public void run() { showAboutDlg(); };
			};
			IAction prefAction = new Action() {
				public void run() { 
					PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
					// Only a REGISTERED licence type opens the dialog in commercial mode. Every
					// other type falls back to the non-commercial mode.
					if (LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED)) {
						propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
					} 


					PropertiesDialog dlg = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM, propertiesMode);
					int res = dlg.open();
					// Nothing is reset unless the dialog returns 0 and the date setting changed.
					// The timezone must be reset before the tabs refresh, or they would format
					// with the old zone.
					if (res==0 && dlg.isDateChanged() ) {				
						controller.resetTimezone();
						refreshAllCollectionTabs();// needed to get the dates formated with the update timezone
					}				


				}
			};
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
					// Disposing the shell closes the window; there is no confirmation step here.
					shell.dispose();
				}
			});
		}
	}

	/**
	 * Acts only when the selected tab is an IntelliShell or aggregation screen. With no selection
	 * or any other tab, nothing happens.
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

	/**
	 * Same dispatch rules as openScript.
	 */
	public void saveScript() {
		if (this.tabFolder.getSelection()!=null ) {
			if( this.tabFolder.getSelection().getControl() instanceof IntelliShellComposite) {
				((IntelliShellComposite)this.tabFolder.getSelection().getControl()).saveScript();
			} else if( this.tabFolder.getSelection().getControl() instanceof AggregationComposite) {
				((AggregationComposite)this.tabFolder.getSelection().getControl()).saveScript();
			} 
		}
	}

	/**
	 * Same dispatch rules as openScript.
	 */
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
	 * Returns quietly once the shell or the menu is gone. Only one item is checked because all
	 * three live in the same submenu and are disposed with it.
	 */
	public void enableFileMenu(boolean enabled) {
		if(this.shell.isDisposed()) return;
		if(this.mnFileAddDatabase.isDisposed()) return;
		this.mnFileAddDatabase.setEnabled(enabled);
		this.mnFileShowServerStatus.setEnabled(enabled);
		this.mnFileShowServerBuildInfo.setEnabled(enabled);
	}
	
	/**
	 * The menu item and the toolbar button are enabled together. If either is disposed, neither is
	 * touched.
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
	 * All three script items switch together. A disposed item anywhere leaves the others
	 * unchanged.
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
	
}
