/*
 * Builds a Swing settings tab listing regular expressions that drop files from merged binaries.
 * ExclusionModel copies the project's binaries exclusions into a working list and shows one text
 * field per entry. It writes the whole list back to the project after each valid edit, added row
 * or deleted row. An invalid pattern only flags its field.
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

public class ConfigBinaries extends ConfigurationPanel {
	private static final long serialVersionUID = 682314023883532799L;

	public ConfigBinaries(final Project project) {
        final Form form = new Form(new Insets(4, 8, 4, 0));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        form.setName("ConfigBinaries");

        // The editor's rows come from ExclusionModel, seeded from the project's saved exclusions.
        RowEditor exclusionEditor = new RowEditor(new ExclusionModel(project), "Add exclusion");
        JLabel exclusionLabel = new JLabel("Exclude:", SwingConstants.TRAILING);
        exclusionLabel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
        exclusionLabel.setToolTipText("Regular expression of filenames to exclude");
        form.addRow(exclusionLabel, true, exclusionEditor);

        JTextArea info = new JTextArea(4, 40);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBackground(getBackground());
        info.setText("Binaries are your project's primary product, but some binaries that you MERGE from "
        		+"other projects and/or libraries may not be needed and only waste space in your main "
        		+"archive. Here is your chance (if you are careful) to trim away what you don't "
        		+"actually need to merge. Careful, though, as you can trigger runtime failures if "
        		+"you eliminate required dependencies!");
        JScrollPane infoScroll = new JScrollPane(info);
        infoScroll.setBorder(null);

        JPanel top = new JPanel(new BorderLayout());
        top.add("North", infoScroll);
        top.add("Center", form);

        add("North", top);
    }

    public class ExclusionModel implements RowEditor.Model,  Iterable<Exclusion> {

        public ExclusionModel(Project project) {
            this.project = project;
            for (Exclusion item: project.getBinariesExclusions()) {
                this.exclusions.add(item);
            }
        }

        /**
         * Appends locally only; unlike addRow, it does not save to the project.
         */
        public void add(Exclusion exclusion) {
            this.exclusions.add(exclusion);
        }

        @Override
		public int rowCount() {
            return this.exclusions.size();
        }

        @Override
		public int colCount() {
            // One column per row, so getComponent ignores col.
            return 1;
        }

        @Override
		public Component getComponent(int row, int col) {
            final Exclusion item = this.exclusions.get(row);
            // One text field per exclusion is built on first request and cached, so its listener
            // is attached only once.
            JTextField c = this.components.get(item);
            if (c == null) {
                JTextField t = new JTextField(item.getPattern().toString());
                // Captured before any error styling, so a later valid edit can restore the
                // original colour.
                final Color normalBackground = t.getBackground();
                t.setToolTipText("<html>Regular expression of file(s) to exclude.<br>Example: /Test.*\\.class$");
                c = t;
                this.components.put(item, t);
                // Whenever modified fires, the text is compiled, and only a successful compile
                // updates the item's pattern and saves the list. A failure, e.g. the text "[abc",
                // keeps the previous pattern, turns the field yellow and shows the exception
                // message as its tooltip.
                ComponentListener unifiedListener = new ComponentListener() {
					public void modified(Object source) {
                        try {
        					item.setPattern(Pattern.compile(t.getText()));
                            project.setBinariesExclusions(exclusions);
                            t.setBackground(normalBackground);
                            // Clearing the tooltip after success also removes the example tooltip
                            // set when the field was made.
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
            // A default Exclusion is added and saved at once, before the user types anything.
            this.exclusions.add(new Exclusion());
            this.project.setBinariesExclusions(this.exclusions);
        }

        @Override
		public void delRow(int rowIndex) {
            // Later rows move up one index; an out-of-range index throws
            // IndexOutOfBoundsException.
            this.exclusions.remove(rowIndex);
            this.project.setBinariesExclusions(this.exclusions);
        }

        @Override
		public Iterator<Exclusion> iterator() {
            return this.exclusions.iterator();
        }

        private final Project project;

        private final List<Exclusion> exclusions = new ArrayList<Exclusion>();
        private final Map<Exclusion, JTextField> components = new HashMap<Exclusion, JTextField>();
    }
}
