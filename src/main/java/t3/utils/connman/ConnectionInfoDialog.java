package t3.utils.connman;

import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the two fields of a connection: its name and its MongoDB connection string. Editing
 * keeps the connection's id.
 */
public class ConnectionInfoDialog extends Dialog {

	private final ConnectionInfo original;
	private Text txtName;
	private Text txtConnectionString;
	private Label lblError;
	private ConnectionInfo result;

	/**
	 * original is null for a new connection.
	 */
	public ConnectionInfoDialog(Shell parentShell, ConnectionInfo original) {
		super(parentShell);
		this.original = original;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(original == null ? "New Connection" : "Edit Connection");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(container);

		new Label(container, SWT.NONE).setText("Name:");
		txtName = new Text(container, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).hint(420, SWT.DEFAULT).applyTo(txtName);

		new Label(container, SWT.NONE).setText("Connection string:");
		txtConnectionString = new Text(container, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(txtConnectionString);

		new Label(container, SWT.NONE);
		Label lblHint = new Label(container, SWT.NONE);
		lblHint.setText("Example: mongodb://user:password@localhost:27017/?authSource=admin");

		lblError = new Label(container, SWT.WRAP);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).hint(420, convertHeightInCharsToPixels(2)).applyTo(lblError);
		lblError.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));

		if (original != null) {
			txtName.setText(original.getName());
			txtConnectionString.setText(original.getConnectionString());
		} else {
			txtConnectionString.setText("mongodb://localhost:27017");
		}
		txtName.addModifyListener(e -> validate());
		txtConnectionString.addModifyListener(e -> validate());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
		txtName.setFocus();
	}

	private void validate() {
		String error = null;
		if (txtName.getText().trim().isEmpty()) {
			error = "Enter a name for the connection.";
		} else {
			error = ConnectionInfo.validateConnectionString(txtConnectionString.getText());
		}
		lblError.setText(error == null ? "" : error);
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(error == null);
		}
	}

	@Override
	protected void okPressed() {
		UUID id = original != null ? original.getId() : UUID.randomUUID();
		result = new ConnectionInfo(id, txtName.getText().trim(), txtConnectionString.getText().trim());
		super.okPressed();
	}

	/**
	 * The connection entered, once the dialog was closed with OK; otherwise null.
	 */
	public ConnectionInfo getConnectionInfo() {
		return result;
	}
}
