package com.solvora;

import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The user's own settings for a program, kept in a file under the user's home directory, such as
 * ~/.boxer2-settings for the package com.solvora.boxer2. Every change is written at once.
 */
public class Settings extends Config
{
   public static Settings getInstance(Class<?> owner)
   {
      String pkg = owner.getPackageName();
      String name = "." + pkg.substring(pkg.lastIndexOf('.') + 1) + "-settings";
      return new Settings(new File(System.getProperty("user.home"), name), "Settings of " + pkg);
   }

   private Settings(File file, String comment)
   {
      super(file, comment);
   }

   @Override
   public void put(String key, String value)
   {
      super.put(key, value);
      save();
   }

   public int get(String key, int defaultValue)
   {
      return (int) get(key, (long) defaultValue);
   }

   /**
    * Stored as "x,y,width,height".
    */
   public Rectangle get(String key, Rectangle defaultValue)
   {
      List<String> xywh = get(key, (List<String>) null);
      try
      {
         return new Rectangle(Integer.parseInt(xywh.get(0)), Integer.parseInt(xywh.get(1)),
                              Integer.parseInt(xywh.get(2)), Integer.parseInt(xywh.get(3)));
      }
      catch (RuntimeException x)
      {
         return defaultValue;
      }
   }

   public void put(String key, Rectangle bounds)
   {
      put(key, bounds == null ? null : Arrays.asList(String.valueOf(bounds.x), String.valueOf(bounds.y),
                                                     String.valueOf(bounds.width), String.valueOf(bounds.height)));
   }
}
