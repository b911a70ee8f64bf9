/*
 * Turns inputs into lists of file path strings. One method reads a text file of paths line by
 * line. The static pair walks root directories with Ant-style include filters through Plexus
 * DirectoryScanner, and findFiles gathers what findFilesInRootPath returns for each root. An open
 * or read failure is printed, and the method returns the list built so far, which may be empty.
 */
package com.bratezo.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.util.DirectoryScanner;

public class FileHandler {

	public List<String> getFilePathsToBeScanned(String inputFile) {
		InputStream fis = null;
		try {
			fis = new FileInputStream(new File(inputFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		String line = "";
		int i = 1;
		List<String> filesPaths = new ArrayList<>();
		if (fis != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			try {
				while ((line = br.readLine()) != null) {
					// Each backslash is doubled, so the line C:\a\b.txt is stored as C:\\a\\b.txt.
					line = line.replace("\\", "\\\\");
					filesPaths.add(line);
					i++;
				}
				return filesPaths;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return filesPaths;

	}

	public static List<String> findFilesInRootPath(String rootPath, String[] fileFilters) {
		// Backslashes become forward slashes before scanning, so C:\src becomes C:/src; the
		// include matching below ignores case.
		rootPath = rootPath.replace("\\", "/");
		rootPath = rootPath.trim();
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setIncludes(fileFilters);
		scanner.setBasedir(rootPath);
		scanner.setCaseSensitive(false);
		scanner.scan();
		String[] files = scanner.getIncludedFiles();
		List<String> filesList = new ArrayList<>();
		if (files != null) {
			for (String fileName : files) {
				// Joins the root and the relative name with the platform separator, then turns any
				// backslash into //, so C:/src plus a\b.jsp gives C:/src//a//b.jsp.
				String newPath = rootPath + File.separator + fileName;
				newPath = newPath.replace("\\", "//");
				newPath = newPath.trim();
				filesList.add(newPath);

			}
			return filesList;
		}
		return filesList;
	}

	public static List<String> findFiles(List<String> rootPaths, String[] fileFilters) {
		List<String> filesList = new ArrayList<String>();
		// A null root list yields an empty list; overlapping roots can add the same file twice.
		if (rootPaths == null) {

			return filesList;
		}
		for (String fileRoot : rootPaths) {

			List<String> filesInRootPath = findFilesInRootPath(fileRoot,fileFilters);
			if (filesInRootPath != null) {
				filesList.addAll(filesInRootPath);
			}

		}
		return filesList;
	}
}
