package t3.dataman.gui.welcometab;

import com.google.common.html.HtmlEscapers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Scanner;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.DatabaseController;
import t3.dataman.gui.welcometab.FeedParser.Feed;
import t3.dataman.gui.welcometab.FeedParser.FeedMessage;
import t3.dataman.gui.welcometab.FeedParser.RSSFeedParser;
import t3.utils.connman.RecentConnection;
import t3.utils.json.JSONEscapers;
import t3.utils.properties.AppProperties;

public class WelcomeTabWeb extends WelcomeTab
{
	Thread threadBlogFeedUpdate = null;
	
	public boolean setFocus() {
		super.setFocus();
		browser.setFocus();
		return true;
	}
	
	@Override
	public void dispose() {
		if (null != threadBlogFeedUpdate)
			threadBlogFeedUpdate.interrupt();
		super.dispose();
	}
	
	Browser browser;
	/** Set once the page's script has run; until then the page cannot take the recent list. */
	private boolean pageLoaded = false;
	
	public WelcomeTabWeb(Composite parent)
	{
		super(parent, SWT.NONE);

		setLayout(GridLayoutFactory.fillDefaults().create());
		
		// Create the Browser.
		
		try {
			browser = new Browser(this, SWT.NONE);
		}
		catch (SWTError e) {
			Logger.error(e, "Failed to initialize the Browser");
			throw e;
		}
		browser.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		
		browser.setJavascriptEnabled(true);
		browser.addMenuDetectListener(new MenuDetectListener() {
            @Override public void menuDetected(MenuDetectEvent e) {
                // disable the "context menu", i.e., the right-click menu
                e.doit = false;
            }
        });
		
		// The page's script calls executeOnLoad once loaded. It fills in recent connections
		// once the call has returned (WebKitGTK cannot evaluate script inside it) and starts the
		// feed fetch on a background thread.
		new BrowserFunction(browser, "executeOnLoad") {
			@Override
			public Object function(Object[] arguments) {
				getDisplay().asyncExec(() -> { if (!isDisposed()) {
				pageLoaded = true;
				updateRecentConnections();
				updateBlogPosts();
				} });
				return null;
			}
		};
			
		browser.addLocationListener(new LocationAdapter()
		{
			@Override
			public void changing(LocationEvent event) {
				
					// Every navigation except about:blank is cancelled, so clicked links never
					// replace the welcome page. They are handled by the branches below instead.
					if(!event.location.equals("about:blank")) {
						event.doit = false;
					}
					Logger.debug("Browser: location listener: {0}", event);
					// We handle "http:" and "https:" protocols by opening them in the user's operating system.
					if (event.location.startsWith("http://") || event.location.startsWith("https://")) {
						try {
							Program.launch(event.location);
						} catch (Exception e) {
							Logger.error(e, "Failed to open a link from the welcome page.");
						}
					}
					// We handle the "three:" protocol for "connect:" event.
					if (event.location.startsWith("three://") && event.location.startsWith("three://connect/")) {
						handleRecentConnectionRequest(event.location.substring("three://connect/".length()));
					}
				}
			});
	}
	
	@Override
	public void setController(DatabaseController controller)
	{
		super.setController(controller);
		
		// The page is loaded only once a controller exists, because executeOnLoad calls
		// getController().
		if (controller != null) {
			if (browser != null) {
				InputStream welcomePageStream = WelcomeTabWeb.class.getResourceAsStream("/t3/dataman/welcome/index.html");
				if (welcomePageStream != null) {
					// The "\A" delimiter makes next() return the whole stream as one token. An
					// empty resource would make next() throw NoSuchElementException.
					// Closing the scanner closes the resource stream too.
					try (Scanner scanner = new Scanner(welcomePageStream, "UTF-8")) {
						String text = scanner.useDelimiter("\\A").next();
						browser.setText(text);
					}
				}
			}
		}
	}
	
