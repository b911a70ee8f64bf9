/*
 * Builds the JavaFX tabs of a regex replacement tool on a shared MainWindow and fills it with
 * pattern rows. designConfigView is the entry point. It places the table, a file chooser, and
 * buttons that validate all rows, open a modal add form or delete the selected row, then calls
 * addAdvConfig to build a second tab where a script is edited and attached to a chosen pattern.
 * openFile either hands a file with the export extension to the main window or reads the first
 * sheet of an .xls workbook into PatternReplacementObject rows. Apart from the editor, the
 * controls read and change data only through MainWindow.
 */
package application;

import com.bratezo.input.PatternReplacementObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ViewDesigner {

	
	/**
	 * Starter script for the editor: a matchAndReplace function that takes the match and its
	 * groups and returns a replacement. It is also shown again whenever the selected pattern has
	 * no script yet.
	 */
	private static final String editingCode = 
			"\n" + "/**\n" + "*\n" + "*\n"
			+"* @param matchedString fill match\n"+ 
			"* @param subGroups is array of matched groups\n"+
			 "*/\n"+ 
			"function matchAndReplace(matchedString,subGroups){"+ 
			"\n"+
			"\tvar replacement='';\n\n\n\n\n\n\n"+
			"\treturn replacement;\n}";

	public static void designConfigView(final MainWindow mainWindow) {
		GridPane grid = mainWindow.addNewTab("Config");
		Text scenetitle = new Text("Regex config");
		Font.font("CASPIAN");
		scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
		grid.add(scenetitle, 0, 0, 3, 1);

		Label configFileLabel = new Label("Regex config file:");
		grid.add(configFileLabel, 0, 1);

		// setTable adds the table to the pane MainWindow returns for index 0, not to this grid.
		setTable(grid, mainWindow);

		final FileChooser fileChooser = new FileChooser();

		// The filter accepts both .xls and MainWindow.EXPORT_EXT; openFile tells them apart by
		// extension.
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(
				"Input xls file (*.xls)", "*.xls", MainWindow.EXPORT_EXT);

		fileChooser.getExtensionFilters().add(extFilter);

		Button openButton = new Button("Choose file");
		openButton.setOnAction(event -> {
			// A cancelled dialog returns null, so nothing is opened.
			File file = fileChooser.showOpenDialog(mainWindow.getStage());
			if (file != null) {
				openFile(mainWindow, file);
			}
		});
		grid.add(openButton, 1, 1);

		Button executeReplacement = new Button("Execute Replacement");
		executeReplacement.setOnAction(event -> {
			List<PatternReplacementObject> patternReplacementObjects = mainWindow.getTableData();
			if (patternReplacementObjects == null
					|| patternReplacementObjects.isEmpty()) {

				mainWindow.showAlert("Error", "No pattern added!!!",
						"Please first add patterns and then try");
				return;
			}
			// Rows are counted from 1 so the alert names the row as the user sees it: if the
			// second object fails, the message ends with "row:2".
			int i = 1;
			for (PatternReplacementObject object : patternReplacementObjects) {
				// An empty string means the object passed; otherwise it names the missing field.
				// The loop stops at the first failing row, so executeReplacement runs only when
				// every row passes.
				String validMessage = object.isValid();
				System.out.println("Validation " + validMessage);
				if (!validMessage.equals("")) {
					mainWindow.showAlert("Invalid Data found ",
							"Please fill all required details",
							validMessage + " is required for row:" + (i));
					return ;
				}
				i++;
			}
			mainWindow.executeReplacement();
		});

		Button addRegex = new Button("Add regex");
		addRegex.setOnAction(event -> {
			// Each click builds a fresh 600x400 window; APPLICATION_MODAL blocks input to the
			// other application windows while it is open.
			FlowPane formPanel = new FlowPane();
			formPanel.setHgap(20);
			Scene modal = new Scene(formPanel, 600, 400);

			Stage newStage = new Stage();

			createAndDisplayForm(newStage, formPanel, modal, mainWindow);

			newStage.setScene(modal);
			newStage.initModality(Modality.APPLICATION_MODAL);
			newStage.setTitle("Add regex");
			newStage.show();

		});

		Button deleteRegex = new Button("Delete regex");
		deleteRegex.setOnAction(event -> {
			// getSelectedIndex gives -1 when no row is selected, which the check below catches.
			int selected = mainWindow.getTable().getSelectionModel().getSelectedIndex();
			System.out.println("Selected " + selected);
			if (selected < 0) {
				mainWindow.showAlert("Warning", "Select table record",
						"Select table record");
				return;
			}
			mainWindow.deleteRegex(selected);
		});

		HBox hBox = new HBox();
		Label actionLabel = new Label("Actions :");
		hBox.getChildren().add(actionLabel);
		hBox.getChildren().add(executeReplacement);
		hBox.setSpacing(3);
		hBox.getChildren().add(addRegex);
		hBox.getChildren().add(deleteRegex);

		 //add actions for table
		mainWindow.setActionButtons(hBox);
		grid.add(hBox, 0, 2);
		// The advanced tab is built only after the table and its action buttons are in place.
		addAdvConfig(mainWindow);
	}

	/**
	 * Builds one text field per current table column, then an add button below them. Each field's
	 * prompt text is the column title and later serves as the property name passed to setProperty.
	 */
	private static void createAndDisplayForm(Stage newStage,
			FlowPane formPanel, Scene modal, final MainWindow mainWindow) {
		int rowIndex = 0;
		GridPane formGrid = new GridPane();
		formGrid.setAlignment(Pos.TOP_LEFT);
		formGrid.setHgap(12);
		formGrid.setVgap(12);
		formGrid.setPadding(new Insets(25, 25, 25, 25));
		formGrid.setMaxSize(-1, -1);

		ColumnConstraints column1 = new ColumnConstraints();
		// A single column at 100% width lets every field stretch to the grid width.
		column1.setPercentWidth(100); 
		formGrid.getColumnConstraints().addAll(column1);

		List<TextField> fields = new ArrayList<>();

		// getColumns is iterated raw, hence the cast. rowIndex ends equal to the column count, so
		// the button lands in the row after the last field.
		for (Object tableColumn : mainWindow.getTable().getColumns()) {
			TextField textBox = new TextField();
			textBox.setPromptText(((TableColumn)tableColumn).getText());
			textBox.setPrefWidth(300);
			formGrid.add(textBox, 0, rowIndex);
			GridPane.setFillWidth(textBox, true);
			fields.add(textBox);
			rowIndex++;
		}
		formPanel.getChildren().add(formGrid);

		Button addButton = new Button("Add to table");
		addButton.setPrefWidth(100);
		addButton.setOnAction(event -> {
			PatternReplacementObject patternReplacementObject = new PatternReplacementObject();
			for (TextField textField : fields) {
				System.out.println(textField);
				// The type selector of a plain TextField is "TextField", so only such fields are
				// copied into the object.
				if (textField.getTypeSelector().equals("TextField")) {
					String promptText = textField.getPromptText();
					System.out.println("type " + promptText + " val "
							+ textField.getText());
					patternReplacementObject.setProperty(promptText,
							textField.getText());
				}
			}

			// The same isValid check used by Execute Replacement rejects an incomplete row before
			// it reaches the table. Nothing here closes the window, so several rows can be added
			// in turn.
			String validMessage = patternReplacementObject.isValid();
			System.out.println("Validation " + validMessage);
			if (!validMessage.equals("")) {
				mainWindow.showAlert("Invalid info ", "Please fill all required details",
						validMessage + " is required");
				return;
			}
			
			System.out.println("patternReplacementObject "
					+ patternReplacementObject.getPattern());
			mainWindow.addPatternReplacementObject(patternReplacementObject);
		});
		formGrid.add(addButton, 0, rowIndex);
	}

	/**
	 * Builds the Advance Config tab. A choice box of patterns and a code editor are kept in step
	 * by a selection listener, and a button stores the edited script on the chosen pattern.
	 */
	private static void addAdvConfig(final MainWindow mainWindow) {
		GridPane gridPane = mainWindow.addNewTab("Advance Config");
		final ChoiceBox<PatternReplacementObject> choiceBox = mainWindow
				.createPatternChoiceBox();
		
		Label chooseRegexLabel = new Label("Choose regex:");
		// Grid rows 3 to 7 hold, in order, the label, the choice box, the editor label, the editor
		// and the button; placement follows the row index, not the order of add calls.
		gridPane.add(chooseRegexLabel, 0, 3);

		Label codeAreaLabel = new Label("JavaScript  code");
		gridPane.add(codeAreaLabel, 0, 5);

		gridPane.add(choiceBox, 0, 4);
		
		VBox vbox = new VBox();
		
		
		final CodeEditor editor = new CodeEditor(editingCode);
		vbox.getChildren().add(editor);
		vbox.setStyle("-fx-background-color: #615F5E; -fx-padding: 10;");  
		gridPane.add(vbox, 0, 6);

		choiceBox
				.getSelectionModel()
				.selectedIndexProperty()
				.addListener(
						(ObservableValue<? extends Number> ov, Number oldVal,
								Number newVal) -> {

							// The selected index is used directly on getTableData, so the choice
							// box items must line up with the table rows. A cleared selection
							// reports -1 and returns early.
							PatternReplacementObject object = newVal.intValue() < 0 ? null : mainWindow.getTableData().get(newVal.intValue());
							if (object == null) {
								return;
							}
							String script = object.getScript();
							System.out.println("Obj Script " + script);
							// A pattern without a script shows the starter template, so the editor
							// never keeps the previous pattern's code when the selection changes.
							String textAreaVal = editingCode;
							if (script != null) {
								textAreaVal = script;
							}
							editor.setCode(textAreaVal);
						});

		Button addScript = new Button("Add Script");
		addScript.setOnAction(event -> {
			String script = editor.getCodeAndSnapshot();
			// getValue is null when nothing has been chosen; the alert blocks until it is
			// dismissed.
			PatternReplacementObject object = choiceBox.getValue();
			if (object == null) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Pattern not selected");
				alert.setHeaderText("Script needs to be attached to a Pattern.");
				alert.setContentText("Please select pattern first.");
				alert.showAndWait();
				return;
			}
			object.setScript(script);
			object.setScriptAdded("Yes");
			// refresh redraws the table rows so the changed object values are shown, then the tab
			// at index 0 is selected.
			mainWindow.getTable().refresh();
			mainWindow.getTabPane().getSelectionModel().select(0);
		});
		
		gridPane.add(addScript, 0, 7);
	}

	/**
	 * Ignores its grid argument and puts the label and table on pane 0; the table spans 2 columns
	 * and 12 rows from row 7.
	 */
	private static void setTable(GridPane grid, final MainWindow mainWindow) {
		GridPane gridPane = mainWindow.getPaneByIndex(0);
		TableView table = mainWindow.getTable();
		Label tableDesc = new Label("Regex input");
		gridPane.add(tableDesc, 0, 3);
		gridPane.add(table, 0, 7, 2, 12);
	}

	/**
	 * Each data row becomes one object, and the resulting list goes to
	 * setPatternReplacementObjects. Read errors are only printed.
	 */
	static void openFile(final MainWindow mainWindow, File file) {
		try {
			String ext = FilenameUtils
					.getExtension(file.getName());

			System.out.println("ext " + ext);
			// EXPORT_EXT has the "*."-prefixed form used by the file filter, so the bare extension
			// gets the same prefix before comparing: "rules.xyz" yields "xyz" and is compared as
			// "*.xyz".
			if (MainWindow.EXPORT_EXT.equals("*." + ext)) {
				mainWindow.importFile(file);
			}
			else {
				FileInputStream excelFile = new FileInputStream(file);
				Workbook workbook = new HSSFWorkbook(excelFile);
				Sheet datatypeSheet = workbook.getSheetAt(0);
				Iterator<Row> iterator = datatypeSheet.iterator();
				// skip the header row
				iterator.next();
				// Starts at 1 because the header was consumed. It rises for every row, including
				// dropped ones, so indexes can have gaps.
				int rowCount = 1;
				List<PatternReplacementObject> patternReplacementObjects = new ArrayList<>();
				while (iterator.hasNext()) {
					Row currentRow = iterator.next();
					Iterator<Cell> cellIterator = currentRow.iterator();
					PatternReplacementObject patternReplacementObject = new PatternReplacementObject();
					patternReplacementObject.setIndex(rowCount);
					// Defaults to empty so a row with no second cell still has a replacement.
					patternReplacementObject.setReplacement("");
					while (cellIterator.hasNext()) {
						Cell currentCell = cellIterator.next();
						// blank cells are not iterated: the column says which field this is
						int count = currentCell.getColumnIndex() + 1;
						// Column A is the pattern, B the replacement, C the extensions, D the
						// paths, E the remark and F the execution; later columns are ignored.
						if (count == 1) {
							String patternToBeSearched = currentCell
									.getStringCellValue();
							patternReplacementObject.setPattern(patternToBeSearched
									.trim());
						} else if (count == 2) {
							String replacement = currentCell
									.getStringCellValue();
							replacement = replacement.trim();
							// Writing EMPTY in column B yields an empty replacement string.
							if ("EMPTY".equals(replacement)) {
								replacement = "";
							}
							patternReplacementObject.setReplacement(replacement);
						} else if (count == 3) {
							String extensions = currentCell
									.getStringCellValue();
							// "java, xml" splits into ["java", "xml"] after trimming, while setExt
							// keeps the untrimmed text.
							String[] arr = extensions.split("\\,");
							for (int i = 0; i < arr.length; i++) {
								arr[i] = arr[i].trim();
							}
							patternReplacementObject.setExt(extensions);
							patternReplacementObject.setExtension(arr);
						} else if (count == 4) {
							String filePaths = currentCell
									.getStringCellValue();
							// Backslashes are doubled before splitting, and the doubled text goes
							// both to the list and to file_paths: C:\a, D:\b becomes [C:\\a,
							// D:\\b].
							filePaths = filePaths.replace("\\", "\\\\");
							String[] arr2 = filePaths.split("\\,");
							List<String> rootPaths = new ArrayList<String>();
							for (int i = 0; i < arr2.length; i++) {
								rootPaths.add(arr2[i].trim());
							}
							patternReplacementObject.setPaths(rootPaths);
							patternReplacementObject.setFile_paths(filePaths);
						} else if (count == 5) {
							String remark = currentCell.getStringCellValue();
							patternReplacementObject.setRemark(remark);
						}
						else if(count == 6) {
							String action = currentCell.getStringCellValue();
							// A blank action leaves execution at whatever the object already
							// holds.
							if(action!=null && !action.equals("")) {
								patternReplacementObject.setExecution(action);
								
							}
						}
					}
					// Rows without a non-empty pattern, such as fully blank rows, are dropped.
					if (patternReplacementObject != null
							&& patternReplacementObject.getPattern() != null
							&& !patternReplacementObject.getPattern().equals(
									"")) {
						patternReplacementObjects.add(patternReplacementObject);
					}
					rowCount++;
				}

				mainWindow.setPatternReplacementObjects(patternReplacementObjects);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
