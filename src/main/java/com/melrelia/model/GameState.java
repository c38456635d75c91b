/*
 * Holds the counter that hands out unique identities, the introduction flag and the last generic
 * tips. Its asDict gathers every profile, sticker, challenge, audio resource and video from the
 * shared Game into one map, so saving this state saves the whole game.
 */
package com.melrelia.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 *
 * Our model object for the GameState entity. 
 *
 */
public class GameState extends SesameModelObject {
	private static final long serialVersionUID = 4128662927018552103L;

	/**
	 * Game.giveUniqueIdentity hands out this value and then increments it.
	 */
	public int nextUniqueIdentifier = 100000;
	
	public boolean wantsToPromptIntroduction = true;
	
	public ParentTip[] last3GenericTips = null;
	
	public Map<String, Object> asDict( ) {
		Map<String, Object> superMap = super.asDict( );

		// Each getter builds its default set when nothing is registered yet, so a new game still
		// saves a full set.
		superMap.put("profiles", toDictionaryArray(Arrays.asList(Game.getSharedInstance().getAllProfiles())));
		Set<Sticker> stickers = Game.getSharedInstance().getAllStickers();
		superMap.put("stickers", toDictionaryArray(stickers));
		superMap.put("challenges", toDictionaryArray(Arrays.asList(Game.getSharedInstance().getAllChallenges())));
		// Taken from the filtered map rather than getAllAudioResources, so only audio with listed
		// identifiers is saved.
		Collection<AudioResource> audios = Game.getSharedInstance().getAudioResources().values();
		superMap.put("audioResources", toDictionaryArray(audios));
		superMap.put("videos", toDictionaryArray(Arrays.asList(Game.getSharedInstance().getAllVideos())));
		superMap.put( "nextUniqueIdentifier", new Integer(nextUniqueIdentifier) );
		superMap.put( "wantsToPromptIntroduction", new Boolean(wantsToPromptIntroduction) );
		
		safePut( superMap, "last3GenericTips", last3GenericTips == null ? null : toDictionaryArray(Arrays.asList(last3GenericTips)) );
		
		return superMap;
	}

}
