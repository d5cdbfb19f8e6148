/*
 * Displays the output of an explain query that has already been run; this tab has no connection
 * and sends no request. The constructor rebuilds a shell-style find expression from the
 * QueryResult into a read-only one-line text field. refresh just shows the stored result again.
 * showResult loads the result's documents into a fully expanded tree and fills the host, database
 * and collection labels.
 */
package t3.dataman.gui.statsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.docsview.DocsView;

public class ExplainTab extends StatsTab {
	
	/**
	 * The result is kept so refresh can show it again, and it is assigned only after the super
	 * constructor returns.
	 */
	protected QueryResult result = null;
	/**
	 * This field is set by createContentArea during the super constructor, so it must have no
	 * initializer: an initializer would run after that call and reset it to null.
	 */
	protected Text txtQueryInfo;

	public ExplainTab(Composite parent, AppWindow appWindow, QueryResult result) {
		super(parent, appWindow, null);
		this.result = result;
		
		// the explain query already has been executed, so there is only to show the result
		StringBuilder info = new StringBuilder();

		// Example: collection users, query {a:1}, empty projection, sort {b:-1}, from 0 and limit
		// 10 give db.users.find({a:1}).sort({b:-1}).limit(10). skip and limit are added only for
		// values above zero.
		info.append("db."); info.append(result.getCollection()); info.append(".find(");
		info.append(result.getQueryString());
		if (!result.getProjectionString().isEmpty()) {
			info.append(", "); info.append(result.getProjectionString());
		}
		info.append(')');

		if (!result.getSortString().isEmpty()) {
			info.append(".sort(");
			info.append(result.getSortString());
			info.append(')');
		}

		if (result.getFrom() > 0) {
			info.append(".skip("); info.append(result.getFrom()); info.append(')');
		}

		if (result.getLimit() > 0) {
			info.append(".limit("); info.append(result.getLimit()); info.append(')');
		}
		
		// Runs of carriage returns and line feeds are stripped so multi-line JSON fits the
		// single-line text field.
		txtQueryInfo.setText(info.toString().replaceAll("(\\r|\\n|\\r\\n)+", ""));
	}

	@Override
	protected void createContentArea() {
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

		Composite infoContainer = new Composite(this, SWT.NONE);
		infoContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		GridLayout gl_infoContainer = new GridLayout(1, false);
		gl_infoContainer.marginLeft = 0;
		gl_infoContainer.marginWidth = 0;
		infoContainer.setLayout(gl_infoContainer);
		
		// This replaces the heading label of the base layout, so lblInfo is never created in this
		// tab.
		txtQueryInfo = new Text(infoContainer, SWT.BORDER);
		txtQueryInfo.setEditable(false);
		txtQueryInfo.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		docsView = new DocsView(this, this, valueConverter, null, appWindow.controller.createColComparator());
		docsView.init(true);

		docsView.registerFocusListener(focusAdapter);
		docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        addPopupHandler();
		createBottomStatusBar();
		
	}
	
	@Override
	public void refresh() {
		showResult(result, false);
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed()) return;
		// The argument is shown rather than the stored field, and the container takes the
		// collection's name.
		container = result.getDocsContainer();
		container.setName(result.getCollection());
		container.setVisible(false);

		// show documents, fields, and values
		docsView.showDocuments(container);
		docsView.getDocsTreeView().getTreeViewer().expandAll();
		
		// update info bar
		lblHostDescription.setText(result.getServerDescription());
		lblDB.setText(result.getDatabase());

		// A null or empty collection hides the collection icon and clears its label.
		if (result.getCollection() != null && !result.getCollection().isEmpty()) {
			collImage.setVisible(true);
			lblColl.setText(result.getCollection());
		} else {
			collImage.setVisible(false);
			lblColl.setText("");
		}
		
		// Lays out the info bar and all its children again so the new label texts get their full
		// width.
		databaseInfoBar.layout(true, true);
	}

}
