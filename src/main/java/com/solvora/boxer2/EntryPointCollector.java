package com.solvora.boxer2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.logging.Level;

/**
 * Finds the classes of a binaries folder. They are loaded, without being initialised, by a class
 * loader over that folder alone, so each class is seen in isolation from its libraries and from
 * the classes of this program.
 */
public class EntryPointCollector
{
   public static void collect(List<Class<?>> result, File root)
   {
      if (!root.isDirectory())
      {
         return;
      }
      ClassLoader loader;
      try
      {
         loader = new URLClassLoader(new URL[] { root.toURI().toURL() }, ClassLoader.getPlatformClassLoader());
      }
      catch (MalformedURLException x)
      {
         Util.logger().log(Level.SEVERE, "Cannot search " + root, x);
         return;
      }
      collect(result, root, "", loader);
   }

   private static void collect(List<Class<?>> result, File folder, String packagePrefix, ClassLoader loader)
   {
      File[] files = folder.listFiles();
      if (files == null)
      {
         return;
      }
      for (File file : files)
      {
         String name = file.getName();
         if (file.isDirectory())
         {
            collect(result, file, packagePrefix + name + ".", loader);
         }
         else if (name.endsWith(".class"))
         {
            String className = packagePrefix + name.substring(0, name.length() - ".class".length());
            try
            {
               result.add(Class.forName(className, false, loader));
            }
            catch (ClassNotFoundException | LinkageError x)
            {
               Util.logger().log(Level.WARNING, "Cannot load " + className + " (" + file + "): " + x);
            }
         }
      }
   }

   private EntryPointCollector()
   {
   }
}
