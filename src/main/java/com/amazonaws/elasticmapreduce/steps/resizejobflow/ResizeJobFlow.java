/*
 * Resizes an Elastic MapReduce cluster from command-line options. The constructor registers the
 * options, ties the custom ones to one shared OptionContext, and parses the arguments at once.
 * run() then verifies the collected commands, handles --help and parse errors, finds the region
 * from instance metadata, builds an EMR client and hands everything to CommandExecutor. After the
 * commands run, it waits for instance groups unless --no-wait was given, and also waits for the
 * modification if --wait-for-change was given; any exception is routed by the --on-failure
 * setting.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.amazon.elasticmapreduce.options.Options;
import com.amazon.elasticmapreduce.options.SimpleOption;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class ResizeJobFlow {
    private static Logger log = Logger.getLogger(ResizeJobFlow.class);
    private Options options = new Options();
    private SimpleOption helpOption = options.noArg("--help", "Print help text");
    /**
     * Given to every custom option below, so what they record during parsing is what run() later
     * reads.
     */
    private OptionContext optionContext = new OptionContext();
    private SimpleOption noWaitOption;
    private SimpleOption waitForChangeOption;

    public ResizeJobFlow(String[] args) {
        options.add(new InstanceGroupOption("--modify-instance-group", 
                "The instance group to modify, can be an identifer or an instance role", 
                optionContext, InstanceGroupCommand.CommandType.MODIFY
                ));
        options.add(new InstanceTypeOption("--instance-type", 
                "The type of instances in the instance group being created.", 
                optionContext, InstanceGroupCommand.CommandType.ADD));
        options.add(new InstanceGroupOption("--add-instance-group", 
                "The instance group to act on, can be an identifer or a type", 
                optionContext, InstanceGroupCommand.CommandType.ADD));
        options.add(new InstanceSizeOption("--instance-count", 
                "The number of instances in the instance group being created or modified.", 
                optionContext));
        noWaitOption = options.noArg("--no-wait", "Do not wait for the cluster to be resized before continuing");
        waitForChangeOption = options.noArg("--wait-for-change", "Wait for the instance group modification to occur before continuing.");
        options.add(new OnArrestedOption("--on-arrested",
                "What to do if the cluster enters the arrested state. One of fail, wait, or continue",
                optionContext));
        options.add(new OnFailureOption("--on-failure",
                "What to do if the command fails. One of fail, or continue",
                optionContext));
            

        // Parsing happens here in the constructor, so run() finds the options already applied to
        // optionContext.
        options.parseArguments(args);
    }

    public void run() {
        ExitActions exitActions = new ExitActions();
        
        try {
            // Verification runs before the error check so that problems the commands report are
            // counted by hasErrors.
            optionContext.verify();
            // Set before CommandExecutor is built, since the executor is given this same context.
            optionContext.setNoWait(noWaitOption.defined());
            
            if (helpOption.defined()) {
                log.info(options.helpText());
                exitActions.exit();
            }
            
            if (optionContext.hasErrors()) {
                exitActions.exitWithError("There were errors parsing the arguments");
            }
            // The region comes from instance metadata, so this only works on an EC2 host, unless
            // metadata.url and emr.endpoint point elsewhere.
            String region = getRegion();
            JobflowConfiguration jobFlowConfiguration = new JobflowConfiguration();
            Configuration hadoopConfiguration = new Configuration();
            AmazonElasticMapReduceClient emrClient = new AmazonElasticMapReduceClient(
                    new ConfigurationCredentials(hadoopConfiguration)
                );
            // The emr.endpoint system property wins when set; otherwise the detected region
            // becomes the host prefix, so a region of us-east-1 gives a us-east-1 host.
            emrClient.setEndpoint(System.getProperty("emr.endpoint",
                    "https://" + region + ".elasticmapreduce.amazonaws.com"));
            CommandExecutor commandExecutor = new CommandExecutor(optionContext, jobFlowConfiguration, exitActions, emrClient);
            commandExecutor.execute();
            // Reads the field set from --no-wait above; without the flag the default false means
            // the instance groups are waited on, using the --on-arrested choice, which defaults to
            // CONTINUE.
            if (!optionContext.noWait) {
                commandExecutor.waitForInstanceGroups(optionContext.onArrestedBehaviour);
            }
            System.out.println("Wait for change:" + waitForChangeOption.defined());
            if (waitForChangeOption.defined()) {
                commandExecutor.waitForModification();
            }
        }
        catch(Exception e) {
            // The behaviour defaults to FAIL in OptionContext unless --on-failure changed it.
            switch (optionContext.onFailureBehaviour) {
                case CONTINUE:
                    log.info("Continuing after failure ", e);
                    exitActions.exit();
                case FAIL:
                    log.info("Failing after failure ", e);
                    exitActions.exitWithError(e.getMessage());
                    break;
            }
            log.info("Failing after failure ", e);
            exitActions.exitWithError(e.getMessage());
        }
    }

    
    private String getRegion() {
        try {
            // wget runs with -q so only the fetched body reaches standard output; the metadata.url
            // property replaces the default source.
            ProcessBuilder wgetProcessBuilder = new ProcessBuilder("wget", "-q", "-O", "-", System.getProperty("metadata.url",
                    "http://169.254.169.254/latest/meta-data/placement/availability-zone"));
            Process wgetProcess = wgetProcessBuilder.start();
            InputStream wgetResults = wgetProcess.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // Standard output is read to the end before waitFor, so the child cannot block on a
            // full pipe while this thread waits on it.
            for (int b = wgetResults.read(); b != -1; b = wgetResults.read()) {
                outStream.write(b);
            }
            wgetResults.close();
            wgetProcess.waitFor();
            // Drop the zone letter from the availability zone to get the region
            String region = outStream.toString().replaceAll("([0-9]+)[a-z]*", "$1");
            log.info("Detected region: " + region);
            return region;
        } catch (Exception e) {
            // Any failure, including wget not being found, becomes a RuntimeException that run()
            // catches.
            throw new RuntimeException("Unable to get region", e);
        }
    }
}
