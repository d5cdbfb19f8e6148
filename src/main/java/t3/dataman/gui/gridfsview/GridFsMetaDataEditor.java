/*
 * Dialog for editing a GridFS file's metadata as a JSON document, reusing the inherited JSON
 * editor and replacing its button bar with Validate, Clear, Cancel and OK buttons.
 */
package t3.dataman.gui.gridfsview;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.json.JsonDocEditor;
import t3.utils.json.JsonValidationCallback;

public class GridFsMetaDataEditor extends JsonDocEditor {

	public GridFsMetaDataEditor(Shell parentShell, JsonValidationCallback callback, int initialCursorStart, int initialCursorEnd){
		super(parentShell, callback, initialCursorStart, initialCursorEnd);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent){
		createButton(parent, VALIDATE_ID, "Validate", false);
		addButtonBarPadding(parent);
		// Clear closes the dialog at once with return code NO_ID, so callers get a result distinct
		// from OK_ID and CANCEL_ID.
		Button clearButton = createButton(parent, IDialogConstants.NO_ID, "Clear", false);
		clearButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				setReturnCode(IDialogConstants.NO_ID);
				close();
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// OK is the default button, and its label comes from the inherited okTitle.
		createButton(parent, IDialogConstants.OK_ID, okTitle, true);
	}
}
