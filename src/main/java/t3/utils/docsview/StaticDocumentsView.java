package t3.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.collectionview.CollectionViewer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;

/**
 * Shows documents that were already read (a shell or aggregation result) without paging.
 */
public class StaticDocumentsView extends CollectionViewer {

	/**
	 * multipleDocuments numbers the documents in the views; a single document is shown opened.
	 */
	public StaticDocumentsView(Composite parent, CollectionViewerApp app, DocsViewContainer.Views defaultView,
			boolean multipleDocuments) {
		super(parent, SWT.NONE, app, null);
		createResultView(defaultView, valueConverter, multipleDocuments, false);
	}

	public void showDocuments(List<Document> documents) {
		DocumentList list = new DocumentList("");
		for (Document d : documents)
			list.addField(d);
		container = list;
		docsView.showDocuments(list);
		lblStatus.setText(documents.size() == 1 ? "1 document" : documents.size() + " documents");
	}

	/**
	 * There is nothing to read again.
	 */
	@Override
	public void refresh() {
		if (container != null)
			docsView.showDocuments(container);
	}
}
