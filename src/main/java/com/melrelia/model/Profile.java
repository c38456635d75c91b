/*
 * Profile holds one player's challenge pool, finished completions, unlocked stickers, unlocked
 * videos and audio play records, and flattens itself into a map for saving. The current slate,
 * currentChallenges, is a mixed list of Challenge and Completion objects. It has up to four normal
 * slots or a single super-challenge slot, and refreshCurrentChallenges fills its non-completed
 * slots at random from the pool. asDict splits the slate into challenge ids, completion ids and an
 * order array of markers. On reload, each of the three setters calls unpackChallenges, which
 * rebuilds the mixed list once all three parts are set. completeChallenge swaps a challenge on the
 * slate for a new Completion, rewards a locked sticker and saves through the shared Game.
 */
package com.melrelia.model;

import android.util.Log;

import com.melrelia.R;
import com.melrelia.utility.ExternalAssetsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Profile extends SesameModelObject {
	private static final long serialVersionUID = -2601154546670702380L;
	public String name;
	private List<Challenge> challenges;
	private List<Completion> completions;
	/**
	 * Mixed slate of Challenge and Completion entries, with a null gap only while
	 * refreshCurrentChallenges is refilling it; it stays null until a refresh, reset or unpack
	 * builds it.
	 */
	private List<Object> currentChallenges;
	/**
	 * Tells whether the current slate is a super challenge; refreshCurrentChallenges sets it, and
	 * randomAvailableChallengeExcluding uses it to pick which pool to draw from.
	 */
	private boolean isSuperChallenge;
	public boolean customised;

	
	static final float THUMBNAIL_WIDTH = 225.0f; 
	static final float THUMBNAIL_HEIGHT = 150.0f; 
	
	//----------------------
	//currentChallenge helpers
	static int nextUnpackChallenge = 1; 
	/**
	 * Markers for the unpack order: a slot holding a Challenge is recorded as nextUnpackChallenge
	 * (1) and a slot holding a Completion as nextUnpackCompletion (2); any other marker is read
	 * back as a completion.
	 */
	static int nextUnpackCompletion = 2; 
	/**
	 * The loaded parts of a saved slate, kept only so unpackChallenges can merge them back into
	 * currentChallenges.
	 */
	private List<Challenge> currentJustChallenges;
	private List<Completion> currentJustCompletions;
	private List<NumberModelObject> currentChallengesUnpackOrder;
	//the difference between the two is that the first are cached for the DIC, while the later is a fast and live join
	//----------------------

	
	public Completion wantsToShowOffCompletion;
	
	public boolean wantsToPromptStickerVO = false;
	private Map<String, AudioResource> audioResources;
	private List<AudioResource> audioResourcesList;	
	private List<Video> videos;
	
	public Video wantsToShowOffNewVideo;
	
	//image path names are stored for read access to the current display image
	public String currentGalleryImagePath;
	public String currentGalleryImageName;
	public String current3dImagePath;
	public String current3dImageName;
	/**
	 * Counter appended to image file names; asDict saves it, so names keep counting up after a
	 * reload.
	 */
	private int nextImageNumber;
	/**
	 * Raised once per non-null unlockSticker call, even when the sticker was already held.
	 */
	public int newStickersInGallery;
	public Set<Sticker> stickers;

	/**
	 * currentChallenges is left null here, so the first getCurrentChallenges call builds a slate.
	 */
	public Profile() {
		name = "";
		isSuperChallenge = false;
		customised = false;
		wantsToPromptStickerVO = false;
		nextImageNumber = 0;
		newStickersInGallery = 0;
		challenges = new ArrayList<Challenge>();
		completions = new ArrayList<Completion>();
		stickers = new HashSet<Sticker>();
	}

	public boolean isSuperChallenge() {
		return isSuperChallenge; 
	}

	/**
	 * False when no slate has been built yet.
	 */
	public boolean hasCurrentCompletedChallenges() {
		if (currentChallenges != null) {
			for (Object chall : currentChallenges) {
				if (Completion.class.isInstance(chall)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public int numberOfCompletedChallenges() {
		int result = 0;
		if (currentChallenges != null) {
			for (Object chall : currentChallenges) {
				if (Completion.class.isInstance(chall)) {
					++result;
				}
			}
		}
		return result;
	}

	/**
	 * True only for exactly four Completion slots, so a shorter slate never qualifies.
	 */
	public boolean hasFourCompletedChallenges() {
		return 4 == numberOfCompletedChallenges();
	}

	public boolean hasUnlockedVideos() {
		return videos != null && !videos.isEmpty();
	}
	
	public List<Challenge> getChallenges() {
		return challenges;
	}
	public List<Completion> getCompletions() {
		return completions;
	}
	public List<Object> getCurrentChallenges() {
		if (currentChallenges == null) {
			resetCurrentChallenges();
		}
		// Returns a copy, so callers cannot reorder or edit the live slate; the copy still shares
		// the same Challenge and Completion objects.
		return new ArrayList<Object>(currentChallenges);
	}
	
	/**
	 * The file name comes from identity, e.g. identity 3 gives "profile3.png".
	 */
	public String imagePath() {
		return ExternalAssetsManager.pathForProfileAsset(this.identity, 
				String.format("profile%d.png", this.identity ));
	}

	public String thumbnailPath() {
		return ExternalAssetsManager.pathForProfileAsset(this.identity, 
				String.format("profile_thumb_%d.png", this.identity ));
	}
	
	public int getBackgroundImageId() {
		Integer imageIds[] = {
				R.drawable.single_profile_paper_background1,
				R.drawable.single_profile_paper_background2,
				R.drawable.single_profile_paper_background3,
				R.drawable.single_profile_paper_background4,
				R.drawable.single_profile_paper_background5,
		};
		// Identities cycle through the five backgrounds: identity 1 gives the first, 5 the fifth,
		// 6 the first again; identity must be at least 1, as 0 gives index -1 and throws.
		return imageIds[(identity - 1) % 5]; 
	}
	
	public int nameColor() {
		return 0x0FF90000;
	}
	
	// --- stickers code
	
	public void setStickers(HashSet<Sticker> newStickers) {
		stickers = newStickers;
	}

	/**
	 * Each element is cast to Sticker, so any other element type throws ClassCastException.
	 */
	public void setStickers(ArrayList<?> newStickers) {
		stickers = new HashSet<Sticker>();
		for (Object obj : newStickers) {
			stickers.add((Sticker) obj);
		}
	}
	
	/**
	 * A Set is taken over as is rather than copied, a Sticker array or any other Collection is
	 * copied into a new HashSet, and any other type leaves stickers unchanged; null throws at
	 * getClass.
	 */
	@SuppressWarnings("unchecked")
	public void setStickers(Object newStickers) {
		if (Set.class.isInstance(newStickers)) {
			stickers = (Set<Sticker>) newStickers;
		}
		else if (newStickers.getClass().isArray()) {
			stickers = new HashSet<Sticker>();
			for (Sticker obj : (Sticker[])newStickers) {
				stickers.add(obj);
			}			
		}
		else if (Collection.class.isInstance(newStickers)) {
			stickers = new HashSet<Sticker>();
			for (Object obj : (Collection<?>)newStickers) {
				stickers.add((Sticker) obj);
			}			
		}

	}
	
	/**
	 * One marker per slot in slate order, e.g. [Challenge, Completion, Challenge, Challenge] gives
	 * [1, 2, 1, 1]; currentChallenges must already exist, which asDict checks before calling.
	 */
	public Integer[] getCurrentChallengesUnpackOrder() {
		ArrayList<Integer> result = new ArrayList<Integer>(challenges.size());
		for (Object challengeOrCompletion : currentChallenges) {
			int i = nextUnpackChallenge;
			if (Completion.class.isInstance(challengeOrCompletion)) {
				i = nextUnpackCompletion;
			}
			result.add(new Integer(i));
		}
		return result.toArray(new Integer[result.size()]);
	}
	
	/**
	 * Keeps slate order, so together with the marker array the slate can be rebuilt exactly.
	 */
	public List<Challenge> getCurrentJustChallenges() {
		ArrayList<Challenge> result = new ArrayList<Challenge>(currentChallenges.size());
		for (Object curr : currentChallenges) {
			if (Challenge.class.isInstance(curr)) {
				result.add((Challenge)curr);
			}
		}
		return result;
	}
	
	public List<Completion> getCurrentJustCompletions() {
		ArrayList<Completion> result = new ArrayList<Completion>(currentChallenges.size());
		for (Object curr : currentChallenges) {
			if (Completion.class.isInstance(curr)) {
				result.add((Completion)curr);
			}
		}
		return result;
	}
	
	/**
	 * Walks the order markers and, for each one, takes the next unused item from the matching
	 * list. For example, order [1, 2, 1, 1] with challenges [A, B, C] and completions [X] gives
	 * [A, X, B, C]. Until all three parts are set, the slate is simply left empty. If a list runs
	 * out first, it stops and keeps only the slots filled so far.
	 */
	private void unpackChallenges() {
		if (currentChallenges == null) {
			currentChallenges = new ArrayList<Object>(4);
		}
		currentChallenges.clear();
		if (currentJustChallenges != null && 
				currentJustCompletions != null && 
				currentChallengesUnpackOrder != null) {
			// Copies are consumed from the front so the stored lists stay intact for later calls.
			ArrayList<Challenge> challs = new ArrayList<Challenge>(currentJustChallenges);
			ArrayList<Completion> comps = new ArrayList<Completion>(currentJustCompletions);
			for (NumberModelObject number: currentChallengesUnpackOrder) { 
				ArrayList<?> nextToUse;
				if (number.intValue() == nextUnpackChallenge) {
					nextToUse = challs;
				} 
				else {
					nextToUse = comps;
				}
				if (nextToUse.size() != 0) {
					currentChallenges.add(nextToUse.get(0));
					nextToUse.remove(0);
				}
				else {
					//well, that is not right
					//e.g. if there were more prior completions than there are now challenges
					//or more prior challenges than there are now completions
					return;
				}
			}
		}
	}

	
	/**
	 * The setters may run in any order; the slate is complete only after the last of the three is
	 * set.
	 */
	public void setCurrentChallengesUnpackOrder(ArrayList<NumberModelObject> newOrder) {
		currentChallengesUnpackOrder = newOrder;
		unpackChallenges();
	}
	
	public void setCurrentJustChallenges(ArrayList<Challenge> newChallenges) {
		currentJustChallenges = newChallenges;
		unpackChallenges();
	}

	public void setCurrentJustCompletions(ArrayList<Completion> newCompletions) {
		currentJustCompletions = newCompletions;
		unpackChallenges();
	}

	private List<Challenge> superChallenges() {
		List<Challenge> result = new ArrayList<Challenge>();
		if (challenges != null) {
			for (Challenge challenge : challenges) {
				if (challenge.isSuperChallenge()) {
					result.add(challenge);
				}
			}
		}
		return result;
	}

	private List<Challenge> normalChallenges() {
		List<Challenge> result = new ArrayList<Challenge>();
		if (challenges != null) {
			for (Challenge challenge : challenges) {
				if (challenge.isNormalChallenge()) {
					result.add(challenge);
				}
			}
		}
		return result;
	}
	
	/**
	 * An empty slate also counts as all completed, since zero completions equals size zero.
	 */
	public boolean currentChallengesAllCompleted() {
		return currentChallenges == null || 
				this.numberOfCompletedChallenges() == currentChallenges.size();
	}
	
	public boolean canUseSticker(Sticker aSticker) {
		return stickers.contains(aSticker);
	}

	/**
	 * A null sticker is ignored and the counter is not raised, which covers the null that
	 * randomLockedSticker returns when nothing is left.
	 */
	public void unlockSticker(Sticker aSticker) {
		if (aSticker == null) {
			Log.w("", "Ignoring attempt to unlock null sticker");
			return;
		}
		++newStickersInGallery;
		stickers.add(aSticker);		
	}
	
	/**
	 * The result is every sticker Game reports, minus those this profile holds.
	 */
	public Set<Sticker> lockedStickers() {
		Set<Sticker> lockedStickers = Game.getSharedInstance().getAllStickers();
		lockedStickers.removeAll(stickers);
		return lockedStickers;
	}
	
	/**
	 * Returns null once every sticker is unlocked.
	 */
	private Sticker randomLockedSticker() {
		Set<Sticker> lockedStickers = lockedStickers();
		if (lockedStickers.size() == 0) {
			Log.w("", "No stickers left when getting random locked sticker");
			return null;
		}
		int index = Game.getSharedInstance().getRandom().nextInt(lockedStickers.size());
		// The set is turned into an array so the random index can pick an element; which sticker
		// sits at which index follows the set's iteration order.
		Sticker[] stickersArray = new Sticker[lockedStickers.size()];
		stickersArray = lockedStickers.toArray(stickersArray);
		return stickersArray[index];
	}
	
	//---- /stickers
	

	public AudioResource leastPlayedResourceOf(String[] resourceIdentifiers) {
		// The first identifier seeds the result, and later ones replace it only on a strictly
		// lower playCount, so ties keep the earliest. An empty array returns null, and every
		// identifier should be in the map, since a missing one reaching the comparison throws.
		AudioResource leastPlayedAudio = null;
		for (String audioIdentifier : resourceIdentifiers) {
			AudioResource audio = getAudioResourceForIdentifier(audioIdentifier);
			if (leastPlayedAudio == null || audio.playCount < leastPlayedAudio.playCount) {
				leastPlayedAudio = audio;
			}
		}
		return leastPlayedAudio;
	}
	
	public AudioResource getAudioResourceForIdentifier(String audioIdentifier) {
		return getAllAudioResources().get(audioIdentifier);
	}
	
	/**
	 * Runs once after loading: the saved list is turned into the map keyed by identifier, and the
	 * list is then dropped. A map with 100 or more entries is returned as is. Otherwise the map is
	 * rebuilt from the fixed table below with fresh AudioResource objects, which replaces the
	 * loaded entries and their play counts.
	 */
	public Map<String, AudioResource> getAllAudioResources() {
		if (this.audioResourcesList != null) {
			this.audioResources = new HashMap<String, AudioResource>(this.audioResourcesList.size());
			for (AudioResource resource: this.audioResourcesList) {
				this.audioResources.put((String) resource.identifier, resource);
			}
			this.audioResourcesList = null;
		}

		if (this.audioResources != null && this.audioResources.size() >= 100) {
			return this.audioResources;
		}

		// Fixed identifier table; each entry gets a new AudioResource.
		String[] audioIdentifiers = new String[]{
				"018a", "018bAlt", "018c", "019", "020_020b", "020a", "020b", "020c", "020d", 
				"021", "021Alt",
				"023", "023Alt", "023_comb",
				"024", "024Alt",
				"025AltComb", "025Comb",
				"028",
				"063Comb",
				"064Comb",
				"065Comb",
				"066Comb",
				"068Comb",
				"069Comb",
				"070Comb",
				"071Comb",
				"072",
				"073",
				"076",
				"077", 
				"080",
				"082", "082b", "082c", "082d",
				"083",
				"085Comb", 
				"087Comb",
				"088",
				"089",
				"090",
				"092Comb",
				"093Comb",
				"094Comb",
				"095Comb",
				"096",
				"097",
				"098",
				"099AltComb", "099Comb",
				"100AltComb", "100Comb",
				"101",
				"102Comb",//this needs verification
				"103Comb",
				"104",
				"105",
				"106",
				"107",
				"108",
				"109",
				"110",
				"111", "111b", "111c", "111d", "111e",
				"112",
				"113",
				"114", 
				"115", "115a", "115b", "115c",
				"116Comb", 
				"117",
				"118",
				"119",
				"120",
				"121",
				"122",
				"123", "123a", "123b", "123c",
				"124",
				"125",
				"126",
				"127",
				"128",
				"129",
				"130",
				"131",
				"132",
				"133",
				"134",
				"135",
				"136", "136Comb",//needs clarification   
				"137",
				"138",
				"139",
				"140Comb",
				"141",
				"142Comb",
				"143Comb",
				"145AltComb", "145Comb",
				"147Comb",
				"148Comb",
				"149",
				"150Comb",
				"151AltComb", "151Comb",
				"153",
				"154",
				"155Comb",
				"156",
				"157Comb",
				"158Comb",
				"159Comb",
		};

		this.audioResources = new HashMap<String, AudioResource>(audioIdentifiers.length);
		for (String audioIdent: audioIdentifiers) {
			this.audioResources.put(audioIdent, AudioResource.AudioResourceWithIdentifier(audioIdent));
		}
		return this.audioResources;
	}
	
	/**
	 * A fair coin flip from Game's shared Random.
	 */
	private boolean mayWeSuperChallenge() {
		return Game.getSharedInstance().getRandom().nextBoolean(); 
	}
	
	/**
	 * Starts at a random index in the pool that matches the slate mode and steps forward, wrapping
	 * to 0, until it finds a challenge not yet excluded. For example, pool [A, B, C] with start 1
	 * and exclude [B] gives C. The pool must be non-empty, since nextInt(0) throws, and must hold
	 * at least one challenge outside the exclude list, or the loop never ends.
	 */
	private Challenge randomAvailableChallengeExcluding(List<Challenge> alreadyChosenChallenges) {
		List<Challenge> availableChallenges = 
			isSuperChallenge ? superChallenges() : normalChallenges();
		
		int canChooseFromNum = availableChallenges.size();
		int randomIndex = Game.getSharedInstance().getRandom().nextInt(canChooseFromNum);
			
		Challenge chosenChallenge = null;
		while (chosenChallenge == null) {
			chosenChallenge = availableChallenges.get(randomIndex);
			if (alreadyChosenChallenges.contains(chosenChallenge)) {
				chosenChallenge = null;
				if (++randomIndex >= canChooseFromNum) {
					randomIndex = 0;
				}
			}
		}
		return chosenChallenge;
	}
	
	/**
	 * Chooses super or normal mode, sizes the slate, keeps its completions and rerolls every other
	 * slot from the pool.
	 */
	public void refreshCurrentChallenges() {
		int numberOfNormalChallenges = normalChallenges().size();
		boolean hasSuperChallenges = superChallenges().size() != 0; 
		boolean hasChallenges = numberOfNormalChallenges >= 1;
		int numberOfCurrentCompletions = numberOfCompletedChallenges();
		
		if (currentChallenges == null) { 
			currentChallenges = new ArrayList<Object>();
		}
		
		if (!hasSuperChallenges && !hasChallenges) {
			currentChallenges.clear();
			return;
		}
		
		boolean willSuperChallenge = false;
		boolean thereAreCompletedChallenges = hasCurrentCompletedChallenges();
		// Super mode is only considered while already in super mode or when the slate has no
		// completions; when both pools exist it is a coin flip.
		if (isSuperChallenge || !thereAreCompletedChallenges) {
			if (hasSuperChallenges) {
				//if we have both super challenges and normal challenges, there's a chance we will
				//be doing a superchallenge
				willSuperChallenge = (hasChallenges ? mayWeSuperChallenge() : true);				
			}
		}
		
		//but if all you have is super challenges, that's what you're going to get
		if (!hasChallenges && !thereAreCompletedChallenges) {
			// With no normal challenges and no completions, a super challenge is the only option.
			willSuperChallenge = true;
		}
		
		int requiredNumberOfChallenges = willSuperChallenge ? 1 : 4;
		
		//if you don't have enough choices to procure normal challenges 
		if (!willSuperChallenge) {
			// The slot count is capped by what can fill it, e.g. 2 normal challenges plus 1 kept
			// completion gives 3 slots.
			int requiredPlusCompletions = numberOfNormalChallenges + numberOfCurrentCompletions;
			if (requiredPlusCompletions < requiredNumberOfChallenges) {
				requiredNumberOfChallenges = requiredPlusCompletions;
			}
		}
		
		isSuperChallenge = willSuperChallenge;
		
		//shift completions towards the front
		if (requiredNumberOfChallenges < 4) {
			// Moves completions to the front so the truncation below keeps them, e.g. [Ch, Comp,
			// Ch, Comp] becomes [Comp, Comp, Ch, null]; any challenges that are overwritten are
			// refilled anyway.
			int nextFree = 0;
			for (int i = 0; i < currentChallenges.size(); ++i) {
				Object curr = currentChallenges.get(i);
				if (Completion.class.isInstance(curr)) {
					currentChallenges.set(i, null);
					currentChallenges.set(nextFree, curr);
					++nextFree;
				}
			}
		}
		
		// Drops slots from the end until the slate fits the required count.
		while (currentChallenges.size() > requiredNumberOfChallenges) {
			currentChallenges.remove(currentChallenges.size() - 1);
		}
		
		List<Challenge> exclude = new ArrayList<Challenge>();
		// Pads the slate with nulls and replaces every non-Completion slot, including old
		// challenges, with a fresh pick; the exclude list keeps picks distinct within one refresh.
		for (int i = 0; i < requiredNumberOfChallenges; ++i) {
			if (i >= currentChallenges.size()) {
				currentChallenges.add(null);
			}
			Object challengeOrCompletionOrNull = currentChallenges.get(i);
			if (!Completion.class.isInstance(challengeOrCompletionOrNull)) {
				Challenge newChallenge = this.randomAvailableChallengeExcluding(exclude);
				currentChallenges.set(i, newChallenge);
				exclude.add(newChallenge);
			}
		}
		
	}
	
	/**
	 * Clearing first means no completions survive, so every slot becomes a new random pick.
	 */
	public void resetCurrentChallenges() {
		if (currentChallenges == null) {
			currentChallenges = new ArrayList<Object>(4);
		}		
		currentChallenges.clear();
		refreshCurrentChallenges();
	}
	
	/**
	 * Duplicates are ignored. A refresh runs only when the slate has room (a normal slate under
	 * four slots, or an empty super slate), and that refresh rerolls all non-completed slots.
	 */
	public void addChallenge(Challenge challenge) {
		if (!challenges.contains(challenge)) {
			challenges.add(challenge);
			if (currentChallenges == null ||
				(!isSuperChallenge && currentChallenges.size() < 4) ||
				(isSuperChallenge && currentChallenges.size() == 0) 	) {
				this.refreshCurrentChallenges();
			}
		}
	}
	
	/**
	 * Rerolls only when the removed challenge was on the slate.
	 */
	public void removeChallenge(Challenge challenge) {
		challenges.remove(challenge);
		if (currentChallenges != null && currentChallenges.contains(challenge)) {
			this.refreshCurrentChallenges();
		}
	}

	public void toggleChallenge(Challenge challenge) {
		if (challenges.contains(challenge)) {
			removeChallenge(challenge);
		}
		else {
			addChallenge(challenge);
		}
	}
	
	//---- image paths (for current challenge and generally)
	private String peekAtNextImageName() {
		// Builds the name without advancing the counter.
		return "image" + nextImageNumber + ".png";
	}
	
	public String createNextImagePath() {
		// e.g. with counter 5 this returns the path to "image5.png" and leaves the counter at 6.
		String result = ExternalAssetsManager.pathForProfileAsset(this.identity, peekAtNextImageName());
		++nextImageNumber;
		return result;
	}
	
	public String createNextGalleryImagePath() {
		// The name must be read before createNextImagePath advances the counter, so that it
		// matches the returned path; createNext3dImagePath relies on the same order.
		currentGalleryImageName = peekAtNextImageName();
		currentGalleryImagePath = createNextImagePath();
		return currentGalleryImagePath;
	}
	
	public String createNext3dImagePath() {
		current3dImageName = peekAtNextImageName();
		current3dImagePath = createNextImagePath();
		return current3dImagePath;
	}
	
	//----
	
	public Completion completeChallenge(Challenge challenge, String path3dImage, String pathGalleryImage) { 
		Completion completion = new Completion();
		// Weak back-reference to the owning profile.
		completion.profileReference = new WeakReference<Profile>(this);
		completion.timestamp = new Date();
		completion.challenge = challenge;
		completion.imagePath = pathGalleryImage;
		completion.imagePathFor3D = path3dImage;
		
		completion.color = challenge.color;
		
		// Only normal challenges earn a sticker; a null from randomLockedSticker is ignored by
		// unlockSticker.
		if (!challenge.isSuperChallenge()) { 
			completion.setRewardedSticker(randomLockedSticker());
			unlockSticker(completion.getRewardedSticker());
		}
		
		Game.getSharedInstance().giveUniqueIdentity(completion);
		// at this point the challenge gets replaced by the completion in the challenges table
		// this change should be reflected in the current challenges
		int indexOfChallenge = currentChallenges.indexOf(challenge);
		if (indexOfChallenge != -1) {
			currentChallenges.set(indexOfChallenge, completion);
		}
		removeChallenge(challenge);
		completions.add(completion);
		// Saves only after the slate, the pool and the completions are all updated.
		Game.getSharedInstance().save();
		return completion;
	}
	
	public void unlockVideo(Video video) {
		if (videos == null) {
			videos = new ArrayList<Video>();
		}
		// No duplicate check; the newest video is also flagged for showing off.
		videos.add(video);
		wantsToShowOffNewVideo = video;
	}
	
	public boolean videoIsUnlocked(Video video) {
		return videos == null ? false : videos.contains(video);		
	}
	
	public void softDeleteCustomChallenge(Challenge challenge) { 
		removeChallenge(challenge);
	}
	
	@Override
	public Map<String, Object> asDict() { 
		// The slate is saved as its three parts only when it exists; safePut skips null values
		// such as a null videos list.
		Map<String, Object> result = super.asDict();
		safePut(result, "name", name);
		safePut(result, "challenges", toIdArray(challenges));
		if (currentChallenges != null) {
			safePut(result, "currentJustChallenges", toIdArray(getCurrentJustChallenges()));
			safePut(result, "currentJustCompletions", toIdArray(getCurrentJustCompletions()));
			safePut(result, "currentChallengesUnpackOrder", getCurrentChallengesUnpackOrder());
		}		
		safePut(result, "completions", toDictionaryArray(completions));
		safePut(result, "isSuperChallenge", new Boolean(isSuperChallenge()));
		safePut(result, "stickers", toIdArray(stickers));
		// getAllAudioResources may rebuild the map first, so fresh records can be written out
		// here.
		Collection<AudioResource> audiosTemp = getAllAudioResources().values();
		result.put("audioResourcesList", toDictionaryArray(audiosTemp));
		safePut(result, "customised", new Boolean(customised));
		safePut(result, "videos", toIdArray(videos));
		safePut(result, "nextImageNumber", new Integer(nextImageNumber));
		safePut(result, "newStickersInGallery", new Integer(newStickersInGallery));
		
		return result;
	}
	
	
}
