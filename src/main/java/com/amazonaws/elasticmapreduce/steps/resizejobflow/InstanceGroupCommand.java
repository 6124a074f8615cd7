/*
 * Holds one add or modify request for an instance group as built from the command line; verify
 * checks its fields and turns its name into either a role or an instance group id.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

public class InstanceGroupCommand {
  public static enum CommandType {
    ADD, MODIFY
  };

  /**
   * Raw argument of the option that created the command; verify decides whether it is a role or a
   * group id.
   */
  String instanceGroupName;
  CommandType commandType;
  Integer instanceCount;
  String instanceType;
  String instanceRole;
  /**
   * Set by verify for ig- names, or by CommandExecutor once a group is added or found by role;
   * null until then.
   */
  String instanceGroupId;

  public InstanceGroupCommand(String instanceGroupName, CommandType commandType) {
    super();
    this.instanceGroupName = instanceGroupName;
    this.commandType = commandType;
  }

  public void setInstanceCount(Integer instanceCount) {
    this.instanceCount = instanceCount;
  }

  public void setInstanceType(String instanceType) {
    this.instanceType = instanceType;
  }

  /**
   * Each check calls reportError on its own, so several problems can be reported for one command;
   * then core or task, in any case, sets the role, and a name starting with ig- becomes the id.
   */
  public void verify(OptionContext optionContext) {
    // Type of command is specified by the caller.
    if (commandType == CommandType.ADD && instanceCount == null) {
      optionContext
          .reportError("Expected --instance-count when adding an instance group");
    }

    if (commandType == CommandType.ADD && instanceType == null) {
      optionContext
          .reportError("Expected --instance-type when adding an instance group");
    }

    if (commandType == CommandType.MODIFY && instanceCount == null) {
      optionContext
          .reportError("Expected --instance-count when modifying an instance group");
    }

    if (commandType == CommandType.MODIFY && instanceType != null) {
      optionContext
          .reportError("Cannot change the instance type when modifying an instance group");
    }

    if (instanceGroupName.equalsIgnoreCase("core")) {
      instanceRole = "CORE";
    } else if (instanceGroupName.equalsIgnoreCase("task")) {
      instanceRole = "TASK";
    } else if (instanceGroupName.startsWith("ig-")) {
      if (commandType == CommandType.ADD) {
        optionContext
            .reportError("You cannot add an existing instance group "
                + instanceGroupName +
                " expected 'core' or 'task' as the instance group argument.");
      }
      instanceGroupId = instanceGroupName;
    } else {
      optionContext.reportError("Unsupported instance group role "
          + instanceGroupName + " expected core, task or an instanceGroupId");
    }
  }

  public void setInstanceGroupId(String instanceGroupId) {
    this.instanceGroupId = instanceGroupId;
  }
}
