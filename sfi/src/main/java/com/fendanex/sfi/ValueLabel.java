package com.fendanex.sfi;

import java.util.HashMap;
import java.util.Map;

public final class ValueLabel {

  /**
   * This class should not be instantiated.
   */
  private ValueLabel() {
  }

  /**
   * This function creates a new label set.
   * 
   * @param withName the name for the new label set.
   * @return 0 for success, otherwise a Stata return code
   */
  public static synchronized native int createLabel(String withName);

  /**
   * Obtain label.
   * 
   * @param name the name of the label set.
   * @param withValue the value to return the label for.
   * @return the label for value <code>withValue</code> in label set <code>name</code>
   */
  public static synchronized native String getLabel(String name, int withValue);

  /**
   * Obtain an array containing all of the labels in a label set.
   * 
   * @param name the name of the label set.
   * @return an array of all labels in label set <code>name</code>
   */
  public static synchronized native String[] getLabels(String name);

  /**
   * Obtain an array containing all of the existing label set names.
   * 
   * @return an array of all label set names
   */
  public static synchronized native String[] getNames();

  /**
   * Return the value-label association in the given value label as a map. This function obtains the
   * label to value associations by first calling <code>int[] ValueLabel.getValues(name)</code>
   * followed by <code>String[] ValueLabel.getLabels(name)</code>. These arrays should be the same
   * length and are used to create a {@link java.util.Map} from the values to the labels.
   * 
   * @param name the name for the value label set
   * @return a map from integer values to string labels.
   */
  public static Map<Integer, String> getValueLabels(String name) {
    Map<Integer, String> map = new HashMap<Integer, String>();
    final int[] values = getValues(name);
    final String[] labels = getLabels(name);

    if (null != values && null != labels) {
      for (int i = 0; i < values.length; i++) {
        map.put(values[i], labels[i]);
      }
    }

    return map;
  }

  /**
   * Obtain an array containing all of the values in a label set.
   * 
   * @param name name of the value label set
   * @return an array of all values in the label set <code>name</code>
   */
  public static synchronized native int[] getValues(String name);

  /**
   * Obtain label associated with variable.
   * 
   * @param withVar the interface number in the variables viewpoint
   * @return the label associated with variable <code>withVar</code>
   */
  public static synchronized native String getVarValueLabel(int withVar);

  /**
   * Remove a label set.
   * 
   * @param withName the name of the label to remove
   * @return 0 for success, otherwise a Stata return code
   */
  public static synchronized native int removeLabel(String withName);

  /**
   * Remove value <code>withValue</code> from label set <code>withName</code>.
   * 
   * @param withName the name of the label to remove
   * @param withValue the value to remove
   * @return 0 for success, otherwise a Stata return code
   */
  public static synchronized native int removeLabelValue(String withName, int withValue);

  /**
   * Detach any label set presently attached to <code>iold</code> from <code>iold</code>.
   * 
   * @param iold an index number in the variables viewpoint
   * @return 0 for success, otherwise a Stata return code
   */
  public static synchronized int removeVarValueLabel(int iold) {
    return setVarValueLabel(iold, "");
  }

  /**
   * Set the label with name <code>withName</code> and value <code>withValue</code> to
   * <code>withLabel</code>.
   * 
   * @param withName name of the label to which to add
   * @param withValue value to associate with the label
   * @param withLabel value text of the label
   * @return 0 for success, otherwise a Stata return code
   */
  public static synchronized native int setLabelValue(String withName, int withValue,
      String withLabel);

  /**
   * Attach an existing value label with name <code>withName</code> to the variable
   * <code>ivar</code>.
   * 
   * @param ivar a valid Stata variable index internal to the variable viewpoint
   * @param withName the name of the label set
   * @return 0 for success, otherwise a Stata return code
   */
  public static synchronized native int setVarValueLabel(int ivar, String withName);
}
