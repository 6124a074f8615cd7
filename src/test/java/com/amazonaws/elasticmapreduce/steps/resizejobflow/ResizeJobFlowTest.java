/*
 * Runs Main in a separate JVM for each case, with system properties pointing it at an in-process
 * EmrStandIn HTTP server and at stubs/job-flow.json. Each test then checks the exit code, the
 * merged console output and the job flow the server holds in memory. Every test gets a fresh
 * server seeded from stubs/seed.json, so counts start from the seed and added ids restart at
 * ig-ADDED1. start and finish are separate so a test can change server state while the child
 * process is still running.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.EmrStandIn;

/**
 * Runs Main as the cluster step runs it, in its own JVM, against the stand-in in stubs/.
 */
public class ResizeJobFlowTest {
  private EmrStandIn standIn;
  private String output;

  @Before
  public void startStandIn() throws IOException {
    // Port 0 lets the OS choose a free port, which start reads back through port().
    standIn = new EmrStandIn(0, new File("stubs/seed.json"));
  }

  @After
  public void stopStandIn() {
    standIn.stop();
  }

  private Process start(String... args) throws IOException {
    String url = "http://127.0.0.1:" + standIn.port();
    // The properties send Main's metadata lookup, service endpoint and job-flow file to the local
    // server and stubs; putting stubs/hadoop-conf first on the classpath makes its resources win
    // over any with the same name.
    List<String> command = Lists.newArrayList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dmetadata.url=" + url + "/latest/meta-data/placement/availability-zone",
        "-Demr.endpoint=" + url, "-Djobflow.file=stubs/job-flow.json",
        "-cp", "stubs/hadoop-conf" + File.pathSeparator + System.getProperty("java.class.path"),
        Main.class.getName());
    command.addAll(Arrays.asList(args));
    // Merging stderr into stdout lets one stream carry every log line, whichever stream the logger
    // writes to.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  private int finish(Process process) throws Exception {
    // Reading the output to its end before waitFor keeps the child from blocking on a full pipe
    // buffer, which would leave waitFor hanging.
    output = new String(ByteStreams.toByteArray(process.getInputStream()), "UTF-8");
    return process.waitFor();
  }

  private int run(String... args) throws Exception {
    return finish(start(args));
  }

  private int requested(String instanceGroupId) {
    return standIn.group(instanceGroupId).path("InstanceRequestCount").asInt();
  }

  @Test
  public void helpListsEveryOption() throws Exception {
    assertEquals(0, run("--help"));
    for (String option : new String[] {"--modify-instance-group", "--instance-type",
        "--add-instance-group", "--instance-count", "--no-wait", "--wait-for-change",
        "--on-arrested", "--on-failure"}) {
      assertTrue(option, output.contains(option));
    }
    assertTrue(output.contains("What to do if the command fails. One of fail, or continue"));
  }

  @Test
  public void argumentErrorsStopBeforeTheService() throws Exception {
    String[][] cases = {
        {"Expected --instance-count when adding", "--add-instance-group", "task", "--instance-type", "m1.large"},
        {"Expected --instance-type when adding", "--add-instance-group", "task", "--instance-count", "2"},
        {"Expected --instance-count when modifying", "--modify-instance-group", "core"},
        {"Argument --instance-type must follow --add-instance-group",
            "--modify-instance-group", "core", "--instance-count", "2", "--instance-type", "m1.large"},
        {"Argument --instance-count must follow either", "--instance-count", "2"},
        {"Unsupported instance group role web", "--modify-instance-group", "web", "--instance-count", "2"},
        {"You cannot add an existing instance group ig-CORE",
            "--add-instance-group", "ig-CORE", "--instance-type", "m1.large", "--instance-count", "2"},
        {"Unknown argument --count", "--modify-instance-group", "core", "--count", "2"},
        {"Expected a value after --instance-count", "--modify-instance-group", "core", "--instance-count"}};
    for (String[] c : cases) {
      assertEquals(c[0], 1, run(Arrays.copyOfRange(c, 1, c.length)));
      assertTrue(output, output.contains(c[0]));
      // Each bad command line must exit 1 with its message and must never print "Detected region",
      // so argument errors stop the run before any service lookup.
      assertFalse(output, output.contains("Detected region"));
    }
    // None of the refused runs changed ig-CORE, which stays at 2.
    assertEquals(2, requested("ig-CORE"));
  }

  @Test
  public void addsAGroupAndWaitsForIt() throws Exception {
    assertEquals(0, run("--add-instance-group", "task", "--instance-type", "m1.large",
        "--instance-count", "2"));
    // The role "task" arrives upper-cased and the market as ON_DEMAND, because the server copies
    // both from the request; the id is ig-ADDED1 because this server has added no group before.
    assertEquals("{\"InstanceGroupId\":\"ig-ADDED1\",\"InstanceRole\":\"TASK\","
        + "\"InstanceType\":\"m1.large\",\"Market\":\"ON_DEMAND\",\"InstanceRequestCount\":2,"
        + "\"InstanceRunningCount\":2,\"State\":\"RUNNING\"}", standIn.group("ig-ADDED1").toString());
    assertTrue(output.contains("Instance group ig-ADDED1 is in RUNNING state."));
  }

  @Test
  public void resizesByRole() throws Exception {
    assertEquals(0, run("--modify-instance-group", "core", "--instance-count", "5"));
    assertEquals(5, requested("ig-CORE"));
  }

  @Test
  public void resizesById() throws Exception {
    assertEquals(0, run("--modify-instance-group", "ig-CORE", "--instance-count", "3"));
    assertEquals(3, requested("ig-CORE"));
  }

  @Test
  public void appliesSeveralGroupsInCommandLineOrder() throws Exception {
    assertEquals(0, run("--modify-instance-group", "core", "--instance-count", "4",
        "--add-instance-group", "TASK", "--instance-type", "m1.small", "--instance-count", "1",
        "--modify-instance-group", "ig-CORE", "--instance-count", "6"));
    // The later change on ig-CORE (6) wins over the earlier change by role (4), showing that
    // groups are applied in command-line order.
    assertEquals(6, requested("ig-CORE"));
    assertEquals(1, requested("ig-ADDED1"));
  }

  @Test
  public void waitFollowsTheGroupState() throws Exception {
    // Waiting on a group in ENDED state fails the run, while --no-wait skips the wait and exits 0.
    assertEquals(1, run("--modify-instance-group", "ig-ENDED", "--instance-count", "1"));
    assertTrue(output.contains("Instance group ig-ENDED is in ENDED"));
    assertEquals(0, run("--no-wait", "--modify-instance-group", "ig-ENDED", "--instance-count", "2"));
    assertEquals(1, run("--modify-instance-group", "ig-ARRESTED", "--instance-count", "2",
        "--on-arrested", "fail"));
    assertEquals(0, run("--modify-instance-group", "ig-ARRESTED", "--instance-count", "3",
        "--on-arrested", "CONTINUE"));
    assertEquals(3, requested("ig-ARRESTED"));
  }

  @Test
  public void waitForChangeWaitsWhileAGroupResizes() throws Exception {
    // handle and group synchronize on this same object, so this change never runs at the same time
    // as a request being served.
    synchronized (standIn) {
      standIn.group("ig-MASTER").put("State", "RESIZING");
    }
    Process process = start("--modify-instance-group", "core", "--instance-count", "3",
        "--wait-for-change");
    Thread.sleep(6000);
    assertTrue(process.isAlive());
    synchronized (standIn) {
      // After 6 seconds the process is still running, yet ig-CORE is already at 3, so the change
      // was sent before the wait; setting ig-MASTER back to RUNNING lets the run exit 0.
      assertEquals(3, requested("ig-CORE"));
      standIn.group("ig-MASTER").put("State", "RUNNING");
    }
    assertEquals(0, finish(process));
  }

  @Test
  public void failurePolicyDecidesTheExitCode() throws Exception {
    // The server refuses the unknown id with a 400 whose message reaches the output, and the
    // default failure policy turns that into exit 1.
    assertEquals(1, run("--modify-instance-group", "ig-MISSING", "--instance-count", "3"));
    assertTrue(output.contains("No such instance group ig-MISSING"));
    assertEquals(0, run("--modify-instance-group", "ig-MISSING", "--instance-count", "3",
        "--on-failure", "continue"));
    // Resizing by the role "task" fails when several groups have that role, rather than picking
    // one of them.
    assertEquals(1, run("--modify-instance-group", "task", "--instance-count", "3"));
    assertTrue(output.contains("because several such instance groups exist"));
  }
}
