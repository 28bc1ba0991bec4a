/*
 * Checks the plug-in toolkit against the loaded host: text and error display, trace-gated debug
 * output, multi-line command execution, value formatting, proxy and TLS settings taken from host
 * settings, temporary names, path resolution, name rules and polling. The shown helper captures
 * both standard streams around a job, so each test can compare exactly what went to System.out and
 * System.err. Host settings changed through executeCommand persist, so the trace and proxy tests
 * switch them back off at the end.
 */
package com.fendanex.sfi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import javax.net.ssl.HttpsURLConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SFIToolkitTest {

  @BeforeAll
  static void loadHost() {
    System.loadLibrary("sfihost");
  }

  /** Runs the job and returns what it showed on System.out and on System.err. */
  static String[] shown(Runnable job) {
    // Both real streams are saved before they are swapped for autoflushing buffers. The finally
    // block puts them back even when an assertion inside the job throws, so a failing test does
    // not leave the console redirected for the tests that follow.
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ByteArrayOutputStream e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    try {
      job.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String[] {o.toString(), e.toString()};
  }

  @Test
  void displayShowsPlainAndAsisText() {
    String[] s = shown(() -> {
      SFIToolkit.display("a");
      // Plain and asis text both reach System.out unchanged here, giving "a{b}c\n", and nothing
      // reaches System.err.
      SFIToolkit.display("{b}", true);
      SFIToolkit.displayln("c");
    });
    assertArrayEquals(new String[] {"a{b}c\n", ""}, s);
  }

  @Test
  void smclTypesWrapTheText() {
    String[] s = shown(() -> {
      // The expected text shows the first four types wrapping text as {tag:...}, while the fifth
      // adds no tag and yields plain "xy".
      for (SmclType type : SmclType.values()) {
        SFIToolkit.display("x", type);
        SFIToolkit.displayln("y", type);
      }
    });
    assertEquals("{result:x}{result:y}\n{text:x}{text:y}\n{error:x}{error:y}\n"
        + "{input:x}{input:y}\nxy\n", s[0]);
  }

  @Test
  void errorsGoToTheErrorStreamAndReturnTheCode() {
    String[] s = shown(() -> {
      // Error text goes only to System.err, so the stream holds "ef\ng". error(459) prints nothing
      // and returns its argument.
      SFIToolkit.error("e");
      SFIToolkit.errorln("f");
      SFIToolkit.error("g", true);
      assertEquals(459, SFIToolkit.error(459));
    });
    assertArrayEquals(new String[] {"", "ef\ng"}, s);
  }

  @Test
  void errorDebugFollowsTrace() {
    // With trace off, the one-argument form returns false and prints nothing; the form given false
    // returns true. Trace is set off again afterwards so later tests run untraced.
    SFIToolkit.executeCommand("set trace off", false);
    String[] off = shown(() -> {
      assertFalse(SFIToolkit.errorDebug("hidden"));
      assertTrue(SFIToolkit.errorDebug("hidden", false));
    });
    SFIToolkit.executeCommand("set trace on", false);
    String[] on = shown(() -> assertTrue(SFIToolkit.errorDebug("shown")));
    SFIToolkit.executeCommand("set trace off", false);
    assertEquals("", off[1]);
    assertEquals("shown", on[1]);
  }

  @Test
  void executeCommandRunsEachLine() {
    // Each line of the string runs in turn. With echo off nothing is printed, yet the macro set by
    // the first line can be read afterwards.
    String[] s = shown(() -> assertEquals(0,
        SFIToolkit.executeCommand("global greeting hello there\ndisplay \"hi\"\n", false)));
    assertArrayEquals(new String[] {"", ""}, s);
    assertEquals("hello there", Macro.getGlobal("greeting"));
  }

  @Test
  void executeCommandStopsAtTheFirstFailure() {
    // The second line fails with 199, so the third line never runs and the global "after" reads as
    // empty.
    String[] s = shown(() -> assertEquals(199,
        SFIToolkit.executeCommand("display one\nnosuch\nglobal after 1", true)));
    assertEquals("..", s[0]);
    assertEquals("", Macro.getGlobal("after"));
  }

  @Test
  void formatValueAppliesTheFormat() {
    // "%9.2f" rounds 3.14159 to "3.14" and pads it on the left to width 9, which adds five spaces.
    assertEquals("     3.14", SFIToolkit.formatValue(3.14159, "%9.2f"));
  }

  @Test
  void agentStringHasNoHeaderNorLineBreak() {
    // The agent is meant to be a bare value fit for the https.agent property, with no header name
    // and no CR or LF.
    String agent = SFIToolkit.getAgentString();
    assertFalse(agent.isEmpty() || agent.contains("User-Agent") || agent.contains("\r")
        || agent.contains("\n"), agent);
  }

  /**
   * Asks the installed default Authenticator for credentials as a proxy at proxy.test:3128, the
   * host and port the proxy test configures.
   */
  private static PasswordAuthentication askProxy() {
    return Authenticator.requestPasswordAuthentication("proxy.test", null, 3128, "http", "",
        "basic", null, Authenticator.RequestorType.PROXY);
  }

  @Test
  void proxySettingsFollowTheHost() {
    // With the proxy off, loading still sets https.agent but leaves no proxy host. With it on, the
    // host and port are copied to each scheme's properties, and with auth off the user name is
    // empty. Turning the proxy off again removes the port property.
    SFIToolkit.executeCommand("set httpproxy off", false);
    SFIToolkit.loadStataProxySettings();
    assertEquals(SFIToolkit.getAgentString(), System.getProperty("https.agent"));
    assertNull(System.getProperty("http.proxyHost"));

    SFIToolkit.executeCommand("set httpproxy on\nset httpproxyhost proxy.test\n"
        + "set httpproxyport 3128\nset httpproxyauth off", false);
    SFIToolkit.loadStataProxySettings();
    assertEquals("proxy.test", System.getProperty("ftp.proxyHost"));
    assertEquals("3128", System.getProperty("https.proxyPort"));
    assertEquals("", askProxy().getUserName());

    SFIToolkit.executeCommand("set httpproxyauth on\nset httpproxyuser ann\nset httpproxypw pw",
        false);
    SFIToolkit.loadStataProxySettings();
    assertEquals("ann", askProxy().getUserName());
    assertArrayEquals("pw".toCharArray(), askProxy().getPassword());

    SFIToolkit.executeCommand("set httpproxy off", false);
    SFIToolkit.loadStataProxySettings();
    assertNull(System.getProperty("http.proxyPort"));
  }

  @Test
  void relaxedSslIsTurnedOnAndOffAgain() {
    // sslrelax on makes the default HTTPS verifier accept any host; with it off, any.host with no
    // session is rejected again.
    SFIToolkit.executeCommand("set sslrelax on", false);
    SFIToolkit.loadStataProxySettings();
    assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host", null));
    SFIToolkit.executeCommand("set sslrelax off", false);
    SFIToolkit.loadStataProxySettings();
    assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host", null));
  }

  @Test
  void tempNamesAndFilesAreNew() {
    // Two calls give different names. getTempFile returns the path of a file that already exists,
    // and the test deletes it.
    assertNotEquals(SFIToolkit.getTempName(), SFIToolkit.getTempName());
    File f = new File(SFIToolkit.getTempFile());
    assertTrue(f.isFile() && f.delete());
  }

  @Test
  void pathsAreResolved() {
    String home = System.getProperty("user.home");
    String wd = SFIToolkit.getWorkingDir();
    // "~" expands to user.home. A relative path resolves against the working directory with ".."
    // collapsed, and "/a/./../b" normalises to "/b".
    assertEquals(home + "/x", SFIToolkit.processTildePath("~/x"));
    assertEquals(new File(home), SFIToolkit.resolvePath("~"));
    assertEquals(new File(wd, "b"), SFIToolkit.resolvePath("a/../b"));
    assertEquals(new File("/b"), SFIToolkit.resolvePath("/a/./../b"));
  }

  @Test
  void namesAreChecked() {
    // A name may start with an underscore but not with a digit. "str11" passes the general rule
    // but not the variable-name rule, while "str11x" passes both.
    assertTrue(SFIToolkit.isValidName("_x1"));
    assertFalse(SFIToolkit.isValidName("1x"));
    assertTrue(SFIToolkit.isValidName("str11"));
    assertFalse(SFIToolkit.isValidVariableName("str11"));
    assertTrue(SFIToolkit.isValidVariableName("str11x"));
  }

  @Test
  void pollingWithoutBreakAnswersZero() {
    // With no break pending, both polling calls answer 0.
    assertEquals(0, SFIToolkit.pollnow());
    assertEquals(0, SFIToolkit.pollstd());
  }

  @Test
  void utilitiesWork() {
    SFIToolkit.callGC();
    // The rendered trace starts with the exception's toString, its class name and then its
    // message.
    assertTrue(SFIToolkit.stackTraceToString(new IllegalStateException("boom"))
        .startsWith("java.lang.IllegalStateException: boom"));
    assertTrue(SFIToolkit.getCallerVersion() > 0);
  }
}
