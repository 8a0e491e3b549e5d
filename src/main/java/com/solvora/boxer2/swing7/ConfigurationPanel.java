/*
 * Abstract base panel for configuration pages, laid out with a BorderLayout unless a subclass
 * passes another layout. It also holds two helpers. RowEditor draws a grid of editor components
 * supplied by a Model, with a delete button on each row and an add button below. Every add or
 * delete first changes the model, then rereads the whole model and rebuilds the grid.
 * ComponentListener sends action, item-change and focus-loss events to a single modified callback.
 */
package com.solvora.boxer2.swing7;

import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ConfigurationPanel extends JPanel
{
  private static final long serialVersionUID = -869694310455034251L;

  protected ConfigurationPanel()
  {
    this(new BorderLayout());
  }

  protected ConfigurationPanel(LayoutManager2 layout)
  {
    super(layout);
  }

  /**
   * Gives every listed component the same tooltip; with no components it does nothing.
   */
  protected void setToolTipText(String toolTipText, JComponent ...components)
  {
    for (JComponent c: components)
    {
      c.setToolTipText(toolTipText);
    }
  }

  public static class RowEditor extends JPanel
  {
    public interface Model
    {
      int colCount();
      int rowCount();
      Component getComponent(int row, int col);
      void addRow();
      void delRow(int row);
    }

    /**
     * The only source of rows and cells; nothing is cached between rebuilds except the component
     * lists in rows.
     */
    final Model model;

    public RowEditor(Model model)
    {
      this(model, null);
    }

    public RowEditor(Model model, String addButtonText)
    {
      super(new BorderLayout());
      this.model = model;
      // Must be set before processModel runs below; rows and deleters are already set by their
      // field initializers at that point.
      this.form = new Form();

      // A null label falls back to "Add Row".
      JButton add = new JButton(addButtonText == null ? "Add Row" : addButtonText, Images.getIcon("/img/add.png"));
      add.setToolTipText("Add another row for data entry");
      add.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // The model grows first, so the rebuild that follows picks up the new row through a
          // larger rowCount.
          model.addRow();
          processModel();
        }
      });

      JPanel p = new JPanel(new BorderLayout());
      p.add("West", add);
      p.setBorder(BorderFactory.createEmptyBorder(0, 3, 12, 0));

      this.add("Center", form);
      this.add("South", p);

      processModel();
    }

    /**
     * Rereads every cell from the model. For example, 2 rows and 3 columns give two lists of three
     * components each, and then a full layout rebuild.
     */
    final void processModel()
    {
      rows.clear();

      final int rowCount = model.rowCount();
      final int colCount = model.colCount();

      for (int r=0; r<rowCount; r++)
      {
        List<Component> row = new ArrayList<Component>();
        rows.add(row);

        for (int c=0; c<colCount; c++)
        {
          row.add(model.getComponent(r, c));
        }
      }

      rebuildLayout();
    }

    /**
     * Editors fill columns 0 to colCount-1, and the Del button goes in column colCount; with 3
     * editor columns it sits in column 3. Old buttons are dropped because form and deleters are
     * cleared first.
     */
    private void rebuildLayout()
    {
      form.clear();
      deleters.clear();
      int r=0;

      for (List<Component> row: rows)
      {
        int c=0;

        for (Component editor: row)
        {
          form.add(r, c++, editor, 1, 1, 1, 1, 0, 0, Form.Sizing.WIDTH, Form.Anchor.WEST);
        }

        final JButton del = new JButton("Del", Images.getIcon("/img/delete.png"));
        del.setToolTipText("Delete this row (caution, there is no way to undo that!)");
        // The button's row is looked up when it is clicked, not captured. Each rebuild makes fresh
        // buttons, so after deleting row 1 of 3, the old row 2 gets a new button mapped to 1.
        deleters.put(del, r);
        del.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            int row = deleters.get(del);
            model.delRow(row);
            processModel();
          }
        });
        form.add(r, c, del, 0, 1);

        r++;
      }

      // The layout changes after the panel may already be on screen, so it must be laid out and
      // painted again.
      revalidate();
      repaint();
    }

    private final Form form;
    private final List<List<Component>> rows = new ArrayList<List<Component>>();
    final Map<JButton, Integer> deleters = new HashMap<JButton, Integer>();

    private static final long serialVersionUID = -1429878667549975065L;
  }

  /**
   * An inner class, so instances need an enclosing ConfigurationPanel. Gaining focus is ignored;
   * only losing focus counts as a change.
   */
  public abstract class ComponentListener implements ActionListener, FocusListener, ItemListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      modified(e.getSource());
    }

    @Override
    public void focusGained(FocusEvent e) {}

    @Override
    public void focusLost(FocusEvent e)
    {
      // Focus events report the component, not the source object.
      modified(e.getComponent());
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
      modified(e.getSource());
    }

    public abstract void modified(Object source);
  }
}
