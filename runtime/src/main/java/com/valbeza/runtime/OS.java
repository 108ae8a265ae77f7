package com.valbeza.runtime;

/**
 * Tells which operating system this is, from the os.name property. A system that is neither
 * Windows nor Unix, such as NetWare, answers false to both.
 */
public class OS {

  /**
   * Lower-cased so each test compares with lower-case text; when os.name is unset the name is ""
   * and every test below answers false.
   */
  static String getName() {
    return System.getProperty("os.name", "").toLowerCase();
  }

  public static boolean isWindows() {
    return getName().startsWith("windows");
  }

  /**
   * Windows 95, 98 and Me, which have command.com rather than CMD.exe.
   */
  public static boolean isWindows95() {
    String name = getName();
    return name.startsWith("windows 9") || name.equals("windows me");
  }

  /**
   * Linux, Solaris, AIX, HP-UX and the other Unix systems (Mac OS X, the BSDs, Irix...).
   */
  public static boolean isUnix() {
    String name = getName();
    // The four named systems must start the name; the rest may appear anywhere in it.
    return isLinux() || isSolaris() || isAix() || isHpUnix()
      || name.indexOf("mac os x") != -1 || name.indexOf("bsd") != -1
      || name.indexOf("irix") != -1 || name.indexOf("unix") != -1;
  }

  public static boolean isSolaris() {
    return getName().startsWith("sunos") || getName().startsWith("solaris");
  }

  public static boolean isLinux() {
    return getName().startsWith("linux");
  }

  public static boolean isAix() {
    return getName().startsWith("aix");
  }

  public static boolean isHpUnix() {
    return getName().startsWith("hp-ux");
  }

}
