/*
 * Builds one decision for a name clash: two radio modes, a field for a new name, a combo of id
 * policies and an apply-to-all box, with updateEnablement keeping only the selected mode's
 * controls active. setDatabaseInfo has to be called before open, because createDialogArea formats
 * its message from those fields. The choices are read from the widgets only in okPressed, which
 * checks them and stores them in fields; callers read the getters once open returns. Until OK
 * succeeds, the getters report CREATE_NEW_TARGET, the proposed name, INSERT_WITH_NEW_ID and no
 * apply-to-all.
 */
package t3.utils.export;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;

/**
 * Asked when a collection is copied into a database that already holds a collection of that
 * name: copy into a new collection (the proposed name can be changed), or into the existing one
 * with a policy for _ids that already exist there. The latter choice can be applied to the
 * remaining clashes of the same batch. Cancel ends the whole batch.
 */
public class CopyCollectionDialog extends Dialog {
	private final String proposedTargetName;
	private final boolean moreCollectionsFollow;
	private Connection sourceConnection;
	/**
	 * Empty defaults keep the message free of "null" text when setDatabaseInfo has not been
	 * called.
	 */
	private String sourceDatabase = "";
	private String sourceCollection = "";
	private Connection targetConnection;
	private String targetDatabase = "";

	private Button btnNewTarget;
	private Button btnAppend;
	private Text txtTargetName;
	private Combo comboIdPolicy;
	private Button btnApplyToAll;

	/**
	 * These hold the result and change only in okPressed, after the checks have passed.
	 */
	private CopyMode copyMode = CopyMode.CREATE_NEW_TARGET;
	private DocumentInsertionMode idPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID;
	private String targetName;
	private boolean applyToAll = false;

	/**
	 * @param proposedTargetName Name offered for a new target collection.
	 * @param moreCollectionsFollow Whether more collections of the batch follow, so "apply to all"
	 * 			is offered.
	 */
	public CopyCollectionDialog(Shell parentShell, String proposedTargetName, boolean moreCollectionsFollow) {
		super(parentShell);
		this.proposedTargetName = proposedTargetName;
		this.moreCollectionsFollow = moreCollectionsFollow;
		// Starts as the proposed name, so getTargetName has a value even when OK is never pressed.
		this.targetName = proposedTargetName;
	}

	public void setDatabaseInfo(Connection sourceConnection, String sourceDatabase, String sourceCollection,
			Connection targetConnection, String targetDatabase) {
		this.sourceConnection = sourceConnection;
		this.sourceDatabase = sourceDatabase;
		this.sourceCollection = sourceCollection;
		this.targetConnection = targetConnection;
		this.targetDatabase = targetDatabase;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Copy Collection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		GridData gdContainer = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdContainer.widthHint = 480;
		container.setLayoutData(gdContainer);

		Label lblInfo = new Label(container, SWT.WRAP);
		lblInfo.setText(String.format("Copying %s.%s @ %s:\nthe database %s @ %s already has a collection named \"%s\".",
				sourceDatabase, sourceCollection, connectionName(sourceConnection), targetDatabase,
				connectionName(targetConnection), sourceCollection));
		lblInfo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		btnNewTarget = new Button(container, SWT.RADIO);
		btnNewTarget.setText("Copy into a new collection:");
		txtTargetName = new Text(container, SWT.BORDER);
		txtTargetName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtTargetName.setText(proposedTargetName);

		btnAppend = new Button(container, SWT.RADIO);
		btnAppend.setText("Copy into the existing collection");
		btnAppend.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		Label lblPolicy = new Label(container, SWT.NONE);
		lblPolicy.setText("    Existing _id:");
		comboIdPolicy = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboIdPolicy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (DocumentInsertionMode mode : DocumentInsertionMode.values())
			comboIdPolicy.add(mode.getLabel());
		// The items are added in enum order, so a combo index equals the constant's ordinal;
		// okPressed maps the index back with values(). Changing the order on either side breaks
		// this mapping.
		comboIdPolicy.select(idPolicy.ordinal());

		btnApplyToAll = new Button(container, SWT.CHECK);
		btnApplyToAll.setText("    Do the same for the remaining collections that already exist");
		btnApplyToAll.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// The box is hidden rather than left out, so the grid keeps its rows; updateEnablement and
		// okPressed also ignore it when no collections follow.
		btnApplyToAll.setVisible(moreCollectionsFollow);

		SelectionAdapter modeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		};
		btnNewTarget.addSelectionListener(modeListener);
		btnAppend.addSelectionListener(modeListener);
		// Setting the selection in code fires no selection event, so updateEnablement is called
		// directly to set the starting state.
		btnNewTarget.setSelection(true);
		updateEnablement();

		return area;
	}

	private void updateEnablement() {
		boolean append = btnAppend.getSelection();
		txtTargetName.setEnabled(!append);
		comboIdPolicy.setEnabled(append);
		btnApplyToAll.setEnabled(append && moreCollectionsFollow);
	}

	@Override
	protected void okPressed() {
		copyMode = btnAppend.getSelection() ? CopyMode.APPEND : CopyMode.CREATE_NEW_TARGET;
		targetName = txtTargetName.getText().trim();
		// Returning without calling super.okPressed keeps the dialog open so the user can correct
		// the name.
		if (copyMode == CopyMode.CREATE_NEW_TARGET && targetName.isEmpty()) {
			MessageDialog.openError(getShell(), "Copy Collection", "Please enter a name for the new collection.");
			return;
		}
		if (copyMode == CopyMode.CREATE_NEW_TARGET && targetExists(targetName)) {
			MessageDialog.openError(getShell(), "Copy Collection", "The collection \"" + targetName + "\" already exists.");
			return;
		}
		// The read-only combo had an item selected when it was created, so the index is valid; the
		// policy is stored in both modes.
		idPolicy = DocumentInsertionMode.values()[comboIdPolicy.getSelectionIndex()];
		// A box that was ticked before switching back to a new collection does not count, because
		// append mode is required here.
		applyToAll = copyMode == CopyMode.APPEND && moreCollectionsFollow && btnApplyToAll.getSelection();
		super.okPressed();
	}

	/**
	 * Checks the target database's collection names as the connection last read them.
	 */
	private boolean targetExists(String name) {
		if (targetConnection == null)
			return false;
		List<String> names = targetConnection.getCollectionNames(targetDatabase, false);
		// A null list of names counts as no clash, so the new name is accepted.
		return names != null && names.contains(name);
	}

	private static String connectionName(Connection connection) {
		if (connection == null || connection.getConnectionInfo() == null)
			return "";
		return connection.getConnectionInfo().getName();
	}

	public CopyMode getCopyMode() {
		return copyMode;
	}

	public DocumentInsertionMode getIdPolicy() {
		return idPolicy;
	}

	/**
	 * The name of the new target collection (with CREATE_NEW_TARGET).
	 */
	public String getTargetName() {
		return targetName;
	}

	public boolean isApplyToAll() {
		return applyToAll;
	}
}
