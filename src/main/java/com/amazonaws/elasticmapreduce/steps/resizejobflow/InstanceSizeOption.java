/*
 * Sets the instance count on the most recent command of either type, and reports an error when no
 * command has been started yet.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

public class InstanceSizeOption extends ActiveOptionWithArg {
  InstanceSizeOption(String arg, String desc, OptionContext context) {
    super(arg, desc, context);
  }

  protected InstanceGroupCommand getLastCommand() {
    InstanceGroupCommand lastCommand = context.lastCommand();
    if (lastCommand == null) {
      context.reportError("Argument " + arg
          + " must follow either --add-instance-group or --modify-instance-group");
      return null;
    }
    return lastCommand;
  }

  @Override
  public void enact() {
    InstanceGroupCommand lastCommand = getLastCommand();
    if (lastCommand != null) {
      // Integer.valueOf throws NumberFormatException for a non-numeric value such as ten written
      // out in words.
      lastCommand.setInstanceCount(Integer.valueOf(value));
    }
  }
}
