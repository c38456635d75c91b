package com.melrelia.utility;

/*
 * This is to ensure that all Android Activities use
 * unique request codes when they are started for result.
 */
public class RequestCodeManager {
	/**
	 * Codes start at 1000 and each call returns the next one, so every caller gets a different
	 * value.
	 */
	private static int nextRequestCode = 1000;
	
	public static int getRequestCode() {
		return nextRequestCode++;
	}
}
