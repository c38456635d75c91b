/*
 * Keeps an in-memory cache of model objects, keyed first by class name and then by server id, and
 * applies incoming map data to it. update walks the top-level keys and looks each one up in
 * topLevelJsonToClass. It sends arrays to updateArrayForClass and single maps to
 * updateObjectForClass, where ModelObject.update queues the object through
 * addObjectWithNotificationPending. Once all the data is applied, create notifications go out
 * first and update notifications second. Both JSON-to-class maps start as null and must be
 * assigned before update or objectOfTypeWithId is called.
 */
package com.evrator.jcube.smapiHandler;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModelFacade {

	/**
	 * Maps each class name to an map of id to instances of that class
	 */
	protected Map<String,Object> classToIdToObject;
	
	/**
	 * Keyed by localIdentity, so an object queued several times in one pass is notified only once.
	 */
	protected Map<Integer,ModelObject> objectsWithUpdateNotificationPending;
	protected Map<Integer,ModelObject> objectsWithCreateNotificationPending;
	/**
	 * Maps a variable name, with its Id suffix already stripped, to a class for
	 * objectOfTypeWithId; topLevelJsonToClass maps the top-level keys that update reads.
	 */
	protected Map<String,Class<? extends Object>> jsonFieldToClass;
	protected Map<String,Class<? extends Object>> topLevelJsonToClass;
	
	public ModelFacade() {
		classToIdToObject = new HashMap<String,Object>();
		objectsWithUpdateNotificationPending = new HashMap<Integer,ModelObject>();
		objectsWithCreateNotificationPending = new HashMap<Integer,ModelObject>();
		jsonFieldToClass = null;
		topLevelJsonToClass = null;
	}
	
	public void update(Map<String,Object> data) {
		Set<String> keys = data.keySet();
		for (String key : keys) {
			Object dataForKey = data.get(key);
			Class<? extends Object> theClass = topLevelJsonToClass.get(key);
			if (theClass != null) {
				// Only a Java array takes the array path; any other value is cast to a single map.
				if (dataForKey.getClass().isArray()) {
					@SuppressWarnings("unchecked")
					Map<String,Object>[] updateDataArray = (Map<String,Object>[])dataForKey;
					updateArrayForClass(updateDataArray, theClass);
				} else {
					@SuppressWarnings("unchecked")
					Map<String,Object> updateData = (Map<String,Object>)dataForKey;
					updateObjectForClass(updateData, theClass);
				}
			}
		}

		// Each queue is emptied through its iterator as it is sent, so the next update call starts
		// with nothing pending.
		Set<Integer> createKeys = objectsWithCreateNotificationPending.keySet();
		Iterator<Integer> iterator = createKeys.iterator();
		while (iterator.hasNext()) {
			Integer key = iterator.next();
			ModelObject object = objectsWithCreateNotificationPending.get(key);
			object.sendCreateNotification();
			iterator.remove();
		}
		
		Set<Integer> updateKeys = objectsWithUpdateNotificationPending.keySet();
		Iterator<Integer> updateIterator = updateKeys.iterator();
		while (updateIterator.hasNext()) {
			Integer key = updateIterator.next();
			ModelObject object = objectsWithUpdateNotificationPending.get(key);
			object.sendUpdateNotification();
			updateIterator.remove();
		}
		
	}
	
	/**
	 * Stored under the object's runtime class and its server identity, replacing any earlier entry
	 * with the same id.
	 */
	public void registerIdentifiedObject(ModelObject object) {
		if (null == object) {
			Log.e("2B_DEBUG", "Can't register null object");
		} else {
			idToObjectForClass(object.getClass()).put(new Integer(object.identity), object);
		}
	}
	
	/**
	 * Returns the cached instance, or creates, ids and caches a blank one. It returns null when
	 * varname is unmapped or the identifier is null or not positive; for example, identifier 0
	 * gives null.
	 */
	public ModelObject objectOfTypeWithId(String varname, Integer identifier) {
		ModelObject result = null;
		Class<? extends Object> theClass = jsonFieldToClass.get(varname);
		if (theClass == null) {
			result = null;
		} else {
			Map<Integer,ModelObject> map = idToObjectForClass(theClass);
			if (map != null && (identifier != null) && (identifier > 0)) {
				result = map.get(identifier);
				if (result == null) {
					try {
						result = (ModelObject)theClass.newInstance();
					} catch (IllegalAccessException e) {
						Log.e("2B_DEBUG",Log.getStackTraceString(e));
						e.printStackTrace();
					} catch (InstantiationException e) {
						Log.e("2B_DEBUG",Log.getStackTraceString(e));
						e.printStackTrace();
					} catch (ClassCastException e) {
						Log.e("2B_DEBUG",Log.getStackTraceString(e));
						e.printStackTrace();
					}
					// The id is set before caching, so later lookups with the same id return this
					// same instance.
					result.identity = identifier;
					map.put(identifier, result);
				}
			}
		}
		return result;
	}
	
	public void addObjectWithNotificationPending(ModelObject modelObject, boolean isUpdate) {
		if (isUpdate) {
			objectsWithUpdateNotificationPending.put(new Integer(modelObject.localIdentity), modelObject);
		} else {
			objectsWithCreateNotificationPending.put(new Integer(modelObject.localIdentity), modelObject);			
		}
	}

	/**
	 * Creates the per-class map on first use, so callers always get a map back.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer,ModelObject> idToObjectForClass(Class<? extends Object> theClass) {
		String classString = theClass.getName();
		Map<Integer,ModelObject> idToObject = (Map<Integer,ModelObject>)classToIdToObject.get(classString);
		if (idToObject == null) {
			idToObject = new HashMap<Integer,ModelObject>();
			classToIdToObject.put(classString, idToObject);
		}
		return idToObject;
	}

	protected void updateArrayForClass(Map<String,Object>[] theUpdates, Class<? extends Object> theClass) {
		Map<Integer,ModelObject> idToObject = idToObjectForClass(theClass);
		// Each id found in the updates is removed from this copy, and the ids left over are
		// dropped from the cache. Example: with cached ids 1, 2 and 3 and an array holding 1 and
		// 3, id 2 is removed.
		Map<Integer,ModelObject> objectsToDelete = new HashMap<Integer,ModelObject>(idToObject);
		
		for (Map<String,Object> updateData : theUpdates) {
			updateObjectForClass(updateData, theClass);
			Integer identifier = (Integer)updateData.get("id");
			objectsToDelete.remove(identifier);
		}
		
		Set<Integer> keys = objectsToDelete.keySet();
		for (Integer identifier : keys) {
			idToObject.remove(identifier);
		}
	}

	/**
	 * The id comes from the "id" entry, and an uncached object is created first. After its update,
	 * the object is put under that id again.
	 */
	protected void updateObjectForClass(Map<String,Object> data, Class<? extends Object> theClass) {
		Integer identifier = (Integer)data.get("id");
		Map<Integer,ModelObject> idToObject = idToObjectForClass(theClass);
		ModelObject object = idToObject.get(identifier);
		if (object == null) {
			try {
				object = (ModelObject)theClass.newInstance();
			} catch (IllegalAccessException e) {
				Log.e("2B_DEBUG",Log.getStackTraceString(e));
				e.printStackTrace();
			} catch (InstantiationException e) {
				Log.e("2B_DEBUG",Log.getStackTraceString(e));
				e.printStackTrace();
			}
		}
		
		object.update(data);
		idToObject.put(identifier, object);
	}
}
