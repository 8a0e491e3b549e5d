/*
 * Keeps string settings in a Properties table that is filled from the file when the object is
 * built and again on reset(), and is written back only by save(). Read and write errors are
 * printed to standard error instead of being thrown. Every typed get and put goes through the
 * String pair, so a subclass that overrides put(String, String) sees every write. Booleans and
 * longs are stored as their text, and lists are packed into one escaped string and split again on
 * reading.
 */
package com.solvora;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings kept in a properties file. A missing file, or a folder that does not exist, reads as
 * empty, and nothing is written before save(). Lists are stored as one value, their items joined
 * by a separator; a backslash escapes a separator or a backslash inside an item.
 */
public class Config
{
   private static final String DEFAULT_SEPARATOR = ",";

   private final File file;
   private final String comment;
   /**
    * Holds the loaded values together with unsaved changes; save() writes all of it.
    */
   private final Properties properties = new Properties();

   public Config(File file, String comment)
   {
      this.file = file;
      this.comment = comment;
      load();
   }

   private void load()
   {
      // Cleared first so that reloading also drops keys added since the last load, not only
      // changed ones.
      properties.clear();
      // A missing path, or one that names a folder, skips reading and leaves the table empty.
      if (file.isFile())
      {
         try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
         {
            properties.load(in);
         }
         catch (IOException x)
         {
            System.err.println("Cannot read " + file + ": " + x);
         }
      }
   }

   public void save()
   {
      // FileOutputStream truncates the file, and fails with an IOException when its folder does
      // not exist; that exception is caught below.
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
      {
         properties.store(out, comment);
      }
      catch (IOException x)
      {
         System.err.println("Cannot write " + file + ": " + x);
      }
   }

   /**
    * Drops the changes not yet saved.
    */
   public void reset()
   {
      load();
   }

   public String get(String key, String defaultValue)
   {
      // The default is returned only when the key is absent; a key stored with an empty value
      // returns the empty string.
      return properties.getProperty(key, defaultValue);
   }

   /**
    * A null value removes the key.
    */
   public void put(String key, String value)
   {
      if (value == null)
      {
         properties.remove(key);
      }
      else
      {
         properties.setProperty(key, value);
      }
   }

   public boolean get(String key, boolean defaultValue)
   {
      // Any text other than "true", in any letter case, reads as false; only an absent key gives
      // the default.
      String value = get(key, (String) null);
      return value == null ? defaultValue : Boolean.parseBoolean(value);
   }

   public void put(String key, boolean value)
   {
      put(key, String.valueOf(value));
   }

   public long get(String key, long defaultValue)
   {
      try
      {
         // The default is passed as text so that an absent key parses back to it; a default of 5
         // gives "5" and then 5.
         return Long.parseLong(get(key, String.valueOf(defaultValue)));
      }
      catch (NumberFormatException x)
      {
         // Stored text that is not a whole number in long range, such as "1.5" or "abc", also
         // falls back to the default.
         return defaultValue;
      }
   }

   public void put(String key, long value)
   {
      put(key, String.valueOf(value));
   }

   public List<String> get(String key, List<String> defaultValue)
   {
      return get(key, defaultValue, DEFAULT_SEPARATOR);
   }

   public void put(String key, List<String> values)
   {
      put(key, values, DEFAULT_SEPARATOR);
   }

   /**
    * A null separator stands for the default one.
    */
   public List<String> get(String key, List<String> defaultValue, String separator)
   {
      String value = get(key, (String) null);
      if (value == null)
      {
         // An absent key returns the caller's list itself, which may be null.
         return defaultValue;
      }
      String sep = separator == null ? DEFAULT_SEPARATOR : separator;
      List<String> result = new ArrayList<>();
      // An empty stored value reads as an empty list, which is what put stores for an empty list.
      if (value.isEmpty())
      {
         return result;
      }
      StringBuilder item = new StringBuilder();
      for (int i = 0; i < value.length(); i++)
      {
         // A backslash takes the next character literally, even when that character starts a
         // separator; a backslash at the very end is kept as an ordinary character.
         if (value.charAt(i) == '\\' && i + 1 < value.length())
         {
            item.append(value.charAt(++i));
         }
         else if (value.startsWith(sep, i))
         {
            result.add(item.toString());
            item.setLength(0);
            // Skips the rest of a separator longer than one character; the loop's i++ supplies the
            // final step.
            i += sep.length() - 1;
         }
         else
         {
            item.append(value.charAt(i));
         }
      }
      // The text after the last separator is always one more item, so "a,b," yields "a", "b" and
      // "".
      result.add(item.toString());
      return result;
   }

   /**
    * A null list removes the key; a null separator stands for the default one.
    */
   public void put(String key, List<String> values, String separator)
   {
      if (values == null)
      {
         put(key, (String) null);
         return;
      }
      String sep = separator == null ? DEFAULT_SEPARATOR : separator;
      StringBuilder sb = new StringBuilder();
      boolean isFirst = true;
      for (String value : values)
      {
         if (!isFirst)
         {
            sb.append(sep);
         }
         isFirst = false;
         for (int i = 0; i < value.length(); i++)
         {
            char c = value.charAt(i);
            // Only the separator's first character is escaped, because get checks for a backslash
            // before it checks for a separator. With ",", the items "a,b" and "c" are stored as
            // "a\,b,c" and read back as the same two items.
            if (c == '\\' || sep.indexOf(c) == 0)
            {
               sb.append('\\');
            }
            sb.append(c);
         }
      }
      // Goes through the overridable put, so a subclass that saves on each change also saves
      // lists.
      put(key, sb.toString());
   }
}
