/*
 * Registers a printing listener with the shared file monitor, which checks one properties file
 * every 1000 ms.
 */
package com.tl.easb.task.param;

public class Main
{
    public static void main(String[] args)
    {
        FileMonitor monitor = FileMonitor.getInstance();
        FileChangeCallback listener = new FileChangeCallback();
        String filename = "D:\\workspace_eclipse\\easb\\config\\quartz\\task.properties";
        monitor.addFileChangeListener(listener, filename, 1000);
    }
}
