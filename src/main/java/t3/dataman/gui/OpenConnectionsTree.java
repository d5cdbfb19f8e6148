/*
 * Builds the multi-select connection tree for the main window: it turns keystrokes, double-clicks,
 * focus and selection changes, and a context menu rebuilt on each popup into calls on the owning
 * AppWindow and its controller. Most actions read the current tree selection, look at the node
 * type of the first selected item, and climb parent links (collection to database to connection)
 * to find the Connection and the database name they pass on. Several getActionable* helpers reduce
 * a selection to a list of one node type, which decides which menu entries appear and which
 * shortcut applies. Copy and paste share two fields that act as a clipboard: a list of source
 * collections or a single source database, which paste reads later when one target database is
 * selected.
 */
package t3.dataman.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.Tuple;
import t3.utils.connectiontreemodel.AbstractConnectionsTree;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * 
 * AppWindow's connection tree
 *
 */
public class OpenConnectionsTree extends AbstractConnectionsTree {
	
	/**
	 * Owning window; every open, import, export, drop, refresh and menu-enable action is forwarded
	 * to it.
	 */
	private final AppWindow appWindow;

	/**
	 * Clipboard filled by copyCollections: the collections to paste, all from one database, with
	 * bucket nodes expanded into their member collections. When it is non-empty, paste uses it and
	 * ignores copySourceDatabase.
	 */
	private List<CollectionNode> copySourceCollections = new ArrayList<>(); 
	/**
	 * Clipboard filled by copyDatabaseCollections: a whole database whose collections are pasted.
	 * copyCollections sets it back to null, and copyDatabaseCollections empties the collection
	 * list, so a new copy normally replaces the previous one.
	 */
	private DatabaseNode copySourceDatabase = null;

	
	@Override
	protected int getTreeStyle() {
		// Adds SWT.MULTI to the inherited style so several items can be selected at once; the
		// getActionable* helpers and the multi-item menus depend on this.
		return super.getTreeStyle() | SWT.MULTI;
	}
	
