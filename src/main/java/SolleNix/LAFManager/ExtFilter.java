/*
 * Accepts folders, and files whose text after the last dot matches an added extension; both sides
 * are lowercased, so case is ignored.
 */
package SolleNix.LAFManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
* File chooser filter: folders, and files with one of the added extensions.
*/
class ExtFilter extends FileFilter {
	String description;
	List<String> extensions = new ArrayList<String>();

	ExtFilter(String description) {
		this.description = description;
	}

	void addFilter(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public boolean accept(File file) {
		String name = file.getName().toLowerCase();
		// For example, "Theme.JAR" passes once "jar" is added, while a file without a dot fails.
		return file.isDirectory() || (name.lastIndexOf('.') > -1 && extensions.contains(name.substring(name.lastIndexOf('.') + 1)));
	}

	public String getDescription() {
		return description;
	}
}
