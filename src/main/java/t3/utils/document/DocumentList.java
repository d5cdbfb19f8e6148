package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents of one result, named after their collection. The tree view shows the list itself
 * as a root node only when it is made visible (it starts hidden).
 */
public class DocumentList extends ObjectField {
	protected boolean visible = false;

	public DocumentList(String name) {
		super(name, FieldType.ARRAY);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public List<Document> getDocuments() {
		List<Document> docs = new ArrayList<>();
		for (Field f : fields) {
			if (f instanceof Document)
				docs.add((Document) f);
		}
		return docs;
	}
}
