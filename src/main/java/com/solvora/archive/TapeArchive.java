package com.solvora.archive;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Tape archive (tar) files; Apache Commons Compress does the format work.
 */
public class TapeArchive
{
   /**
    * One file in the archive; its bytes are those written after it was added.
    */
   public static class Entry
   {
      private final String name;
      private long mtime = System.currentTimeMillis();
      private final ByteArrayOutputStream content = new ByteArrayOutputStream();

      Entry(String name)
      {
         this.name = name;
      }

      public void setMTime(long millis)
      {
         this.mtime = millis;
      }
   }

   /**
    * Writes a tar file. An entry's size is known only once the next entry is added or the writer
    * is closed, so its bytes are held until then.
    */
   public static class Writer implements Closeable
   {
      private final TarArchiveOutputStream out;
      private Entry current;

      public Writer(File file) throws FileNotFoundException
      {
         out = new TarArchiveOutputStream(new FileOutputStream(file));
         out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
         out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
      }

      public Entry addEntry(String name) throws IOException
      {
         flushEntry();
         current = new Entry(name);
         return current;
      }

      public void write(byte[] data, int offset, int length)
      {
         current.content.write(data, offset, length);
      }

      private void flushEntry() throws IOException
      {
         if (current != null)
         {
            TarArchiveEntry entry = new TarArchiveEntry(current.name);
            entry.setSize(current.content.size());
            entry.setModTime(current.mtime);
            out.putArchiveEntry(entry);
            current.content.writeTo(out);
            out.closeArchiveEntry();
            current = null;
         }
      }

      @Override
      public void close() throws IOException
      {
         try
         {
            flushEntry();
            out.finish();
         }
         finally
         {
            out.close();
         }
      }
   }

   private TapeArchive()
   {
   }
}
