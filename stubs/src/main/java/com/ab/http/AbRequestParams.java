// Stand-in for the AndBase library's request parameters: an ordered set of form fields and file
// parts that AbHttpClient sends as a url-encoded form or, when a file is present, as multipart.
package com.ab.http;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AbRequestParams {

	/** One field in insertion order: either a text value or a file. */
	static final class Part {
		final String name;
		final String value;
		final File file;

		Part(String name, String value, File file) {
			this.name = name;
			this.value = value;
			this.file = file;
		}

		boolean isFile() {
			return file != null;
		}
	}

	/** Keyed by name; putting a name again replaces its value but keeps its first position. */
	private final LinkedHashMap<String, Part> parts = new LinkedHashMap<String, Part>();

	public AbRequestParams() {
	}

	/** Adds a text field. A null key is ignored; a null value is sent as an empty string. */
	public void put(String key, String value) {
		if (key == null) {
			return;
		}
		synchronized (parts) {
			parts.put(key, new Part(key, value == null ? "" : value, null));
		}
	}

	/** Adds a file part (the request becomes multipart/form-data). Null key or file is ignored. */
	public void put(String key, File file) {
		if (key == null || file == null) {
			return;
		}
		synchronized (parts) {
			parts.put(key, new Part(key, null, file));
		}
	}

	/** Snapshot of the parts in insertion order. */
	List<Part> parts() {
		synchronized (parts) {
			return Collections.unmodifiableList(new ArrayList<Part>(parts.values()));
		}
	}

	boolean hasFiles() {
		for (Part p : parts()) {
			if (p.isFile()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		Map<String, String> shown = new LinkedHashMap<String, String>();
		for (Part p : parts()) {
			shown.put(p.name, p.isFile() ? "file:" + p.file.getPath() : p.value);
		}
		return shown.toString();
	}
}
