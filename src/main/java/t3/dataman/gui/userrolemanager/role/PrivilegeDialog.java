/*
 * Edits a working copy of a privilege in a modal two-tab dialog: one tab picks the resource (any
 * resource, cluster, or a database/collection pair chosen from combos filled from the connection),
 * the other moves actions between an available table and an assigned table. The caller passes the
 * controller at construction, then sets the connection and the privilege before updateContents
 * pushes the copy into the widgets. The two action lists are the shared state: the viewers display
 * them, and the move methods change them directly and then refresh. The assigned list is the one
 * obtained from the copy's getActionList, so action moves take effect as they happen, while the
 * resource choice is written back only in okPressed, after which getPrivilege returns the edited
 * copy.
 */
package t3.dataman.gui.userrolemanager.role;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import t3.utils.OperatingSystem;
import t3.utils.connman.Connection;
import t3.utils.docsview.T3TableViewer;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;

public class PrivilegeDialog extends SmartSizeDialogBase
{
	/**
	 * Source of the full action catalogue that initAvailableActionsList asks for, using the
	 * connection.
	 */
	UserManagementController controller;
	Connection connection; // TODO: Necessary?
	
	// gui
	protected TabFolder tabFolder;
	protected TabItem tabResource, tabActions;
	
	// data
	protected Privilege privilegeClone;
	/**
	 * The three radio buttons sit in three different parent composites, so SWT does not group them
	 * on its own; the shared listener in createResourceTab keeps only one selected.
	 */
	Button btnResourceAnyResource;
	Button btnResourceDatabaseCollection;
	Button btnResourceCluster;
	Composite containerDatabaseCollection;
	Combo comboCollection;
	Combo comboDatabase;
	TableViewer tvAvailableActions;
	TableViewer tvAssignedActions;
	/**
	 * Backing lists for the two action tables. availableActionsData stays null until
	 * initAvailableActionsList runs, so the move methods depend on updateShellFromDataCache having
	 * run first.
	 */
	List<Action> availableActionsData, assignedActionsData;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 * @param controller
	 */
	protected PrivilegeDialog(Shell parentShell, UserManagementController controller)
	{
		super(parentShell);
		
		// save reference
		this.controller = controller;
		
		// set shell style
		setBlockOnOpen(true);
		// Application-modal and resizable, with close and title decorations; together with
		// setBlockOnOpen(true) this makes open() return only when the dialog closes.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;		
	}

	/**
	 * Must be called before updateContents, because updateShellFromDataCache and
	 * initAvailableActionsList read privilegeClone and assignedActionsData.
	 */
	public void setPrivilege(Privilege privilege)
	{
		// clone data for editing
		try {
			this.privilegeClone = privilege.clone();
		} catch (CloneNotSupportedException e) { }
		
		// save initial list
		assignedActionsData = this.privilegeClone.getActionList();
	}
	
	/**
	 * Copies the clone into the widgets. The collection text is set only after updateCollections
	 * has refilled that dropdown for the chosen database, so the collection names match the
	 * database shown.
	 */
	private void updateShellFromDataCache()
	{
		// set resource
		if(privilegeClone.getResource().isAnyResource())
			btnResourceAnyResource.setSelection(true);
		else if(privilegeClone.getResource().isCluster())
			btnResourceCluster.setSelection(true);
		else
		{
			btnResourceDatabaseCollection.setSelection(true);
			
			String usedDatabase = privilegeClone.getResource().getDatabase();
			String usedCollection = privilegeClone.getResource().getCollection();
			
			// select selected database
			comboDatabase.setText(usedDatabase);
			updateCollections(usedDatabase);
			// select selected collection
			comboCollection.setText(usedCollection);
		}
		
		// en/disable children of resource database/collection selection
		setEnabledRecursive(containerDatabaseCollection, btnResourceDatabaseCollection.getSelection());
		
		// fill assigned actions list
		tvAssignedActions.setInput(assignedActionsData);
		tvAssignedActions.refresh(true);
			
		// initialize available actions 
		initAvailableActionsList();
	}
	
	/**
	 * Reverses updateShellFromDataCache for the resource only. The combos are editable DROP_DOWN
	 * controls, so the database and collection come from whatever text is in them, whether or not
	 * it matches a listed entry.
	 */
	private void updateDataCacheFromShell()
	{
		// get resource
		if(btnResourceAnyResource.getSelection())
			privilegeClone.setResource(Resource.CreateAnyResourceResource());
		else if(btnResourceCluster.getSelection())
			privilegeClone.setResource(Resource.CreateClusterResource());
		else
			privilegeClone.setResource(Resource.CreateResource(comboDatabase.getText(), comboCollection.getText()));
		
		// actions are edited in place on the clone's action list
	}
	
	public Privilege getPrivilege()
	{
		return privilegeClone;
	}
	
