/*
 * Starts the JavaFX application: WindowFactory gets the primary stage, then the configuration view
 * is designed onto the main window.
 */
package application;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main  extends Application{

	@Override
	public void start(Stage primaryStage) {
		WindowFactory.setStage(primaryStage);
		MainWindow mainWindow = WindowFactory.getMainWindow();
		ViewDesigner.designConfigView(mainWindow);
	}

	public static void main(String[] args) {
		launch(args);
	}
}
