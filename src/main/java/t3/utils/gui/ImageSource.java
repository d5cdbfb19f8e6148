package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Images loaded from the class path, one shared instance per path. The images live as long as the
 * display: callers must not dispose them.
 */
public class ImageSource {

	private static final Map<String, Image> CACHE = new HashMap<>();

	private ImageSource() {
	}

	/**
	 * Returns the image at the given class path location (e.g. "/t3/utils/fc/16x16/save.png"),
	 * loading it on first use. A missing or unreadable resource gives null and a log entry, so a
	 * widget simply shows no image. Must be called on the UI thread.
	 */
	public static synchronized Image getImage(String path) {
		Image image = CACHE.get(path);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		try (InputStream in = ImageSource.class.getResourceAsStream(path)) {
			if (in == null) {
				Logger.error("Image resource not found: {0}", path);
				return null;
			}
			image = new Image(display, in);
		} catch (IOException | SWTException e) {
			Logger.error(e, "Failed to load image {0}", path);
			return null;
		}
		if (CACHE.isEmpty()) {
			// All cached images go with the display.
			display.disposeExec(ImageSource::disposeAll);
		}
		CACHE.put(path, image);
		return image;
	}

	private static synchronized void disposeAll() {
		for (Image image : CACHE.values()) {
			if (!image.isDisposed()) {
				image.dispose();
			}
		}
		CACHE.clear();
	}
}
