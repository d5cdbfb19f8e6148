/*
 * All settings sit in one Properties table owned by the shared INSTANCE, filled once from the file
 * when the instance is built. Typed getters parse the stored string on every call and return the
 * default when the key is absent or unparsable; each setter updates the table and rewrites the
 * whole file at once. The two inner classes are non-static views over the same table, with key
 * prefixes, so they share its lock and its save. Access to the table goes through methods
 * synchronized on the AppProperties instance.
 */
package t3.utils.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.docsview.DocsViewContainer;
import t3.utils.export.ExportFormat;

/**
 * The program's settings, each with a default. They live in ~/.datatool/settings.properties
 * ("user.home" is read when the settings are first used), are loaded once and are saved on each
 * change.
 */
public class AppProperties {

	/**
	 * Created when the class is initialized, so the file is read on first use of AppProperties.
	 */
	public static final AppProperties INSTANCE = new AppProperties();

	/**
	 * Keeps the dialog answers apart from other keys in the same file; clear() finds them by this
	 * prefix alone.
	 */
	private static final String DONT_ASK_AGAIN_PREFIX = "dontAskAgain.";

	private final Path file;
	private final Properties props = new Properties();
	private final IntelliShellProperties intelliShellProperties = new IntelliShellProperties();
	private final DontAskAgainSettings dontAskAgainSettings = new DontAskAgainSettings();

