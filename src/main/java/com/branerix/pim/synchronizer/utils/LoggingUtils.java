package com.branerix.pim.synchronizer.utils;

import org.apache.log4j.Logger;

public class LoggingUtils
{

  /**
   * Logs a Throwable that has a cause, rethrowing the cause if it is an Error.
   * 
   * @param t
   *          The throwable to log, must have a cause
   * @param logger
   *          The logger to log to
   * @param messagePrefix
   *          The message to log with the throwable
   */
  public static void logExceptionCause(Throwable t, Logger logger, String messagePrefix)
  {
    // The cause decides what is rethrown, but the wrapper t is what gets logged, so both names
    // appear.
    final Throwable cause = t.getCause();
    if (cause == null) {
      // There's no cause to log, this method should not be called to log this one.
      throw new IllegalArgumentException("Exception has no cause to log", t);
    } else {
      // Errors in the cause escape instead of being logged; RuntimeException causes are still only
      // logged here.
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      logger.error(logSanitize(messagePrefix), t);
    }
  }

  /**
   * Used if a method declares checked exceptions to be logged with name and cause of original. This will rethrow runtime and error cause errors
   * 
   * @param t
   *          the throwable object to log cause for
   * @param logger
   *          the logger to log with
   * @param messagePrefix
   *          prefix of out log lines
   */
  public static void logCheckedExceptionCause(Throwable t, Logger logger, String messagePrefix)
  {
    final Throwable cause = t.getCause();
    if (cause == null) {
      // There's no cause to log, this method should not be called to log this one.
      throw new IllegalArgumentException("Exception has no cause to log", t);
    } else if (cause instanceof RuntimeException) {
      // Unchecked causes propagate unwrapped, so callers see the original exception rather than
      // the checked wrapper.
      throw (RuntimeException) cause;
    } else {
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      logger.error(logSanitize(messagePrefix), t);
    }
  }

  /**
   * Logs an exception, rethrowing RuntimeExceptions and errors instead.
   * 
   * @param t
   * @param logger
   * @param messagePrefix
   */
  public static void logCheckedException(Throwable t, Logger logger, String messagePrefix)
  {
    // Only checked exceptions reach the logger; anything unchecked is rethrown as is.
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    } else if (t instanceof Error) {
      throw (Error) t;
    } else {
      logger.error(logSanitize(messagePrefix), t);
    }
  }

  /**
   * Logs an exception, rethrowing errors
   * 
   * @param t
   * @param logger
   * @param messagePrefix
   */
  public static void logException(Throwable t, Logger logger, String messagePrefix)
  {
    // Unlike the checked variant, RuntimeExceptions are logged and swallowed here.
    if (t instanceof Error) {
      throw (Error) t;
    } else {
      logger.error(logSanitize(messagePrefix), t);
    }
  }

  /**
   * Replaces line breaks so a message cannot forge extra log lines.
   */
  public static String logSanitize(String str)
  {
    String sanitizedString = str;
    // Null passes through unchanged; each CR or LF becomes one underscore, so "a\r\nb" gives
    // "a__b" with the length kept.
    if (sanitizedString != null) {
      sanitizedString = sanitizedString.replace('\n', '_');
      sanitizedString = sanitizedString.replace('\r', '_');
    }
    return sanitizedString;
  }

}
