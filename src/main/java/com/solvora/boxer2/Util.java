/*
 * Collects static helpers for the program. They expand placeholders in project strings, taking the
 * version from a project source file through a regex and an assembly template. They also copy
 * streams, build the global logger once, and keep settings that store the known and current
 * workspaces. Others list the message digest algorithms of the installed security providers and
 * find projects by name across the stored workspaces. The logger, the settings and the legacy
 * digest names are static state shared by every caller; the first two are created on first
 * synchronized access.
 */
package com.solvora.boxer2;

import com.solvora.Filename;
import com.solvora.LogFormatter;
import com.solvora.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Util {
	public static final String VERSION = "2.0";

	public static final String VERDATE = "2014-04-26";

	public static final String CPYEARS = "2013,2014";

	/**
	 * Placeholders are expanded first, then the expanded string goes to Filename.resolveTilde to
	 * get the File.
	 */
	public static File resolveFilename(final Project project, final String filename) {
		final String name = resolve(project, filename);
		return Filename.resolveTilde(name);
	}

	/**
	 * Expands the ${VERSION}, ${BUILD}, ${USER}, ${OS} and ${NOW} placeholders
	 * in the given value.
	 */
	public static String resolve(final Project project, final String value) {
		final String sourceFilename = project.getVersionExtractFilename();
		final List<String> extractRegexes = project.getVersionExtractRegexes();
		final List<String> assemblySpecs = project.getVersionExtractAssemblies();
		// The version is computed on each call, even when value has no placeholder. Only the first
		// extract regex and the first assembly spec are used, and null is passed when a list is
		// empty.
		final String version =
				getVersion(project, sourceFilename,
						(extractRegexes.size() == 0 ? null : extractRegexes.get(0)),
						(assemblySpecs.size() == 0 ? null : assemblySpecs.get(0)));
		final String result;
		if (value.indexOf("${") > -1) {
			String part = value;
			// A missing version becomes the empty string, so "app-${VERSION}.jar" turns into
			// "app-.jar".
			part = subst(part, "${VERSION}", (version == null ? "" : version));
			part = subst(part, "${BUILD}", String.valueOf(project.currentBuildNumber()));
			part = subst(part, "${USER}", System.getProperty("user.name"));
			part = subst(part, "${OS}", System.getProperty("os.name"));
			part = subst(part, "${NOW}", new Date().toString());
			result = part;
		} else
			result = value;
		return result;
	}

	/**
	 * Every occurrence is replaced by searching again from the start after each replacement, e.g.
	 * subst("a${X}b${X}", "${X}", "1") gives "a1b1".
	 */
	private static String subst(String s, final String key, final String value) {
		for (int n;(n = s.indexOf(key)) > -1;)
			s = s.substring(0, n) + value + s.substring(n + key.length());
		return s;
	}

	/**
	 * Copy the file to the output stream, then flush the output stream (which
	 * is not closed).
	 * @param from
	 * @param to
	 * @throws IOException
	 */
	public static void copy(final File from, final OutputStream to) throws IOException {
		// Try-with-resources closes the input file even when copying fails; the output stream
		// stays open and belongs to the caller.
		try (final InputStream in = new FileInputStream(from);) {
			copy(in, to);
		}
		to.flush();
	}

	/**
	 * Copy an input stream to an output stream, then flush the output stream.
	 * @param from
	 * @param to
	 * @throws IOException
	 */
	public static void copy(final InputStream from, final OutputStream to) throws IOException {
        // Each call allocates its own 4096-byte buffer, so concurrent copies share nothing.
        final byte[] buffer = new byte[4096];
        copy(from, to, buffer);
	}

	/**
	 * Copy an input stream to an output stream, flushing after done.
	 * @param from
	 * @param to
	 * @param buffer
	 * @throws IOException
	 */
	public static void copy(
			final InputStream from,
			final OutputStream to,
			final byte[] buffer) throws IOException {
		int inBuffer;
		// read returns -1 only at end of stream; a zero-length read writes nothing and the loop
		// goes on.
		while ((inBuffer = from.read(buffer)) > -1)
			to.write(buffer, 0, inBuffer);
		to.flush();
	}

	/**
	 * Locates the version source file (relative to the workspace when it
	 * starts with '/', otherwise searched in the project's source roots) and
	 * extracts the version from it; returns null on any failure.
	 */
	public static String getVersion(final Project project, final String sourceFilename, final String extractRegex, final String assembly) {
		try {
			// The regex is wrapped in ".*" on both sides with DOTALL, so matches() can accept the
			// whole multi-line file while only the captured groups matter; e.g.
			// "version=(\d+)\.(\d+)" captures major and minor.
			final Pattern extract = Pattern.compile(".*" + extractRegex + ".*", Pattern.DOTALL);
			final File sourceFile;
			// A leading slash means relative to the workspace root: "/proj/ver.txt" becomes
			// <root>/proj/ver.txt.
			if (sourceFilename.startsWith("/"))
				sourceFile = new File(project.workspace().root(), sourceFilename.substring(1));
			else {
				File f = null;
				// Source roots are tried in order and the first existing file wins; f stays null
				// when no root contains the file.
				for (final Project.Sources source : project.getSources()) {
					final File fx = new File(source.root(), sourceFilename);
					if (fx.exists()) {
						f = fx;
						break;
					}
				}
				sourceFile = f;
			}
			return getVersion(sourceFile, extract, assembly);
		} catch (final Exception x) {
			return null;
		}
	}

	/**
	 * Matches the file content against the pattern and builds the result from
	 * the assembly spec, in which $(n) stands for the n-th captured group and
	 * a backslash escapes the next character.
	 */
	public static String getVersion(final File source, final Pattern extract, final String assembly) {
		// The whole file is read into memory in 1024-byte chunks, and each chunk is decoded with
		// the platform default charset.
		try (final BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));) {
			final StringBuilder fileContent = new StringBuilder();
			int inBuffer;
			final byte[] buffer = new byte[1024];
			while ((inBuffer = in.read(buffer)) > -1)
				if (inBuffer > 0)
					fileContent.append(new String(buffer, 0, inBuffer));
			// And we build a list of all matches...
			final String[] groups;
			final Matcher m = extract.matcher(fileContent);
			// When the content does not match, groups is empty, and every $(n) reference is then
			// copied literally.
			if (m.matches()) {
				final int groupCount = m.groupCount();
				groups = new String[groupCount];
				for (int i = 0; i < groupCount; i++)
					groups[i] = m.group(i + 1);
			} else
				groups = new String[0];
			// Assemble result...
			final StringBuilder sb = new StringBuilder();
			final int len = assembly.length();
			boolean isEscaped = false;
			// State 0 copies plain text, state 1 follows a '$', and state 2 is inside "$("
			// collecting the index up to ')'; startIndex marks the first index character.
			int state = 0;
			for (int i = 0, startIndex = 0; i < len; i++) {
				final char c = assembly.charAt(i);
				if (isEscaped) {
					sb.append(c);
					isEscaped = false;
				} else
					switch (state) {
					default:
						assert (false);
					case 0:
						// A backslash makes the next character literal, so "\$(1)" yields "$(1)"
						// unexpanded; escaping works only in state 0.
						if (c == '\\')
							isEscaped = true;
						else if (c == '$')
							state = 1;
						else
							sb.append(c);
						break;
					case 1:
						if (c == '(') {
							state = 2;
							startIndex = i + 1;
						} else {
							// A '$' not followed by '(' is emitted as written, so "$x" stays "$x".
							sb.append('$').append(c);
							state = 0;
						}
						break;
					case 2:
						if (c == ')') {
							final String indexString = assembly.substring(startIndex, i);
							try {
								final int index = Integer.parseInt(indexString);
								// Group numbers are 1-based: with groups {"2","5"}, the assembly
								// "$(1).$(2)" yields "2.5".
								sb.append(groups[index - 1]);
							} catch (final NumberFormatException | ArrayIndexOutOfBoundsException x) {
								// A non-numeric or out-of-range index, such as $(0) or $(abc), is
								// copied back literally along with its closing parenthesis.
								sb.append("$(").append(indexString).append(c);
							}
							state = 0;
						}
						break;
					}
			}
			// Characters pending in state 1 or 2 are only emitted on a later character, so a
			// trailing "$" or an unterminated "$(3" is dropped.
			return sb.toString();
		} catch (final IOException x) {
		}
		// Only IOException leads to null here; runtime exceptions reach the caller, where the
		// project overload turns them into null.
		return null;
	}

	/**
	 * Configures the global logger once. Parent handlers are turned off so records go only to the
	 * handler added here, and the level is ALL. The file pattern uses %u and %g for the unique and
	 * generation numbers across up to 10 files. If the handler cannot be created, the failure is
	 * printed and logged, and the logger is still returned.
	 */
	public static synchronized Logger logger() {
		if (logger == null) {
			logger = Logger.getGlobal();
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.ALL);
			try {
				final File logFile = new File(System.getProperty("java.io.tmpdir"), "boxer-%u%g.log");
				final FileHandler fileHandler = new FileHandler(logFile.toString(), Integer.MAX_VALUE, 10);
				fileHandler.setLevel(Level.ALL);
				fileHandler.setFormatter(new LogFormatter());
				logger.addHandler(fileHandler);
			} catch (final IOException bummer) {
				System.err.println("Cannot initialize logger: " + bummer);
				logger.log(Level.WARNING, "Cannot initialize logger", bummer);
			}
		}
		return logger;
	}

	/**
	 * Settings are fetched once for this class and cached; synchronization makes concurrent first
	 * calls share one instance.
	 */
	public static synchronized Settings getSettings() {
		if (preferences == null)
			preferences = Settings.getInstance(Util.class);
		return preferences;
	}

	public static synchronized List<String> getMessageDigestAlgorithms(final Project project) {
		final List<String> digestNames = new ArrayList<>();
		final Provider[] providers = Security.getProviders();
		for (int i = 0; i != providers.length; i++) {
			// Provider keys look like "MessageDigest.SHA-256" or alias keys such as
			// "Alg.Alias.MessageDigest.SHA1"; the text after "MessageDigest." is the algorithm
			// name.
			for (final Object entry : providers[i].keySet()) {
				final String algorithm = (String)entry;
				int index;
				if ((index = algorithm.indexOf("MessageDigest.")) > -1) {
					String item = algorithm.substring(index + "MessageDigest.".length());
					// Keys containing a space are skipped, as are names without a digit. Hyphens
					// are removed, so "SHA-256" is recorded as "SHA256", while a digit-free name
					// is left out.
					if (item.indexOf(" ") < 0 && item.matches(".*[0-9]+.*")) {
						item = item.replaceAll("-", "");
						if (!digestNames.contains(item)) {
							// A prefix before "MessageDigest." (index > 0) marks the name as
							// legacy, but only when it was not already listed.
							if (index > 0) {
								if (legacyNames == null)
									legacyNames = new ArrayList<>();
								legacyNames.add(item);
								logger().log(Level.FINEST, "Unusual (deprecated?) class name for '" + item + "': " + algorithm);
							}
							digestNames.add(item);
							logger().log(Level.CONFIG, "Recognized available MessageDigest algorithm '" + item + "' (" + algorithm + ")");
						}
					}
				}
			}
		}
		// Digests the project picked earlier but not found above are probed with
		// MessageDigest.getInstance. Ones that resolve are added and marked legacy; the others are
		// only logged.
		if (project != null) {
			for (final String algorithm : project.getDigestsPicked()) {
				if (!digestNames.contains(algorithm)) {
					try {
						MessageDigest.getInstance(algorithm);
						digestNames.add(algorithm);
						if (legacyNames == null)
							legacyNames = new ArrayList<>();
						// legacyNames is static and only grows across calls, so
						// isLegacyMessageDigestAlgorithm reflects every earlier call.
						legacyNames.add(algorithm);
						logger().log(Level.CONFIG, "Previously used (legacy?) MessageDigest algorithm '" + algorithm + "' appears available but was not indicated to be available.");
					} catch (final NoSuchAlgorithmException x) {
						logger().log(Level.CONFIG, "Previously used (legacy?) MessageDigest algorithm '" + algorithm + "' is no longer available!");
					}
				}
			}
		}
		return digestNames;
	}

	/**
	 * Before any getMessageDigestAlgorithms call this is false for every name.
	 */
	public static boolean isLegacyMessageDigestAlgorithm(final String algorithm) {
		if (legacyNames != null && legacyNames.contains(algorithm))
			return true;
		return false;
	}

	public static void setKnownWorkspaces(final List<Workspace> workspaces) {
		final Settings prefs = getSettings();
		final List<String> all = new ArrayList<>();
		for (final Workspace w : workspaces)
			all.add(w.root().toString());
		// getKnownWorkspaces and findProjects read the stored list back under the same
		// "workspaces" key.
		prefs.put("workspaces", all, null);
	}

	public static List<Workspace> getKnownWorkspaces() {
		final List<Workspace> result = new ArrayList<>();
		final Settings prefs = getSettings();
		final List<String> workspaceNames = prefs.get("workspaces", null, null);
		if (workspaceNames != null)
			for (final String ws : workspaceNames) {
				final File f = new File(ws);
				// Entries that are no longer directories are skipped with a warning, and
				// workspaces that fail to load are logged, so the result can be shorter than the
				// stored list.
				if (f.isDirectory())
					try {
						final Workspace workspace = new Workspace(f);
						result.add(workspace);
					} catch (final ParserConfigurationException | SAXException | IOException x) {
						logger().log(Level.SEVERE, "Failed to open workspace  " + f, x);
					}
				else
					logger().log(Level.WARNING, "Workspace '" + f + "' is not a directory, was it deleted?");
			}
		// Sorted by root path through Workspace.compareTo.
		Collections.sort(result);
		return result;
	}

	public static void setCurrentWorkspace(final String name) {
		final Settings prefs = getSettings();
		prefs.put("current-workspace", name);
	}

	public static String getCurrentWorkspace() {
		final Settings prefs = getSettings();
		// Only the name string is stored; the default passed here is null.
		return prefs.get("current-workspace", (String)null);
	}

	public static List<Project> findProject(final String projectDirectory) {
		final List<String> projectNames = new ArrayList<>();
		projectNames.add(projectDirectory);
		// A single name goes through findProjects, so zero or several matches still raise its
		// IllegalArgumentException.
		return findProjects(projectNames);
	}

	/**
	 * @throws IllegalArgumentException when a name matches no project or more
	 *         than one project
	 */
	public static List<Project> findProjects(final List<String> names) {
		final List<Project> projects = new ArrayList<>();
		final Settings prefs = getSettings();
		final List<String> workspaceNames = prefs.get("workspaces", null, null);
		// Errors for every name are collected and thrown together at the end, so one bad name
		// still reports the others; NL is set when the builder is first created.
		StringBuilder errorMessage = null;
		String NL = null;
		for (final String name : names) {
			final List<Project> result = findProject(workspaceNames, name);
			if (result.size() == 1)
				projects.add(result.get(0));
			else if (result.isEmpty())
				if (errorMessage == null) {
					errorMessage = new StringBuilder();
					NL = System.getProperty("line.separator");
					errorMessage.append("ERROR: Cannot process project(s):").append(NL);
					errorMessage.append("\tNo project matched '").append(name).append("'").append(NL);
				} else
					errorMessage.append("\tNo project matched '").append(name).append("'").append(NL);
			else {
				if (errorMessage == null) {
					errorMessage = new StringBuilder();
					NL = System.getProperty("line.separator");
					errorMessage.append("ERROR: Cannot process project(s):").append(NL);
					errorMessage.append("\tMore than one project matched '").append(name).append("'").append(NL);
				} else
					errorMessage.append("\tMore than one project matched '").append(name).append("'").append(NL);
				// Each ambiguous name is followed by the roots of its candidates, indented one
				// level deeper.
				for (final Project p : result)
					errorMessage.append("\t\t").append(p.root()).append(NL);
			}
		}
		if (errorMessage != null)
			throw new IllegalArgumentException(errorMessage.toString());
		return projects;
	}

	private static List<Project> findProject(final List<String> workspaceNames, final String projectDirectory) {
		final List<Project> candidates = new ArrayList<>();
		File p = new File(projectDirectory), w = p.getParentFile();
		// Only a bare name with no parent directory is searched; a name such as "dir/proj" has a
		// parent and gets an empty list.
		if (w == null && workspaceNames != null) {
			final String ucName = projectDirectory.toUpperCase();
			workspace:{
				for (final String ws : workspaceNames) {
					final File f = new File(ws);
					if (f.isDirectory())
						try {
							// Each workspace is opened again from disk on every lookup, and a
							// workspace that fails to parse is skipped without logging.
							final Workspace workspace = new Workspace(f);
							for (final Project project : workspace.projects()) {
								final String name = project.name();
								// An exact name match wins: earlier partial candidates are
								// discarded, and the labeled break ends the search over all
								// workspaces.
								if (name.equals(projectDirectory)) {
									w = f;
									p = new File(w, projectDirectory);
									candidates.clear();
									candidates.add(project);
									break workspace;
								}
								// Otherwise a case-insensitive substring match adds a candidate,
								// e.g. "core" matches both "CoreLib" and "app-core".
								if (name.toUpperCase().indexOf(ucName) > -1)
									candidates.add(project);
							}
						} catch (final ParserConfigurationException | SAXException | IOException x) {
						}
				}
			}
			return candidates;
		}
		return candidates;
	}

	private static Logger logger;

    private static Settings preferences;

    /**
     * A Formatter that prints any thrown exception chain to standard error and returns only the
     * message with a level prefix: "ERROR: " for SEVERE, "WARNING: " for WARNING, ">>> " for
     * CONFIG, none for other levels.
     */
    public static final class PlainLog
    		extends Formatter {
		PlainLog() {
		}

		@Override public String format(final LogRecord record) {
			final String message;
			Throwable t = record.getThrown();
			if (t != null) {
				final StringBuilder sb = new StringBuilder();
				while (t != null) {
					final String msg = t.getMessage();
					// Each exception in the chain prints its class name and trimmed message, then
					// frames such as "\tat Cls#run (Cls.java:12)". A negative line number leaves
					// out ":12", and native frames without a file print " (native)".
					sb.append(t.getClass().getName()).append(": ").append((msg == null ? "" : msg.trim())).append(EOLN);
					for (final StackTraceElement e : t.getStackTrace()) {
						sb.append("\tat ").append(e.getClassName()).append('#').append(e.getMethodName());
						final String filename = e.getFileName();
						final int fileline = e.getLineNumber();
						final boolean isNative = e.isNativeMethod();
						if (filename != null) {
							sb.append(" (").append(filename);
							if (fileline >= 0)
								sb.append(":").append(fileline);
							sb.append(')').append(EOLN);
						} else if (isNative)
							sb.append(" (native)").append(EOLN);
						else
							sb.append(EOLN);
					}
					t = t.getCause();
					if (t != null)
						sb.append("Caused by ");
				}
				// The stack text goes straight to stderr instead of into the returned string, so
				// handlers using this formatter write only the message line.
				System.err.println(sb.toString());
			}
			final Level level = record.getLevel();
			// record.getMessage() is used as it is; parameters are not substituted into it.
			if (level == Level.SEVERE)
				message = "ERROR: " + record.getMessage() + EOLN;
			else if (level == Level.WARNING)
				message = "WARNING: " + record.getMessage() + EOLN;
			else if (level == Level.CONFIG)
				message = ">>> " + record.getMessage() + EOLN;
			else
				message = record.getMessage() + EOLN;
			return message;
		}

		/**
		 * The platform line separator, read once per formatter instance.
		 */
		private final String EOLN = System.getProperty("line.separator");
    }

    private static List<String> legacyNames;

}
