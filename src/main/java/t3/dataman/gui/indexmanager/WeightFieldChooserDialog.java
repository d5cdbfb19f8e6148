package t3.dataman.gui.indexmanager;

import org.eclipse.swt.widgets.Shell;

import t3.utils.document.Document;
import t3.utils.gui.dialogs.FieldChooserDialog;

/**
 * Field chooser for the weights of a text index. It offers the scanned fields like the key field
 * chooser; the caller takes the "all text fields" entry out of the schema while it is open.
 */
public class WeightFieldChooserDialog extends FieldChooserDialog {

	public WeightFieldChooserDialog(Shell parentShell, Document schema) {
		super(parentShell, schema);
	}
}
