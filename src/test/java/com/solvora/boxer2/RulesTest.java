/*
 * Unit tests for the rules beneath packaging, each with its own inputs in a fresh temporary
 * directory. They cover how the content manifest classifies a name by path and content, how
 * exclusion patterns match, and how version text is built from regex groups of a source file. They
 * also check that Config and Settings persist values, that project additions and exclusions
 * survive saving, and which classes count as entry points.
 */
package com.solvora.boxer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Config;
import com.solvora.Settings;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that packaging rests on: content identity, exclusions, version extraction, the settings files
 * and entry point discovery.
 */
class RulesTest {
	@TempDir
	Path tmp;

	private File file(final String name, final String text) throws Exception {
		final File f = tmp.resolve(name).toFile();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	void manifestTellsUniqueDuplicateCloneAndConflict() throws Exception {
		final File a = file("a.txt", "alpha");
		final File sameAsA = file("copy.txt", "alpha");
		final File b = file("b.txt", "beta");
		final Manifest manifest = new Manifest();
		// A leading slash or backslash separators name the same entry. The same name with the same
		// bytes is DUPLICATE, the same bytes under a new name is CLONE, and other bytes under a
		// held name is CONFLICT.
		assertEquals(Manifest.AddResult.UNIQUE, manifest.add("x/a.txt", a));
		assertEquals(Manifest.AddResult.DUPLICATE, manifest.add("/x/a.txt", sameAsA));
		assertEquals(Manifest.AddResult.CLONE, manifest.add("y/a.txt", sameAsA));
		assertEquals(Manifest.AddResult.CONFLICT, manifest.add("x\\a.txt", b));
		// Only UNIQUE and CLONE entries count here: x/a.txt and y/a.txt.
		assertEquals(2, manifest.fileCount());
		assertEquals(a, manifest.getFile("x/a.txt"));
		final List<String> names = new ArrayList<>();
		manifest.add("Z.class", b);
		assertEquals(Manifest.AddResult.CONFLICT, manifest.add("Z.class", a), "a name held by other content");
		assertEquals(b, manifest.getFile("Z.class"));
		assertEquals(Manifest.AddResult.DUPLICATE, manifest.add("y/a.txt", a), "a name held by this content");
		assertEquals(3, manifest.fileCount());
		manifest.forEach(names::add);
		assertEquals(Arrays.asList("Z.class", "x/a.txt", "y/a.txt"), names);

		final Manifest ordered = new Manifest();
		for (final String name : new String[] { "a.png", "b.zip", "h.class" }) {
			ordered.add(name, a);
		}
		names.clear();
		ordered.forEach(names::add);
		// h.class is listed before a.png and b.zip although it was added last, so the order
		// follows a list of extensions rather than insertion.
		assertEquals(Arrays.asList("h.class", "a.png", "b.zip"), names, "listed extensions first, in their order");
	}

	@Test
	void exclusionFindsItsPatternAndAnEmptyOneExcludesNothing() {
		// A match must find a slash before the name, so TestA.class at the root is not excluded.
		final Exclusion tests = new Exclusion(Pattern.compile("/Test.*\\.class$"));
		assertTrue(tests.isExcluded("com/x/TestA.class"));
		assertFalse(tests.isExcluded("com/x/TestA.java"));
		assertFalse(tests.isExcluded("TestA.class"));
		// Neither a missing pattern nor an empty one excludes anything, not even the empty name.
		assertFalse(new Exclusion().isExcluded("anything"));
		assertFalse(new Exclusion(Pattern.compile("")).isExcluded(""));
	}

	@Test
	void versionIsAssembledFromGroups() throws Exception {
		final File source = file("V.java", "int MAJOR = 2;\nint MINOR = 7;\nint MINOR = 8;\n");
		// With DOTALL the greedy .* lets the last MINOR win, so the groups are 2 and 8, and
		// v$(1).$(2) gives v2.8.
		final Pattern p = Pattern.compile(".*MAJOR = (\\d+).*MINOR = (\\d+).*", Pattern.DOTALL);
		assertEquals("v2.8", Util.getVersion(source, p, "v$(1).$(2)"));
		// The template text is $(1)$x\\\$(1)$(9)$(a). $(1) becomes 2 and $x stays. A doubled
		// backslash gives one backslash, and a backslash before $ keeps $(1) literal. $(9), beyond
		// the group count, and $(a) stay as written.
		assertEquals("2$x\\$(1)$(9)$(a)", Util.getVersion(source, p, "$(1)$x\\\\\\$(1)$(9)$(a)"));
		// The unclosed $(2 at the end is dropped, leaving "2.".
		assertEquals("2.", Util.getVersion(source, p, "$(1).$(2"));
		// A file that cannot be read gives null.
		assertNull(Util.getVersion(new File(tmp.toFile(), "missing"), p, "$(1)"));
	}

	@Test
	void versionSourceIsFoundInTheWorkspaceOrTheSourceRoots() throws Exception {
		final Project app = new Fixture(tmp).project("App");
		final String regex = "VERSION = \"(.*?)\"";
		// A path with a leading slash is read as /project/path in the workspace. One without a
		// slash is looked up in the project's source roots, and null means neither found it.
		assertEquals("1.4.2", Util.getVersion(app, "/App/src/com/example/Main.java", regex, "$(1)"));
		assertEquals("1.4.2", Util.getVersion(app, "com/example/Main.java", regex, "$(1)"));
		assertNull(Util.getVersion(app, "com/example/Nope.java", regex, "$(1)"));
	}

	@Test
	void configListsRoundTripAndNullRemoves() throws Exception {
		final File f = tmp.resolve("conf").toFile();
		final Config config = new Config(f, "comment");
		// The values hold commas, semicolons, DEL characters, backslashes, an empty string and a
		// trailing backslash, all of which must survive the list encoding.
		final List<String> odd = Arrays.asList("a,b", "c;d", "\u007fJAR\u007f/x\u007fy", "back\\slash", "", "end\\");
		config.put("list", odd);
		// A list stored with ";" as separator must be read back with the same separator.
		config.put("digests", Arrays.asList("SHA-256", "MD5"), ";");
		config.put("n", 41L);
		config.put("flag", true);
		config.put("gone", "soon");
		// Putting null removes the key.
		config.put("gone", (String) null);
		config.save();
		// Changed after saving, then reset brings back the saved 41 in this instance as well.
		config.put("n", 99L);
		config.reset();

		final Config read = new Config(f, "comment");
		assertEquals(odd, read.get("list", (List<String>) null));
		assertEquals(Arrays.asList("SHA-256", "MD5"), read.get("digests", null, ";"));
		assertEquals(41L, read.get("n", 0L));
		assertEquals(41L, config.get("n", 0L));
		assertTrue(read.get("flag", false));
		assertNull(read.get("gone", (String) null));
		// The comment is written at the top of the file after a #.
		assertTrue(Files.readString(f.toPath()).startsWith("#comment"));
		assertEquals(Collections.emptyList(), read.get("none", Collections.emptyList()));
		// A file in a folder that does not exist reads as empty.
		assertNull(new Config(new File(tmp.toFile(), "no/such/.boxer2-conf"), "x").get("k", (String) null));
	}

	@Test
	void settingsAreStoredAtOnce() {
		final Settings settings = Util.getSettings();
		settings.put("test-bounds", new Rectangle(1, 2, 300, 400));
		// Each put must be visible at once through Settings.getInstance(Util.class), with no save
		// call.
		settings.put("test-list", Arrays.asList("a", "b"), null);
		settings.put("test-count", "7");
		final Settings stored = Settings.getInstance(Util.class);
		assertEquals(new Rectangle(1, 2, 300, 400), stored.get("test-bounds", (Rectangle) null));
		assertEquals(Arrays.asList("a", "b"), stored.get("test-list", null, null));
		// Stored as text, "7" is read back as the int 7 because the default is an int.
		assertEquals(7, stored.get("test-count", 1));
		settings.put("test-bounds", (Rectangle) null);
		assertNull(Settings.getInstance(Util.class).get("test-bounds", (Rectangle) null));
	}

	@Test
	void projectAdditionsAndExclusionsSurviveSaving() throws Exception {
		final Fixture fixture = new Fixture(tmp);
		final Project app = fixture.project("App");
		// The comma, semicolon and space check the encoding of additions.
		app.setAdditions(Collections.singletonList(new Project.Addition(new File("/a,b;c"), "doc/x y", Project.Addition.Where.ARCHIVE)));
		app.getClasspath().get(0).setExclusions(Arrays.asList(new Exclusion(Pattern.compile("a,b")), new Exclusion(Pattern.compile("\\.bak$"))));
		app.save();
		final Project read = fixture.project("App");
		final Project.Addition addition = read.getAdditions().get(0);
		assertEquals(new File("/a,b;c"), addition.getActualFile());
		assertEquals("doc/x y", addition.storeAs());
		assertEquals(Project.Addition.Where.ARCHIVE, addition.where());
		final List<String> patterns = new ArrayList<>();
		read.getClasspath().get(0).getExclusions().forEach(e -> patterns.add(e.getPattern().pattern()));
		assertEquals(Arrays.asList("a,b", "\\.bak$"), patterns);
	}

	@Test
	void entryPointsSkipClassesThatCannotLoad() throws Exception {
		final Fixture fixture = new Fixture(tmp);
		// A .class file that is not class bytes must be skipped rather than stop the scan.
		fixture.write("App/bin/com/example/Broken.class", "not a class");
		final List<String> names = new ArrayList<>();
		fixture.project("App").getEntryPoints().forEach(c -> names.add(c.getName()));
		Collections.sort(names);
		assertEquals(Arrays.asList("com.example.Main", "com.example.Tool"), names);
		final Project other = fixture.project("Other");
		// Other yields no entry points and no entry point name.
		assertTrue(other.getEntryPoints().isEmpty());
		assertNull(other.getEntryPointName());
	}
}
