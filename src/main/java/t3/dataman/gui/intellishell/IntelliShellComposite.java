/*
 * Provides an interactive script editor above a tab folder of results, backed by an
 * IntelliShellServer shell process for one connection and database. A run starts from a button, a
 * key shortcut or the editor's context menu. The text is parsed with the ECMAScript parser to pick
 * the commands under the caret or selection, checked for syntax errors, and normalised. It is then
 * handed to the server on a background thread. Each output part comes back through a callback, is
 * posted to the UI thread and rendered by displayResultPart as a new tab. Shared flags gate all of
 * this: isSessionStarted (set when the preamble arrives) and currentlyExecuting (set from the
 * start of a run until its last part). Status carried in the output drives the connection bar, and
 * process termination swaps in a restart link. Scripts can be opened and saved on worker threads,
 * with a save prompt on open and on shell close.
 */
package t3.dataman.gui.intellishell;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.megashell.MegaShell;
import t3.dataman.gui.megashell.ShellExecutablePath;
import t3.dataman.gui.megashell.ShellOutput;
import t3.dataman.gui.megashell.ShellStatus;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.LiveCollectionView;
import t3.utils.docsview.StaticArrayView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.intellishell.CommandSpan;
import t3.utils.mongodb.intellishell.IntelliShellCommand;
import t3.utils.mongodb.intellishell.IntelliShellCommandSplitter;
import t3.utils.mongodb.intellishell.IntelliShellExecuteCommand;
import t3.utils.mongodb.intellishell.IntelliShellLiveCursor;
import t3.utils.mongodb.intellishell.IntelliShellLiveDocumentCollection;
import t3.utils.mongodb.intellishell.IntelliShellOutputPart;
import t3.utils.mongodb.intellishell.IntelliShellProcessText;
import t3.utils.mongodb.intellishell.IntelliShellRawShellOutput;
import t3.utils.mongodb.intellishell.IntelliShellServer;
import t3.utils.mongodb.intellishell.IntelliShellStaticArrayField;
import t3.utils.mongodb.intellishell.IntelliShellStaticDocumentCollection;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;

public class IntelliShellComposite extends Composite {

    /**
     * Matches text made only of whitespace and semicolons, for example " ; ;\n".
     */
    public static final Pattern ONLY_EMPTY_STATEMENTS = Pattern.compile("[\\s;]*");
    /**
     * Anchored with ^ but compiled without MULTILINE, so find() matches only at the very start of
     * its input. Callers pass a whole block to test its first line, or one line at a time.
     */
    public static final Pattern SINGLE_LINE_COMMENT_PREFIX = Pattern.compile("^\\s*//");

    private final AppWindow appWindow;
    private final Connection connection;
    /**
     * Description and database shown on the connection bar. Both are refreshed from the shell
     * status by handleConnectionStatusChanges, and null means no known value.
     */
    private String currConnectionDescription;
    private String currDb;
    /**
     * Replaced by restartIntelliShellServer. The dispose listener destroys whichever instance is
     * current at disposal time.
     */
    private IntelliShellServer intelliShellServer;
    /**
     * Starts true, is cleared by onProcessTerminated and is set again by a restart. While false,
     * handleConnectionStatusChanges shows the restart link instead of the status bar.
     */
    private boolean isIntelliShellServerRunning = true;
    /**
     * Written by content assist callbacks and read by the key listener. While true, shortcut keys
     * are left for the completion popup.
     */
    private volatile boolean isAssistSessionActive;

    private enum MessageLinkAction {
        RESTART,
        NONE
    }

    /**
     * Becomes true only after the preamble has been displayed. Until then every execute path
     * returns early and the buttons stay disabled.
     */
    private boolean isSessionStarted;
    private boolean isUserHasAlreadyExecutedACommand;     // After user has executed at least one command, and "retain result tabs" is being activated, results are written to new tabs instead of being overwritten
    /**
     * Volatile because background result callbacks run alongside UI reads. It is true from
     * startedExecutingCommands until the last command's part arrives or an execution error is
     * shown.
     */
    private volatile boolean currentlyExecuting;

    private final Composite inputTopPanel;
    private final Composite messageLinkOrConnectionBarComposite;
    /**
     * Switches the top-left area between messageLinkComposite and connectionStatusBarComposite by
     * setting topControl. Until one is chosen, neither is shown.
     */
    private final StackLayout messageLinkOrConnectionBarStackLayout;
    private final Composite messageLinkComposite;
    private Composite connectionStatusBarComposite;
    private Label connectionImageLabel;
    private Label connectionDescriptionLabel;
    private Label dbImageLabel;
    private Label dbNameLabel;
    private final JsonEditor shellInput;
    private final CTabFolder resultsTabFolder;
    private final Label executeAtCursorButtonLabel;
    private final Label executeButtonLabel;
    private final Label moreOptionsButtonLabel;
    private final Link messageLink;
    /**
     * Only RESTART makes a click on the link do anything; it is set when the process terminates.
     */
    private MessageLinkAction messageLinkAction = MessageLinkAction.NONE;
    private boolean showRawShellOutput;
    private boolean retainPreviousResultTabs;
    /**
     * Starts as a random id, so the first part ever displayed counts as the first result of a new
     * execution.
     */
    private UUID lastCommandExecutedId = UUID.randomUUID();

    /**
     * currentScriptPath and the flags below track the open script file. currentScriptIsSaved is
     * cleared by every edit. alreadyPromptedToSave stops repeated save prompts until the next
     * edit. currentScriptExistsOnFile is set only after a successful open or save, and
     * promptToSave acts only when it is set.
     */
    private String currentScriptPath;
    private boolean currentScriptIsSaved = true;
    private boolean alreadyPromptedToSave;
    private boolean currentScriptExistsOnFile;

    public IntelliShellComposite(Composite parent, int style, Connection connection, String db, AppWindow appWindow) throws Exception {
        super(parent, style);
        this.appWindow = appWindow;
        this.connection = connection;
        this.currConnectionDescription = connection.getConnectionInfo().toShortString();
        this.currDb = db;
        // Both toggles are loaded from the persisted properties and written back by the toggle
        // methods.
        retainPreviousResultTabs = AppProperties.INSTANCE.getIntelliShellProperties().getRetainPreviousResultTabs();
        showRawShellOutput = AppProperties.INSTANCE.getIntelliShellProperties().getShowRawShellOutput();
        // The server must exist before the editor is built, because the content assist processor
        // below takes the server's MegaShell. Its preamble and termination callbacks may arrive
        // later on another thread.
        intelliShellServer = createIntelliShellServer();

        // Destroys the shell process with the widget. The null check covers a server that was
        // never assigned.
        addDisposeListener(e -> {
            if (intelliShellServer != null) {
                intelliShellServer.destroy();
            }
        });

        setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());

        // split window into input and results
        SashForm sashForm = new SashForm(this, SWT.VERTICAL | SWT.SMOOTH);
        sashForm.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        sashForm.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
        sashForm.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // input fields
        Composite inputComposite = new Composite(sashForm, SWT.NONE);
        inputComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

        inputComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());

        // input fields top panel

        inputTopPanel = new Composite(inputComposite, SWT.BORDER);
        inputTopPanel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        inputTopPanel.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).spacing(0, 0).extendedMargins(0, 2, 0, 0).create());

        messageLinkOrConnectionBarComposite = new Composite(inputTopPanel, SWT.NONE);
        messageLinkOrConnectionBarComposite.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
        messageLinkOrConnectionBarStackLayout = new StackLayout();
        messageLinkOrConnectionBarComposite.setLayout(messageLinkOrConnectionBarStackLayout);

        // message link
        messageLinkComposite = new Composite(messageLinkOrConnectionBarComposite, SWT.NONE);
        messageLinkComposite.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).align(SWT.LEFT, SWT.CENTER).create());
        GridLayout swtDefaultGridLayout = GridLayoutFactory.swtDefaults().create();
        // The message link gets margins two pixels tighter than the SWT defaults on each axis.
        messageLinkComposite.setLayout(GridLayoutFactory.swtDefaults().margins(swtDefaultGridLayout.marginWidth - 2, swtDefaultGridLayout.marginHeight - 2).create());
        messageLink = new Link(messageLinkComposite, SWT.NONE);
        int vPad = OperatingSystem.isMac() ? 3 : 2;
        int hPad = OperatingSystem.isMac() ? 1 : 3;
        messageLink.setLayoutData(GridDataFactory.swtDefaults().indent(hPad, vPad).grab(true, false).create());
        messageLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Clicks do nothing unless onProcessTerminated has armed the RESTART action. A
                // failed restart is reported in a dialog rather than thrown.
                if (MessageLinkAction.RESTART.equals(messageLinkAction)) {
                    try {
                        restartIntelliShellServer();
                    } catch (Exception ex) {
                        MessageDialog.openError(getShell(), "Unable to restart shell", ex.getMessage());
                    }
                }
            }
        });
        // Starts with an empty, inactive link. The connection bar created next is the second child
        // of the stack, and neither child is on top until a status change or a termination picks
        // one.
        setDefaultMessageLink();

        createConnectionInfoBar(messageLinkOrConnectionBarComposite);

        executeAtCursorButtonLabel = Components.createIconButton(inputTopPanel);
        executeAtCursorButtonLabel.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
        executeAtCursorButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_cursor_disabled.png"));
        executeAtCursorButtonLabel.setAlignment(SWT.CENTER);
        // The shortcut shown in the tooltip depends on the platform, matching the Enter handling
        // in processShellInputShortcuts.
        executeAtCursorButtonLabel.setToolTipText("Execute the command at the current cursor position if there's no selection, or execute the commands touched by the current selection  (" + (OperatingSystem.isMac() ? "\u2318\u21A9" : "Ctrl+Enter") + ")");
        executeAtCursorButtonLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // A mouse-up is acted on only when the label's data is not "exited". The same
                // check guards the other icon buttons and the menu items.
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                executeCommandsAtCursor();
            }
        });
        // Both execute buttons stay disabled until onPreambleReceived marks the session started
        // and calls setExecutionButtons.
        executeAtCursorButtonLabel.setEnabled(false);

        executeButtonLabel = Components.createIconButton(inputTopPanel);
        executeButtonLabel.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
        executeButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_disabled.png"));
        executeButtonLabel.setAlignment(SWT.CENTER);
        executeButtonLabel.setToolTipText("Execute the entire script if there's no selection, or execute the selected text (" + (OperatingSystem.isMac() ? "\u21E7\u2318\u21A9" : "Ctrl+Shift+Enter") + ")");
        executeButtonLabel.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                executeSelectedCommands();
            }
        });
        executeButtonLabel.setEnabled(false);

        moreOptionsButtonLabel = Components.createIconButton(inputTopPanel);
        moreOptionsButtonLabel.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
        moreOptionsButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/cog_with_bullet_arrow_down_edited.png"));
        moreOptionsButtonLabel.setAlignment(SWT.CENTER);
        moreOptionsButtonLabel.setToolTipText("More Options");
        moreOptionsButtonLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                SwtUtils.forcePopUpMenuToCloseCorrectly(moreOptionsButtonLabel);
                showMoreOptionsMenu();
            }
        });

        // shell input editor
        MegaShellContentAssistProcessor megaShellContentAssistProcessor = createShellContentAssistProcessor(intelliShellServer.getMegaShell());
        shellInput = new JsonEditor(inputComposite, SWT.NONE, 13, megaShellContentAssistProcessor, () -> {
        });
        shellInput.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        shellInput.getViewer().getTextWidget().setWordWrap(true);
        // A verify key listener sees keys before the text widget inserts them, so
        // processShellInputShortcuts can cancel Enter and the other shortcuts.
        shellInput.getViewer().getTextWidget().addVerifyKeyListener(createShellInputVerifyKeyListener());
        addShellInputContentAssistantCompletionListener();
        addShellInputContextMenuListener();
        // Any edit marks the script unsaved and re-arms the save prompt in promptToSave.
        shellInput.getViewer().getTextWidget().addModifyListener((ModifyEvent e) -> {
            currentScriptIsSaved = false;
            alreadyPromptedToSave = false;
        });

        // results
        resultsTabFolder = new CTabFolder(sashForm, SWT.BORDER);
        // Docs views in the application window are enabled only when the selected tab hosts a
        // DocsViewContainer. A null selection, for example after the last tab is closed, disables
        // them.
        resultsTabFolder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CTabItem tabItem = resultsTabFolder.getSelection();
                if (tabItem == null || tabItem.isDisposed()) {
                    appWindow.enableDocsViews(false);
                    return;
                }
                if (tabItem.getControl() instanceof DocsViewContainer) {
                    appWindow.enableDocsViews(true);
                } else {
                    appWindow.enableDocsViews(false);
                }
            }
        });
        // The input area takes one third of the vertical space and the results two thirds.
        sashForm.setWeights(new int[]{1, 2});

        addShellCloseListener();

        // Shows a placeholder tab until the preamble arrives. Its synthetic command gives it an
        // execution id of its own, so the later "<connected>" part replaces it.
        displayResultPart(createDirectDisplayOutputPart("Connecting...", "<connect>"));

        // Put the focus on the editor once pending UI work is done
        getDisplay().asyncExec(shellInput::setFocus);
    }

    /**
     * Must be called by the owner after construction, because the constructor does not register
     * these listeners. Each listener only re-evaluates the button state. That state currently
     * depends on isSessionStarted and currentlyExecuting, not on the text.
     */
    public void addIsExecutableListeners() {

        // Update the state of the "can execute intellishell script" widgets when the selection changes

        shellInput.getViewer().addSelectionChangedListener((SelectionChangedEvent event) -> {
            setExecutionButtons();
        });

        // Update the state of the "can execute intellishell script" widgets when the text changes

        shellInput.getViewer().addTextListener((TextEvent event) -> {
            setExecutionButtons();
        });

        shellInput.getViewer().getTextWidget().addCaretListener((CaretEvent event) -> {
            setExecutionButtons();
        });
    }

    /**
     * Builds a fresh popup each time it is opened, so the check marks always reflect the current
     * field values. The accelerators shown match the Alt+Shift+P and Alt+Shift+R cases handled in
     * processShellInputShortcuts.
     */
    public void showMoreOptionsMenu() {
        Menu moreOptionsMenu = new Menu(getShell(), SWT.POP_UP);

        // retain previous result tabs
        AccMenuItem retainPreviousResultTabsMenuItem = new AccMenuItem(moreOptionsMenu, SWT.CHECK, true);
        retainPreviousResultTabsMenuItem.setText("Retain &Previous Result Tabs");
        retainPreviousResultTabsMenuItem.setAccelerator(SWT.MOD3 | SWT.SHIFT | 'P');
        retainPreviousResultTabsMenuItem.setSelection(retainPreviousResultTabs);
        retainPreviousResultTabsMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                toggleRetainPreviousResultTabs();
            }
        });

        new MenuItem(moreOptionsMenu, SWT.SEPARATOR);

        // raw shell mode
        AccMenuItem showRawShellOutputMenuItem = new AccMenuItem(moreOptionsMenu, SWT.CHECK, true);
        showRawShellOutputMenuItem.setText("&Raw Shell Mode");
        showRawShellOutputMenuItem.setAccelerator(SWT.MOD3 | SWT.SHIFT | 'R');
        showRawShellOutputMenuItem.setSelection(showRawShellOutput);
        showRawShellOutputMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if ("exited".equals(e.widget.getData())) {
                    return;
                }
                toggleShowRawShellOutput();
            }
        });

        moreOptionsMenu.setVisible(true);
    }

    /**
     * Wraps plain text as a raw shell output part so status messages can go through
     * displayResultPart like real results. commandsText is only a label such as "<connect>" and is
     * never sent to the server, so the result callback does nothing.
     */
    private IntelliShellRawShellOutput createDirectDisplayOutputPart(String displayText, String commandsText) {
        IntelliShellExecuteCommand executeCommand = new IntelliShellExecuteCommand(commandsText, true, (result -> {
            return null;
        }));
        IntelliShellCommand command = new IntelliShellCommand(commandsText, executeCommand, 1, false);
        // The line count comes from StringHelpers.countLines, so the ShellOutput describes the
        // display text.
        return new IntelliShellRawShellOutput(new ShellOutput(displayText, StringHelpers.countLines(displayText)), command);
    }

    /**
     * Tracks whether a completion popup is open. Only the session start and end matter here, and
     * proposal selection changes are ignored.
     */
    private void addShellInputContentAssistantCompletionListener() {
        shellInput.getViewer().getContentAssistantFacade().addCompletionListener(new ICompletionListener() {
            public void assistSessionStarted(ContentAssistEvent event) {
                isAssistSessionActive = true;
            }

            public void assistSessionEnded(ContentAssistEvent event) {
                isAssistSessionActive = false;
            }

            @Override
            public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {

            }
        });
    }

    /**
     * Builds the second child of the stack: a server icon, the description, a database icon and
     * the database name. The icons stay hidden until handleConnectionStatusChanges sees non-empty
     * values.
     */
    private void createConnectionInfoBar(Composite parent) {
        connectionStatusBarComposite = new Composite(parent, SWT.NONE);
        connectionStatusBarComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.LEFT, SWT.CENTER).create());
        connectionStatusBarComposite.setLayout(GridLayoutFactory.swtDefaults().numColumns(4).create());
        connectionImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        connectionImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
        connectionImageLabel.setVisible(false);
        connectionDescriptionLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
        dbImageLabel.setVisible(false);
        dbNameLabel = new Label(connectionStatusBarComposite, SWT.NONE);
    }

    /**
     * A flip takes effect on the next first result in displayResultPart. Tabs that are already
     * shown are left alone.
     */
    private void toggleRetainPreviousResultTabs() {
        retainPreviousResultTabs = !retainPreviousResultTabs;
        AppProperties.INSTANCE.getIntelliShellProperties().setRetainPreviousResultTabs(retainPreviousResultTabs);
    }

    /**
     * The new value is read by doExecuteCommands when the next run starts. A run already in
     * progress keeps the mode it started with.
     */
    private void toggleShowRawShellOutput() {
        showRawShellOutput = !showRawShellOutput;
        AppProperties.INSTANCE.getIntelliShellProperties().setShowRawShellOutput(showRawShellOutput);
    }

    /**
     * Items are appended to the editor's context menu every time it is shown. A separator is added
     * first only when the menu already has items. Labels follow whether text is selected, and both
     * execute items are disabled while a run is in progress.
     */
    private void addShellInputContextMenuListener() {
        Menu contextMenu = shellInput.getEditorContextMenu();
        contextMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                if (contextMenu.getItems().length > 0) {
                    new MenuItem(contextMenu, SWT.SEPARATOR);
                }

                AccMenuItem commentWithLineCommentItem = new AccMenuItem(contextMenu, SWT.PUSH);
                commentWithLineCommentItem.setText("Co&mment With Line Comment");
                commentWithLineCommentItem.setImageBlank();
                commentWithLineCommentItem.setAccelerator(SWT.MOD1 | '/', true);
                commentWithLineCommentItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        commentSelectedLines();
                    }
                });
                new MenuItem(contextMenu, SWT.SEPARATOR);

                AccMenuItem openScriptItem = new AccMenuItem(contextMenu, SWT.PUSH);
                openScriptItem.setText("&Open Script");
                openScriptItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
                openScriptItem.setAccelerator(SWT.MOD1 | 'O', true);
                openScriptItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        openScript();
                    }
                });

                AccMenuItem saveScriptItem = new AccMenuItem(contextMenu, SWT.PUSH);
                saveScriptItem.setText("&Save Script");
                saveScriptItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
                saveScriptItem.setAccelerator(SWT.MOD1 | 'S', true);
                saveScriptItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        saveScript();
                    }
                });

                AccMenuItem saveScriptAsItem = new AccMenuItem(contextMenu, SWT.PUSH);
                saveScriptAsItem.setText("Save Script &As...");
                saveScriptAsItem.setImageBlank();
                saveScriptAsItem.setAccelerator(SWT.MOD1 | SWT.MOD2 | 'S', true);
                saveScriptAsItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        saveScriptAs();
                    }
                });

                new MenuItem(contextMenu, SWT.SEPARATOR);

                boolean noSelection = shellInput.getViewer().getTextWidget().getSelectionText().isEmpty();
                MenuItem executeAtCursorItem = new AccMenuItem(contextMenu, SWT.PUSH);
                executeAtCursorItem.setText(noSelection ? "&Execute Command" : "&Execute Command(s)");
                executeAtCursorItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_cursor.png"));
                executeAtCursorItem.setAccelerator(SWT.MOD1 | SWT.CR);
                executeAtCursorItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        executeCommandsAtCursor();
                    }
                });
                executeAtCursorItem.setEnabled(!currentlyExecuting);

                MenuItem executeScriptItem = new AccMenuItem(contextMenu, SWT.PUSH);
                executeScriptItem.setText(noSelection ? "E&xecute Script" : "E&xecute Selection");
                executeScriptItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
                executeScriptItem.setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.CR);
                executeScriptItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        executeSelectedCommands();
                    }
                });
                executeScriptItem.setEnabled(!currentlyExecuting);
            }
        });
    }

    /**
     * Resets the link to a no-op with empty text and re-lays out the top panel, so the stack sizes
     * to the new content.
     */
    private void setDefaultMessageLink() {
        messageLinkAction = MessageLinkAction.NONE;
        messageLink.setText("");
        inputTopPanel.layout();
    }

    /**
     * Adapts onPreambleReceived to the function-style callback the server expects, which returns
     * null. onProcessTerminated is passed as the termination callback.
     */
    private IntelliShellServer createIntelliShellServer() throws Exception {
        return new IntelliShellServer(connection, currDb, (output) -> {
            onPreambleReceived(output);
            return null;
        }, this::onProcessTerminated, ShellExecutablePath.get());
    }

    /**
     * May be called off the UI thread, so every widget update is posted with asyncExec. Empty
     * output is replaced by a single newline that keeps its status and failure flag, so the tab
     * and status handling still run.
     */
    public void onPreambleReceived(ShellOutput output) {
        ShellOutput out = output.getLineCount() > 0 ? output : new ShellOutput("\n", 1, output.getShellStatus(), output.isShellProcessFailedToStart());

        getDisplay().asyncExec(() -> {
            // No "Connected" line is added when the process failed to start. Otherwise one or two
            // newlines leave exactly one blank line before the message; for example, "shell\n"
            // gets "\n" and "shell" gets "\n\n".
            String additionalText = out.isShellProcessFailedToStart() ? ""
                    : (out.getText().endsWith("\n") ? "\n" : "\n\n") + "Connected: you can now execute commands from the editor above.";
            // Displayed before isSessionStarted is set, so this part does not set
            // isUserHasAlreadyExecutedACommand. The user's first real run therefore still clears
            // the status tabs, even when tabs are retained.
            displayResultPart(createDirectDisplayOutputPart(out.getText() + additionalText, "<connected>"));
            handleConnectionStatusChanges(out);
            currentlyExecuting = false;
            isSessionStarted = true;
            setExecutionButtons();
        });
    }

    private MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell shell) {
        return appWindow.controller.createShellContentAssistProcessor(shell);
    }

    /**
     * Tears down the old process, shows the "Connecting..." placeholder and starts a new server.
     * The input and buttons are re-enabled directly here, without waiting for a preamble.
     */
    private void restartIntelliShellServer() throws Exception {
        if (intelliShellServer != null) {
            intelliShellServer.destroy();
        }
        displayResultPart(createDirectDisplayOutputPart("Connecting...", "<connect>"));
        intelliShellServer = createIntelliShellServer();
        // The new preamble's status must count as a change, or the connection bar stays hidden.
        currConnectionDescription = null;

        isIntelliShellServerRunning = true;
        shellInput.setEnabled(true);
        enableExecutionAtCursorButton();
        enableExecutionButton();

        setDefaultMessageLink();
        shellInput.setFocus();
    }

    /**
     * Runs the commands under the caret, or every command the selection touches. The whole text is
     * checked for content first, then the extracted commands, so an empty editor and a caret
     * between commands both lead to the help dialog. Commands with parse errors are reported in a
     * dialog and not run.
     */
    private void executeCommandsAtCursor() {
        if (!isSessionStarted || currentlyExecuting) {
            return;
        }
        String text = shellInput.getViewer().getTextWidget().getText();
        // containsNoSourceElements is true only for input that parses cleanly with no source
        // elements. Text with syntax errors passes on to reportErrors instead.
        if (text.trim().isEmpty() || containsNoSourceElements(text)) {
            reportNoExecutableContent();
            return;
        }

        Point selectionIdxs = getSelectionIdxs();
        String selectedCommands = getSelectedCommandsText(selectionIdxs, text);
        if (selectedCommands.trim().isEmpty() || containsNoSourceElements(selectedCommands)) {
            reportNoExecutableContent();
            return;
        }

        boolean isSelectionEmpty = selectionIdxs.x == selectionIdxs.y;
        // An empty selection describes the text as the command at the caret, and the error dialog
        // quotes the extracted commands.
        if (!reportErrors(selectedCommands, isSelectionEmpty ? "command at the current cursor position" : "selected commands", isSelectionEmpty, true)) {
            doExecuteCommands(selectedCommands);
        }
    }

    /**
     * Returns the selection as start and end offsets. With no selection, both ends are set to the
     * caret offset; for example, a caret at 12 gives (12, 12).
     */
    private Point getSelectionIdxs() {
        Point selectionIdxs = shellInput.getViewer().getTextWidget().getSelection();
        boolean selectionIsEmpty = selectionIdxs.x == selectionIdxs.y;
        if (selectionIsEmpty) {
            int caretPos = shellInput.getViewer().getTextWidget().getCaretOffset();
            selectionIdxs.x = caretPos;
            selectionIdxs.y = caretPos;
        }
        return selectionIdxs;
    }

    /**
     * Splits the whole text into command spans and keeps the source elements of every span the
     * selection touches. If none is touched, it falls back to the span for which
     * isCaretImmediatelyBelowCommand holds. An empty string is returned when neither matches,
     * which the caller reports as no executable content.
     */
    private String getSelectedCommandsText(Point selectionIdxs, String text) {
        List<CommandSpan> commandSpans = IntelliShellCommandSplitter.getCommandSpans(text);
        List<ECMAScriptParser.SourceElementContext> sourceElementsTouchedBySelection = commandSpans.stream().filter(commandSpan -> commandSpan.isTouchedBySelection(selectionIdxs)).flatMap(commandSpan -> commandSpan.getSourceElementContexts().stream()).collect(Collectors.toList());
        if (!sourceElementsTouchedBySelection.isEmpty()) {
            return extractTouchedText(sourceElementsTouchedBySelection, text);
        }

        for (CommandSpan commandSpan : commandSpans) {
            if (commandSpan.isCaretImmediatelyBelowCommand(selectionIdxs)) {
                return extractTouchedText(commandSpan.getSourceElementContexts(), text);
            }
        }
        return "";
    }

    /**
     * Returns one contiguous slice from the earliest start token to the latest stop token,
     * inclusive. For example, elements covering offsets 0 to 9 and 12 to 20 give substring(0, 21),
     * including the text between them. A missing start token counts as offset 0, and a missing
     * stop token as the last character.
     */
    private String extractTouchedText(List<ECMAScriptParser.SourceElementContext> sourceElementsTouchedBySelection, String text) {
        int touchedTextStartIdxInclusive = Integer.MAX_VALUE;
        int touchedTextEndIdxInclusive = Integer.MIN_VALUE;
        for (ECMAScriptParser.SourceElementContext sourceElement : sourceElementsTouchedBySelection) {
            touchedTextStartIdxInclusive = Math.min(sourceElement.getStart() == null ? 0 : sourceElement.getStart().getStartIndex(), touchedTextStartIdxInclusive);
            touchedTextEndIdxInclusive = Math.max(sourceElement.getStop() == null ? text.length() - 1 : sourceElement.getStop().getStopIndex(), touchedTextEndIdxInclusive);
        }
        return text.substring(touchedTextStartIdxInclusive, touchedTextEndIdxInclusive + 1);
    }

    /**
     * Runs the selected text, or the whole script when nothing is selected, trimmed either way.
     * The error dialog always uses singular wording here and does not quote the commands.
     */
    private void executeSelectedCommands() {
        if (!isSessionStarted || currentlyExecuting) {
            return;
        }

        String selectedText = shellInput.getViewer().getTextWidget().getSelectionText();
        boolean isSelectionEmpty = selectedText.isEmpty();
        String commands = isSelectionEmpty ? Strings.nullToEmpty(shellInput.getViewer().getTextWidget().getText()).trim() : Strings.nullToEmpty(selectedText).trim();

        if (commands.isEmpty() || containsNoSourceElements(commands)) {
            reportNoExecutableContent();
            return;
        }

        if (!reportErrors(commands, isSelectionEmpty ? "script" : "selected text", true, false)) {
            doExecuteCommands(commands);
        }

    }

    /**
     * A modal help dialog with sample find queries, shown whenever the chosen text holds no
     * executable commands.
     */
    public void reportNoExecutableContent() {
        MessageDialog.openError(getShell(), "Script contains no executable commands", "The text you are attempting to execute contains no executable commands.\n\nNot sure what commands to enter? Here are some suggestions to help get you started:\n\n"
                + "(In the suggested commands below, 'myCollection' is just an example name of the collection to be queried. In order to make these work for the actual collection you wish to query, "
                + "substitute the name 'myCollection' with the name of that collection.)\n\n"
                + "    db.myCollection.find()\n\n"
                + "The above command will return all documents in the collection named 'myCollection'.\n\n"
                + "    db.myCollection.find({key1: 'a value'})\n\n"
                + "The above command will return all documents in the collection named 'myCollection' that have a key called 'key1' with a corresponding value 'a value'.\n\n"
                + "    db.myCollection.find({key1: 'a value', key2: { $gt: 5 }})\n\n"
                + "The above command will return all documents in the collection named 'myCollection' that have a key called 'key1' with a corresponding value 'a value' "
                + "and also a key called 'key2' whose value is greater than 5.\n\n"
                + "A full reference of possible commands is available at:\n\n"
                + "http://docs.mongodb.org/manual/reference/method/");
    }

    /**
     * Returns true when a dialog was shown, and the caller then skips execution. Each error node
     * found while walking the parse tree becomes a line with its line number and column. When
     * there are no error nodes but the parser still counted syntax errors, a generic "invalid"
     * message is shown instead.
     */
    public boolean reportErrors(String commands, String commandTextType, boolean useSingular, boolean includeCommandsText) {
        ECMAScriptParser parser = new Builder.Parser(commands).build();
        List<String> errors = new ArrayList<>();
        ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener() {
            @Override
            public void visitErrorNode(ErrorNode node) {
                errors.add("Error at line " + node.getSymbol().getLine() + ", " + "position " + node.getSymbol().getCharPositionInLine() + ": " + node.getText() + ".");
            }
        }, parser.program());

        boolean thereAreErrors = !errors.isEmpty();
        if (thereAreErrors) {
            // The quoted commands are cut to 10 lines plus "...". Errors are cut the same way, so
            // 15 errors show as 10 lines plus "...", and pluralise receives 11.
            List<String> commandLines = Splitter.on('\n').splitToList(commands);
            if (commandLines.size() > 10) {
                commandLines = new ArrayList<>(commandLines.subList(0, 10));
                commandLines.add("...");
            }

            if (errors.size() > 10) {
                List<String> topErrors = new ArrayList<>(errors.subList(0, 10));
                topErrors.add("...");
                errors.clear();
                errors.addAll(topErrors);
            }
            MessageDialog.openError(getShell(), "Script contains errors", "The " + commandTextType + (includeCommandsText ? ":\n\n" + Joiner.on('\n').join(commandLines) + "\n\n" : " ") + "cannot be executed as " + (useSingular ? "it contains" : "they contain") + " the following " + StringHelpers.pluralise("error", errors.size()) + ":\n\n" + Joiner.on('\n').join(errors));
        } else {
            if (parser.getNumberOfSyntaxErrors() > 0) {
                thereAreErrors = true;
                List<String> commandLines = Splitter.on('\n').splitToList(commands);
                if (commandLines.size() > 10) {
                    commandLines = new ArrayList<>(commandLines.subList(0, 10));
                    commandLines.add("...");
                }
                MessageDialog.openError(getShell(), "Script contains errors", "The " + commandTextType + (includeCommandsText ? ":\n\n" + Joiner.on('\n').join(commandLines) + "\n\n" : " ") + (useSingular ? "is" : "are") + " invalid and cannot be executed.");
            }
        }

        return thereAreErrors;
    }

    /**
     * Parses the text and counts both source elements and error nodes. One-element arrays serve as
     * counters because the anonymous listener can only capture effectively final locals. The
     * result is true only with zero syntax errors, zero error nodes and zero source elements.
     */
    private boolean containsNoSourceElements(String commands) {
        ECMAScriptParser parser = new Builder.Parser(commands).build();

        int[] numSourceElements = {0};
        int[] numErrors = {0};
        ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener() {
            @Override
            public void enterSourceElement(ECMAScriptParser.SourceElementContext ctx) {
                numSourceElements[0]++;
            }

            @Override
            public void visitErrorNode(ErrorNode node) {
                numErrors[0]++;
            }
        }, parser.program());

        return parser.getNumberOfSyntaxErrors() == 0 && numErrors[0] == 0 && numSourceElements[0] == 0;
    }

    /**
     * Normalises the text first and returns without marking a run when nothing is left. Otherwise
     * the busy flag is set on the UI thread before the background thread starts, so a second
     * trigger is refused at once.
     */
    private void doExecuteCommands(String commands) {
        String safeCommands = makeCommandsSafeForExecution(commands);
        if (Strings.nullToEmpty(safeCommands).trim().isEmpty()) {
            return;
        }

        startedExecutingCommands();

        // Execute the commands on a background thread.
        new Thread(() -> {
            try {
                // The callback may fire once per output part. Each part is posted to the UI thread
                // unless this widget is already disposed, and displayResultPart groups the parts
                // by their execute command's id.
                intelliShellServer.execute(new IntelliShellExecuteCommand(safeCommands, showRawShellOutput, (result) -> {
                    if (!isDisposed()) {
                        getDisplay().asyncExec(() -> {
                            displayResultPart(result);
                        });
                    }
                    return null;
                }));
            } catch (Exception e) {
                getDisplay().asyncExec(() -> {
                    displayExecutionError(e);
                });
            }
        }).start();
    }

    /**
     * Each line is passed through StringHelpers.trimLeft, lines that end up empty are dropped, and
     * the rest are joined with "\n". For example, "a\n\nb" becomes "a\nb".
     */
    public String makeCommandsSafeForExecution(String commands) {
        return Joiner.on('\n').join(Splitter.on('\n').splitToList(Strings.nullToEmpty(commands)).stream().map(StringHelpers::trimLeft).filter(line -> !line.isEmpty()).collect(Collectors.toList()));
    }

    /**
     * Logs at debug level, shows the message and ends the run, so the execute buttons come back.
     */
    public void displayExecutionError(Exception e) {
        Logger.debug(e, "Execution error");
        MessageDialog.openError(getShell(), "Unable to execute commands", "Unable to execute the selected commands:\n\n" + e.getMessage());
        finishedExecutingCommands();
    }

    /**
     * Depends only on the session having started and no run being in progress. The selection and
     * the text are not consulted.
     */
    public boolean isExecutableAtCursor() {
        if (!isSessionStarted || currentlyExecuting) {
            return false;
        }
        return true;
    }

    public boolean isExecutable() {
        if (!isSessionStarted || currentlyExecuting) {
            return false;
        }
        return true;
    }

    /**
     * The listener throws on the first error node to cut the walk short, and the catch turns that
     * into a result of true. Because parser.program() is evaluated inside the try, a failure while
     * parsing also counts as an error. Without error nodes, the parser's syntax error count
     * decides.
     */
    public boolean commandsContainsErrors(String commands) {
        ECMAScriptParser parser = new Builder.Parser(commands).build();
        boolean isError = false;
        try {
            ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener() {
                @Override
                public void visitErrorNode(ErrorNode node) {
                    throw new RuntimeException();
                }
            }, parser.program());
        } catch (Exception e) {
            isError = true;
        }

        if (!isError && parser.getNumberOfSyntaxErrors() > 0) {
            isError = true;
        }
        return isError;
    }

    /**
     * Applies both checks to the two icon labels, swapping each label's enabled state and icon
     * together.
     */
    private void setExecutionButtons() {
        if (isExecutableAtCursor()) {
            enableExecutionAtCursorButton();
        } else {
            disableExecutionAtCursorButton();
        }
        if (isExecutable()) {
            enableExecutionButton();
        } else {
            disableExecutionButton();
        }
    }

    /**
     * Each enable or disable helper pairs the label's enabled state with the matching normal or
     * "_disabled" icon.
     */
    private void enableExecutionAtCursorButton() {
        executeAtCursorButtonLabel.setEnabled(true);
        executeAtCursorButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_cursor.png"));
    }

    private void enableExecutionButton() {
        executeButtonLabel.setEnabled(true);
        executeButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
    }

    private void disableExecutionAtCursorButton() {
        executeAtCursorButtonLabel.setEnabled(false);
        executeAtCursorButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_cursor_disabled.png"));
    }

    private void disableExecutionButton() {
        executeButtonLabel.setEnabled(false);
        executeButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_disabled.png"));
    }

    /**
     * Returns the selected result tab's control when it is a DocsViewContainer, and null for no
     * selection, a disposed tab or a text tab.
     */
    public DocsViewContainer getCurrentResultDocsViewContainer() {
        CTabItem tabItem = resultsTabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        } else {
            if (tabItem.getControl() instanceof DocsViewContainer) {
                return (DocsViewContainer) tabItem.getControl();
            } else {
                return null;
            }
        }
    }

    /**
     * Renders one output part as a new closable tab whose view depends on the part type. A part is
     * the first result of a new execution when its execute command id differs from
     * lastCommandExecutedId. Only such a first result clears old tabs, selects its own tab and
     * sets docs-view enablement. Later parts of the same run are added without taking the
     * selection.
     */
    public void displayResultPart(IntelliShellOutputPart intelliShellOutputPart) {
        UUID id = intelliShellOutputPart.getCommand().getOriginatingExecuteCommand().getId();
        UUID prevExecutedId = lastCommandExecutedId;
        boolean showingFirstResultOfNewExecutionCommand = !id.equals(lastCommandExecutedId);
        if (showingFirstResultOfNewExecutionCommand) {
            lastCommandExecutedId = id;
            // Old tabs are cleared unless retention is on and the user has already run something.
            // With retention off, every run starts from an empty folder.
            if (!retainPreviousResultTabs || !isUserHasAlreadyExecutedACommand) {
                clearResultTabs();
            }
        }
        // Parts shown before the session starts, such as the connect messages, never set
        // isUserHasAlreadyExecutedACommand.
        if (isSessionStarted) {
            isUserHasAlreadyExecutedACommand = true;
        }

        if (intelliShellOutputPart instanceof IntelliShellLiveDocumentCollection) {
            IntelliShellLiveDocumentCollection liveDocumentCollection = (IntelliShellLiveDocumentCollection) intelliShellOutputPart;

            CTabItem liveCollectionResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            liveCollectionResultTab.setText(" " + liveDocumentCollection.getTitle());
            LiveCollectionView liveCollectionView = new LiveCollectionView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView());
            // The live view runs its own query against the connection, using the database current
            // at display time. That database follows changes reported in the shell status.
            liveCollectionView.showQueryResult(connection, currDb, liveDocumentCollection.getCollectionMethodCall().getCollectionName(), liveDocumentCollection.getCollectionMethodCall().getMethodCallChain());
            liveCollectionResultTab.setControl(liveCollectionView);

            if (showingFirstResultOfNewExecutionCommand) {
                resultsTabFolder.setSelection(liveCollectionResultTab);
                appWindow.enableDocsViews(true);
                liveCollectionView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }

        } else if (intelliShellOutputPart instanceof IntelliShellLiveCursor) {
            IntelliShellLiveCursor liveCursor = (IntelliShellLiveCursor) intelliShellOutputPart;

            CTabItem liveCursorResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            liveCursorResultTab.setText(" " + liveCursor.getTitle());
            LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, liveCursor.getCursor(), appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView());
            liveCursorResultTab.setControl(liveCursorView);

            if (showingFirstResultOfNewExecutionCommand) {
                resultsTabFolder.setSelection(liveCursorResultTab);
                appWindow.enableDocsViews(true);
                liveCursorView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }

        } else if (intelliShellOutputPart instanceof IntelliShellStaticDocumentCollection) {
            IntelliShellStaticDocumentCollection documentCollection = (IntelliShellStaticDocumentCollection) intelliShellOutputPart;

            CTabItem staticCollectionResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            staticCollectionResultTab.setText(" " + documentCollection.getTitle());
            StaticDocumentsView staticDocumentsView = new StaticDocumentsView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView(), documentCollection.getDocuments().size() > 1);
            staticDocumentsView.showDocuments(documentCollection.getDocuments());
            staticCollectionResultTab.setControl(staticDocumentsView);

            if (showingFirstResultOfNewExecutionCommand) {
                resultsTabFolder.setSelection(staticCollectionResultTab);
                appWindow.enableDocsViews(true);
                staticDocumentsView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }

        } else if (intelliShellOutputPart instanceof IntelliShellStaticArrayField) {
            IntelliShellStaticArrayField staticArrayField = (IntelliShellStaticArrayField) intelliShellOutputPart;

            CTabItem staticCollectionResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            staticCollectionResultTab.setText(" " + staticArrayField.getTitle());
            StaticArrayView staticArrayView = new StaticArrayView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView(), new MongoConverter());
            staticArrayView.showArray(staticArrayField.getArrayField());
            staticCollectionResultTab.setControl(staticArrayView);

            if (showingFirstResultOfNewExecutionCommand) {
                resultsTabFolder.setSelection(staticCollectionResultTab);
                appWindow.enableDocsViews(true);
                staticArrayView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }

        } else if (intelliShellOutputPart instanceof IntelliShellProcessText) {
            // Empty process text is shown only when it is the sole command and this is its first
            // result, so a run always produces some visible tab.
            IntelliShellProcessText processText = (IntelliShellProcessText) intelliShellOutputPart;
            boolean hasTextContent = !Strings.nullToEmpty(processText.getProcessText()).isEmpty();
            boolean ifNothingWereShownHereNoVisibleResultWouldBeShown = processText.getCommand().getTotalNumberOfCommands() == 1 && showingFirstResultOfNewExecutionCommand;
            if (hasTextContent || ifNothingWereShownHereNoVisibleResultWouldBeShown) {
                CTabItem processTextTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
                processTextTab.setText(" " + processText.getTitle());
                JsonEditor processTextEditor = new JsonEditor(resultsTabFolder, SWT.NONE, 22);
                processTextEditor.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
                processTextEditor.getViewer().getTextWidget().setText(Strings.nullToEmpty(processText.getProcessText()));
                processTextTab.setControl(processTextEditor);
                if (showingFirstResultOfNewExecutionCommand) {
                    resultsTabFolder.setSelection(processTextTab);
                    appWindow.enableDocsViews(false);
                }
            } else {
                // Nothing was shown, so the previous id is restored. The next part of this run is
                // then treated as first again and gets the selection. For example, if an empty
                // print output comes before a cursor result, the cursor tab is the one selected.
                lastCommandExecutedId = prevExecutedId;
            }
        } else if (intelliShellOutputPart instanceof IntelliShellRawShellOutput) {
            IntelliShellRawShellOutput shellOutput = (IntelliShellRawShellOutput) intelliShellOutputPart;
            boolean hasTextContent = !Strings.nullToEmpty(shellOutput.getShellOutput().getText()).isEmpty();
            // Unlike process text, raw output is shown for a single command even when it is not
            // the first result. For multiple commands, empty raw parts are skipped without
            // restoring the id.
            boolean ifNothingWereShownHereNoVisibleResultWouldBeShown = shellOutput.getCommand().getTotalNumberOfCommands() == 1;
            if (hasTextContent || ifNothingWereShownHereNoVisibleResultWouldBeShown) {
                CTabItem rawShellOutputTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
                rawShellOutputTab.setText(" " + shellOutput.getTitle());
                JsonEditor rawShellOutputEditor = new JsonEditor(resultsTabFolder, SWT.NONE, 22);
                rawShellOutputEditor.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
                rawShellOutputEditor.getViewer().getTextWidget().setText(Strings.nullToEmpty(shellOutput.getShellOutput().getText()));
                rawShellOutputTab.setControl(rawShellOutputEditor);
                if (showingFirstResultOfNewExecutionCommand) {
                    resultsTabFolder.setSelection(rawShellOutputTab);
                    appWindow.enableDocsViews(false);
                }
            }
        }

        // Only parts flagged as possibly changing the connection refresh the status bar from their
        // shell output.
        if (intelliShellOutputPart.getMayHaveChangedConnectionStatus()) {
            handleConnectionStatusChanges(intelliShellOutputPart.getShellOutput());
        }

        // The last command's part ends the run, which re-enables execution. Parts that come after
        // it are still displayed.
        if (intelliShellOutputPart.getCommand().isLastCommand()) {
            finishedExecutingCommands();
        }

        // On Linux the folder is packed and redrawn, then laid out again asynchronously before
        // focus returns to the editor. Other platforms just refocus.
        if (OperatingSystem.isLinux()) {
            // Force repaint of the tab folder
            resultsTabFolder.pack();
            resultsTabFolder.getParent().redraw();
            resultsTabFolder.getDisplay().asyncExec(() -> {
                resultsTabFolder.getParent().layout(true, true);
                shellInput.setFocus();
            });
        } else {
            shellInput.setFocus();
        }
    }

    private void startedExecutingCommands() {
        currentlyExecuting = true;
        setExecutionButtons();
    }

    private void finishedExecutingCommands() {
        currentlyExecuting = false;
        setExecutionButtons();
    }

    /**
     * Disposes every tab by iterating the array returned by getItems. A new selection event may
     * then disable the docs views.
     */
    public void clearResultTabs() {
        for (CTabItem tabItem : resultsTabFolder.getItems()) {
            tabItem.dispose();
        }
    }

    /**
     * A stopped process always brings the restart link forward, whatever the output. A missing or
     * non-OK status clears the description and the database and counts as a change only if either
     * was set. An OK status counts as a change when either derived value differs. The field
     * updates happen at once, and the widget updates are posted to the UI thread.
     */
    private void handleConnectionStatusChanges(ShellOutput output) {
        if (!isIntelliShellServerRunning) {
            showMessageLink();
            return;
        }
        if (output == null) {
            return;
        }
        boolean connectionHasChanged = false;
        ShellStatus status = output.getShellStatus();
        if (status == null || !status.isStatusOk()) {
            Logger.debug("Status not OK: " + output.getShellStatus());
            if (currConnectionDescription != null || currDb != null) {
                currConnectionDescription = null;
                currDb = null;
                connectionHasChanged = true;
            }

        } else {
            String newConnectionDescription = createConnectionDescription(status);
            String newDb = status.getDb();

            if (!Objects.equals(newConnectionDescription, currConnectionDescription)) {
                Logger.debug("Connection has changed from '" + currConnectionDescription + "' to '" + newConnectionDescription + "'.");
                connectionHasChanged = true;
            }
            if (!Objects.equals(newDb, currDb)) {
                Logger.debug("Database has changed from '" + currDb + "' to '" + newDb + "'.");
                connectionHasChanged = true;
            }
            currConnectionDescription = newConnectionDescription;
            currDb = newDb;
        }

        // For example, a status switching the database from "test" to "admin" shows the bar and
        // replaces the database label text. With a non-OK status, the label text still comes from
        // that status while the server icon is hidden.
        if (connectionHasChanged) {
            getDisplay().asyncExec(() -> {
                // A process that ended meanwhile keeps its restart link in view.
                if (isIntelliShellServerRunning) showConnectionStatusBar();
                connectionImageLabel.setVisible(!Strings.isNullOrEmpty(currConnectionDescription));
                // A missing status (the process failed to start) has no description.
                connectionDescriptionLabel.setText(status == null ? "" : createConnectionDescription(status));
                dbImageLabel.setVisible(!Strings.isNullOrEmpty(currDb));
                dbNameLabel.setText(Strings.nullToEmpty(currDb));
                inputTopPanel.layout();
            });
        }
    }

    /**
     * Puts the restart link on top of the stack and lays out both the stack and the top panel so
     * the new child is sized.
     */
    private void showMessageLink() {
        messageLinkOrConnectionBarStackLayout.topControl = messageLinkComposite;
        messageLinkOrConnectionBarComposite.layout();
        inputTopPanel.layout();
    }

    /**
     * Puts the connection bar on top of the stack, relaid out the same way as showMessageLink.
     */
    private void showConnectionStatusBar() {
        messageLinkOrConnectionBarStackLayout.topControl = connectionStatusBarComposite;
        messageLinkOrConnectionBarComposite.layout();
        inputTopPanel.layout();
    }

    /**
     * Builds "host (process-version) state", leaving out the parts that are empty, and trims the
     * result. For example, host "db1", process "mongod", no version and state "PRIMARY" give "db1
     * (mongod) PRIMARY". When everything is empty, the configured connection name is used, unless
     * the server reports that the connection may be invalid.
     */
    private String createConnectionDescription(ShellStatus status) {
        String result
                = (Strings.nullToEmpty(status.getHost())
                + " "
                + (Strings.isNullOrEmpty(status.getProcess()) ? "" : "(" + status.getProcess() + (Strings.isNullOrEmpty(status.getVersion()) ? "" : "-" + status.getVersion()) + ") ")
                + (Strings.isNullOrEmpty(status.getState()) ? "" : status.getState())).trim();

        if (result.isEmpty() && !intelliShellServer.isConnectionPotentiallyInvalid()) {
            result = connection.getConnectionInfo().getName();
        }
        return result;
    }

    /**
     * Called by the server when its process ends, possibly on another thread. The disposal is
     * checked before getDisplay, which a disposed widget would reject, and checked again on the UI
     * thread because disposal can happen in between.
     */
    public void onProcessTerminated() {
        if (isDisposed() || getDisplay().isDisposed()) {
            return;
        }
        getDisplay().asyncExec(() -> {
            if (!isDisposed()) {
                // Clearing the running flag makes later status updates keep the restart link in
                // view. Both execute buttons are disabled, and the link is given focus.
                isIntelliShellServerRunning = false;
                messageLinkAction = MessageLinkAction.RESTART;
                messageLink.setText("The shell process has terminated. <a>Click here to restart</a>");
                messageLink.setFocus();
                showMessageLink();
                disableExecutionAtCursorButton();
                disableExecutionButton();
                layout(true, true);
            }
        });
    }

    private VerifyKeyListener createShellInputVerifyKeyListener() {
        return this::processShellInputShortcuts;
    }

    /**
     * MOD1 is the Ctrl key (Command on macOS), MOD2 is Shift and MOD3 is Alt. Setting doit to
     * false stops the key from reaching the editor, so, for example, Ctrl+Enter inserts no
     * newline. Each case requires the other modifiers to be absent.
     */
    private void processShellInputShortcuts(VerifyEvent event) {
        if (isAssistSessionActive) {
            return;
        }
        // MOD1+Enter or a bare F5 runs the commands at the caret.
        if ((event.keyCode == SWT.CR && (event.stateMask & SWT.MOD1) > 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0)
                || (event.keyCode == SWT.F5 && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0)) {
            event.doit = false;
            executeCommandsAtCursor();
        } else if ((event.keyCode == SWT.CR && (event.stateMask & SWT.MOD1) > 0 && (event.stateMask & SWT.MOD2) > 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0)
                || (event.keyCode == SWT.F5 && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) > 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0)) {
            event.doit = false;
            executeSelectedCommands();
        } else if ((event.keyCode == '/' && (event.stateMask & SWT.MOD1) > 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0)
                || (event.keyCode == '7' && (event.stateMask & SWT.MOD1) > 0 && (event.stateMask & SWT.MOD2) > 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0)) {
            event.doit = false;
            commentSelectedLines();
        } else if (event.keyCode == 'p' && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) > 0 && (event.stateMask & SWT.MOD3) > 0 && (event.stateMask & SWT.MOD4) == 0) {
            event.doit = false;
            toggleRetainPreviousResultTabs();
        } else if (event.keyCode == 'r' && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) > 0 && (event.stateMask & SWT.MOD3) > 0 && (event.stateMask & SWT.MOD4) == 0) {
            event.doit = false;
            toggleShowRawShellOutput();
        }
    }

    /**
     * Widens the caret or selection to whole lines, then comments them out, or uncomments them
     * when all are already commented, and moves the caret past the result. For example, in
     * "a\nb\nc" with the caret at 2, the range is 2 to 4 ("b\n"), which becomes "//b\n", and the
     * caret lands at 6.
     */
    public void commentSelectedLines() {
        StyledText textWidget = shellInput.getViewer().getTextWidget();
        String text = textWidget.getText();
        if (text.isEmpty()) {
            return;
        }

        Point selectionIdxs = getSelectionIdxs();

        boolean selectionIsEmpty = selectionIdxs.x == selectionIdxs.y;
        // A caret at the very end of text that ends with a newline sits on an empty last line, so
        // there is nothing to toggle.
        boolean cursorIsAtLastCharacterWhichIsANewLine = selectionIsEmpty && selectionIdxs.x > 0 && selectionIdxs.x == text.length() && text.charAt(selectionIdxs.x - 1) == '\n';
        if (cursorIsAtLastCharacterWhichIsANewLine) {
            return;
        }

        int startIdxInclusive = Math.min(selectionIdxs.x, text.length() - 1);
        boolean isFirstChar = true;
        // Walks back to the character after the previous newline. The first character is not
        // tested, so a caret placed just before a line's newline, as in "a|\nb", still selects its
        // own line "a".
        for (int i = startIdxInclusive; i >= 0 && (isFirstChar || text.charAt(i) != '\n'); i--, isFirstChar = false) {
            startIdxInclusive = i;
        }

        int endIdxExclusive = selectionIdxs.y;
        isFirstChar = true;
        // Walks forward to just past the next newline, or to the end of the text. With no
        // selection the first test is skipped, so a caret at a line start does not produce an
        // empty range. A selection ending right after a newline stops there and does not pull in
        // the next line.
        for (int j = endIdxExclusive, textLength = text.length(); j <= textLength; j++, isFirstChar = false) {
            endIdxExclusive = j;
            if (isFirstChar && selectionIsEmpty) {
                continue;
            }
            if (j > 0 && text.charAt(j - 1) == '\n') {
                break;
            }
        }

        String originalText = text.substring(startIdxInclusive, endIdxExclusive);
        String commentedText = allLinesAreAlreadyCommentedOut(originalText) ? removeSingleLineComments(originalText) : addSingleLineComments(originalText);

        // Special case: uncommenting a "//}" line at the very end of the text
        boolean youHaveSummonedTheBeast = "//}".equals(originalText) && "}".equals(commentedText) && (startIdxInclusive + originalText.length() == text.length());
        // The text is replaced with "}\n", and then the character at the old length minus 2 is
        // removed, which is the inserted newline. For example, "x\n//}" first becomes "x\n}\n" and
        // then "x\n}".
        if (youHaveSummonedTheBeast) {
            commentedText = "}\n";
        }
        textWidget.replaceTextRange(startIdxInclusive, originalText.length(), commentedText);
        if (youHaveSummonedTheBeast) {
            textWidget.replaceTextRange(text.length() - 2, 1, "");
        }

        textWidget.setCaretOffset(startIdxInclusive + commentedText.length());
    }

    /**
     * Text shorter than 2 characters can never count as commented. The first line is tested
     * through the anchored prefix match on the whole text, and each later line is tested on its
     * own. A trailing newline ends the loop, so the empty final line is not tested: "//a\n//b\n"
     * gives true and "//a\nb" gives false.
     */
    private boolean allLinesAreAlreadyCommentedOut(String text) {
        if (text == null || text.length() < 2) {
            return false;
        }
        if (!SINGLE_LINE_COMMENT_PREFIX.matcher(text).find()) {
            return false;
        }

        int endOfLineIdxExclusive, startOfLineIdxInclusive;
        int nextNewLineIdx = text.indexOf('\n');
        if (nextNewLineIdx < 0) {
            return true;
        }
        for (startOfLineIdxInclusive = nextNewLineIdx + 1; startOfLineIdxInclusive < text.length(); startOfLineIdxInclusive = endOfLineIdxExclusive) {
            nextNewLineIdx = text.indexOf('\n', startOfLineIdxInclusive);
            endOfLineIdxExclusive = nextNewLineIdx < 0 ? text.length() : nextNewLineIdx + 1;
            String line = text.substring(startOfLineIdxInclusive, endOfLineIdxExclusive);
            if (!SINGLE_LINE_COMMENT_PREFIX.matcher(line).find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefixes every line with "//" while keeping a final newline uncommented. For example,
     * "a\nb\n" becomes "//a\n//b\n".
     */
    public String addSingleLineComments(String text) {
        boolean endsWithNewLine = StringHelpers.endsWithNewLine(text);
        return "//" + StringHelpers.trimNewLineAtEnd(text).replace("\n", "\n//") + (endsWithNewLine ? "\n" : "");
    }

    /**
     * Each line substring keeps its own newline, so concatenating the uncommented lines preserves
     * the layout. Lines without the prefix come back unchanged.
     */
    public String removeSingleLineComments(String text) {
        int nextNewLineIdx = text.indexOf('\n');
        boolean isSingleLine = nextNewLineIdx < 0;
        if (isSingleLine) {
            return uncommentLine(text);
        }

        StringBuilder sb = new StringBuilder();
        int startOfLineIdxInclusive, endOfLineIdxExclusive;
        for (startOfLineIdxInclusive = 0; startOfLineIdxInclusive < text.length(); startOfLineIdxInclusive = endOfLineIdxExclusive) {
            nextNewLineIdx = text.indexOf('\n', startOfLineIdxInclusive);
            endOfLineIdxExclusive = nextNewLineIdx < 0 ? text.length() : nextNewLineIdx + 1;
            String line = text.substring(startOfLineIdxInclusive, endOfLineIdxExclusive);
            String uncommentedLine = uncommentLine(line);
            sb.append(uncommentedLine);
        }
        return sb.toString();
    }

    /**
     * Removes only the first "//" after any leading whitespace and keeps the indentation. For
     * example, "  //x" becomes "  x" and "////x" becomes "//x".
     */
    public String uncommentLine(String line) {
        Matcher matcher = SINGLE_LINE_COMMENT_PREFIX.matcher(line);
        if (matcher.find()) {
            String group = matcher.group();
            String uncommentedGroup = group.replaceFirst("//", "");
            String rest = line.substring(group.length());
            return uncommentedGroup + rest;
        } else {
            return line;
        }
    }

    /**
     * Offers to save unsaved changes first, then asks for a file and reads it on a worker thread,
     * converting CRLF line endings to LF. The path and saved flags are set on the worker. The
     * document text and tab name are set on the UI thread. A cancelled dialog leaves everything
     * unchanged.
     */
    public void openScript() {
        try {
            // If contents not saved then prompt before opening new script
            promptToSave(getShell());

            FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
            fileDialog.setText("Open Script");
            fileDialog.setOverwrite(true);
            fileDialog.setFilterExtensions(new String[]{"*.js", "*.txt", "*.*"});
            fileDialog.setFilterNames(new String[]{"JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)"});
            String scriptPath = fileDialog.open();
            if (scriptPath == null) {
                return;
            }

            Runnable openWorker = () -> {

                String script;
                try {
                    script = StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds(new String(Files.readAllBytes(Paths.get(scriptPath))));

                } catch (Exception ex) {
                    // A read failure is reported on the UI thread unless the widget has already
                    // been disposed.
                    if (isDisposed()) {
                        return;
                    }
                    getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Open Script", "Could not open script:\n\n" + ex.getMessage()));
                    return;
                }
                if (isDisposed()) {
                    return;
                }
                this.currentScriptPath = scriptPath;
                currentScriptIsSaved = true;
                currentScriptExistsOnFile = true;

                getDisplay().asyncExec(() -> {
                    shellInput.getDocument().set(script);
                    setScriptFileNameAsTabName(scriptPath);
                });
            };

            new Thread(openWorker).start();
        } catch (Throwable t) {
            MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    /**
     * Falls back to Save As when no path is known or the file has since been deleted.
     */
    public void saveScript() {
        if (currentScriptPath == null || !new File(currentScriptPath).exists()) {
            saveScriptAs();
        } else {
            doSaveScript(currentScriptPath);
        }
    }

    /**
     * A cancelled dialog does nothing. Otherwise the write happens on a worker thread in
     * doSaveScript.
     */
    public void saveScriptAs() {
        try {
            FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
            fileDialog.setText("Save Script");
            fileDialog.setOverwrite(true);
            fileDialog.setFilterExtensions(new String[]{"*.js", "*.txt", "*.*"});
            fileDialog.setFilterNames(new String[]{"JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)"});
            String scriptPath = fileDialog.open();
            if (scriptPath == null) {
                return;
            }
            doSaveScript(scriptPath);
        } catch (Throwable t) {
            MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    /**
     * The document text is read here, on the UI thread, before the worker starts, because SWT
     * widgets may only be touched from the UI thread. On success the worker updates the path and
     * flags and renames the tab. On failure it reports the error on the application shell,
     * provided that shell is still open.
     */
    private void doSaveScript(String scriptPath) {
        String script = shellInput.getDocument().get();

        Runnable saveWorker = () -> {
            try (PrintStream out = new PrintStream(new FileOutputStream(scriptPath))) {
                out.print(script);
                this.currentScriptPath = scriptPath;
                currentScriptIsSaved = true;
                alreadyPromptedToSave = false;
                currentScriptExistsOnFile = true;
                getDisplay().asyncExec(() -> {
                    if (!isDisposed()) {
                        setScriptFileNameAsTabName(scriptPath);
                    }
                });

            } catch (Exception ex) {
                if (isDisposed()) {
                    return;
                }
                getDisplay().asyncExec(() -> {
                    if (appWindow != null && appWindow.getShell() != null && !appWindow.getShell().isDisposed()) {
                        MessageDialog.openError(appWindow.getShell(), "Save Script", "Could not save script:\n\n" + ex.getMessage());
                    }
                });
            }
        };

        new Thread(saveWorker).start();
    }

    /**
     * Uses only the file name, so "scripts/query.js" becomes "query.js". Nothing happens if this
     * composite is not inside a live tab.
     */
    public void setScriptFileNameAsTabName(String scriptPath) {
        String scriptFileName = new File(scriptPath).getName();
        CTabItem tabItem = SwtUtils.getCTabItemOfControl(this);
        if (tabItem != null && !tabItem.isDisposed()) {
            tabItem.setText(scriptFileName);
        }
    }

    /**
     * Asks only for a script that exists on file, and at most once until the next edit resets the
     * flag. The flag is set before the disposal check, so a disposed widget also stops further
     * prompts. The tab is brought forward before the question, and a yes goes through saveScript.
     */
    public void promptToSave(Shell shell) {
        if (!currentScriptExistsOnFile || alreadyPromptedToSave) {
            return;
        }
        alreadyPromptedToSave = true;
        if (isDisposed()) {
            return;
        }
        if (!currentScriptIsSaved) {
            CTabItem tabItem = SwtUtils.getCTabItemOfControl(IntelliShellComposite.this);
            if (tabItem == null) {
                return;
            }
            String tabName
                    = Strings.nullToEmpty(tabItem.getText()).trim().isEmpty()
                    ? "current script"
                    : "script '" + tabItem.getText() + "'";
            SwtUtils.switchToTabOfControl(IntelliShellComposite.this);
            if (MessageDialog.openQuestion(shell, "Save Script", "The " + tabName + " contains unsaved changes.\n\n" + "Would you like to save the changes now?")) {
                saveScript();
            }

        }
    }

    public void addShellCloseListener() {
        // The shell is captured once, so the listener is added to and removed from the same shell.
        Shell shell = getShell();
        // Closing is not cancelled. The user is only offered a chance to save. The listener goes
        // with this composite, so closed shell tabs leave none on the shell.
        ShellAdapter closeListener = new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {
                promptToSave(shell);
            }
        };
        shell.addShellListener(closeListener);
        addDisposeListener(e -> shell.removeShellListener(closeListener));
    }

}
