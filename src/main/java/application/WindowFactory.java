/*
 * Lazily creates one shared MainWindow on the stage given to setStage. getMainWindow returns null
 * until a stage is set, and later setStage calls don't replace an existing window.
 */
package application;

import javafx.stage.Stage;

public class WindowFactory {
	
	private static MainWindow mainWindow;
	private static Stage stage;
	private WindowFactory() { }
	
	public static MainWindow getMainWindow() {
		if(stage==null) {
			System.out.println("set stage first");
			return null;
		}
		if(mainWindow==null) {
			mainWindow = new MainWindow(stage);
		}
		return mainWindow;
	}

	public static Stage getStage() {
		return stage;
	}

	public static void setStage(Stage stage) {
		WindowFactory.stage = stage;
	}
}
