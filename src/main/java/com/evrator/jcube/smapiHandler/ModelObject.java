package com.evrator.jcube.smapiHandler;

import android.util.Log;

import com.evrator.jcube.NotificationCenter;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Base class for model objects.
 * <p>
 * This class provides update capabilities from data in JSON.
 */
public class ModelObject implements Serializable
{	
	private static final long serialVersionUID = -1626973816696652787L;

	/**
	 * Shared counter, starting at 1. localIdentity keys the pending-notification queues in
	 * ModelFacade.
	 */
	protected static int nextLocalIdentity = 1;
	/**
	 * Shared by all model objects. It must be set before update or syncBackWithId runs.
	 */
	protected static ModelFacade modelFacade = null;

	protected List<ModelObject> observers; // Other objects that depend on this one
	
	public int identity; // The identifier from the server
	/**
	 * The first update queues a create notification. Every later update queues an update
	 * notification for this object and for each observer.
	 */
	public boolean firstUpdate;
	public int localIdentity;

	
	public static void setModelFacade(ModelFacade theModelFacade) {
		modelFacade = theModelFacade;
	}
	
	
	public ModelObject() {
		this.observers = new ArrayList<ModelObject>();
		this.firstUpdate = true;
		
		localIdentity = ModelObject.nextLocalIdentity;
		ModelObject.nextLocalIdentity += 1;
	}
	
	/**
	 * Returns the name used to notify that instance has been created
	 * @param theClass
	 * @return
	 */
	public static String createdNotificationName(Class<? extends Object> theClass) {
		// For a class a.b.Foo this gives "a.b.Foo_CREATED", the same name sendCreateNotification
		// posts.
		return String.format("%s_CREATED",theClass.getName());
	}
	
	/**
	 * Returns the name used to notify that instance has been updated
	 * @param theClass
	 * @return
	 */
	public static String updatedNotificationName(Class<? extends Object> theClass) {
		return String.format("%s_UPDATED",theClass.getName());
	}
	
	/**
	 * Notifies that this instance has been created.
	 */
	public void sendCreateNotification() {
		this.sendNotification("CREATED");
	}
	
	/**
	 * Notifies that this instance has been updated.
	 */
	public void sendUpdateNotification() {
		this.sendNotification("UPDATED");
	}
	
	public void sendNotification(String notificationName) {
		NotificationCenter.getDefaultCenter()
		.postNotification(String.format("%s_%s", this.getClass().getName(),notificationName));
	}

	/**
	 * Adds the object as an observer of this object.
	 * @param observer
	 */
	public void addObserver(ModelObject observer) {
		// Duplicates are not checked, so adding the same observer twice lists it twice.
		this.doNotObserveClass(observer.getClass());
		this.observers.add(observer);
	}

	public void removeObserver(ModelObject observer) {
		this.observers.remove(observer);
	}

	/**
	 * Only fields declared on the runtime class itself are checked. A missing field gives false.
	 */
	public boolean varnameIsClass(String varname, Class<?> aClass) {
		boolean result = false;
		try {
			Field theField = getClass().getDeclaredField(varname);
			if (theField.getType() == aClass) result = true;
		} catch (SecurityException e) {
			Log.e("2B_DEBUG",Log.getStackTraceString(e));
			e.printStackTrace();
		} catch (NoSuchFieldException e) { }
		return result;
	}

