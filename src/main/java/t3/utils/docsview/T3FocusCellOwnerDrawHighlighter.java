package t3.utils.docsview;

import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;

/**
 * Draws the focused cell of a T3TableViewer highlighted, also while the table has no focus.
 */
public class T3FocusCellOwnerDrawHighlighter extends FocusCellOwnerDrawHighlighter {

	public T3FocusCellOwnerDrawHighlighter(T3TableViewer viewer) {
		super(viewer, false);
	}
}
