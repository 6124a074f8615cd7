/*
 * Applies the parsed instance-group commands to one EMR job flow, then polls the service until the
 * changes settle. execute walks the commands from the shared OptionContext in list order, adding
 * new groups or resizing existing ones. It writes each resolved instance group id back onto its
 * command. waitForInstanceGroups later looks groups up by that id, so execute must run first.
 * waitForModification instead polls every group of the job flow. Exits and sleeps go through
 * ExitActions, and each public method reads the job flow id from JobflowConfiguration.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.AddInstanceGroupsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddInstanceGroupsResult;
import com.amazonaws.services.elasticmapreduce.model.DescribeJobFlowsRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeJobFlowsResult;
import com.amazonaws.services.elasticmapreduce.model.InstanceGroupConfig;
import com.amazonaws.services.elasticmapreduce.model.InstanceGroupDetail;
import com.amazonaws.services.elasticmapreduce.model.InstanceGroupModifyConfig;
import com.amazonaws.services.elasticmapreduce.model.JobFlowDetail;
import com.amazonaws.services.elasticmapreduce.model.MarketType;
import com.amazonaws.services.elasticmapreduce.model.ModifyInstanceGroupsRequest;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;

import org.apache.log4j.Logger;

public class CommandExecutor {
  private static Logger log = Logger.getLogger(CommandExecutor.class);

  private OptionContext optionContext;
  private AmazonElasticMapReduceClient emrClient;
  private JobflowConfiguration jobFlowConfiguration;
  private ExitActions exitActions;

  public CommandExecutor(OptionContext optionContext,
      JobflowConfiguration jobFlowConfiguration, ExitActions exitActions, AmazonElasticMapReduceClient emrClient) {
    this.optionContext = optionContext;
    this.jobFlowConfiguration = jobFlowConfiguration;
    this.exitActions = exitActions;
    this.emrClient = emrClient;
  }

  /**
   * Commands are sent in list order; a failed call or an unresolvable group throws out of the loop
   * after earlier commands have already been sent.
   */
  public void execute() {
    String jobFlowId = getJobFlowId();

    for (InstanceGroupCommand command : optionContext.getCommands()) {
      switch (command.commandType) {
      case ADD:
        // New groups always use the on-demand market; instanceRole is filled in by
        // InstanceGroupCommand.verify, which maps core or task to CORE or TASK.
        AddInstanceGroupsResult result =
            emrClient.addInstanceGroups(new AddInstanceGroupsRequest().withJobFlowId(
                jobFlowId).withInstanceGroups(
                new InstanceGroupConfig().withInstanceCount(command.instanceCount)
                    .withInstanceRole(command.instanceRole)
                    .withInstanceType(command.instanceType)
                    .withMarket(MarketType.ON_DEMAND.toString())));
        // Only one group is requested, so the first returned id belongs to it; storing it on the
        // command lets waitForInstanceGroups find the new group later.
        String instanceGroupId = result.getInstanceGroupIds().get(0);
        command.setInstanceGroupId(instanceGroupId);
        break;
      case MODIFY:
        // A null id means the command named a role rather than an ig- id, so the single group with
        // that role has to be found on the job flow.
        if (command.instanceGroupId == null) {
          // No instance group id was specified. We try to identify one by its
          // type.
          DescribeJobFlowsResult jobFlowDescription =
              emrClient
                  .describeJobFlows(new DescribeJobFlowsRequest()
                      .withJobFlowIds(jobFlowId));
          // The request names one job flow, so only the first entry is read; an empty list makes
          // get(0) throw, and a null or mismatched entry is rejected below.
          JobFlowDetail jobFlowDetail =
              jobFlowDescription.getJobFlows().get(0);

          if (jobFlowDetail == null
              || !jobFlowDetail.getJobFlowId().equals(jobFlowId)) {
            throw new RuntimeException(
                "Unable extract jobflow id from the jobflow configuration.");
          }

          // The role match ignores case, so CORE matches core; the lookup succeeds only with
          // exactly one match, so two TASK groups make a role-based modify fail.
          Collection<InstanceGroupDetail> instanceGroups =
              Collections2.filter(
                  jobFlowDetail.getInstances().getInstanceGroups(),
                  hasRole(command.instanceRole));
          if (instanceGroups.size() == 0) {
            throw new RuntimeException(
                "Cannot modify instance group of type "
                    + command.instanceRole
                    + " because no such instance group exists.");
          } else if (instanceGroups.size() > 1) {
            throw new RuntimeException(
                "Cannot modify instance group of type "
                    + command.instanceRole
                    + " because several such " +
                    "instance groups exist.");
          }
          InstanceGroupDetail group = instanceGroups.iterator().next();
          // Writing the id back onto the command lets waitForInstanceGroups find this group by id
          // afterwards.
          command.instanceGroupId = group.getInstanceGroupId();
        }
        // Only the new count is sent; verify already reports an error when an instance type is
        // given for a modify.
        emrClient
            .modifyInstanceGroups(new ModifyInstanceGroupsRequest()
                .withInstanceGroups(new InstanceGroupModifyConfig()
                    .withInstanceGroupId(command.instanceGroupId)
                    .withInstanceCount(command.instanceCount)));
        break;
      default:
        throw new RuntimeException("Unknown commandType for command "
            + command.commandType);
      }
    }
  }

  /**
   * Case-insensitive role filter used to resolve MODIFY commands that named a role instead of an
   * id.
   */
  private Predicate<InstanceGroupDetail> hasRole(final String instanceRole) {
    return new Predicate<InstanceGroupDetail>() {
      public boolean apply(InstanceGroupDetail instanceGroup) {
        return instanceGroup.getInstanceRole().equalsIgnoreCase(instanceRole);
      }
    };
  }

  /**
   * Polls every instance group in the job flow, not only the commanded ones, until none is
   * RESIZING and each has as many running instances as it requested.
   */
  public void waitForModification() {
    String jobFlowId = getJobFlowId();
    boolean shouldWait = true;
    while (shouldWait) {
      DescribeJobFlowsResult jobFlowDescription =
          emrClient.describeJobFlows(new DescribeJobFlowsRequest()
              .withJobFlowIds(jobFlowId));
      JobFlowDetail jobFlowDetail = jobFlowDescription.getJobFlows().get(0);

      if (jobFlowDetail == null
          || !jobFlowDetail.getJobFlowId().equals(jobFlowId)) {
        throw new RuntimeException(
            "Unable extract jobflow id from the jobflow configuration.");
      }

      Collection<InstanceGroupDetail> instanceGroups =
          jobFlowDetail.getInstances().getInstanceGroups();

      // Reset each round; the first unsettled group sets it again and ends the scan early.
      shouldWait = false;
      for (InstanceGroupDetail instanceGroup : instanceGroups) {
        // A group also counts as unsettled when its requested and running counts differ, compared
        // null-safely: request 5 with running 3 waits, both null passes, and request null with
        // running 2 waits.
        if (instanceGroup.getState().equals("RESIZING")) {
          shouldWait = true;
        } else if (instanceGroup.getInstanceRequestCount() == null
            ? instanceGroup.getInstanceRunningCount() != null
            : !instanceGroup.getInstanceRequestCount().equals(
                instanceGroup.getInstanceRunningCount())) {
          shouldWait = true;
        }
        if (shouldWait) {
          break;
        }
      }
      // Prints one progress dot per round and sleeps 15 seconds before describing the job flow
      // again; the loop has no limit on rounds.
      if (shouldWait) {
        System.out.print(".");
        exitActions.sleep(15 * 1000);
      }
    }
  }

  /**
   * Checks each command's group, by the id execute stored, every 30 seconds until no group is
   * pending; onArrestedBehaviour decides what an ARRESTED group means.
   */
  public void waitForInstanceGroups(OptionContext.OnArrestedBehaviour onArrestedBehaviour) {
    String jobFlowId = getJobFlowId();
    boolean shouldWait = true;
    while (shouldWait) {
      // Cleared at the start of each round, so only groups still pending in this round force
      // another poll.
      shouldWait = false;
      DescribeJobFlowsResult result =
          emrClient.describeJobFlows(new DescribeJobFlowsRequest()
              .withJobFlowIds(jobFlowId));
      JobFlowDetail jobFlowDetail = result.getJobFlows().get(0);

      for (InstanceGroupCommand command : optionContext.getCommands()) {
        // Throws unless exactly one group carries the id, so a command whose id was never set
        // fails here.
        InstanceGroupDetail instanceGroup =
            getInstanceGroup(jobFlowDetail, command.instanceGroupId);

        if (instanceGroup.getState().equalsIgnoreCase("RUNNING")) {
          log.info("Instance group " + command.instanceGroupId + " is in "
              + instanceGroup.getState() + " state.");
        } else if (instanceGroup.getState().equalsIgnoreCase("SHUTTING_DOWN")
            || instanceGroup.getState().equalsIgnoreCase("ENDED")) {
          // A group that is shutting down or has ended is treated as fatal through exitWithError.
          exitActions.exitWithError("Instance group "
              + command.instanceGroupId + " is in " + instanceGroup.getState()
              + "  state. Exiting with error.");
        } else if (instanceGroup.getState().equalsIgnoreCase("ARRESTED")) {
          // FAIL exits with an error, WAIT keeps polling, and CONTINUE accepts the arrested group
          // for this round.
          switch (onArrestedBehaviour) {
          case FAIL:
            exitActions
                .exitWithError("Instance group " + command.instanceGroupId
                    + " is in arrested state. Exiting");
            break;
          case WAIT:
            log.info("Instance group " + command.instanceGroupId
                + " is in arrested state. Waiting");
            shouldWait = true;
            break;
          case CONTINUE:
            log.info("Instance group " + command.instanceGroupId
                + " is in arrested state. Continuing");
            break;
          }
        } else {
          // Any state not handled above keeps the loop going.
          log.info("Instance group " + command.instanceGroupId + " is in "
              + instanceGroup.getState() + " state. Waiting");
          shouldWait = true;
        }
      }
      if (shouldWait) {
        exitActions.sleep(30 * 1000);
      }
    }
    log.info("Finished waiting for instance groups.");
  }

  /**
   * Filters by exact, case-sensitive id and requires exactly one match; zero or several matches
   * throw.
   */
  private InstanceGroupDetail getInstanceGroup(JobFlowDetail jobFlowDetail,
      final String instanceGroupId) {
    Collection<InstanceGroupDetail> instanceGroups =
        Collections2.filter(
            jobFlowDetail.getInstances().getInstanceGroups(),
            hasInstanceGroupId(instanceGroupId));

    if (instanceGroups.size() != 1) {
      throw new RuntimeException("Couldn't identify instance group with name "
          + instanceGroupId);
    }

    return instanceGroups.iterator().next();
  }

  private Predicate<InstanceGroupDetail> hasInstanceGroupId(
      final String instanceGroupId) {
    return new Predicate<InstanceGroupDetail>() {
      public boolean apply(InstanceGroupDetail instanceGroup) {
        return instanceGroup.getInstanceGroupId().equals(instanceGroupId);
      }
    };
  }

  /**
   * Reads the id from the job flow configuration on every call; a null id throws rather than being
   * passed to the service.
   */
  private String getJobFlowId() {
    String jobFlowId = jobFlowConfiguration.getJobflow().jobFlowId;
    if (jobFlowId == null) {
      throw new RuntimeException(
          "Unable to extract jobFlowId from jobflow configuration");
    }
    return jobFlowId;
  }
}
