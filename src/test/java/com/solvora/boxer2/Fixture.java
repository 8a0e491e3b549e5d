/*
 * Builds a small workspace of two projects on disk for tests. The constructor writes the sources
 * and resources, compiles both projects with the system Java compiler and packs a library JAR.
 * Other is compiled before App because App's Main calls Other's Helper. The remaining helpers read
 * back what a test produced, such as archive entries, manifests and a project's .boxer2-conf text.
 * They can also run JDK tools from the running Java home.
 */
package com.solvora.boxer2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * An Eclipse workspace in a temporary folder: project App (src, bin, lib/x.jar, class folder res,
 * and project Other) and project Other (src, bin), compiled.
 */
class Fixture {
	final File root;

	Fixture(final Path tmp) throws IOException {
		// Every relative name handed to file() and write() is resolved under this ws folder.
		root = tmp.resolve("ws").toFile();
		// Declares a source folder, the JRE container, a JAR library, a class-folder library, a
		// dependency on project Other and the output folder bin.
		write("App/.classpath", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
				+ "\t<classpathentry kind=\"src\" path=\"src\"/>\n"
				+ "\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>\n"
				+ "\t<classpathentry kind=\"lib\" path=\"lib/x.jar\"/>\n"
				+ "\t<classpathentry kind=\"lib\" path=\"res\"/>\n"
				+ "\t<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/Other\"/>\n"
				+ "\t<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>\n");
		// Main refers to org.other.Helper, so App compiles only with Other's classes on the
		// classpath; the VERSION constant gives tests a known value.
		write("App/src/com/example/Main.java", "package com.example;\npublic class Main {\n"
				+ "\tpublic static final String VERSION = \"1.4.2\";\n"
				+ "\tpublic static void main(String[] args) { System.out.println(\"Hello \" + org.other.Helper.greet()); }\n}\n");
		write("App/src/com/example/Tool.java", "package com.example;\npublic class Tool {\n"
				+ "\tpublic static void main(String[] args) { System.out.println(\"Tool\"); }\n}\n");
		write("App/res/app.properties", "name=App\n");
		write("Other/.classpath", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
				+ "\t<classpathentry kind=\"src\" path=\"src\"/>\n"
				+ "\t<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>\n");
		write("Other/src/org/other/Helper.java",
				"package org.other;\npublic class Helper { public static String greet() { return \"from Other\"; } }\n");
		// A plain file at the workspace root, beside the two project folders.
		write("notes.txt", "not a project\n");
		compile("Other", "Other/src/org/other/Helper.java");
		compile("App", "App/src/com/example/Main.java", "App/src/com/example/Tool.java");
		// x.jar holds a signature-file name and a manifest entry whose content is just its own
		// path, not a real manifest.
		jar(file("App/lib/x.jar"), "lib/data.txt", "META-INF/MANIFEST.MF", "META-INF/X.SF");
	}

	private void compile(final String project, final String... sources) {
		// Other/bin is on the classpath for both compiles; for Other it is simply the folder being
		// written.
		final List<String> args = new ArrayList<>(Arrays.asList("-d", file(project + "/bin").toString(), "-cp",
				file("Other/bin").toString()));
		for (final String source : sources) {
			args.add(file(source).toString());
		}
		// Null streams mean System.in, System.out and System.err are used; a result other than 0
		// means compilation failed, and the test fails.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
	}

	File file(final String name) {
		return new File(root, name);
	}

	File write(final String name, final String text) throws IOException {
		final File f = file(name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** Writes a JAR whose entries hold their own names. */
	static void jar(final File jar, final String... names) throws IOException {
		jar.getParentFile().mkdirs();
		// A plain ZipOutputStream writes the names exactly as given, so nothing generates or
		// checks the manifest entry.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
			for (final String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	Workspace workspace() throws Exception {
		// A fresh Workspace is made on each call, so it reflects whatever is on disk at that
		// moment.
		return new Workspace(root);
	}

	Project project(final String name) throws Exception {
		return workspace().findProject(name);
	}

	/** Registers this workspace alone, with no current pick. */
	Workspace register() throws Exception {
		final Workspace w = workspace();
		Util.setKnownWorkspaces(Collections.singletonList(w));
		Util.setCurrentWorkspace(null);
		return w;
	}

	/** The project's settings as Boxer left them in its .boxer2-conf. */
	String conf(final String project) throws IOException {
		return Files.readString(file(project + "/.boxer2-conf").toPath());
	}

	static List<String> entries(final File zip) throws IOException {
		final List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			// Names are collected in the archive's own entry order.
			z.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	static java.util.jar.Manifest manifest(final File jar) throws IOException {
		try (JarFile j = new JarFile(jar)) {
			// getManifest returns null when the JAR has no META-INF/MANIFEST.MF entry.
			return j.getManifest();
		}
	}

	/** Runs a command and returns its standard output and error; fails on a non-zero exit. */
	static String run(final String... command) throws Exception {
		// Error output is merged into standard output and read to the end before waitFor, so the
		// process cannot stall on a full pipe.
		final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output becomes the assertion message when the exit code is not 0.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static String jdkTool(final String name) {
		// Tools such as jar or jarsigner are taken from bin under the running JVM's java.home, not
		// from the PATH.
		return new File(System.getProperty("java.home"), "bin/" + name).toString();
	}

	static {
		// Makes sure the folder named by user.home exists before any test uses it, for code such
		// as Settings that writes files there.
		new File(System.getProperty("user.home")).mkdirs();
	}
}
