package com.melrelia.model;

/**
 * Holds an integer value (kept in the identity) so that a number
 * can be stored where a model object is expected.
 */
public class NumberModelObject extends SesameModelObject {
	// serialization version id
	private static final long serialVersionUID = 4644851553618998218L;

	/**
	 * The stored number is the identity itself; holding 3 means identity is 3.
	 */
	public int intValue( ) {
		return identity;
	}
}
