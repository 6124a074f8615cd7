/*
 * Starts a new command: each occurrence appends an InstanceGroupCommand of this option's fixed
 * type, named by the option's argument, to the shared command list.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

public class InstanceGroupOption extends ActiveOptionWithArg {
  private InstanceGroupCommand.CommandType commandType;

  InstanceGroupOption(String arg, String desc, OptionContext context,
      InstanceGroupCommand.CommandType commandType) {
    super(arg, desc, context);
    this.commandType = commandType;
  }

  @Override
  public void enact() {
    context.commands.add(new InstanceGroupCommand(value, commandType));
  }
}
