/*
 * Turns a project description into its release artifacts. The public assemble is the entry point:
 * it walks the project's binaries, classpath, libraries, sources, additions and referenced
 * projects into a Manifest, and fills the caller's list with libraries that stay outside the JAR.
 * writeJAR then writes that Manifest as a JAR with a generated META-INF/MANIFEST.MF, and signJAR
 * can sign the result through the external jarsigner tool. writeDistro bundles the JAR, the
 * referenced libraries and additions into a zip, tar or gzipped tar, and writeDigestFiles and
 * writeJNLP emit side files. Signing depends on shared static state: jarSignerBinary stays null,
 * and signJAR refuses to run, until checkJarsigner has succeeded.
 */
package com.solvora.boxer2;

import com.solvora.Filename;
import com.solvora.Runner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

/**
 * A static-only utility; the private constructor keeps it from being instantiated.
 */
public class Builder {
	
	/**
	 * Builds the whole manifest text in memory first, so the main attributes are complete before
	 * any JAR entry is written. MANIFEST.MF becomes the first entry, followed by every file in the
	 * Manifest's iteration order. A ZipException on one entry is logged and that entry skipped,
	 * while other IOExceptions abort and propagate to the caller.
	 */
	public static void writeJAR(Project project, File jarFile, Manifest manifest) throws FileNotFoundException, IOException {
		long startTime = System.currentTimeMillis();
		
		/* Prepare Manifest contents */
		byte[] m;
		{
			StringBuilder jarManifest = new StringBuilder();
			// Every attribute goes through toJarLine, so long values are wrapped into continuation
			// lines and each line ends in CRLF.
			jarManifest.append(toJarLine("Manifest-Version: 1.0"));
			jarManifest.append(toJarLine("Created-By: " + System.getProperty("java.version")));
			
			// Additions are "Key: value" strings. Example: "  Foo : bar " trims to "Foo : bar",
			// with key "Foo" and the value resolved from " bar ". Lines without a colon, or with
			// one at index 0, are rejected.
			for(String line : project.getManifestAdditions()) {
				line = line.trim();
				int ci = line.indexOf(":");
				// length > 2 rejects two-character strings such as "A:", whose value would be
				// empty. "A:b" passes.
				if(ci > 0 && line.length() > 2) {
					String key = line.substring(0, ci).trim();
					String val = Util.resolve(project, line.substring(ci + 1)).trim();
					
					// Don't allow overrides of canned values
					if("Manifest-Version".equalsIgnoreCase(key) ||
							"Created-By".equalsIgnoreCase(key) ||
							"Producer".equalsIgnoreCase(key) ||
							key.toUpperCase().startsWith("BOXER-")) {
						Util.logger().log(Level.WARNING, "Ignoring extraneous JAR manifest addition: " + line);
					}
					else {
						jarManifest.append(toJarLine(key + ": " + val));
					}
				}
				else {
					Util.logger().log(Level.WARNING, "Ignoring malformed JAR manifest addition: " + line);
				}
			}
			
			// These attributes are appended after the user additions; the filter above guarantees
			// no user line carries the same keys.
			jarManifest.append(toJarLine("Producer: Boxer " + Util.VERSION + " (" + Util.VERDATE + ")"));
			jarManifest.append(toJarLine("Boxer-Vendor: Example Vendor"));
			jarManifest.append(toJarLine("Boxer-Homepage: http://boxer.example/"));
			
			// assemble seeds this from the project's entry point; when it is null, no Main-Class
			// line is written.
			String mainClass = manifest.getMainClassName();
			if(mainClass != null) {
				jarManifest.append(toJarLine("Main-Class: " + mainClass));
			}
			
			// The image path is made absolute within the JAR, e.g. "img/splash.png" becomes
			// "SplashScreen-Image: /img/splash.png".
			String splashImageName = project.getSplashImageName();
			if(splashImageName != null && splashImageName.length() > 0) {
				jarManifest.append(toJarLine(
						"SplashScreen-Image: " + (splashImageName.startsWith("/") ? "" : "/") +
						splashImageName));
			}
			
			// Entries are joined with single spaces, e.g. [a.jar, lib/b.jar] gives "Class-Path:
			// a.jar lib/b.jar". No Class-Path line is written for an empty list.
			List<String> classpath = manifest.getClassPathEntries();
			if(!classpath.isEmpty()) {
				boolean isFirst = true;
				StringBuilder cp = new StringBuilder();
				for(String s : classpath) {
					if(isFirst) {
						isFirst = false;
					}
					else {
						cp.append(' ');
					}
					cp.append(s);
				}
				jarManifest.append(toJarLine("Class-Path: " + cp.toString()));
			}
			
			// A JAR manifest is UTF-8, whatever the platform's default charset
			m = jarManifest.toString().getBytes(Charset.forName("UTF-8"));
		}
		
		// Build JAR file
		try(PackageWriterZip jar = new PackageWriterZip(jarFile)) {
			// The manifest entry gets the current time as its timestamp, since it has no source
			// file to take one from.
			InputStream manifestStream = new ByteArrayInputStream(m);
			jar.add(manifestStream, "META-INF/MANIFEST.MF", System.currentTimeMillis());
			
			for(String outputName : manifest) {
				File sourceFile = manifest.getFile(outputName);
				try {
					jar.add(sourceFile, outputName);
				}
				catch(ZipException x) {
					Util.logger().log(Level.SEVERE, "Failed to store " + sourceFile, x);
				}
			}
		}
		
		// Elapsed milliseconds are shown as seconds, e.g. 1234 ms is logged as "1.234 seconds".
		long totalTime = System.currentTimeMillis() - startTime;
		
		Util.logger().log(Level.INFO, String.format("Finished building %s in %1.3f seconds.", jarFile.toString(), (totalTime / 1000.0)));
	}
	
