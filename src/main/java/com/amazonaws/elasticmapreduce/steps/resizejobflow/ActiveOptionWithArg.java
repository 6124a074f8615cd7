/*
 * Base for command-line options that take an argument and act at once: when the parent's match
 * returns an index past matchIndex, enact records the option's effect in the shared OptionContext.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.amazon.elasticmapreduce.options.OptionWithArg;

public abstract class ActiveOptionWithArg extends OptionWithArg {
  public OptionContext context;

  ActiveOptionWithArg(String arg, String desc, OptionContext context) {
    super(arg, desc);
    this.context = context;
  }

  @Override
  public int matches(String[] arguments, int matchIndex) {
    int result = super.matches(arguments, matchIndex);
    if (result > matchIndex) {
      enact();
    }
    return result;
  }

  public abstract void enact();
}
