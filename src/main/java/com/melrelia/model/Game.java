package com.melrelia.model;

import android.util.Log;

import com.melrelia.utility.ChallengeParser;
import com.melrelia.utility.VideoManager;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.cMath;
import com.evrator.jcube.smapiHandler.ModelFacade;
import com.evrator.jcube.smapiHandler.ModelObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Manage the game and it's state; saving and loading;
 * creating and modifying profiles, challenges and video 
 * and sticker arrays for out in the game.
 */
public class Game extends ModelFacade {
	public GameState gameState = null;
	
	private Map<String, AudioResource> audioResources = null;
	
	private Random gameRandom = null;
	
	/**
	 * Static Methods section
	 */
	private static Game sharedInstance = null;
	private static String gameFilename = "game.dat";
	private static final String VERSION_KEY = "version";
	// save files with an older version than this are deleted on load
	private static final Float VERSION_VALUE = new Float(1.2f);
	// classes that may appear in a save file: maps, arrays, strings and numbers
	private static final HashSet<String> SAVE_DATA_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.Object", "java.lang.String", "java.lang.Boolean", "java.lang.Number",
			"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
			"java.lang.Short", "java.lang.Byte",
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.ArrayList", "java.util.HashSet"));
	
	/**
	 * Methods
	 */
	public static Game getSharedInstance( ) {
        // The instance is assigned before load() runs, so any getSharedInstance call made while
        // loading gets this same object instead of building a second Game.
        if (sharedInstance == null) {
            sharedInstance = new Game( );
            sharedInstance.load();
        }
        return sharedInstance;
    }
    
	/**
	 * Both the singular and plural JSON field names map to the same class, so a field holding one
	 * object and a field holding an array deserialize to the same type.
	 */
	private Game( ) {
		//Set up our maps between classifications for JSON objects that are aggregated under
		// a particular key (e.g. "profiles") and their classes (e.g. "com.melrelia.model.Profile")
		// so that the right Java objects are created when deserializing.
		jsonFieldToClass = new HashMap<>();
		jsonFieldToClass.put("profile", Profile.class);
		jsonFieldToClass.put("profiles", Profile.class);
		jsonFieldToClass.put("challenges", Challenge.class);
		jsonFieldToClass.put("challenge", Challenge.class);
		
		jsonFieldToClass.put("currentJustChallenges", Challenge.class);
		jsonFieldToClass.put("currentJustCompletions", Completion.class);
		jsonFieldToClass.put("currentChallengesUnpackOrder", NumberModelObject.class);
		jsonFieldToClass.put("completion", Completion.class);
		jsonFieldToClass.put("completions", Completion.class);
		jsonFieldToClass.put("completionStickers", CompletionSticker.class);
		jsonFieldToClass.put("video", Video.class);
		jsonFieldToClass.put("videos", Video.class);
		jsonFieldToClass.put("parentTip", ParentTip.class);
		jsonFieldToClass.put("sticker", Sticker.class);
		jsonFieldToClass.put("stickers", Sticker.class);
		jsonFieldToClass.put("rewardedSticker", Sticker.class);
		jsonFieldToClass.put("audioResources", AudioResource.class);
		jsonFieldToClass.put("audioResourcesList", AudioResource.class);
		topLevelJsonToClass = new HashMap<>();
		topLevelJsonToClass.put("gameState", GameState.class);
		
		//Do some set up needed to facilitate polymorphic JSON Parsing.
		ModelObject.setModelFacade(this);
	}
    
	/**
	 * After this, gameState is never null. It is either the restored state or a fresh one when
	 * there is no save, the save is unreadable, or the save is too old and was deleted.
	 */
	private void load( ) {
        loadSave( );  // restore the saved game if there is one
        
        // if there's no game state then we can only have started with no game data
        // so in that case construct a new game state
        if( gameState == null ) {
        	gameState = new GameState( );
        }
	}

	/**
	 * Get all the profiles in the game. If there are none yet, a set of
	 * numbered default profiles is created.
	 * @return a list of profiles from the profiles array
	 */
    public Profile[] getAllProfiles( ) {
    	// Arrays.sort on an object array relies on Profile being Comparable.
    	Collection<ModelObject> values = idToObjectForClass(Profile.class).values();
    	Profile[] result = new Profile[values.size()];
    	values.toArray(result);
    	Arrays.sort(result);
		
    	// The defaults get identities 1 to 5 and are registered, so later calls find them instead
    	// of creating them again. Each one gets every challenge, including custom ones.
    	if (result.length == 0) {
    		// create some profiles here for example
    		List<Profile> profileList = new ArrayList<Profile>();
    		for( int i = 1; i <= 5; ++ i ) {
    			Profile profile = new Profile( );
    			profile.name = String.format( "Profile %d", i );
    			profile.identity = i;
    			
    			profileList.add( profile );
    			registerIdentifiedObject(profile);
    			
				for (Challenge challenge : getBuiltInChallenges()) {
					profile.addChallenge(challenge);
				}
    		}
    		Profile[] defaultProfiles = new Profile[profileList.size()];
			profileList.toArray(defaultProfiles);
    		return defaultProfiles;
    	}else {
    		return result;
    	}
    }
    
