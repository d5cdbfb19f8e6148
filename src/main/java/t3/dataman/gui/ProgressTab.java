/*
 * Builds a tab that shows a running task. It has an info bar naming host, database and collection,
 * a wrapping description label above a progress bar, and a Cancel button at the bottom right.
 * Whether the bar is indeterminate is fixed at construction. Callers set the target with
 * setDatabaseInfo and update the text with setDescription, and gotOverallFocus switches the main
 * window's toolbar to its index-tab state.
 */
package t3.dataman.gui;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.indexmanager.IndexInfo;
import t3.utils.connman.Connection;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;

public class ProgressTab extends Composite {
	private final AppWindow appWindow;
	/**
	 * Must be assigned before createContentArea runs, because createProgressBar reads it when
	 * choosing the bar style.
	 */
	private final boolean isIndeterminate;

	/**
	 * Set to an empty IndexInfo in the constructor, so it is not null right after construction.
	 */
	protected IndexInfo indexInfo;
	protected Text txtIndexName;
	protected Label lblHostDescription, lblDB, lblColl, lblTaskDescription;
	protected Connection connection;
	protected String databaseName, collectionName;
	protected Composite databaseInfoBar;
	protected Composite buttonRowContainer;
	private Composite progressContainer;
	
	public ProgressTab(final Composite parent, final AppWindow appWindow, final boolean isIndeterminate) {
		super(parent, SWT.NONE);
		this.indexInfo = new IndexInfo();
		this.appWindow = appWindow;
		this.isIndeterminate = isIndeterminate;
		createContentArea(this);
	}

	/**
	 * Builds three rows top to bottom in the single-column grid; pack then sizes the tab to them.
	 */
	protected void createContentArea(final Composite parent) {
		// Configure layout for content area
		final GridLayout layout = Components.zeroMarginGridLayout(1);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		createDatabaseInfoBar(parent);
		createProgressBar(parent);
		createButtonRow(parent);
		parent.pack(true);
	}

	protected void createProgressBar(final Composite parent) {
		// The outer container grabs all free space while the inner one is centered vertically and
		// stretched horizontally, so the description and bar sit at mid-height across the full
		// width.
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		container.setLayout(new GridLayout(1, false));
		
		progressContainer = new Composite(container, SWT.NONE);
		progressContainer.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		progressContainer.setLayout(Components.zeroMarginGridLayout(1));
		
		// SWT.WRAP lets long descriptions break over several lines, which is why setDescription
		// lays the tab out again.
		lblTaskDescription = new Label(progressContainer, SWT.WRAP);
		lblTaskDescription.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		
		final ProgressBar progressBar = new ProgressBar(progressContainer, SWT.HORIZONTAL | (isIndeterminate? SWT.INDETERMINATE : 0));
		progressBar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		
	}

	protected void createDatabaseInfoBar(final Composite tabArea) {
		databaseInfoBar = new Composite(tabArea, SWT.NONE);
		databaseInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Six columns hold one row of three icon and label pairs: host, database and collection.
		final GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 3;
		gridLayout.marginRight = 3;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 2;
		databaseInfoBar.setLayout(gridLayout);

		final Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png")); //$NON-NLS-1$
		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		final Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png")); //$NON-NLS-1$
		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		final Label collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png")); //$NON-NLS-1$
		lblColl = new Label(databaseInfoBar, SWT.NONE);
		lblColl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	}

	/**
	 * connection must not be null, since its connection info supplies the host text; the bar is
	 * laid out again because new texts change label widths.
	 */
	public void setDatabaseInfo(final Connection connection, final String databaseName, final String collectionName) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;

		lblHostDescription.setText(connection.getConnectionInfo().toShortString());
		lblDB.setText(databaseName);
		lblColl.setText(collectionName);
		databaseInfoBar.layout(true, true);
	}

	protected void createButtonRow(final Composite parent) {
		buttonRowContainer = new Composite(parent, SWT.NONE);
		buttonRowContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		buttonRowContainer.setLayout(new GridLayout(1, false));
		final Button btnCancel = new Button(buttonRowContainer, SWT.NONE);
		btnCancel.setText("Cancel");
		// SWT.RIGHT combined with horizontal grab pushes the button to the right edge of the
		// full-width row.
		btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
	}
	
	protected void gotOverallFocus() {
		appWindow.enableToolbarIndexTab();
	}
	
	public void setDescription(final String description) {
		lblTaskDescription.setText(description);
		// Lays out the whole tab rather than only the label, because a wrapped label can gain
		// lines and push the bar down.
		layout(true, true);
	}

}
