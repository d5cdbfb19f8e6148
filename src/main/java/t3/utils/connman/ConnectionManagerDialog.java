/*
 * Shows the connections from the ConnectionManager in a two-column table and keeps that table in
 * step with the store. New and Edit run a ConnectionInfoDialog and save its result, and Delete
 * asks first and then removes by id; each action reloads the table from the manager afterwards.
 * Every selection change runs updateButtons, so Edit, Delete and Connect are enabled only while a
 * row is selected. Connect, double-click and Enter all end in okPressed, which records the
 * selection before closing.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * The list of saved connections with New, Edit, Delete and Connect. Changes are saved at once;
 * Connect closes the dialog with OK and getSelectedConnection() names the connection to open.
 */
public class ConnectionManagerDialog extends Dialog {

	private final ConnectionManager connectionManager;
	private TableViewer viewer;
	private Button btnEdit;
	private Button btnDelete;
	/**
	 * Set only in okPressed, so Close or cancel leaves it null.
	 */
	private ConnectionInfo selectedConnection;

	public ConnectionManagerDialog(Shell parentShell, ConnectionManager connectionManager) {
		super(parentShell);
		this.connectionManager = connectionManager;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Connection Manager");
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

		Label lbl = new Label(container, SWT.NONE);
		lbl.setText("Saved connections:");
		GridDataFactory.fillDefaults().span(2, 1).applyTo(lbl);

		// SWT.SINGLE allows at most one selected row, so getSelection's first element is the whole
		// selection.
		viewer = new TableViewer(container, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).hint(480, 240).applyTo(table);

		TableViewerColumn colName = new TableViewerColumn(viewer, SWT.NONE);
		colName.getColumn().setText("Name");
		colName.getColumn().setWidth(200);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ConnectionInfo) element).getName();
			}
		});
		TableViewerColumn colServer = new TableViewerColumn(viewer, SWT.NONE);
		colServer.getColumn().setText("Server");
		colServer.getColumn().setWidth(260);
		colServer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ConnectionInfo) element).toShortString();
			}
		});
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Edit and delete call setInput again with the manager's fresh list rather than patching
		// rows, so the table always mirrors what the manager holds.
		viewer.setInput(connectionManager.getConnectionInfos());
		viewer.addSelectionChangedListener(e -> updateButtons());
		// A double-click goes through okPressed, so it opens the clicked row exactly as the
		// Connect button would.
		viewer.addDoubleClickListener(e -> okPressed());

		Composite buttons = new Composite(container, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(buttons);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(buttons);

		Button btnNew = createSideButton(buttons, "&New...");
		btnNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editConnection(null);
			}
		});
		btnEdit = createSideButton(buttons, "&Edit...");
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ConnectionInfo info = getSelection();
				if (info != null) {
					editConnection(info);
				}
			}
		});
		btnDelete = createSideButton(buttons, "&Delete");
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteConnection();
			}
		});

		// This selection triggers updateButtons before the button bar exists, which is why Connect
		// is looked up with a null check. With no saved connections nothing is selected, and all
		// three buttons start disabled.
		if (table.getItemCount() > 0) {
			viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
		}
		return area;
	}

	private Button createSideButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		// The width hint uses dialog units, so the side buttons match the width of standard dialog
		// buttons on any font size.
		GridDataFactory.fillDefaults().grab(true, false).hint(convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH), SWT.DEFAULT).applyTo(button);
		return button;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "&Connect", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
		// This call is needed because the Connect button exists only now; the earlier
		// selection-driven call could not reach it.
		updateButtons();
	}

	private ConnectionInfo getSelection() {
		IStructuredSelection sel = viewer.getStructuredSelection();
		return sel.isEmpty() ? null : (ConnectionInfo) sel.getFirstElement();
	}

	private void updateButtons() {
		boolean selected = getSelection() != null;
		btnEdit.setEnabled(selected);
		btnDelete.setEnabled(selected);
		Button connect = getButton(IDialogConstants.OK_ID);
		// The button is still null while the dialog area is being built.
		if (connect != null) {
			connect.setEnabled(selected);
		}
	}

	/**
	 * New passes null and Edit passes the selected connection; both paths save whatever the dialog
	 * returns, and Cancel leaves the store unchanged.
	 */
	private void editConnection(ConnectionInfo info) {
		ConnectionInfoDialog dlg = new ConnectionInfoDialog(getShell(), info);
		if (dlg.open() != Window.OK) {
			return;
		}
		ConnectionInfo edited = dlg.getConnectionInfo();
		connectionManager.saveConnectionInfo(edited);
		viewer.setInput(connectionManager.getConnectionInfos());
		// Passing true reveals the saved entry, scrolling the table to it and selecting it.
		viewer.setSelection(new StructuredSelection(edited), true);
		updateButtons();
	}

	private void deleteConnection() {
		ConnectionInfo info = getSelection();
		if (info == null) {
			return;
		}
		if (!MessageDialog.openQuestion(getShell(), "Delete Connection",
				"Delete the connection \"" + info.getName() + "\"?")) {
			return;
		}
		// After the reload the deleted row is gone, so nothing is selected, and updateButtons
		// disables Edit, Delete and Connect.
		connectionManager.deleteConnectionInfo(info.getId());
		viewer.setInput(connectionManager.getConnectionInfos());
		updateButtons();
	}

	@Override
	protected void okPressed() {
		// Without a selection it returns without calling super, so the dialog stays open. This can
		// happen, for example, when a double-click lands on empty table space.
		selectedConnection = getSelection();
		if (selectedConnection == null) {
			return;
		}
		super.okPressed();
	}

	/**
	 * The connection chosen with Connect, or null.
	 */
	public ConnectionInfo getSelectedConnection() {
		return selectedConnection;
	}
}
