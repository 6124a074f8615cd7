/*
 * Holds what command-line parsing builds up for a cluster resize: the ordered instance group
 * commands, an error flag, and the failure, arrested and no-wait settings. Commands are verified
 * against this same context, so any of them can flag a problem through reportError, which callers
 * then see through hasErrors.
 */
package com.amazonaws.elasticmapreduce.steps.resizejobflow;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

public class OptionContext {
    enum OnFailBehaviour {
        FAIL, CONTINUE
    }

    enum OnArrestedBehaviour {
        FAIL, WAIT, CONTINUE
    }

    private static Logger log = Logger.getLogger(OptionContext.class);

    /**
     * Kept in the order commands were added, so the last entry is the most recently added one.
     */
    List<InstanceGroupCommand> commands = Lists.newArrayList();
    private boolean hasErrors = false;
    OnFailBehaviour onFailureBehaviour = OnFailBehaviour.FAIL;
    OnArrestedBehaviour onArrestedBehaviour = OnArrestedBehaviour.CONTINUE;
    boolean noWait = false;

    public InstanceGroupCommand lastCommand() {
	// An empty list gives null rather than an exception, so callers must handle that case.
	if (commands.size() == 0) {
	    return null;
	}
	else {
	    return commands.get(commands.size()-1);
	}
    }

    public void reportError(String message) {
	// The flag only ever goes from false to true; nothing here clears it.
	hasErrors = true;
	log.error(message);
    }

    public void verify() {
        for (InstanceGroupCommand command: commands) {
            // Each command gets this context so it can report problems through reportError.
            command.verify(this);
        }
    }

    public boolean hasErrors() {
	return hasErrors;
    }

    public OnFailBehaviour getOnFailureBehaviour() {
	return onFailureBehaviour;
    }
    
    public void setOnFailureBehaviour(OnFailBehaviour onFailureBehaviour) {
        this.onFailureBehaviour = onFailureBehaviour;
    }

    public OnArrestedBehaviour getOnArrestedBehaviour() {
	return onArrestedBehaviour;
    }
    
    public void setOnArrestedBehaviour(OnArrestedBehaviour onArrestedBehaviour) {
        this.onArrestedBehaviour = onArrestedBehaviour;
    }

    public void setNoWait(boolean noWait) {
	this.noWait = noWait;
    }

    public boolean getNoWait() {
	return this.noWait;
    }
    
    public List<InstanceGroupCommand> getCommands() {
        return commands;
    }
}
