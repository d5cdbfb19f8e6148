package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

import t3.utils.DBValueSerializer;
import t3.utils.editors.json.JsonEditor;
import t3.utils.document.Field;

/**
 * The JSON view of a DocsView: the shown documents as read-only JSON text, one after the other.
 * The selection is the document the caret is in.
 */
public class DocsJsonView {
	private final JsonEditor jsonEditor;
	private final List<Field> roots = new ArrayList<>();
	private final List<Integer> starts = new ArrayList<>();

	DocsJsonView(DocsView docsView) {
		// 4 (monospace) + 16 (compact): read-only, no wrapping.
		jsonEditor = new JsonEditor(docsView, SWT.NONE, 20);
		jsonEditor.getViewer().getTextWidget().addCaretListener(e -> docsView.fireSelectionChanged());
	}

	public JsonEditor getJsonEditor() {
		return jsonEditor;
	}

	void show(List<Field> shown, DBValueSerializer serializer) {
		roots.clear();
		starts.clear();
		StringBuilder text = new StringBuilder();
		for (Field root : shown) {
			if (text.length() > 0)
				text.append("\n\n");
			roots.add(root);
			starts.add(text.length());
			text.append(serializer.serialize(root).text);
		}
		jsonEditor.getDocument().set(text.toString());
	}

	/**
	 * The document (or stepped-into object) at the caret, or null.
	 */
	Field getSelectedRoot() {
		if (roots.isEmpty())
			return null;
		int caret = jsonEditor.getViewer().getTextWidget().getCaretOffset();
		int i = roots.size() - 1;
		while (i > 0 && starts.get(i) > caret)
			i--;
		return roots.get(i);
	}
}
