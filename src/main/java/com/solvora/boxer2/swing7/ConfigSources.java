/*
 * Builds a panel for source handling: a field for the directory that holds sources inside the main
 * archive, then one row per source tree with an INCLUDE or IGNORE choice and an editable list of
 * exclusion regular expressions. Every control writes straight back to the Project or Sources
 * object through listeners. ExclusionModel keeps its own list of a Sources object's exclusions and
 * pushes the whole list back through setExclusions after each added row, each deleted row and each
 * edit that compiles. It creates one text field per exclusion on first request and caches it, so
 * the row editor gets the same field, with its listener, on every later call.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.Exclusion;
import com.solvora.boxer2.FileHandlingOption;
import com.solvora.boxer2.Project;
import com.solvora.boxer2.Project.Sources;
import com.solvora.swing.Form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class ConfigSources extends ConfigurationPanel
{
  public ConfigSources(final Project project)
  {
    final Form form=new Form(new Insets(4,8,4,0));
    form.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    form.setName("ConfigSources");
    /* **
     * Source path
     */
    {
      // The source root is stored trimmed on each action or focus event the shared listener
      // reports as a modification.
      final JTextField sourceRootField=new JTextField(project.getSourceRoot());
      final JLabel sourceRootLabel=new JLabel("Source path:",JLabel.RIGHT);
      sourceRootLabel.setLabelFor(sourceRootField);
      setToolTipText(
        "<html>The directory under which sources are stored in<br>" +
        "the main archive (if you choose to include your<br>" +
        "project's source code as indicated below).<br>" +
        "<br>"+
        "Source code compresses well, so it won't grow<br>"+
        "the archive by much, but ensures that FLOSS<br>"+
        "projects always carry their source!",
        sourceRootLabel,
        sourceRootField);
      final ComponentListener unifiedListener=new ConfigurationPanel.ComponentListener()
      {
        public void modified(final Object source)
        {
          project.setSourceRoot(sourceRootField.getText().trim());
        }
      };
      sourceRootField.addActionListener(unifiedListener);
      sourceRootField.addFocusListener(unifiedListener);
      form.addRow(sourceRootLabel,sourceRootField);
    }
    /* **
     * Source handling
     */
    final List<Sources> projectSources=project.getSources();
    // Unlike the library and project panels, rows keep the order getSources returns; nothing is
    // sorted here.
    for (final Sources sources : projectSources)
    {
      final Form filter=new Form();
      {
        // Each source tree's sub-form is named after its root path.
        filter.setName("ConfigSources."+sources.root());
      }
      /* **
       * What to do
       */
      final JComboBox<FileHandlingOption> handling=new JComboBox<>(FileHandlingOption.textArray());
      handling.setRenderer(renderer);
      {
        handling.setSelectedItem(sources.getHandling());
        handling.setToolTipText("<html>Select INCLUDE to include source code from<br>"+
                                "your project and sub-projects that also allow<br>"+
                                "to include sources. If you specify IGNORE,<br>"+
                                "then NOT source code will be included, even<br>"+
                                "if sub-projects allow source to be included.");
      }
      /* **
       * Exceptions: List of filename patterns that should be excluded
       */
      final ConfigurationPanel.RowEditor exclusionEditor=new ConfigurationPanel.RowEditor(
                                                         new ExclusionModel(sources),
                                                         "Add exception");
      // The label and the row editor form the part of the sub-form that is shown or hidden with
      // the handling choice.
      final JLabel exclusionLabel=new JLabel("Except:",JLabel.RIGHT);
      // A 7 pixel top inset moves the label's text down within its row.
      exclusionLabel.setBorder(BorderFactory.createEmptyBorder(7,0,0,0));
      exclusionLabel.setToolTipText("<html>Regular expression of filenames to exclude. Examples:<br>"+
                                    "<code>org/example/Demo.java</code><br>"+
                                    "<code>.*/Test.*\\.java</code>");
      filter.addRow(exclusionLabel,true,exclusionEditor);
      /* **
       * Assemble form
       */
      String root;
      {
        final String ws=project.root().toString();
        root=sources.root().toString();
        if (root.startsWith(ws))
        {
          root=root.substring(ws.length());
          if (root.startsWith("/"))
            root=root.substring(1);
        }
      }
      root=root+"/**";
      // Here only the label and editor are hidden, not the sub-form, so the initial state must
      // match what the listener sets for IGNORE.
      if (handling.getSelectedItem()==FileHandlingOption.IGNORE)
      {
        exclusionLabel.setVisible(false);
        exclusionEditor.setVisible(false);
      }
      /* **
       * Listeners
       */
      handling.addItemListener(new ItemListener(){
        @Override
        public void itemStateChanged(final ItemEvent e)
        {
          // Fires once for deselect and once for select per change; reading the current selection
          // keeps both runs consistent.
          final Object selection=handling.getSelectedItem();
          if (selection==FileHandlingOption.IGNORE)
          {
            exclusionLabel.setVisible(false);
            exclusionEditor.setVisible(false);
            sources.setHandling(FileHandlingOption.IGNORE);
          }
          else if (selection==FileHandlingOption.INCLUDE)
          {
            exclusionLabel.setVisible(true);
            exclusionEditor.setVisible(true);
            sources.setHandling(FileHandlingOption.INCLUDE);
          }
          else
          {
            System.err.println("Unhandled FileHandlingOption: "+selection);
          }
          // Revalidates the sub-form whose children changed visibility.
          filter.revalidate();
        }
      });
      /* **
       * Finished
       */
      form.addRow(new JLabel(root,JLabel.RIGHT),handling);
      form.addRow(null,filter);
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
      info.setText("If you are building Free/Libre/Open Source Software (FLOSS) tnen you may want to select below to INCLUDE the source code in the JAR, which ensures maximum convenience to the recipient (who can treat the JAR like a ZIP file in order to extract file files). If you do not want to include source code in the JAR (perhaps you are distributing it otherwise, or you are developing proprietary software), then ensure that you select IGNORE below.");
      final JScrollPane infoScroll=new JScrollPane(info);
      infoScroll.setBorder(null);
      final JPanel top=new JPanel(new BorderLayout());
      top.add("North",infoScroll);
      top.add("Center",form);
      add("North",top);
    }
  }
  /* **
   * Row model for the "Except" list of exclusions; edits are written back to the Sources object
   */
  public class ExclusionModel implements ConfigurationPanel.RowEditor.Model,Iterable<Exclusion>
  {
    public ExclusionModel(final Sources sources)
    {
      // The exclusions are copied into a list owned by this model; the Sources object is updated
      // only by setExclusions calls.
      super();
      this.sources=sources;
      for (final Exclusion item : sources.getExclusions())
        exclusions.add(item);
    }
    public void add(final Exclusion exclusion)
    {
      // Appends to the local list only; the Sources object sees the item at the next setExclusions
      // call from addRow, delRow or a valid edit.
      exclusions.add(exclusion);
    }
    @Override
    public int rowCount()
    {
      return exclusions.size();
    }
    @Override
    public int colCount()
    {
      return 1;
    }
    @Override
    public Component getComponent(final int row, final int col)
    {
      // Rows map one-to-one to list indices, and the field for each Exclusion is created lazily
      // and cached in the components map.
      final Exclusion item=exclusions.get(row);
      JTextField c=components.get(item);
      if (c==null)
      {
        final JTextField t=new JTextField(item.getPattern().toString());
        t.setToolTipText("<html>Regular expression of file(s) to exclude.<br>Example: /Test.*\\.class$");
        components.put(item,c=t);
        // The default background is captured before any error colouring so a later valid edit can
        // restore it.
        final Color normalBackground=c.getBackground();
        final ComponentListener unifiedListener=new ConfigurationPanel.ComponentListener()
        {
          public void modified(final Object source)
          {
            try
            {
              // Pattern.compile throws on an invalid expression such as "[abc", so neither the
              // exclusion nor the Sources object changes; the field turns yellow and its tooltip
              // shows the error instead.
              item.setPattern(Pattern.compile(t.getText()));
              // The whole list, including earlier rows, is written back after every valid edit.
              sources.setExclusions(exclusions);
              t.setBackground(normalBackground);
              t.setToolTipText(null);
            }
            catch (final Exception x)
            {
              t.setBackground(Color.yellow);
              t.setToolTipText("<html>The regular expression is invalid:<br>"+x.getMessage());
            }
          }
        };
        c.addActionListener(unifiedListener);
        c.addFocusListener(unifiedListener);
      }
      return c;
    }
    @Override
    public void addRow()
    {
      // A new blank Exclusion is appended at the end and the full list is pushed to the Sources
      // object right away.
      exclusions.add(new Exclusion());
      sources.setExclusions(exclusions);
    }
    @Override
    public void delRow(final int rowIndex)
    {
      // Removing by index shifts later rows up one place, so row indices refer to new items
      // afterwards.
      exclusions.remove(rowIndex);
      sources.setExclusions(exclusions);
    }
    @Override
    public Iterator<Exclusion> iterator()
    {
      return exclusions.iterator();
    }
    private final Sources sources;
    /**
     * Local working copy whose order defines the row order shown by the editor.
     */
    private final List<Exclusion> exclusions = new ArrayList<>();
    /**
     * Keyed by Exclusion, so lookups rely on Exclusion's equals and hashCode.
     */
    private final Map<Exclusion,JTextField> components=new HashMap<>();
  }
  private static class Renderer extends JLabel implements ListCellRenderer<FileHandlingOption>
  {
    private static final long serialVersionUID=-8534272763137518105L;
    public Renderer()
    {
      // Opaque so the selection and white backgrounds set per cell are actually painted.
      setOpaque(true);
      setBorder(BorderFactory.createEmptyBorder(2,4,2,0));
    }
    @Override
    public Component getListCellRendererComponent(final JList<? extends FileHandlingOption> list,
                                                  final FileHandlingOption option,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean hasFocus)
    {
      /* **
       * GUI
       */
      setText(option.toString()+" \u2014 "+option.getToolTipText());
      // Selected cells use the list's selection colours, unselected ones the list foreground on
      // fixed white.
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
  /**
   * Static, so every combo box in every ConfigSources panel shares this one renderer; it is
   * restyled on every cell it draws.
   */
  private static final Renderer renderer=new Renderer();
  private static final long serialVersionUID=1044949688020881708L;
}
