/*
 * Matches an option name like a plain flag, then takes the following argument as its value; a name
 * given last on the command line ends the program.
 */
package com.amazon.elasticmapreduce.options;

import org.apache.log4j.Logger;

/**
 * An option followed by one value, e.g. "--instance-count 3".
 */
public class OptionWithArg extends SimpleOption {
  private static Logger log = Logger.getLogger(OptionWithArg.class);
  protected String value;

  public OptionWithArg(String arg, String desc) {
    super(arg, desc);
  }

  @Override
  public int matches(String[] arguments, int matchIndex) {
    int result = super.matches(arguments, matchIndex);
    if (result == matchIndex) {
      return matchIndex;
    }
    if (result >= arguments.length) {
      log.error("Expected a value after " + arg);
      System.exit(1);
    }
    value = arguments[result];
    // Both name and value are consumed, so matching at 0 in [--instance-count, 3] returns 2.
    return result + 1;
  }
}