    /**
     * Counts the profiles whose details have been saved.
     * @return
     */
    public int numberOfCustomisedProfiles( ) {
    	int result = 0;
    	for (Profile profile : getAllProfiles()) {
    		if (profile.customised) {
    			++result;
    		}
    	}
    	return result;
    }
    
    public Challenge[] getAllChallenges( ) {
    	Collection<ModelObject> values = idToObjectForClass(Challenge.class).values();
    	Challenge[] result = new Challenge[values.size()];
    	values.toArray(result);
    	
    	// When no challenges are registered, they are parsed from challenges.txt and each gets a
    	// unique identity.
    	if (result.length == 0) {
    		List<Challenge> parsedChallenges = ChallengeParser.getSharedInstance().readChallengesFromFilename("challenges.txt");
    		result = new Challenge[parsedChallenges.size()];
    		parsedChallenges.toArray(result);
    		for (Challenge c : result) {
    			c.uniquelyIdentify();
    		}
    	}
    	return result;
    }
    
    public Challenge[] getAllActiveChallenges() {
    	Challenge[] allChallenges = getAllChallenges();
    	List<Challenge> activeChallenges = new ArrayList<Challenge>();
    	for (Challenge c:allChallenges) {
    		if (!c.deleted) {
    			activeChallenges.add(c);
    		}
    	}
    	Challenge[] result = new Challenge[activeChallenges.size()];
		activeChallenges.toArray(result);
		return result;
    }
    
    // only the custom challenges that haven't been deleted
    public Challenge[] getMyChallenges( ) {
    	List<Challenge> challenges = new ArrayList<Challenge>();
		for( Challenge challenge : getAllChallenges() ) {
			if( challenge.isCustomChallenge && !challenge.deleted )
				challenges.add( challenge );
		}
       	Challenge[] result = new Challenge[challenges.size()];
    	challenges.toArray(result);
		return result;
    }
    
    /**
     * This returns every challenge, including custom and soft-deleted ones.
     */
    public Challenge[] getBuiltInChallenges( ) {
    	return getAllChallenges();
    }
    
    public HashSet<Sticker> getAllStickers( ) {
    	Map<Integer, ModelObject> idToObject = idToObjectForClass(Sticker.class);
    	
    	Collection<ModelObject> stickers = idToObject.values();
    	
    	// no stickers stored yet, so create the numbered set
    	HashSet<Sticker> result;
    	// The loop is inclusive of 58, so 59 stickers are made; the 58 is only an initial
    	// capacity. For example, i = 7 gives "blocks_0007_thumb.png".
    	if( stickers == null || stickers.size() == 0) {
    		result = new HashSet<Sticker>( 58 );
    		
    		for( int i = 0; i <= 58; ++ i ) {
    			Sticker newSticker = new Sticker( );
    			newSticker.thumbPath = String.format("blocks_%04d_thumb.png", i);
    			newSticker.actualPath = String.format("blocks_%04d_actual.png", i);
    			newSticker.uniquelyIdentify();
    			result.add( newSticker );
    		} 		
    	}
    	else{
    		result = new HashSet<Sticker>(stickers.size());
    		for(ModelObject o : stickers){
    			Sticker sticker = (Sticker)o;
    			result.add(sticker);
    		}
    	}
    	return result;
    }
    
    public AudioResource[] getAllAudioResources( ) {
    	Map<Integer, ModelObject> idToObject = idToObjectForClass(AudioResource.class);
    	
    	Collection<ModelObject> audios = idToObject.values();
    	
    	AudioResource[] results = null;
    	if( audios == null || audios.size() == 0 ) {
    		results = new AudioResource[0];
    	}else{
    		results = audios.toArray(new AudioResource[audios.size()]);	
    	}
    	
    	return results;
    }
    