	/**
	 * Never throws. Every refusal or failure is logged and the JAR is left as it was. It needs
	 * signing enabled, a jarsigner binary already found by checkJarsigner, and a signing
	 * properties file that SigningProperties.load can turn into keystore secrets with help from
	 * passwordReader.
	 */
	public static void signJAR(Project project, File jarFile, SigningProperties.PasswordReader passwordReader) {
		if(!project.getSignJAR()) {
			return;
		}
		
		if(getJarSignerBinary() == null) {
			Util.logger().log(Level.SEVERE, "Cannot sign JAR: jarsigner binary is not available");
			return;
		}
		
		String signingPropertiesFilename = project.getSigningPropertiesFile();
		if(signingPropertiesFilename == null || signingPropertiesFilename.length() <= 0) {
			Util.logger().log(Level.WARNING, "Cannot sign JAR: No signing properties file specified from which to obtain secrets to access the KeyStore file for signing the JAR.");
			return;
		}
		
		File signingPropertiesFile = Filename.resolveTilde(signingPropertiesFilename);
		try {
			long startTimeGetSecrets = System.currentTimeMillis();
			
			SigningProperties secrets = SigningProperties.load(signingPropertiesFile, passwordReader);
			// A null result means no secrets could be obtained, e.g. no password was supplied;
			// signing is then skipped with a warning.
			if(secrets == null) {
				Util.logger().log(Level.WARNING, "Cannot sign JAR: Did not obtain secrets to access the KeyStore file for signing the JAR.");
				return;
			}
			
			// Timing is split so that the log separates the time spent obtaining secrets from the
			// time jarsigner itself takes.
			long startTimeSignJAR = System.currentTimeMillis();
			
			String storeFilename = secrets.getKeystoreFilename();
			String storePassword = secrets.getKeystorePassword();
			String keyAlias = secrets.getKeyAlias();
			String keyPassword = secrets.getKeyPassword();
			
			// Passwords are fed to "jarsigner" through its standard input
			byte[] jarSignerInput = (storePassword + "\n" + keyPassword + "\n").getBytes();
			ByteArrayInputStream  in = new ByteArrayInputStream(jarSignerInput);
			// stdout is always logged when non-empty, while stderr is only reported when jarsigner
			// fails.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			
			Runner runner = new Runner();
			// Without a -signedjar option, jarsigner signs jarFile in place using the key under
			// keyAlias from the given keystore.
			int exitCode = runner.execute(in, out, err, getJarSignerBinary(), "-keystore", storeFilename, jarFile.toString(), keyAlias);
			
			long endTimeSignJAR = System.currentTimeMillis();
			
			// Log output of "jarsigner"
			Logger logger = Util.logger();
			String info1 = String.format("Time to retrieve secrets: %1.3f seconds.", ((startTimeSignJAR - startTimeGetSecrets) / 1000.0));
			// Prepared now, but logged only after a zero exit code confirms success.
			String info2 = String.format("Finished signing JAR file in %1.3f seconds.", ((endTimeSignJAR - startTimeSignJAR) / 1000.0));
			logger.log(Level.INFO, info1);
			
			String stdout = out.toString().trim();
			if(stdout.length() > 0) {
				logger.log(Level.INFO, "JarSigner produced the following output:\n" + stdout);
			}
			// jarsigner tells a failure by its exit code; the JAR is then left unsigned
			if(exitCode != 0) {
				logger.log(Level.SEVERE, "Cannot sign JAR (" + jarFile + "): jarsigner exited with code " + exitCode + "\n" + err.toString().trim());
				return;
			}
			logger.log(Level.INFO, info2);
		}
		catch(IllegalStateException | IOException x) {
			Util.logger().log(Level.SEVERE, "Cannot sign JAR (" + jarFile + ")", x);
		}
	}
	
