/*
 * Supplies AWS credentials by reading the S3 access key and secret key from a Hadoop Configuration
 * on every call, so later changes to that configuration are seen.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.amazonaws.auth.AWSCredentials;

import org.apache.hadoop.conf.Configuration;

/**
 * The AWS keys that the Hadoop configuration holds for S3.
 */
public class ConfigurationCredentials implements AWSCredentials {
  private Configuration configuration;

  public ConfigurationCredentials(Configuration configuration) {
    this.configuration = configuration;
  }

  public String getAWSAccessKeyId() {
    return configuration.get("fs.s3.awsAccessKeyId");
  }

  public String getAWSSecretKey() {
    return configuration.get("fs.s3.awsSecretAccessKey");
  }
}
