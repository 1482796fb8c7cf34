/*
 * Holds this build's version string, build date and revision.
 */
package com.beltavia.app.tool;

import java.util.Date;

public interface Version {
  String VERSION = "1.7.39";
  Date BUILD_DATE = new Date(1416817090198L);
  String BUILD_DATE_STRING = "2014-11-24";
  int REVISION = -1;
}
