/*
 * Callable task that applies a list of pattern objects one after another through
 * PatternFinder.executeCommand, printing each index and pattern first. setPatterns must be called
 * before call(). call() returns null, so a Future from it carries only completion or an exception.
 */
package com.bratezo.regex;

import com.bratezo.input.PatternReplacementObject;

import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.control.ProgressIndicator;

public class CommandExecutorCallable implements Callable {

	ProgressIndicator progressIndicator;

	List<PatternReplacementObject> patterns;

	public ProgressIndicator getProgressIndicator() {
		return progressIndicator;
	}

	public void setProgressIndicator(ProgressIndicator progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

	public List<PatternReplacementObject> getPatterns() {
		return patterns;
	}

	public void setPatterns(List<PatternReplacementObject> patterns) {
		this.patterns = patterns;
	}

	@Override
	public Object call() throws Exception {
		double total = patterns.size();
		double current = 0;
		if (patterns != null) {
			for (PatternReplacementObject patternReplacementObject : patterns) {
				current = current + 1;
				System.out.println("exec patern " + patternReplacementObject.getIndex() + " : "
						+ patternReplacementObject.getPattern());
				PatternFinder.executeCommand(patternReplacementObject);
			}
		}
		return null;
	}

}
