/*
 * Stand-in for the platform's handler of exceptions that no code caught.
 */
package com.ralnoro.services.util;

/**
 * Prints an uncaught exception and, when asked to, ends the process with a given exit code.
 */
public class UncaughtRuntimeExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final boolean exit;
    private final int exitCode;

    /**
     * @param exit whether the process ends after an uncaught exception
     * @param exitCode the exit code it ends with
     */
    public UncaughtRuntimeExceptionHandler(boolean exit, int exitCode)
    {
        this.exit = exit;
        this.exitCode = exitCode;
    }

    public void uncaughtException(Thread thread, Throwable throwable)
    {
        System.err.println("Uncaught exception in thread " + thread.getName() + ":");
        throwable.printStackTrace();
        if (exit)
        {
            System.exit(exitCode);
        }
    }
}
