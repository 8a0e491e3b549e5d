/*
 * Tests the two ways Boxer starts: with no arguments it opens a JavaFX window, and with project
 * names it builds those projects from the command line in a JVM of its own. Each test registers
 * the fixture workspace first. The child JVM gets the same user.home and class path as this JVM,
 * so it reads the same workspace settings. The last test calls Util.findProjects directly to check
 * how a name is matched to projects.
 */
package com.solvora.boxer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JavaFX start and the command-line build.
 */
class StartTest {
	@TempDir
	Path tmp;
	Fixture fixture;

	@BeforeEach
	void setUp() throws Exception {
		fixture = new Fixture(tmp);
		fixture.register();
	}

	/** Starts Boxer in a JVM of its own, with this test's settings. */
	private static Process boxer(final String... names) throws Exception {
		final List<String> command = new java.util.ArrayList<>(Arrays.asList(Fixture.jdkTool("java"),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				Boxer.class.getName()));
		command.addAll(Arrays.asList(names));
		// Output is not redirected, so callers read stdout or stderr fully before waitFor, and the
		// child never blocks on a full pipe.
		return new ProcessBuilder(command).start();
	}

	@Test
	void noArgumentOpensJavaFxWindowPointingToSwing() throws Exception {
		// main runs on a daemon thread because it stays inside the JavaFX application; as a daemon
		// thread it cannot keep the JVM alive.
		final Thread fx = new Thread(() -> Boxer.main(new String[0]));
		fx.setDaemon(true);
		fx.start();
		final AtomicReference<String> text = new AtomicReference<>();
		// Polls until some JavaFX label has text. Platform.runLater throws IllegalStateException
		// until the toolkit has started, and that counts as not ready yet. The label read is
		// asynchronous, so its text may only show on a later poll.
		Gui.await("the JavaFX window", () -> {
			try {
				Platform.runLater(() -> {
					for (final Window w : Window.getWindows()) {
						for (final Node n : w.getScene().getRoot().lookupAll(".label")) {
							// With several labels, the last one looked up wins.
							text.set(((Label) n).getText());
						}
					}
				});
			} catch (final IllegalStateException notYetStarted) {
				// the toolkit is still starting
			}
			return text.get() != null;
		});
		assertTrue(text.get().contains("Try -7 flag to force Swing"), text.get());
		// Ends JavaFX so that main can return; the join then waits at most 10 seconds.
		Platform.exit();
		fx.join(10000);
	}

	@Test
	void commandLineBuildsNamedProjectIntoRunnableJar() throws Exception {
		final Project app = fixture.project("App");
		app.setEntryPointName("com.example.Main");
		// With MERGE handling for App's first referenced project, the built JAR is expected to
		// print Other's greeting when run below.
		app.getProjects().get(0).setHandling(ArchiveHandlingOption.MERGE);
		app.save();
		final Process p = boxer("App");
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The process must exit with 0; on failure its output is shown.
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains(">>> Project App references external library x.jar"), out);
		final File jar = fixture.file("App/App.jar");
		assertEquals("Hello from Other\n", Fixture.run(Fixture.jdkTool("java"), "-jar", jar.toString()));
	}

	@Test
	void commandLineStopsWhenNoProjectMatches() throws Exception {
		final Process p = boxer("Nope");
		final String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertNotEquals(0, p.waitFor());
		assertTrue(err.contains("No project matched 'Nope'"), err);
		// A name that matches nothing must leave no JAR behind.
		assertTrue(!fixture.file("App/App.jar").exists());
	}

	@Test
	void projectNamesMatchExactlyOrByAUniquePart() throws Exception {
		// A second folder, AppTool, is added. "App" still picks App by its exact name, while
		// "tool" picks AppTool by a part of its name regardless of case.
		fixture.write("AppTool/.classpath", "<classpath><classpathentry kind=\"output\" path=\"bin\"/></classpath>");
		assertEquals("App", Util.findProjects(Collections.singletonList("App")).get(0).name());
		assertEquals("AppTool", Util.findProjects(Collections.singletonList("tool")).get(0).name());
		// "p" matches more than one project and "none" matches no project. Both problems are
		// reported in one exception, whose message lists the matching folders.
		final IllegalArgumentException several = org.junit.jupiter.api.Assertions.assertThrows(
				IllegalArgumentException.class, () -> Util.findProjects(Arrays.asList("p", "none")));
		assertTrue(several.getMessage().contains("More than one project matched 'p'"), several.getMessage());
		assertTrue(several.getMessage().contains(fixture.file("AppTool").toString()), several.getMessage());
		assertTrue(several.getMessage().contains("No project matched 'none'"), several.getMessage());
	}
}
