package t3.dataman.gui;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import t3.common.lic.LicenseManager;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.utils.OperatingSystem;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.notifications.NotificationHost;

/**
 * Main application window. It builds the GridFS, View and Help menus, and their handlers act on
 * whichever tab is currently selected in tabFolder.
 */
public class AppWindow implements NotificationHost {
	private final Shell shell;

	MenuItem mnShowLicenseManager;

	/* GridFS */
	AccMenuItem mnGridFSOpen;

	/* View Menu */

	protected AccMenuItem mnRefreshView;



	protected AccMenuItem mnTreeView;

	protected AccMenuItem mnTableView;

	protected AccMenuItem mnJsonView;



	protected AccMenuItem mnNextTab;
	protected AccMenuItem mnPrevTab;
	protected AccMenuItem mnCloseTab;

	private CTabFolder tabFolder;

	/**
	 * Starts as null. It must be assigned before the GridFS Open or Refresh View items can be
	 * chosen, because their handlers dereference it without a check.
	 */
	private OpenConnectionsTree openConnectionsTree = null;

	/**
	 * Menu for GridFS handling
	 */
	private void createGridFSMenu(Menu menuBar) {
		MenuItem mnGridFS = new MenuItem(menuBar, SWT.CASCADE);
		mnGridFS.setText("&GridFS");

		final Menu gridfsSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnGridFS.setMenu(gridfsSubMenu);

		mnGridFSOpen = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
		mnGridFSOpen.setText("Open &GridFS View");
		mnGridFSOpen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openGridFS();
			}
		});

		new MenuItem(gridfsSubMenu, SWT.SEPARATOR);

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
				// With no GridFS tab selected, a fresh MenuItemStates is used so that every item
				// still receives an enabled state from a single source.
				if (tab == null) {
					states = new GridFsViewTab.MenuItemStates();
				} else {
					states = tab.determineMenuOptions();
				}
				// Accelerators in this menu are set only here, each time it opens, and the menu is
				// handed to resetAllAccelerators when it closes. Plain keys such as F2, F3 and DEL
				// are therefore bound to these items only while the menu is shown.
				mnOpenFile.setEnabled(states.mnOpenFile);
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
	 * The item may already be gone when this is called, for example after the window has closed.
	 * Calling setEnabled on a disposed SWT widget throws, so both checks return early instead.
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

	private void createViewMenu(Menu menuBar) {
		MenuItem mnView = new MenuItem(menuBar, SWT.CASCADE);
		mnView.setText("&View");

		final Menu viewSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnView.setMenu(viewSubMenu);

		// refresh view
		mnRefreshView = new AccMenuItem(viewSubMenu, SWT.PUSH);
		mnRefreshView.setText("&Refresh View");
		mnRefreshView.setAccelerator(SWT.MOD1 | 'R', true);
		mnRefreshView.setEnabled(false);
		mnRefreshView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When the connection tree has focus, the refresh goes to the tree and no tab is
				// touched. Otherwise only the first non-null tab in this order is refreshed:
				// collection, GridFS, stats, user, roles.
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

		// Style 0 gives a plain push item in SWT. Its accelerator and enabled state are assigned
		// later, in menuShown.
		final MenuItem mnRefreshDoc = new AccMenuItem(viewSubMenu, 0);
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

		final MenuItem mnStepInto = new AccMenuItem(viewSubMenu, 0);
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

		final MenuItem mnStepIntoIndividually = new AccMenuItem(viewSubMenu, 0);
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

		final MenuItem mnStepIntoOut = new AccMenuItem(viewSubMenu, 0);
		mnStepIntoOut.setText("Step &Out");
		mnStepIntoOut.addSelectionListener(new SelectionAdapter() {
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
		mnTreeView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The target is resolved in this order: collection tab, task monitor tab,
				// aggregation result, IntelliShell result. The first two are cast directly to
				// DocsViewContainer below, so those tab types must implement it.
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

				// The radio marks are set explicitly only when the container reports that the
				// switch succeeded.
				if (control != null && ((DocsViewContainer) control).activateTreeView()) {
					mnTreeView.setSelection(true);
					mnTableView.setSelection(false);
					mnJsonView.setSelection(false);
				}
			}
		});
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

		mnNextTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
		mnNextTab.setText("Ne&xt Tab");
		mnNextTab.setEnabled(false);
		mnNextTab.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// TRAVERSE_PAGE_NEXT moves the CTabFolder selection to the following tab, and
				// PREVIOUS below moves it back.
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

		mnCloseTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
		mnCloseTab.setText("C&lose Tab");
		// MOD1 is Ctrl on Windows and Linux and Command on macOS. This gives Ctrl+F4 on Windows
		// and Ctrl+W or Command+W elsewhere.
		if (OperatingSystem.isWindows()) {
			mnCloseTab.setAccelerator(SWT.MOD1 | SWT.F4, true);
		} else {
			mnCloseTab.setAccelerator(SWT.MOD1 | 'W', true);
		}
		mnCloseTab.setEnabled(false);
		mnCloseTab.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing the CTabItem closes the tab. Nothing happens when no tab is selected.
				CTabItem selectedTab = getSelectedTabItem();
				if (selectedTab != null) {
					selectedTab.dispose();
				}
			}
		});
		viewSubMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// The items passed here, and to resetAllAccelerators on hide, are the ones whose
				// accelerators are fixed at creation. Keep both lists in step when such an item is
				// added.
				activateAll(viewSubMenu, mnRefreshView, mnTreeView, mnTableView, mnJsonView, mnNextTab, mnPrevTab, mnCloseTab);
				CollectionTab cTab = getSelectedCollectionTab();
				TaskMonitorTab tTab = getSelectedTaskMonitorTab();
				AggregationComposite aTab = getSelectedAggregationTab();
				IntelliShellComposite iTab = getSelectedIntelliShellTab();
				// cStates is non-null exactly when cTab or tTab is set. Each use below is guarded
				// by that same condition.
				DocsView.MenuItemStates cStates = null;
				boolean allowUpdates = false;
				if (cTab != null) {
					cStates = cTab.determineMenuOptions();
					// Updates are allowed only for a collection tab. A task monitor tab leaves
					// this false, so Refresh Document stays disabled there.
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

				// Like the GridFS menu, these accelerators are reassigned on every show. SHIFT
				// combined with CR and plain BS are tied to the step items only while the menu is
				// open.
				mnRefreshDoc.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'R');
				if (cTab != null) {
					mnRefreshDoc.setEnabled(cStates.mnCollectionRefreshDoc && allowUpdates);
				} else {
					mnRefreshDoc.setEnabled(false);
				}
				mnStepInto.setAccelerator(SWT.CR);
				mnStepIntoIndividually.setAccelerator(SWT.CR | SWT.SHIFT);
				mnStepIntoOut.setAccelerator(SWT.BS);
				// Stepping applies only to collection and task monitor tabs. For an aggregation or
				// IntelliShell tab these items are disabled even though the view switch still
				// works.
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
					mnStepIntoOut.setEnabled(false);
				} else {
					mnStepIntoOut.setEnabled(cStates.mnCollectionStepOut);
				}
				mnNextTab.setAccelerator(SWT.CTRL | SWT.PAGE_DOWN);
				mnPrevTab.setAccelerator(SWT.CTRL | SWT.PAGE_UP);
			}

			@Override
			public void menuHidden(MenuEvent e) {
				resetAllAccelerators(viewSubMenu, mnRefreshView, mnTreeView, mnTableView, mnJsonView, mnCloseTab);
			}
		});
	}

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
				// The dialog is parented to this window's shell.
				LicenseManager.getInstance().openManagerDialog(shell);
			}
		});

		// On macOS the About entry is left out of the Help menu, so only one separator precedes
		// the tutorial links there.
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

		MenuItem aggregationScreenTutorialMenuItem = new MenuItem(subMenuHelp, SWT.PUSH);
		aggregationScreenTutorialMenuItem.setText("How to Do Aggregation Queries");
		aggregationScreenTutorialMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Program.launch opens the address with the system's default handler, and its
				// result is not checked.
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
}
