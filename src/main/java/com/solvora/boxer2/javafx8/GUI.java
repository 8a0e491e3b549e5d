/*
 * Opens a JavaFX window whose padded grid holds a single notice label, sized to fit its content.
 */
package com.solvora.boxer2.javafx8;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class GUI extends Application {
	/**
	 * launch builds its own instance of this class and calls start on the JavaFX thread; it blocks
	 * until the application exits.
	 */
	public void go(String args[]) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		GridPane grid = new GridPane();
		grid.setVgap(8.0);
		grid.setHgap(8.0);
		grid.setPadding(new Insets(15.0, 15.0, 15.0, 15.0));
		int row = 0;

		grid.add(new Label("JavaFX 8 GUI not yet available. Try -7 flag to force Swing."), 0, row++);
		
		Scene scene = new Scene(new Group(grid));
		stage.setTitle("Boxer 2.0");
		stage.setScene(scene);
		stage.sizeToScene();
		stage.show();
	}
}
