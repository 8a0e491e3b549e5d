/*
 * Drives the Swing project list window, ProjectSelect, through its workspace selector, project
 * list, context menu, About and Package actions. Each test opens the window on the event dispatch
 * thread and finds components through the Gui helpers. Buttons are pressed either directly on that
 * thread or through later when the click opens a dialog the test must then fill in. Results are
 * checked in the stored Settings, in the fixture's .boxer2-conf files and in what the list's
 * renderer shows. Work that ends asynchronously is polled with await.
 */
package com.solvora.boxer2;

import static com.solvora.boxer2.Gui.await;
import static com.solvora.boxer2.Gui.button;
import static com.solvora.boxer2.Gui.find;
import static com.solvora.boxer2.Gui.later;
import static com.solvora.boxer2.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Settings;
import com.solvora.boxer2.swing7.ProjectSelect;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project list window: workspaces, icons, About and Package.
 */
class WindowsTest {
	@TempDir
	Path tmp;
	Fixture fixture;

	@BeforeEach
	void setUp() throws Exception {
		fixture = new Fixture(tmp);
	}

	@AfterEach
	void tearDown() throws Exception {
		Gui.disposeAll();
	}

	/**
	 * Reads the stored Settings for Util, which hold the workspace keys checked below.
	 */
	private static Settings storedSettings() {
		return Settings.getInstance(Util.class);
	}

	private static ProjectSelect open() throws Exception {
		return onEdt(() -> {
			final ProjectSelect frame = new ProjectSelect();
			frame.setVisible(true);
			return frame;
		});
	}

	@SuppressWarnings("unchecked")
	private static JList<Object> listing() throws Exception {
		// Leaves out lists inside combo box popups, so that only the project list matches.
		return find(JList.class, l -> !(l.getParent() instanceof javax.swing.plaf.basic.ComboPopup));
	}

	/** The rows as the list shows them. */
	private static List<String> rows(final JList<Object> list) throws Exception {
		// Each row's text comes from the list's renderer, so custom workspace names appear as the
		// window shows them.
		return onEdt(() -> {
			final List<String> rows = new ArrayList<>();
			for (int i = 0; i < list.getModel().getSize(); i++) {
				rows.add(cell(list, i).getText());
			}
			return rows;
		});
	}

	private static JLabel cell(final JList<Object> list, final int i) {
		// Asks the renderer for row i, unselected and without focus; the returned JLabel holds the
		// shown text and icon.
		return (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i,
				false, false);
	}

