package com.amazon.elasticmapreduce.options;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The registered options, matched against the arguments in command-line order.
 */
public class Options {
  private static Logger log = Logger.getLogger(Options.class);
  private List<SimpleOption> options = Lists.newArrayList();

  public SimpleOption noArg(String arg, String desc) {
    SimpleOption option = new SimpleOption(arg, desc);
    add(option);
    return option;
  }

  public void add(SimpleOption option) {
    options.add(option);
  }

  /**
   * Each argument goes to the first option that matches it; an unknown argument ends the program.
   */
  public void parseArguments(String[] args) {
    int index = 0;
    while (index < args.length) {
      int next = index;
      for (SimpleOption option : options) {
        next = option.matches(args, index);
        if (next > index) {
          break;
        }
      }
      if (next == index) {
        log.error("Unknown argument " + args[index]);
        System.exit(1);
      }
      index = next;
    }
  }

  public String helpText() {
    StringBuilder text = new StringBuilder("Options:");
    for (SimpleOption option : options) {
      text.append(String.format("%n  %-25s %s", option.arg, option.desc));
    }
    return text.toString();
  }
}
