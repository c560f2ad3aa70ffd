package org.dmfs.scan;

/**
 * The states of a scanner.
 */
public enum ScanState
{
    DEFAULT, START, END, FINISHED
}
