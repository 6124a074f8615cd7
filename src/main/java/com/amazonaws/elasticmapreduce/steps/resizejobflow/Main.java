/*
 * Entry point that runs a ResizeJobFlow built from the command-line arguments.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import org.apache.log4j.Logger;

public class Main {
  static Logger log = Logger.getLogger(Main.class);

  public static void main(String[] args) {
    new ResizeJobFlow(args).run();
  }
}