	public OpenConnectionsTree(Composite parent, AppWindow appWindow) {
		super(parent);
		this.appWindow = appWindow;
		// Index nodes are shown under each collection, so IndexNode can appear in the selection
		// and every type dispatch below handles it.
		connTreeContents.setShowIndexes(true);
		connTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter opens the default view for the first selected item. doit is cleared so the
				// key is consumed here and not processed further by the tree.
				if (e.keyCode == SWT.CR) {
					e.doit = false;
					openDefaultView();
				} else if ((e.keyCode == SWT.DEL)) {
					removeSelectedItem();
				} else if (e.keyCode == 'r'  &&  ((e.stateMask & SWT.MOD1) > 0)) { 
					e.doit = false;
					if ((e.stateMask & SWT.MOD2) > 0 ) {
						refreshAll();
					} else if (getActionableDatabases().size() == 1) {
						refreshDatabase();
					} else if (getActionableCollections().first.size() == 1) {
						refreshCollection();
					}
				} else if (e.keyCode== 'c'  &&  ((e.stateMask & SWT.MOD1) > 0)) { 
					e.doit = false;
					if (getActionableDatabases().size() == 1) {
						copyDatabaseCollections();
					} else if (getActionableCollections().second) { //all selected collections from the same db
						copyCollections();
					}
				} else if (e.keyCode== 'v'  &&  ((e.stateMask & SWT.MOD1) > 0)) { 
					e.doit = false;
					paste(); 
				}
			}
		});
		connTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				openDefaultView();
			}
		});
        // Menu enablement follows the tree both when it gains focus and when the selection
        // changes, so switching back from another control restores the tree's menu state.
        connTree.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				activateMenus();
			}
		});
        connTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				activateMenus();
			}
		});

        // On macOS the tree is packed and its parent redrawn at once, and a full recursive layout
        // of the parent is queued with asyncExec so it runs after the current event has been
        // handled.
        if (OperatingSystem.isMac()) {
			connTree.pack(); 
			connTree.getParent().redraw();
        	connTree.getDisplay().asyncExec(() -> connTree.getParent().layout(true, true));
        } 
        
        // Menus start disabled and are first enabled by activateMenus when the tree gets focus or
        // a selection.
        disableAllMenuItems();
	}
	
	/**
	 * Collection clipboard contents take precedence over a copied database. If neither has been
	 * copied, nothing happens.
	 */
	public void paste() {
		if (hasCopySourceCollection()) {
			pasteCollections();
		} else if (hasCopySourceDatabase()) {
			pasteDatabaseCollections();
		}
	}

	/**
	 * Only the first selected item's type chooses which AppWindow drop call runs. The rest of the
	 * selection is not inspected here.
	 */
	private void removeSelectedItem() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;
		
		if (sel[0].getData() instanceof CollectionNode) {
			appWindow.dropSelectedCollections();
		} else if (sel[0].getData() instanceof DatabaseNode ) {
			appWindow.dropSelectedDatabases();
		} else if (sel[0].getData() instanceof IndexNode ) {
			appWindow.dropSelectedIndices();
		}
	}

	/**
	 * Chooses the action behind Enter and double-click. A GridFS bucket opens the GridFS view, any
	 * other collection opens the collection view, a database or connection is expanded in place, a
	 * normal index opens the index tab, and the _id index only shows its properties. The index
	 * choice matches the default item that fillIndexMenuItems picks.
	 */
	private void openDefaultView() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;
		
		if (sel[0].getData() instanceof CollectionNode ) {
			CollectionNode collectionNode = (CollectionNode)sel[0].getData();
			if (collectionNode.isGridFsBucket()) {
				openGridFS();
			} else {
				openCollection();
			}
		} else if ((sel[0].getData() instanceof DatabaseNode) || (sel[0].getData() instanceof ConnectionNode)) {
        	connTreeViewer.setExpandedState(sel[0].getData(), true); 
        }  else if (sel[0].getData() instanceof IndexNode) {
        	IndexNode indexNode = (IndexNode)sel[0].getData();
        	if (!indexNode.isIdIndex()) {
         		appWindow.openIndexTab();
        	} else {
				appWindow.showIndexProperties();
        	}
		}
	}

	/**
	 * Opens the first selected collection. Placeholder nodes are skipped. The connection is found
	 * two levels up (collection to database to connection), and the database name is taken from
	 * the direct parent.
	 */
	public void openCollection() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;

		if (sel[0].getData() instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode)sel[0].getData();
			if (collectionNode.isPlaceholder()) {
				return;
			}
			Connection connection = collectionNode.getParent().getParent().getConnection();
			appWindow.openCollection(connection, collectionNode.getParent().getName(), collectionNode.getName());
		}
	}
	
	
	/**
	 * Same lookup as openCollection, but the window first asks for view options.
	 */
	public void openCollectionWithOptions() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;
		
		if (sel[0].getData() instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode)sel[0].getData();
			if (collectionNode.isPlaceholder()) {
				return;
			}
			Connection connection = collectionNode.getParent().getParent().getConnection();
			appWindow.openCollectionWithOptions(connection, collectionNode.getParent().getName(), collectionNode.getName());
		}
	}

	/**
	 * A single selected collection imports documents into that collection. Every other selection
	 * goes to importCollections, which acts only when exactly one database is selected, so in all
	 * other cases nothing happens.
	 */
	public void doImport() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;
				
		if ((sel.length == 1) && (sel[0].getData() instanceof CollectionNode)) {
			importIntoCollection();
		}
		else {
			importCollections();
		}
	}
	
	/**
	 * Requires exactly one selected item. A database imports collections into itself, and any
	 * other node type is ignored.
	 */
	private void importCollections() {
		TreeItem[] sel = connTree.getSelection();
		if ((sel == null) || (sel.length != 1)) return;
				
		if (sel[0].getData() instanceof DatabaseNode) { 
			DatabaseNode databaseNode = (DatabaseNode)sel[0].getData();
			appWindow.importCollections(databaseNode.getConnection(), databaseNode.getName());
		}
	}
	
	/**
	 * Requires exactly one selected database node; the whole node is handed to the window.
	 */
	public void exportDatabaseCollections() {
		TreeItem[] sel = connTree.getSelection();
		if ((sel == null) || (sel.length != 1)) return;
				
		if (sel[0].getData() instanceof DatabaseNode) { 
			appWindow.exportDatabaseCollections((DatabaseNode)sel[0].getData());
		}
	}
	
	/**
	 * Picks the export form from the selection. One database exports its collections and one
	 * collection exports itself. Anything else goes to exportCollections, which exports only when
	 * every selected item is a non-placeholder collection from one database.
	 */
	public void export() {
		TreeItem[] sel = connTree.getSelection();
		if ((sel == null) || (sel.length == 0)) return;
				
		if ((sel.length == 1) && (sel[0].getData() instanceof DatabaseNode)) { 
			exportDatabaseCollections();
		}
		else if ((sel.length == 1) && (sel[0].getData() instanceof CollectionNode)) {
			exportCollection();
		}
		else
			exportCollections();
	}

	/**
	 * The menu calls this directly, so a selection of more than one item is passed on to
	 * exportCollections here as well. Placeholder collections are skipped.
	 */
	private void exportCollection() {
		TreeItem[] sel = connTree.getSelection();
		if ((sel == null) || (sel.length == 0)) return;
				
		if (sel.length == 1) {
			if (sel[0].getData() instanceof CollectionNode) {
				CollectionNode collectionNode = (CollectionNode)sel[0].getData();
				if (collectionNode.isPlaceholder()) {
					return;
				}
				Connection connection = collectionNode.getParent().getParent().getConnection();
				appWindow.exportCollection(connection, collectionNode.getParent().getName(), collectionNode.getName());
			}
		}
		else
			exportCollections();
	}

	public void importIntoCollection() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;
		
		if (sel[0].getData() instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode)sel[0].getData();
			if (collectionNode.isPlaceholder()) {
				return;
			}
			Connection connection = collectionNode.getParent().getParent().getConnection();
			// The trailing null is passed for the last parameter of the window's import method;
			// this tree supplies no value for it.
			appWindow.importIntoCollection(connection, collectionNode.getParent().getName(), collectionNode.getName(), null);
		}
	}

	/**
	 * Opens the GridFS view of the selected bucket. It passes the bucket name, not the collection
	 * name. Non-bucket collections and placeholders are ignored.
	 */
	public void openGridFS() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;

		if (sel[0].getData() instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode)sel[0].getData();
			if (collectionNode.isPlaceholder()) {
				return;
			}
			Connection connection = collectionNode.getParent().getParent().getConnection();
			if (collectionNode.isGridFsBucket()) {
				appWindow.openGridFS(connection, collectionNode.getParent().getName(), collectionNode.getBucketName());
			}
		}
	}

	/**
	 * Unlike the other open actions, this one requires exactly one selected item, matching the
	 * single-collection menu that offers it.
	 */
	public void openAggregationScreen() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length != 1) return;

		if (sel[0].getData() instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode)sel[0].getData();
			if (collectionNode.isPlaceholder()) {
				return;
			}
			Connection connection = collectionNode.getParent().getParent().getConnection();
			appWindow.openAggregationScreen(connection, collectionNode.getParent().getName(), collectionNode.getName());
		}
	}

	/**
	 * Works for connection, database and collection nodes. A connection opens a shell with a null
	 * database name. For a collection, the database is taken from its parent. For an index node,
	 * connection stays null and no shell is opened.
	 */
	public void openIntelliShell() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length <= 0) return;
		
		Connection connection = null;
		String db = null;
		Object data = sel[0].getData();
		if (data instanceof CollectionNode) {
			connection = ((CollectionNode)data).getParent().getParent().getConnection();
			db = ((CollectionNode)data).getParent().getName();
		} else if (data instanceof DatabaseNode) {
			connection = ((DatabaseNode)data).getParent().getConnection();
			db = ((DatabaseNode)data).getName();
		} else if (data instanceof ConnectionNode) {
			connection = ((ConnectionNode)data).getConnection();
		}
		if (connection != null) {
			appWindow.openIntelliShell(connection, db);
		}
	}
	
	/**
	 * Turns off every menu group this tree controls. It is used at startup and whenever the
	 * selection is not exactly one node of a known type.
	 */
	public void disableAllMenuItems() {
		appWindow.enableFileMenu(false);
		appWindow.enableAggregationScreen(false);
		appWindow.enableIntelliShell(false);
		appWindow.enableScriptFileItems(false);
		appWindow.enableDatabaseMenu(false);
		appWindow.enableCollectionMenu(false, false);
		appWindow.enableIndexMenu(false);
		appWindow.enableGridFSMenu(false);
	}

	/**
	 * Sets menu enablement for exactly one selected node; a selection of zero items or of several
	 * items disables everything. Each branch sets all eight groups so no state is left over from
	 * the previous selection. For example, a database node enables the file, IntelliShell and
	 * database menus and disables the collection, index, GridFS, script and aggregation entries.
	 */
	public void activateMenus() {
		TreeItem[] selection = connTree.getSelection();
		if (selection == null || selection.length != 1) 	{
			disableAllMenuItems();
			return;
		}
		
		Object selData = selection[0].getData();
		
		// Toolbar items tied to the tree are reset first, before the per-type switches below.
		appWindow.disableToolbarConnectionTree();

		if (selData instanceof ConnectionNode) {
			appWindow.enableScriptFileItems(false);
			appWindow.enableDatabaseMenu(false);
			appWindow.enableCollectionMenu(false, false);
			appWindow.enableIndexMenu(false);
			appWindow.enableGridFSMenu(false);
			appWindow.enableFileMenu(true);
			appWindow.enableIntelliShell(true);
			appWindow.enableAggregationScreen(false);
		} else if (selData instanceof DatabaseNode) {
			appWindow.enableFileMenu(true);
			appWindow.enableIntelliShell(true);
			appWindow.enableScriptFileItems(false);
			appWindow.enableCollectionMenu(false, false);
			appWindow.enableIndexMenu(false);
			appWindow.enableGridFSMenu(false);
			appWindow.enableDatabaseMenu(true);
			appWindow.enableAggregationScreen(false);
		} else if (selData instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode)selData;
			// The GridFS menu is enabled only for bucket nodes, while the collection menu and the
			// aggregation screen are enabled for every collection.
			boolean isGridFsBucket = collectionNode.isGridFsBucket();
			appWindow.enableFileMenu(false);
			appWindow.enableIntelliShell(true);
			appWindow.enableScriptFileItems(false);
			appWindow.enableDatabaseMenu(false);
			appWindow.enableIndexMenu(false);
			appWindow.enableGridFSMenu(isGridFsBucket);
			appWindow.enableCollectionMenu(true, false);
			appWindow.enableAggregationScreen(true);
		} else if (selData instanceof IndexNode) {
			appWindow.enableFileMenu(false);
			appWindow.enableIntelliShell(true);
			appWindow.enableScriptFileItems(false);
			appWindow.enableDatabaseMenu(false);
			appWindow.enableCollectionMenu(false, false);
			appWindow.enableGridFSMenu(false);
			appWindow.enableIndexMenu(true);
			appWindow.enableAggregationScreen(false);
		} else {
			disableAllMenuItems();
		}
	}

	/**
	 * Adds database entries to the context menu. Exactly one database gets the full menu; two or
	 * more get only a drop entry. A mixed selection yields an empty list from
	 * getActionableDatabases, so nothing is added.
	 */
	private void fillDatabaseMenuItems() {
		List<DatabaseNode> selectedDatabases = getActionableDatabases();
		if (selectedDatabases.size() == 1) {
			
			//Open IntelliShell
			MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
			openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
			openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
			// The accelerator set on a popup item labels the shortcut in the menu. The MOD1+C,
			// MOD1+V, MOD1+R and Delete keys shown in these menus are acted on by the key listener
			// set up in the constructor.
			openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
			openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					openIntelliShell();
				}
			});

			//Add Database menu item
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			AccMenuItem mnFileDatabaseAdd = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileDatabaseAdd.setImageBlank();
			mnFileDatabaseAdd.setText("&Add Database...");
			mnFileDatabaseAdd.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.addDatabase();
				}
			});

			AccMenuItem mnCopy = new AccMenuItem(connTreeMenu, SWT.NONE);
			mnCopy.setImageBlank();
			mnCopy.setText("&Copy Collections");
			mnCopy.setAccelerator(SWT.MOD1 + 'C');
			mnCopy.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copyDatabaseCollections();					
				}
			});

			AccMenuItem mnPasteCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
			mnPasteCollection.setImageBlank();
			// Picks the count used to pluralise the Paste label. A collection clipboard uses its
			// real size. A copied database has no collection list here, so a fixed count of 100 is
			// passed instead. With an empty clipboard the count is 0 and the item is disabled
			// below.
			int sz = 0;
			if (hasCopySourceCollection()) {	
				sz = copySourceCollections.size();
			} else if (hasCopySourceDatabase()) {
				sz = 100;
			}
			mnPasteCollection.setText("&Paste " +  StringHelpers.pluralise("Collection", sz));  
			mnPasteCollection.setAccelerator(SWT.MOD1 + 'V');
			// Paste is offered only when something was copied. The target is always the database
			// this menu was opened on.
			mnPasteCollection.setEnabled((hasCopySourceCollection() || hasCopySourceDatabase()));  
			mnPasteCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					paste();					
				}
			});

			
			AccMenuItem mnExport = new AccMenuItem(connTreeMenu, SWT.NONE);
			mnExport.setImageBlank();
			mnExport.setText("&Export Collections...");
			mnExport.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					exportDatabaseCollections();
				}
			});
			
			AccMenuItem mnImport = new AccMenuItem(connTreeMenu, SWT.NONE);
			mnImport.setImageBlank();
			mnImport.setText("&Import Collections...");
			mnImport.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					importCollections();
				}
			});

			//Drop database
			AccMenuItem mnFileDatabaseDrop = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileDatabaseDrop.setImageBlank();
			mnFileDatabaseDrop.setText("&Drop Database");
			mnFileDatabaseDrop.setAccelerator(SWT.DEL);

			mnFileDatabaseDrop.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.dropSelectedDatabases();
				}
			});

			//Add Collection Menu item
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			AccMenuItem mnFileAddCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileAddCollection.setImageBlank();
			mnFileAddCollection.setText("Add &Collection...");
			mnFileAddCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.addCollection();
				}
			});

			//Add GridFS bucket menu item
			AccMenuItem mnFileAddGridFSBucket = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileAddGridFSBucket.setImageBlank();
			mnFileAddGridFSBucket.setText("Add GridFS &Bucket...");
			mnFileAddGridFSBucket.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.addGridFSBucket();
				}
			});
			
			// Open users window
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			AccMenuItem mnFileUsers = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileUsers.setImageBlank();
			mnFileUsers.setText("Manage &Users");
			mnFileUsers.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.openUsersTab();
				}
			});

			// Open roles window
			AccMenuItem miManageRoles = new AccMenuItem(connTreeMenu, SWT.PUSH);
			miManageRoles.setImageBlank();
			miManageRoles.setText("Ma&nage Roles");
			miManageRoles.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.openRolesTab();
				}
			});
			
			//Show database stats
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			AccMenuItem mnFileShowDBStats = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileShowDBStats.setText("S&how DB Statistics");
			mnFileShowDBStats.setImageBlank();
			mnFileShowDBStats.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.showDatabaseStats();
				}
			});
			
			AccMenuItem mnFileShowAllCollStats = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileShowAllCollStats.setText("Show Collection S&tatistics");
			mnFileShowAllCollStats.setImageBlank();
			mnFileShowAllCollStats.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.showAllCollectionStats();
				}
			});
			
			//Show current operations
			AccMenuItem mnFileShowTaskMon = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileShowTaskMon.setText("Open Task M&onitor");
			mnFileShowTaskMon.setImageBlank();
			mnFileShowTaskMon.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.showCurrentOps();
				}
			});

			//ServerInfo
			createServerInfoMenu();
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			AccMenuItem refreshDb = new AccMenuItem(connTreeMenu, SWT.NONE);
			refreshDb.setText("Refres&h Selected Item");
			refreshDb.setImageBlank();
			refreshDb.setAccelerator(SWT.MOD1 + 'R'); 
			refreshDb.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Refreshes only this database, unlike the Refresh All entry that
					// fillPopupMenu appends.
					refreshDatabase();
				}
			});

		} else if (selectedDatabases.size() > 1) {
			
			//Drop databases
			AccMenuItem mnFileDatabaseDrop = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileDatabaseDrop.setImageBlank();
			mnFileDatabaseDrop.setText("&Drop Databases");
			mnFileDatabaseDrop.setAccelerator(SWT.DEL);
			mnFileDatabaseDrop.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.dropSelectedDatabases();
				}
			});
			
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
		}
	}

	/**
	 * Adds collection entries to the context menu. The list is empty when any selected item is not
	 * a collection, or when every selected collection is a placeholder, and then nothing is added.
	 * One collection gets a full menu that differs for GridFS buckets. Several collections get
	 * bulk entries.
	 */
	private void fillCollectionMenuItems() {
		Tuple<List<CollectionNode>, Boolean> selectedCollections = getActionableCollections();

		if (selectedCollections.first.size() == 0) return;
		
		if (selectedCollections.first.size() == 1) {

			// A bucket node gets the GridFS view as its first entry, and its collection view and
			// export are labelled "Raw". It sets no default item and has no aggregation entry.
			if(selectedCollections.first.get(0).isGridFsBucket()) {
				//open GridFS view
				AccMenuItem mnOpenGridFS = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnOpenGridFS.setText("&Open GridFS View");
				mnOpenGridFS.setImageBlank();
				mnOpenGridFS.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openGridFS();
					}
				});

				// Open collection view
				AccMenuItem mnOpenCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnOpenCollection.setImageBlank();
				mnOpenCollection.setText("Open (Raw) Collection Vie&w");
				mnOpenCollection.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openCollection();
					}
				});

				// Open collection view with options
				AccMenuItem mnOpenCollectionWithOptions = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnOpenCollectionWithOptions.setImageBlank();
				mnOpenCollectionWithOptions.setText("Open (Raw) Collection &View...");
				mnOpenCollectionWithOptions.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openCollectionWithOptions();
					}
				});

				//Open IntelliShell
				AccMenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
				openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
				openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
				openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
				openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openIntelliShell();
					}
				});

				new MenuItem(connTreeMenu, SWT.SEPARATOR);
				
				// Export raw bucket Collection menu item
				AccMenuItem mnExportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnExportCollection.setImageBlank();
				mnExportCollection.setText("&Export (Raw) Collection...");
				mnExportCollection.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						exportCollection();
					}
				});

				// Import raw GridFS collection menu item
				 
				AccMenuItem mnImportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnImportCollection.setImageBlank();
				mnImportCollection.setText("&Import (Raw)...");
				mnImportCollection.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						importIntoCollection();
					}
				});
			} else {
				
				AccMenuItem mnOpenCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnOpenCollection.setImageBlank();
				mnOpenCollection.setText("&Open Collection View");
				mnOpenCollection.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openCollection();
					}
				});
				// For a plain collection, Enter is shown as the shortcut, and making this the
				// default item matches what Enter and double-click do through openDefaultView.
				mnOpenCollection.setAccelerator(SWT.CR);
				connTreeMenu.setDefaultItem(mnOpenCollection);
				
				// Open collection view with options
				AccMenuItem mnOpenCollectionWithOptions = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnOpenCollectionWithOptions.setImageBlank();
				mnOpenCollectionWithOptions.setText("Open Collection &View...");
				mnOpenCollectionWithOptions.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openCollectionWithOptions();
					}
				});

				
				// Open Aggregation Window
				AccMenuItem mnOpenAggregationScreen = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnOpenAggregationScreen.setText("Open &Aggregation Screen");
				mnOpenAggregationScreen.setImage(ImageSource.getImage("/t3/utils/fc/16x16/aggregation.png"));
				mnOpenAggregationScreen.setAccelerator(SWT.F4);
				mnOpenAggregationScreen.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openAggregationScreen();
					}
				});
				
				//Open IntelliShell
				MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
				openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
				openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
				openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
				openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openIntelliShell();
					}
				});
				new MenuItem(connTreeMenu, SWT.SEPARATOR);
				
				// Export Collection menu item
	
				AccMenuItem mnExportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnExportCollection.setImageBlank();
				mnExportCollection.setText("&Export Collection...");
				mnExportCollection.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						exportCollection();
					}
				});
				
				// Import Collection menu item
				 
				AccMenuItem mnImportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnImportCollection.setText("&Import Documents...");
				mnImportCollection.setImageBlank();
				mnImportCollection.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						importIntoCollection();
					}
				});
			}

			//Copy Collection 
			AccMenuItem mnCopyCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
			mnCopyCollection.setImageBlank();
			mnCopyCollection.setText("&Copy Collection");
			mnCopyCollection.setAccelerator(SWT.MOD1 + 'C');
			mnCopyCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copyCollections();
				}
			});
			
			
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			//Rename Collection
			AccMenuItem mnFileRenameCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileRenameCollection.setText("Rena&me Collection...");
			mnFileRenameCollection.setImageBlank();
			mnFileRenameCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.renameSelectedCollection();
				}
			});
			
			//Clear Collection
			AccMenuItem mnFileClearCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileClearCollection.setText("C&lear Collection");
			mnFileClearCollection.setImageBlank();
			mnFileClearCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.clearSelectedCollections();
				}
			});
			
			//Drop Collection 
			AccMenuItem mnFileDropCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileDropCollection.setText("D&rop Collection");
			mnFileDropCollection.setImageBlank();
			mnFileDropCollection.setAccelerator(SWT.DEL);
			mnFileDropCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.dropSelectedCollections();
				}
			});
			
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			
			//Open "Add Index" tab
			AccMenuItem mnFileAddIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileAddIndex.setText("Add Inde&x...");
			mnFileAddIndex.setImageBlank();
			// Adding an index is disabled when the selected node reports isSystemIndexes.
			mnFileAddIndex.setEnabled(!selectedCollections.first.get(0).isSystemIndexes());
			mnFileAddIndex.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.openIndexTab();
				}
			});


			//Show collection stats
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			AccMenuItem mnFileShowCollStats = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileShowCollStats.setText("S&how Statistics");
			mnFileShowCollStats.setImageBlank();
			mnFileShowCollStats.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.showCollectionStats();
				}
			});
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			
			AccMenuItem refreshCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
			refreshCollection.setText("Refres&h Selected Item");
			refreshCollection.setImageBlank();
			refreshCollection.setAccelerator(SWT.MOD1 + 'R'); 
			refreshCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					refreshCollection();
				}
			});

		} else { //more than 1 collection selected

			// Copy and export are offered only when every selected collection comes from one
			// database, because both need a single source database. Clear and drop below are
			// offered either way.
			if (selectedCollections.second ) {  //db is same for all selected collections
				
				// Copy Collections
				AccMenuItem mnCopy = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnCopy.setImageBlank();
				mnCopy.setText("&Copy Collections");
				mnCopy.setAccelerator(SWT.MOD1 + 'C');
				mnCopy.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						copyCollections();
					}
				});
				
				// Export Collections
				AccMenuItem mnExport = new AccMenuItem(connTreeMenu, SWT.NONE);
				mnExport.setImageBlank();
				mnExport.setText("&Export Collections...");
				mnExport.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						exportCollections();
					}
				});
				
				new MenuItem(connTreeMenu, SWT.SEPARATOR);
			}
			
			//Clear Collections
			AccMenuItem mnClear = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnClear.setText("C&lear Collections");
			mnClear.setImageBlank();
			mnClear.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.clearSelectedCollections();
				}
			});

			//Drop Collections
			AccMenuItem mnDrop = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnDrop.setText("&Drop Collections");
			mnDrop.setImageBlank();
			mnDrop.setAccelerator(SWT.DEL);
			mnDrop.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.dropSelectedCollections();
				}
			});
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
		}
		
	}
	
	/**
	 * Builds the connection menu only when exactly one item is selected and it is a connection.
	 * Several connections, or a connection mixed with other nodes, get nothing here.
	 */
	private void fillConnectionMenuItems() {

		int selCount = getActionableConnections().size();

		if (selCount == 1) {
			
			// Show Server Info submenu
			createServerInfoMenu();

			new MenuItem(connTreeMenu, SWT.SEPARATOR);
						
			MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
			openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
			openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
			openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
			openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					openIntelliShell();
				}
			});

			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			
			// Add Database menu item
			AccMenuItem mnFileDatabaseAdd = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileDatabaseAdd.setText("&Add Database...");
			mnFileDatabaseAdd.setImageBlank();
			mnFileDatabaseAdd.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.addDatabase();
				}
			});

			new MenuItem(connTreeMenu, SWT.SEPARATOR);

			// Refresh all items
			AccMenuItem refreshConnection = new AccMenuItem(connTreeMenu, SWT.NONE);
			refreshConnection.setText("Refres&h Selected Item");
			refreshConnection.setImageBlank();
			refreshConnection.setAccelerator(SWT.MOD1 + 'R'); 
			refreshConnection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// For a connection node, the refresh targets the whole connection.
					refreshAll();
				}
			});
		}
	}
	
	/**
	 * Adds index entries to the context menu. Modify and drop are disabled for the _id index. With
	 * several indexes selected, drop is disabled if any of them is the _id index. The trailing
	 * separator is added even when the list is empty, for example on a mixed selection.
	 */
	private void fillIndexMenuItems() {
		List<IndexNode> selectedIndexes = getActionableIndexes().first;
		if (selectedIndexes.size()==1) {
			//Modify Index
			AccMenuItem mnFileModifyIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileModifyIndex.setText("&Modify Index...");
			mnFileModifyIndex.setImageBlank();
			mnFileModifyIndex.setEnabled(!selectedIndexes.get(0).isIdIndex());
			mnFileModifyIndex.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.openIndexTab();
				}
			});

			//Show Index Properties
			AccMenuItem mnFileIndexProperties = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileIndexProperties.setText("&Show Properties");
			mnFileIndexProperties.setImageBlank();
			mnFileIndexProperties.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.showIndexProperties();
				}
			});

			
			new MenuItem(connTreeMenu, SWT.SEPARATOR);
			
			//Drop Index
			AccMenuItem mnFileDropIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileDropIndex.setText("&Drop Index");
			mnFileDropIndex.setAccelerator(SWT.DEL);
			mnFileDropIndex.setImageBlank();
			mnFileDropIndex.setEnabled(!selectedIndexes.get(0).isIdIndex());
			mnFileDropIndex.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.dropSelectedIndices();
				}
			});
			// The default item mirrors openDefaultView: properties for the _id index, and the
			// modify tab for any other index.
			if (selectedIndexes.get(0).isIdIndex()) {
				connTreeMenu.setDefaultItem(mnFileIndexProperties);
			} else {
				connTreeMenu.setDefaultItem(mnFileModifyIndex);
			}
		} else if (selectedIndexes.size()>1) {
			//Drop Index(es)
			AccMenuItem mnFileDropIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
			mnFileDropIndex.setText("&Drop Indices");
			mnFileDropIndex.setAccelerator(SWT.DEL);
			mnFileDropIndex.setImageBlank();
			mnFileDropIndex.setEnabled(!containsIdIndex(selectedIndexes));
			mnFileDropIndex.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appWindow.dropSelectedIndices();
				}
			});
		}
		new MenuItem(connTreeMenu, SWT.SEPARATOR);
	}


	/**
	 * Rebuilds the context menu from the current selection each time it is filled. Old items are
	 * disposed first so entries do not pile up. The first selected item's type picks the section,
	 * and Refresh All, plus Disconnect for a single selection, is appended after it.
	 */
	@Override
	protected void fillPopupMenu() {
		//Remove all menu items before re-creating
		for(MenuItem item: connTreeMenu.getItems()) {
			item.dispose();
		}
		TreeItem[] sel = connTree.getSelection();
		// With nothing selected, the menu is left empty, without even Refresh All.
		if (sel == null || sel.length == 0) return;

		final Object selData = sel[0].getData();

		if (selData instanceof CollectionNode) {
			fillCollectionMenuItems();
        } else if (selData instanceof DatabaseNode) {
        	fillDatabaseMenuItems();
        } else if (selData instanceof ConnectionNode) {
        	fillConnectionMenuItems();
        } else if (selData instanceof IndexNode) {
        	fillIndexMenuItems();
        }
		//refresh all
		AccMenuItem refreshAll = new AccMenuItem(connTreeMenu, SWT.NONE);
		refreshAll.setText("&Refresh All");
		refreshAll.setImageBlank();
		refreshAll.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'R');
		refreshAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshAll();
			}
		});

		// Disconnect is offered only for a single selected item. Its listener captures the sel
		// array from when the menu was built, not the selection at click time.
		if (sel.length==1) {
        	// Disconnect Button
        	AccMenuItem disconnectItem = new AccMenuItem(connTreeMenu, SWT.NONE);
        	disconnectItem.setText("Disconnect");
        	disconnectItem.setImageBlank();

        	disconnectItem.addSelectionListener(new SelectionAdapter() {
        		@Override
        		public void widgetSelected(SelectionEvent e) {
        			// Collection and database nodes are walked up to their connection node, and
        			// the connection is closed only when a ConnectionNode is reached this way.
        			Object item = sel[0].getData();
        			if (item instanceof CollectionNode)
        				item = ((CollectionNode)item).getParent();
        			if (item instanceof DatabaseNode)
        				item = ((DatabaseNode)item).getParent();
        			if (item instanceof ConnectionNode) 
        				appWindow.controller.closeConnection(((ConnectionNode)item).getConnection());
        		}
        	});				
		}
	}
	
	/**
	 * Finds the connection that owns the first selected item, by climbing its parents (three
	 * levels for an index, two for a collection, one for a database), and asks the controller to
	 * refresh that connection. The selected node is passed along as well.
	 */
	public void refreshAll() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) return;

		Object item = sel[0].getData();

		// check the type and find it's owning connection
		if (item instanceof CollectionNode) {
			Connection connection = ((CollectionNode)item).getParent().getParent().getConnection();
			appWindow.controller.refreshConnection(connection, item);
		} else if (item instanceof DatabaseNode) {
			Connection connection = ((DatabaseNode)item).getParent().getConnection();
			appWindow.controller.refreshConnection(connection, item);
		} else if (item instanceof ConnectionNode) {
			Connection connection = ((ConnectionNode)item).getConnection();
			appWindow.controller.refreshConnection(connection, item);
		} else if (item instanceof IndexNode) {
			Connection connection = ((IndexNode)item).getParent().getParent().getParent().getConnection();
			appWindow.controller.refreshConnection(connection, item);
		}
	}
	
	/**
	 * Builds a cascade item whose submenu holds two push items, server status and build info; each
	 * calls the window directly.
	 */
	private void createServerInfoMenu() { // create a "Show Server Info" sub-menu item
		final AccMenuItem mnFileShowServerInfo = new AccMenuItem(connTreeMenu, SWT.CASCADE);
		mnFileShowServerInfo.setText("Show Server In&fo");
		mnFileShowServerInfo.setImageBlank();

		final Menu menuServerInfo = new Menu(connTreeMenu);
		mnFileShowServerInfo.setMenu(menuServerInfo);

		// Show ServerStatus
		MenuItem mnFileShowServerStatus = new MenuItem(menuServerInfo, SWT.PUSH);
		mnFileShowServerStatus.setText("Server Stat&us");
		mnFileShowServerStatus.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				appWindow.showServerStatus();
			}
		});

		// Show ServerBuildInfo
		MenuItem mnFileShowServerBuildInfo = new MenuItem(menuServerInfo, SWT.PUSH);
		mnFileShowServerBuildInfo.setText("Server &Build Info");
		mnFileShowServerBuildInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				appWindow.showServerBuildInfo();
			}
		});
	}
	
	/**
	 * Returns the selected collections plus a flag that is true when they all share one parent
	 * database. Any item that is not a collection makes the result empty with a false flag.
	 * Placeholders are skipped. Parents are compared by reference, so they must be the same
	 * DatabaseNode instance. For example, collections a and b from database X and c from database
	 * Y give the list [a, b, c] with false. If only placeholders are selected, the list is empty
	 * but the flag stays true.
	 */
	Tuple<List<CollectionNode>, Boolean> getActionableCollections()	{

		List<CollectionNode> selectedCollections = new ArrayList<>();
		
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0)	{
			//empty
			return new Tuple<List<CollectionNode>, Boolean> (selectedCollections, false);
		}

		// Selected collections must be inside one database
		boolean allFromTheSameDB = true;
		DatabaseNode selectedDB = null;

		for(TreeItem treeItem: sel) {
			if (treeItem.getData() instanceof CollectionNode ) {
				CollectionNode selCollection = (CollectionNode)treeItem.getData();
				if (selCollection.isPlaceholder()) {
					continue;
				}
				selectedCollections.add(selCollection);
				if( selectedDB == null) {
					selectedDB = selCollection.getParent();
				} else {
					if(selectedDB != (selCollection.getParent())) {
						allFromTheSameDB = false;
						// A mismatch only clears the flag; the collection has already been added,
						// so the list still holds every non-placeholder collection.
						continue;
					}
				}
			} else {
				selectedCollections.clear();
				return new Tuple<List<CollectionNode>, Boolean> (selectedCollections, false);
			}
		}
		
		return new Tuple<List<CollectionNode>, Boolean> (selectedCollections, allFromTheSameDB);
	}

	/**
	 * Works like getActionableCollections one level down: it returns the selected indexes and
	 * whether they share one parent collection instance. Any item that is not an index empties the
	 * result.
	 */
	Tuple<List<IndexNode>, Boolean> getActionableIndexes()	{

		List<IndexNode> selectedIndexes = new ArrayList<>();

		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0)	{
			//empty
			return new Tuple<List<IndexNode>, Boolean> (selectedIndexes, false);
		}
		// Selected indexes must be inside one collection
		boolean allFromTheSameCollection = true;
		CollectionNode selectedCollection = null;
		for(TreeItem treeItem: sel) {
			if (treeItem.getData() instanceof IndexNode) {
				IndexNode selIndex = (IndexNode)treeItem.getData();
				if (selIndex.isPlaceholder()) {
					continue;
				}
				selectedIndexes.add(selIndex);
				if( selectedCollection == null) {
					selectedCollection = selIndex.getParent();
				} else {
					if(selectedCollection != (selIndex.getParent())) {
						allFromTheSameCollection = false;
						continue;
					}
				}
			} else {
				selectedIndexes.clear();
				return new Tuple<List<IndexNode>, Boolean> (selectedIndexes, false);
			}
		}
		
		return new Tuple<List<IndexNode>, Boolean> (selectedIndexes, allFromTheSameCollection);
	}

	/**
	 * Used to disable the bulk drop entry when any selected index is the _id index.
	 */
	static boolean containsIdIndex(List<IndexNode> indexNodes) {
		for (IndexNode indexNode: indexNodes) {
			if( indexNode.isIdIndex() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All-or-nothing: returns every selected database only when the selection contains databases
	 * alone, and otherwise an empty list. Unlike collections and indexes, no placeholder check is
	 * made.
	 */
	List<DatabaseNode> getActionableDatabases()	{

		List<DatabaseNode> selectedDatabases = new ArrayList<>();
		
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0)	{
			return selectedDatabases;
		}
		for(TreeItem treeItem: sel) {
			if (treeItem.getData() instanceof DatabaseNode ) {
				DatabaseNode selDatabase = (DatabaseNode)treeItem.getData();
				selectedDatabases.add(selDatabase);
			} else {
				selectedDatabases.clear();
				return selectedDatabases;
			}
		}
		
		return selectedDatabases;
	}
	
	/**
	 * Same all-or-nothing rule for connection nodes; a mixed selection yields an empty list.
	 */
	List<ConnectionNode> getActionableConnections()	{

		List<ConnectionNode> selectedConnections = new ArrayList<>();
		
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0)	{
			return selectedConnections;
		}
		for(TreeItem treeItem: sel) {
			if (treeItem.getData() instanceof ConnectionNode ) {
				ConnectionNode selConnection = (ConnectionNode)treeItem.getData();
				selectedConnections.add(selConnection);
			} else {
				selectedConnections.clear();
				return selectedConnections;
			}
		}
		
		return selectedConnections;
	}
	
	/**
	 * Exports only when the selection is non-empty and all from one database. The connection and
	 * database name come from the first collection, and only the collection names are passed on.
	 */
	private void exportCollections() {
		Tuple<List<CollectionNode>, Boolean> selectedCollections = getActionableCollections();

		if(selectedCollections.first.size()==0 || !selectedCollections.second) {
			return;
		}

		List<String> exportCollections = new ArrayList<>();
		for(CollectionNode collection: selectedCollections.first) {
			exportCollections.add(collection.getName());
		}
		appWindow.exportCollections(selectedCollections.first.get(0).getConnection(), 
				selectedCollections.first.get(0).getDatabaseName(), exportCollections);
	}
	
	/**
	 * Loads the collection clipboard from the selection, which must hold only non-placeholder
	 * collections of one database. Any database clipboard is cleared first, so a failed copy
	 * leaves nothing to paste. For example, selecting a bucket and a plain collection stores the
	 * bucket's member collections plus the plain one. The hint dialog is shown only when the copy
	 * succeeds.
	 */
	public void copyCollections()	{
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0)	{
			return;
		}
		
		copySourceDatabase = null;
		copySourceCollections.clear();
		DatabaseNode selectedDB = null;
		for(TreeItem treeItem: sel) {
			// As in getActionableCollections, placeholders are skipped.
			if (treeItem.getData() instanceof CollectionNode ) {
				CollectionNode selCollection = (CollectionNode)treeItem.getData();
				if (selCollection.isPlaceholder()) {
					continue;
				}
				// A bucket node stands for its .files collection; its .chunks collection goes too.
				copySourceCollections.addAll(selCollection.isGridFsBucket() ? selCollection.getBucketCollections() : List.of(selCollection));
				if( selectedDB == null) {
					selectedDB = selCollection.getParent();
				} else {
					if(selectedDB != (selCollection.getParent())) {
						// Collections are added before the database check, so the list is emptied
						// here to avoid keeping a partial mix of two databases.
						copySourceCollections.clear();
						return;  // from different databases
					}
				}
			} else {
				copySourceCollections.clear();
				return;
			}
		}

		//collections from the same db selected
		MessageDialogs.openDontAskAgainDialog(appWindow.getShell(), "Copy Collections", 
		"How to copy collections between databases:\n\n" + 
		 "Right-click your target database, then choose \"Paste Collections\".", 
		 MessageDialog.INFORMATION, "copy_collections", IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Needs exactly one selected item. The collection clipboard is always emptied, but
	 * copySourceDatabase is replaced only when that item is a database; a different node type
	 * leaves any earlier database in place. The hint dialog is shown in both cases and uses the
	 * same key as copyCollections.
	 */
	public void copyDatabaseCollections()	{
		TreeItem[] sel = connTree.getSelection();
		if ( (sel == null) || (sel.length != 1) )	{
			return;
		}
		copySourceCollections.clear();
		if (sel[0].getData() instanceof DatabaseNode) {
			copySourceDatabase  = (DatabaseNode)sel[0].getData();
		}
		MessageDialogs.openDontAskAgainDialog(appWindow.getShell(), "Copy Collections", 
			"How to copy collections between databases:\n\n" + 
			 "Right-click your target database, then choose \"Paste Collections\".", 
			 MessageDialog.INFORMATION, "copy_collections", IDialogConstants.OK_LABEL, true);
	}
	
	
	/**
	 * True after a successful copyCollections, until another copy empties the list; pasting does
	 * not empty it.
	 */
	public boolean hasCopySourceCollection() {
		return copySourceCollections.size() > 0;
	}
	
	public boolean hasCopySourceDatabase() {
		return copySourceDatabase != null;
	}
	
	/**
	 * The target must be exactly one selected database with nothing else selected. The clipboard
	 * is kept afterwards, so the same collections can be pasted into further databases.
	 */
	private void pasteCollections() {
		if (!hasCopySourceCollection()) return; //first check if anything to paste 
		
		List<DatabaseNode> selDBs = getActionableDatabases();
		if (selDBs.size() != 1) return;
		appWindow.copyCollections(copySourceCollections, selDBs.get(0), false);
	}

	/**
	 * Copies all collections of the stored source database into the single selected target
	 * database. The clipboard is not cleared, so it can be pasted again.
	 */
	public void pasteDatabaseCollections() {
		TreeItem[] sel = connTree.getSelection();
		if ( (sel == null) || (sel.length != 1) )	{
			return;
		}
		
		if (!hasCopySourceDatabase()) return; //first check if anything to paste 
		
		if (sel[0].getData() instanceof DatabaseNode) {
			DatabaseNode targetDatabase  = (DatabaseNode)sel[0].getData();
			appWindow.copyDatabaseCollections(copySourceDatabase, targetDatabase);
		}
	}
}
