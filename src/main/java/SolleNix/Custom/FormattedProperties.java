package SolleNix.Custom;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
* Properties that keep the form of their file: the order of the keys and the lines above each key.
*/
public class FormattedProperties extends Properties {
	/** keys in file order, each with the comment lines above it (null: none) */
	private LinkedHashMap<Object, String> form = new LinkedHashMap<Object, String>();
	/** comment lines after the last key */
	private String trailer;

	public synchronized Object put(Object key, Object value) {
		if (!form.containsKey(key)) {
			form.put(key, null);
		}
		return super.put(key, value);
	}

	public synchronized Object remove(Object key) {
		form.remove(key);
		return super.remove(key);
	}

	/** @return the lines above the key, null when there are none */
	public String getComment(String key) {
		return form.get(key);
	}

	/** sets the lines above the key; "" is an empty line */
	public void setComment(String key, String comment) {
		form.put(key, comment);
	}

	public synchronized void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		StringBuilder comment = null, entry = null;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			String trimmed = line.trim();
			if (entry == null && (trimmed.length() == 0 || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!')) {
				comment = (comment == null) ? new StringBuilder(line) : comment.append('\n').append(line);
				continue;
			}
			entry = (entry == null) ? new StringBuilder(line) : entry.append('\n').append(line);
			// a line that ends with an odd number of backslashes goes on in the next one
			int slashes = 0;
			while (slashes < line.length() && line.charAt(line.length() - 1 - slashes) == '\\') {
				slashes++;
			}
			if (slashes % 2 == 0) {
				addEntry(entry.toString(), comment);
				entry = null;
				comment = null;
			}
		}
		if (entry != null) {
			addEntry(entry.toString(), comment);
			comment = null;
		}
		trailer = (comment == null) ? null : comment.toString();
	}

	/** parses one key line and keeps the comment above it */
	private void addEntry(String text, StringBuilder comment) throws IOException {
		Properties single = new Properties();
		single.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		for (Map.Entry<Object, Object> e : single.entrySet()) {
			put(e.getKey(), e.getValue());
			form.put(e.getKey(), (comment == null) ? null : comment.toString());
		}
	}

	/** writes the keys in their order, each with its comment above it */
	public synchronized void store(OutputStream out) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
		String separator = System.getProperty("line.separator");
		for (Map.Entry<Object, String> e : form.entrySet()) {
			if (!containsKey(e.getKey())) {
				continue;
			}
			writeLines(writer, e.getValue());
			// escape the key line as Properties does, less the date line it starts with
			Properties single = new Properties();
			single.put(e.getKey(), get(e.getKey()));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			single.store(bytes, null);
			String text = bytes.toString("ISO-8859-1");
			writer.write(text.substring(text.indexOf(separator) + separator.length()));
		}
		writeLines(writer, trailer);
		writer.flush();
	}

	private void writeLines(Writer writer, String lines) throws IOException {
		if (lines != null) {
			writer.write(lines.replace("\n", System.getProperty("line.separator")));
			writer.write(System.getProperty("line.separator"));
		}
	}
}
