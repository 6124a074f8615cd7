package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * The job flow this node belongs to, read from the cluster's job-flow.json (or the file named by
 * the system property jobflow.file).
 */
public class JobflowConfiguration {
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Jobflow {
    public String jobFlowId;
  }

  private Jobflow jobflow;

  public JobflowConfiguration() throws IOException {
    String file = System.getProperty("jobflow.file", "/mnt/var/lib/info/job-flow.json");
    jobflow = new ObjectMapper().readValue(new File(file), Jobflow.class);
  }

  public Jobflow getJobflow() {
    return jobflow;
  }
}
