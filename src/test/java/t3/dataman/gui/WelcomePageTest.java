/*
 * Exercises the welcome page end to end. The first test opens the main window with the rich page
 * switched on. It serves the blog feed from a local HTTP server, reached through a replaced
 * default ProxySelector, and connects to an in-process stub mongod. It then checks that the page
 * shows the posts, records the connection and clears the list when clicked. The second test
 * switches the rich page off and expects the basic tab with no Browser. Both save the global
 * AppProperties flag first and restore it in finally, so later tests see it unchanged.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.dataman.gui.welcometab.WelcomeTabBasic;
import t3.utils.connman.ConnectionInfo;
import t3.utils.properties.AppProperties;

class WelcomePageTest {

	/**
	 * Host the proxy selector matches; only plain http requests to it are diverted to the local
	 * feed server.
	 */
	private static final String FEED_HOST = "cdn-blog-feed.vendor.example";

	/**
	 * The feed's host is reached through a local proxy serving the test feed, so the page's fixed
	 * URL stays as it is.
	 */
	@Test
	void pageListsRecentConnectionAndBlogPostsAndClearsTheList() throws Exception {
		// Port 0 lets the system pick a free port; the bound address is read back through
		// getAddress() when the proxy is built.
		HttpServer feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feedServer.createContext("/blog/category/blog/feed/", exchange -> {
			byte[] body;
			// The resource is read again on every request, so repeated fetches by the page get the
			// same bytes.
			try (InputStream in = WelcomePageTest.class.getResourceAsStream("welcometab/feed.xml")) {
				body = in.readAllBytes();
			}
			// A positive length makes this a fixed-length response rather than a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		feedServer.start();
		ProxySelector oldSelector = ProxySelector.getDefault();
		// Replaces the JVM-wide selector, which affects every connection in the process, so the
		// old one is kept for restoring in finally.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every other URI, including https to the same host, goes direct.
				return FEED_HOST.equals(uri.getHost()) && "http".equals(uri.getScheme())
						? List.of(new Proxy(Proxy.Type.HTTP, feedServer.getAddress()))
						: List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		// Started before the window so the later connect has a server to reach; port 0 again, read
		// back before connecting.
		MongoServer server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		boolean richPage = AppProperties.INSTANCE.isUseRichContentWelcomePage();
		// Set before the window is created, so the window is built with the rich page.
		AppProperties.INSTANCE.setUseRichContentWelcomePage(true);
		Display display = new Display();
		try {
			AppWindow window = Main.createWindow(display);
			window.open();
			MongoDatabaseController controller = (MongoDatabaseController) window.controller;
			// Emptied first so entries left by earlier runs cannot satisfy or disturb the later
			// waits.
			controller.clearRecentConnections();
			Browser browser = find(window.getShell(), Browser.class);
			// The feed loads asynchronously; waiting for the second post's title means both are
			// rendered before the exact text check.
			waitUntil(display, () -> text(browser, "blog-posts").contains("Indexes"));
			assertEquals("Schema tips & \"tricks\" for Bob's data March 5, 2024\nIndexes, explained February 12, 2024",
					text(browser, "blog-posts"));
			// The first post's link is expected to start with its feed link plus a utm_source
			// query parameter.
			assertTrue(((String) browser.evaluate("return document.querySelector('#blog-posts a').href;"))
					.startsWith("https://blog.example.org/schema-tips?utm_source=blogposts"));

			int port = server.getLocalAddress().getPort();
			controller.connect(new ConnectionInfo(UUID.randomUUID(), "welcome", "mongodb://127.0.0.1:" + port));
			waitUntil(display, () -> text(browser, "recent-connections").contains("welcome"));

			// Clicks the page's own clear link through JavaScript, so the page-to-controller path
			// is what gets tested.
			browser.evaluate("document.querySelector('#clear-recent-connections a').click();");
			// Both must be empty, showing the click reached the controller and the page
			// re-rendered.
			waitUntil(display, () -> controller.getRecentConnections().isEmpty()
					&& text(browser, "recent-connections").isEmpty());
		} finally {
			// Runs even when an assertion fails, undoing the UI, stub server, proxy selector, feed
			// server and property in turn.
			display.dispose();
			server.shutdownNow();
			ProxySelector.setDefault(oldSelector);
			feedServer.stop(0);
			AppProperties.INSTANCE.setUseRichContentWelcomePage(richPage);
		}
	}

	@Test
	void basicTabWhenTheRichPageIsSwitchedOff() {
		boolean richPage = AppProperties.INSTANCE.isUseRichContentWelcomePage();
		AppProperties.INSTANCE.setUseRichContentWelcomePage(false);
		Display display = new Display();
		try {
			AppWindow window = Main.createWindow(display);
			CTabFolder tabs = find(window.getShell(), CTabFolder.class);
			// The class of the selected tab's control shows which welcome page was chosen.
			assertInstanceOf(WelcomeTabBasic.class, tabs.getSelection().getControl());
			assertNull(find(window.getShell(), Browser.class));
		} finally {
			display.dispose();
			AppProperties.INSTANCE.setUseRichContentWelcomePage(richPage);
		}
	}

	private static String text(Browser browser, String id) {
		try {
			// The id is spliced into the script as is, so callers pass only plain element ids.
			Object text = browser.evaluate("return document.getElementById('" + id + "').innerText;");
			// Null becomes the empty string and other text is trimmed, so callers can compare
			// directly.
			return text == null ? "" : ((String) text).trim();
		} catch (SWTException e) {
			// Not loaded yet.
			return "";
		}
	}

	private static void waitUntil(Display display, BooleanSupplier condition) {
		// Deadline of 20 seconds measured on wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test once the deadline passes instead of looping forever.
			assertFalse(System.currentTimeMillis() > end, "timed out");
			if (!display.readAndDispatch()) {
				// With no event pending, a 50 ms no-op timer makes sure sleep() wakes again, so
				// the condition is re-checked even if nothing else arrives.
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}
}
