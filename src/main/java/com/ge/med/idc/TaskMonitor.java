package com.ge.med.idc;

/**
 * Follows the progress of long tasks such as loading or rendering a volume.
 */
public interface TaskMonitor {

    public void taskBegin(String taskName, int steps);

    public void taskProgress(String taskName, int step);

    public void taskDone(String taskName);

    public void taskFailed(String taskName, String message, Exception cause);
}
