/*
 * Stores the arrested-group behaviour named by the option's argument in OptionContext;
 * CommandExecutor acts on FAIL, WAIT and CONTINUE.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.amazonaws.elasticmapreduce.util.Enums;

public class OnArrestedOption extends ActiveOptionWithArg {
  OnArrestedOption(String arg, String desc, OptionContext context) {
    super(arg, desc, context);
  }

  @Override
  public void enact() {
    context.setOnArrestedBehaviour(Enums.valueOfIgnoreCase(
        OptionContext.OnArrestedBehaviour.class, value));
  }
}