    private void updateBlogPosts()
    {
    	threadBlogFeedUpdate = new Thread(new Runnable() {
			@Override
			public void run()
	    	{
	    		// Get the Rich RSS content.
	    		String rss = "";
	    		try {
	    			// Building the RSS feed URL.
	    			URL blogURL = new URL("http://cdn-blog-feed.vendor.example/blog/category/blog/feed/");

	    			// Reading the feed.
	    			try (BufferedReader in = new BufferedReader(new InputStreamReader(blogURL.openStream()))) {
	    				String line;
	    				while ((line = in.readLine()) != null) {
	    					rss += line;
	    				}
	    			}
	    		} catch (Exception e) {
	    			Logger.error(e, "WelcomeTabWeb: failed to get the RSS feed.");
	    			return;
	    		}

	    		// Parse the RSS update response.
	    		Feed blogFeed = RSSFeedParser.parse(rss);
	    		
	    		if (null == blogFeed)
	    			return;
	    		
				StringBuilder functionCallUpdateBlogPosts = new StringBuilder();
				functionCallUpdateBlogPosts.append("updateBlogPosts([");
				
				for (FeedMessage feedMessage : blogFeed.getMessages()) {
					// Only http and https links are listed, the same schemes the location listener
					// opens with Program.launch.
					if (!isWebLink(feedMessage.getLink()))
						continue;
					// Title and date are escaped for the single-quoted JS literal built below and
					// then HTML-escaped. The URL gets only the JS escape.
					String title = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(feedMessage.getTitle());
					title = HtmlEscapers.htmlEscaper().escape(title);
					String date = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(feedMessage.getPrettyDate());
					date = HtmlEscapers.htmlEscaper().escape(date);
					String url = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(
							feedMessage.getLink() + "?utm_source=blogposts&utm_medium=welcomepage&utm_campaign=inapp");
					functionCallUpdateBlogPosts.append(String.format("{title:'%s', url:'%s', dateString:'%s'},", 
							title, url, date));
				}
				
				// Drops the comma after the last entry. If no message passed the filter, the last
				// character is '[', so nothing is removed and "updateBlogPosts([]);" results.
				if (functionCallUpdateBlogPosts.charAt(functionCallUpdateBlogPosts.length() - 1) == ',')
					functionCallUpdateBlogPosts.setLength(functionCallUpdateBlogPosts.length() - 1);
				functionCallUpdateBlogPosts.append("]);");

				// We execute the script asynchronously instead of synchronously so that we don't make the user wait for the result to return.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							if (null == browser || browser.isDisposed())
								return;
							browser.evaluate(functionCallUpdateBlogPosts.toString());
						} catch (Throwable e) {
							handleBrowserException(e);
						}
					}
				});
	    	}			
		});
		
    	threadBlogFeedUpdate.setName("WelcomeTab:UpdateBlogPosts");
    	// As a daemon, a slow feed download never keeps the JVM alive. dispose() also interrupts
    	// it.
    	threadBlogFeedUpdate.setDaemon(true);
    	threadBlogFeedUpdate.start();
    }

    private static boolean isWebLink(String link)
    {
    	if (link == null)
    		return false;
    	// Matching ignores case and surrounding whitespace; null is never a web link.
    	String lower = link.trim().toLowerCase(java.util.Locale.ROOT);
    	return lower.startsWith("http://") || lower.startsWith("https://");
    }

	private void updateRecentConnections()
	{
		Collection<RecentConnection> recentConnections = getController().getRecentConnections();
		
		StringBuilder functionCall = new StringBuilder();
		functionCall.append("updateRecentConnection([");
		for (RecentConnection recentConnection: recentConnections) {
			String description = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(recentConnection.description);
			description = HtmlEscapers.htmlEscaper().escape(description);
			functionCall.append(String.format("{guid:'%s', description:'%s'},", recentConnection.connectionId, description));
		}
		// The trailing comma is removed only when at least one entry was appended.
		if (recentConnections.size() > 0)
			functionCall.setLength(functionCall.length() - 1);
		functionCall.append("]);");
		
		try {
			browser.evaluate(functionCall.toString());
		} catch (Throwable e) {
			handleBrowserException(e);
		} 
	}
	
	/** 
	 * Disable the Rich-content Welcome Page as it seems the client is unable to render it.
	 */
	private void handleBrowserException(Throwable exception) {
		Logger.error(exception, "interaction with the browser component has failed.");
		// The setting is saved, so the rich page stays off on later runs until the user re-enables
		// it.
		AppProperties.INSTANCE.setUseRichContentWelcomePage(false);
		AppProperties.INSTANCE.save();
		MessageDialog.openInformation(getShell(), "The Rich-Content Welcome Page will be disabled",
			"The Rich-Content Welcome Page has failed to load and will be disabled.\n\nYou can re-enable it by updating your \"Online\" settings in the \"Properties\" window.");
	}
	
	private void handleRecentConnectionRequest(String connectionTarget)
	{
		if (connectionTarget.equals("new"))
			getController().connect();
		else if (connectionTarget.equals("quick"))
			getController().quickConnect();
		else if (connectionTarget.equals("clear")) {
			getController().clearRecentConnections();
			// Re-render the list so the page reflects the cleared connections.
			updateRecentConnections();
		}
		else {
			try {
				UUID connectionId = UUID.fromString(connectionTarget);
				getController().directConnect(connectionId);
			}
			catch (IllegalArgumentException e) {
				// An unparsable target is logged and otherwise ignored.
				Logger.error(e, "Failed to parse the connection target.");
			}
		}
	}

	@Override
	public void refreshWelcomePage() {
		// Before the page has loaded its script, executeOnLoad fills the list in instead.
		if (pageLoaded)
			updateRecentConnections();
	}
}
