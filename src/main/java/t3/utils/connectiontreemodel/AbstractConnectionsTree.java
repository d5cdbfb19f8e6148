package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;

import t3.utils.connman.Connection;
import t3.utils.gui.ImageSource;

/**
 * The tree of open connections: connection, database, collection (or GridFS bucket) and index
 * nodes. The SWT Tree is created as a direct child of the parent passed in, and nothing else is
 * added to that parent. The input of the viewer is a List of ConnectionNodes. Collections and
 * indexes are read in the background when their parent is first expanded. The popup menu is
 * emptied and refilled by fillPopupMenu each time it opens.
 */
public abstract class AbstractConnectionsTree {

	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ConnectionsTree:load");
		t.setDaemon(true);
		return t;
	});

	protected final TreeViewer connTreeViewer;
	protected final Tree connTree;
	protected final Menu connTreeMenu;
	protected final ConnectionsTreeContentProvider connTreeContents;

	private final Image iconConnection;
	private final Image iconDatabase;
	private final Image iconCollection;
	private final Image iconBucket;
	private final Image iconIndex;

	public AbstractConnectionsTree(Composite parent) {
		iconConnection = ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png");
		iconDatabase = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
		iconCollection = ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");
		iconBucket = ImageSource.getImage("/t3/utils/fc/connection/16x16/gridfs.png");
		iconIndex = ImageSource.getImage("/t3/utils/fc/connection/16x16/index.png");

		connTreeViewer = new TreeViewer(parent, getTreeStyle());
		connTree = connTreeViewer.getTree();
		connTreeContents = new ConnectionsTreeContentProvider();
		connTreeViewer.setContentProvider(connTreeContents);
		connTreeViewer.setLabelProvider(new ConnectionsTreeLabelProvider());

		connTreeMenu = new Menu(connTree);
		connTree.setMenu(connTreeMenu);
		connTreeMenu.addListener(SWT.Show, e -> fillPopupMenu());
	}

	/**
	 * Style bits of the Tree; read once, while the tree is created.
	 */
	protected int getTreeStyle() {
		return SWT.V_SCROLL | SWT.H_SCROLL;
	}

	/**
	 * Called each time the popup menu opens, to fill connTreeMenu for the current selection.
	 */
	protected abstract void fillPopupMenu();

	public Tree getConnTree() {
		return connTree;
	}

	public TreeViewer getConnTreeViewer() {
		return connTreeViewer;
	}

	public boolean hasFocus() {
		return !connTree.isDisposed() && connTree.isFocusControl();
	}

	private Object getFirstSelected() {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) {
			return null;
		}
		return sel[0].getData();
	}

	/**
	 * Reads the collections of the selected database again, so collections created meanwhile
	 * show up and dropped ones go away.
	 */
	public void refreshDatabase() {
		Object data = getFirstSelected();
		if (data instanceof DatabaseNode) {
			loadCollections((DatabaseNode) data, true, null);
		}
	}

	/**
	 * Reads the collections of the selected collection's database and then the collection's
	 * indexes again (for a bucket, those of its two collections).
	 */
	public void refreshCollection() {
		Object data = getFirstSelected();
		if (!(data instanceof CollectionNode)) {
			return;
		}
		CollectionNode collectionNode = (CollectionNode) data;
		if (collectionNode.isPlaceholder() || collectionNode.getParent() == null) {
			return;
		}
		DatabaseNode databaseNode = collectionNode.getParent();
		loadCollections(databaseNode, false, () -> {
			List<CollectionNode> targets = collectionNode.isGridFsBucket()
					? collectionNode.getBucketCollections() : List.of(collectionNode);
			List<CollectionNode> current = databaseNode.getCollections();
			for (CollectionNode target : targets) {
				if (current.contains(target)) {
					loadIndexes(target);
				}
			}
		});
	}

	/**
	 * Reads everything of a connection again: its database names, the collections of each database
	 * read before, and the indexes of each collection read before. A failure to read the database
	 * names is reported through onError (on the UI thread) and leaves the tree unchanged.
	 */
	public void refreshConnectionNode(ConnectionNode connectionNode, Consumer<String> onError) {
		Connection connection = connectionNode.getConnection();
		Display display = connTree.getDisplay();
		BACKGROUND.execute(() -> {
			String errMsg = null;
			try {
				connection.refreshDatabaseNames();
			} catch (RuntimeException e) {
				Logger.error(e, "Could not read the database names of " + connection.getConnectionInfo().toShortString());
				errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			final String error = errMsg;
			runOnUi(display, () -> {
				if (error != null) {
					if (onError != null) {
						onError.accept(error);
					}
					return;
				}
				connectionNode.populateDatabases();
				refreshKeepingExpansion(connectionNode);
				for (DatabaseNode databaseNode : connectionNode.getDatabases()) {
					if (databaseNode.isCollectionsLoaded()) {
						loadCollections(databaseNode, true, null);
					}
				}
			});
		});
	}

	/**
	 * Reads a database's collection names in the background and then rebuilds its nodes. With
	 * reloadIndexes, every collection whose indexes were read before has them read again. then
	 * (may be null) runs on the UI thread after a successful read.
	 */
	void loadCollections(DatabaseNode databaseNode, boolean reloadIndexes, Runnable then) {
		Connection connection = databaseNode.getConnection();
		if (connection == null || databaseNode.isLoading()) {
			return;
		}
		Display display = connTree.getDisplay();
		databaseNode.setLoading(true);
		connection.refreshCollectionNames(databaseNode.getName(), errMsg -> {
			runOnUi(display, () -> {
				databaseNode.setLoading(false);
				if (!Strings.isNullOrEmpty(errMsg)) {
					databaseNode.setLoadError(errMsg);
					refreshKeepingExpansion(databaseNode);
					return;
				}
				databaseNode.populateCollections();
				refreshKeepingExpansion(databaseNode);
				if (reloadIndexes) {
					for (CollectionNode collectionNode : databaseNode.getCollections()) {
						if (collectionNode.isIndexesLoaded()) {
							loadIndexes(collectionNode);
						}
					}
				}
				if (then != null) {
					then.run();
				}
			});
			return null;
		});
	}

	/**
	 * Reads a collection's index names in the background and then rebuilds its index nodes.
	 */
	void loadIndexes(CollectionNode collectionNode) {
		Connection connection = collectionNode.getConnection();
		if (connection == null || collectionNode.isLoading() || collectionNode.isPlaceholder()
				|| collectionNode.isGridFsBucket()) {
			return;
		}
		Display display = connTree.getDisplay();
		String database = collectionNode.getDatabaseName();
		String collection = collectionNode.getName();
		collectionNode.setLoading(true);
		BACKGROUND.execute(() -> {
			List<String> names = new ArrayList<>();
			String errMsg = null;
			try {
				for (Document index : connection.getClient().getDatabase(database).getCollection(collection).listIndexes()) {
					names.add(index.getString("name"));
				}
			} catch (RuntimeException e) {
				Logger.error(e, "Could not read the indexes of " + database + "." + collection);
				errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			final String error = errMsg;
			runOnUi(display, () -> {
				collectionNode.setLoading(false);
				if (error != null) {
					collectionNode.setLoadError(error);
				} else {
					collectionNode.setIndexNames(names);
				}
				refreshKeepingExpansion(collectionNode);
			});
		});
	}

	/**
	 * Refreshes an element and its subtree. When children are added or removed the viewer reuses
	 * items for other elements and loses the expanded state below them, so the expanded elements
	 * are set again afterwards.
	 */
	private void refreshKeepingExpansion(Object element) {
		Object[] expanded = connTreeViewer.getExpandedElements();
		connTreeViewer.refresh(element, true);
		connTreeViewer.setExpandedElements(expanded);
	}

	/**
	 * Runs the task on the UI thread unless the tree or the display is gone by then.
	 */
	private void runOnUi(Display display, Runnable task) {
		if (display.isDisposed()) {
			return;
		}
		try {
			display.asyncExec(() -> {
				if (!connTree.isDisposed()) {
					task.run();
				}
			});
		} catch (SWTException e) {
			// The display was disposed between the check and the call.
		}
	}

	/**
	 * Content of the tree. Expanding a database or a collection for the first time starts reading
	 * its children; a placeholder is shown meanwhile.
	 */
	public class ConnectionsTreeContentProvider implements ITreeContentProvider {

		private boolean showIndexes = false;

		/**
		 * Whether collections have their indexes as children.
		 */
		public void setShowIndexes(boolean showIndexes) {
			this.showIndexes = showIndexes;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List<?>) {
				return ((List<?>) inputElement).toArray();
			}
			return new Object[0];
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof ConnectionNode) {
				return ((ConnectionNode) parentElement).getDatabases().toArray();
			}
			if (parentElement instanceof DatabaseNode) {
				DatabaseNode databaseNode = (DatabaseNode) parentElement;
				if (!databaseNode.isCollectionsLoaded() && !databaseNode.isLoading()) {
					loadCollections(databaseNode, false, null);
				}
				return databaseNode.getTreeChildren().toArray();
			}
			if (parentElement instanceof CollectionNode) {
				CollectionNode collectionNode = (CollectionNode) parentElement;
				if (collectionNode.isPlaceholder()) {
					return new Object[0];
				}
				if (collectionNode.isGridFsBucket()) {
					return collectionNode.getBucketCollections().toArray();
				}
				if (!showIndexes) {
					return new Object[0];
				}
				if (!collectionNode.isIndexesLoaded() && !collectionNode.isLoading()) {
					loadIndexes(collectionNode);
				}
				return collectionNode.getIndexChildren().toArray();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof DatabaseNode) {
				return ((DatabaseNode) element).getParent();
			}
			if (element instanceof CollectionNode) {
				return ((CollectionNode) element).getParent();
			}
			if (element instanceof IndexNode) {
				return ((IndexNode) element).getParent();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof ConnectionNode) {
				return true;
			}
			if (element instanceof DatabaseNode) {
				return ((DatabaseNode) element).hasTreeChildren();
			}
			if (element instanceof CollectionNode) {
				CollectionNode collectionNode = (CollectionNode) element;
				if (collectionNode.isPlaceholder()) {
					return false;
				}
				if (collectionNode.isGridFsBucket()) {
					return true;
				}
				return showIndexes && collectionNode.hasIndexChildren();
			}
			return false;
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}
	}

	private class ConnectionsTreeLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			return element != null ? element.toString() : "";
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof ConnectionNode) {
				return iconConnection;
			}
			if (element instanceof DatabaseNode) {
				return iconDatabase;
			}
			if (element instanceof CollectionNode) {
				CollectionNode collectionNode = (CollectionNode) element;
				if (collectionNode.isPlaceholder()) {
					return null;
				}
				return collectionNode.isGridFsBucket() ? iconBucket : iconCollection;
			}
			if (element instanceof IndexNode) {
				return ((IndexNode) element).isPlaceholder() ? null : iconIndex;
			}
			return null;
		}
	}
}
