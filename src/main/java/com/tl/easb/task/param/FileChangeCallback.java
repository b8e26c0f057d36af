/*
 * Reports each file change by printing a line and ignores the filename.
 */
package com.tl.easb.task.param;

public class FileChangeCallback implements FileChangeListener
{
    @Override
	public void fileChanged(String filename)
    {
        System.out.println("\nFile changed!");
    }
}
