package t3.utils.jar;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the manifest of the jar a class was loaded from.
 */
public class JarReader {

	private JarReader() {
	}

	/**
	 * Reads the Implementation-Version from the manifest of the jar that holds the given class.
	 * Throws IOException when the class was not loaded from a jar (e.g. from target/classes), or
	 * when the manifest is missing or names no version.
	 */
	public static Metadata getManifestMetadata(Class<?> clazz) throws IOException {
		CodeSource source = clazz.getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null) {
			throw new IOException("The location of " + clazz.getName() + " is unknown, so no version can be read.");
		}
		File location;
		try {
			location = new File(source.getLocation().toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Unreadable location " + source.getLocation(), e);
		}
		if (!location.isFile()) {
			throw new IOException("Not run from a jar (" + location + "), so no version is known.");
		}
		try (JarFile jar = new JarFile(location)) {
			Manifest manifest = jar.getManifest();
			String version = manifest == null ? null
					: manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			if (version == null) {
				throw new IOException("The manifest of " + location + " names no Implementation-Version.");
			}
			return new Metadata(version);
		}
	}
}
