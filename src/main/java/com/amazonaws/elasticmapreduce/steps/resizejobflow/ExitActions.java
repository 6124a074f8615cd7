/*
 * Gathers process exit and sleeping in one object that CommandExecutor calls for its waits and
 * fatal states; exit uses status 0 and exitWithError status 1.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import org.apache.log4j.Logger;

public class ExitActions {
  private static Logger log = Logger.getLogger(CommandExecutor.class);

  public void exit() {
    log.info("Exiting");
    System.exit(0);
  }

  public void exitWithError(String message) {
    log.error("Exiting with error: " + message);
    System.exit(1);
  }

  public void sleep(long timeInMilliseconds) {
    try {
      Thread.sleep(timeInMilliseconds);
    } catch (InterruptedException e) {
      throw new RuntimeException("Interuped while sleeping", e);
    }
  }

}
