/*
 * Checked exception with no message, fields or methods of its own.
 */
package com.obvotor.speechinterface;

public class RecorderBusyException extends Exception
{
}