    public Video[] getAllVideos( ) {
    	Map<Integer, ModelObject> idToObject = idToObjectForClass(Video.class);
    	
    	Collection<ModelObject> videos = idToObject.values();
    	
    	// no videos stored yet, so start from the initial video state
    	Video[] result;
    	if( videos == null || videos.size() == 0 ) {
    		result = VideoManager.getStartingVideoState();
    		for (Video vid : result) {
    			vid.uniquelyIdentify();
    		}
    	}else{
    		result = videos.toArray(new Video[videos.size()]);
    	}
    	
    	// and make sure we iterate over this in the correct order please!
    	Arrays.sort(result, new Comparator<Video>() {
    		public int compare(Video lhs, Video rhs)  {
    	    	return lhs.order - rhs.order;
    	    }
    	});
    	return result;
    }
    
    /**
     * The first resource with the lowest playCount wins ties. An empty identifier array returns
     * null.
     */
    public AudioResource leastPlayedResourceOf( String[] resourceIdentifiers ) {
    	AudioResource leastPlayedAudio = null;
    	for( String audioIdentifier : resourceIdentifiers ) {
    		AudioResource audio = audioResourceForIdentifier(audioIdentifier);
    		if( leastPlayedAudio == null || audio.playCount < leastPlayedAudio.playCount )
    			leastPlayedAudio = audio;
    	}
    	return leastPlayedAudio;
    }
    
    /**
     * Every resource tied at the lowest playCount is collected. For example, counts 3, 1, 1 give a
     * set of the last two, and one of them is picked at random.
     */
    public AudioResource randomLeastPlayedResourceOf( String[] resourceIdentifiers ) {
    	AudioResource leastPlayedAudio = null;
    	List<AudioResource> leastPlayedResources = new ArrayList<AudioResource>( );
    	for( String audioIdentifier : resourceIdentifiers ) {
    		AudioResource audio = audioResourceForIdentifier(audioIdentifier);
    		if( leastPlayedAudio == null || audio.playCount < leastPlayedAudio.playCount ) {
    			leastPlayedAudio = audio; // start a new set of least played sounds with this one
    			leastPlayedResources.clear( );
    		}
    		
    		if( audio.playCount == leastPlayedAudio.playCount )
    			leastPlayedResources.add( audio ); // join the set of least played audio resources if it has a least play count
    	}
    	
    	// choose a random resource out of the least played set of resources
    	int randomIndex = cMath.randIntInRange(0, leastPlayedResources.size( ) - 1);
    	return leastPlayedResources.get(randomIndex);
    }
    
    public AudioResource audioResourceForIdentifier( String anIdentifier ) {
    	return getAudioResources( ).get( anIdentifier );
    }
    
    /**
     * Built once and cached, so later changes to the stored resources are not picked up. Only the
     * identifiers listed below are ever included.
     */
    public Map<String, AudioResource> getAudioResources( ) {
    	// for now let's try just a subset of audio resources.
    	
    	if( audioResources == null ) {
    		
    		audioResources = new HashMap<String, AudioResource>( );
    		
    		String[] audioIdentifiers = { // These will be used to get the audio resources from the database if they exist.
	    		"001",
				"001Alt1",
	        	"001Alt2",
	        	"001Alt3",
	        	"002",
	        	"002Alt",
	        	"003",
	        	"005",
	        	"006",
	        	"007Alt",
	        	"008",
	        	"010",
	    		"010Alt1",
	    		"010Alt2",
	    		"010Alt3",
	        	"013",
	        	"014",
	        	"015",
	        	"016",
	        	"017",
    		};
			
    		// database search for any audio resources that match one of those identifiers populate audioResources from that set.
    		AudioResource[] allAudioResources = getAllAudioResources( );
    		
    		if( allAudioResources == null || allAudioResources.length == 0 ) {
				// need to set up for the first time
    			
				for( String audioIdent : audioIdentifiers )
	    			audioResources.put( audioIdent, AudioResource.AudioResourceWithIdentifier(audioIdent) );
			}
			else{
				// need to filter so that we are only using the data that we want
				for( AudioResource resource : allAudioResources ) {
					boolean found = false;
					for ( String ident : audioIdentifiers )
						if( ident.equals(resource.identifier) )
							found = true;
					
					if( found )
						audioResources.put( (String)resource.identifier, resource );
				}
				// the stored ones may all be the profiles' own, so none is found: set up as the first time
				if( audioResources.isEmpty() )
					for( String audioIdent : audioIdentifiers )
						audioResources.put( audioIdent, AudioResource.AudioResourceWithIdentifier(audioIdent) );
			}
    	}
		return audioResources;
	}
	
