package com.fendanex.sfi.examples;

import com.fendanex.sfi.embedded.Stata;

/**
 * Runs the host program inside this program: each argument is run as a command, then the output
 * buffer is printed.
 */
public final class EmbeddedExample {

  private EmbeddedExample() {
  }

  /**
   * Runs the example with the stand-in for the host program.
   * 
   * @param args the commands to run
   */
  public static void main(String[] args) {
    System.loadLibrary("sfihost");
    if (!Stata.main(new String[0])) {
      System.exit(1);
    }
    Stata.echoStdout(false);
    for (String command : args) {
      Stata.execute(command, true);
    }
    System.out.print(Stata.getOutputBuffer());
    Stata.shutdown();
  }
}
