/*
 * Base for options that change the most recent command, accepted only when that command has the
 * type the option was built for.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

public abstract class InstanceOption extends ActiveOptionWithArg {
  protected InstanceGroupCommand.CommandType commandType;

  InstanceOption(String arg, String desc, OptionContext context,
      InstanceGroupCommand.CommandType commandType) {
    super(arg, desc, context);
    this.commandType = commandType;
  }

  protected String argumentForType(InstanceGroupCommand.CommandType commandType) {
    switch (commandType) {
    case ADD:
      return "--add-instance-group";
    case MODIFY:
      return "--instance-group";
    default:
      throw new RuntimeException("Invalid command type " +
          commandType);
    }
  }
  
  /**
   * Returns null after reporting an error when no command exists yet or the last one has another
   * type, for example an ADD-bound option that follows --instance-group.
   */
  protected InstanceGroupCommand getLastCommand() {
    InstanceGroupCommand lastCommand = context.lastCommand();
    if (lastCommand == null
        || !lastCommand.commandType.equals(commandType)) {
      context.reportError("Argument " + arg +
          " must follow " + argumentForType(commandType));
      return null;
    }
    return lastCommand;
  }

  public abstract void handleLastCommand(InstanceGroupCommand lastCommand);

  /**
   * handleLastCommand runs only with a matching command, so subclasses need not check for null.
   */
  @Override
  public void enact() {
    InstanceGroupCommand lastCommand = getLastCommand();
    if (lastCommand != null) {
      handleLastCommand(lastCommand);
    }
  }
}
