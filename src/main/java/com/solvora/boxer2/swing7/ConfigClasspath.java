/*
 * Builds a Swing settings tab with one section per classpath directory, each listing regular
 * expressions for files in that directory to leave out. Classpaths are sorted first. Each then
 * gets a label showing its root relative to the project or workspace, and a RowEditor over its own
 * ExclusionModel. Each model edits a working copy of one classpath's exclusions and writes the
 * whole list back to that classpath after each valid edit, added row or deleted row.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.Exclusion;
import com.solvora.boxer2.Project;
import com.solvora.swing.Form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ConfigClasspath extends ConfigurationPanel {
	private static final long serialVersionUID = 8275807297511691099L;

	public ConfigClasspath(final Project project) { 
        final Form form = new Form(new Insets(4, 8, 4, 0));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        form.setName("ConfigClasspath");

        List<Project.Classpath> classpaths = project.getClasspath();
        // Collections.sort orders the returned list in place by Project.Classpath's natural
        // ordering, so sections appear in that order.
        Collections.sort(classpaths);
        for (Project.Classpath classpath: classpaths) {
            createEntry(form, project, classpath);
        }

        JTextArea info = new JTextArea(3, 40);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBackground(getBackground());
        info.setText("The classpath refers to any collection of file resources in a directory, which are transferred to "
        		+"the archive in order to become available to your application. You may choose to exclude certain files "
        		+"from this set, but this is not recommended, as it increases the risk of runtime problems, even crashes.");
        JScrollPane infoScroll = new JScrollPane(info);
        infoScroll.setBorder(null);

        JPanel top = new JPanel(new BorderLayout());
        top.add("North", infoScroll);
        top.add("Center", form);

        add("North", top);
    }

    private void createEntry(final Form form, final Project project, final Project.Classpath classpath) { 
        RowEditor exceptEditor  = new RowEditor(new ExclusionModel(classpath), "Add exception");
        String pn = project.root().toString();
        String ws = project.workspace().root().toString();
        String root = classpath.root().toString();
        if (root.startsWith(pn)) {
            root = root.substring(pn.length());
        } else if (root.startsWith(ws)) {
            root = root.substring(ws.length());
        }
        root = root + "/**";
        JLabel rootLabel = new JLabel(root);
        // Ties the label to the editor for accessibility and mnemonic focus.
        rootLabel.setLabelFor(exceptEditor);
        rootLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        JLabel exceptLabel = new JLabel("Except:", SwingConstants.TRAILING);
        exceptLabel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));

        // The Except label and its editor go into a nested form, which the outer row receives as a
        // single component.
        Form exceptForm = new Form();
        exceptForm.addRow(exceptLabel, true, exceptEditor);

        form.addRow(rootLabel, true, exceptForm);
    }

    /**
     * Follows the same editing rules as the binaries tab's model, but the working list and every
     * save belong to one Project.Classpath instead of the project.
     */
    public class ExclusionModel implements RowEditor.Model,  Iterable<Exclusion> {

        public ExclusionModel(Project.Classpath classpath) {
            this.classpath = classpath;
            for (Exclusion item: classpath.getExclusions()) {
                this.exclusions.add(item);
            }
        }

        public void add(Exclusion exclusion) {
            this.exclusions.add(exclusion);
        }

        @Override
		public int rowCount() {
            return this.exclusions.size();
        }

        @Override
		public int colCount() {
            return 1;
        }

        @Override
		public Component getComponent(int row, int col) {
            final Exclusion item = this.exclusions.get(row);
            // Fields are cached per exclusion, so listeners are attached only once per item.
            JTextField c = this.components.get(item);
            if (c == null) {
                JTextField t = new JTextField(item.getPattern().toString());
                t.setToolTipText("<html>Regular expression of file(s) to exclude.<br>Example: /Test.*\\.class$");
                c = t;
                this.components.put(item, t);
                // Read from c, which is the new field t, before any yellow error colour is
                // applied.
                final Color normalBackground = c.getBackground();
                ComponentListener unifiedListener = new ComponentListener() {
					// Only text that compiles updates the pattern and is saved to the classpath. A
					// syntax error, e.g. "(a", keeps the old pattern, turns the field yellow and
					// puts the message in its tooltip.
					public void modified(Object source) {
                        try {
        					item.setPattern(Pattern.compile(t.getText()));
                            classpath.setExclusions(exclusions);
                            t.setBackground(normalBackground);
                            t.setToolTipText(null);
                        } catch (Exception x) {
                            t.setBackground(Color.yellow);
                            t.setToolTipText("<html>The regular expression is invalid:<br>" + x.getMessage());
                        }
                    }
                };
                c.addActionListener(unifiedListener);
                c.addFocusListener(unifiedListener);
            }
            return c;
        }

        @Override
		public void addRow() {
            // A default Exclusion is added and saved to the classpath immediately.
            this.exclusions.add(new Exclusion());
            this.classpath.setExclusions(this.exclusions);
        }

        @Override
		public void delRow(int rowIndex) {
            // Later rows shift up one index; an index outside 0..rowCount()-1 throws
            // IndexOutOfBoundsException.
            this.exclusions.remove(rowIndex);
            this.classpath.setExclusions(this.exclusions);
        }

        @Override
		public Iterator<Exclusion> iterator() {
            return this.exclusions.iterator();
        }

        private final Project.Classpath classpath;

        private final List<Exclusion> exclusions = new ArrayList<Exclusion>();
        private final Map<Exclusion, JTextField> components = new HashMap<Exclusion, JTextField>();
    }
}
