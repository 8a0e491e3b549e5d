/*
 * Loads a workspace directory by trying each of its entries as a project. The constructor builds
 * one validating, namespace-aware and XInclude-aware SAX parser, which is offered to the package
 * through saxParser(). It keeps the loaded projects both as a sorted list and in a map keyed by
 * entry name. The display name is saved in the settings under a key built from the root path.
 * Ordering, equality and hashing all follow the root File.
 */
package com.solvora.boxer2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Workspace
		implements Comparable<Workspace> {

	/**
	 * Opens the workspace directory and loads every usable project in it.
	 * @throws IOException when root is not an existing directory
	 */
	public Workspace(final File root)
			throws ParserConfigurationException, SAXException, IOException {
		if (!root.exists() || !root.isDirectory())
			throw new IOException("Not an existing workspace directory: " + root);
		this.root = root;
		// The saved name is keyed by the full root path and falls back to the directory's own
		// name.
		this.name = Util.getSettings().get("workspace-name-" + root, root.getName());

		final SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(true);
		spf.setNamespaceAware(true);
		spf.setXIncludeAware(true);
		// The parser is assigned before the project loop, so it is already set when each Project
		// receives this workspace.
		this.saxParser = spf.newSAXParser();
		// IOException and SAXException are logged as warnings with the cause.
		// IllegalArgumentException is logged at CONFIG with only its message, and the entry is
		// skipped.
		for (final String name : root.list())
			try {
				final Project p = new Project(this, name);
				projects.add(p);
				projectMap.put(name, p);
			} catch (final IOException | SAXException x) {
				Util.logger().log(Level.WARNING,
						"Unusable project: " + name,
						x);
			} catch (final IllegalArgumentException x) {
				Util.logger().log(Level.CONFIG,
						x.getMessage());
			}
		Collections.sort(projects);
	}

	public File root() {
		return root;
	}

	/**
	 * Sets the display name; a null, empty or directory-equal name resets it
	 * to the directory name.
	 */
	public void setName(final String name) {
		// Null, empty, or the directory's own name stores null for the key, so going back to the
		// default leaves no custom name saved.
		if (name == null || name.length() == 0 || name.equals(root.getName())) {
			this.name = root.getName();
			Util.getSettings().put("workspace-name-" + root, (String)null);
		} else {
			this.name = name;
			Util.getSettings().put("workspace-name-" + root, name);
		}
	}

	public String getName() {
		return name;
	}

	SAXParser saxParser() {
		return saxParser;
	}

	public Project findProject(final String name) {
		return projectMap.get(name);
	}

	public List<Project> projects() {
		// A copy is returned, so callers cannot change the sorted internal list; the Project
		// objects themselves are shared.
		final List<Project> result = new ArrayList<>();
		result.addAll(projects);
		return result;
	}

	/**
	 * Return a *pretty-printed* (i.e., dense) plain-text representation of the
	 * workspace.
	 */
	@Override public String toString() {
		final StringBuilder sb = new StringBuilder();
		final String NL = System.getProperty("line.separator");
		sb.append("Workspace '" + root + "'");
		for (final Project p : projects()) {
			sb.append(NL).append("\tProject ").append(p.name());
			sb.append(NL).append("\t\tPath: ").append(p.root());
			sb.append(NL).append("\t\tSources:");
			for (final Project.Sources r : p.getSources())
				sb.append(NL).append("\t\t\t").append(r);
			for (final Project.ProjectReference r : p.getProjects())
				sb.append(NL).append("\t\t\t").append(r);
			for (final Project.Classpath r : p.getClasspath())
				sb.append(NL).append("\t\t\t").append(r);
			for (final Project.Library r : p.getLibraries())
				sb.append(NL).append("\t\t\t").append(r);
		}
		return sb.toString();
	}

	/**
	 * Workspaces order by root path, and equals and hashCode agree with this order.
	 */
	@Override public int compareTo(final Workspace other) {
		return root.compareTo(other.root);
	}

	@Override public boolean equals(final Object other) {
		if (other instanceof Workspace)
			if (compareTo((Workspace)other) == 0)
				return true;
			else
				return false;
		else
			return false;
	}

	@Override public int hashCode() {
		return root.hashCode();
	}

	/**
	 * projectMap is keyed by the directory entry name and answers findProject; projects holds the
	 * same objects, sorted once in the constructor.
	 */
	private final Map<String, Project> projectMap = new HashMap<>();
	private final List<Project> projects = new ArrayList<>();
	private final File root;
	private String name;
	private final SAXParser saxParser;

}
