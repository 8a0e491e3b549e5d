/*
 * Opens the JavaFX window when given no projects; given any, it only logs a SEVERE message.
 */
package com.solvora.boxer2.javafx8;

import com.solvora.boxer2.Project;
import com.solvora.boxer2.Util;

import java.util.List;
import java.util.logging.Level;

public class Launch {
	public static void main(final String[] args) {
		go(null);
	}
    
    public static void go(List<Project> projects) {
		// A null list is treated like an empty one, so main's go(null) always opens the window.
		if (projects == null || projects.isEmpty()) {
	        String args[] = new String[0];
			new GUI().go(args);
		} else {
			String args[] = new String[projects.size()];
			for (int i = 0; i < projects.size(); i++) {
				args[i] = projects.get(i).root().toString();
			}
			Util.logger().log(Level.SEVERE, "Cannot yet launch Builder with a GUI");
		}
    }
}
