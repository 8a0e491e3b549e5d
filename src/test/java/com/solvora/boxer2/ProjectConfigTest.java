/*
 * Tests the project window and its panels by driving real Swing components through Gui. Edits are
 * made on the event thread, and focus-lost or action events are fired by hand so the panels take
 * the values. Results are checked in the saved configuration, built JARs and files written beside
 * them. setUp loads App from a fresh fixture, and tearDown disposes all windows so a later find
 * cannot match a component left by an earlier test.
 */
package com.solvora.boxer2;

import static com.solvora.boxer2.Gui.button;
import static com.solvora.boxer2.Gui.find;
import static com.solvora.boxer2.Gui.later;
import static com.solvora.boxer2.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.boxer2.swing7.ConfigJNLP;
import com.solvora.boxer2.swing7.ConfigMain;
import com.solvora.boxer2.swing7.ProjectConfig;
import com.solvora.swing.FilePicker;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project window and its tabs.
 */
class ProjectConfigTest {
	@TempDir
	Path tmp;
	Fixture fixture;
	Project app;

	@BeforeEach
	void setUp() throws Exception {
		fixture = new Fixture(tmp);
		app = fixture.project("App");
	}

	@AfterEach
	void tearDown() throws Exception {
		Gui.disposeAll();
	}

	/**
	 * Packing and showing the frame makes the panel's components showing, the only state
	 * Gui.search accepts.
	 */
	private static void show(final JComponent panel) throws Exception {
		onEdt(() -> {
			final JFrame frame = new JFrame();
			frame.setContentPane(panel);
			frame.pack();
			frame.setVisible(true);
			return null;
		});
	}

	private ConfigMain showMain() throws Exception {
		// ConfigMain is given a JNLP panel for the same project and, like all Swing construction
		// here, is built on the event thread.
		final ConfigMain main = onEdt(() -> new ConfigMain(app, new ConfigJNLP(app)));
		show(main);
		return main;
	}

	/** The field a label of the window names. */
	private static Component field(final String label) throws Exception {
		// Uses the label's setLabelFor link. The component may be a FilePicker or a combo box,
		// which the caller casts.
		return find(JLabel.class, l -> label.equals(l.getText())).getLabelFor();
	}

