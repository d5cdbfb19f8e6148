package t3.utils.docsview.mongodb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import com.mongodb.Cursor;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.properties.AppProperties;

/**
 * Pages through an open cursor (a shell or aggregation result). The cursor only goes forward, so
 * the documents read so far are kept and earlier pages are shown from them; the cursor is closed
 * with the view.
 */
public class LiveCursorView extends CollectionViewer {
	protected final Cursor cursor;
	protected final List<Document> read = new ArrayList<>();
	protected boolean exhausted = false;
	/** The page asked for while more documents are read; from -1 is the last page. */
	protected int wantedFrom;
	protected int wantedLimit;

	public LiveCursorView(Composite parent, Cursor cursor, CollectionViewerApp app, DocsViewContainer.Views defaultView) {
		super(parent, SWT.NONE, app, null);
		this.cursor = cursor;
		createResultView(defaultView, valueConverter, true, true);
		addDisposeListener(e -> {
			Thread closer = new Thread(() -> {
				try {
					cursor.close();
				} catch (RuntimeException ex) {
					Logger.debug(ex, "Closing the cursor failed");
				}
			}, "LiveCursorView:close");
			closer.setDaemon(true);
			closer.start();
		});
		int limit = AppProperties.INSTANCE.getInitNumDocsInDocsView();
		if (txtLimit != null)
			txtLimit.setText(String.valueOf(limit));
		queryNext(0, limit);
	}

	/**
	 * Shows the page, reading from the cursor first as far as it needs.
	 */
	@Override
	public void queryNext(int from, int limit) {
		if (isBusy) {
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
			return;
		}
		wantedFrom = from;
		wantedLimit = Math.max(limit, 1);
		int needed = from < 0 ? Integer.MAX_VALUE : from + wantedLimit;
		if (exhausted || read.size() >= needed) {
			showPage();
			return;
		}
		isQueryOp = true;
		docsViewController.readCursor(cursor, "", read.size(), needed - read.size(), this);
		showOperationStatus("Reading documents...", true, true);
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed() || result == null)
			return;
		for (Field f : result.getDocsContainer().getFields()) {
			if (f instanceof Document)
				read.add((Document) f);
		}
		if (result.getTotalCount() >= 0)
			exhausted = true;
		showPage();
	}

	private void showPage() {
		int from = wantedFrom < 0 ? Math.max(0, read.size() - wantedLimit) : Math.min(wantedFrom, read.size());
		DocumentList page = new DocumentList("");
		for (Document d : read.subList(from, Math.min(read.size(), from + wantedLimit)))
			page.addField(d);
		isQueryOp = true;
		super.showResult(new QueryResult("", "", "", "", "", "", from, wantedLimit, exhausted ? read.size() : -1, page), true);
	}

	/**
	 * Shows the current page again (the cursor cannot be read twice).
	 */
	@Override
	public void refresh() {
		queryNext(getFrom(), getLimit());
	}
}
