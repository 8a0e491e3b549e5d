package com.solvora;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs an external program and waits for it to end.
 */
public class Runner
{
   /**
    * Feeds in (when not null) to the program's standard input and closes it, and copies its
    * standard output and error into out and err (null discards them).
    *
    * @return the program's exit code
    * @throws IOException when the program cannot be started
    */
   public int execute(InputStream in, OutputStream out, OutputStream err, String... command) throws IOException
   {
      Process process = new ProcessBuilder(command).start();
      Thread stdout = copier(process.getInputStream(), out);
      Thread stderr = copier(process.getErrorStream(), err);
      try (OutputStream stdin = process.getOutputStream())
      {
         if (in != null)
         {
            in.transferTo(stdin);
         }
      }
      catch (IOException x)
      {
         // the program ended without reading all of its input
      }
      try
      {
         stdout.join();
         stderr.join();
         return process.waitFor();
      }
      catch (InterruptedException x)
      {
         process.destroy();
         Thread.currentThread().interrupt();
         throw new IOException("Interrupted while running " + command[0], x);
      }
   }

   private static Thread copier(InputStream from, OutputStream to)
   {
      Thread thread = new Thread(() -> {
         try (InputStream input = from)
         {
            if (to == null)
            {
               input.transferTo(OutputStream.nullOutputStream());
            }
            else
            {
               input.transferTo(to);
            }
         }
         catch (IOException x)
         {
            // the stream closed with the program
         }
      });
      thread.start();
      return thread;
   }
}
