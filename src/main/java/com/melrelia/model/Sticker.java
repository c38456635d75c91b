/*
 * Sticker model that adds thumbnail and full image paths to the base fields; asDict leaves out any
 * path that is null.
 */
package com.melrelia.model;

import java.util.Map;

public class Sticker extends SesameModelObject {

	private static final long serialVersionUID = -3814426999504947521L;
	public String thumbPath;
	public String actualPath;
	
	@Override
	public Map<String, Object> asDict() {
		Map<String, Object> result = super.asDict();
		safePut(result, "thumbPath", thumbPath);
		safePut(result, "actualPath", actualPath);
		return result;
	}

}
