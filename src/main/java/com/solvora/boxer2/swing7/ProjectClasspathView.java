/*
 * A file system view that offers only the roots and home directory given to its constructor.
 * Default and home directory are the same file. Creating folders fails with an IOException, and
 * string paths become plain File objects.
 */
package com.solvora.boxer2.swing7;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

public class ProjectClasspathView extends FileSystemView
{
  private final File[] roots;
  private final File home;

  public ProjectClasspathView(File[] roots, File home)
  {
    this.roots = roots;
    this.home = home;
  }

  public File createFileObject(File file) throws IOException
  {
    throw new IOException("Function not available");
  }

  @Override
  public File createFileObject(String filename)
  {
    return new File(filename);
  }

  @Override
  public File createNewFolder(File dir) throws IOException
  {
    throw new IOException("Function not available");
  }

  @Override
  public File getDefaultDirectory()
  {
    return home;
  }

  @Override
  public File getHomeDirectory()
  {
    return home;
  }

  @Override
  public File[] getRoots()
  {
    // Returns the constructor's array itself, so later changes to that array show here.
    return roots;
  }
}