	/**
	 * Writes the project's JNLP text next to the archive, replacing the archive's last extension,
	 * e.g. "dist/app.zip" becomes "dist/app.jnlp". Nothing happens when JNLP building is disabled.
	 */
	public static void writeJNLP(Project project, File archive) {
		if(!project.getBuildJNLP()) {
			return;
		}
		
		long startTime = System.currentTimeMillis();
		String jnlp = project.getJNLP();
		if(jnlp.trim().length() > 0) {
			// TODO What if the user has a different idea of what the archive file should be named?
			String name = archive.toString();
			int index = name.lastIndexOf(".");
			if(index > -1) {
				name = name.substring(0, index);
			}
			name += ".jnlp";
			String encoding = "UTF-8";
			try {
				// The file charset follows the first encoding="..." attribute in the text, e.g.
				// encoding="ISO-8859-1" in the XML declaration. The lazy group stops at the first
				// closing quote, and UTF-8 is kept when no attribute is found or the named charset
				// is unsupported.
				Pattern p = Pattern.compile("encoding\\s*=\\s*\"(.*?)\"");
				Matcher m = p.matcher(jnlp);
				if(m.find()) {
					String found = m.group(1);
					if(Charset.isSupported(found)) {
						encoding = found;
					}
				}
			}
			catch(Exception x) {
				// -- ignore
			}
			// try-with-resources closes the writer before the file stream, so buffered characters
			// are flushed into the file before it closes.
			try(OutputStream jnlpFile = new FileOutputStream(name); OutputStreamWriter writer = new OutputStreamWriter(jnlpFile, Charset.forName(encoding))) {
				writer.write(jnlp);
				long totalTime = System.currentTimeMillis() - startTime;
				Util.logger().log(Level.INFO, String.format("Finished building %s in %1.3f seconds.", name, (totalTime / 1000.0)));
				// Returning here skips the final log line, which is reached only when the JNLP
				// text is blank or writing failed.
				return;
			}
			catch(IOException x) {
				Util.logger().log(Level.SEVERE, "Failed to write JNLP file: " + name, x);
			}
		}
		
		Util.logger().log(Level.SEVERE, "Not yet able to build JNLP file");
	}
	
	/**
	 * Picks the format from the case-insensitive extension. ".zip" is written directly, ".tar"
	 * likewise, and ".tar.gz" or ".tgz" are first written as an uncompressed temporary tar and
	 * then gzipped into the archive. An unrecognised extension creates nothing and only logs.
	 * IOExceptions propagate.
	 */
	public static void writeDistro(File archive, File jar, String subdir, List<Project.Library> libraries, List<Project.Addition> additions) throws IOException {
		long startTime = System.currentTimeMillis();
		
		String ucArchiveName = archive.toString().toUpperCase();
		if(ucArchiveName.endsWith(".ZIP")) {
			try(PackageWriterZip zip = new PackageWriterZip(archive)) {
				writeDistro(zip, jar, subdir, libraries, additions);
			}
		}
		else if(ucArchiveName.endsWith(".TAR") || ucArchiveName.endsWith(".TAR.GZ") || ucArchiveName.endsWith(".TGZ")) {
			File outFile;
			if(ucArchiveName.endsWith(".TAR.GZ")) {
				// ".TAR.GZ" is 7 characters and ".TGZ" is 4, so "dist/app.tar.gz" and
				// "dist/app.tgz" both use "dist/app.tmp" as the temporary tar.
				outFile = new File(archive.toString().substring(0, ucArchiveName.length() - 7) + ".tmp");
			}
			else if(ucArchiveName.endsWith(".TGZ")) {
				outFile = new File(archive.toString().substring(0, ucArchiveName.length() - 4) + ".tmp");
			}
			else if(ucArchiveName.endsWith(".TAR")) {
				outFile = archive;
			}
			else {
				// Unreachable while the outer condition tests the same three extensions as these
				// branches.
				Util.logger().log(Level.SEVERE, "Internal failure: Not all filename extension cases were handled");
				return;
			}
			
			// The tar writer is closed before compression starts, so the temporary file is
			// complete when it is read back.
			try(PackageWriterTar tar = new PackageWriterTar(outFile)) {
				writeDistro(tar, jar, subdir, libraries, additions);
			}
			// Compressed formats: gzip the temporary tar file into the archive
			if(outFile != archive) {
				try(GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(archive))) {
					try(FileInputStream in = new FileInputStream(outFile)) {
						byte[] BUFFER = new byte[4096];
						int inBuffer;
						// read returns -1 only at end of file, so a zero-length read does not end
						// the loop.
						while((inBuffer = in.read(BUFFER)) > -1) {
							out.write(BUFFER, 0, inBuffer);
						}
						// finish writes the gzip trailer before the streams close.
						out.finish();
					}
				}
				outFile.delete();
			}
		}
		else {
			Util.logger().log(Level.SEVERE, "Unable to create distribution archive: Filename extension is not among the recognized formats (.zip .tar .tar.gz .tgz): " + archive);
			return;
		}
		
