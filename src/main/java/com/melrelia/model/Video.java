/*
 * Video model carrying file name, order, keyframe, download and size data. asDict writes every
 * field with put, so a null fileName or externalUrl is stored as a null entry rather than skipped
 * as safePut would.
 */
package com.melrelia.model;

import java.util.Map;

public class Video extends SesameModelObject {

	private static final long serialVersionUID = 7727577952151831503L;
	public String fileName;
	public int order;
	public int keyframeRes;
	public String externalUrl;
	public boolean isDownloaded;
	public int sizeInBytes;
	
	@Override
	public Map<String, Object> asDict() {
		Map<String, Object> result = super.asDict();
		result.put("fileName", fileName);		
		result.put("order", new Integer(order));
		result.put("keyframeRes", new Integer(keyframeRes));
		result.put("externalUrl", externalUrl);
		result.put("isDownloaded", new Boolean(isDownloaded));
		result.put("sizeInBytes", new Integer(sizeInBytes));
		return result;
   }
}
