/*
 * Reads the command line and then either builds projects without a window or opens one of two user
 * interfaces. Any argument other than "-7" is a project name. When at least one name is given,
 * build() runs and its result becomes the process exit code, so no window opens. build() attaches
 * a console handler to the logger, checks the jar signer once, and then packages each project in
 * turn. It carries on past failures and removes the handler at the end.
 */
package com.solvora.boxer2;

import com.solvora.Filename;
import com.solvora.boxer2.javafx8.Launch;
import com.solvora.boxer2.swing7.ProjectSelect;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.SwingUtilities;

/**
 * Starts Boxer: "-7" opens the Swing window, no argument the JavaFX window, and project names
 * build those projects on the command line.
 */
public class Boxer {
	public static void main(final String[] args) {
		// "-7" may appear anywhere and more than once; every other argument is kept, in order, as
		// a project name.
		final List<String> names = new ArrayList<>();
		boolean swing = false;
		for (final String arg : args) {
			if ("-7".equals(arg)) {
				swing = true;
			} else {
				names.add(arg);
			}
		}
		if (!names.isEmpty()) {
			// System.exit does not return, so the window code below runs only when no names were
			// given.
			System.exit(build(names));
		}
		Builder.verifyJarSignerBinaryIsAvailable();
		if (swing) {
			// The Swing frame is built on the event dispatch thread.
			SwingUtilities.invokeLater(() -> new ProjectSelect().setVisible(true));
		} else {
			Launch.go(null);
		}
	}

	/**
	 * Builds the named projects with the steps of the Package button, logging to the console.
	 *
	 * @return the exit code: 0 when every project was processed
	 */
	static int build(final List<String> names) {
		final List<Project> projects;
		try {
			projects = Util.findProjects(names);
		} catch (final IllegalArgumentException x) {
			System.err.print(x.getMessage());
			// Names that cannot be resolved end the run with exit code 2 before any project is
			// touched; the message is printed without an added newline.
			return 2;
		}
		final Logger logger = Util.logger();
		final Handler console = new StreamHandler(System.out, new Util.PlainLog()) {
			@Override
			public synchronized void publish(final LogRecord record) {
				super.publish(record);
				// StreamHandler buffers its output, so flushing after each record makes lines
				// appear while a long build is still running.
				flush();
			}
		};
		// Lets CONFIG, INFO, WARNING and SEVERE records through and drops FINE and lower levels.
		console.setLevel(Level.CONFIG);
		logger.addHandler(console);
		try {
			// A missing or failing signer only logs a warning; the builds still run.
			Builder.checkJarsigner(Util.getSettings().get("jarsigner-binary", "jarsigner"));
		} catch (final IOException x) {
			logger.log(Level.WARNING, "JarSigner is not available: " + x.getMessage());
		}
		int exitCode = 0;
		try {
			for (final Project project : projects) {
				// Time spent waiting on the user is counted per project, so the counter is cleared
				// before each one.
				SigningProperties.resetInteractiveTime();
				final long startTime = System.currentTimeMillis();
				project.save();
				// Subprojects are saved like the others but then skipped, and skipping them does
				// not change the exit code.
				if (project.isSubproject()) {
					logger.log(Level.WARNING, "Skipping " + project + " (Marked as a subproject, not buildable by itself)");
					continue;
				}
				final long buildNumber = project.bumpBuildNumber();
				logger.log(Level.INFO, "Processing " + project + " (Build " + buildNumber + ")");
				final File archive = Util.resolveFilename(project, project.getOutputJarFile());
				final File distro = Util.resolveFilename(project, project.getDistributionFile());
				final File workingPath = Filename.resolveTilde(project.getWorkingDirectory());
				try {
					// Handed to assemble and then to writeDistro, so both steps share one list of
					// external libraries.
					final List<Project.Library> externalLibs = new ArrayList<>();
					final Manifest manifest = Builder.assemble(project, workingPath, externalLibs);
					Builder.writeJAR(project, archive, manifest);
					Builder.signJAR(project, archive, null);
					archive.setExecutable(true);
					Builder.writeJNLP(project, archive);
					if (project.createDistributionFile()) {
						Builder.writeDistro(distro, archive,
								Util.resolveFilename(project, project.getDistributionSubdir()).toString(), externalLibs,
								project.getAdditions());
					}
					// The distribution file is passed only when one is made in this run; otherwise
					// the argument is null.
					Builder.writeDigestFiles(project, archive, (project.createDistributionFile() ? distro : null));
					project.save();
				} catch (final NoSuchAlgorithmException | IOException x) {
					logger.log(Level.SEVERE, "Cannot build " + project, x);
					// A failed project marks the run as failed, but the loop moves on to the next
					// project and logs no completion time for this one.
					exitCode = 1;
					continue;
				}
				// For example, 5000 ms elapsed with 1200 ms of interactive time gives 3800 ms,
				// logged as "3.800 seconds"; %1.3f means a width of 1 with three decimals.
				final long totalTime = System.currentTimeMillis() - startTime - SigningProperties.getInteractiveTime();
				logger.log(Level.INFO, String.format("Completed project %s in %1.3f seconds", project, totalTime / 1000.0));
			}
		} finally {
			// Removing the handler in finally keeps later records on this logger off standard
			// output, even when a build throws an unchecked exception.
			logger.removeHandler(console);
		}
		return exitCode;
	}
}
