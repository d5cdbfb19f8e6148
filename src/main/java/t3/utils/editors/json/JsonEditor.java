/*
 * Wraps a JFace SourceViewer in a one-column grid and sets it up once from the option bits. It
 * adds key shortcuts, a context menu that is rebuilt each time it opens, and a find/replace box
 * below the viewer that is built on first use. The key shortcuts and the menu items both run
 * viewer operations, and each first checks canDoOperation. The editable flag is kept in a field
 * because the menu and the replace row consult it long after construction. Once built, the search
 * box is only hidden or shown through GridData.exclude, so its fields keep their text between
 * uses.
 */
package t3.utils.editors.json;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;

/**
 * A JSON text editor: a SourceViewer in a monospace font with undo, content assist (when a
 * processor is given), a context menu the callers may add to, and a find/replace box.
 * <p>
 * The options argument is a sum of flags: 1 editable, 2 word wrap, 4 monospace font, 8 undo and
 * redo, 16 compact (no border). The callers use 13 for input editors, 21 for previews they fill
 * themselves and 22 for read-only output.
 */
public class JsonEditor extends Composite {
	/**
	 * The flags are tested with a bitwise and, so any sum works; e.g. 13 = 1 + 4 + 8 gives an
	 * editable monospace editor with undo, and, lacking 16 and 2, a border and a horizontal scroll
	 * bar.
	 */
	private static final int OPT_EDITABLE = 1;
	private static final int OPT_WORD_WRAP = 2;
	private static final int OPT_MONOSPACE = 4;
	private static final int OPT_UNDO = 8;
	private static final int OPT_COMPACT = 16;

	protected final SourceViewer viewer;
	protected final Menu editorContextMenu;
	protected final boolean editable;
	/**
	 * These four stay null until the first showSearchBox(true, ...) builds them; showSearchBox
	 * tests searchBox to know whether that has happened.
	 */
	protected Composite searchBox;
	protected Text txtFind;
	protected Text txtReplace;
	protected Composite replaceRow;

	public JsonEditor(Composite parent, int style, int options) {
		this(parent, style, options, null, null);
	}

	public JsonEditor(Composite parent, int style, int options, MegaShellContentAssistProcessor contentAssistProcessor) {
		this(parent, style, options, contentAssistProcessor, null);
	}

	/**
	 * onChange, if not null, runs after each change of the text.
	 */
	public JsonEditor(Composite parent, int style, int options, MegaShellContentAssistProcessor contentAssistProcessor,
			Runnable onChange) {
		super(parent, style);
		editable = (options & OPT_EDITABLE) != 0;
		setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());