	/** Types into a field and leaves it. */
	private static void enter(final JTextField field, final String text) throws Exception {
		// The panels take a value when focus is lost, so each focus listener gets a synthetic
		// FOCUS_LOST event instead of relying on real focus, which a test window may never
		// receive.
		onEdt(() -> {
			field.setText(text);
			for (final FocusListener l : field.getFocusListeners()) {
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
			return null;
		});
	}

	private static JTextField editor(final Component combo) {
		// Text for an editable combo box goes into its editor's text field.
		return (JTextField) ((JComboBox<?>) combo).getEditor().getEditorComponent();
	}

	@Test
	void projectWindowShowsTabsAndKeepsChangesButNotABadRegex() throws Exception {
		app.setDescription("Demo");
		app.getLibraries().get(0).setHandling(LibraryHandlingOption.MERGE);
		// Saved first so the window opens with a description to find and a merged library whose
		// combo box can be found by its selection.
		app.save();
		onEdt(() -> {
			final ProjectConfig window = new ProjectConfig(app);
			window.setVisible(true);
			return window;
		});
		final JTabbedPane tabs = find(JTabbedPane.class, t -> true);
		final List<String> titles = onEdt(() -> {
			final List<String> t = new ArrayList<>();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				t.add(tabs.getTitleAt(i));
			}
			return t;
		});
		// Index 3 is Libraries and index 1 is Binaries in the steps below.
		assertEquals(Arrays.asList("Main", "Binaries", "Classpath", "Libraries", "Projects", "Sources", "Additions", "JNLP"), titles);

		enter(((FilePicker) field("Working directory:")).getJTextField(), tmp.resolve("work").toString());
		// The description field is found by its current text, and postActionEvent stands in for
		// pressing Enter.
		final JTextField description = find(JTextField.class, t -> "Demo".equals(t.getText()));
		onEdt(() -> {
			description.setText("Packaged app");
			description.postActionEvent();
			tabs.setSelectedIndex(3);
			return null;
		});
		// Only the merged library's combo box has MERGE selected, which singles it out.
		final JComboBox<?> handling = find(JComboBox.class, c -> c.getSelectedItem() == LibraryHandlingOption.MERGE);
		onEdt(() -> {
			handling.setSelectedItem(LibraryHandlingOption.IGNORE);
			tabs.setSelectedIndex(1);
			return null;
		});
		final AbstractButton add = button("Add exclusion");
		onEdt(() -> {
			add.doClick();
			return null;
		});
		// The new exclusion's field is the empty one with the regular expression tooltip.
		final JTextField regex = find(JTextField.class, t -> t.getText().isEmpty() && t.getToolTipText() != null
				&& t.getToolTipText().contains("Regular expression"));
		final Color normal = regex.getBackground();
		onEdt(() -> {
			// An unbalanced bracket does not compile, so the field turns yellow and the saved file
			// below must not hold the text.
			regex.setText("[Tool");
			regex.postActionEvent();
			return null;
		});
		assertEquals(Color.yellow, regex.getBackground());
		final AbstractButton close = button("Close");
		onEdt(() -> {
			close.doClick();
			return null;
		});

		final String conf = fixture.conf("App");
		assertTrue(conf.contains("description=Packaged app"), conf);
		// Library handling is stored under a key built from the library's path.
		assertTrue(conf.contains("library-handling-lib/x.jar=IGNORE"), conf);
		assertTrue(conf.contains("outpath=" + tmp.resolve("work")), conf);
		assertFalse(conf.contains("[Tool"), conf);

		app.reset();
		final ProjectConfig window = onEdt(() -> {
			final ProjectConfig w = new ProjectConfig(app);
			w.setVisible(true);
			return w;
		});
		// Tabs are matched by their window, so ones left from the first window cannot match.
		final JTabbedPane tabsAgain = find(JTabbedPane.class, t -> SwingUtilities.getWindowAncestor(t) == window);
		onEdt(() -> {
			tabsAgain.setSelectedIndex(1);
			return null;
		});
		final JTextField again = find(JTextField.class, t -> t.getToolTipText() != null
				&& t.getToolTipText().contains("Regular expression"));
		onEdt(() -> {
			again.setText("Tool");
			again.postActionEvent();
			return null;
		});
		// A valid pattern brings back the field's normal colour and is saved as a binaries
		// exclusion.
		assertEquals(normal, again.getBackground());
		app.save();
		assertTrue(fixture.conf("App").contains("binaries-exclusion=Tool"));
	}

	@Test
	void mainTabOffersEntryPointsAndTheChoiceBecomesMainClass() throws Exception {
		showMain();
		@SuppressWarnings("unchecked")
		final JComboBox<String> mainClass = (JComboBox<String>) field("Entry point:");
		final List<String> offered = onEdt(() -> {
			final List<String> items = new ArrayList<>();
			for (int i = 0; i < mainClass.getItemCount(); i++) {
				items.add(mainClass.getItemAt(i));
			}
			return items;
		});
		// Only App's own classes are offered, and the referenced project's Helper is not.
		assertTrue(offered.containsAll(Arrays.asList("com.example.Main", "com.example.Tool")), offered.toString());
		assertFalse(offered.contains("org.other.Helper"));
		onEdt(() -> {
			mainClass.setSelectedItem("com.example.Tool");
			return null;
		});
		final File jar = tmp.resolve("app.jar").toFile();
		// The selection reaches the project object directly, so the JAR built without a save
		// already names Tool.
		Builder.writeJAR(app, jar, Builder.assemble(app, tmp.resolve("work").toFile(), new ArrayList<>()));
		assertEquals("com.example.Tool", Fixture.manifest(jar).getMainAttributes().getValue("Main-Class"));
	}

