/*
 * Builds a tabbed preferences dialog from the values in AppProperties and writes them back when OK
 * is pressed. createDialogArea makes one tab per Category, and createPage fills it and keeps each
 * editable widget in a field. okPressed reads every one of those fields, which works because all
 * tabs are built up front rather than when first opened. The "clear" button and the date
 * comparison are only recorded as flags here and take effect in okPressed.
 */
package t3.utils.gui.dialogs;

import java.time.ZoneId;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.PathScanner;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.export.ExportFormat;
import t3.utils.properties.AppProperties;

/**
 * The Preferences dialog: one page per category, each showing the stored settings. OK saves the
 * changes to AppProperties; Cancel leaves every setting as it was.
 */
public class PropertiesDialog extends Dialog {

	/**
	 * Only chooses the label text shown under the tabs; no setting here depends on it.
	 */
	public enum PropertiesMode {
		NonCommercialLicenseUser, CommercialLicenseUser
	}

	/** The tool whose preferences are shown. */
	public enum T3Tools {
		DM
	}

	/** The pages, in the order they are shown. */
	public enum Category {
		STARTUP("Startup"), COLLECTION_VIEW("Collection View"), DATES("Dates"), MEGA_SHELL("IntelliShell"),
		ONLINE("Online");

		private final String title;

		Category(String title) {
			this.title = title;
		}
	}

	/**
	 * Parallel to VIEW_LABELS: the combo shows VIEW_LABELS[i] and okPressed saves VIEWS[i], so
	 * both arrays must keep the same length and order.
	 */
	private static final DocsViewContainer.Views[] VIEWS = { DocsViewContainer.Views.TREE,
			DocsViewContainer.Views.TABLE, DocsViewContainer.Views.JSON };
	private static final String[] VIEW_LABELS = { "Tree View", "Table View", "JSON View" };
	/**
	 * The combo lists these in declaration order, so a selection index maps straight back to the
	 * format that okPressed saves.
	 */
	private static final ExportFormat[] JSON_FORMATS = ExportFormat.values();

	private final PropertiesMode mode;
	private final Category initialCategory;
	private final AppProperties props = AppProperties.INSTANCE;

	private Button chkConnectionManagerOnStartup;
	/**
	 * Set by the Startup page's button; the stored answers are cleared only in okPressed, so
	 * Cancel keeps them.
	 */
	private boolean clearDontAskAgain;
	private Spinner spnInitNumDocs;
	private Combo cmbDefaultView;
	private Combo cmbJsonFormat;
	private Button chkKeysAlpha;
	private Button chkProjectionSort;
	private Button chkMultipleTabs;
	private Button rdoLocal;
	private Button rdoShellOnPath;
	private Button rdoShellPath;
	private Text txtShellPath;
	private Button btnBrowse;
	private Button chkRichWelcomePage;
	private boolean dateChanged;

	public PropertiesDialog(Shell parent, T3Tools tool, PropertiesMode mode) {
		this(parent, tool, mode, Category.STARTUP);
	}

	public PropertiesDialog(Shell parent, T3Tools tool, PropertiesMode mode, Category category) {
		super(parent);
		this.mode = mode;
		this.initialCategory = category;
	}

	/**
	 * True once OK has saved a date setting different from the one stored before.
	 */
	public boolean isDateChanged() {
		return dateChanged;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Preferences");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		TabFolder folder = new TabFolder(area, SWT.TOP);
		folder.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		// Tab index equals the enum ordinal because tabs are created in values() order.
		for (Category category : Category.values()) {
			TabItem item = new TabItem(folder, SWT.NONE);
			item.setText(category.title);
			Composite page = new Composite(folder, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).applyTo(page);
			item.setControl(page);
			createPage(category, page);
		}
		// Relies on that ordinal match; reordering Category also reorders the tabs and keeps this
		// selection right.
		folder.setSelection(initialCategory.ordinal());

		Label lblMode = new Label(area, SWT.NONE);
		lblMode.setText(mode == PropertiesMode.CommercialLicenseUser ? "Commercial license mode"
				: "Non-commercial license mode");
		return area;
	}

