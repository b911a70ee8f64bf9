/*
 * Calls PatternFinder, PatternProcessor and FileHandler directly, with no window, on rows built
 * through setProperty. Each test writes files under its own temporary directory, runs one call,
 * and then reads the files or the log back.
 */
package com.bratezo.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bratezo.file.FileHandler;
import com.bratezo.input.PatternReplacementObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The calls that need no window, on rows built as the Add regex form builds them
class PatternProcessorTest {

	/**
	 * Four groups: the tag opening, the attributes up to the closing bracket, an empty group, and
	 * the bracket itself.
	 */
	private static final String TEXTAREA = "(<textarea)([^>]*)()(>)";

	@TempDir
	Path dir;

	@Test
	void executeCommandsRewritesMatchingFilesUnderEachPath() throws Exception {
		Path one = writeFile("a/one.txt", "foo-1 and foo-2");
		Path two = writeFile("b/deep/two.txt", "foo-3");
		Path other = writeFile("b/other.md", "foo-4");
		// Rows run in list order. The first turns foo-3 in b/deep into baz3, then the second turns
		// it into <3>. The first row's baz1 and baz2 in a are left alone because the second row
		// scans only b. other.md fails the ext filter.
		PatternFinder.executeCommands(List.of(
				row("foo-(\\d)", "baz$1", "**/*.txt", dir.resolve("a") + ", " + dir.resolve("b")),
				row("baz(\\d)", "<$1>", "**/*.txt", dir.resolve("b").toString())));

		assertEquals("baz1 and baz2", Files.readString(one));
		assertEquals("<3>", Files.readString(two));
		assertEquals("foo-4", Files.readString(other));
	}

	@Test
	void rowWithExecutionNoIsSkipped() throws Exception {
		Path one = writeFile("one.txt", "foo");
		// The value is padded and capitalized, yet the row is still skipped.
		PatternReplacementObject row = row("foo", "bar", "**/*.txt", dir.toString()).setProperty("execution", " No ");
		PatternFinder.executeCommand(row);

		assertEquals("foo", Files.readString(one));
	}

	@Test
	void scriptThatFailsLeavesTheMatchAndTheRunGoesOn() throws Exception {
		Path one = writeFile("one.txt", "foo");
		PatternReplacementObject row = row("foo", "", "**/*.txt", dir.toString());
		// A script with a syntax error leaves the file as it was, and no exception escapes
		// executeCommand.
		row.setScript("function matchAndReplace(m, g) {");
		PatternFinder.executeCommand(row);

		assertEquals("foo", Files.readString(one));
	}

	@Test
	void findPatternAndLogReportsCountAndMatchingFiles() throws Exception {
		Path one = writeFile("one.txt", "foo foo");
		Path two = writeFile("two.txt", "foo");
		writeFile("three.txt", "bar");
		PatternReplacementObject row = row("foo", "", "**/*.txt", dir.toString()).setProperty("remark", "old name");
		// The report is written to newlogs.txt in the working directory, and the finally block
		// removes it.
		File logFile = new File("newlogs.txt");
		try {
			PatternProcessor.findPatternAndLog(FileHandler.findFiles(row.getPaths(), row.getExtension()), row);

			List<String> report = Files.readAllLines(logFile.toPath());
			// The count adds up matches across files, 2 in one.txt and 1 in two.txt, giving 3.
			// File paths follow in any order with blank lines between them, and three.txt is not
			// listed.
			assertEquals(List.of("foo Count is 3", "Remark is : old name"), report.subList(0, 2));
			assertEquals(List.of(one.toString(), two.toString()), report.subList(2, report.size()).stream().filter(line -> !line.isEmpty()).sorted().toList());
		} finally {
			logFile.delete();
		}
	}

	@Test
	void findPatternAndAddClassAddsFormControl() throws Exception {
		Path page = writeFile("page.html", "<textarea class=\"big\" name=\"t\"></textarea>\n<textarea name='n'>");
		PatternProcessingVO vo = addClass(page);

		// form-control is put in front of an existing class, and a tag with no class gets a new
		// single-quoted class attribute.
		assertEquals("<textarea class=\"form-control big\" name=\"t\"></textarea>\n<textarea class='form-control '  name='n'>", Files.readString(page));
		assertEquals("", vo.getLog().toString());
	}

	@Test
	void tagThatCannotBeUnderstoodIsLeftAndLogged() throws Exception {
		Path page = writeFile("page.html", "<textarea name=\"a\"> <textarea class=big>");
		PatternProcessingVO vo = addClass(page);

		// Neither tag is changed, and the log names the pattern and the file.
		assertEquals("<textarea name=\"a\"> <textarea class=big>", Files.readString(page));
		assertTrue(vo.getLog().toString().contains("\n could not understood subject content for pattern " + TEXTAREA + " in file " + page));
	}

	@Test
	void getFilePathsToBeScannedReadsOnePathALine() throws Exception {
		Path list = writeFile("paths.txt", "/src/main\n/src/test\n");

		// One path per line, and the trailing newline adds no empty entry.
		assertEquals(List.of("/src/main", "/src/test"), new FileHandler().getFilePathsToBeScanned(list.toString()));
	}

	private PatternProcessingVO addClass(Path page) {
		PatternProcessingVO vo = new PatternProcessingVO();
		// findPatternAndAddClass writes into the VO's log, so a fresh builder is set first and the
		// tests can read it afterwards.
		vo.setLog(new StringBuilder());
		new PatternProcessor().findPatternAndAddClass(new ArrayList<>(List.of(page.toString())), row(TEXTAREA, "", "**/*.html", dir.toString()), vo);
		return vo;
	}

	private PatternReplacementObject row(String pattern, String replacement, String ext, String paths) {
		return new PatternReplacementObject().setProperty("pattern", pattern).setProperty("replacement", replacement)
				.setProperty("ext", ext).setProperty("file_paths", paths);
	}

	private Path writeFile(String name, String content) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}
}
