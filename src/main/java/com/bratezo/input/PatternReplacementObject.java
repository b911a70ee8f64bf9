/*
 * Holds one pattern and replacement entry, with its file types, root paths, remark, execution and
 * script text. setProperty maps a header name to a setter. For ext and file_paths it also splits
 * the raw value on commas into trimmed pieces, stored next to the raw string. isValid checks only
 * the raw strings, in a fixed order.
 */
package com.bratezo.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ProgressIndicator;

// One row of the regex table; File > Save writes the rows as serialized objects
public class PatternReplacementObject implements Serializable {

	/**
	 * Java serialization rejects a stream whose stored id differs from this value.
	 */
	private static final long serialVersionUID = 1L;

	private int index;
	private String pattern;
	private String replacement;
	private String ext;
	/**
	 * Trimmed pieces of ext; only setProperty keeps this in step with ext, setExt alone leaves it
	 * unchanged.
	 */
	private String[] extension;
	private String file_paths;
	private List<String> paths;
	private String remark;
	private String execution;
	private String script;
	private String scriptAdded;
	/**
	 * Transient, so it is not written when the object is serialized and is null after it is read
	 * back.
	 */
	private transient ProgressIndicator progressIndicator;

	// Sets the field that a table header names; other names are ignored
	public PatternReplacementObject setProperty(String header, String value) {
		if ("pattern".equals(header)) {
			setPattern(value);
		} else if ("replacement".equals(header)) {
			setReplacement(value);
		} else if ("ext".equals(header)) {
			setExt(value);
			// For example "java, txt" gives ["java", "txt"]; String.split drops trailing empty
			// pieces, so "java," gives ["java"], while "a,,b" keeps an empty middle piece.
			String[] arr = value.split("\\,");
			for (int i = 0; i < arr.length; i++) {
				arr[i] = arr[i].trim();
			}
			setExtension(arr);
		} else if ("file_paths".equals(header)) {
			setFile_paths(value);
			List<String> rootPaths = new ArrayList<String>();
			// Same splitting as ext, but into a list: " /src , /lib" gives ["/src", "/lib"].
			for (String path : value.split("\\,")) {
				rootPaths.add(path.trim());
			}
			setPaths(rootPaths);
		} else if ("remark".equals(header)) {
			setRemark(value);
		} else if ("execution".equals(header)) {
			setExecution(value);
		} else if ("scriptAdded".equals(header)) {
			setScriptAdded(value);
		}
		return this;
	}

	// Returns "" when the row can run, else the header name of the first empty required field
	public String isValid() {
		// Trimming makes a whitespace-only value count as empty; when several fields are empty,
		// the first in this order is reported.
		if (pattern == null || pattern.trim().isEmpty()) {
			return "pattern";
		}
		if (ext == null || ext.trim().isEmpty()) {
			return "ext";
		}
		if (file_paths == null || file_paths.trim().isEmpty()) {
			return "file_paths";
		}
		return "";
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getReplacement() {
		return replacement;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String[] getExtension() {
		return extension;
	}

	public void setExtension(String[] extension) {
		this.extension = extension;
	}

	public String getFile_paths() {
		return file_paths;
	}

	public void setFile_paths(String file_paths) {
		this.file_paths = file_paths;
	}

	public List<String> getPaths() {
		return paths;
	}

	public void setPaths(List<String> paths) {
		this.paths = paths;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getExecution() {
		return execution;
	}

	public void setExecution(String execution) {
		this.execution = execution;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getScriptAdded() {
		return scriptAdded;
	}

	public void setScriptAdded(String scriptAdded) {
		this.scriptAdded = scriptAdded;
	}

	public ProgressIndicator getProgressIndicator() {
		return progressIndicator;
	}

	public void setProgressIndicator(ProgressIndicator progressIndicator) {
		this.progressIndicator = progressIndicator;
	}
}
