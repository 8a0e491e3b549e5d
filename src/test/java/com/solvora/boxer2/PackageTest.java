/*
 * Tests what packaging produces from the fixture's App project: the JAR's entries and manifest,
 * how the content manifest merges libraries, Class-Path references, distribution archives in zip
 * and tar forms, tar entry metadata and digest files. setUp gives each test a fresh temporary
 * workspace with entry point com.example.Main and an out folder for the JAR. build assembles into
 * work and writes the JAR. During assembly, libraries that are referenced instead of merged are
 * collected into externalLibs, which the distribution and class path tests then read.
 */
package com.solvora.boxer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.Attributes;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JAR's contents and manifest, the distribution archive and the digest files.
 */
class PackageTest {
	@TempDir
	Path tmp;
	Fixture fixture;
	Project app;
	File jar;
	/**
	 * Builder.assemble adds to this list and nothing clears it between builds, so a test that
	 * builds twice clears it itself.
	 */
	final List<Project.Library> externalLibs = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		fixture = new Fixture(tmp);
		app = fixture.project("App");
		app.setEntryPointName("com.example.Main");
		jar = tmp.resolve("out/App.jar").toFile();
		// Creates out ahead of the JAR and the archives written beside it.
		jar.getParentFile().mkdirs();
	}

	/**
	 * Returns the JAR's entry names as Fixture.entries lists them, and the tests check their
	 * order.
	 */
	private List<String> build() throws Exception {
		Builder.writeJAR(app, jar, Builder.assemble(app, tmp.resolve("work").toFile(), externalLibs));
		return Fixture.entries(jar);
	}

	private Attributes mainAttributes() throws Exception {
		return Fixture.manifest(jar).getMainAttributes();
	}

	@Test
	void jarHoldsMergedContentSourcesAdditionsLessExclusions() throws Exception {
		app.getLibraries().get(0).setHandling(LibraryHandlingOption.MERGE);
		app.getProjects().get(0).setHandling(ArchiveHandlingOption.MERGE);
		app.getSources().get(0).setHandling(FileHandlingOption.INCLUDE);
		app.setSourceRoot("source");
		app.setSplashImageName("img/splash.png");
		// As RulesTest shows, a leading slash only matches below a folder, so
		// com/example/Tool.class is excluded while the Tool.java source is kept.
		app.setBinariesExclusions(Collections.singletonList(new Exclusion(Pattern.compile("/Tool\\.class$"))));
		app.setAdditions(Arrays.asList(
				new Project.Addition(fixture.write("README.txt", "read me"), "doc/README.txt", Project.Addition.Where.JAR),
				new Project.Addition(fixture.write("LICENSE.txt", "licence"), "LICENSE.txt", Project.Addition.Where.ARCHIVE)));
		final List<String> entries = build();

		// The manifest must be the first entry and occur once, although the merged library brings
		// META-INF files of its own.
		assertEquals("META-INF/MANIFEST.MF", entries.get(0));
		assertTrue(entries.containsAll(Arrays.asList("com/example/Main.class", "app.properties", "lib/data.txt",
				"org/other/Helper.class", "source/com/example/Main.java", "source/com/example/Tool.java",
				"doc/README.txt")), entries.toString());
		assertFalse(entries.contains("com/example/Tool.class"), "binary exclusion");
		// Signature files of a merged library are dropped, because they would no longer match the
		// merged JAR's content.
		assertFalse(entries.contains("META-INF/X.SF"), "merged library signature");
		assertFalse(entries.contains("LICENSE.txt"), "archive-only addition");
		assertEquals(1, Collections.frequency(entries, "META-INF/MANIFEST.MF"));
		assertEquals("com.example.Main", mainAttributes().getValue("Main-Class"));
		// The splash image name gains a leading slash: img/splash.png is written as
		// /img/splash.png.
		assertEquals("/img/splash.png", mainAttributes().getValue("SplashScreen-Image"));
		// When everything is merged nothing is referenced, so no Class-Path attribute is written.
		assertEquals(null, mainAttributes().getValue("Class-Path"));
	}

	@Test
	void mergedLibrariesKeepTheFirstFileOfANameAndCountEachOnce() throws Exception {
		final Project.Library x = app.getLibraries().get(0);
		final List<String> first = new ArrayList<>();
		final List<String> again = new ArrayList<>();
		// A library must list its contents identically on each pass.
		x.forEach(first::add);
		x.forEach(again::add);
		assertEquals(first, again);

		// A second jar holds different bytes under the same name, to force a conflict.
		final File other = tmp.resolve("other.jar").toFile();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(other.toPath()))) {
			out.putNextEntry(new java.util.zip.ZipEntry("lib/data.txt"));
			out.write("other data".getBytes());
		}
		final Manifest manifest = new Manifest();
		final File work = tmp.resolve("work").toFile();
		// This add form extracts the entry from the library into work. The first copy comes in as
		// UNIQUE, and the other jar's different bytes under that name are a CONFLICT that leaves
		// the first copy in place.
		assertEquals(Manifest.AddResult.UNIQUE, manifest.add(work, "lib/data.txt", x));
		assertEquals(Manifest.AddResult.CONFLICT, manifest.add(work, "lib/data.txt", app.new Library(other)));
		// Reading back the kept file yields the fixture library's bytes (the entry's own name as
		// text), not "other data".
		assertEquals("lib/data.txt", Files.readString(manifest.getFile("lib/data.txt").toPath()));
		assertEquals(1, manifest.fileCount());
		// Only the kept copy counts: one file of 12 bytes, the length of "lib/data.txt".
		assertEquals("lib/data.txt".length(), manifest.byteCount());
	}

	@Test
	void referencedLibrariesAndProjectsGoOnTheClassPathIgnoredOnesNowhere() throws Exception {
		// With a reference path the library is referenced, not merged. Class-Path joins entries
		// with spaces: libs/x.jar, then the referenced project's Other.jar.
		app.getLibraries().get(0).setReferencePath("libs");
		final List<String> entries = build();
		assertEquals("libs/x.jar Other.jar", mainAttributes().getValue("Class-Path"));
		// The referenced library is reported so the distribution can ship it beside the JAR.
		assertEquals(Collections.singletonList(app.getLibraries().get(0)), externalLibs);
		assertFalse(entries.contains("lib/data.txt"));
		assertFalse(entries.contains("org/other/Helper.class"));
		assertFalse(entries.contains("source/com/example/Main.java"), "sources are ignored unless included");

		app.getLibraries().get(0).setHandling(LibraryHandlingOption.IGNORE);
		app.getProjects().get(0).setHandling(ArchiveHandlingOption.IGNORE);
		// Ignored libraries and projects are neither merged nor referenced. The list is cleared
		// first because assemble only adds to it.
		externalLibs.clear();
		final List<String> ignored = build();
		assertEquals(null, mainAttributes().getValue("Class-Path"));
		assertTrue(externalLibs.isEmpty());
		assertFalse(ignored.contains("lib/data.txt"));
		assertFalse(ignored.contains("org/other/Helper.class"));
	}

	@Test
	void libraryNamedByItsWorkspacePathIsReferenced() throws Exception {
		// Puts shared.jar in project Other and adds a lib entry with the workspace path
		// /Other/shared.jar before App's output entry. App is then reloaded so the changed
		// .classpath is read.
		Fixture.jar(fixture.file("Other/shared.jar"), "shared.txt");
		final String classpath = Files.readString(fixture.file("App/.classpath").toPath());
		fixture.write("App/.classpath", classpath.replace("<classpathentry kind=\"output\"",
				"<classpathentry kind=\"lib\" path=\"/Other/shared.jar\"/><classpathentry kind=\"output\""));
		app = fixture.project("App");
		build();
		// Entries keep classpath order, and the workspace-path library is referenced by its file
		// name.
		assertEquals("x.jar shared.jar Other.jar", mainAttributes().getValue("Class-Path"));
	}

	@Test
	void mergedProjectSourcesFollowTheTopLevelSourceHandling() throws Exception {
		// The other project includes its sources, but merging it brings them in only once App
		// itself includes sources.
		final Project other = app.getProjects().get(0).project();
		other.getSources().get(0).setHandling(FileHandlingOption.INCLUDE);
		app.getProjects().get(0).setHandling(ArchiveHandlingOption.MERGE);
		assertFalse(build().contains("source/org/other/Helper.java"), "App ignores its sources");

		app.getSources().get(0).setHandling(FileHandlingOption.INCLUDE);
		assertTrue(build().contains("source/org/other/Helper.java"));
	}

	@Test
	void manifestRefusesCannedKeysAndFoldsLongLines() throws Exception {
		// At 150 characters the value cannot fit one manifest line, so it must be folded onto
		// continuation lines. Each raw line split on CRLF must then be at most 70 characters.
		final String longValue = "x".repeat(150);
		// Four keys are set by the builder itself, so these additions must be refused and the
		// built values kept. The line with no colon is dropped.
		app.setManifestAdditions(Arrays.asList("Created-By: me", "Manifest-Version: 9", "Boxer-Vendor: me",
				"Producer: me", "no colon here", "Implementation-Title: " + longValue));
		build();
		final Attributes main = mainAttributes();
		assertEquals(longValue, main.getValue("Implementation-Title"));
		assertEquals("Boxer 2.0 (2014-04-26)", main.getValue("Producer"));
		assertEquals("Example Vendor", main.getValue("Boxer-Vendor"));
		assertEquals("1.0", main.getValue("Manifest-Version"));
		// Created-By carries the running Java version.
		assertEquals(System.getProperty("java.version"), main.getValue("Created-By"));
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar)) {
			final String raw = new String(z.getInputStream(z.getEntry("META-INF/MANIFEST.MF")).readAllBytes());
			assertFalse(raw.contains("no colon here"), raw);
			for (final String line : raw.split("\r\n")) {
				assertTrue(line.length() <= 70, line);
			}
		}
	}

	@Test
	void distributionArchivesHoldJarReferencedLibrariesAndArchiveAdditions() throws Exception {
		// Building first fills externalLibs with x.jar, which the archive has to ship.
		build();
		final List<Project.Addition> additions = Arrays.asList(
				new Project.Addition(fixture.write("LICENSE.txt", "licence"), "doc/LICENSE.txt", Project.Addition.Where.BOTH),
				new Project.Addition(fixture.write("README.txt", "read me"), "README.txt", Project.Addition.Where.JAR));
		// Entries sit under the subdirectory in this order: the JAR, then referenced libraries,
		// then archive additions. The JAR-only README is left out.
		final List<String> expected = Arrays.asList("app-1/App.jar", "app-1/x.jar", "app-1/doc/LICENSE.txt");

		final File zip = tmp.resolve("out/app.zip").toFile();
		Builder.writeDistro(zip, jar, "app-1", externalLibs, additions);
		assertEquals(expected, Fixture.entries(zip));

		// The extension picks plain or gzip-compressed tar, and the system tar command must list
		// each archive in the same order as the zip.
		for (final String name : new String[] { "app.tar", "app.tar.gz", "app.tgz" }) {
			final File archive = tmp.resolve("out/" + name).toFile();
			Builder.writeDistro(archive, jar, "app-1", externalLibs, additions);
			assertEquals(String.join("\n", expected) + "\n", Fixture.run("tar", "-tf", archive.toString()), name);
		}
		// No app.tmp working file may remain in out after the archives are written.
		assertFalse(tmp.resolve("out/app.tmp").toFile().exists());
	}

	@Test
	void tarEntriesReadBackWithNamesSizesAndTimes() throws Exception {
		// 1000 bytes with a fixed modification time, to check that sizes and times survive.
		final File data = fixture.write("data.bin", "0123456789".repeat(100));
		data.setLastModified(1_500_000_000_000L);
		// 153 characters, beyond the 100-character name field of a plain tar header.
		final String longName = "deep/" + "folder-".repeat(20) + "file.txt";
		final File tar = tmp.resolve("out/t.tar").toFile();
		try (PackageWriterTar writer = new PackageWriterTar(tar)) {
			// The backslash must become a folder separator, so this entry extracts to a/b.bin.
			writer.add(data, "a\\b.bin");
			writer.add(data, longName);
			// A stream entry is given its time explicitly, and an empty stream must still produce
			// a zero-length entry.
			writer.add(new java.io.ByteArrayInputStream(new byte[0]), "empty", 1_600_000_000_000L);
		}
		final File into = tmp.resolve("x").toFile();
		into.mkdirs();
		Fixture.run("tar", "-xf", tar.toString(), "-C", into.toString());
		assertEquals("0123456789".repeat(100), Files.readString(into.toPath().resolve("a/b.bin")));
		assertEquals(1000, new File(into, longName).length());
		// Both times are whole seconds, so they survive the second resolution of tar headers
		// exactly.
		assertEquals(1_500_000_000_000L, new File(into, longName).lastModified());
		assertEquals(1_600_000_000_000L, new File(into, "empty").lastModified());
		assertEquals(0, new File(into, "empty").length());
	}

	@Test
	void digestFilesMatchTheJarAndTheArchive() throws Exception {
		build();
		final File archive = tmp.resolve("out/dist.tar.gz").toFile();
		Builder.writeDistro(archive, jar, "App", externalLibs, null);
		// Digests are picked after the build and only affect writeDigestFiles, which writes one
		// digest file per algorithm beside the JAR and the archive.
		app.setDigestPicked("SHA-256", true);
		app.setDigestPicked("MD5", true);
		Builder.writeDigestFiles(app, jar, archive);
		for (final File file : new File[] { jar, archive }) {
			final String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
			// Stripping .jar or .tar.gz makes App.jar give App.sha256 and dist.tar.gz give
			// dist.sha256. Each file holds the hex digest, a space, an asterisk marking binary
			// mode and the path, the line format sha256sum reads.
			final String base = file.toString().replaceAll("\\.(jar|tar\\.gz)$", "");
			assertEquals(sha + " *" + file + "\n", Files.readString(Path.of(base + ".sha256")));
		}
		// md5sum -c rechecks the JAR against the line in App.md5.
		Fixture.run("md5sum", "-c", tmp.resolve("out/App.md5").toString());
	}
}
