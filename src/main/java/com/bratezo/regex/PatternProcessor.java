/*
 * Applies one pattern object to a list of files, each read and written whole with Commons IO. It
 * can count matches into a log file, replace through findAndReplace, or insert form classes
 * through findAndAddClass. Each entry point first rewrites the caller's list in place, turning
 * every // into two backslashes, so the caller sees the converted paths afterwards. A file that
 * fails to read or write is skipped silently.
 */
package com.bratezo.regex;

import com.bratezo.input.PatternReplacementObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class PatternProcessor {

	public static void findPatternAndLog(List<String> fileNames, PatternReplacementObject patternReplacementObject) {
		List<String> files = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fileNames.size(); i++) {
			String filename_new = fileNames.get(i);
			filename_new = filename_new.replace("//", "\\\\");
			fileNames.set(i, filename_new);
		}
		int count = 0;
		for (String fileName : fileNames) {

			try {
				File file = new File(fileName);
				String content = FileUtils.readFileToString(file);
				Pattern pattern = Pattern.compile(patternReplacementObject.getPattern().trim());
				Matcher matcher = pattern.matcher(content);
				int initialCount = count;
				while(matcher.find())
					count++;
				// A file is listed once if it has any match, while count totals every match across
				// all files.
				if(count > initialCount)
					files.add(fileName);
			} catch (IOException e) {
			}
		}
		// The relative name puts the file in the working directory. writeStringToFile replaces its
		// contents on each run, and nothing is written when there are no matches.
		File logFile = new File("newlogs.txt");
		if (count > 0) {
			try {
				sb.append(patternReplacementObject.getPattern().trim() + " Count is " + count + "\n");
				sb.append("Remark is : " + patternReplacementObject.getRemark().trim() + "\n");
					for (int i = 0; i < files.size(); i++) {
						sb.append(files.get(i) + "\n");

					}
				sb.append("\n");
			
				FileUtils.writeStringToFile(logFile, sb.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void findPatternAndReplace(List<String> fileNames, PatternReplacementObject patternReplacementObject) {

		for (int i = 0; i < fileNames.size(); i++) {
			String filename_new = fileNames.get(i);
			filename_new = filename_new.replace("//", "\\\\");
			fileNames.set(i, filename_new);
		}
		StringBuilder patternCountStringBuilder = new StringBuilder();
		// Progress is the share of files handled: with 3 files it goes 0.333, 0.667, 1.0, and
		// failed files count too.
		double fileCount = fileNames.size();
		double i = 0;
		for (String fileName : fileNames) {
			i++;
			System.out.println("Processing file " + fileName);
			try {
				File file = new File(fileName);
				String content = FileUtils.readFileToString(file);
				content = processFileAndUpdate(content, patternCountStringBuilder, patternReplacementObject);
				// The result is written back even when nothing changed; reading and writing
				// without a charset use the platform default.
				FileUtils.writeStringToFile(file, content);
			} catch (IOException e) {
			}
			double currentProgress = i / fileCount;
			System.out.println("Setting progress " + currentProgress);
			if (patternReplacementObject.getProgressIndicator() != null) {
				patternReplacementObject.getProgressIndicator().setProgress(currentProgress);
			}
		}
	}

	public static String processFileAndUpdate(String content, StringBuilder patternCountStringBuilder,
			PatternReplacementObject patternReplacementObject) {
		content= PatternFindReplaceCallbackHandler.findAndReplace(content,Pattern.compile(patternReplacementObject.getPattern().trim()),patternReplacementObject);
		
		return content;
	}


	/**
	 * Applies the same conversion as the loops, so C:/src//a.jsp becomes C:/src\\a.jsp.
	 */
	public static String getFileNameInJavaFormat(String fileName) {
		fileName = fileName.replace("//", "\\\\");
		return fileName;
	}

	public void findPatternAndAddClass(List<String> fileNames, PatternReplacementObject patternReplacementObject, PatternProcessingVO patternProcessingVO) {

		for (int i = 0; i < fileNames.size(); i++) {
			String filename_new = fileNames.get(i);
			filename_new = filename_new.replace("//", "\\\\");
			fileNames.set(i, filename_new);
		}
		StringBuilder patternCountStringBuilder = new StringBuilder();
		for (String fileName : fileNames) {
			System.out.println(fileName);
			try {
				File file = new File(fileName);
				// Set before processing so that failure messages from the handler name this file.
				patternProcessingVO.setCurrentFileName(fileName);
				String content = FileUtils.readFileToString(file);
				content = processFileAddClassAndUpdate(content, patternCountStringBuilder, patternReplacementObject, patternProcessingVO);
				FileUtils.writeStringToFile(file, content);
			} catch (IOException e) {
			}
		}
		
	}

	private String processFileAddClassAndUpdate(String content, StringBuilder patternCountStringBuilder,
			PatternReplacementObject patternReplacementObject, PatternProcessingVO patternProcessingVO) {

		content= PatternFindReplaceCallbackHandler.findAndAddClass(content,patternProcessingVO,Pattern.compile(patternReplacementObject.getPattern().trim()),patternReplacementObject);
		return content;
	}
	
	
}
