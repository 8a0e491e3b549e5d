/*
 * Main window for configuring one Project. It builds one panel per category. Main, Additions and
 * JNLP always get a tab; Binaries, Classpath, Libraries, Projects and Sources get one only when
 * the project's list is non-null and non-empty. Below the tabs sit About, Package and Close
 * buttons. Both the Close button and the window's close box call save, which closes the project,
 * and then dispose the frame.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.Project;
import com.solvora.swing.Images;
import com.solvora.swing.TabTitle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ProjectConfig extends JFrame
{
  private final Project project;

  public ProjectConfig(Project project)
  {
    super("Boxer - " + project.name());
    // Closing must go through the windowClosing handler below, so the project is saved before the
    // frame goes away.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    this.project = project;

    JTabbedPane tabs = new JTabbedPane();

    List<Project.Binaries> binaries = project.getBinaries();
    List<Project.Classpath> classpath = project.getClasspath();
    List<Project.Library> libraries = project.getLibraries();
    List<Project.ProjectReference> projects = project.getProjects();
    List<Project.Sources> sources = project.getSources();

    // Every panel is built even if its tab is skipped later. ConfigMain receives configJNLP, so
    // the JNLP panel has to exist first.
    ConfigBinaries configBinaries = new ConfigBinaries(project);
    ConfigClasspath configClasspath = new ConfigClasspath(project);
    ConfigLibraries configLibraries = new ConfigLibraries(project);
    ConfigProjectRefs configProjectRefs = new ConfigProjectRefs(project);
    ConfigSources configSources = new ConfigSources(project);
    ConfigAdditions configAdditions = new ConfigAdditions(project);
    ConfigJNLP configJNLP = new ConfigJNLP(project);
    ConfigMain configMain = new ConfigMain(project, configJNLP);

    // Several icon sizes are given so the platform can pick the best fit for each place it shows
    // the window icon.
    List<Image> imageIcons = new ArrayList<Image>();
    imageIcons.add(Images.getImage("/img/boxer2-96.png"));
    imageIcons.add(Images.getImage("/img/boxer2-64.png"));
    imageIcons.add(Images.getImage("/img/boxer2-48.png"));
    imageIcons.add(Images.getImage("/img/boxer2-32.png"));
    imageIcons.add(Images.getImage("/img/boxer2-24.png"));
    imageIcons.add(Images.getImage("/img/boxer2-16.png"));

    setIconImages(imageIcons);

    // Counts tabs as they are inserted, so each goes to the next free position. If only classpath
    // and sources have entries, the order is Main 0, Classpath 1, Sources 2, Additions 3, JNLP 4.
    int tabIndex = 0;

    JScrollPane mainScroll = new JScrollPane(configMain);
    // Makes each arrow or wheel step scroll 8 pixels; the same setting is used on every scrolled
    // tab.
    mainScroll.getVerticalScrollBar().setUnitIncrement(8);
    TabTitle.addTab(tabs, tabIndex++, "Main", Images.getIcon("/img/house.png"), mainScroll, false, 'M');

    if (binaries != null && !binaries.isEmpty())
    {
      JScrollPane binariesScroll = new JScrollPane(configBinaries);
      binariesScroll.getVerticalScrollBar().setUnitIncrement(8);
      TabTitle.addTab(tabs, tabIndex++, "Binaries", Images.getIcon("/img/asterisk_orange.png"), binariesScroll, false, 'B');
    }

    if (classpath != null && !classpath.isEmpty())
    {
      JScrollPane classpathScroll = new JScrollPane(configClasspath);
      classpathScroll.getVerticalScrollBar().setUnitIncrement(8);
      TabTitle.addTab(tabs, tabIndex++, "Classpath", Images.getIcon("/img/basket.png"), classpathScroll, false, 'H');
    }

    if (libraries != null && !libraries.isEmpty())
    {
      JScrollPane librariesScroll = new JScrollPane(configLibraries);
      librariesScroll.getVerticalScrollBar().setUnitIncrement(8);
      TabTitle.addTab(tabs, tabIndex++, "Libraries", Images.getIcon("/img/bricks.png"), librariesScroll, false, 'L');
    }

    if (projects != null && !projects.isEmpty())
    {
      JScrollPane projectsScroll = new JScrollPane(configProjectRefs);
      projectsScroll.getVerticalScrollBar().setUnitIncrement(8);
      TabTitle.addTab(tabs, tabIndex++, "Projects", Images.getIcon("/img/application_view_tile.png"), projectsScroll, false, 'R');
    }

    if (sources != null && !sources.isEmpty())
    {
      JScrollPane sourcesScroll = new JScrollPane(configSources);
      sourcesScroll.getVerticalScrollBar().setUnitIncrement(8);
      TabTitle.addTab(tabs, tabIndex++, "Sources", Images.getIcon("/img/brick.png"), sourcesScroll, false, 'S');
    }

    JScrollPane additionsScroll = new JScrollPane(configAdditions);
    additionsScroll.getVerticalScrollBar().setUnitIncrement(8);
    TabTitle.addTab(tabs, tabIndex++, "Additions", Images.getIcon("/img/page_add.png"), additionsScroll, false, 'D');

    // Takes the index from the real tab count, so JNLP lands last whatever the steps above added.
    tabIndex = tabs.getTabCount();
    // Unlike the other tabs, the JNLP panel is added without a scroll pane.
    TabTitle.addTab(tabs, tabIndex++, "JNLP", Images.getIcon("/img/cup.png"), configJNLP, false, 'N');

    JButton about = new JButton("About", Images.getIcon("/img/information.png"));
    JButton build = new JButton("Package", Images.getIcon("/img/package.png"));
    JButton close = new JButton("Close", Images.getIcon("/img/cross.png"));

    about.setToolTipText("Copyright, description, and license information");
    build.setToolTipText("Package the " + project.name() + " project");
    close.setToolTipText("Finish configuration");

    about.setMnemonic('A');
    build.setMnemonic('P');
    close.setMnemonic('C');

    // Inside the anonymous listeners, this means the listener, so the frame is kept under its own
    // name.
    final JFrame frame = this;

    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        save();
        dispose();
      }
    });

    about.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        ProjectSelect.showAbout(frame, frame.getFont());
      }
    });

    build.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // buildProjects takes a list, so this project is wrapped in a one-element list.
        List<Project> one = new ArrayList<Project>();
        one.add(project);
        ProjectSelect.buildProjects(frame, one);
      }
    });

    close.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        save();
        dispose();
      }
    });

    // A single row with 4-pixel gaps gives the three buttons equal width. The right-aligned
    // FlowLayout around it keeps that group at its preferred size against the right edge.
    JPanel equalSize = new JPanel(new GridLayout(1, 0, 4, 0));
    equalSize.add(about);
    equalSize.add(build);
    equalSize.add(close);

    JPanel cmdRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    cmdRow.add(equalSize);
    cmdRow.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

    JPanel layout = new JPanel(new BorderLayout());
    layout.add("Center", tabs);
    layout.add("South", cmdRow);
    layout.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

    setContentPane(layout);

    setSize(800, 600);
  }

  /**
   * Saving consists only of closing the project, and both close paths call it before dispose.
   */
  public void save()
  {
    project.close();
  }

  private static final long serialVersionUID = -8011293391601597085L;
}
