/*
 * Exercises value label sets through the host: creating, filling, reading, removing and attaching
 * them to variables, with the host's return codes for duplicates, bad names and missing sets.
 * Label sets live in the host, so each name is created once per run.
 */
package com.fendanex.sfi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValueLabelTest {

  @BeforeAll
  static void loadHost() {
    System.loadLibrary("sfihost");
  }

  @Test
  void labelSetsAreCreatedReadAndRemoved() {
    // Creating a set that already exists returns 110, and a name starting with a digit is a syntax
    // error.
    assertEquals(0, ValueLabel.createLabel("grades"));
    assertEquals(110, ValueLabel.createLabel("grades"));
    assertEquals(SFIToolkit.RC_SYNTAX_ERROR, ValueLabel.createLabel("1grades"));
    assertEquals(0, ValueLabel.setLabelValue("grades", 1, "low"));
    assertEquals(0, ValueLabel.setLabelValue("grades", 2, "high"));
    // Setting an existing value replaces its label, so 1 becomes "poor". getValues and getLabels
    // then return matching arrays in the same order, [1,2] and ["poor","high"].
    assertEquals(0, ValueLabel.setLabelValue("grades", 1, "poor"));
    assertEquals("poor", ValueLabel.getLabel("grades", 1));
    assertArrayEquals(new int[] {1, 2}, ValueLabel.getValues("grades"));
    assertArrayEquals(new String[] {"poor", "high"}, ValueLabel.getLabels("grades"));
    assertEquals(Map.of(1, "poor", 2, "high"), ValueLabel.getValueLabels("grades"));
    assertTrue(Arrays.asList(ValueLabel.getNames()).contains("grades"));

    // After a value is removed, getLabel gives "" for it rather than an error. Removing a set that
    // is already gone returns 111, and so does setting a value in it.
    assertEquals(0, ValueLabel.removeLabelValue("grades", 1));
    assertEquals("", ValueLabel.getLabel("grades", 1));
    assertEquals(Map.of(2, "high"), ValueLabel.getValueLabels("grades"));
    assertEquals(0, ValueLabel.removeLabel("grades"));
    assertEquals(111, ValueLabel.removeLabel("grades"));
    assertEquals(111, ValueLabel.setLabelValue("grades", 1, "low"));
  }

  @Test
  void unknownSetGivesAnEmptyMap() {
    // An unknown set gives an empty map, not a failure code.
    assertTrue(ValueLabel.getValueLabels("nosuchset").isEmpty());
  }

  @Test
  void variablesTakeAndDropValueLabels() {
    // The generated variable is addressed as index 0. Attaching a set to index 99, which has no
    // variable, returns 111.
    assertEquals(0, SFIToolkit.executeCommand("generate price", false));
    assertEquals(0, ValueLabel.createLabel("prices"));
    assertEquals(0, ValueLabel.setVarValueLabel(0, "prices"));
    assertEquals("prices", ValueLabel.getVarValueLabel(0));
    assertEquals(0, ValueLabel.removeVarValueLabel(0));
    assertEquals("", ValueLabel.getVarValueLabel(0));
    assertEquals(111, ValueLabel.setVarValueLabel(99, "prices"));
  }
}
