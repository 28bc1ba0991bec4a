package com.fendanex.sfi;

/**
 * SMCL types for use in the {@link SFIToolkit#display(String, SmclType)} function.
 * 
 * <p>
 * {@link SFIToolkit#display(String, com.fendanex.sfi.SmclType)} and
 * {@link SFIToolkit#displayln(String, com.fendanex.sfi.SmclType)} use {@link String#format(String, Object...)}
 * to build the SMCL format specification; {@link #ASIS} displays the string as is.
 * 
 */
public enum SmclType {
  RESULT, TEXT, ERROR, INPUT, ASIS
}