	/**
	 * Find the video with the given identifier
	 * @return the matching video, or null if there is none
	 */
	public Video videoWithIdentifier( String videoId ) {
		// This returns null when no video matches. The comparison calls equals on each video's
		// identifier.
		Video result = null;
		for( Video vid : getAllVideos() ) {
			if( vid.identifier.equals(videoId) ) {
		 		result = vid;
		 		break;
		 	}
		}
		return result;
	}

	/**
	 * For deleting custom challenges
	 * @param challenge
	 */
	public void softDeleteCustomChallenge( Challenge challenge ) {
		// The challenge is flagged rather than removed, so it stays in getAllChallenges but is
		// filtered from getAllActiveChallenges and getMyChallenges.
		challenge.deleted = true;
		Profile[] allProfiles = getAllProfiles();
		for( Profile p : allProfiles )
			p.softDeleteCustomChallenge(challenge);
	}

	/**
	 * Make sure the objects have a unique identifier
	 */

	public void giveUniqueIdentity(SesameModelObject modelObject) {
		// Post-increment: the object gets the current counter value and the counter moves on. With
		// a fresh state, the first object gets 100000 and the next gets 100001.
		modelObject.identity = gameState.nextUniqueIdentifier++;
		registerIdentifiedObject(modelObject);
	}

	/**
	 * Checks the types of the objects in a collection.
	 * @param testObjects - list to check for types consistency
	 * @return true if everything in the collection is an Integer, false if not.
	 */
	public static boolean allIntegers( Collection<?> testObjects ) {
		// An empty collection counts as all Integers and returns true.
		boolean result;
		for( Object object : testObjects ) {
			if( !Integer.class.isInstance(object) ) {
				result = false;
				return result;
			}
			
		}
		result = true;
		return result;
	}

	public static boolean allStrings( Collection<?> testObjects ) {
		boolean result;
		for( Object object : testObjects ) {
			if( !String.class.isInstance(object) ) {
				result = false;
				return result;
			}
			
		}
		result = true;
		return result;
	}

	public static boolean allMapsArraysStringsAndNumbers( Collection<?> testObject ) {
		boolean result;
		for( Object object : testObject ) {
			if( !onlyMapsArraysStringsAndNumbers(object) ) {
				result = false;
				return result;
			}
		}
		result = true;
		return result;
	}

	/**
	 * null is accepted. Map keys must be Strings, and values are checked recursively. Arrays of
	 * primitives are rejected. Lists and other collections are not Maps or arrays, so they fall to
	 * the final branch and are rejected.
	 */
	public static boolean onlyMapsArraysStringsAndNumbers( Object testObject ) {
		boolean result;
		if( testObject == null )
			result = true;
		else if( Map.class.isInstance(testObject) ) {
			Collection<?> keys = ((Map)testObject).keySet();
			if( !allStrings(keys) ) {
				result = false;
				return result;
			}
			
			Collection<?> vals = ((Map)testObject).values();
			boolean subContentsAreMapsAndArraysAndStrings = allMapsArraysStringsAndNumbers( vals );
			if( !subContentsAreMapsAndArraysAndStrings ) {
				result = false;
				return result;
			}
			result = true;
		}
		else if( testObject.getClass().isArray() ) {
			if( testObject.getClass().getComponentType().isPrimitive() ) { // we have an array of a primitive type... yuck. Error out!
				result = false;
				return result;
			}
			boolean subContentsAreMapsAndArraysAndStrings = allMapsArraysStringsAndNumbers( Arrays.asList((Object[])testObject) );
			if( !subContentsAreMapsAndArraysAndStrings ) {
				result = false;
				return result;
			}
			result = true;
		}
		else if( String.class.isInstance(testObject)
				|| Number.class.isInstance(testObject) 
				|| Boolean.class.isInstance(testObject) ) {
			// these are all consider to all be ok.
			result = true;
		}
		else
			result = false; // unexpected type in the mix

		return result;
	}

	/**
	 * Persistence management
	 */