	/**
	 * Handles the data in a generic manner.
	 * <p>
	 * If the "data" is a Date, convert it; if it is a model object, look it up or create it.
	 * @param data
	 */
	@SuppressWarnings("unchecked")
	public void update(Map<String,Object> data) {
		
		Set<String> keys = data.keySet();
		for (String key : keys) {
			String varname = translateVariableName(key);
			
			Object o = data.get(key);
			boolean isNull = (o == null);
			
			if (isNull) {
				// A null reference key clears the referenced field, e.g. ownerId clears owner.
				// replaceAll strips every "Id" in the name, not just the suffix.
				if (varname.endsWith("Id")) {
					varname = varname.replaceAll("Id", "");
				}
				o = null;
			} else if (varnameIsClass(varname,Date.class)) {
				// Date fields expect epoch milliseconds as a Long. Double fields expect a String.
				o = new Date(((Long)o).longValue());
			} else if (varnameIsClass(varname, Double.class)) {
				o = new Double((String)o);
			} else if (varname.equals("id")) {
				// The id goes to identity directly and skips the setter and field steps.
				this.identity = (Integer)o;
				continue;
			} else if (varname.endsWith("Id")) {
				varname = varname.replaceAll("Id", "");
				// The facade fetches or creates the referenced object. This object observes it
				// only when the class has a public field with the stripped name.
				o = modelFacade.objectOfTypeWithId(varname,(Integer)o);
				
				try {
					this.getClass().getField(varname);
					if (o != null) ((ModelObject)o).addObserver(this);
				} catch (SecurityException e) {
					Log.e("2B_DEBUG",Log.getStackTraceString(e));
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
				}
			} else if (Map.class.isInstance(o)) {
				o = updatedInlineObject(varname,(Map<String,Object>)o);			
			} else if (Object.class.isInstance(o.getClass().getComponentType())) {
				// Integer elements are references by id. Any other element is treated as an inline
				// map. The result is stored as a List.
				Object[] arrayValue = (Object[])o;
				List<ModelObject> inlineArray = new ArrayList<ModelObject>();
				for (Object iV : arrayValue) {
					if (Integer.class.isInstance(iV)) {
						Integer inlineValue = (Integer)iV;
						ModelObject inlineObject =  modelFacade.objectOfTypeWithId(varname, inlineValue);						
						if (inlineObject != null) {
							inlineArray.add(inlineObject);
							inlineObject.identity = inlineValue;
							inlineObject.addObserver(this);;
						}
					} else {
						Map<String, Object> inlineValue = (Map<String, Object>) iV;
						ModelObject inlineObject = updatedInlineObject(varname, inlineValue);
						
						if (inlineObject != null) {
							inlineArray.add(inlineObject);
						}
					}
					
				}
				o = inlineArray;
			}
			
			// Tries a public setter whose parameter type is exactly the value's runtime class. A
			// null value, a missing setter or a failed call falls through to setting the field
			// directly.
			if (o != null) {
				try {
					String setterName = nameAsSetter(varname);
					Class<? extends Object> valueClass = o.getClass();
					Method theSetter = getClass().getMethod(setterName, valueClass);
					theSetter.invoke(this, o);
					continue;
				} catch (NoSuchMethodException e) {
					// drop down to trying to set the field raw
				} catch (SecurityException e) {
					Log.e("2B_DEBUG",Log.getStackTraceString(e));
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Log.e("2B_DEBUG",Log.getStackTraceString(e));
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					Log.e("2B_DEBUG",Log.getStackTraceString(e));
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					Log.e("2B_DEBUG",Log.getStackTraceString(e));
					e.printStackTrace();
				}
			}
			
			// A missing field is ignored without logging.
			try {
				Field theField = getField(getClass(), varname);
				theField.setAccessible(true);
				theField.set(this, o);
			} catch (IllegalArgumentException e) {
				Log.e("2B_DEBUG",Log.getStackTraceString(e));
				e.printStackTrace();
			} catch (SecurityException e) {
				Log.e("2B_DEBUG",Log.getStackTraceString(e));
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.e("2B_DEBUG",Log.getStackTraceString(e));
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
			}
		}
		
		if (this.firstUpdate) {
			modelFacade.addObjectWithNotificationPending(this, false);
			this.firstUpdate = false;
		} else {
			modelFacade.addObjectWithNotificationPending(this, true);
			for (ModelObject observer : observers) {
				modelFacade.addObjectWithNotificationPending(observer, true);
			}
		}
	}

	private String nameAsSetter(String varname) {
		char[] charVarName = varname.toCharArray();
		// Requires a non-empty name, e.g. "fooBar" gives "setFooBar".
		String charVarNameInUpperCase = String.valueOf(Character.toUpperCase(charVarName[0]));
		String nameWithFirstLetterCapitalised = charVarNameInUpperCase + varname.substring(1);
		return "set" + nameWithFirstLetterCapitalised;
	}	
	
	protected String translateVariableName(String from) {
		String result = "";
		
		String[] words = from.split("_");
		for (String word : words) {
			if (word != words[0]) {
				char[] chars = word.toCharArray();
				chars[0] = Character.toUpperCase(chars[0]); // Capitalize the first letter of the word
				result = result.concat(new String(chars));
			} else {
				result = result.concat(word);
			}
		}
		
		return result;
	}
	
	
	protected ModelObject updatedInlineObject(String varname, Map<String,Object> value) {
		// value needs a positive Integer "id", and varname must be mapped in the facade, or the
		// lookup yields null and null is returned.
		ModelObject inlineObject = modelFacade.objectOfTypeWithId(varname, (Integer)value.get("id"));
		if (inlineObject != null) {
			inlineObject.update(value);
			inlineObject.addObserver(this);
		}

		return inlineObject;
	}
	
	public boolean doNotObserveClass(Class<? extends Object> theClass) {
		// override in subclass to add classes that would cause multiple notifications if observed
		return false;
	}
	
	// DEBUG
	public void printObservers(int depth) {
		// Each level of observers prints with depth reduced by one.
		Log.e("2B_DEBUG", String.format("%d: %s id = %d observed by:",depth,this.description(),this.identity));
		for (ModelObject observer : observers) {
			observer.printObservers(depth-1);
		}
	}
	
	/**
	 * Sets the id to the value and registers it with the model facade
	 * @param assignedId
	 */
	public void syncBackWithId(int assignedId) {
		// Non-positive ids are ignored and nothing is registered.
		if (assignedId > 0) {
			this.identity = assignedId;
			modelFacade.registerIdentifiedObject(this);
		}
	}
	
	/**
	 * Takes updated object data not in id:value pairs and updates the instance based on a key path
	 * @param keyPath dot-separated variable names i.e person.date_of_birth
	 * @param data
	 */
	public void syncBackWithKeyPath(String keyPath, Map<String,Object> data) {
		Assert.assertTrue("Method stub invoked - syncBackWithKeyPath in ModelObject", false);
	}
	
	public String description() {
		return "ModelObject";
	}
	
	
	/**
	 * Public fields, including inherited ones, are tried first, then fields declared on this
	 * class, which are made accessible. Private fields of superclasses are not found.
	 */
	private Field getField(Class<? extends Object> referentClass, String name) throws NoSuchFieldException {
		Field result = null;
		try {
			// getField works only for public field
			result = referentClass.getField(name);
		} catch (NoSuchFieldException noSuchFieldException) {
			result = referentClass.getDeclaredField(name);
			if (! result.isAccessible()) {
				result.setAccessible(true);
			}
		}
		return result;
	}


}
