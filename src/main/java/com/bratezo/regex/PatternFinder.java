/*
 * Runs pattern objects. For each one it collects files under its paths, filtered by its
 * extensions, and hands the list to PatternProcessor for replacement. executeCommands runs a list
 * in order.
 */
package com.bratezo.regex;

import com.bratezo.file.FileHandler;
import com.bratezo.input.PatternReplacementObject;

import java.util.List;

public class PatternFinder {

	public static void executeCommand(PatternReplacementObject patternReplacementObject) {
		// An execution value of no, in any letter case and ignoring surrounding spaces, skips the
		// object; a null value runs it.
		if(patternReplacementObject.getExecution() != null && "no".equalsIgnoreCase(patternReplacementObject.getExecution().trim())) {
			return;
		}
		List<String> files = FileHandler.findFiles(patternReplacementObject.getPaths(),patternReplacementObject.getExtension());

		// Nothing is processed when no file matched.
		if (files != null && !files.isEmpty() && patternReplacementObject != null) {
			System.out.println(patternReplacementObject.getScript());
			PatternProcessor.findPatternAndReplace(files, patternReplacementObject);

		}
	}

	public static void executeCommands(List<PatternReplacementObject> patternReplacementObjectList) {
		if (patternReplacementObjectList != null) {
			for (PatternReplacementObject patternReplacementObject : patternReplacementObjectList) {
				System.out.println("exec patern " + patternReplacementObject.getIndex() + " : "
						+ patternReplacementObject.getPattern());
				executeCommand(patternReplacementObject);
			}
		}
	}
	
}
