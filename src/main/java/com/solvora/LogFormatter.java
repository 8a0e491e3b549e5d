package com.solvora;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One log line: time, level and message, followed by the stack trace of any throwable.
 */
public class LogFormatter extends Formatter
{
   @Override
   public String format(LogRecord record)
   {
      StringWriter text = new StringWriter();
      PrintWriter out = new PrintWriter(text);
      out.printf("%1$tF %1$tT.%1$tL %2$s: %3$s%n", new Date(record.getMillis()), record.getLevel(), formatMessage(record));
      if (record.getThrown() != null)
      {
         record.getThrown().printStackTrace(out);
      }
      out.flush();
      return text.toString();
   }
}
