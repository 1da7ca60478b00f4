/*
 * Plain holder for one log entry: type code, display time, optional description.
 */
package com.jallaren.antivirussc.log;

public class LogItem
{
  public String descript;
  public String time;
  public int type;
}
