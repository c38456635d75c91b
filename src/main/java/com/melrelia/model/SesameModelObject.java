/*
 * Base for model objects that assigns each a numeric identity from the shared Game on first need
 * and exposes either an explicit identifier or that number. Objects sort by that number. Helpers
 * turn collections into id arrays or arrays of dictionaries for saving, and safePut leaves out
 * null keys and values.
 */
package com.melrelia.model;

import com.evrator.jcube.smapiHandler.ModelObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SesameModelObject extends ModelObject implements Comparable<SesameModelObject> {
	private static final long serialVersionUID = -8261381850837718907L;
	
	public Object identifier;

	public Object getIdentifier() { 
		// Falls back to the numeric id when no explicit identifier was set.
		return identifier == null ? getNumId() : identifier;
	}
	
	/**
	 * identity 0 means unassigned, so an id is fetched lazily on first read.
	 */
	public Integer getNumId() {
		if (identity == 0) {
			uniquelyIdentify();
		}
		return new Integer(identity);
	}
	
	public void uniquelyIdentify() {
		Game.getSharedInstance().giveUniqueIdentity(this);
	}
	
	public Map<String, Object> asDict() {
		if (identity == 0) {
			uniquelyIdentify();
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("id", getNumId());
		result.put("identifier", getIdentifier());
		return result;
	}
	
	@Override
	public String translateVariableName(String varname) {
		return varname;
	}
	
	@Override
	public int compareTo(SesameModelObject another) {
		// Ascending by numeric id, e.g. 3 against 7 gives -4; this may assign ids to either
		// object.
		return this.getNumId().intValue() - another.getNumId().intValue();
	}
	
	//helpers: safe methods of storing.. integer ids
	protected Integer safeNumId(SesameModelObject sme) {
		return sme == null ? null : sme.getNumId();		
	}
	/**
	 * Null gives null; every element must be a SesameModelObject, and ids follow the collection's
	 * iteration order.
	 */
	protected Integer[] toIdArray(Object smosobj) {
		Integer[] result;
		if (smosobj == null) {
			result = null;
		}
		else {
			@SuppressWarnings("unchecked")
			Collection<? extends SesameModelObject> smos = (Collection<? extends SesameModelObject>)smosobj;
			result = new Integer[smos.size()];
			int i = 0;
			for (Object smoobj : smos) {
				SesameModelObject smo = (SesameModelObject)smoobj;
				result[i++] = smo.getNumId();
			}		
		}
		return result;
	}

	/**
	 * Null gives null; otherwise each element's asDict is collected in iteration order.
	 */
	protected Map<String, Object>[] toDictionaryArray(Object someCollectionOfAsDicts) { 
		if (someCollectionOfAsDicts != null) {
			@SuppressWarnings("unchecked")
			Collection<? extends SesameModelObject> collOfAsDicts = (Collection<? extends SesameModelObject>)someCollectionOfAsDicts;
			ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>(collOfAsDicts.size());  
			for (Object smoobj : collOfAsDicts) {
				SesameModelObject smo = (SesameModelObject)smoobj;
				result.add(smo.asDict());
			}
			return result.toArray(new HashMap[result.size()]);
		}
		return null;
	}
	
	/**
	 * Null arguments are skipped, so missing data leaves the key absent rather than mapped to
	 * null.
	 */
	public void safePut(Map<String, Object> result, String key, Object val) {
		if (key == null || val == null || result == null) { 
			return;
		}		
		result.put(key, val);
	}
}
