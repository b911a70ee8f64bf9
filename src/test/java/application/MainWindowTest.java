/*
 * Drives the running program through its window with TestFX. A static setup starts the application
 * once and keeps the single MainWindow, every test first resets the table, choice box and tab, and
 * every test ends by checking that no exception reached the FX thread. Tests change state either
 * directly through interact, which runs code on the FX thread and waits for it, or by clicking and
 * typing as a user would, and then read the window's table data back. The exit test launches a
 * second JVM running a nested subclass of Main and waits for that JVM to end.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bratezo.input.InputVo;
import com.bratezo.input.PatternReplacementObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

// The program is started once through Main.start and shared: WindowFactory keeps one MainWindow per JVM
class MainWindowTest extends FxRobot {

	/**
	 * Filled by the handler that startProgram installs on the FX thread; it is static and is not
	 * cleared between tests, so one recorded error stays for the rest of the run.
	 */
	private static final List<Throwable> fxErrors = new ArrayList<>();
	private static MainWindow window;

	/**
	 * JUnit creates a new directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startProgram() throws Exception {
		FxToolkit.registerPrimaryStage();
		// setupFixture runs the lambda on the FX thread, so Thread.currentThread() is that thread
		// and its uncaught exceptions go to fxErrors.
		FxToolkit.setupFixture(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e)));
		FxToolkit.setupApplication(Main.class);
		// Read only after setupApplication has started Main, by which point the window exists.
		window = WindowFactory.getMainWindow();
	}

	@BeforeEach
	void emptyTable() {
		// Empties the table, clears the chosen pattern and returns to the first tab, so no test
		// sees rows or a selection left by an earlier test.
		interact(() -> {
			window.getTableData().clear();
			window.getPatternChoiceBox().setValue(null);
			window.getTabPane().getSelectionModel().select(0);
		});
	}

	@AfterEach
	void noErrorOnTheFxThread() {
		// An ArrayList with no elements equals List.of(), so this fails only when something was
		// recorded.
		assertEquals(List.of(), fxErrors);
	}

	@Test
	void startShowsMenuTabsAndTable() {
		// The root is a BorderPane whose top region holds the menu bar.
		MenuBar menuBar = (MenuBar) ((BorderPane) window.getScene().getRoot()).getTop();
		assertEquals("File", menuBar.getMenus().get(0).getText());
		// Arrays.asList is used because List.of rejects the null that the separator item's text
		// gives between Save and Exit.
		assertEquals(Arrays.asList("New", "Save", null, "Exit"),
				menuBar.getMenus().get(0).getItems().stream().map(item -> item.getText()).toList());
		assertEquals(List.of("Config", "Advance Config"), window.getTabPane().getTabs().stream().map(Tab::getText).toList());
		List<String> columns = new ArrayList<>(List.of(InputVo.headers));
		columns.add("Progress");
		// One column for each header, followed by Progress as the last column.
		assertEquals(columns, window.getTable().getColumns().stream().map(c -> ((TableColumn<?, ?>) c).getText()).toList());
		assertTrue(window.getStage().isShowing());
	}

	@Test
	void chooseFileLoadsXlsRows() throws Exception {
		File xls = dir.resolve("rules.xls").toFile();
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			Sheet sheet = workbook.createSheet();
			// The first row is the header. In the second row EMPTY should load as an empty
			// replacement, and the ext and paths lists should split on commas with spaces trimmed.
			// The third row has no pattern and should be dropped. The fourth row has no
			// replacement or remark cell.
			String[][] rows = { { "pattern", "replacement", "ext", "paths", "remark", "execution" },
					{ "foo", "EMPTY", "**/*.txt, **/*.md", "/a, /b", "first", "no" },
					{ "", "x", "**/*.txt", "/a", "no pattern", "" },
					{ "bar", "", "**/*.txt", "/c", "", "yes" } };
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					// an empty cell is left out, as a spreadsheet program leaves it
					if (!rows[i][j].isEmpty()) {
						row.createCell(j).setCellValue(rows[i][j]);
					}
				}
			}
			workbook.write(out);
		}
		interact(() -> ViewDesigner.openFile(window, xls));

		List<PatternReplacementObject> rows = window.getTableData();
		// Three data rows minus the one without a pattern gives 2.
		assertEquals(2, rows.size());
		PatternReplacementObject first = rows.get(0);
		assertEquals("foo", first.getPattern());
		assertEquals("", first.getReplacement());
		assertArrayEquals(new String[] { "**/*.txt", "**/*.md" }, first.getExtension());
		assertEquals(List.of("/a", "/b"), first.getPaths());
		assertEquals("first", first.getRemark());
		assertEquals("no", first.getExecution());
		assertEquals("bar", rows.get(1).getPattern());
		assertEquals("", rows.get(1).getReplacement());
		assertEquals("yes", rows.get(1).getExecution());
		// The table view shows the same list that getTableData returns.
		assertEquals(window.getTableData(), window.getTable().getItems());
	}

	@Test
	void saveWritesWorkbookThatChooseFileReadsBack() throws Exception {
		PatternReplacementObject scripted = row("a(\\d)", "b$1", "**/*.txt", "/x, /y");
		scripted.setScript("function matchAndReplace(m, g) { return 'z'; }");
		scripted.setScriptAdded("Yes");
		interact(() -> {
			window.addPatternReplacementObject(scripted);
			window.addPatternReplacementObject(row("c", "d", "**/*.md", "/z"));
		});
		// asyncFx posts the export without waiting for it, so the test thread can go on and close
		// the Success alert after waitForFxEvents.
		WaitForAsyncUtils.asyncFx(() -> window.exportToDir(dir.toFile()));
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals("Success", closeAlert().getHeaderText());
		File saved = dir.resolve(MainWindow.EXPORT_FILE_NAME).toFile();
		assertTrue(saved.isFile());

		interact(() -> window.getTableData().clear());
		interact(() -> ViewDesigner.openFile(window, saved));
		List<PatternReplacementObject> rows = window.getTableData();
		// Saving and reopening keeps row order, the script, its Yes flag and the split paths and
		// extensions.
		assertEquals(List.of("a(\\d)", "c"), rows.stream().map(PatternReplacementObject::getPattern).toList());
		assertEquals(scripted.getScript(), rows.get(0).getScript());
		assertEquals("Yes", rows.get(0).getScriptAdded());
		assertEquals(List.of("/x", "/y"), rows.get(0).getPaths());
		assertArrayEquals(new String[] { "**/*.md" }, rows.get(1).getExtension());

		// a workbook holding anything but rows is not read
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved))) {
			// Replaces the workbook with a serialized list holding a Date instead of rows.
			out.writeObject(new ArrayList<Object>(List.of(new Date())));
		}
		interact(() -> ViewDesigner.openFile(window, saved));
		// The two rows loaded before are still there, so the unreadable file changed nothing.
		assertEquals(2, window.getTableData().size());
	}

	@Test
	void newEmptiesTheWorkbook() {
		interact(() -> {
			window.addPatternReplacementObject(row("a", "b", "**/*.txt", "/x"));
			window.addPatternReplacementObject(row("c", "d", "**/*.txt", "/x"));
		});
		// File > New empties both the table and the pattern choice box.
		clickOn("File").clickOn("New");
		assertTrue(window.getTable().getItems().isEmpty());
		assertTrue(window.getPatternChoiceBox().getItems().isEmpty());
	}

	@Test
	void addRegexFormAddsRowOrNamesMissingField() {
		interact(() -> window.addPatternReplacementObject(row("a", "b", "**/*.txt", "/x")));
		clickOn("Add regex");
		clickOn(field("pattern")).write("foo");
		clickOn(field("replacement")).write("bar");
		clickOn(field("file_paths")).write("/p, /q");
		clickOn("Add to table");
		// The alert names the first empty required field, and no row is added.
		assertEquals("ext is required", closeAlert().getContentText());
		assertEquals(1, window.getTableData().size());

		// Written without a space after the comma, yet it still splits into two patterns.
		clickOn(field("ext")).write("**/*.txt,**/*.md");
		clickOn("Add to table");
		assertEquals(2, window.getTableData().size());
		PatternReplacementObject added = window.getTableData().get(1);
		assertEquals("foo", added.getPattern());
		assertEquals("bar", added.getReplacement());
		assertArrayEquals(new String[] { "**/*.txt", "**/*.md" }, added.getExtension());
		assertEquals(List.of("/p", "/q"), added.getPaths());
		// The form window stays open after adding, so it is closed on the FX thread.
		interact(() -> ((Stage) field("ext").getScene().getWindow()).close());
	}

	@Test
	void editingCellChangesRowOrNamesMissingField() {
		interact(() -> {
			window.addPatternReplacementObject(row("a", "b", "**/*.txt", "/x"));
			window.addPatternReplacementObject(row("c", "d", "**/*.txt", "/x"));
		});
		// Enter commits the edit, and the typed text is split into two paths.
		doubleClickOn(cell("file_paths", 1)).write("/m, /n").type(KeyCode.ENTER);
		assertEquals(List.of("/m", "/n"), window.getTableData().get(1).getPaths());

		doubleClickOn(cell("pattern", 0)).type(KeyCode.BACK_SPACE).type(KeyCode.ENTER);
		// An edit that leaves pattern empty is refused with an alert.
		assertEquals("pattern is required", closeAlert().getContentText());
	}

	@Test
	void deleteRegexRemovesSelectedRowOrWarns() {
		PatternReplacementObject kept = row("a", "b", "**/*.txt", "/x");
		interact(() -> {
			window.addPatternReplacementObject(kept);
			window.addPatternReplacementObject(row("c", "d", "**/*.txt", "/x"));
		});
		// Clicking a cell selects its row, and Delete regex removes only that row.
		clickOn(cell("pattern", 1)).clickOn("Delete regex");
		assertEquals(List.of(kept), window.getTableData());

		interact(() -> window.getTable().getSelectionModel().clearSelection());
		clickOn("Delete regex");
		// With no row selected, a warning appears and the table is unchanged.
		assertEquals("Select table record", closeAlert().getHeaderText());
		assertEquals(1, window.getTableData().size());
	}

	@Test
	void executeReplacementRewritesFilesOrShowsWhatIsMissing() throws Exception {
		clickOn("Execute Replacement");
		assertEquals("No pattern added!!!", closeAlert().getHeaderText());

		Path one = writeFile(dir.resolve("a/one.txt"), "foo-1 and foo-2");
		Path two = writeFile(dir.resolve("b/two.txt"), "foo-3 bar");
		// An empty ext makes this row invalid.
		PatternReplacementObject invalid = row("bar", "baz", "", dir.resolve("b").toString());
		interact(() -> {
			// The two paths are joined with a bare comma, with no space.
			window.addPatternReplacementObject(row("foo-(\\d)", "baz$1", "**/*.txt", dir.resolve("a") + "," + dir.resolve("b")));
			window.addPatternReplacementObject(invalid);
		});
		clickOn("Execute Replacement");
		// Row numbers in the message count from 1, and two.txt is untouched, so every row is
		// checked before any file is written.
		assertEquals("ext is required for row:2", closeAlert().getContentText());
		assertEquals("foo-3 bar", Files.readString(two));

		interact(() -> invalid.setProperty("ext", "**/*.txt"));
		clickOn("Execute Replacement");
		// The replacement runs asynchronously, so the test polls. The first row turns foo-3 into
		// baz3 and this row turns bar into baz, giving baz3 baz.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Files.readString(two).equals("baz3 baz"));
		assertEquals("baz1 and baz2", Files.readString(one));
	}

	@Test
	void scriptFromAdvanceConfigReplacesMatches() throws Exception {
		Path one = writeFile(dir.resolve("one.txt"), "n=2 n=5");
		Path two = writeFile(dir.resolve("two.txt"), "n=7");
		// The replacement text is never used because the script supplies each replacement.
		PatternReplacementObject scripted = row("n=(\\d)", "unused", "**/*.txt", dir.toString());
		interact(() -> {
			// The unrelated row goes first, so the scripted row sits at index 1 in the choice box.
			window.addPatternReplacementObject(row("other", "x", "**/*.md", dir.toString()));
			window.addPatternReplacementObject(scripted);
		});
		clickOn("Advance Config").clickOn("Add Script");
		// Add Script with no pattern chosen only shows this alert.
		assertEquals("Please select pattern first.", closeAlert().getContentText());

		ChoiceBox<?> choiceBox = window.getPatternChoiceBox();
		interact(() -> choiceBox.getSelectionModel().select(1));
		// Choosing a pattern fills the first text area with the default matchAndReplace template.
		TextArea editor = lookup(".text-area").queryAs(TextArea.class);
		assertTrue(editor.getText().contains("function matchAndReplace(matchedString,subGroups)"));
		interact(editor::clear);
		// g[0] is the first captured group. For n=2, "2" * 10 is 20 in JavaScript, so the match
		// becomes N20.
		clickOn(editor).write("function matchAndReplace(m, g) { return 'N' + (g[0] * 10); }");
		clickOn("Add Script");
		assertEquals("Yes", scripted.getScriptAdded());
		// Adding the script sets the row's flag to Yes and switches back to the Config tab.
		assertEquals(0, window.getTabPane().getSelectionModel().getSelectedIndex());

		clickOn("Execute Replacement");
		// The .md row matches neither file, and the scripted row maps n=2, n=5 and n=7 to N20, N50
		// and N70.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Files.readString(one).equals("N20 N50"));
		assertEquals("N70", Files.readString(two));

		// the chosen row removed leaves the choice box at index -1
		interact(() -> window.deleteRegex(1));
	}

	@Test
	void exitEndsTheProgramAfterAReplacement() throws Exception {
		Path file = writeFile(dir.resolve("one.txt"), "before");
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		// Passes on the platform settings of this JVM so the child starts the same way. A property
		// that is unset is passed as the text null.
		for (String property : List.of("glass.platform", "monocle.platform", "prism.order")) {
			command.add("-D" + property + "=" + System.getProperty(property));
		}
		// Runs this class's main in the child JVM, with the directory as its one argument.
		command.addAll(List.of(MainWindowTest.class.getName(), dir.toString()));
		Process program = new ProcessBuilder(command).inheritIO().start();
		boolean ended = program.waitFor(60, TimeUnit.SECONDS);
		// Kills the child if it is still running, so no process outlives the test in either case.
		program.destroyForcibly();
		assertTrue(ended, "the program is still running after Exit");
		// The file holds after, so the replacement finished before Exit ended the program.
		assertEquals("after", Files.readString(file));
	}

	// Runs in its own JVM: starts the program, executes a replacement, then chooses File > Exit
	public static class ExitAfterReplacement extends Main {
		@Override
		public void start(Stage primaryStage) {
			// super.start builds and shows the window before the row is added.
			super.start(primaryStage);
			MainWindow mainWindow = WindowFactory.getMainWindow();
			// The first raw argument is the directory handed over by
			// exitEndsTheProgramAfterAReplacement.
			mainWindow.addPatternReplacementObject(row("before", "after", "**/*.txt", getParameters().getRaw().get(0)));
			mainWindow.executeReplacement();
			MenuBar menuBar = (MenuBar) ((BorderPane) mainWindow.getScene().getRoot()).getTop();
			// Item 3 is Exit, because item 2 is the separator.
			menuBar.getMenus().get(0).getItems().get(3).fire();
		}

	}

	public static void main(String[] args) {
		// Launches the nested subclass instead of Main, so the child JVM runs the replacement and
		// then Exit.
		Application.launch(ExitAfterReplacement.class, args);
	}

	private static PatternReplacementObject row(String pattern, String replacement, String ext, String paths) {
		// setProperty returns the row, so the calls chain. The keys are the same names as the
		// form's prompts and the table's column headers.
		return new PatternReplacementObject().setProperty("pattern", pattern).setProperty("replacement", replacement)
				.setProperty("ext", ext).setProperty("file_paths", paths);
	}

	private static Path writeFile(Path file, String content) throws Exception {
		// Creates any missing parent directories first so nested paths such as a/one.txt can be
		// written.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	private DialogPane closeAlert() {
		// Finds the open dialog, clicks OK, and returns the pane so the caller can still read its
		// header and content text.
		DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
		clickOn(pane.lookupButton(ButtonType.OK));
		return pane;
	}

	private TextField field(String prompt) {
		// Form fields are found by their prompt text, which matches the property names.
		return lookup((TextField textField) -> prompt.equals(textField.getPromptText())).query();
	}

	private TableCell<?, ?> cell(String column, int row) {
		// Cells not yet attached to a column are skipped. row is the cell's index in the table,
		// counting from 0.
		return lookup((TableCell<?, ?> cell) -> cell.getTableColumn() != null
				&& column.equals(cell.getTableColumn().getText()) && cell.getIndex() == row).query();
	}
}
