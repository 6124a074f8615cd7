/*
 * Sets the instance type on the most recent command, which InstanceOption has already checked to
 * be of this option's command type.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

public class InstanceTypeOption extends InstanceOption {
  InstanceTypeOption(String arg, String desc, OptionContext context,
      InstanceGroupCommand.CommandType commandType) {
    super(arg, desc, context, commandType);
  }

  @Override
  public void handleLastCommand(InstanceGroupCommand lastCommand) {
    getLastCommand().setInstanceType(value);
  }
}
