package com.androidcodemonkey.tutorial.base64;

/**
 * Stand-in for the outside Base64 helper that SMAPIHandler calls, which can't be had here:
 * only the member the project calls, handing on to the JDK's java.util.Base64.
 */
public class Base64
{
	/**
	 * Encodes bytes as standard Base64 text (with padding, no line breaks).
	 */
	public static String encodeBytes(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
