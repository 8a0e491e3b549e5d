/*
 * Main window of a desktop tool that lists Eclipse workspaces and their projects and lets the user
 * configure, package, rename or give icons to them. A combo box picks one registered workspace or
 * all of them, and its item listener refills the list model with ComboEntry rows through the two
 * loadModel overloads; the cell renderer indents projects when workspace header rows are mixed in.
 * Selecting rows enables Configure and Package, and configureProject keeps one ProjectConfig
 * window per project in the shared open map, which the renderer also reads to draw open projects
 * in bold. Packaging shows a modal results dialog while a SwingWorker runs each project through
 * the Builder steps and copies log messages into its text area. Window bounds and the current
 * workspace go through Util's settings, and shutdown stores them and saves every open project
 * before exiting.
 */
package com.solvora.boxer2.swing7;

import com.solvora.Filename;
import com.solvora.Settings;
import com.solvora.boxer2.Builder;
import com.solvora.boxer2.Manifest;
import com.solvora.boxer2.Project;
import com.solvora.boxer2.Util;
import com.solvora.boxer2.Workspace;
import com.solvora.swing.About;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Apart from the open map, the window's state lives in local variables of the constructor, which
 * the anonymous listeners capture and share.
 */
public class ProjectSelect extends JFrame {
	/**
	 * One row of the project list: either a workspace header or a project. Each constructor sets
	 * exactly one of the two fields and leaves the other null.
	 */
	private class ComboEntry {
		private final Workspace workspace;
		private final Project project;

		ComboEntry(Workspace workspace) {
			this.workspace = workspace;
			this.project = null;
		}

		ComboEntry(Project project) {
			this.workspace = null;
			this.project = project;
		}

		/**
		 * A row counts as a project only by its project field, so a header row answers false here.
		 */
		boolean isProject() {
			if (this.project != null) {
				return (true);
			} else {
				return (false);
			}
		}

		Workspace workspace() {
			return (this.workspace);
		}

		Project project() {
			return (this.project);
		}
	}

	/**
	 * One item of the workspace combo box. The no-argument form leaves the workspace null and
	 * stands for the "All Workspaces" choice.
	 */
	private class WorkspaceEntry {
		private final Workspace workspace;

		WorkspaceEntry() {
			this.workspace = null;
		}

		WorkspaceEntry(Workspace workspace) {
			this.workspace = workspace;
		}

		Workspace workspace() {
			return (this.workspace);
		}
	}

	/**
	 * Swing calls this one label for every cell, so each call must reset font, text, tooltip and
	 * colours, or values from the previous cell would remain.
	 */
	private class WorkspaceEntryRenderer extends JLabel implements ListCellRenderer<WorkspaceEntry> {
		private final Font normalFont;
		private final Font specialFont;

		private static final long serialVersionUID = 5180572958376992560L;

