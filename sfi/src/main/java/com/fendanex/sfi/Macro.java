package com.fendanex.sfi;

/**
 * Access to the host program's global macros.
 */
public final class Macro {

  /**
   * This class should not be instantiated.
   */
  private Macro() {
  }

  /**
   * Obtain the value of a global macro. The host program's settings read as
   * <code>c(setting)</code>.
   * 
   * @param name the name of the global macro
   * @return the value of the macro
   */
  public static synchronized native String getGlobal(String name);
}
