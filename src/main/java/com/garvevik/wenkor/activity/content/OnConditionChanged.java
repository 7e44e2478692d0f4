/*
 * Callback interface that passes a changed Condition to its listener.
 */
package com.garvevik.wenkor.activity.content;

public interface OnConditionChanged {
    void onChanged(Condition c);
}
