package com.fendanex.sfi.examples;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.SmclType;
import com.fendanex.sfi.ValueLabel;
import java.util.Map;

/**
 * Creates a value label set as a plug-in would and shows its entries: the first argument names the
 * set, each further argument is a <code>value=label</code> pair.
 */
public final class LabelExample {

  private LabelExample() {
  }

  /**
   * Runs the example with the stand-in for the host program.
   * 
   * @param args the set's name, then <code>value=label</code> pairs
   */
  public static void main(String[] args) {
    System.loadLibrary("sfihost");
    int rc = ValueLabel.createLabel(args[0]);
    for (int i = 1; i < args.length && rc == 0; i++) {
      String[] pair = args[i].split("=", 2);
      rc = ValueLabel.setLabelValue(args[0], Integer.parseInt(pair[0]), pair[1]);
    }
    if (rc != 0) {
      SFIToolkit.errorln("value label " + args[0] + ": r(" + rc + ")");
      System.exit(rc);
    }
    for (Map.Entry<Integer, String> e : ValueLabel.getValueLabels(args[0]).entrySet()) {
      SFIToolkit.displayln(e.getKey() + " " + e.getValue(), SmclType.RESULT);
    }
  }
}