	@Test
	void versionIsPreviewedAndResolvesInNames() throws Exception {
		showMain();
		enter(((FilePicker) field("From source file:")).getJTextField(), "com/example/Main.java");
		// The fixture's Main.java declares VERSION = "1.4.2", so the groups are 1, 4 and 2, and
		// the tag $(1).$(2) gives 1.4, which the preview label shows after an arrow.
		enter(editor(field("Extract by Regex:")), "VERSION = \"(\\d+)\\.(\\d+)\\.(\\d+)\"");
		enter(editor(field("Assemble tag:")), "$(1).$(2)");
		final JLabel preview = find(JLabel.class, l -> l.getText().startsWith(" \u21d2"));
		assertEquals(" \u21d2 1.4", onEdt(preview::getText));

		fixture.register();
		// In names and manifest additions ${VERSION} must resolve to 1.4 and ${BUILD} to 1 on this
		// build. ${OS} and ${USER} resolve to the os.name and user.name system properties.
		app.setOutputJarName(tmp.resolve("App-${VERSION}.jar").toString());
		app.setManifestAdditions(Arrays.asList("Implementation-Version: ${VERSION} build ${BUILD}"));
		app.setCreateDistributionFile(true);
		app.setDistributionName(tmp.resolve("App-${VERSION}-${OS}.zip").toString());
		app.setDistributionSubdir("app-${VERSION}-${USER}");
		app.save();
		// A return of zero means the build succeeded.
		assertEquals(0, Boxer.build(Arrays.asList("App")));

		final File jar = tmp.resolve("App-1.4.jar").toFile();
		assertEquals("1.4 build 1", Fixture.manifest(jar).getMainAttributes().getValue("Implementation-Version"));
		final File zip = tmp.resolve("App-1.4-" + System.getProperty("os.name") + ".zip").toFile();
		assertTrue(Fixture.entries(zip).contains("app-1.4-" + System.getProperty("user.name") + "/App-1.4.jar"));
		// ${NOW} must resolve to text with no placeholder left.
		final String now = Util.resolve(app, "${NOW}");
		assertFalse(now.contains("${"), now);
	}

	@Test
	void pickedJarsignerIsKeptAndRun() throws Exception {
		final Field binary = Builder.class.getDeclaredField("jarSignerBinary");
		binary.setAccessible(true);
		// Clearing the static jarsigner path through reflection makes the window show its "No
		// JarSigner" link.
		binary.set(null, null);
		final File script = tmp.resolve("my-jarsigner").toFile();
		Files.writeString(script.toPath(), "#!/bin/sh\n"
				+ "if [ $# -eq 0 ]; then echo 'Usage: jarsigner -keystore -storepass -keypass'; exit 0; fi\n"
				+ "echo \"$@\" > \"$0.args\"\n");
		script.setExecutable(true);
		showMain();

		final JLabel link = find(JLabel.class, l -> l.getText().contains("No JarSigner"));
		// The click opens a modal file chooser, so it is posted with invokeLater, because onEdt
		// would block until the chooser closed.
		later(() -> {
			for (final MouseListener l : link.getMouseListeners()) {
				l.mouseClicked(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		});
		final JFileChooser chooser = find(JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(script);
			chooser.approveSelection();
			return null;
		});
		Gui.await("the link to hide", () -> !link.isVisible());
		// The picked path is kept in the settings under jarsigner-binary.
		assertEquals(script.toString(), Util.getSettings().get("jarsigner-binary", (String) null));

		final File properties = fixture.write("../signing.properties", "keystore-file=ks\nkeystore-pass=a\nkey-alias=me\nkey-pass=b\n");
		app.setSignJAR(true);
		app.setSigningPropertiesFile(properties.toString());
		final File jar = tmp.resolve("app.jar").toFile();
		Builder.signJAR(app, jar, null);
		// The recorded arguments must be -keystore, the keystore file, the JAR and the alias.
		assertEquals("-keystore ks " + jar + " me", Files.readString(Path.of(script + ".args")).trim());
	}

	@Test
	void jnlpTabTextIsWrittenBesideTheJar() throws Exception {
		final ConfigJNLP panel = onEdt(() -> new ConfigJNLP(app));
		show(panel);
		// The text declares ISO-8859-1 and holds an accented e, so the file written must use the
		// declared encoding.
		final String jnlp = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<jnlp><information><title>Caf\u00e9</title></information></jnlp>";
		// The JNLP text is the only editable text area in the panel.
		final JTextArea text = find(JTextArea.class, JTextArea::isEditable);
		onEdt(() -> {
			text.setText(jnlp);
			for (final FocusListener l : text.getFocusListeners()) {
				l.focusLost(new FocusEvent(text, FocusEvent.FOCUS_LOST));
			}
			return null;
		});
		app.setBuildJNLP(true);
		// The JNLP file is named after the JAR, so App.jar gives App.jnlp in the project root.
		Builder.writeJNLP(app, new File(app.root(), "App.jar"));
		assertEquals(jnlp, new String(Files.readAllBytes(fixture.file("App/App.jnlp").toPath()), StandardCharsets.ISO_8859_1));
	}
}