	private void createPage(Category category, Composite page) {
		switch (category) {
		case STARTUP:
			chkConnectionManagerOnStartup = check(page, "Show the connection manager on startup",
					props.isShowConnectionManagerOnStartup());
			Button btnClear = new Button(page, SWT.PUSH);
			btnClear.setText("Clear \"Don't Ask Again\" Answers");
			btnClear.setToolTipText("Every question answered with \"don't ask again\" is asked again after OK");
			btnClear.addListener(SWT.Selection, e -> {
				clearDontAskAgain = true;
				btnClear.setEnabled(false);
			});
			break;
		case COLLECTION_VIEW:
			label(page, "Initial number of documents:");
			spnInitNumDocs = new Spinner(page, SWT.BORDER);
			// Arguments are selection, minimum 1, maximum 100000, no digits, increment 10, page
			// increment 100.
			spnInitNumDocs.setValues(props.getInitNumDocsInDocsView(), 1, 100000, 0, 10, 100);
			label(page, "Default view:");
			// indexOf falls back to 0 when the stored view is not in VIEWS, so the combo then
			// shows "Tree View".
			cmbDefaultView = combo(page, VIEW_LABELS, indexOf(VIEWS, props.getDefaultCollectionView()));
			label(page, "JSON view format:");
			String[] formatLabels = new String[JSON_FORMATS.length];
			for (int i = 0; i < JSON_FORMATS.length; i++) {
				formatLabels[i] = JSON_FORMATS[i].getLabel();
			}
			cmbJsonFormat = combo(page, formatLabels, indexOf(JSON_FORMATS, props.getJsonViewFormat()));
			chkKeysAlpha = check(page, "Sort keys in alphabetical order", props.isKeysSortOrderAlpha());
			chkProjectionSort = check(page, "Show projection and sort", props.isShowProjectionSort());
			chkMultipleTabs = check(page, "Allow several tabs of one collection", props.isAllowMultipleCollectionTabs());
			break;
		case DATES:
			label(page, "Show dates in:").setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
			boolean local = props.isShowDatesInLocalTimeZone();
			radio(page, "UTC", !local);
			// Only the local-time radio is kept: the two radios share this page, so SWT makes them
			// exclusive, and an unselected rdoLocal means UTC.
			rdoLocal = radio(page, "The local time zone (" + ZoneId.systemDefault().getId() + ")", local);
			break;
		case MEGA_SHELL:
			boolean onPath = props.isUseMegaShellExecutableOnPath();
			String found = PathScanner.findShell();
			rdoShellOnPath = radio(page, "Use the 'mongo' shell found on PATH: "
					+ (found == null ? "none found" : found), onPath);
			rdoShellPath = new Button(page, SWT.RADIO);
			rdoShellPath.setText("Use this executable:");
			rdoShellPath.setSelection(!onPath);
			Composite pathRow = new Composite(page, SWT.NONE);
			GridLayoutFactory.fillDefaults().numColumns(2).applyTo(pathRow);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(pathRow);
			txtShellPath = new Text(pathRow, SWT.BORDER);
			txtShellPath.setText(props.getMegaShellExecutablePath());
			GridDataFactory.fillDefaults().grab(true, false).hint(300, SWT.DEFAULT).applyTo(txtShellPath);
			btnBrowse = new Button(pathRow, SWT.PUSH);
			btnBrowse.setText("Browse...");
			btnBrowse.addListener(SWT.Selection, e -> {
				FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
				dlg.setText("Select the 'mongo' shell executable");
				String path = dlg.open();
				if (path != null) {
					txtShellPath.setText(path);
				}
			});
			// SWT sends Selection to the radio being deselected as well as the one being selected,
			// so this single listener also catches a switch to rdoShellOnPath.
			rdoShellPath.addListener(SWT.Selection, e -> updateShellPathEnablement());
			// Sets the first state, since no Selection event fires for the values set above.
			updateShellPathEnablement();
			break;
		case ONLINE:
			chkRichWelcomePage = check(page, "Show the rich-content welcome page", props.isUseRichContentWelcomePage());
			break;
		}
	}

	private void updateShellPathEnablement() {
		txtShellPath.setEnabled(rdoShellPath.getSelection());
		btnBrowse.setEnabled(rdoShellPath.getSelection());
	}

	private static Label label(Composite page, String text) {
		Label label = new Label(page, SWT.NONE);
		label.setText(text);
		return label;
	}

	private static Button check(Composite page, String text, boolean selected) {
		return button(page, SWT.CHECK, text, selected);
	}

	private static Button radio(Composite page, String text, boolean selected) {
		return button(page, SWT.RADIO, text, selected);
	}

	/**
	 * Spans both grid columns so each check box or radio fills its own row.
	 */
	private static Button button(Composite page, int style, String text, boolean selected) {
		Button button = new Button(page, style);
		button.setText(text);
		button.setSelection(selected);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(button);
		return button;
	}

	private static Combo combo(Composite page, String[] items, int selected) {
		Combo combo = new Combo(page, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setItems(items);
		combo.select(selected);
		return combo;
	}

	/**
	 * Compares by identity, which suits enum constants; a null or unknown value gives index 0.
	 */
	private static int indexOf(Object[] values, Object value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return 0;
	}

	@Override
	protected void okPressed() {
		// The widgets must be read before super.okPressed, which closes the dialog and disposes
		// them.
		props.setShowConnectionManagerOnStartup(chkConnectionManagerOnStartup.getSelection());
		props.setInitNumDocsInDocsView(spnInitNumDocs.getSelection());
		props.setDefaultCollectionView(VIEWS[cmbDefaultView.getSelectionIndex()]);
		props.setJsonViewFormat(JSON_FORMATS[cmbJsonFormat.getSelectionIndex()]);
		props.setKeysSortOrderAlpha(chkKeysAlpha.getSelection());
		props.setShowProjectionSort(chkProjectionSort.getSelection());
		props.setAllowMultipleCollectionTabs(chkMultipleTabs.getSelection());
		// Computed before the setter below; afterwards both sides would be equal and the flag
		// always false. E.g. stored UTC (false) and local ticked (true) gives true.
		dateChanged = props.isShowDatesInLocalTimeZone() != rdoLocal.getSelection();
		props.setShowDatesInLocalTimeZone(rdoLocal.getSelection());
		props.setUseMegaShellExecutableOnPath(rdoShellOnPath.getSelection());
		// The trimmed path is saved even when the PATH option is chosen, so it comes back if the
		// user switches later.
		props.setMegaShellExecutablePath(txtShellPath.getText().trim());
		props.setUseRichContentWelcomePage(chkRichWelcomePage.getSelection());
		if (clearDontAskAgain) {
			props.getDontAskAgainSettings().clear();
		}
		super.okPressed();
	}
}
