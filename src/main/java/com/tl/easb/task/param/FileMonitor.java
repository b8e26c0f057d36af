package com.tl.easb.task.param;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FileMonitor
{
    /**
     * Created when the class loads, which also starts the Timer thread.
     */
    private static FileMonitor instance = new FileMonitor();
    /**
     * Timer that runs the monitoring tasks.
     */
    private Timer timer;
    
    private FileMonitor()
    {
        // The Timer thread is not a daemon, so it keeps the JVM alive while tasks are scheduled.
        timer = new Timer();
    }
    
    /**
     * Get singleton instance
     */
    public static FileMonitor getInstance()
    {
        return instance;
    }
    
    /**
     * This method allows the caller to register a file change listener
     * so that it is notified whenever the file changes.
     * @param listener the file change callback object.
     * @param filename name of the file
     * @param period the time between successive task executions.
     */
    public void addFileChangeListener(FileChangeListener listener, String filename, long period)
    {
        FileMonitorTask task = new FileMonitorTask(listener, filename);
        // The first check runs after one period and then every period. All files share one Timer
        // thread, so a slow listener delays the other checks.
        timer.schedule(task, period, period);
    }
    
    private final class FileMonitorTask extends TimerTask
    {
        private FileChangeListener listener;
        private String filename;
        private File monitingFile;
        private long lastModified;
        
        public FileMonitorTask(FileChangeListener listener, String filename)
        {
            this.listener = listener;
            this.filename = filename;
            monitingFile = new File(filename);
            // For a missing file lastModified stays 0, the same value File.lastModified reports
            // for it, so nothing fires until the file appears.
            if(!monitingFile.exists())
            	return;
            lastModified = monitingFile.lastModified();
        }
        
        @Override
        public void run()
        {
            long latestChange = monitingFile.lastModified();
            // Any difference counts, including deletion, which turns the value into 0.
            if (lastModified != latestChange)
            {
                lastModified = latestChange;
                // An exception thrown here ends the Timer thread and stops all monitoring.
                listener.fileChanged(filename);
                System.out.print("+");
            }
            // Printed on every tick, whether or not the file changed.
            System.out.print("0");
        }
    }
}
