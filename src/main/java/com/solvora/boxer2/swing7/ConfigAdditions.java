/*
 * Builds a Swing settings tab for extra files shipped with a project and for lines added to the
 * JAR manifest. A RowEditor shows one row per addition through AdditionsModel. That model keeps a
 * working copy of the project's additions and writes the whole list back to the project after each
 * row change or field edit. The manifest area is filled once from the project's stored lines. Its
 * text is split back into lines and stored only when the area loses focus.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.Project;
import com.solvora.swing.FilePicker;
import com.solvora.swing.Form;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConfigAdditions extends ConfigurationPanel {
	private static final long serialVersionUID = 4227648695959056400L;

	public ConfigAdditions(final Project project) { 
        final Form form = new Form(new Insets(4, 8, 4, 0));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        form.setName("ConfigAdditions");

        // The model copies the project's additions at construction, so the editor starts with the
        // saved rows.
        RowEditor additions = new RowEditor(new AdditionsModel(project), "Add file entry");
        form.addRow(additions);

        JLabel separator = new JLabel("JAR File Manifest Additions:");
        separator.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 0));
        final JTextArea manifestAdditions = new JTextArea();
        manifestAdditions.setLineWrap(false);
        manifestAdditions.setWrapStyleWord(false);
        manifestAdditions.setFont(new Font("MonoSpaced", Font.PLAIN, manifestAdditions.getFont().getSize()));
        JPanel manifestAdditionsPane = new JPanel(new BorderLayout());
        manifestAdditionsPane.add("North", separator);
        manifestAdditionsPane.add("Center", new JScrollPane(manifestAdditions));
        manifestAdditionsPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        {
        	// Joins the stored lines with a newline between each pair and none at the end, so
        	// lines A: 1 and B: 2 become A: 1, a newline, then B: 2; an empty list leaves the area
        	// blank.
        	boolean isFirst = true;
    		for (String line : project.getManifestAdditions()) {
    			if (isFirst) {
    				isFirst = false;
    			} else {
    				manifestAdditions.append("\n");
    			}
    			manifestAdditions.append(line);
    		}
        }
		setToolTipText(
				"<html>Additions to the JAR's manifest must be in 'key: value' format. The<br>"
				+"following are some possible keys, but you should understand their<br>"
				+"purpose before you actually use them:<br>"
				+"Application-Name, Permissions, Codebase, Trusted-Only,<br>"
				+"Specification-Title, Specification-Version, Specification-Vendor,<br>"
				+"Implementation-Title, Implementation-Version, Implementation-Vendor.<br><br>"
				+"The value portions resolves ${VERSION}, ${OS}, ${USER} and ${BUILD}",
				separator,
				manifestAdditions
		);
		manifestAdditions.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {}
			@Override
			public void focusLost(FocusEvent e) {
	    		String lines = manifestAdditions.getText();
	    		// StringTokenizer treats CR and LF each as a delimiter and never yields empty
	    		// tokens, so CRLF pairs and blank lines add nothing; each line is then trimmed and
	    		// whitespace-only lines are dropped, e.g. "A: 1", CRLF, CRLF, "  B: 2 " yields A:
	    		// 1 and B: 2.
	    		StringTokenizer t = new StringTokenizer(lines, "\r\n");
	    		List<String> additions = new ArrayList<String>();
	    		while (t.hasMoreTokens()) {
	    			String line = t.nextToken().trim();
	    			if (line.length() > 0) {
		    			additions.add(line);
	    			}
	    		}
				project.setManifestAdditions(additions);
			}
		});

        JTextArea info = new JTextArea(3, 40);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        // Giving the read-only help text the panel's background makes it read as a label rather
        // than an input.
        info.setBackground(getBackground());
        info.setText(
        		"Files that you have not specified as part of your project, but still "
        		+"want/need to distribute are specified here. This might include documentation, "
        		+"README and license files, as well as sample databases, and anything else external "
        		+"but an important part of your delivery.");
        JScrollPane infoScroll = new JScrollPane(info);
        infoScroll.setBorder(null);

        JPanel top = new JPanel(new BorderLayout());
        top.add("North", infoScroll);
        top.add("Center", form);

        add("North", top);
        add("Center", manifestAdditionsPane);
    }
    
    /**
     * Adapts a list of Project.Addition to RowEditor, one row per addition, each drawn as a file
     * picker, a stored-name field and a location combo. Edits change the Addition object in place
     * and then push the whole list to the project.
     */
    public class AdditionsModel implements RowEditor.Model,  Iterable<Project.Addition> {

        public AdditionsModel(Project project) {
            this.project = project;
            for (Project.Addition item: project.getAdditions()) {
                this.additions.add(item);
            }
        }

        /**
         * Appends locally only; unlike addRow, it does not call setAdditions.
         */
        public void add(Project.Addition addition) {
            this.additions.add(addition);
        }

        @Override
		public int rowCount() {
            return this.additions.size();
        }

        @Override
		public int colCount() {
            // A single column, so getComponent ignores col.
            return 1;
        }

        @Override
		public Component getComponent(int row, int col) {
            final Project.Addition item = this.additions.get(row);
            // Widgets are built once per addition and cached, so later calls for the same item
            // return the same panel with its listeners already attached.
            Component c = this.components.get(item);
            if (c == null) {
                FilePicker f = new FilePicker(item.getActualFile(), true, JFileChooser.FILES_ONLY, null, null);
                f.getJTextField().setToolTipText("The actual file on disk to be stored");

                JTextField n = new JTextField(item.storeAs());
                n.setToolTipText("The name of the file in the JAR and/or Archive");

                JComboBox<Project.Addition.Where> w = new JComboBox<Project.Addition.Where>(Project.Addition.Where.textArray());
                w.setSelectedItem(item.where());
                w.setToolTipText("In which portion of your deliverable the file is to be stored");

                JPanel p = new JPanel(new BorderLayout());
                {
                    JPanel grid = new JPanel(new GridLayout(1, 0));
                    this.components.put(item, p);
                    grid.add(f);
                    grid.add(n);

                    p.add("Center", grid);
                    p.add("East", w);
                }
                c = p;

                // One listener serves all three widgets and picks the branch by comparing the
                // source's identity. Each branch copies one widget's value into the item, then
                // pushes the full list. A source matching none of them changes nothing.
                ComponentListener unifiedListener = new ComponentListener() {
					public void modified(Object source) {
                        if (source == f.getJTextField()) {
                            // The path is taken as typed; an empty field becomes new File("").
                            item.setActualFile(new File(f.getText()));
                            project.setAdditions(additions);
                        } else if (source == n) {
                            item.setStoreAs(n.getText());
                            project.setAdditions(additions);
                        } else if (source == w) {
                        	item.setWhere((Project.Addition.Where)w.getSelectedItem());
                            project.setAdditions(additions);
                        }
                    }
                };
                f.getJTextField().addActionListener(unifiedListener);
                f.getJTextField().addFocusListener(unifiedListener);
                n.addActionListener(unifiedListener);
                n.addFocusListener(unifiedListener);
                // The combo is wired for selection changes, the two text fields for action and
                // focus events.
                w.addItemListener(unifiedListener);
            }
            return c;
        }

        @Override
		public void addRow() {
            // New rows start with an empty path and name and the location BOTH, and they are saved
            // to the project right away.
            this.additions.add(new Project.Addition(new File(""), "", Project.Addition.Where.BOTH));
            this.project.setAdditions(this.additions);
        }

        @Override
		public void delRow(int rowIndex) {
            // Removing by index shifts later rows up one place; an index outside 0..rowCount()-1
            // throws IndexOutOfBoundsException.
            this.additions.remove(rowIndex);
            this.project.setAdditions(this.additions);
        }

        @Override
		public Iterator<Project.Addition> iterator() {
            return this.additions.iterator();
        }

        private final Project project;

        private final List<Project.Addition> additions = new ArrayList<Project.Addition>();
        private final Map<Project.Addition, Component> components = new HashMap<Project.Addition, Component>();
    }
}
