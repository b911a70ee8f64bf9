/*
 * Builds the main JavaFX window: a menu bar over a tab pane, plus an editable table of
 * pattern-replacement rows with one text column per input header and a progress column. A single
 * observable list, tableData, is shared by the table, the pattern choice box and the replacement
 * task, so edits, imports, clears and deletes all act on the same rows. Rows can be saved to and
 * loaded from a serialized file, and executeReplacement hands the current rows to a background
 * task. Tabs added through addNewTab are kept in a map keyed by the order they were added, so
 * getPaneByIndex can fetch each tab's grid later.
 */
package application;

import com.bratezo.input.InputVo;
import com.bratezo.input.PatternReplacementObject;
import com.bratezo.regex.CommandExecutorCallable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class MainWindow  {
	private Stage stage;
	private Scene scene;
	private TabPane tabPane;
	/**
	 * Tabs keyed by insertion order: the first tab added gets key 0, the next 1, and so on.
	 */
	private Map<Integer,Tab> map = new HashMap<Integer, Tab>(); 
	private TableView table = new TableView();

	private ObservableList<PatternReplacementObject> tableData;
	private HBox actionButtons;
	private ChoiceBox<PatternReplacementObject> patternChoiceBox;
	public static final String EXPORT_EXT = "*.regx";
	/**
	 * Drops the leading '*' of the extension, giving "regexWorkBook.regx".
	 */
	public static final String EXPORT_FILE_NAME = "regexWorkBook"+ EXPORT_EXT.substring(1);

	public ChoiceBox getPatternChoiceBox()
	{
		return patternChoiceBox;
	}

	public void setPatternChoiceBox(ChoiceBox patternChoiceBox)
	{
		this.patternChoiceBox = patternChoiceBox;
	}

	public void showAlert(String title, String header, String content)
	{
		// Blocks until the user closes the information dialog.
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		alert.showAndWait();
	}

	public ChoiceBox<PatternReplacementObject> createPatternChoiceBox()
	{
		// Backed by the same list as the table, so rows added or removed there show up as choices
		// without extra syncing.
		final ChoiceBox choiceBox = new ChoiceBox(getTableData());
		choiceBox.setPrefWidth(600d);
		setPatternChoiceBox(choiceBox);
		// Shows each entry by its pattern text and maps the text back to the entry
		choiceBox.setConverter(new StringConverter<PatternReplacementObject>() {

			@Override
			public String toString(PatternReplacementObject object)
			{
				return object == null ? "" : object.getPattern();
			}

			@Override
			public PatternReplacementObject fromString(String string)
			{
				// Returns the first non-null entry whose pattern equals the text, or null if none
				// matches or there are no items.
				List<PatternReplacementObject> patternReplacementObjects = choiceBox.getItems();
				if(patternReplacementObjects==null)
				{
					return null;
				}
				for (PatternReplacementObject patternReplacementObject : patternReplacementObjects) {
					if(patternReplacementObject!=null)
					{
						if(patternReplacementObject.getPattern().equals(string))
						{
							return patternReplacementObject;
						}

					}
				}
				return null;
			}
		});
		return choiceBox;
	}

	public void executeReplacement()
	{

		// With no rows there is nothing to run, so no thread is started.
		if((tableData==null)||(tableData.isEmpty()))
		{
			return;
		}
		// A single-thread pool runs the task off the JavaFX thread; calling shutdown right after
		// submit lets the submitted task finish and then ends the thread.
		ExecutorService executorService = Executors.newFixedThreadPool(1); 
		CommandExecutorCallable callable = new CommandExecutorCallable();
		// The task receives the live table list, not a copy.
		callable.setPatterns(getTableData());
		executorService.submit(callable);
		executorService.shutdown();

	}

	public HBox getActionButtons()
	{
		return actionButtons;
	}

	public void setActionButtons(HBox actionButtons)
	{
		this.actionButtons = actionButtons;
	}

	public ObservableList<PatternReplacementObject> getTableData() {
		// Lazily creates the shared list, so callers never get null from here.
		if(tableData == null)
		{
			tableData = FXCollections.observableArrayList();
		}
		return tableData;
	}

	public void addPatternReplacementObject(PatternReplacementObject patternReplacementObject)
	{
		// The first row creates the list and binds it to the table; later rows are appended to the
		// list already shown.
		if(tableData == null)
		{
			tableData = FXCollections.observableArrayList(patternReplacementObject);
			table.setItems(tableData);
		}
		else
		{
			tableData.add(patternReplacementObject);
		}
	}

	public void setTableData(ObservableList<PatternReplacementObject> tableData) {
		// Only replaces the field; the table keeps whatever list it was last given through
		// setItems.
		this.tableData = tableData;
	}

	public TableView getTable() {
		return table;
	}

	public void setTable(TableView table) {
		this.table = table;
	}

	public void setPatternReplacementObjects(List<PatternReplacementObject> patternReplacementObjects)
	{
		// Appends to the existing rows rather than replacing them; a null argument adds nothing
		// but the table is still bound to the shared list.
		ObservableList<PatternReplacementObject> observableList = getTableData();
		if(patternReplacementObjects!=null)
		{
			for (PatternReplacementObject patternReplacementObject : patternReplacementObjects) {
				observableList.add(patternReplacementObject);
			}
		}

		table.setItems(observableList);
	}

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public TabPane getTabPane() {
		return tabPane;
	}

	public void setTabPane(TabPane tabPane) {
		this.tabPane = tabPane;
	}

	public Map<Integer,Tab> getMap() {
		return map;
	}

	public void setMap(Map<Integer,Tab> map) {
		this.map = map;
	}

	/**
	 * Sets up scene, stylesheet, menu and columns, then shows the maximized stage, so the window
	 * is visible as soon as it is constructed.
	 */
	MainWindow(Stage stage){
		this.stage = stage;
		BorderPane root = new BorderPane();
		tabPane = new TabPane();
		root.setCenter(tabPane);
		scene = new Scene(root);
		stage.setMaximized(true);
		scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
		stage.setScene(scene);
		createMenu(stage,root);

		// Each header is used both as the property name the cell value factory reads and as the
		// key passed to setProperty on edit, so headers must match the row object's property
		// names.
		for (String inputHeader : InputVo.headers) {
			TableColumn tbCol = new TableColumn(inputHeader); 
			tbCol.setCellValueFactory(new PropertyValueFactory<PatternReplacementObject, String>(inputHeader));
			tbCol.setCellFactory(TextFieldTableCell.<PatternReplacementObject>forTableColumn());
			tbCol.setOnEditCommit(
					new EventHandler<TableColumn.CellEditEvent<PatternReplacementObject, String>>() {
						@Override
						public void handle(TableColumn.CellEditEvent<PatternReplacementObject, String> e) {
							// Applies the edited text to the row object, validates the result, and
							// only then replaces the row in the list.
							int rowNum=e.getTablePosition().getRow(); 
							System.out.println("Edit table "+ e.getTableColumn().getText());
							PatternReplacementObject bo = e.getTableView().getItems().get(rowNum);
							PatternReplacementObject patternReplacementObject = bo.setProperty(e.getTableColumn().getText(), e.getNewValue());
							// An empty message means valid; otherwise it names the missing field,
							// so a message X is shown as "X is required" and the row is not
							// replaced.
							String validMessage = patternReplacementObject.isValid();
							System.out.println("Validation "+ validMessage);
							if(!validMessage.equals(""))
							{
								showAlert("Invalid info ", "Please fill all required details", validMessage+" is required");
								return;
							}

							// Removing and re-adding at the same index puts the returned object in
							// place and fires list changes, so the table and choice box refresh
							// that row.
							getTableData().remove(rowNum);
							getTableData().add(rowNum, patternReplacementObject);
						}
					}
					);

			table.getColumns().add(tbCol); 

		}

		// The progress column is added after all header columns.
		addProgressBar();
		// Creating and binding the list here gives the table an empty list that later rows are
		// added to.
		if(tableData == null)
		{
			tableData = FXCollections.observableArrayList();
			table.setItems(tableData);
		}

		table.setEditable(true);

		stage.show();
	}

	private void addProgressBar()
	{
		TableColumn progressCol = new TableColumn("Progress"); 
		// Placeholder value; the cells only show each row's progress indicator
		progressCol.setCellValueFactory(new PropertyValueFactory<>("DUMMY"));
		Callback<TableColumn<PatternReplacementObject, String>, TableCell<PatternReplacementObject, String>> cellFactory =
				new Callback<TableColumn<PatternReplacementObject, String>, TableCell<PatternReplacementObject, String>>() {
			@Override
			public TableCell call( final TableColumn<PatternReplacementObject, String> param )
			{
				final TableCell<PatternReplacementObject, String> cell = new TableCell<PatternReplacementObject, String>()
				{
					// Each cell owns one indicator starting at 0; because cells are reused while
					// scrolling, updateItem hands it to whichever row the cell currently shows, so
					// that row's progress can be reported on it.
					ProgressIndicator progress = new ProgressIndicator(0);
					@Override
					public void updateItem( String item, boolean empty )
					{
						super.updateItem( item, empty );
						// Empty cells show nothing and hand no indicator to any row.
						if (empty) {
							setGraphic(null);
							setText(null);
						} else {
							setGraphic(progress);
							List<PatternReplacementObject> list = getTableData();
							// The cell index is the row's position in the shared list, which the
							// table displays directly.
							PatternReplacementObject  patternReplacementObject = list.get(getIndex()); 
							patternReplacementObject.setProgressIndicator(progress);
							setText(null);
						}
					}
				};
				return cell;
			}
		};

		progressCol.setCellFactory(cellFactory);

		table.getColumns().addAll(progressCol);

	}

	private void createMenu(Stage primaryStage, BorderPane root) {
		MenuBar menuBar = new MenuBar();

		// Keeps the menu bar as wide as the window.
		menuBar.prefWidthProperty().bind(primaryStage.widthProperty());
		root.setTop(menuBar);

		Menu fileMenu = new Menu("File");
		MenuItem newMenuItem = new MenuItem("New");
		MenuItem saveMenuItem = new MenuItem("Save");
		MenuItem exitMenuItem = new MenuItem("Exit");
		// New clears the shared rows, emptying the table and the choice box at once.
		newMenuItem.setOnAction(actionEvent -> getTableData().clear());
		exitMenuItem.setOnAction(actionEvent -> Platform.exit());
		saveMenuItem.setOnAction(actionEvent -> {

			DirectoryChooser chooser = new DirectoryChooser();
			chooser.setTitle("Select output directory");
			File selectedDirectory = chooser.showDialog(primaryStage);
			// A cancelled dialog returns null, and then nothing is written.
			if(selectedDirectory!=null)
			{
				exportToDir(selectedDirectory);
			}
		});

		fileMenu.getItems().addAll(newMenuItem, saveMenuItem, new SeparatorMenuItem(), exitMenuItem);

		menuBar.getMenus().addAll(fileMenu);

	}

	void exportToDir(File selectedDirectory) {
		// Writes into the chosen directory, e.g. a folder "out" gives "out" + separator +
		// "regexWorkBook.regx"; an existing file of that name is overwritten.
		String fileName = selectedDirectory.getPath()+File.separator+EXPORT_FILE_NAME;
		FileOutputStream fout;

		try {
			fout = new FileOutputStream(fileName);

			ObjectOutputStream oos = new ObjectOutputStream(fout);   
			// Writes a plain ArrayList copy of the rows, the list type that importFile's filter
			// accepts and casts back.
			oos.writeObject(new ArrayList<PatternReplacementObject>(getTableData()));
			oos.close();
			showAlert("Export", "Success", "Data export done to "+fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds a non-closable tab holding a grid split into two equal-width columns, and returns the
	 * grid for the caller to fill.
	 */
	public GridPane addNewTab(String title){
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.TOP_LEFT);
		grid.setHgap(12);
		grid.setVgap(12);
		grid.setPadding(new Insets(25, 25, 25, 25));
		grid.setMaxSize(-1d, -1d);
		ColumnConstraints column1 = new ColumnConstraints();
		column1.setPercentWidth(50);
		ColumnConstraints column2 = new ColumnConstraints();
		column2.setPercentWidth(50);

		grid.getColumnConstraints().addAll(column1, column2);

		Tab tab = new Tab();
		tab.setClosable(false);
		tab.setText(title);
		tab.setContent(grid);
		tabPane.getTabs().add(tab);
		// The key is the tab count before insertion, e.g. with two tabs already added the third is
		// stored under 2.
		int tabsCount = map.size();
		map.put(tabsCount, tab);
		return grid;
	}

	/**
	 * The index must be a key given out by addNewTab; for an unknown index map.get returns null
	 * and the call throws.
	 */
	public GridPane getPaneByIndex(Integer index)
	{	
		return (GridPane) map.get(index).getContent();
	}

	public void importFile(File file) {
		FileInputStream fin;
		try {
			fin = new FileInputStream(file);
			
			ObjectInputStream ois = new ObjectInputStream(fin);
			// The filter accepts only ArrayList, Object, String and PatternReplacementObject and
			// rejects every other class in the stream.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.ArrayList;java.lang.Object;java.lang.String;com.bratezo.input.PatternReplacementObject;!*"));
			List<PatternReplacementObject> objects = (List<PatternReplacementObject>) ois.readObject();
			if(objects!=null)
			{
				for (PatternReplacementObject patternReplacementObject : objects) {
					System.out.println("Pattern Script "+  patternReplacementObject.getScript());
				}
			}
			// Loaded rows are appended to those already in the table, not swapped in.
			setPatternReplacementObjects(objects);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index is a position in the shared list; an out-of-range value throws
	 * IndexOutOfBoundsException.
	 */
	public void deleteRegex(int selected) {
		getTableData().remove(selected);
	}
}
