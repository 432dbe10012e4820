package com.inet.helpdesk.core;

/**
 * Simple interface for a log class Mostly because we can't get Headless problems with Log(j) at client level
 */
public interface ClientLogger
{

  /**
   * These are the level values for log(). A higher value means lower severity: ERROR 0x10, then
   * WARNING 0x30, then INFO 0x40.
   */
  public static final int INFO    = 0x40;

  public static final int WARNING = 0x30;

  public static final int ERROR   = 0x10;

  /**
   * Log an error to system log If some Exception is attached then filter out relevant details into its message ...
   * 
   * @param caller is the Class of the caller, mostly through a this.getClass()
   * @param message the message to log
   */
  public void error( Object caller, String message );

  /**
   * Log a Warning to system log If some Exception is attached then filter out relevant details into its message ...
   * 
   * @param caller is the Class of the caller, mostly through a this.getClass()
   * @param message the message to log
   */
  public void warning( Object caller, String message );

  /**
   * Log an Info to system log If some Exception is attached then filter out relevant details into its message ...
   * 
   * @param caller is the Class of the caller, mostly through a this.getClass()
   * @param message the message to log
   */
  public void info( Object caller, String message );

  /**
   * Log a single message with a given Level
   * 
   * @param caller is the Class of the caller, mostly through a this.getClass()
   * @param message the message to log
   * @param logLevel the level of the log message. (use one of this Classes constants)
   */
  public void log( Object caller, String message, int logLevel );

}
