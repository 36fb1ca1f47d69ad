/*
 * Integer stage codes sent through the callback's setState, numbered 0 to 4 in step order, with -1
 * for error.
 */
package com.zenbetro.android.Eraser;

public class EraseState {
	public static final int EerAceError = -1;
	public static final int EerAceInitialising = 0;
	public static final int EerAceScanning = 1;
	public static final int EerAceErasing = 2;
	public static final int EerAceWaitReportDeletion = 3;
	public static final int EerAceErased = 4;
}