	AppProperties() {
		file = Paths.get(System.getProperty("user.home"), ".datatool", "settings.properties");
		// With no file every getter returns its default; the file and its folder appear only on
		// the first save.
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				props.load(in);
			} catch (IOException | IllegalArgumentException e) {
				// A failed read is logged, not thrown, so the program still starts.
				Logger.error(e, "Failed to read the settings from {}; the defaults are used.", file);
			}
		}
	}

	/**
	 * Writes every setting to the settings file.
	 */
	public synchronized void save() {
		try {
			// Creates the .datatool folder on first save; an existing folder is left as it is.
			Files.createDirectories(file.getParent());
			// Truncates the file and writes every key again, so a save always holds the complete
			// table.
			try (OutputStream out = Files.newOutputStream(file)) {
				props.store(out, null);
			}
		} catch (IOException e) {
			// The in-memory value stays changed, so the setting holds until the program exits.
			Logger.error(e, "Failed to save the settings to {}.", file);
		}
	}

	/**
	 * Saves even when the value is unchanged, so every setter call rewrites the file.
	 */
	private synchronized void set(String key, String value) {
		props.setProperty(key, value);
		save();
	}

	/**
	 * Writes the file only when the key was present.
	 */
	private synchronized void remove(String key) {
		if (props.remove(key) != null) {
			save();
		}
	}

	private synchronized String get(String key) {
		return props.getProperty(key);
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		// Only "true" in any case reads as true: a stored "yes" reads as false even where the
		// default is true.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	private int getInt(String key, int defaultValue) {
		String value = get(key);
		try {
			// " 20 " gives 20 after the trim; "abc" or an out-of-range number falls back to the
			// default.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
		String value = get(key);
		try {
			// Names are matched case-sensitively against the constants, so an unknown name such as
			// "tree" yields the default.
			return value == null ? defaultValue : Enum.valueOf(type, value.trim());
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	// Startup

	public boolean isShowConnectionManagerOnStartup() {
		return getBoolean("showConnectionManagerOnStartup", false);
	}

	public void setShowConnectionManagerOnStartup(boolean value) {
		set("showConnectionManagerOnStartup", String.valueOf(value));
	}

	// Collection view

	public int getInitNumDocsInDocsView() {
		return getInt("initNumDocsInDocsView", 50);
	}

	public void setInitNumDocsInDocsView(int value) {
		set("initNumDocsInDocsView", String.valueOf(value));
	}

	public DocsViewContainer.Views getDefaultCollectionView() {
		return getEnum("defaultCollectionView", DocsViewContainer.Views.class, DocsViewContainer.Views.TREE);
	}

	public void setDefaultCollectionView(DocsViewContainer.Views value) {
		set("defaultCollectionView", value.name());
	}

	public ExportFormat getJsonViewFormat() {
		return getEnum("jsonViewFormat", ExportFormat.class, ExportFormat.JSON_MONGO_SHELL);
	}

	public void setJsonViewFormat(ExportFormat value) {
		set("jsonViewFormat", value.name());
	}

	public boolean isKeysSortOrderAlpha() {
		return getBoolean("keysSortOrderAlpha", false);
	}

	public void setKeysSortOrderAlpha(boolean value) {
		set("keysSortOrderAlpha", String.valueOf(value));
	}

	public boolean isShowProjectionSort() {
		return getBoolean("showProjectionSort", false);
	}

	public void setShowProjectionSort(boolean value) {
		set("showProjectionSort", String.valueOf(value));
	}

	public boolean isAllowMultipleCollectionTabs() {
		return getBoolean("allowMultipleCollectionTabs", false);
	}

	public void setAllowMultipleCollectionTabs(boolean value) {
		set("allowMultipleCollectionTabs", String.valueOf(value));
	}

	// Dates

	/**
	 * True when dates are shown in the local time zone, false (the default) for UTC.
	 */
	public boolean isShowDatesInLocalTimeZone() {
		return getBoolean("showDatesInLocalTimeZone", false);
	}

	public void setShowDatesInLocalTimeZone(boolean value) {
		set("showDatesInLocalTimeZone", String.valueOf(value));
	}

	// IntelliShell

	public boolean isUseMegaShellExecutableOnPath() {
		return getBoolean("useMegaShellExecutableOnPath", true);
	}

	public void setUseMegaShellExecutableOnPath(boolean value) {
		set("useMegaShellExecutableOnPath", String.valueOf(value));
	}

	/**
	 * The configured shell executable; "" when none is set.
	 */
	public String getMegaShellExecutablePath() {
		String value = get("megaShellExecutablePath");
		// An absent key and a key set to null both read as "", since the setter stores null as "".
		return value == null ? "" : value;
	}

	public void setMegaShellExecutablePath(String value) {
		set("megaShellExecutablePath", value == null ? "" : value);
	}

	public IntelliShellProperties getIntelliShellProperties() {
		// The same object on each call; its getters read the live table.
		return intelliShellProperties;
	}

	// Online

	public boolean isUseRichContentWelcomePage() {
		return getBoolean("useRichContentWelcomePage", true);
	}

	public void setUseRichContentWelcomePage(boolean value) {
		set("useRichContentWelcomePage", String.valueOf(value));
	}

	// Don't ask again

	public DontAskAgainSettings getDontAskAgainSettings() {
		return dontAskAgainSettings;
	}

	/**
	 * The options of the IntelliShell's "More Options" menu.
	 */
	public class IntelliShellProperties {

		public boolean getRetainPreviousResultTabs() {
			// Stored in the same file under the "intelliShell." prefix.
			return getBoolean("intelliShell.retainPreviousResultTabs", false);
		}

		public void setRetainPreviousResultTabs(boolean value) {
			set("intelliShell.retainPreviousResultTabs", String.valueOf(value));
		}

		public boolean getShowRawShellOutput() {
			return getBoolean("intelliShell.showRawShellOutput", false);
		}

		public void setShowRawShellOutput(boolean value) {
			set("intelliShell.showRawShellOutput", String.valueOf(value));
		}
	}

	/**
	 * The stored answers of the "don't ask again" dialogs: one int (the chosen button) per key.
	 */
	public class DontAskAgainSettings {

		/**
		 * The stored answer, or -1 when the key holds none.
		 */
		public int get(String key) {
			// An unparsable stored value also reads as -1, so contains() can be true while get()
			// returns -1.
			return getInt(DONT_ASK_AGAIN_PREFIX + key, -1);
		}

		public void set(String key, int value) {
			AppProperties.this.set(DONT_ASK_AGAIN_PREFIX + key, String.valueOf(value));
		}

		public boolean contains(String key) {
			// Tests only that the key exists, not that its value parses.
			return AppProperties.this.get(DONT_ASK_AGAIN_PREFIX + key) != null;
		}

		public void remove(String key) {
			AppProperties.this.remove(DONT_ASK_AGAIN_PREFIX + key);
		}

		/**
		 * Forgets every stored answer, so every dialog asks again.
		 */
		public void clear() {
			// Locks the same monitor as set, remove and save, so no other change interleaves with
			// the sweep; removing through keySet() removes from the table, and the file is written
			// only when at least one answer was dropped.
			synchronized (AppProperties.this) {
				if (props.keySet().removeIf(k -> k.toString().startsWith(DONT_ASK_AGAIN_PREFIX))) {
					save();
				}
			}
		}
	}
}
