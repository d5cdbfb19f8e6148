package t3.utils;

import java.util.Objects;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Finds tree items by their data.
 */
public class TreeScanner {

	private TreeScanner() {
	}

	/**
	 * Searches the items and all their descendants, depth first, for the first item whose data
	 * equals the given object. Returns null when there is none.
	 */
	public static TreeItem find(TreeItem[] items, Object data) {
		for (TreeItem item : items) {
			if (Objects.equals(item.getData(), data)) {
				return item;
			}
			TreeItem found = find(item.getItems(), data);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
