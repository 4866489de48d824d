package SolleNix.Custom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
* Strings of a properties bundle read from a folder, for one locale.
*/
public class I18NManager {
	Properties strings = new Properties();
	Locale locale;

	/** @param locale the locale as Locale.toString() gives it, null for the default one */
	public I18NManager(String bundle, File folder, String locale) {
		if (locale == null) {
			this.locale = Locale.getDefault();
		} else {
			String[] parts = (locale + "__").split("_", 3);
			this.locale = new Locale(parts[0], parts[1], parts[2].replaceAll("_+$", ""));
		}
		// the base file, then the language's and the locale's over it
		read(new File(folder, bundle + ".properties"));
		read(new File(folder, bundle + "_" + this.locale.getLanguage() + ".properties"));
		read(new File(folder, bundle + "_" + this.locale + ".properties"));
	}

	private void read(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			strings.load(in);
		} catch (IOException ioe) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/** @return the string, or the key when the bundle lacks it */
	public String getString(String key) {
		return strings.getProperty(key, key);
	}

	public String format(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}

	public Locale getSelectedLocale() {
		return locale;
	}
}
