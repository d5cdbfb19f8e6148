/*
 * Collects a query and, for an update, an update document and the multi flag. createDialogArea
 * builds the fields and picks the focus. okPressed parses each text with JsonParserMongoDB; on a
 * parse error it shows the message with row and column, focuses the failing field, places the
 * caret near the error and keeps the dialog open. The caller reads getQuery, getUpdate and isMulti
 * after OK; query and update stay null until a successful OK, and update stays null for Remove.
 */
package t3.utils.collectionview;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.mongodb.BasicDBObject;

import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * The Update and Remove dialogs: a query and, for an update, the update document and whether all
 * matching documents are changed. OK is accepted only when the JSON parses.
 */
public class QueryActionDialog extends Dialog {
	private final boolean isUpdate;
	private final String collection;
	private final String initialQuery;
	private final boolean selectQuery;

	private Text txtQuery;
	private Text txtUpdate;
	private Button btnMulti;

	private BasicDBObject query;
	private BasicDBObject update;
	/**
	 * Read from the checkbox only in update mode, so isMulti stays true for Remove.
	 */
	private boolean multi = true;

	public QueryActionDialog(Shell parent, boolean isUpdate, String collection, String query, boolean selectQuery) {
		super(parent);
		this.isUpdate = isUpdate;
		this.collection = collection;
		// A null or blank query shows "{}", so the field starts with a query that matches every
		// document.
		this.initialQuery = query == null || query.trim().isEmpty() ? "{}" : query;
		this.selectQuery = selectQuery;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(isUpdate ? "Update Documents" : "Remove Documents");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite c = new Composite(area, SWT.NONE);
		c.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(480, SWT.DEFAULT).create());
		c.setLayout(GridLayoutFactory.fillDefaults().create());
		new Label(c, SWT.NONE).setText((isUpdate ? "Update" : "Remove") + " the documents of \"" + collection
				+ "\" matching the query:");
		txtQuery = text(c, initialQuery);
		if (isUpdate) {
			new Label(c, SWT.NONE).setText("Update:");
			txtUpdate = text(c, "{ $set: { } }");
			btnMulti = new Button(c, SWT.CHECK);
			btnMulti.setText("Update all matching documents (else the first one only)");
			btnMulti.setSelection(true);
		}
		// txtUpdate exists only in update mode; Remove always takes the first branch, so the else
		// branch never reaches a null txtUpdate.
		if (selectQuery || !isUpdate) {
			txtQuery.setFocus();
			txtQuery.selectAll();
		} else
			txtUpdate.setFocus();
		return area;
	}

	private Text text(Composite parent, String content) {
		Text t = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		t.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 70).create());
		t.setText(content);
		return t;
	}

	@Override
	protected void okPressed() {
		JsonParserMongoDB parser = new JsonParserMongoDB();
		// Tracks which field is being parsed so the error handler focuses that one; it switches to
		// txtUpdate just before that parse.
		Text current = txtQuery;
		try {
			query = parser.parse(txtQuery.getText());
			if (isUpdate) {
				current = txtUpdate;
				update = parser.parse(txtUpdate.getText());
				// Returning here skips super.okPressed, so the dialog stays open.
				if (update.keySet().isEmpty()) {
					MessageDialog.openError(getShell(), getShell().getText(), "The update document is empty.");
					return;
				}
				multi = btnMulti.getSelection();
			}
		} catch (JsonParseException e) {
			MessageDialog.openError(getShell(), getShell().getText(),
					e.getMessage() + " at line " + e.getErrRow() + ", col " + e.getErrCol());
			current.setFocus();
			// Puts the caret one before the reported error position, never below zero: 5 gives 4,
			// and 0 gives 0.
			current.setSelection(Math.max(e.getErrPos() - 1, 0));
			return;
		}
		super.okPressed();
	}

	public BasicDBObject getQuery() {
		return query;
	}

	public BasicDBObject getUpdate() {
		return update;
	}

	public boolean isMulti() {
		return multi;
	}
}