		// Signal completion
		long totalTime = System.currentTimeMillis() - startTime;
		Util.logger().log(Level.INFO, String.format("Finished building %s in %1.3f seconds.", archive.toString(), (totalTime / 1000.0)));
	}
	
	/**
	 * Lays out the distribution under subdir. The JAR goes to subdir/<jar name>, and each
	 * REFERENCE library goes to subdir[/referencePath]/<library name>. This mirrors the relative
	 * Class-Path names assemble records, so references resolve against the JAR's own folder. MERGE
	 * and IGNORE libraries are left out. A null subdir puts entries at the archive root, because
	 * File(String, String) ignores a null parent.
	 */
	public static void writeDistro(PackageWriter distro, File jar, String subdir, List<Project.Library> libraries, List<Project.Addition> additions) throws IOException {
		distro.add(jar, new File(subdir, jar.getName()).toString());
		
		if(libraries != null) {
			for(Project.Library library : libraries) {
				if(library.getHandling() == LibraryHandlingOption.REFERENCE) {
					String name;
					String refPath = library.getReferencePath();
					if(refPath == null || refPath.length() == 0) {
						name = new File(subdir, library.archive().getName()).toString();
					}
					else {
						// Example: subdir "app", reference path "lib" and library foo.jar give
						// "app/lib/foo.jar".
						name = new File(new File(subdir, refPath), library.archive().getName()).toString();
					}
					distro.add(library.archive(), name);
				}
			}
		} // -- if
		
		if(additions != null) {
			for(Project.Addition addition : additions) {
				Project.Addition.Where where = addition.where();
				// Additions marked JAR only are placed into the JAR by assemble instead. A failure
				// on one addition is logged and the rest continue, whereas failures on the JAR or
				// a library propagate.
				if(where == Project.Addition.Where.BOTH || where == Project.Addition.Where.ARCHIVE) {
					try {
						distro.add(addition.getActualFile(), new File(subdir, addition.storeAs()).toString());
					}
					catch(IOException x) {
						Util.logger().log(Level.SEVERE, "Cannot add '" + addition.getActualFile() + "' as '" + new File(subdir, addition.storeAs()) + "'", x);
					}
				}
			}
		} // -- if
	}

	/**
	 * Writes one checksum file per algorithm the project picks, for each non-null file. Each file
	 * is read once, and every chunk is fed to all digests. Unknown algorithm names are logged and
	 * skipped, and if none remain, nothing is written. A read failure resets the digests, so
	 * partial data cannot carry into the next file's hashes.
	 */
	public static void writeDigestFiles(Project project, File... files) {
		if(files == null) {
			return;
		}
		
		// Set up MessageDigests
		Map<MessageDigest, String> extensions = new HashMap<>();
		List<MessageDigest> digests = new ArrayList<>();
		for(String algorithm : project.getDigestsPicked()) {
			try {
				MessageDigest digest = MessageDigest.getInstance(algorithm);
				digests.add(digest);
				
				// Hyphens are dropped and the name lowercased, e.g. "SHA-256" gives ".sha256".
				String ext = "." + algorithm.replace("-", "").toLowerCase();
				extensions.put(digest, ext);
			}
			catch(NoSuchAlgorithmException x) {
				Util.logger().log(Level.SEVERE, "No such algorithm available for creating digest file: " + algorithm, x);
			}
		}
		if(digests.isEmpty()) {
			return;
		}
		
		// Read each file and pass once through
		byte[] BUFFER = new byte[4096];
		for(File file : files) {
			if(file != null) {
				boolean isOK = true;
				try(InputStream in = new BufferedInputStream(new FileInputStream(file))) {
					int inBuffer;
					while((inBuffer = in.read(BUFFER)) > -1) {
						for(MessageDigest digest : digests) {
							digest.update(BUFFER, 0, inBuffer);
						}
					}
				}
				catch(IOException x) {
					isOK = false;
					for(MessageDigest digest : digests) {
						digest.reset();
					}
					Util.logger().log(Level.SEVERE, "Failed to read file to create digest file: " + file, x);
				}
				if(isOK) {
					String name = file.toString();
					// ".tar.gz" is stripped as a whole, while other names lose only their last
					// extension. For example, "dist/app.tar.gz" with SHA-256 gives
					// "dist/app.sha256".
					if(name.toUpperCase().endsWith(".TAR.GZ")) {
						name = name.substring(0, name.length() - 7);
					}
					else {
						int index = name.lastIndexOf(".");
						if(index > -1) {
							name = name.substring(0, index);
						}
					}
					
					for(MessageDigest digest : digests) {
						// digest() also resets the MessageDigest, so it is ready for the next
						// file.
						byte[] hash = digest.digest();
						
						String digestFilename = name + extensions.get(digest);
						try(OutputStream out = new BufferedOutputStream(new FileOutputStream(digestFilename))) {
							StringBuilder sb = new StringBuilder();
							for(byte b : hash) {
								// Signed bytes still print as two unsigned hex digits, e.g. byte
								// -1 becomes "ff".
								sb.append(String.format("%02x", b));
							}
							// "<hex> *<path>" is the line format that checksum tools such as
							// sha256sum use for binary-mode entries.
							sb.append(" *").append(file.toString()).append("\n");
							out.write(sb.toString().getBytes());
							out.flush();
							Util.logger().log(Level.CONFIG, "Wrote digest file " + digestFilename);
						}
						catch(IOException x) {
							Util.logger().log(Level.SEVERE, "Cannot write digest file: " + digestFilename);
						}
						digest.reset();
					}
				} // -- if(isOK)
			} // -- if(file != null)
		} // -- for(File file : files)
	}
	
	/**
	 * Creates the working directory and a Manifest carrying the entry point, then hands off to the
	 * recursive assemble. Exclusions are collected from the top project only, yet they apply to
	 * every merged project as well. Libraries handled by REFERENCE are appended to externalLibs,
	 * which the caller can pass to writeDistro. The returned Manifest is what writeJAR consumes.
	 */
	public static Manifest assemble(Project project, File workingPath, List<Project.Library> externalLibs) throws NoSuchAlgorithmException, IOException {
		Logger logger = Util.logger();
		logger.log(Level.INFO, "Collecting content for project " + project.name());
		long startTime = System.currentTimeMillis();

		// Prepare output destination
		workingPath.mkdirs();
		
		// Prepare Manifest
		List<Project> done = new ArrayList<>();
		Manifest manifest = new Manifest();
		manifest.setMainClassName(project.getEntryPointName());

		// "Assemble"
		List<Exclusion> projectExclusions = allExclusions(project);
		for(Exclusion exclusion : projectExclusions) {
			logger.log(Level.FINE, "Will exclude: " + exclusion.getPattern());
		}
		String sourceRoot = project.getSourceRoot();
		{
			// Collect a map of project references and their handling options
			Map<Project.ProjectReference, ArchiveHandlingOption> projectReferenceHandling = new HashMap<>();
			// The handling map takes both direct project references and subproject references.
			// References found deeper in the tree are missing from it, so the recursion falls back
			// to each reference's own handling.
			List<Project.ProjectReference> projectReferences = project.getProjects();
			if(projectReferences != null) {
				for(Project.ProjectReference projectRef : projectReferences) {
					projectReferenceHandling.put(projectRef, projectRef.getHandling());
				}
			}
			List<Project.ProjectReference> subProjectRefs = project.getSubProjects();
			if(subProjectRefs != null) {
				for(Project.ProjectReference projectRef : subProjectRefs) {
					projectReferenceHandling.put(projectRef, projectRef.getHandling());
				}
			}
	
			// A one-element array serves as a mutable flag that every recursive call can set.
			boolean[] warnBinaryExclusion = new boolean[1];
			assemble(manifest, workingPath, project, projectExclusions, sourceRoot, null, projectReferenceHandling, externalLibs, warnBinaryExclusion, done);
			if(warnBinaryExclusion[0]) {
				logger.log(Level.WARNING, "Excluding binary product(s) may trigger runtime failures!");
			}
		}
		
		// Log overall collection stats
		long totalTime = System.currentTimeMillis() - startTime;
		Util.logger().log(Level.INFO, String.format("Collected %,d files (%,d bytes) for project %s in %1.3f seconds", manifest.fileCount(), manifest.byteCount(), project.name(), (totalTime / 1000.0)));
		
		return manifest;
	}
	
	/**
	 * Processes one project in a fixed order: binaries, classpath, libraries, sources, additions,
	 * then referenced projects, then merged projects. sourceHandling is null for the top project;
	 * once set by a parent merge, it overrides each source's own INCLUDE setting. done is shared
	 * across the whole recursion, so no project is processed twice.
	 */
	private static void assemble(Manifest manifest, File workingPath, Project project, List<Exclusion> exclusions, String sourceRoot, FileHandlingOption sourceHandling,
			Map<Project.ProjectReference, ArchiveHandlingOption> projectReferenceHandling, List<Project.Library> externalLibs, boolean[] warnBinaryExclusion, List<Project> done) throws NoSuchAlgorithmException, IOException {
		Logger logger = Util.logger();
		logger.log(Level.INFO, "Processing project " + project);
		try {
			// Handle "binaries"
			List<Project.Binaries> projectBinaries = project.getBinaries();
			if(projectBinaries != null) {
				for(Project.Binaries binaries : projectBinaries) {
					logger.log(Level.FINER, "Processing " + binaries);
					for(File file : binaries) {
						String relativeName = binaries.toRelativeName(file);
						if(isExcluded(relativeName, exclusions)) {
							// Excluding compiled content raises the shared flag, so the top-level
							// call warns once after the whole tree is processed.
							warnBinaryExclusion[0] = true;
							logger.log(Level.CONFIG, "Excluding binary: " + relativeName);
							continue;
						}
						try {
							Manifest.AddResult addResult = manifest.add(relativeName, file);
							reportAddResult(addResult, logger, project, relativeName);
						}
						catch(IOException x) {
							logger.log(Level.SEVERE, "Cannot add '" + file + "' as '" + relativeName + "'", x);
						}
					}
				}
			}
			else {
				logger.log(Level.FINER, "No binaries");
			}
			
			// Handle "classes"
			List<Project.Classpath> projectClasspath = project.getClasspath();
			if(projectClasspath != null) {
				for(Project.Classpath classpath : projectClasspath) {
					logger.log(Level.FINER, "Processing " + classpath);
					for(File file : classpath) {
						String relativeName = classpath.toRelativeName(file);
						if(isExcluded(relativeName, exclusions)) {
							warnBinaryExclusion[0] = true;
							logger.log(Level.CONFIG, "Excluding classpath entry: " + relativeName);
							continue;
						}
						try {
							Manifest.AddResult addResult = manifest.add(relativeName, file);
							reportAddResult(addResult, logger, project, relativeName);
						}
						catch(IOException x) {
							logger.log(Level.SEVERE, "Cannot add '" + file + "' as '" + relativeName + "'", x);
						}
					}
				}
			}
			else {
				logger.log(Level.FINER, "No classes");
			}
			
			// Handle "libraries"
			List<Project.Library> projectLibraries = project.getLibraries();
			if(projectLibraries != null) {
				for(Project.Library library : projectLibraries) {
					switch(library.getHandling()) {
						case IGNORE:
							logger.log(Level.FINER, "Ignoring " + library);
							warnBinaryExclusion[0] = true;
							logger.log(Level.CONFIG, "Excluding library: " + library.archive());
							break;
						case REFERENCE: {
							logger.log(Level.FINER, "Referencing " + library);
							// Unlike the other checks, this one matches exclusions against the
							// library's full archive path instead of a relative entry name.
							if(isExcluded(library.archive().toString(), exclusions)) {
								warnBinaryExclusion[0] = true;
								logger.log(Level.CONFIG, "Excluding library: " + library.archive());
								break;
							}
							String name;
							{
								String refPath = library.getReferencePath().trim();
								if(refPath == null || refPath.length() == 0) {
									name = library.archive().getName();
								}
								else {
									name = new File(refPath, library.archive().getName()).toString();
								}
							}
							logger.log(Level.CONFIG, "Project " + project + " references external library " + name);
							manifest.add(name);
							// Collected for the caller so the library file can be shipped beside
							// the JAR by writeDistro.
							externalLibs.add(library);
							break;
						}
						case MERGE:
							logger.log(Level.FINER, "Merging " + library);
							for(String name : library) {
								if(isExcluded(name, exclusions)) {
									warnBinaryExclusion[0] = true;
									logger.log(Level.CONFIG, "Excluding library entry: " + name);
									continue;
								}
								// The library's own manifest and .SF/.DSA signature files are
								// skipped; merged signatures would not match the new JAR, and the
								// generated MANIFEST.MF replaces the original.
								if("META-INF/MANIFEST.MF".equals(name) ||
										name.endsWith(".SF") || name.endsWith(".DSA")) {
									Util.logger().log(Level.FINE, "Skipping " + name + " from " + library);
									continue;
								}
								Manifest.AddResult addResult = manifest.add(workingPath, name, library);
								reportAddResult(addResult, logger, project, name);
							}
							break;
						default:
							System.err.println("LibraryHandlingOption " + library.getHandling() + " not handled in Util.assemble");
					}
				}
			}
			else {
				logger.log(Level.FINER, "No libraries");
			}
			
			// Handle "sources"
			List<Project.Sources> projectSources = project.getSources();
			if(projectSources != null) {
				for(Project.Sources source : projectSources) {
					switch(source.getHandling()) {
						case IGNORE:
							logger.log(Level.FINER, "Ignoring " + source);
							break;
						case INCLUDE:
							// Example: a project merged under a parent whose sources are ignored
							// receives IGNORE here, so its INCLUDE sources are skipped with an
							// info log.
							FileHandlingOption srcHandling = (sourceHandling == null) ? source.getHandling() : sourceHandling;
							if(srcHandling == FileHandlingOption.INCLUDE) {
								logger.log(Level.FINER, "Including " + source);
								for(File file : source) {
									String relativeName = source.toRelativeName(file);
									// Source exclusions do not raise the binary-exclusion warning,
									// since sources are not needed at runtime.
									if(isExcluded(relativeName, exclusions)) {
										logger.log(Level.CONFIG, "Excluding source: " + relativeName);
										continue;
									}
									// Example: sourceRoot "src" and relative name "a/B.java" give
									// "src/a/B.java". An IOException from this add is not caught
									// and ends the whole assembly.
									String name = (sourceRoot == null || sourceRoot.length() == 0) ? relativeName : new File(sourceRoot, relativeName).toString();
									Manifest.AddResult addResult = manifest.add(name, file);
									reportAddResult(addResult, logger, project, name);
								}
							}
							else {
								logger.log(Level.INFO, "Skipping source inclusion due to top-level project setting: " + sourceHandling);
							}
							break;
					}
				}
			}
			else {
				logger.log(Level.FINER, "No sources");
			}
			
			// Handle "additions"
			List<Project.Addition> additions = project.getAdditions();
			if(additions != null) {
				for(Project.Addition addition : additions) {
					Project.Addition.Where where = addition.where();
					if(where == Project.Addition.Where.BOTH || where == Project.Addition.Where.JAR) {
						try {
							manifest.add(addition.storeAs(), addition.getActualFile());
						}
						catch(IOException x) {
							logger.log(Level.SEVERE, "Cannot add '" + addition.getActualFile() + "' as '" + addition.storeAs() + "'", x);
						}
					}
				}
			}
			
			// Recurse the Project tree: This must be done in two passes, first for references then for mergers.
			
			// Reference other projects FIRST (so we've got everything which is referenced by the other projects
			// in case merging reuses their path information).
			done.add(project);
			// Only getProjects() is walked. Subproject references contribute nothing beyond their
			// entries in the handling map.
			List<Project.ProjectReference> projectReferences = project.getProjects();
			if(projectReferences != null) {
				for(Project.ProjectReference projectRef : projectReferences) {
					Project proj = projectRef.project();
					if(!done.contains(proj)) {
						ArchiveHandlingOption ah = projectReferenceHandling.get(projectRef);
						if(ah == null) {
							ah = projectRef.getHandling();
						}
						if(ah == ArchiveHandlingOption.IGNORE) {
							Util.logger().log(Level.WARNING, "Ignoring project '" + proj.name() + "' archive: " + proj.getOutputJarFile());
							// Marking an ignored project done also keeps the merge pass below from
							// picking it up.
							done.add(proj);
							continue;
						}
						else if(ah == ArchiveHandlingOption.REFERENCE) {
							String projPath = projectRef.getReferencePath().trim();
							String projOutput = new File(proj.getOutputJarFile()).getName();
							String cpName;
							if(projPath.length() == 0) {
								cpName = projOutput;
							}
							else {
								// Example: reference path "lib" and output "out/b.jar" give the
								// name "lib/b.jar".
								cpName = new File(projPath, projOutput).toString();
							}
							logger.log(Level.CONFIG, "Referencing project '" + proj.name() + "' archive: " + cpName);
							manifest.add(cpName);
							done.add(proj);
						}
					}
				}
			}
			
			// Merge other projects (subprojects & stand-alone projects alike)
			if(projectReferences != null) {
				for(Project.ProjectReference projectRef : projectReferences) {
					Project proj = projectRef.project();
					if(!done.contains(proj)) {
						ArchiveHandlingOption ah = projectReferenceHandling.get(projectRef);
						if(ah == null) {
							ah = projectRef.getHandling();
						}
						if(ah == ArchiveHandlingOption.MERGE) {
							Util.logger().log(Level.CONFIG, "Merging project '" + proj.name() + "' binaries");
							done.add(proj);
							
							// An inherited source handling is passed on unchanged; otherwise the merged
							// project's sources are ignored if any of this project's sources are ignored.
							FileHandlingOption srcHandling;
							if(sourceHandling == null) {
								srcHandling = FileHandlingOption.INCLUDE;
								for(Project.Sources sources : project.getSources()) {
									if(sources.getHandling() == FileHandlingOption.IGNORE) {
										srcHandling = FileHandlingOption.IGNORE;
										break;
									}
								}
							}
							else {
								srcHandling = sourceHandling;
							}
							// The recursion shares the manifest, exclusions, sourceRoot and done
							// list, so merged files land in the same JAR under the same source
							// root.
							assemble(manifest, workingPath, proj, exclusions, sourceRoot, srcHandling, projectReferenceHandling, externalLibs, warnBinaryExclusion, done);
						}
					}
				}
			}
		}
		finally {
			logger.log(Level.INFO, "Completed project " + project);
		}
	}
	
	/**
	 * Pools the binaries exclusions, every classpath's exclusions and those of sources handled by
	 * INCLUDE; ignored sources contribute none. Because the pool is shared, any pattern is checked
	 * against every kind of entry, so a source exclusion can also drop a binary with a matching
	 * name.
	 */
	private static List<Exclusion> allExclusions(Project project) {
		List<Exclusion> result = new ArrayList<>();
		List<Exclusion> binaryExclusions = project.getBinariesExclusions();
		if(binaryExclusions != null) {
			result.addAll(binaryExclusions);
		}
		List<Project.Classpath> classpathList = project.getClasspath();
		if(classpathList != null) {
			for(Project.Classpath classpath : classpathList) {
				List<Exclusion> classpathExclusions = classpath.getExclusions();
				if(classpathExclusions != null) {
					result.addAll(classpathExclusions);
				}
			}
		}
		List<Project.Sources> sourcesList = project.getSources();
		if(sourcesList != null) {
			for(Project.Sources sources : sourcesList) {
				if(sources.getHandling() == FileHandlingOption.INCLUDE) {
					List<Exclusion> sourcesExclusions = sources.getExclusions();
					if(sourcesExclusions != null) {
						result.addAll(sourcesExclusions);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Maps each add outcome to a log level, so only conflicts are logged as SEVERE.
	 */
	private static void reportAddResult(Manifest.AddResult addResult, Logger logger, Project project, String name) {
		switch(addResult) {
			case UNIQUE:
				logger.log(Level.FINE, "Added: Project " + project + " entry " + name);
				break;
			case CONFLICT:
				logger.log(Level.SEVERE, "Conflicts with another file: Project " + project + " entry " + name);
				break;
			case DUPLICATE:
				logger.log(Level.INFO, "Already added (from elsewhere): Project " + project+ " entry " + name);
				break;
			case CLONE:
				logger.log(Level.WARNING, "Already exists under another name: Project " + project + " entry " + name);
				break;
		}
	}
	
	// Splits a manifest line into 72-byte lines; continuation lines start with a space
	private static String toJarLine(String line) {
		StringBuilder sb = new StringBuilder();
		int len = line.length();
		int chunkLen = 70;
		int start = 0;
		do {
			if(start > 0) {
				sb.append(" ");
				chunkLen = 69;
			}
			if(start + chunkLen < len) {
				sb.append(line.substring(start, start + chunkLen)).append("\r\n");
			}
			else {
				sb.append(line.substring(start)).append("\r\n");
			}
			start += chunkLen;
		} while(start < len);
		return sb.toString();
	}
	
	/**
	 * The first matching exclusion decides, and a null list excludes nothing.
	 */
	private static boolean isExcluded(String name, List<Exclusion> exclusions) {
		if(exclusions != null) {
			for(Exclusion exclusion : exclusions) {
				if(exclusion.isExcluded(name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Runs the probe on a background thread, so the caller is not blocked by launching a process.
	 * Until it finishes, getJarSignerBinary returns null and signJAR refuses. The binary comes
	 * from the "jarsigner-binary" setting, defaulting to "jarsigner".
	 */
	public static void verifyJarSignerBinaryIsAvailable() {
		new Thread() {
			@Override
			public void run() {
				String binary = Util.getSettings().get("jarsigner-binary", "jarsigner");
				Util.logger().log(Level.FINEST, "Looking for JarSigner binary");
				try {
					Builder.checkJarsigner(binary);
				}
				catch(IOException x) {
					Util.logger().log(Level.SEVERE, "JarSigner is not available", x);
				}
			}
		}.start();
	}
	
	/**
	 * Runs the binary without arguments and recognises jarsigner by its usage text. All three
	 * options used for signing must appear in stdout. The exit code is not consulted. A failed
	 * check leaves any previously found binary in place. Holding the lock serialises concurrent
	 * checks.
	 */
	public static boolean checkJarsigner(String binary) throws IOException {
		synchronized(jarSignerLock) {
			OutputStream stdout = new ByteArrayOutputStream();
			Runner runner = new Runner();
			runner.execute(null, stdout, null, binary);
			String out = stdout.toString();
			// The usage text must mention the options used for signing
			if(out.indexOf("-keystore") > -1 && out.indexOf("-storepass") > -1 && out.indexOf("-keypass") > -1) {
				jarSignerBinary = binary;
				Util.logger().log(Level.FINEST, "JarSigner found (signing JARs is supported)");
				return true;
			}
			Util.logger().log(Level.SEVERE, "JarSigner is not available");
			return false;
		}
	}
	
	/**
	 * Reading under the same lock makes a value set on the background probe thread visible to the
	 * signing thread.
	 */
	public static String getJarSignerBinary() {
		synchronized(jarSignerLock) {
			return jarSignerBinary;
		}
	}
	
	private Builder() {
		super();
	}
	
	/**
	 * Null until checkJarsigner succeeds; signJAR uses it both as an availability test and as the
	 * command to run.
	 */
	private static String jarSignerBinary = null;
	/**
	 * Guards jarSignerBinary for both the probe thread and its readers.
	 */
	private static Object jarSignerLock = new Object();
	
}
