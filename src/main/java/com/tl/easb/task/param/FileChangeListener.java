package com.tl.easb.task.param;

/**
 * Called on the FileMonitor timer thread each time a change is seen.
 */
public interface FileChangeListener
{
    /**
     * Called when the specified file is changed
     * @param filename the full path(absolute) to the file.
     */
    void fileChanged(String filename);
}
