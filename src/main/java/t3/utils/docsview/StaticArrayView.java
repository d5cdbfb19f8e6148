package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * Shows the elements of an array (a shell result): each object element as a document, each other
 * element as a document with the one field "value".
 */
public class StaticArrayView extends CollectionViewer {
	protected final DBValueConverter converter;

	public StaticArrayView(Composite parent, CollectionViewerApp app, DocsViewContainer.Views defaultView,
			DBValueConverter converter) {
		super(parent, SWT.NONE, app, null);
		this.converter = converter != null ? converter : valueConverter;
		createResultView(defaultView, this.converter, true, false);
	}

	/**
	 * Shows the array's elements; a field that is no array is shown as a single element.
	 */
	public void showArray(Field arrayField) {
		DocumentList list = new DocumentList(arrayField == null ? "" : arrayField.getName());
		if (arrayField instanceof ObjectField) {
			for (Field element : ((ObjectField) arrayField).getFields())
				list.addField(toDocument(element));
		} else if (arrayField != null)
			list.addField(toDocument(arrayField));
		container = list;
		docsView.showDocuments(list);
		int n = list.getFields().size();
		lblStatus.setText(n == 1 ? "1 element" : n + " elements");
	}

	private Document toDocument(Field element) {
		if (element instanceof ObjectField && !(element instanceof Document)
				&& element.getType() != t3.utils.document.FieldType.ARRAY)
			return converter.toDocument(converter.toDBValue(element), element.getName());
		Document doc = new Document(element.getName());
		doc.addField(converter.toField("value", converter.toDBValue(element)));
		return doc;
	}

	@Override
	public void refresh() {
		if (container != null)
			docsView.showDocuments(container);
	}
}