		WorkspaceEntryRenderer() {
			setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 0));
			// Both fonts are derived once from the label's default font, so rendering swaps them
			// without creating new fonts.
			this.specialFont = getFont().deriveFont(Font.ITALIC);
			this.normalFont = getFont().deriveFont(Font.PLAIN);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends WorkspaceEntry> list, WorkspaceEntry workspace,
				int index, boolean isSelected, boolean hasFocus) {
			final Workspace w = workspace.workspace();
			// A null workspace marks the "All Workspaces" entry, drawn in italics and without a
			// tooltip.
			if (w == null) {
				setFont(this.specialFont);
				setText("All Workspaces");
				setToolTipText(null);
			} else {
				setFont(this.normalFont);
				setText(w.getName());
				setToolTipText(w.root().toString());
			}
			// The label is opaque only while selected, so the selection background is painted and
			// unselected cells show the list's own background.
			if (isSelected) {
				setOpaque(true);
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
			} else {
				setOpaque(false);
				setForeground(list.getForeground());
				setBackground(list.getBackground());
			}
			return (this);
		}
	}

	/**
	 * Renders both header and project rows. Workspace headers are bold and 10% larger; projects
	 * use plain type, italics for sub-projects, and bold or bold italic while a configuration
	 * window for them is open.
	 */
	private class ComboEntryRenderer extends JLabel implements ListCellRenderer<ComboEntry> {
		/**
		 * True when the list holds workspace headers; then projects get a 24 pixel left inset so
		 * they sit beneath their header, else only 4 pixels.
		 */
		private boolean isMixedMode;
		private final Font workspaceFont;
		private final Font projectFont;
		private final Font subProjFont;
		private final Font projectFontOpen;
		private final Font subProjFontOpen;
		private final Border workspaceBorder;
		private final Border projectBorderMixed;
		private final Border projectBorderSingle;

		private static final long serialVersionUID = -4986798575957253247L;

		ComboEntryRenderer(JList<ComboEntry> list) {
			// Example: a 12 point list font gives workspace headers at 13.2 points bold.
			final float size = list.getFont().getSize2D();
			this.workspaceFont = list.getFont().deriveFont(Font.BOLD).deriveFont(size * 1.1f);
			this.workspaceBorder = BorderFactory.createEmptyBorder(3, 4, 3, 0);
			this.projectFont = list.getFont().deriveFont(Font.PLAIN);
			this.subProjFont = list.getFont().deriveFont(Font.ITALIC);
			this.projectFontOpen = list.getFont().deriveFont(Font.BOLD);
			this.subProjFontOpen = list.getFont().deriveFont(Font.BOLD | Font.ITALIC);
			this.projectBorderMixed = BorderFactory.createEmptyBorder(2, 24, 2, 0);
			this.projectBorderSingle = BorderFactory.createEmptyBorder(2, 4, 2, 0);
		}

		void setMixedMode(boolean isMixedMode) {
			this.isMixedMode = isMixedMode;
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends ComboEntry> list, ComboEntry entry, int index,
				boolean isSelected, boolean hasFocus) {
			if (entry.isProject()) {
				final Project project = entry.project();
				if (project.isSubproject()) {
					// The open map belongs to the enclosing frame; a project with a configuration
					// window in it is drawn in bold.
					if (open.containsKey(project)) {
						setFont(this.subProjFontOpen);
					} else {
						setFont(this.subProjFont);
					}
					setToolTipText("<html>Packaged as part of one or more<br>other projects and not by itself.<br>"
							+ project.root().toString());
				} else {
					if (open.containsKey(project)) {
						setFont(this.projectFontOpen);
					} else {
						setFont(this.projectFont);
					}
					setToolTipText(project.root().toString());
				}
				setText(project.name());
				setIcon(project.getIcon());
				if (this.isMixedMode) {
					setBorder(this.projectBorderMixed);
				} else {
					setBorder(this.projectBorderSingle);
				}
			} else {
				final Workspace workspace = entry.workspace();
				setFont(this.workspaceFont);
				setText(workspace.getName());
				// The icon is cleared explicitly because the same label just rendered a project
				// row that may have had one.
				setIcon(null);
				setToolTipText("<html>Workspace for projects:<br>" + workspace.root());
				setBorder(this.workspaceBorder);
			}
			if (isSelected) {
				setOpaque(true);
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
			} else {
				setOpaque(false);
				setForeground(list.getForeground());
				setBackground(list.getBackground());
			}
			return (this);
		}
	}

	/**
	 * Maps each project to its one open configuration window. Entries are added by
	 * configureProject and removed when that window closes; the renderer and shutdown read it.
	 */
	private final Map<Project, ProjectConfig> open = new HashMap<Project, ProjectConfig>();

	/**
	 * HTML shown in the About dialog, with the version and date values from Util filled in.
	 */
	private static final String ABOUT_HTML_BODY = "<b>Boxer</b> " + Util.VERSION + " (" + Util.VERDATE + ")<br>\n"
			+ "Copyright \u00A9 " + Util.CPYEARS + " by A. N. Developer<br>\n"
			+ "All rights reserved<br>" + "<p>Uses Eclipse .classpath information to assist in packaging Java software"
			+ " for distribution. For more information, updates, and documentation, please visit "
			+ "<a href=\"http://boxer-tool.example/boxer.html\">http://boxer-tool.example/boxer.html</a></p>"
			+ "<p>My thanks also go to Pat Example for his awesome Silk icon set: "
			+ "<a href=\"http://www.famfamfam.com/lab/icons/silk/\">http://www.famfamfam.com/lab/icons/silk/</a></p>"
			+ "<p><b>License</b> (GNU General Public License v3)</p>"
			+ "<p>This program is free software: you can redistribute it and/or modify it under the terms of the GNU "
			+ "General Public License as published by the Free Software Foundation, either version 3 of the License, or"
			+ " (at your option) any later version.</p>"
			+ "<p>This program is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY; without "
			+ "even the implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU General "
			+ "Public License for more details.</p>"
			+ "<p>A copy of the GNU General Public License should be included with this program (inside the JAR "
			+ "and/or as a separate file)."
			+ " If not, see <a href=\"http://www.gnu.org/licenses/\">http://www.gnu.org/licenses/</a></p>";

	private static final long serialVersionUID = 4434901772620351660L;

	public ProjectSelect() {
		super("Boxer 2.0");

		// Kept as a final local so the anonymous listeners below can pass this window as a parent.
		final JFrame frame = this;

		final JButton about = new JButton("About", Images.getIcon("/img/information.png"));
		final JButton configure = new JButton("Configure", Images.getIcon("/img/wrench.png"));
		final JButton build = new JButton("Package", Images.getIcon("/img/package.png"));
		final JButton exit = new JButton("Exit", Images.getIcon("/img/cross.png"));
		final JButton addWorkspace = new JButton("Add\u2026", Images.getIcon("/img/folder.png"));
		final JButton forgetWorkspace = new JButton("Forget", Images.getIcon("/img/delete.png"));

		// These three start disabled because nothing is selected yet; the list and combo listeners
		// enable them.
		configure.setEnabled(false);
		build.setEnabled(false);
		forgetWorkspace.setEnabled(false);

		about.setToolTipText("Copyright, description, and license information");
		configure.setToolTipText("Configure how the selected project is to be packaged");
		build.setToolTipText("Package the selected project(s)");
		exit.setToolTipText("Exit Boxer");
		addWorkspace.setToolTipText("Register a new Workspace");
		forgetWorkspace.setToolTipText("<html>Unregister the selected workspace.<br>"
				+ "<em>Don't fear, nothing is deleted,</em> you<br>can always add/register it again.");

		about.setMnemonic('A');
		configure.setMnemonic('C');
		build.setMnemonic('P');
		exit.setMnemonic('X');
		addWorkspace.setMnemonic('D');
		forgetWorkspace.setMnemonic('T');

		{
			// Several icon sizes are given so the platform can pick the best one for title bar,
			// task bar and switcher.
			final List<Image> imageIcons = new ArrayList<Image>();
			imageIcons.add(Images.getImage("/img/boxer2-96.png"));
			imageIcons.add(Images.getImage("/img/boxer2-64.png"));
			imageIcons.add(Images.getImage("/img/boxer2-48.png"));
			imageIcons.add(Images.getImage("/img/boxer2-32.png"));
			imageIcons.add(Images.getImage("/img/boxer2-24.png"));
			imageIcons.add(Images.getImage("/img/boxer2-16.png"));
			setIconImages(imageIcons);
		}

		// The setting is clamped to at least 1, so a stored 0 or -3 still allows configuring a
		// single selected project.
		final int maxOpenConfigureAtOnce = Math.max(1, Util.getSettings().get("configure-open-at-once-max", 1));

		final DefaultListModel<ComboEntry> entryModel = new DefaultListModel<ComboEntry>();

		final JList<ComboEntry> listing = new JList<ComboEntry>(entryModel);

		final ComboEntryRenderer comboEntryRenderer = new ComboEntryRenderer(listing);

		listing.setCellRenderer(comboEntryRenderer);

		// Recomputes both buttons from the whole current selection on every change, ignoring
		// header rows.
		listing.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int subProjectCount = 0;
				final List<Project> projects = new ArrayList<Project>();
				for (final ComboEntry entry : listing.getSelectedValuesList()) {
					if (entry.isProject()) {
						final Project p = entry.project();
						if (p.isSubproject()) {
							++subProjectCount;
						}
						projects.add(p);
					}
				}
				// Configure is enabled when one project, up to the limit, is selected. With the limit at
				// 1, selecting two projects disables it, and so does selecting only workspace headers.
				configure.setEnabled(!projects.isEmpty() && projects.size() <= maxOpenConfigureAtOnce);
				// Package needs at least one selected project that is not a sub-project. Example:
				// one project and one sub-project give 2 - 1 = 1, enabled; a lone sub-project
				// gives 1 - 1 = 0, disabled.
				build.setEnabled(projects.size() - subProjectCount > 0);
			}
		});
		listing.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the configuration only when exactly one row is selected and
				// it is a project; double clicks on headers do nothing.
				if (e.getClickCount() == 2) {
					final int[] selected = listing.getSelectedIndices();
					if (selected.length == 1) {
						final ComboEntry entry = listing.getSelectedValue();
						if (entry.isProject()) {
							configureProject(frame, entry.project());
						}
					}
				} else if (e.isPopupTrigger()) {
					showPopupMenu(e);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopupMenu(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopupMenu(e);
				}
			}

			// One chooser for the life of this listener, so the icon dialog keeps its size and
			// settings between uses.
			private JFileChooser fileChooser = null;

			private void showPopupMenu(MouseEvent e) {
				// The row under the pointer is selected first, so the menu and the selection
				// listener both act on the row that was right-clicked. A negative index means the
				// list is empty.
				final int index = listing.locationToIndex(e.getPoint());
				if (index < 0) {
					return;
				}
				listing.setSelectedIndex(index);
				final ComboEntry entry = listing.getSelectedValue();
				final Workspace workspace;
				final Project project;
				if (entry.isProject()) {
					workspace = null;
					project = entry.project();
				} else {
					workspace = entry.workspace();
					project = null;
				}

				final JMenuItem mRename = new JMenuItem("Rename\u2026");
				final JMenuItem mConfigure = new JMenuItem("Configure\u2026");
				final JMenuItem mBuild = new JMenuItem("Build\u2026");
				final JMenuItem mSetIcon = new JMenuItem("Choose icon\u2026");
				final JMenuItem mDelIcon = new JMenuItem("Clear icon\u2026");

				final JPopupMenu popup = new JPopupMenu();
				popup.add(mRename);
				popup.addSeparator();
				popup.add(mConfigure);
				popup.add(mBuild);
				popup.addSeparator();
				popup.add(mSetIcon);
				popup.add(mDelIcon);

				// Header rows offer only Rename; project rows offer everything but Rename.
				// Disabled items carry tooltips saying why.
				if (workspace != null) {
					mRename.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							final String value = JOptionPane.showInputDialog(ProjectSelect.this,
									"Rename workspace '" + workspace.getName() + "'\n" + "An empty value restores "
											+ "the original",
									workspace.getName());
							// A null value means the dialog was cancelled, which leaves the name
							// as it was; repaint shows the new name without rebuilding the model.
							if (value != null) {
								workspace.setName(value);
								listing.repaint();
							}
						}
					});
					mConfigure.setEnabled(false);
					mBuild.setEnabled(false);
					mSetIcon.setEnabled(false);
					mDelIcon.setEnabled(false);
				} else {
					mRename.setEnabled(false);
					mRename.setToolTipText("Not a workspace; rename projects using Eclipse");

					mConfigure.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							configureProject(frame, project);
						}
					});
					// Sub-projects are packaged only as part of other projects, so their Build
					// item is disabled rather than wired.
					if (project.isSubproject()) {
						mBuild.setEnabled(false);
						mBuild.setToolTipText("Marked as a sub-project, not buildable by itself");
					} else {
						mBuild.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// The project is saved before the build so the build reads its
								// current settings.
								project.save();
								final List<Project> projects = new ArrayList<Project>();
								projects.add(project);
								buildProjects(frame, projects);
							}
						});
					}
					mSetIcon.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (fileChooser == null) {
								fileChooser = new JFileChooser();
							}
							// The chooser opens in the project's root each time, even though the
							// chooser itself is reused.
							fileChooser.setCurrentDirectory(project.root());
							fileChooser.setDialogTitle("Select Icon for '" + project.name() + "'");
							if (fileChooser.showOpenDialog(listing) == JFileChooser.APPROVE_OPTION) {
								final File picked = fileChooser.getSelectedFile();
								// try-with-resources closes the stream on both success and
								// failure; an open failure and an unreadable image both end in the
								// same error dialog.
								try (final InputStream input = new FileInputStream(picked)) {
									final BufferedImage bufferedImage = ImageIO.read(input);
									// ImageIO gives null for a file in no format it reads
									if (bufferedImage == null) {
										throw new IOException("Not an image that can be read: " + picked);
									}
									// The icon is saved with the project right away, and repaint
									// shows it in the list.
									project.setIcon(new ImageIcon(bufferedImage));
									project.save();
									listing.repaint();
								} catch (IOException x) {
									JOptionPane.showMessageDialog(listing, x.getMessage(), "Icon not changed",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					});
					// Clear icon is wired only when the project has an icon at the time the menu
					// is built.
					if (project.getIcon() == null) {
						mDelIcon.setEnabled(false);
						mDelIcon.setToolTipText("No project icon to remove");
					} else {
						mDelIcon.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								project.setIcon(null);
								project.save();
								listing.repaint();
							}
						});
					}
				}
				// The menu opens two pixels up and left of the pointer so the pointer rests over
				// its first item.
				popup.show(listing, e.getX() - 2, e.getY() - 2);
			}
		});

		final DefaultComboBoxModel<WorkspaceEntry> workspaceModel = new DefaultComboBoxModel<WorkspaceEntry>();
		// The first element is the "All Workspaces" item; as the first item added to an empty
		// model it is also the initial selection.
		workspaceModel.addElement(new WorkspaceEntry());
		final List<Workspace> knownWorkspaces = Util.getKnownWorkspaces();
		for (Workspace w : knownWorkspaces) {
			workspaceModel.addElement(new WorkspaceEntry(w));
		}

		final JComboBox<WorkspaceEntry> workspaceSelector = new JComboBox<WorkspaceEntry>(workspaceModel);
		workspaceSelector.setRenderer(new WorkspaceEntryRenderer());
		workspaceSelector.setToolTipText("Projects in one workspace, or in all registered workspaces");
		// Changing the selection fires a DESELECTED event for the old item and a SELECTED event
		// for the new one; only the latter reloads the list.
		workspaceSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					final WorkspaceEntry we = (WorkspaceEntry) workspaceSelector.getSelectedItem();
					// A null selection happens when the model has no items; the list is emptied
					// and no current workspace is stored.
					if (we == null) {
						forgetWorkspace.setEnabled(false);
						entryModel.clear();
						Util.setCurrentWorkspace(null);
					} else {
						final Workspace w = we.workspace();
						// "All Workspaces" lists every known workspace with header rows, and
						// Forget is disabled since there is no single workspace to remove.
						if (w == null) {
							forgetWorkspace.setEnabled(false);
							loadModel(Util.getKnownWorkspaces(), comboEntryRenderer, entryModel);
							Util.setCurrentWorkspace(null);
						} else {
							forgetWorkspace.setEnabled(true);
							loadModel(w, comboEntryRenderer, entryModel);
							// The chosen workspace's name is stored so the next start can select
							// it again in the block below.
							Util.setCurrentWorkspace(w.getName());
						}
					}
				}
			}
		});

		{
			// Restores the workspace chosen in the last session by matching its stored name
			// against the combo items; header-less entries with a null workspace are skipped.
			boolean loadedWorkspace = false;
			final String savedWorkspace = Util.getCurrentWorkspace();
			if (savedWorkspace != null) {
				final int count = workspaceModel.getSize();
				for (int i = 0; i < count; ++i) {
					final WorkspaceEntry we = workspaceModel.getElementAt(i);
					final Workspace w = we.workspace();
					if (w != null) {
						if (savedWorkspace.equals(w.getName())) {
							// Selecting the item also fires the item listener registered above,
							// before this block loads the same workspace.
							workspaceSelector.setSelectedItem(we);
							forgetWorkspace.setEnabled(true);
							loadModel(w, comboEntryRenderer, entryModel);
							loadedWorkspace = true;
							break;
						}
					}
				}
			}
			// No saved workspace matched: show all workspaces
			if (!loadedWorkspace) {
				// Reached when no name was stored or no known workspace has that name; the combo
				// box still shows its first item, "All Workspaces".
				loadModel(knownWorkspaces, comboEntryRenderer, entryModel);
			}
		}

		addWorkspace.addActionListener(new ActionListener() {
			private JFileChooser fileChooser;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (fileChooser == null) {
					// Created on first use and kept, starting in the user's home directory and
					// limited to choosing directories.
					fileChooser = new JFileChooser(System.getProperty("user.home"));
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					fileChooser.setDialogTitle("Select Eclipse Workspace");
				}
				final int choice = fileChooser.showOpenDialog(ProjectSelect.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					try {
						final Workspace w = new Workspace(fileChooser.getSelectedFile());
						final WorkspaceEntry wEntry = new WorkspaceEntry(w);
						final List<Workspace> all = Util.getKnownWorkspaces();
						// A workspace already in the known list is neither added again nor
						// selected; a new one is stored, appended and selected, which reloads the
						// list through the item listener.
						if (!all.contains(w)) {
							all.add(w);
							Util.setKnownWorkspaces(all);
							workspaceModel.addElement(wEntry);
							workspaceModel.setSelectedItem(wEntry);
						}
					} catch (ParserConfigurationException | SAXException | IOException x) {
						x.printStackTrace();
					}
				}
			}
		});
		forgetWorkspace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Forget is enabled only while a specific workspace is selected, so this removes
				// that workspace from the stored list and from the combo box, which then selects
				// another item and reloads the list through the item listener.
				final WorkspaceEntry we = (WorkspaceEntry) workspaceSelector.getSelectedItem();
				if (we != null) {
					final List<Workspace> all = Util.getKnownWorkspaces();
					all.remove(we.workspace());
					Util.setKnownWorkspaces(all);
					workspaceSelector.removeItem(we);
				}
			}
		});

		// A one-row grid gives all four command buttons the width of the widest; the right-aligned
		// flow panel around it keeps them at that size on the right.
		final JPanel equalSize = new JPanel(new GridLayout(1, 0, 4, 0));
		equalSize.add(about);
		equalSize.add(configure);
		equalSize.add(build);
		equalSize.add(exit);

		final JPanel commandRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		commandRow.add(equalSize);

		final JPanel listingPanel = new JPanel(new BorderLayout());
		listingPanel.add(BorderLayout.CENTER, new JScrollPane(listing));
		listingPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

		final JPanel workspaceAddForget = new JPanel(new GridLayout(1, 0, 0, 0));
		workspaceAddForget.add(addWorkspace);
		workspaceAddForget.add(forgetWorkspace);
		workspaceAddForget.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

		final JPanel selectorRow = new JPanel(new BorderLayout());
		selectorRow.add(BorderLayout.CENTER, workspaceSelector);
		selectorRow.add(BorderLayout.EAST, workspaceAddForget);

		final JPanel layout = new JPanel(new BorderLayout());
		layout.add(BorderLayout.NORTH, selectorRow);
		layout.add(BorderLayout.CENTER, listingPanel);
		layout.add(BorderLayout.SOUTH, commandRow);
		layout.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		about.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showAbout(frame, listing.getFont());
			}
		});
		configure.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses the first selected row; the selection listener enables Configure only when
				// a project is selected.
				final ComboEntry entry = listing.getSelectedValue();
				if (entry.isProject()) {
					final Project p = entry.project();
					configureProject(frame, p);
				}
			}
		});
		build.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Header rows in the selection are dropped; sub-projects are passed on and skipped
				// during the build with a warning.
				final List<Project> projects = new ArrayList<Project>();
				for (final ComboEntry entry : listing.getSelectedValuesList()) {
					if (entry.isProject()) {
						projects.add(entry.project());
					}
				}
				if (projects.isEmpty()) {
					return;
				}
				// Each project is saved first so the build works from its current configuration.
				for (Project p : projects) {
					p.save();
				}
				buildProjects(frame, projects);
			}
		});
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				shutdown();
			}
		});
		// The close box goes through shutdown as well, which is why the default close operation is
		// set to do nothing.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				shutdown();
			}
		});
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setContentPane(layout);
		pack();
		// The packed size is raised to at least 400 by 600 and offered as the default for the
		// stored main-window-xywh bounds.
		Rectangle bounds = frame.getBounds();
		bounds.width = Math.max(bounds.width, 400);
		bounds.height = Math.max(bounds.height, 600);
		frame.setBounds(Util.getSettings().get("main-window-xywh", bounds));
	}

	/**
	 * Hides the window, stores its bounds, then hides, saves and disposes every open configuration
	 * window before ending the JVM with status 0.
	 */
	public void shutdown() {
		setVisible(false);
		Util.getSettings().put("main-window-xywh", this.getBounds());
		final Settings settings = Util.getSettings();
		boolean isFirst = true;
		// Only the first window in the map's iteration order has its bounds stored, and HashMap
		// order gives no particular project.
		for (ProjectConfig p : this.open.values()) {
			p.setVisible(false);
			p.save();
			if (isFirst) {
				settings.put("project-window-xywh", p.getBounds());
				isFirst = false;
			}
			p.dispose();
		}
		dispose();
		System.exit(0);
	}

	/**
	 * Keeps one configuration window per project: a new one is created and recorded in open, an
	 * existing one is restored from an icon if needed and brought to the front.
	 */
	private void configureProject(JFrame frame, Project project) {
		final ProjectConfig w = open.get(project);
		if (w == null) {
			final ProjectConfig c = new ProjectConfig(project);
			c.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// On close the project leaves the map, so the renderer drops its bold font and
					// the next configure request builds a new window.
					open.remove(project);
					// Removed so the listener does not keep a reference to the disposed window.
					c.removeWindowListener(this);
					Util.getSettings().put("project-window-xywh", c.getBounds());
					final int extendedState = frame.getExtendedState();
					// Clearing the ICONIFIED bit restores the main window if it was minimised;
					// subtracting only works because the test shows the bit is set.
					if ((extendedState & Frame.ICONIFIED) == Frame.ICONIFIED) {
						frame.setExtendedState(extendedState - Frame.ICONIFIED);
					}
					repaint();
					frame.setVisible(true);
					frame.toFront();
				}
			});
			this.open.put(project, c);
			final Settings settings = Util.getSettings();
			// Reuses the last stored configuration window bounds; with none stored, the packed
			// window is placed 32 pixels right of and below this one, at least 800 by 600.
			// Example: main window at (100, 50) puts it at (132, 82).
			Rectangle bounds = settings.get("project-window-xywh", (Rectangle) null);
			if (bounds == null) {
				c.pack();
				final Rectangle parent = this.getBounds();
				bounds = c.getBounds();
				bounds.x = parent.x + 32;
				bounds.y = parent.y + 32;
				bounds.width = Math.max(bounds.width, 800);
				bounds.height = Math.max(bounds.height, 600);
			}
			c.setBounds(bounds);
			c.setVisible(true);
		} else {
			final int extendedState = w.getExtendedState();
			if ((extendedState & Frame.ICONIFIED) == Frame.ICONIFIED) {
				w.setExtendedState(extendedState - Frame.ICONIFIED);
			}
			w.setVisible(true);
			w.toFront();
		}
	}

	/**
	 * The dialog is document-modal, so setVisible blocks until Escape hides it or it is closed.
	 */
	static void showAbout(final JFrame parent, Font font) {
		final JDialog d = new JDialog(parent, "About Boxer", Dialog.ModalityType.DOCUMENT_MODAL);
		final About about = new About(ABOUT_HTML_BODY, font, Images.getIcon("/img/boxer2-128.png"), true);
		about.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		d.setContentPane(about);
		d.setSize(640, 500);
		d.setLocationRelativeTo(parent);
		d.setVisible(true);
	}

	/**
	 * Single-workspace form: only project rows, no headers, so the renderer uses the narrow
	 * project inset.
	 */
	private void loadModel(Workspace workspace, ComboEntryRenderer renderer, DefaultListModel<ComboEntry> model) {
		model.clear();
		for (Project p : workspace.projects()) {
			model.addElement(new ComboEntry(p));
		}
		renderer.setMixedMode(false);
	}

	/**
	 * All-workspaces form: each workspace's header row is followed by its projects, and the
	 * renderer switches to the indented inset.
	 */
	private void loadModel(List<Workspace> workspaces, ComboEntryRenderer renderer, DefaultListModel<ComboEntry> model) {
		model.clear();
		for (Workspace w : workspaces) {
			model.addElement(new ComboEntry(w));
			for (Project p : w.projects()) {
				model.addElement(new ComboEntry(p));
			}
		}
		renderer.setMixedMode(true);
	}

	/**
	 * Opens a modal results dialog and runs the build on a SwingWorker thread; the Close button
	 * stays disabled until the worker finishes, while Escape can hide the dialog at any time.
	 */
	static void buildProjects(JFrame frame, final List<Project> projects) {
		final JTextArea output = new JTextArea();
		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, output.getFont().getSize()));

		final JButton close = new JButton("Close", Images.getIcon("/img/cross.png"));
		close.setToolTipText("Close the window. You can also press ESCAPE");
		close.setEnabled(false);

		final JPanel cmdRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		cmdRow.add(close);
		cmdRow.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

		final JPanel layout = new JPanel(new BorderLayout());
		layout.add(BorderLayout.CENTER, new JScrollPane(output));
		layout.add(BorderLayout.SOUTH, cmdRow);
		layout.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		final JDialog d = new JDialog(frame, "Build Results", Dialog.ModalityType.DOCUMENT_MODAL);
		layout.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				d.setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		d.setContentPane(layout);
		d.setSize(640, 480);
		d.setLocationRelativeTo(frame);
		// The dialog is first sized to 640 by 480 and centred on the frame, and those bounds are
		// the default passed to the stored build-window-xywh setting.
		d.setBounds(Util.getSettings().get("build-window-xywh", d.getBounds()));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				d.setVisible(false);
			}
		});

		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() {
				buildProjects(projects, output);
				close.setEnabled(true);
				return (null);
			}
		}.execute();

		// Modal, so this blocks until the dialog is hidden, and only then are its bounds stored.
		d.setVisible(true);
		Util.getSettings().put("build-window-xywh", d.getBounds());
	}

	/**
	 * Builds each project in order and writes a readable log to output. A failing project is
	 * reported and skipped, the loop goes on with the rest, and the total line appears only when
	 * more than one project completed.
	 */
	private static void buildProjects(List<Project> projects, JTextArea output) {
		final Logger logger = Util.logger();
		long startTimeAll = System.currentTimeMillis();
		int processed = 0;
		boolean isFirst = true;
		for (Project project : projects) {
			project.save();

			long startTime = System.currentTimeMillis();
			if (isFirst) {
				isFirst = false;
			} else if (output != null) {
				output.append("\n");
			}
			if (project.isSubproject()) {
				final String msg = "Skipping " + project + " (Marked as a subproject, not buildable by itself)";
				logger.log(Level.WARNING, msg);
				if (output != null) {
					output.append(msg + "\n");
				}
				continue;
			}
			// The build number is bumped before any build step runs, so a failed build still uses
			// up a number.
			final long buildNumber = project.bumpBuildNumber();
			logger.log(Level.INFO, "Processing " + project + " (Build " + buildNumber + ")");
			if (output != null) {
				output.append("Processing " + project + " (Build " + buildNumber + ")\n");
			}

			final File archive = Util.resolveFilename(project, project.getOutputJarFile());
			final File distro = Util.resolveFilename(project, project.getDistributionFile());
			final File workingPath = Filename.resolveTilde(project.getWorkingDirectory());
			try {
				// Added to the shared logger only while this project's steps run, so messages from
				// the Builder calls appear in the text area. SEVERE, WARNING and CONFIG get
				// prefixes, INFO and ALL go in plain, and finer levels are dropped.
				final Handler logFilter = new Handler() {
					@Override
					public void close() throws SecurityException {
					}

					@Override
					public void flush() {
					}

					@Override
					public void publish(LogRecord record) {
						final Level level = record.getLevel();
						if (level == Level.SEVERE) {
							output.append("ERROR: " + record.getMessage() + "\n");
						} else if (level == Level.WARNING) {
							output.append("WARNING: " + record.getMessage() + "\n");
						} else if (level == Level.CONFIG) {
							output.append(">>> " + record.getMessage() + "\n");
						} else if (level == Level.INFO || level == Level.ALL) {
							output.append(record.getMessage() + "\n");
						}
					}
				};
				// Messages logged before this point and after the finally block do not pass
				// through this handler, which is why those lines are also appended to output
				// directly.
				Util.logger().addHandler(logFilter);
				try {
					final List<Project.Library> externalLibs = new ArrayList<Project.Library>();
					final Manifest manifest = Builder.assemble(project, workingPath, externalLibs);
					Builder.writeJAR(project, archive, manifest);
					// The password reader gets the output area, which is used as the parent of any
					// password prompt during signing.
					Builder.signJAR(project, archive, new PasswordReaderGUI(output));
					// A failure to set the executable flag is printed and the build goes on, since
					// the archive has already been written.
					try {
						archive.setExecutable(true);
					} catch (Throwable x) {
						x.printStackTrace();
					}
					Builder.writeJNLP(project, archive);
					if (project.createDistributionFile()) {
						Builder.writeDistro(distro, archive,
								Util.resolveFilename(project, project.getDistributionSubdir()).toString(), externalLibs,
								project.getAdditions());
						if (output != null) {
							output.append("Wrote " + distro + "\n");
						}
					}
					// Digest files cover the distribution file only when one was written for this
					// project.
					Builder.writeDigestFiles(project, archive, (project.createDistributionFile() ? distro : null));
					project.save();
				} finally {
					// Removed in finally so handlers do not pile up on the logger across projects
					// or after a failure.
					Util.logger().removeHandler(logFilter);
				}
			} catch (NoSuchAlgorithmException | IOException e) {
				e.printStackTrace();
				// A failed project is reported as such and not counted as processed
				final String failure = "Failed project " + project + ": " + e;
				logger.log(Level.SEVERE, failure);
				if (output != null) {
					output.append("ERROR: " + failure + "\n");
				}
				continue;
			}
			// Measured per project from its own start time. Example: 2345 ms prints as "2.345
			// seconds".
			long totalTime = System.currentTimeMillis() - startTime;
			final String result = String.format("Completed project " + project + " in %1.3f seconds",
					totalTime / 1000.0);
			Util.logger().log(Level.INFO, result);
			if (output != null) {
				output.append(result + "\n");
			}
			++processed;
		}
		// With one successful project its own "Completed" line already gives the time, so the
		// total is printed only when two or more completed.
		if (processed > 1) {
			final long totalTimeAll = System.currentTimeMillis() - startTimeAll;
			final String result = String.format("Completed all %d projects in %1.3f seconds", processed,
					totalTimeAll / 1000.0);
			Util.logger().log(Level.INFO, result);
			if (output != null) {
				output.append("\n" + result + "\n");
			}
		}
	}
}
