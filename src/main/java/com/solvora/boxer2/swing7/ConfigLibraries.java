/*
 * Builds a settings panel with one row per project library, where the user picks how that
 * library's archive is handled (reference, merge or ignore) and, for referenced libraries, a path
 * prefix. The constructor sorts the libraries, calls createEntry once per library, then places an
 * explanatory text above the resulting form. Each entry writes edits straight back to its Library
 * object through listeners: the combo box listener stores the handling and shows or hides the path
 * row, and the path field listener stores the trimmed text. One shared renderer draws every combo
 * box option.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.LibraryHandlingOption;
import com.solvora.boxer2.Project;
import com.solvora.boxer2.Project.Library;
import com.solvora.swing.Form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class ConfigLibraries extends ConfigurationPanel
{
  public ConfigLibraries(final Project project)
  {
    final Form form=new Form(new Insets(4,8,4,0));
    form.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    form.setName("ConfigLibraries");
    final List<Library> projectLibraries=project.getLibraries();
    // Rows follow Library's natural ordering; the list returned by getLibraries is itself
    // reordered, so if it is the project's own list, the project's order changes too.
    Collections.sort(projectLibraries);
    for (final Library library : projectLibraries)
      createEntry(form,project,library);
    /* **
     * Explanation
     */
    {
      // Read-only, word-wrapped text area of 4 rows by 40 columns whose background matches the
      // panel, so it reads as a label rather than an input.
      final JTextArea info=new JTextArea(4,40);
      info.setEditable(false);
      info.setLineWrap(true);
      info.setWrapStyleWord(true);
      info.setBackground(getBackground());
      info.setText("Referencing a library is the traditional and modular approach: It is easy to update one library independently of the others, but it can also be more of a challenge to ensure that all the pieces are placed where they are needed. An alternative is to merge a library's contents into your project so that you can deliver a single package. For desktop apps this approach tends to be the best ");
      final JScrollPane infoScroll=new JScrollPane(info);
      infoScroll.setBorder(null);
      final JPanel top=new JPanel(new BorderLayout());
      top.add("North",infoScroll);
      top.add("Center",form);
      add("North",top);
    }
  }
  /* ******************************************************
   * LibraryReference
   */
  private void createEntry(final Form form, final Project project, final Library library)
  {
    /* **
     * Library handling: Reference, merge, ignore
     */
    final JComboBox<LibraryHandlingOption> handling=new JComboBox<>(LibraryHandlingOption.textArray());
    // The renderer is an instance field whose initializer runs before the constructor body, so it
    // is already set when the constructor calls createEntry.
    handling.setRenderer(renderer);
    {
      // Done before the item listener is attached, so the initial selection does not write back to
      // the library; a value not in the list leaves the first item selected, as JComboBox does for
      // non-editable boxes.
      handling.setSelectedItem(library.getHandling());
      handling.setToolTipText(
        "<html>The traditional way is to REFERENCE an external library<br>"+
        "via the classpath, but if licensing permits you could MERGE<br>"+
        "the library into your main archive (this would simplify<br>"+
        "deployment!); if you choose to IGNORE the library then<br>"+
        "it is up to you to resolve the resulting runtime dependencies");
    }
    /* **
     * Library path: Optional prefix (subdirectory) for referencing the library
     */
    final JTextField referencePathField=new JTextField(library.getReferencePath());
    final JLabel referencePathLabel=new JLabel("Library path:",JLabel.RIGHT);
    // Only the archive's file name is shown, so the row reads as path prefix followed by file
    // name.
    final JLabel referenceJarLabel=new JLabel(library.archive().getName());
    {
      referenceJarLabel.setToolTipText("The referenced project's archive filename");
    }
    referencePathLabel.setLabelFor(referencePathField);
    setToolTipText(
      "<html>The path to the referenced project archive,<br>"+
      "relative to the main archive. This becomes<br>"+
      "part of the classpath and could be a simple<br>"+
      "subdirectory like <code>"+project.name()+"-libs/</code>",
      referencePathLabel,
      referencePathField);
    /* **
     * Assemble form
     */
    final Form filter=new Form();
    // This sub-form holds the path row and is shown only while handling is REFERENCE.
    filter.addRow(referencePathLabel,referencePathField,referenceJarLabel);
    // Shown path of the archive. The project root is tried before the workspace root, so a library
    // inside the project shows relative to the project. Example: "/ws/app/lib/x.jar" with project
    // root "/ws/app" gives "/lib/x.jar"; the leading separator stays. A root matches only up to a
    // separator, so "/ws/app2/x.jar" is not inside "/ws/app".
    String root=library.archive().toString();
    {
      final String pn=project.root().toString();
      final String ws=project.workspace().root().toString();
      // If the archive lies under neither root, the full absolute path is shown.
      if (root.startsWith(pn+File.separator))
        root=root.substring(pn.length());
      else if (root.startsWith(ws+File.separator))
        root=root.substring(ws.length());
    }
    // Initial visibility has to be set here because the item listener only reacts to later
    // changes.
    if (handling.getSelectedItem()!=LibraryHandlingOption.REFERENCE)
      filter.setVisible(false);
    /* **
     * Listeners
     */
    handling.addItemListener(new ItemListener(){
      @Override
      public void itemStateChanged(final ItemEvent e)
      {
        // JComboBox fires a deselect and a select event for each change, so this body runs twice;
        // reading the current selection instead of the event's item makes both runs write the same
        // value.
        final Object selection=handling.getSelectedItem();
        if (selection==LibraryHandlingOption.IGNORE)
        {
          filter.setVisible(false);
          library.setHandling(LibraryHandlingOption.IGNORE);
        }
        else if (selection==LibraryHandlingOption.MERGE)
        {
          filter.setVisible(false);
          library.setHandling(LibraryHandlingOption.MERGE);
        }
        else if (selection==LibraryHandlingOption.REFERENCE)
        {
          filter.setVisible(true);
          library.setHandling(LibraryHandlingOption.REFERENCE);
        }
        else
        {
          System.err.println("Unhandled LibraryHandlingOption: "+selection);
        }
        // The outer form is revalidated because showing or hiding the path row changes its layout.
        form.revalidate();
      }
    });
    {
      final ComponentListener unifiedListener=new ConfigurationPanel.ComponentListener()
      {
        public void modified(final Object source)
        {
          // The listener is registered for both action and focus events, so the trimmed path is
          // stored whenever ConfigurationPanel.ComponentListener reports either as a modification.
          library.setReferencePath(referencePathField.getText().trim());
        }
      };
      referencePathField.addActionListener(unifiedListener);
      referencePathField.addFocusListener(unifiedListener);
    }
    /* **
     * Finished
     */
    form.addRow(new JLabel(root,JLabel.RIGHT),handling);
    // The null label leaves the first cell empty, so the path row sits under the combo box in the
    // field column.
    form.addRow(null,filter);
  }
  /**
   * Shows each option as its text, an em dash and its tooltip text, for example "MERGE — "
   * followed by that tooltip; being a non-static inner class, each panel gets its own instance.
   */
  private class Renderer extends JLabel implements ListCellRenderer<LibraryHandlingOption>
  {
    private static final long serialVersionUID=-6664320180866633649L;
    public Renderer()
    {
      // JLabel is not opaque by default, and without this the background colours set below would
      // not be painted.
      setOpaque(true);
      setBorder(BorderFactory.createEmptyBorder(2,4,2,0));
    }
    @Override
    public Component getListCellRendererComponent(final JList<? extends LibraryHandlingOption> list,
                                                  final LibraryHandlingOption option,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean hasFocus)
    {
      /* **
       * GUI
       */
      setText(option.toString()+" \u2014 "+option.getToolTipText());
      // Selected cells take the list's selection colours; unselected cells use a fixed white
      // background rather than the list's own.
      if (isSelected)
      {
        setForeground(list.getSelectionForeground());
        setBackground(list.getSelectionBackground());
      }
      else
      {
        setForeground(list.getForeground());
        setBackground(Color.white);
      }
      /* **
       * Finished
       */
      return this;
    }
  }
  private final Renderer renderer=new Renderer();
  private static final long serialVersionUID=8275807297511691099L;
}
