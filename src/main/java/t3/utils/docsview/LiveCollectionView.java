package t3.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.SerializationOption;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.properties.AppProperties;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Shows the result of a shell find on a collection (e.g. db.users.find({a: 1}).sort({b: 1})) as a
 * paged collection view: the query, projection, sort, skip and limit of the call chain are read
 * again page by page.
 */
public class LiveCollectionView extends CollectionViewer {

	public LiveCollectionView(Composite parent, CollectionViewerApp app, DocsViewContainer.Views defaultView) {
		super(parent, SWT.NONE, app, null);
		createResultView(defaultView, valueConverter, true, true);
	}

	/**
	 * Reads the first page of the find the call chain describes: find(query, projection),
	 * sort(sort), skip(n), limit(n); other calls are ignored.
	 */
	public void showQueryResult(Connection connection, String database, String collection,
			List<ShellMethodCall> methodCallChain) {
		this.connection = connection;
		setDatabase(database);
		setCollection(collection);
		int skip = 0;
		int limit = 0;
		if (methodCallChain != null) {
			for (ShellMethodCall call : methodCallChain) {
				List<?> args = call.getArgumentValues();
				Object first = args == null || args.isEmpty() ? null : args.get(0);
				switch (call.getMethodName()) {
				case "find":
					setQueryBase(json(first));
					setQueryFields(args != null && args.size() > 1 ? json(args.get(1)) : "");
					break;
				case "sort":
					setQuerySort(json(first));
					break;
				case "skip":
					skip = first instanceof Number ? ((Number) first).intValue() : 0;
					break;
				case "limit":
					limit = first instanceof Number ? Math.abs(((Number) first).intValue()) : 0;
					break;
				default:
					break;
				}
			}
		}
		if (limit <= 0)
			limit = AppProperties.INSTANCE.getInitNumDocsInDocsView();
		if (txtLimit != null)
			txtLimit.setText(String.valueOf(limit));
		queryNext(skip, limit);
	}

	private String json(Object value) {
		return value == null ? "" : valueConverter.getJsonSerializer().serialize(value, SerializationOption.SINGLE_LINE).text;
	}
}
