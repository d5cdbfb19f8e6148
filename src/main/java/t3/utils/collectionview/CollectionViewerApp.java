package t3.utils.collectionview;

import java.util.Comparator;

import t3.utils.DBValueConverter;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.editors.CellEditorProvider;

/**
 * What the collection viewers and the tabs built on them need from the application: the shared
 * data-layer objects and factories for per-view helpers.
 */
public interface CollectionViewerApp {

	public CellEditorProvider getCellEditorProvider();

	/**
	 * A new comparator for the column sorting of a docs view.
	 */
	public Comparator<Object> createColComparator();

	public DBValueConverter createDBValueConverter();

	public ConnectionManager getConnectionManager();

	public DocsViewController getDocsViewController();

	/**
	 * Cancels a background operation; called when the user cancels it in the operations pane.
	 */
	public void cancelTask(BackgroundOperation operation);
}