	public void save( ) {
		Map<String, Object> gameMap = new HashMap<String,Object>();
		 gameMap.put("gameState", gameState.asDict());
		 gameMap.put(VERSION_KEY, VERSION_VALUE);
		 
		 // A failed check only logs a warning; the map is still written.
		 if( !onlyMapsArraysStringsAndNumbers(gameMap) )
			 Log.w("", "Writing game map with invalid object types");
		 
		 try {
			 String path = cGlobal.getApplicationContext().getExternalFilesDir(null).toString();
			 path += "/" + gameFilename;
			 String actualPath = path;
			 // The data is written to a .tmp file first, and the old save is deleted only after
			 // the write has finished. An IOException while writing leaves the previous save in
			 // place.
			 path += ".tmp";
			 
			 File f = new File(path);
			 
			 if( !f.exists() )
				 f.createNewFile();
			 
			 FileOutputStream fos = new FileOutputStream(path);		
			 ObjectOutputStream out = new ObjectOutputStream(fos);
			 
			 try {
				 out.writeObject(gameMap);
			 } finally {
				 out.close( );
			 }
			 
			 File oldF = new File(actualPath);
			 oldF.delete();
			 
			 f.renameTo(oldF); // replace the old save with the freshly written temporary file
			 
		 }catch(IOException e) {
			 Log.e("2B_DEBUG", Log.getStackTraceString(e));

			 e.printStackTrace();
		 }
	}

	public void loadSave( ) {
		Map<String, Object> gameMap = null;
		
		String path = cGlobal.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        path += "/" + gameFilename;
        
		try {
			FileInputStream fis = new FileInputStream(path);
        	// Only classes accepted by isSaveDataClass may be resolved. Any other class throws
        	// InvalidClassException, which is caught below as an IOException and leaves gameMap
        	// null.
        	ObjectInputStream in = new ObjectInputStream(fis) {
        		@Override
        		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        			if( !isSaveDataClass(desc.getName()) )
        				throw new InvalidClassException(desc.getName(), "Unexpected class in save data");
        			return super.resolveClass(desc);
        		}
        	};
	        try {
	        	gameMap = (java.util.Map<String, Object>) in.readObject();
	        } finally {
	        	in.close();
	        }
		}catch(FileNotFoundException e) {
			Log.e("2B_DEBUG", "Could not load game, no file found");
			return; // nothing has been saved yet
		}catch(IOException e) {
			Log.e("2B_DEBUG", Log.getStackTraceString(e));
		}catch(ClassNotFoundException e) {
			Log.e("2B_DEBUG", Log.getStackTraceString(e));
		}
 
        // gameMap is still null here if reading failed, so such a file is left on disk and only
        // logged.
        if( gameMap != null && !gameMap.isEmpty() ) {
        	Float version = (Float)gameMap.get(VERSION_KEY);
        	// A save with no version or an older one is deleted. gameState then stays null, and
        	// load() creates a new one.
        	if( version == null || version < VERSION_VALUE ) {
        		Log.e("2B_DEBUG", "Existing game file is from an earlier version - deleting");
        		File gameFile = new File(path);
    			gameFile.delete();
    			
    			return;
        	}
        	
        	// update() rebuilds and registers model objects from the map; the GameState is then
        	// taken from that registry.
        	update( gameMap );
        	
			Map<Integer,ModelObject> idToObject = idToObjectForClass(GameState.class);
	        Iterator<Integer> iterator = idToObject.keySet().iterator();
	        if( iterator.hasNext() ) {
	        	// only the first game state is used
	        	Integer i = iterator.next();
	    		gameState = (GameState)idToObject.get(i);
	        }
        }else
        	Log.e("2B_DEBUG", "Warning - gameMap loaded from storage was empty");
	}

	/**
	 * JVM array names are reduced to their element type. For example, "[[I" becomes "I", and
	 * "[Ljava.lang.String;" becomes "java.lang.String".
	 */
	private static boolean isSaveDataClass( String className ) {
		String name = className;
		while( name.startsWith("[") )
			name = name.substring(1);
		// A single remaining letter is a primitive element type code, which is always allowed.
		if( name.length() == 1 )
			return true; // array of a primitive type
		// The length check means the L...; wrapper is stripped only from array names, never from a
		// plain class name.
		if( name.startsWith("L") && name.endsWith(";") && name.length() != className.length() )
			name = name.substring(1, name.length() - 1);
		return SAVE_DATA_CLASSES.contains(name);
	}

	public void unregisterIdentifierObject( SesameModelObject theObject ) {
		Class<?> cls = theObject.getClass(); // only want dict with same class
		if( cls == null ) {
			Log.e("2B_DEBUG", "Can't unregister a null object.");
			return;
		}
		
		Map<Integer, ModelObject> map = idToObjectForClass(cls);
		// Objects are removed by their numeric id from the map for their exact class only.
		map.remove(theObject.getNumId());
	}
	
	public Random getRandom( ) {
		// Created lazily, and one Random is shared for the life of the game.
		if( gameRandom == null )
			gameRandom = new Random( );
		
		return gameRandom;
	}
}
