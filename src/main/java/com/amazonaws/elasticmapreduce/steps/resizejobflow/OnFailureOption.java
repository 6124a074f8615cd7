/*
 * Stores the failure behaviour named by the option's argument in OptionContext, resolved to an
 * OnFailBehaviour through Enums.valueOfIgnoreCase.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.amazonaws.elasticmapreduce.util.Enums;

public class OnFailureOption extends ActiveOptionWithArg {
  OnFailureOption(String arg, String desc, OptionContext context) {
    super(arg, desc, context);
  }

  @Override
  public void enact() {
    context.setOnFailureBehaviour(Enums.valueOfIgnoreCase(OptionContext.OnFailBehaviour.class,
        value));
  }
}
