package application;

import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

// Stand-in for a code editor: a plain text area that shows and edits the JavaScript of a regex row
public class CodeEditor extends StackPane {

	private final TextArea textArea = new TextArea();

	public CodeEditor(String code) {
		textArea.setPrefRowCount(20);
		textArea.setStyle("-fx-font-family: monospace;");
		setCode(code);
		getChildren().add(textArea);
	}

	public void setCode(String code) {
		textArea.setText(code);
	}

	// The code as it is edited now
	public String getCodeAndSnapshot() {
		return textArea.getText();
	}
}
