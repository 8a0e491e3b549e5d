package com.solvora;

import java.io.File;

/**
 * Filename helpers.
 */
public class Filename
{
   /**
    * "~" and names starting with "~/" are taken from the user's home directory; any other name is
    * used as given.
    */
   public static File resolveTilde(String name)
   {
      if (name.equals("~") || name.startsWith("~/"))
      {
         return new File(System.getProperty("user.home") + name.substring(1));
      }
      return new File(name);
   }

   private Filename()
   {
   }
}