		int viewerStyle = SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
		if ((options & OPT_COMPACT) == 0)
			viewerStyle |= SWT.BORDER;
		// Wrapped lines never run past the width, so the horizontal bar is swapped for WRAP; e.g.
		// 22 = 2 + 4 + 16 yields MULTI | V_SCROLL | WRAP with no border.
		if ((options & OPT_WORD_WRAP) != 0)
			viewerStyle = (viewerStyle & ~SWT.H_SCROLL) | SWT.WRAP;
		viewer = new SourceViewer(this, null, viewerStyle);
		// A processor of the IntelliShell is used only if it is a JFace content assist processor.
		final Object processor = contentAssistProcessor;
		final boolean undo = (options & OPT_UNDO) != 0;
		viewer.configure(new SourceViewerConfiguration() {
			@Override
			public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
				ContentAssistant assistant = new ContentAssistant();
				// With no usable processor the assistant is still returned, but no processor is
				// registered for the default content type.
				if (processor instanceof IContentAssistProcessor) {
					assistant.setContentAssistProcessor((IContentAssistProcessor) processor, IDocument.DEFAULT_CONTENT_TYPE);
					assistant.enableAutoActivation(true);
					assistant.setAutoActivationDelay(300);
				}
				return assistant;
			}

			@Override
			public org.eclipse.jface.text.IUndoManager getUndoManager(ISourceViewer sourceViewer) {
				// Returning null leaves the viewer without an undo manager, so the shortcut
				// handler below finds UNDO and REDO unavailable and lets the keys pass through.
				return undo ? super.getUndoManager(sourceViewer) : null;
			}
		});
		// An empty document is set at once, so getDocument, setSelection and the find code can
		// rely on a non-null document from construction on.
		viewer.setDocument(new org.eclipse.jface.text.Document());
		viewer.setEditable(editable);
		viewer.getControl().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		if ((options & OPT_MONOSPACE) != 0)
			viewer.getTextWidget().setFont(JFaceResources.getTextFont());
		if (onChange != null)
			viewer.addTextListener(e -> onChange.run());

		// A verify-key listener sees the key before the text widget does, and setting doit to
		// false consumes it. MOD1 is Ctrl, or Command on macOS: Ctrl+Z undoes, Ctrl+Y or
		// Ctrl+Shift+Z redoes, Ctrl+Space asks for proposals only when a processor was passed, and
		// Ctrl+F opens the search box.
		viewer.getTextWidget().addVerifyKeyListener(e -> {
			if ((e.stateMask & SWT.MOD1) == 0)
				return;
			int op = -1;
			if (e.keyCode == 'z' && (e.stateMask & SWT.SHIFT) == 0)
				op = ITextOperationTarget.UNDO;
			else if (e.keyCode == 'y' || (e.keyCode == 'z' && (e.stateMask & SWT.SHIFT) != 0))
				op = ITextOperationTarget.REDO;
			else if (e.keyCode == ' ' && processor != null)
				op = ISourceViewer.CONTENTASSIST_PROPOSALS;
			else if (e.keyCode == 'f' && (e.stateMask & SWT.SHIFT) == 0) {
				// Ctrl+F is always consumed; showSearchBox adds the replace row only when editable
				// is true.
				e.doit = false;
				showSearchBox(true, editable);
				return;
			}
			// When the operation is unavailable, doit stays true and the widget handles the key as
			// usual.
			if (op != -1 && viewer.canDoOperation(op)) {
				viewer.doOperation(op);
				e.doit = false;
			}
		});

		// The menu is created on the text widget, so it is disposed together with it.
		editorContextMenu = new Menu(viewer.getTextWidget());
		viewer.getTextWidget().setMenu(editorContextMenu);
		// Registered first, so the editor's own items are in place before the callers' listeners
		// append theirs.
		editorContextMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				fillContextMenu();
			}
		});
	}

	private void fillContextMenu() {
		// Every item is disposed, the callers' items included; that is why callers must add theirs
		// again from their own menuShown listener on each opening.
		for (MenuItem item : editorContextMenu.getItems())
			item.dispose();
		if (editable)
			addOperationItem("Cu&t", ITextOperationTarget.CUT);
		addOperationItem("&Copy", ITextOperationTarget.COPY);
		if (editable)
			addOperationItem("&Paste", ITextOperationTarget.PASTE);
		addOperationItem("Select &All", ITextOperationTarget.SELECT_ALL);
		new MenuItem(editorContextMenu, SWT.SEPARATOR);
		MenuItem find = new MenuItem(editorContextMenu, SWT.PUSH);
		find.setText(editable ? "&Find/Replace..." : "&Find...");
		find.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showSearchBox(true, editable);
			}
		});
	}

	private void addOperationItem(String text, final int operation) {
		MenuItem item = new MenuItem(editorContextMenu, SWT.PUSH);
		item.setText(text);
		// The enabled state is taken when the menu opens; e.g. Copy is grey when nothing is
		// selected.
		item.setEnabled(viewer.canDoOperation(operation));
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewer.doOperation(operation);
			}
		});
	}

	public SourceViewer getViewer() {
		return viewer;
	}

	public IDocument getDocument() {
		return viewer.getDocument();
	}

	/**
	 * The editor's context menu. Callers add their items from a menuShown listener; the editor
	 * rebuilds its own items each time the menu opens.
	 */
	public Menu getEditorContextMenu() {
		return editorContextMenu;
	}

	/**
	 * Selects the text from start to end (character offsets), shows it and gives the editor the
	 * focus.
	 */
	public void setSelection(int start, int end) {
		int length = getDocument().getLength();
		// Offsets are clamped to the range 0 to length, and the end is never before the start.
		// E.g. with length 10, setSelection(8, 20) selects 8 to 10, and setSelection(5, 3) leaves
		// an empty selection at 5.
		int from = Math.max(0, Math.min(start, length));
		int to = Math.max(from, Math.min(end, length));
		viewer.setSelectedRange(from, to - from);
		viewer.revealRange(from, to - from);
		viewer.getTextWidget().setFocus();
	}

	@Override
	public boolean setFocus() {
		// The text widget is gone while the editor is being disposed.
		if (viewer.getTextWidget() == null || viewer.getTextWidget().isDisposed())
			return false;
		return viewer.getTextWidget().setFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (viewer.getTextWidget() != null)
			viewer.getTextWidget().setEnabled(enabled);
	}

	/**
	 * Shows or hides the find box below the text; withReplace adds the replace row (only in an
	 * editable editor). The find field gets the focus, prefilled with the selected text.
	 */
	public void showSearchBox(boolean visible, boolean withReplace) {
		if (searchBox == null) {
			if (!visible)
				return;
			createSearchBox();
		}
		// The replace row shows only in an editable editor, whatever the caller asked for.
		boolean replace = withReplace && editable;
		((GridData) replaceRow.getLayoutData()).exclude = !replace;
		replaceRow.setVisible(replace);
		((GridData) searchBox.getLayoutData()).exclude = !visible;
		searchBox.setVisible(visible);
		layout(true, true);
		if (visible) {
			String selected = viewer.getTextWidget().getSelectionText();
			// A selection that spans lines is not put into the one-line find field; the previous
			// find text stays instead.
			if (!selected.isEmpty() && selected.indexOf('\n') < 0)
				txtFind.setText(selected);
			txtFind.selectAll();
			txtFind.setFocus();
		} else
			viewer.getTextWidget().setFocus();
	}

	private void createSearchBox() {
		searchBox = new Composite(this, SWT.NONE);
		searchBox.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		searchBox.setLayout(GridLayoutFactory.fillDefaults().margins(3, 3).create());

		Composite findRow = new Composite(searchBox, SWT.NONE);
		findRow.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		findRow.setLayout(GridLayoutFactory.fillDefaults().numColumns(5).create());
		new Label(findRow, SWT.NONE).setText("Find:");
		txtFind = new Text(findRow, SWT.BORDER | SWT.SEARCH);
		txtFind.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		// DefaultSelection fires when Enter is pressed in the field.
		txtFind.addListener(SWT.DefaultSelection, e -> find(true));
		txtFind.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC)
				showSearchBox(false, false);
		});
		button(findRow, "&Next", () -> find(true));
		button(findRow, "&Previous", () -> find(false));
		button(findRow, "Close", () -> showSearchBox(false, false));

		replaceRow = new Composite(searchBox, SWT.NONE);
		replaceRow.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		replaceRow.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).create());
		new Label(replaceRow, SWT.NONE).setText("Replace:");
		txtReplace = new Text(replaceRow, SWT.BORDER);
		txtReplace.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		button(replaceRow, "&Replace", this::replace);
		button(replaceRow, "Replace &All", this::replaceAll);
	}

	private static void button(Composite parent, String text, Runnable action) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		b.addListener(SWT.Selection, e -> action.run());
	}

	/**
	 * Selects the next (or previous) match of the find text, case-insensitively, wrapping around.
	 * Returns whether one was found.
	 */
	protected boolean find(boolean forward) {
		String what = txtFind.getText();
		if (what.isEmpty())
			return false;
		FindReplaceDocumentAdapter finder = new FindReplaceDocumentAdapter(getDocument());
		org.eclipse.swt.graphics.Point sel = viewer.getSelectedRange();
		// A forward search starts after the selection so the match already selected is skipped,
		// and a backward search starts one character before it. E.g. with a selection at offset 10
		// of length 3, forward starts at 13 and backward at 9; with a backward search from offset
		// 0 the start is -1, and the search wraps to the end at once.
		int start = forward ? sel.x + sel.y : sel.x - 1;
		try {
			// The flags ask for a case-insensitive, literal search that is not restricted to whole
			// words.
			IRegion match = start < 0 ? null : finder.find(start, what, forward, false, false, false);
			if (match == null)
				match = finder.find(forward ? 0 : getDocument().getLength() - 1, what, forward, false, false, false);
			if (match == null)
				return false;
			viewer.setSelectedRange(match.getOffset(), match.getLength());
			viewer.revealRange(match.getOffset(), match.getLength());
			return true;
		} catch (BadLocationException e) {
			Logger.debug("Find failed: {}", e.getMessage());
			return false;
		}
	}

	private void replace() {
		org.eclipse.swt.graphics.Point sel = viewer.getSelectedRange();
		String selected = viewer.getTextWidget().getSelectionText();
		// The text is replaced only when the selection equals the find text, ignoring case, which
		// is the case after a match was found. Otherwise the button just moves to the next match.
		if (sel.y > 0 && selected.equalsIgnoreCase(txtFind.getText())) {
			try {
				getDocument().replace(sel.x, sel.y, txtReplace.getText());
				// The caret is put after the inserted text, so the find(true) below continues past
				// it and does not match inside the new text.
				viewer.setSelectedRange(sel.x + txtReplace.getText().length(), 0);
			} catch (BadLocationException e) {
				Logger.debug("Replace failed: {}", e.getMessage());
			}
		}
		find(true);
	}

	private void replaceAll() {
		String what = txtFind.getText();
		if (what.isEmpty())
			return;
		String text = getDocument().get();
		// The quoted, case-insensitive pattern matches literally like find does, and
		// quoteReplacement keeps any $ and \ in the replacement text literal. The whole text is
		// set once, and only when something changed, so listeners such as onChange see no change
		// when nothing matched.
		String result = text.replaceAll("(?i)" + java.util.regex.Pattern.quote(what),
				java.util.regex.Matcher.quoteReplacement(txtReplace.getText()));
		if (!result.equals(text))
			getDocument().set(result);
	}
}
