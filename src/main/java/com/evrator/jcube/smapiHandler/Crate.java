package com.evrator.jcube.smapiHandler;

import java.util.EventListener;

/**
 * Carries input and output data for one transport exchange, plus an optional listener for the
 * result.
 */
public class Crate {
	// types for transport
	public interface  CrateListener extends EventListener {
		void receivedCrateInForeground(Crate aCrate);
		void receivedCrateInBackground(Crate aCrate);
		void failedCrate(Crate aCrate);
	}

	public enum TransportType {
		TransportTypePOST, // upstream
		TransportTypeGET, // downstream
		TransportTypeSTOMP // listening
	};

	// types for deserialization of response
	public enum ResponseType {
		ResponseTypeJSON,
		ResponseTypeXML
	};
	
	// types for where delivery should occur
	public enum DestinationType {
		DestinationTypeListener,
		DestinationTypeNotification,
		DestinationTypeNil
	};

	private CrateListener crateListener; // where to listen for results

	// an internal counter for crates
	public static int nextCrateNumber = 0;
	
	public String identifier; // human readable identifier
	public String name; // name of sender/receiver
	public Object inputData;
	public Object outputData;
	public TransportType transportType;
	public ResponseType responseType;
	public DestinationType destinationType;
	public Boolean verboseLogging; // controls whether crate logging is dense or not
	
	//short description of the crate
	public String shortDescription;


	public Crate(String aName, TransportType aTransportType, Object aData) {
		this(aName, aTransportType, aData, null);
	}
	
	/**
	 * responseType defaults to JSON and verboseLogging to true. destinationType stays null unless
	 * a listener is given.
	 */
	public Crate(String aName, TransportType aTransportType, Object aData, CrateListener aListener) {
		
		nextCrateNumber++;
		// defaults
		identifier = "Crate " + nextCrateNumber;
		responseType = ResponseType.ResponseTypeJSON;
		
		name = aName;
		transportType = aTransportType;
		inputData = aData; 
		
		if (aListener != null) {
			crateListener = aListener;
		}
		
		// default to dense crate
		verboseLogging = true;
		
		//default description if none provided
		shortDescription = "Sorry no description available";
		
		if (crateListener != null) {
			destinationType = DestinationType.DestinationTypeListener;
		}		
	}
	
	
	/**
	 * Returns null when no listener was given or after clearListener.
	 */
	public CrateListener getCrateListener() {
		CrateListener listener = null;
		if (crateListener != null) {
			listener = crateListener;
		}
		
		return listener;
	}

	// detach the bridge between this crate and its delivery point(s)
	public void clearListener() {
		// destinationType is left as it was.
		crateListener = null;
	}
	
	// convenience methods
	public static Crate createPostCrate(String aName, Object aData, CrateListener aListener) {
		return new Crate(aName, TransportType.TransportTypePOST, aData, aListener);
	}
	
	public static Crate createGetCrate(String aName, Object aData, CrateListener aListener) {
		return new Crate(aName, TransportType.TransportTypeGET, aData, aListener);
	}
	
	@Override
	public String toString() {
		String loggingString = "";
		
		// varies depending on dense / sparse flag
		
		if (verboseLogging) {
			loggingString = identifier + " - " + transportTypeName() + " to " + name;
			loggingString += "\nInput Data:\n";
			if (inputData != null)	loggingString += inputData.toString() + "\n";
			if (outputData != null) loggingString += "\nOutput Data:\n" + outputData.toString() + "\n";
			
		}
		else {
			// The terse form omits the data and leaves out a null name.
			loggingString = identifier + " - " + transportTypeName() + " to ";
			if (name != null) {
			loggingString += name;
			}
			loggingString += "\n";
		}
		return loggingString;
	}
	
	/**
	 * Returns null when transportType is null.
	 */
	public String transportTypeName() {
		String name = null;
		
		if (transportType == TransportType.TransportTypeGET) name = "GET";
		else if (transportType == TransportType.TransportTypePOST) name = "POST";
		else if (transportType == TransportType.TransportTypeSTOMP) name = "STOMP";
		
		return name;
		
	}
}
