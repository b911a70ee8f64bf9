/*
 * Carries the file being processed, which failure messages name, and a log builder that must be
 * set before anything appends to it.
 */
package com.bratezo.regex;

public class PatternProcessingVO {
	private String currentFileName;
	private StringBuilder log;
	public String getCurrentFileName() {
		return currentFileName;
	}
	public void setCurrentFileName(String currentFileName) {
		this.currentFileName = currentFileName;
	}
	public StringBuilder getLog() {
		return log;
	}
	public void setLog(StringBuilder log) {
		this.log = log;
	}
	public void addLog(String logStr) {
		this.log.append("\n"+logStr);
	}
}
