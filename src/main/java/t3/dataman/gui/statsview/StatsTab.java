/*
 * Base for the read-only tabs that show server, database, collection, index or explain results as
 * documents. The constructor builds the whole widget tree through createContentArea, which a
 * subclass may replace, and each subclass then sets its heading and supplies refresh and usually
 * showResult. The editing operations CollectionViewer requires and the edit callbacks from
 * DocsView are empty or return false, so these tabs offer refreshing and clipboard copying only.
 */
package t3.dataman.gui.statsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.MultiOption;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;

/*
 * An abstract tab base class that displays statistics 
 */
public abstract class StatsTab extends CollectionViewer {
	
	/**
	 * The owning window is used for its controller's column comparator and to switch the toolbar
	 * when this tab gains focus.
	 */
	protected final AppWindow appWindow;
	/**
	 * Subclasses set this heading's text after the super constructor returns. Only the base
	 * createContentArea creates it, so it stays null when a subclass replaces that method, as
	 * ExplainTab does.
	 */
	protected Label lblInfo;

	public StatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, SWT.NONE, appWindow.controller, connection);
		this.appWindow = appWindow;
		// This runs inside the constructor, so an override executes before the subclass's field
		// initializers and constructor body. Anything an override assigns must not be reset by an
		// initializer afterwards.
		createContentArea();
	}
	
	protected void createContentArea() {
		// One column with no margins or spacing stacks the info bar, heading, documents and status
		// bar flush against each other and the tab edges.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		createDatabaseInfoBar();

		// The heading row fills the width but does not grow vertically.
		Composite infoContainer = new Composite(this, SWT.NONE);
		infoContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		GridLayout gl_infoContainer = new GridLayout(1, false);
		gl_infoContainer.marginLeft = 0;
		gl_infoContainer.marginWidth = 0;
		infoContainer.setLayout(gl_infoContainer);
		
		lblInfo = new Label(infoContainer, SWT.NONE);
		
		// The documents view is the only child that grabs vertical space, so it takes all
		// remaining height below the heading.
		docsView = new DocsView(this, this, valueConverter, null, appWindow.controller.createColComparator());
		docsView.init(true);

		docsView.registerFocusListener(focusAdapter);
		docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        addPopupHandler();
		// The status bar is created last so it lands at the bottom of the one-column grid.
		createBottomStatusBar();
	}
	
	/**
	 * When receiving the overall focus, all collection viewers enable their toolbar functions
	 * Enable the appropriate function in the toolbar. 
	 */
	public void gotOverallFocus() {
		appWindow.enableToolbarStatsView();
	}

	@Override
	protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
		// create the refresh item
		MenuItem mnRefreshView = new AccMenuItem(menu, SWT.PUSH);
		// The menu depends on the states for the current selection. Refresh and a separator always
		// appear, followed by three single-selection copy items, two multiple-selection items, or
		// nothing more when neither flag is set.
		mnRefreshView.setText("Refresh View");
		mnRefreshView.setAccelerator(SWT.MOD1 + 'R');
		mnRefreshView.setImage(iconBlank16x16);
		// The item always appears but is enabled only when the states allow a collection refresh;
		// choosing it reruns the subclass's refresh.
		mnRefreshView.setEnabled(states.mnCollectionRefresh);
		mnRefreshView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {refresh(); Logger.debug("All refreshed");}
		});

		// create item separator
		new MenuItem(menu, SWT.SEPARATOR);

		// mnCollectionCopyValue is tested first, so when both flags are set the single-selection
		// items are shown.
		if (states.mnCollectionCopyValue) {
			// create copy selected value to clipboard item
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Value To Clipboard");
			mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The argument is true here and false for the field item below, which is the
					// only difference between the two actions.
					copySelectionToClipboard(true);
				}
			});

			// create copy selected field to clipboard item
			MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
			mnCopyField.setText("Copy Field To Clipboard");
			mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
			mnCopyField.setImage(iconBlank16x16);
			mnCopyField.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copySelectionToClipboard(false);
				}
			});

			// create copy selected documents item
	    	MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
	    	mnCopyDoc.setText("Copy Document To Clipboard");
	    	mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
	    	mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copyDocumentsToClipboard();
				}
			});
		} else if (states.mnCollectionCopyMultiple) {
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Selected Items To Clipboard");
			mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {
				// This uses the same false flag as Copy Field, applied to the whole selection.
				@Override public void widgetSelected(SelectionEvent e) { copySelectionToClipboard(false); }
			});
			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Selected Documents To Clipboard");
			mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { copyDocumentsToClipboard(); }
			});
		}
		return null;
	}
	
	
	/*
	 * The following methods do nothing but only need to be implemented to satisfy the interface
	 */
	@Override
	public void showUpdateDialog(boolean preselectQuery) {}
		
	@Override
	public void showRemoveDialog(boolean preselectQuery) {}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// interface to DocsView
	/////////////////////////////////////////////////////////////////////////////////////////
	
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type,
			Object value, MultiOption multiOption) {}

	/**
	 * Edits reported by the documents view are discarded, so the displayed statistics stay as
	 * read.
	 */
	public void updateFieldName(Field field, String newName) {}

	public void updateFieldValue(Field field, FieldType newType, Object newValue) {}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// methods from CollectionViewer that do nothing for statistics and explain result
	/////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean activateTreeView() {
		// Returning false means the tab itself does not switch view modes; AllCollectionStatsTab
		// switches through its DocsView instead.
		return false;
	}

	@Override
	public boolean activateTableView() {
		return false;
	}

	@Override
	public boolean activateJsonView() {
		return false;
	}

	@Override
	public void refreshDocument() {}

	public void showQueryBuilder() {}

	@Override
	public void addDocument() {}

	@Override
	public void deleteDocument() {}

	@Override
	public void addKey() {}

	@Override
	public void renameKey() {}

	@Override
	public void removeField() {}

	@Override
	public void removeMultipleItems() {}

	public void pasteDocuments() {}

	@Override
	public void editValue() {}

	@Override
	public void editDocumentJson() {}

	@Override
	public void addNewValue() {}

	public void addElementInTableView() {}

	@Override
	public void addTableColumn() {}

	public void selectionChanged() {}
}
