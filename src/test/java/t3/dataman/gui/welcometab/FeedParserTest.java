/*
 * Parses the feed.xml test resource, the same file the welcome page test serves, with
 * RSSFeedParser.parse, and compares the title, link and pretty date of each message. Input that is
 * not RSS must give null.
 */
package t3.dataman.gui.welcometab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import t3.dataman.gui.welcometab.FeedParser.Feed;
import t3.dataman.gui.welcometab.FeedParser.FeedMessage;
import t3.dataman.gui.welcometab.FeedParser.RSSFeedParser;

class FeedParserTest {

	@Test
	void readsTitleLinkAndPrettyDateOfEachItem() throws Exception {
		String rss;
		// Read as UTF-8 text because parse takes a String.
		try (InputStream in = FeedParserTest.class.getResourceAsStream("feed.xml")) {
			rss = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Feed feed = RSSFeedParser.parse(rss);
		List<String> items = new ArrayList<>();
		for (FeedMessage message : feed.getMessages()) {
			items.add(message.getTitle() + " | " + message.getLink() + " | " + message.getPrettyDate());
		}
		// Every item is kept as written, including a javascript: link and an upper-case scheme;
		// the welcome page shows only two posts, so that filtering happens after parsing.
		assertEquals(List.of(
				"Schema tips & \"tricks\" for Bob's data | https://blog.example.org/schema-tips | March 5, 2024",
				"Not a web link | javascript:alert(1) | March 6, 2024",
				"Indexes, explained | HTTP://blog.example.org/indexes | February 12, 2024"), items);
	}

	@Test
	void textThatIsNoRssGivesNoFeed() {
		// An HTML error page and text that is not XML both give null, not an empty feed.
		assertNull(RSSFeedParser.parse("<html><body>Service unavailable</body></html>"));
		assertNull(RSSFeedParser.parse("not xml"));
	}
}