	/**
	 * Needs the connection and the privilege already set and the widgets already created. It
	 * refills the database combo with a blank first entry followed by the connection's database
	 * names, then loads the clone.
	 */
	protected void updateContents()
	{
		// set list of available databases
		comboDatabase.removeAll();
		comboDatabase.add(""); // TODO: Correct?
		for(String database : connection.getDatabaseNames())
			comboDatabase.add(database);
		
		updateShellFromDataCache();
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The dialog area is at least 500 by 400 pixels and grows in both directions; its
		// two-column grid is filled by the tab folder, which spans both columns.
		Composite container = (Composite)super.createDialogArea(parent);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.minimumWidth = 500;
		gd_container.minimumHeight = 400;
		container.setLayoutData(gd_container);
		container.setLayout(GridLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 10).numColumns(2).create());
		
		
		// create tab folder
		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// create resource tab
		tabResource = new TabItem(tabFolder, SWT.NONE);
		tabResource.setText("Resource");
		createResourceTab();
		
		// create actions tab
		tabActions = new TabItem(tabFolder, SWT.NONE);
		tabActions.setText("Actions");
		createActionsTab();
		
		// Packing now sizes the container to the preferred size of both tabs before the dialog
		// computes its shell size.
		container.pack(true);
		return container;
	}

	/**
	 * Builds the resource tab: the database/collection radio with its indented combos, then the
	 * cluster and any-resource radios, each followed by an info icon that opens an explanatory
	 * popup.
	 */
	private void createResourceTab()
	{
		Composite container = new Composite(tabFolder, SWT.NONE);
		tabResource.setControl(container);
		container.setLayout(GridLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 10).numColumns(2).create());
		
		// database/collection
		btnResourceDatabaseCollection = new Button(container, SWT.RADIO);
		btnResourceDatabaseCollection.setLayoutData(GridDataFactory.fillDefaults()
			.span(2, 1)
			.create());
		btnResourceDatabaseCollection.setText("Resource: Database/Collection");

		// containerDatabaseCollection
		containerDatabaseCollection = new Composite(container, SWT.NONE);
		// The 25-pixel left margin indents the two combos beneath their radio button.
		containerDatabaseCollection.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());
		containerDatabaseCollection.setLayout(GridLayoutFactory.fillDefaults()
				.numColumns(2)
				.extendedMargins(25, 0, 0, 0)
				.create());
		// combo database
		Label lblDatabase = new Label(containerDatabaseCollection, SWT.NONE);
		lblDatabase.setText("Database:");		
		comboDatabase = new Combo(containerDatabaseCollection, SWT.DROP_DOWN);
		comboDatabase.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		comboDatabase.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// getSelectionIndex is -1 when the user types a name instead of picking one, so
				// typed database names do not reload the collection list.
				int selected = comboDatabase.getSelectionIndex();
				if(selected >= 0)
					updateCollections(comboDatabase.getItem(selected));
			}
		});
		// combo collection
		Label lblCollection = new Label(containerDatabaseCollection, SWT.NONE);
		lblCollection.setText("Collection:");
		comboCollection = new Combo(containerDatabaseCollection, SWT.DROP_DOWN);
		comboCollection.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		// TODO: Sort combo data by name

		Composite containerButtonCluster = new Composite(container, SWT.NONE);
		containerButtonCluster.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		containerButtonCluster.setLayout(Components.zeroMarginGridLayout(2));
		btnResourceCluster = new Button(containerButtonCluster, SWT.RADIO);
		btnResourceCluster.setText("Resource: Cluster");
		Label lblInfoCluster = Components.createIconButton(containerButtonCluster);
		lblInfoCluster.setLayoutData(GridDataFactory.fillDefaults().hint(20, 20).create());
		lblInfoCluster.setAlignment(SWT.CENTER);
		lblInfoCluster.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoCluster.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				// A mouse-up does nothing while the label's widget data is the string "exited".
				if("exited".equals(e.widget.getData()))
					return;

				// The popup is 400 by 200 pixels, tied to the info label, and is shown and focused
				// right after it is created.
				Shell infoPopup = Components.createInfoPopup(getShell(), "Use the \"Cluster\" resource for actions that affect the state of the system Rather than act on specific set of databases or collections. Examples of such actions are shutdown, replSetReconfig, and addShard.",
						400, 200, lblInfoCluster);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		Composite containerButtonAnyResource = new Composite(container, SWT.NONE);
		containerButtonAnyResource.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		containerButtonAnyResource.setLayout(Components.zeroMarginGridLayout(2));
		btnResourceAnyResource = new Button(containerButtonAnyResource, SWT.RADIO);
		btnResourceAnyResource.setText("Resource: Any Resource (anyResource)");
		Label lblInfoAnyResource = Components.createIconButton(containerButtonAnyResource);
		lblInfoAnyResource.setLayoutData(GridDataFactory.fillDefaults().hint(20, 20).create());
		lblInfoAnyResource.setAlignment(SWT.CENTER);
		lblInfoAnyResource.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoAnyResource.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				if("exited".equals(e.widget.getData()))
					return;

				Shell infoPopup = Components.createInfoPopup(getShell(), "The internal resource \"anyResource\" gives access to every resource in the system and is intended for internal use. Do not use this resource, other than in exceptional circumstances.", 400, 200, lblInfoAnyResource);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		// sync button selections
		SelectionListener enabledManager = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Button currentRadioButton = (Button)e.widget;
				// deselect the other radio buttons
				if(currentRadioButton.getSelection())
				{
					if(!btnResourceAnyResource.equals(currentRadioButton))
						btnResourceAnyResource.setSelection(false);
					if(!btnResourceDatabaseCollection.equals(currentRadioButton))
						btnResourceDatabaseCollection.setSelection(false);
					if(!btnResourceCluster.equals(currentRadioButton))
						btnResourceCluster.setSelection(false);
				}
				
				// en/disable database/collection combos
				setEnabledRecursive(containerDatabaseCollection, btnResourceDatabaseCollection.getSelection());
			}
		};
		btnResourceDatabaseCollection.addSelectionListener(enabledManager);
		btnResourceCluster.addSelectionListener(enabledManager);
		btnResourceAnyResource.addSelectionListener(enabledManager);		
	}

	/**
	 * Reloads the collection dropdown for one database: it is cleared, given a blank first entry,
	 * then given the connection's names. If the connection returns null, only the blank entry
	 * remains. The lookup runs synchronously on the UI thread.
	 */
	private void updateCollections(String database)
	{
		// fill collection dropdown
		comboCollection.removeAll();
		comboCollection.add("");
		List<String> collectionSet = connection.getCollectionNames(database, true, null);
		// TODO: Process in background?
		if(null != collectionSet)
			for(String collection : collectionSet)
				comboCollection.add(collection);
	}

	/**
	 * Three-column layout: available table, a column of move buttons, assigned table, with a
	 * full-width description box underneath.
	 */
	private void createActionsTab()
	{
		Composite container = new Composite(tabFolder, SWT.NONE);
		tabActions.setControl(container);
		container.setLayout(GridLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 10).numColumns(3).create());
		
		// header
		Label lblAvailable = new Label(container, SWT.NONE);
		lblAvailable.setText("Available Actions:");
		// Empty label filling the middle header cell so that "Assigned Actions:" sits above the
		// right-hand table.
		new Label(container, SWT.NONE);
		Label lblUsed = new Label(container, SWT.NONE);
		lblUsed.setText("Assigned Actions:");
		
		// container (available)
		tvAvailableActions = createActionsTable(container);
		// Move items to assigned list
		tvAvailableActions.addOpenListener(new IOpenListener()
		{
			
			@Override
			public void open(OpenEvent event)
			{
				moveItemsFromAvailableToAssignedActions();
			}
		});
		
		// button right/left
		Composite containerButtons = new Composite(container, SWT.NONE);
		containerButtons.setLayoutData(GridDataFactory.fillDefaults().grab(false, true).align(SWT.CENTER, SWT.CENTER).create());
		containerButtons.setLayout(GridLayoutFactory.fillDefaults().numColumns(1).create());
		Button btnAdd = new Button(containerButtons, SWT.PUSH);
		btnAdd.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnAdd.setText(">");
		btnAdd.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveItemsFromAvailableToAssignedActions();
			}
		});
		Button btnRemove = new Button(containerButtons, SWT.PUSH);
		btnRemove.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		// Both buttons fill their column's width, so the padded "<" label sets a width that the
		// ">" button also takes.
		btnRemove.setText("   <   ");
		btnRemove.addSelectionListener(new SelectionAdapter()
		{
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveItemsFromAssignedToAvailableActions();
			}
		});
		
		// container (assigned)
		tvAssignedActions = createActionsTable(container);
		// Move items to available list
		tvAssignedActions.addOpenListener(new IOpenListener()
		{
			@Override
			public void open(OpenEvent event)
			{
				moveItemsFromAssignedToAvailableActions();
			}
		});
		
		// hint box (separator, 3-row text box - readonly)
		Label lblSeparator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).create());
		Text txtInfoActionDesc = new Text(container, SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
		// Read-only description box three text lines tall, spanning all three columns.
		txtInfoActionDesc.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).hint(0, 3 * txtInfoActionDesc.getLineHeight()).create());
		
		// Add action desctiption update hook
		ISelectionChangedListener hintUpdater = new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// A description is shown only when exactly one action is selected in the table
				// that changed; an empty or multiple selection clears the box.
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if(selection.size() != 1)
				{
					txtInfoActionDesc.setText("");
					return;
				}
				
				txtInfoActionDesc.setText(((Action)selection.getFirstElement()).getDescription());
			}
		};
		tvAvailableActions.addSelectionChangedListener(hintUpdater);
		tvAssignedActions.addSelectionChangedListener(hintUpdater);
	}

	/**
	 * Moves the selected assigned actions back to the available list. An action already present in
	 * the available list is skipped and stays assigned; for example, selecting A and B when A is
	 * already available moves only B.
	 */
	private void moveItemsFromAssignedToAvailableActions()
	{
		// get selection components
		IStructuredSelection selection = (IStructuredSelection)tvAssignedActions.getSelection();
		if(selection.size() == 0)
			return;
		// convert selection
		List selectedAssignedActions = selection.toList();
		// remove and add from lists
		for(Object item : selectedAssignedActions)
		{
			Action action = (Action)item;
			// check for conflict (by manual assignment), just to be safe
			if(availableActionsData.contains(action))
				continue;
			
			availableActionsData.add(action);
			assignedActionsData.remove(action);
		}
		
		// refresh
		tvAssignedActions.refresh(false);
		tvAvailableActions.refresh(true);
	}

	/**
	 * Mirror of the method above: selected available actions go to the assigned list, which is the
	 * list obtained from the clone, so the clone's actions change at once.
	 */
	private void moveItemsFromAvailableToAssignedActions()
	{
		// get selection components
		IStructuredSelection selection = (IStructuredSelection)tvAvailableActions.getSelection();
		if(selection.size() == 0)
			return;
		// convert selection
		List selectedAvailableActions = selection.toList();
		// remove and add from lists
		for(Object item : selectedAvailableActions)
		{
			Action action = (Action)item;
			// check for conflict (by manual assignment), just to be safe
			if(assignedActionsData.contains(action))
				continue;
			
			assignedActionsData.add(action);
			availableActionsData.remove(action);
		}
		
		// refresh
		tvAssignedActions.refresh(true);
		tvAvailableActions.refresh(false);
	}
	
	/**
	 * Builds a single-column, headerless, multi-select action table in its own composite, because
	 * TableColumnLayout must own the composite that holds the table.
	 */
	protected TableViewer createActionsTable(Composite container)
	{
		Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Table tableActions = new Table(containerTable, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		tableActions.setHeaderVisible(false);
		tableActions.setLinesVisible(false);
		
		// create actions column
		TableColumn colActions = new TableColumn(tableActions, SWT.NONE);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// A weight of 1 on the only column makes it take the table's full width as the composite
		// resizes.
		tableColumnLayout.setColumnData(colActions, new ColumnWeightData(1));
		containerTable.setLayout(tableColumnLayout);
		
		// create viewer
		T3TableViewer tv = new T3TableViewer(tableActions);
		new TableViewerColumn(tv, colActions);
		
		// set some renderers
		tv.setLabelProvider(new ColumnLabelProvider()
		{	
			@Override
			public String getText(Object element)
			{
				// Anything that is not an Action, null included, is shown as "<Action>".
				if(element != null && element instanceof Action)
					return ((Action)element).getName();
				else
					return "<Action>";
			}

			@Override
			public Image getImage(Object element)
			{
				if(element instanceof Action)
					return ImageSource.getImage("/t3/utils/fc/roles/16x16/bullet_lightning_3t.png");
				
				return super.getImage(element);
			}
		});
		
		// sort by name
		tv.setSorter(new ViewerSorter());
		
		// setup content provider
		tv.setContentProvider(new ArrayContentProvider());
		
		// on Mac, force the table to be laid out again
		if(OperatingSystem.isMac())
		{
			tableActions.pack();
			tableActions.getParent().redraw(); // force redraw
			tableActions.getDisplay().asyncExec(() -> tableActions.getParent().layout(true, true));
		}
		
		return tv;
	}
	
	/**
	 * Builds the available list from the controller's full set of actions minus those already
	 * assigned, using the Action equals check. For example, a system list of find, insert and
	 * update with insert assigned leaves find and update. The list the controller returns is
	 * modified in place and kept.
	 */
	private void initAvailableActionsList()
	{
		// get action list from system
		List<Action> dbActions = controller.getAvailableActions(connection);
		
		// remove actions that are already assigned
		dbActions.removeAll(assignedActionsData);

		// save available actions
		availableActionsData = dbActions;
		
		// fill gui
		tvAvailableActions.setInput(availableActionsData);
		tvAvailableActions.refresh(true);
	}

	/**
	 * Only the resource needs writing back here, because action moves were already applied to the
	 * clone's action list while the dialog was open.
	 */
	@Override
	protected void okPressed()
	{
		// store resource selection in data cache
		updateDataCacheFromShell();
		
		// continue
		super.okPressed();
	}
}
