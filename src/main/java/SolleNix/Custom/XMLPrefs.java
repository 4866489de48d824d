package SolleNix.Custom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
* Preferences kept in one XML file.
*/
public class XMLPrefs {
	File file;
	Properties values = new Properties();
	boolean autosave;

	/**
	 * A missing or unreadable file leaves the values empty, so the first save creates the file.
	 */
	public XMLPrefs(File file) {
		this.file = file;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			values.loadFromXML(in);
		} catch (IOException ioe) {
			// no file yet
		} finally {
			// Catching Exception rather than IOException also ignores close on a stream that was
			// never opened, when in is still null.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/** @return the file path/file in the user's data folder, or in base when given */
	public static File getDataPath(String base, String path, String file) {
		// With a null base, for example path "SolleNix/LAFManager" and file "LAFManager.prefs",
		// this gives user.home/.config/SolleNix/LAFManager/LAFManager.prefs.
		if (base == null) {
			base = new File(System.getProperty("user.home"), ".config").getPath();
		}
		return new File(new File(base, path), file);
	}

	/** copies the old preferences node root/path into into, and deletes the node when remove is set and into was written */
	public static void importPrefs(Preferences root, String path, XMLPrefs into, boolean remove) {
		try {
			// Checked first because Preferences.node creates a node that does not exist yet.
			if (!root.nodeExists(path)) {
				return;
			}
			Preferences node = root.node(path);
			String[] keys = node.keys();
			for (int i = 0; i < keys.length; i++) {
				into.put(keys[i], node.get(keys[i], ""));
			}
			// The file is written even when remove is not set. The old node goes only after a
			// successful write, so its values are never lost to an unwritable file.
			if (into.save() && remove) {
				node.removeNode();
				// Flushing the root makes the removal of the child node persistent.
				root.flush();
			}
		} catch (BackingStoreException bse) {
		}
	}

	public void enableAutoSave(boolean autosave) {
		this.autosave = autosave;
	}

	public String get(String key, String def) {
		return values.getProperty(key, def);
	}

	public void put(String key, String value) {
		values.setProperty(key, value);
		changed();
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null too, so a missing key and a value like
	 * "notanumber" both return def.
	 */
	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(values.getProperty(key));
		} catch (NumberFormatException nfe) {
			return def;
		}
	}

	public void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}

	/**
	 * Only a missing key gives def; any value other than "true", ignoring case, reads as false.
	 */
	public boolean getBoolean(String key, boolean def) {
		String value = values.getProperty(key);
		return (value == null) ? def : Boolean.parseBoolean(value);
	}

	public void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public void remove(String key) {
		values.remove(key);
		changed();
	}

	public String[] keys() {
		Set<String> names = values.stringPropertyNames();
		String[] keys = names.toArray(new String[names.size()]);
		Arrays.sort(keys);
		return keys;
	}

	/** writes the file, making its folders; @return false when it could not be written */
	public boolean save() {
		OutputStream out = null;
		try {
			// The absolute form ensures that a bare file name has a parent folder, since
			// getParentFile on a relative name alone is null.
			file.getAbsoluteFile().getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.storeToXML(out, null);
			return true;
		} catch (IOException ioe) {
			return false;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With autosave set, every put or remove rewrites the whole file.
	 */
	private void changed() {
		if (autosave) {
			save();
		}
	}
}
