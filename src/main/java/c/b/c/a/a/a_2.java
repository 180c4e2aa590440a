/*
 * Holds four HTTP method names in a static array that is sorted at class load.
 */
package c.b.c.a.a;

import java.util.Arrays;
import java.util.logging.Logger;

public abstract class a_2 {

  /*
   * Common HTTP methods, kept sorted.
   *
   */
  public static final String[] a;

  static {
    Logger.getLogger(a_2.class.getName());
    a = new String[] { "DELETE", "GET", "POST", "PUT" };
    Arrays.sort(a);
  }

}
