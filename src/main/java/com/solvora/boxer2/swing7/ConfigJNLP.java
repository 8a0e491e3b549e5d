/*
 * Builds a Swing tab for editing the project's JNLP text in a monospaced area under a status
 * header. A listener registered for focus events copies the area's text to the project.
 * setSelected switches the tab between editable and a grayed read-only state, with a matching
 * header message.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConfigJNLP extends ConfigurationPanel {
	private final JLabel header;
    private final JTextArea jnlpField;
    /**
     * The foreground is captured at construction so that setSelected(true) can undo the gray.
     */
    private final Color normalColor;

	private static final long serialVersionUID = -5522538750912708989L;

	public ConfigJNLP(final Project project) { 
        super(new BorderLayout());

        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setName("ConfigJNLP");

        // A single space gives the header a text line's height before setSelected sets a message.
        header = new JLabel(" ");
        header.setBorder(BorderFactory.createEmptyBorder(12, 8, 4, 0));

        jnlpField = new JTextArea();
        jnlpField.setEditable(true);
        jnlpField.setLineWrap(false);
        jnlpField.setWrapStyleWord(false);
        jnlpField.setFont(new Font("MonoSpaced", Font.PLAIN, jnlpField.getFont().getSize()));
        jnlpField.setText(project.getJNLP());
        normalColor = jnlpField.getForeground();
        
        // Registered only for focus events; modified copies the text only when the source is
        // jnlpField.
        ComponentListener combinedHandler = new ComponentListener() {
			public void modified(Object source) {
                if (source == jnlpField) {
                    project.setJNLP(jnlpField.getText());
                }
            }
        };
        jnlpField.addFocusListener(combinedHandler);

        JPanel inputs = new JPanel(new BorderLayout());
        inputs.add(BorderLayout.NORTH, this.header);
        inputs.add(BorderLayout.CENTER, new JScrollPane(this.jnlpField));

        JTextArea info = new JTextArea(4, 40);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBackground(getBackground());
        info.setText("A JNLP (Java Network Launch Protocol) file controls the launch parameters of a Java tool from a browser "
        		+"and subsequently from the desktop, by invoking the .jnlp file instead of the .jar. This requires the JAR to be "
        		+"digitally signed, which is a function controlled from the 'Main' tab, so enabling/disabling the creation of the "
        		+"JNLP file is also controlled on the 'Main' tab.");
        JScrollPane infoScroll = new JScrollPane(info);
        infoScroll.setBorder(null);

        add("North", infoScroll);
        add("Center", inputs);
    }

	/**
	 * Disabling only blocks editing and grays the text; the stored JNLP text and the field's
	 * contents stay as they are.
	 */
	public void setSelected(boolean isSelected) {
		if (isSelected) {
			this.header.setText("A JNLP file will be generated based on the settings below:");
			jnlpField.setEditable(true);
			jnlpField.setForeground(normalColor);
		} else {
			this.header.setText("A JNLP file will NOT be generated (enable it on the 'Main' tab).");
			jnlpField.setEditable(false);
			jnlpField.setForeground(Color.gray);
		}
	}
}
