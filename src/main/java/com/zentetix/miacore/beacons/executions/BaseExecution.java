package com.zentetix.miacore.beacons.executions;

import com.zentetix.miacore.beacons.Executor;

/**
 * One way of carrying out a due beacon action.
 */
public abstract class BaseExecution {

    protected Executor executor;

    public BaseExecution(Executor executor) {
        this.executor = executor;
    }

    public abstract void execute();
}
