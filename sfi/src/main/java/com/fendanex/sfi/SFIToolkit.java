package com.fendanex.sfi;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SFIToolkit {

  /**
   * Constant return code for a break.
   */
  public static final int RC_BREAK = 1;
  /**
   * Constant return code for a general Java exception.
   */
  public static final int RC_GENERAL_EXCEPTION = 5100;
  /**
   * Constant return code for general errors.
   */
  public static final int RC_GENERAL_ERROR = 5101;
  /**
   * Constant return code for general syntax error.
   */
  public static final int RC_SYNTAX_ERROR = 198;

  /** Set once the relaxed SSL settings has been specified. */
  private static boolean sslRelaxHasBeenSet = false;

  /**
   * This class should not be instantiated.
   */
  private SFIToolkit() {
  }

  /**
   * This function calls the Java garbage collector until the total memory no longer shrinks. Using
   * Java garbage collection can be time consuming and should be used sparingly.
   */
  public static synchronized void callGC() {
    Runtime r = Runtime.getRuntime();

    long m1 = r.totalMemory();

    for (long m = 0; m1 > m; m = r.totalMemory()) {
      m1 = r.totalMemory();
      System.gc();
    }
  }

  /**
   * Display a string in the Stata Results window. The final newline character is not automatically
   * displayed. Stata-formatted strings can be used. Use {@link #displayln(String)} to supply a
   * trailing newline character.
   * 
   * @param toDisplay the string to be displayed
   */
  public static synchronized void display(String toDisplay) {
    display(toDisplay, false);
  }

  /**
   * Display a string in the Stata Results window. The final newline character is not automatically
   * displayed. Stata-formatted strings can be used. Use {@link #displayln(String)} to supply a
   * trailing newline character.
   * 
   * @param toDisplay the string to be displayed
   * @param asis optionally request that the string be displayed as is
   */
  public static synchronized native void display(String toDisplay, boolean asis);

  /**
   * Display a string in the Stata Results window. The final newline character is not automatically
   * displayed. Use {@link #displayln(String, SmclType)} to supply a trailing newline character.
   * 
   * @param toDisplay the string to be displayed
   * @param type one of the {@link SmclType} values to indicate how the string should be displayed
   */
  public static synchronized void display(String toDisplay, SmclType type) {
    switch (type) {
      case ASIS:
        display(toDisplay, true);
        break;
      case ERROR:
        display(String.format("{error:%s}", toDisplay));
        break;
      case INPUT:
        display(String.format("{input:%s}", toDisplay));
        break;
      case RESULT:
        display(String.format("{result:%s}", toDisplay));
        break;
      case TEXT:
        display(String.format("{text:%s}", toDisplay));
        break;
    }
  }

  /**
   * Display a string in the Stata Results window. A trailing newline character is automatically
   * displayed. Stata-formatted strings can be used.
   * 
   * @param toDisplay the string to be displayed
   */
  public static void displayln(String toDisplay) {
    display(toDisplay + "\n");
  }

  /**
   * Display a string in the Stata Results window. A trailing newline character is automatically
   * displayed.
   * 
   * @param toDisplay the string to be displayed
   * @param type one of the {@link SmclType} values to indicate how the string should be displayed
   */
  public static void displayln(String toDisplay, SmclType type) {
    switch (type) {
      case ASIS:
        display(toDisplay, true);
        display("\n");
        break;
      case ERROR:
        display(String.format("{error:%s}\n", toDisplay));
        break;
      case INPUT:
        display(String.format("{input:%s}\n", toDisplay));
        break;
      case RESULT:
        display(String.format("{result:%s}\n", toDisplay));
        break;
      case TEXT:
        display(String.format("{text:%s}\n", toDisplay));
        break;
    }
  }

  /**
   * This function is used in conjunction with the error() and errorln() functions. If you want to
   * report an error, you should first call <code>SFIToolkit.error("msg")</code> or
   * <code>SFIToolkit.errorln("msg")</code> (multiple times if needed) and then, at the finish, call
   * this function.
   * 
   * @param return_code the code with which to return
   * @return a return_code that should later be passed back to Stata.
   */
  public static synchronized native int error(int return_code);

  /**
   * Send a string for display in the Stata error color. Used in conjunction with the error(int)
   * function.
   * 
   * @param toDisplay the string to be displayed
   */
  public static synchronized void error(String toDisplay) {
    error(toDisplay, false);
  }

  /**
   * Send a string for display in the Stata error color. Used in conjunction with the error(int)
   * function.
   * 
   * @param toDisplay the string to be displayed
   * @param asis optionally request that the string be displayed as is
   */
  public static synchronized native void error(String toDisplay, boolean asis);

  /**
   * Send a string for display in the Stata error color if <code>set trace on</code> is active. If
   * <code>set trace on</code> has not been executed, the string will not be displayed.
   * 
   * @param toDisplay the string to be displayed
   * @return true if <code>set trace on</code> is active
   */
  public static synchronized boolean errorDebug(String toDisplay) {
    return errorDebug(toDisplay, true);
  }

  /**
   * Send a string for display in the Stata error color if <code>set trace on</code> is active. If
   * <code>set trace on</code> has not been executed, the string will not be displayed.
   * 
   * @param toDisplay the string to be displayed
   * @param ret_if_trace the value to return if <code>set trace on</code> is active
   * @return true if <code>set trace on</code> is active
   */
  public static synchronized native boolean errorDebug(String toDisplay, boolean ret_if_trace);

  /**
   * Send a string for display in the Stata error color. A newline character will automatically be
   * appended to the end of the string.
   * 
   * @param toDisplay the string to be displayed
   */
  public static void errorln(String toDisplay) {
    error(toDisplay + "\n");
  }

  /**
   * Execute a Stata command. Separate multiple commands with a newline character. If you prefer to
   * finish with a newline character, you may do so.
   * 
   * @param cmdline the command to execute
   * @param dots if true, a dot is displayed at regular intervals for each command executed. If
   *        false, no output is displayed at all.
   * @return returns the value that would be placed in _rc had the code been typed directly
   */
  public static synchronized native int executeCommand(String cmdline, boolean dots);

  /**
   * Returns a string showing how <code>to_format</code> will be formatted given
   * <code>format_spec</code>.
   * 
   * @param to_format the numeric value
   * @param format_spec a Stata format
   * @return the formatted string value
   */
  public static native String formatValue(double to_format, String format_spec);

  private static native String getAgent();

  /**
   * Returns the user agent from the Stata settings, without a leading "User-Agent: " and without
   * line breaks.
   * 
   * @return the user agent
   */
  public static String getAgentString() {
    // gets the user agent from the Stata settings
    String uAgent = getAgent();

    if (uAgent.startsWith("User-Agent: ")) {
      // extract out the User-Agent: string
      uAgent = uAgent.replace("User-Agent: ", "");
    }

    if (uAgent.endsWith("\n") || uAgent.endsWith("\r")) {
      // sometimes a \r or \n is inserted into the end of the agent settings
      uAgent = uAgent.replace("\r", "");
      uAgent = uAgent.replace("\n", "");
    }
    return uAgent;

  }

  /**
   * This function returns the version of the Java Setup code that is making calls into SFI.
   * 
   * @return version number of Java setup code
   */
  public static synchronized native double getCallerVersion();

  private static native boolean getProxyAuthEnabled();

  private static native boolean getProxyEnabled();

  private static native String getProxyHost();

  private static native String getProxyPasswd();

  private static native int getProxyPort();

  private static native String getProxyUser();

  /**
   * This function returns the name of a temporary file.
   * 
   * @return a string containing the file name
   */
  public static synchronized native String getTempFile();

  /**
   * Return a new temporary name with each call.
   * 
   * @return A new temporary name
   */
  public static synchronized native String getTempName();

  /**
   * This function should be used within a plug-in to determine the current working directory of
   * Stata.
   * 
   * @return the current working directory of Stata.
   */
  public static synchronized native String getWorkingDir();

  /**
   * This function should be used within a plug-in to determine whether a variable name is valid.
   * 
   * @param toCheck the string to be checked
   * @return true if it is a valid variable name
   */
  public static native boolean isValidName(String toCheck);

  /**
   * This function should be used within a plug-in to determine whether a variable name is valid.
   * 
   * @param toCheck the string to be checked
   * @return true if it is a valid variable name
   */
  public static boolean isValidVariableName(String toCheck) {
    boolean res = isValidName(toCheck);

    if (res) {
      if (toCheck.startsWith("str") && (toCheck.length() >= 4)) {
        // could be a variable name like "str11" if a Stata variable was a string variable
        String c = toCheck.substring(3, toCheck.length());

        try {
          Integer.parseInt(c);
          // conversion was successful - this is a generic named variable, not valid
          res = false;
        } catch (NumberFormatException e) {
          // conversion failed to convert the string c into an Integer
          // this is a valid variable name like "str11x" or "strAx11y"
        }
      }
    }

    return res;
  }

  private static void loadSSL_Settings() {

    boolean sslRelax = ("on".compareTo(Macro.getGlobal("c(sslrelax)")) == 0);

    if (sslRelax) {
      // only act once relaxed SSL has been requested, so that the default setting for
      // HttpsURLConnection is otherwise left alone.
      sslRelaxHasBeenSet = true;
    }

    if (sslRelaxHasBeenSet)
      // apply the relaxed SSL setting (accepting any SSL certs when on)
      SSLTrustUtil.trustAllHttpsCertificates(sslRelax);
  }

  /**
   * This function loads the proxy settings defined in the Stata settings into the JVM properties
   * and installs a default proxy authenticator. Also, a user agent is specified for http, https and
   * ftp requests, and the relaxed SSL setting is applied.
   */
  public static synchronized void loadStataProxySettings() {

    loadSSL_Settings();

    // set the user agent
    System.setProperty("http.agent", SFIToolkit.getAgentString());
    System.setProperty("https.agent", SFIToolkit.getAgentString());
    System.setProperty("ftp.agent", SFIToolkit.getAgentString());

    if (SFIToolkit.getProxyEnabled()) {
      // set the host and port
      System.setProperty("http.proxyHost", SFIToolkit.getProxyHost());
      System.setProperty("http.proxyPort", Integer.toString(SFIToolkit.getProxyPort()));
      System.setProperty("https.proxyHost", SFIToolkit.getProxyHost());
      System.setProperty("https.proxyPort", Integer.toString(SFIToolkit.getProxyPort()));
      System.setProperty("ftp.proxyHost", SFIToolkit.getProxyHost());
      System.setProperty("ftp.proxyPort", Integer.toString(SFIToolkit.getProxyPort()));

      if (SFIToolkit.getProxyAuthEnabled()) {
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

        // if the host requires authentication, we must provide a simple proxy response

        Authenticator.setDefault(new SFIProxyAuth(SFIToolkit.getProxyUser(),
            SFIToolkit.getProxyPasswd()));
      } else {
        // do not provide authorization here
        Authenticator.setDefault(new SFIProxyAuth("", ""));
      }
    } else {
      // remove any proxy settings
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
      System.clearProperty("ftp.proxyHost");
      System.clearProperty("ftp.proxyPort");
    }
  }

  /**
   * This function is used to prevent long operations from tying up Stata.
   * 
   * @return a return_code
   */
  public static native int pollnow();

  /**
   * This function is used to prevent long operations from tying up Stata.
   * 
   * @return a return_code
   */
  public static native int pollstd();

  public static synchronized native String processTildePath(String filename);

  /**
   * Resolve a filename with possible ~ expansion. If the resulting path is a relative path, it will
   * be resolved relative to the working directory of Stata.
   * 
   * @param filename a valid pathname that also may have ~ resolved home directory expansion
   * @return a resolved pathname
   * @throws InvalidPathException if the path is not a valid filesystem path
   */
  public static File resolvePath(String filename) throws InvalidPathException {
    filename = SFIToolkit.processTildePath(filename);
    Path tmp = Paths.get(filename);

    if (!tmp.isAbsolute()) {
      // resolve path relative to Stata's working directory
      Path wd = Paths.get(SFIToolkit.getWorkingDir());
      tmp = wd.resolve(tmp);
    }

    return tmp.normalize().toFile();
  }

  /**
   * Convert the stack trace to a string.
   * 
   * @param e the exception
   * @return a string containing the stack trace of the exception
   */
  public static String stackTraceToString(Exception e) {
    // convert the stack trace into a string
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    return sw.toString();
  }
}
