package com.amazon.elasticmapreduce.options;

/**
 * A flag given by its name alone; defined() tells whether it was on the command line.
 */
public class SimpleOption {
  protected String arg;
  protected String desc;
  private boolean defined = false;

  public SimpleOption(String arg, String desc) {
    this.arg = arg;
    this.desc = desc;
  }

  /**
   * Returns the index past what this option took from the arguments, or matchIndex when
   * arguments[matchIndex] is not this option.
   */
  public int matches(String[] arguments, int matchIndex) {
    if (!arguments[matchIndex].equals(arg)) {
      return matchIndex;
    }
    defined = true;
    return matchIndex + 1;
  }

  public boolean defined() {
    return defined;
  }
}
