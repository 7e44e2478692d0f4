package com.garvevik.wenkor.common.pullableview;

/**
 * Pullable interface
 */
public interface Pullable {
    /**
     * Determine if it can be sliding down
     *
     * @return true if can slide down
     */
    boolean canPullDown();

    /**
     * Determine if it can be slide up
     *
     * @return true if can slide up
     */
    boolean canPullUp();
}
