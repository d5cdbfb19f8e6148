/*
 * Points user.home at a directory under target and removes any settings.properties left there. It
 * then checks that values written through one AppProperties are read back by a new instance,
 * including the don't-ask-again entries and their clear. user.home is restored in finally so that
 * later code sees the real home again.
 */
package t3.utils.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import t3.utils.docsview.DocsViewContainer;

class AppPropertiesTest {

	@Test
	void settingsSurviveAReload() throws Exception {
		String oldHome = System.getProperty("user.home");
		Path home = Paths.get("target", "test-home", "app-properties").toAbsolutePath();
		// Deleting first makes the run start from defaults, whatever an earlier run wrote.
		Files.deleteIfExists(home.resolve(".datatool").resolve("settings.properties"));
		System.setProperty("user.home", home.toString());
		try {
			AppProperties first = new AppProperties();
			// An unset don't-ask-again key reads as -1.
			assertEquals(-1, first.getDontAskAgainSettings().get("gridfs_replace"));
			first.setInitNumDocsInDocsView(77);
			first.setDefaultCollectionView(DocsViewContainer.Views.JSON);
			first.setMegaShellExecutablePath("/opt/shell/mongo");
			first.setUseRichContentWelcomePage(false);
			first.getIntelliShellProperties().setShowRawShellOutput(true);
			first.getDontAskAgainSettings().set("gridfs_replace", 1);
			first.getDontAskAgainSettings().set("gridfs_confirm_view", 0);

			// A fresh instance reads from disk, so each setter above must already have saved its
			// value.
			AppProperties second = new AppProperties();
			assertEquals(77, second.getInitNumDocsInDocsView());
			assertEquals(DocsViewContainer.Views.JSON, second.getDefaultCollectionView());
			assertEquals("/opt/shell/mongo", second.getMegaShellExecutablePath());
			assertFalse(second.isUseRichContentWelcomePage());
			assertTrue(second.getIntelliShellProperties().getShowRawShellOutput());
			assertEquals(1, second.getDontAskAgainSettings().get("gridfs_replace"));

			// clear drops both don't-ask-again entries, the 1 and the 0, while other settings such
			// as the 77 survive the reload.
			second.getDontAskAgainSettings().clear();
			AppProperties third = new AppProperties();
			assertFalse(third.getDontAskAgainSettings().contains("gridfs_replace"));
			assertFalse(third.getDontAskAgainSettings().contains("gridfs_confirm_view"));
			assertEquals(77, third.getInitNumDocsInDocsView());
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
