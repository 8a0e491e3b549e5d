/*
 * Builds a settings panel with one row per referenced project, where the user picks whether that
 * project's output archive is referenced, merged or ignored and, for references, a path prefix.
 * Direct references are added first and sub-projects after them; each group is sorted separately.
 * The explanatory text is placed above the form. Each entry writes edits straight back to its
 * ProjectReference through a combo box item listener and a path field listener. A single static
 * renderer is shared by every combo box in every instance of this panel.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.ArchiveHandlingOption;
import com.solvora.boxer2.Project;
import com.solvora.boxer2.Project.ProjectReference;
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

public class ConfigProjectRefs extends ConfigurationPanel
{
  public ConfigProjectRefs(final Project project)
  {
    final Form form=new Form(new Insets(4,8,4,0));
    form.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    form.setName("ConfigProjectRefs");
    {
      final List<ProjectReference> projectRefs=project.getProjects();
      // Sorting each group on its own keeps every direct reference above every sub-project,
      // whatever their natural order; the returned lists themselves are reordered.
      Collections.sort(projectRefs);
      for (final ProjectReference projectRef : projectRefs)
        createEntry(form,project,projectRef);
    }
    {
      final List<ProjectReference> subProjectRefs=project.getSubProjects();
      Collections.sort(subProjectRefs);
      for (final ProjectReference projectRef : subProjectRefs)
        createEntry(form,project,projectRef);
    }
    /* **
     * Explanation
     */
    {
      final JTextArea info=new JTextArea(4,40);
      info.setEditable(false);
      info.setLineWrap(true);
      info.setWrapStyleWord(true);
      info.setBackground(getBackground());
      info.setText(
        "Referencing another project's JAR-packaged binaries is the traditional and modular approach: It is easy to update one JAR independently of the others, but it can also be more of a challenge to ensure that all the JARs are placed where they are needed. An alternative is to merge the binaries from other projects so that you can deliver a single package. For desktop apps this approach tends to be the best.");
      final JScrollPane infoScroll=new JScrollPane(info);
      infoScroll.setBorder(null);
      final JPanel top=new JPanel(new BorderLayout());
      top.add("North",infoScroll);
      top.add("Center",form);
      add("North",top);
    }
  }
  /* ******************************************************
   * ProjectReference
   */
  private void createEntry(final Form form, final Project project, final ProjectReference projectRef)
  {
    /* **
     * Project reference handling: Reference, merge, ignore
     */
    final JComboBox<ArchiveHandlingOption> handling=new JComboBox<>(ArchiveHandlingOption.textArray());
    handling.setRenderer(renderer);
    {
      // Set before the item listener is attached, so it does not write back; a value missing from
      // the option list leaves the first item selected.
      handling.setSelectedItem(projectRef.getHandling());
      handling.setToolTipText(
        "<html>The traditional way is to REFERENCE a dependent<br>"+
        "project's archive file as an external resource via the<br>"+
        "classpath, but if licensing permits you could MERGE<br>"+
        "the other project into your main archive (this would<br>"+
        "simplify deployment!); if you choose to IGNORE the<br>"+
        "dependent project then it is up to you to resolve<br>"+
        "the resulting runtime dependencies.");
    }
    /* **
     * Project path: Optional prefix (subdirectory) for referencing the project
     */
    final JTextField referencePathField=new JTextField(projectRef.getReferencePath());
    final JLabel referencePathLabel=new JLabel("Archive path:",JLabel.RIGHT);
    // The referenced project's output jar path is wrapped in a File only to take its final path
    // element for display.
    final JLabel referenceJarLabel=new JLabel(new File(projectRef.project().getOutputJarFile()).getName());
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
    // Each path sub-form is named after the referenced project, which gives each row its own name.
    filter.setName("ConfigProjectRefs."+projectRef.project().name());
    filter.addRow(referencePathLabel,referencePathField,referenceJarLabel);
    String root;
    {
      final String ws=project.workspace().root().toString();
      root=projectRef.project().root().toString();
      // Here the prefix check has no separator and the path is relative to the workspace only; for
      // example "/ws/lib" under workspace "/ws" shows as "/lib", and a project outside the
      // workspace shows its full path.
      if (root.startsWith(ws))
        root=root.substring(ws.length());
    }
    // Matches the initial visibility to the stored handling, since the listener reacts only to
    // later changes.
    if (handling.getSelectedItem()!=ArchiveHandlingOption.REFERENCE)
      filter.setVisible(false);
    /* **
     * Listeners
     */
    handling.addItemListener(new ItemListener(){
      @Override
      public void itemStateChanged(final ItemEvent e)
      {
        // Runs for both the deselect and the select event of one change; reading the current
        // selection makes both runs store the same value.
        final Object selection=handling.getSelectedItem();
        if (selection==ArchiveHandlingOption.IGNORE)
        {
          filter.setVisible(false);
          projectRef.setHandling(ArchiveHandlingOption.IGNORE);
        }
        else if (selection==ArchiveHandlingOption.MERGE)
        {
          filter.setVisible(false);
          projectRef.setHandling(ArchiveHandlingOption.MERGE);
        }
        else if (selection==ArchiveHandlingOption.REFERENCE)
        {
          filter.setVisible(true);
          projectRef.setHandling(ArchiveHandlingOption.REFERENCE);
        }
        else
        {
          // Any other option changes neither the row's visibility nor the stored handling.
          System.err.println("Unhandled ArchiveHandlingOption: "+selection);
        }
        // Revalidates the outer form so the shown or hidden path row is laid out again.
        form.revalidate();
      }
    });
    {
      final ComponentListener unifiedListener=new ConfigurationPanel.ComponentListener()
      {
        public void modified(final Object source)
        {
          // Stores the trimmed text on each action or focus event the shared listener reports as a
          // modification.
          projectRef.setReferencePath(referencePathField.getText().trim());
        }
      };
      referencePathField.addActionListener(unifiedListener);
      referencePathField.addFocusListener(unifiedListener);
    }
    /* **
     * Finished
     */
    form.addRow(new JLabel(root,JLabel.RIGHT),handling);
    // The null first cell places the path row under the combo box, in the field column.
    form.addRow(null,filter);
  }
  /**
   * Static, so one renderer serves all rows and panels; each cell is drawn as option text, an em
   * dash and the option's tooltip text.
   */
  private static class Renderer extends JLabel implements ListCellRenderer<ArchiveHandlingOption>
  {
    private static final long serialVersionUID=3086727156758833569L;
    public Renderer()
    {
      // Needed so the selection and white backgrounds are painted, since JLabel is transparent by
      // default.
      setOpaque(true);
      setBorder(BorderFactory.createEmptyBorder(2,4,2,0));
    }
    @Override
    public Component getListCellRendererComponent(final JList<? extends ArchiveHandlingOption> list,
                                                  final ArchiveHandlingOption option,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean hasFocus)
    {
      /* **
       * GUI
       */
      setText(option.toString()+" \u2014 "+option.getToolTipText());
      // Selected entries use the list's selection colours; others get black-on-white style via the
      // list foreground and a fixed white.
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
  private static final Renderer renderer=new Renderer();
  private static final long serialVersionUID=8275807297511691099L;
}