	private static void rightClick(final JList<Object> list, final int row, final String item) throws Exception {
		onEdt(() -> {
			final Rectangle r = list.getCellBounds(row, row);
			// A right-button press five pixels inside the row's cell, flagged as a popup trigger,
			// opens the context menu. The item is then clicked through later because it may open a
			// dialog.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		final AbstractButton menuItem = button(item);
		later(menuItem::doClick);
	}

	private static void choose(final File file) throws Exception {
		// Takes whichever file chooser is showing and approves the given file as if the user had
		// picked it.
		final JFileChooser chooser = find(JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	@Test
	void swingStartOpensProjectListAndChecksJarsigner() throws Exception {
		fixture.register();
		Boxer.main(new String[] { "-7" });
		final JList<Object> list = listing();
		assertTrue(SwingUtilities.getWindowAncestor(list) instanceof ProjectSelect);
		// The first row is the workspace folder name, ws, followed by its projects.
		assertEquals(Arrays.asList("ws", "App", "Other"), rows(list));
		// The jarsigner check ends in the background, so the test waits for the binary to be set.
		await("the jarsigner check", () -> Builder.getJarSignerBinary() != null);
	}

	@Test
	void addRegistersWorkspaceListsProjectsAndKeepsThePick() throws Exception {
		// Starts with no known workspaces and no current one, so the workspace can only come from
		// Add.
		Util.setKnownWorkspaces(Collections.emptyList());
		Util.setCurrentWorkspace(null);
		open();
		final AbstractButton add = button("Add\u2026");
		later(add::doClick);
		choose(fixture.root);
		final JList<Object> list = listing();
		await("projects listed", () -> {
			try {
				return rows(list).equals(Arrays.asList("App", "Other"));
			} catch (final Exception x) {
				return false;
			}
		});
		// Add stores the folder in the workspaces list and stores ws as the current workspace.
		assertEquals(Collections.singletonList(fixture.root.toString()), storedSettings().get("workspaces", null, null));
		assertEquals("ws", storedSettings().get("current-workspace", (String) null));

		final JComboBox<?> selector = find(JComboBox.class, c -> true);
		onEdt(() -> {
			// Choosing index 0 must clear current-workspace, and the reopened window must still
			// list ws with its projects.
			selector.setSelectedIndex(0);
			return null;
		});
		assertNull(storedSettings().get("current-workspace", (String) null));
		Gui.disposeAll();

		open();
		assertEquals(Arrays.asList("ws", "App", "Other"), rows(listing()));
	}

	@Test
	void forgetUnregistersWorkspaceAndDeletesNothing() throws Exception {
		fixture.register();
		open();
		final JComboBox<?> selector = find(JComboBox.class, c -> true);
		final AbstractButton forget = button("Forget");
		onEdt(() -> {
			// Index 1 is the registered workspace; Forget must drop it from the settings and leave
			// its files on disk.
			selector.setSelectedIndex(1);
			forget.doClick();
			return null;
		});
		assertEquals(Collections.emptyList(), storedSettings().get("workspaces", null, null));
		assertTrue(fixture.file("App/.classpath").isFile());
		assertTrue(fixture.file("App/bin/com/example/Main.class").isFile());
	}

	@Test
	void renameWorkspaceIsKeptAndEmptyNameRestoresFolderName() throws Exception {
		fixture.register();
		open();
		final JList<Object> list = listing();
		// Custom names are stored under this key, built from the workspace folder's path.
		final String key = "workspace-name-" + fixture.root;

		rightClick(list, 0, "Rename\u2026");
		Gui.answer("Main WS", "OK");
		await("the new name", () -> "Main WS".equals(storedSettings().get(key, (String) null)));
		assertEquals("Main WS", rows(list).get(0));

		rightClick(list, 0, "Rename\u2026");
		// An empty name removes the key, and the row falls back to the folder name, ws.
		Gui.answer("", "OK");
		await("the folder name", () -> storedSettings().get(key, (String) null) == null);
		assertEquals("ws", rows(list).get(0));
	}

	@Test
	void chooseAndClearProjectIcon() throws Exception {
		fixture.register();
		final File png = tmp.resolve("icon.png").toFile();
		// Writes a small, valid PNG to use as the icon file.
		final BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 3, 0xff0000);
		ImageIO.write(image, "png", png);
		open();
		final JList<Object> list = listing();

		rightClick(list, 1, "Choose icon\u2026");
		choose(png);
		// The chosen icon is stored base64-encoded in App's .boxer2-conf; a read that throws
		// counts as not written yet.
		await("the icon in .boxer2-conf", () -> {
			try {
				return fixture.conf("App").contains("project-icon-base64=");
			} catch (final Exception x) {
				return false;
			}
		});
		assertNotNull(onEdt(() -> cell(list, 1).getIcon()));

		rightClick(list, 1, "Clear icon\u2026");
		await("the icon removed", () -> {
			try {
				return !fixture.conf("App").contains("project-icon-base64");
			} catch (final Exception x) {
				return false;
			}
		});
		assertNull(onEdt(() -> cell(list, 1).getIcon()));

		rightClick(list, 1, "Choose icon\u2026");
		// A text file is not an image, so an error dialog names it and the conf stays without an
		// icon.
		choose(fixture.file("notes.txt"));
		final JOptionPane error = find(JOptionPane.class, p -> true);
		assertTrue(String.valueOf(error.getMessage()).contains("notes.txt"));
		assertFalse(fixture.conf("App").contains("project-icon-base64"));
	}

	@Test
	void aboutShowsJavaInfo() throws Exception {
		fixture.register();
		open();
		final AbstractButton about = button("About");
		later(about::doClick);
		final JEditorPane text = find(JEditorPane.class, t -> true);
		assertTrue(onEdt(text::getText).contains("Boxer"));
		final AbstractButton javaInfo = button("Java Info \u2026");
		onEdt(() -> {
			javaInfo.doClick();
			return null;
		});
		// After Java Info, the pane's text must include the running VM's name.
		assertTrue(onEdt(text::getText).contains(System.getProperty("java.vm.name")));
		onEdt(() -> {
			// Hides the About window directly instead of through a button.
			SwingUtilities.getWindowAncestor(text).setVisible(false);
			return null;
		});
	}

	/** Presses Package for App and returns the Build Results window's log once the build has ended. */
	private JTextArea packageApp(final Project app) throws Exception {
		// Registering, setting the entry point and saving all happen before the window opens, so
		// the list and the build both read them.
		fixture.register();
		app.setEntryPointName("com.example.Main");
		app.save();
		open();
		final JList<Object> list = listing();
		onEdt(() -> {
			// Row 1 is App, because row 0 is the workspace.
			list.setSelectedIndex(1);
			return null;
		});
		final AbstractButton build = button("Package");
		later(build::doClick);
		// Matches only the text area whose window is the dialog titled Build Results.
		final JTextArea log = find(JTextArea.class, t -> "Build Results".equals(((java.awt.Dialog) SwingUtilities.getWindowAncestor(t)).getTitle()));
		// Close is enabled once the build has ended, which is the signal to read the log.
		await("the build to end", button("Close")::isEnabled);
		return log;
	}

	@Test
	void packageButtonBuildsAndShowsBuildResults() throws Exception {
		final JTextArea log = packageApp(fixture.project("App"));
		final AbstractButton close = button("Close");
		final String text = onEdt(log::getText);
		assertTrue(text.contains("Processing App (Build 1)"), text);
		assertTrue(text.contains("Completed project App"), text);
		assertEquals("com.example.Main", Fixture.manifest(fixture.file("App/App.jar")).getMainAttributes().getValue("Main-Class"));
		// The first build is numbered 1, and that number is saved to App's conf.
		assertTrue(fixture.conf("App").contains("last-build-number=1"));
		onEdt(() -> {
			close.doClick();
			return null;
		});
		assertFalse(log.isShowing());
	}

	@Test
	void packageFailureIsReportedAndNotCompleted() throws Exception {
		final Project app = fixture.project("App");
		// An output path inside a folder that does not exist is expected to make the build fail.
		app.setOutputJarName(fixture.file("no/such/folder/App.jar").toString());
		final String text = onEdt(packageApp(app)::getText);
		assertTrue(text.contains("ERROR: Failed project App"), text);
		// A failed build must not also report completion.
		assertFalse(text.contains("Completed project App in"), text);
	}
}
