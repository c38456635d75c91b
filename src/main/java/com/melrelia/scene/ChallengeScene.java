/*
 * Renders a board scene: a mat, a train, seven stickers, and either up to four challenge cubes or
 * one larger super cube. A completed challenge is shown as a colored picture frame in place of its
 * cube. setChallenges or setSuperChallenge swap the data and rebuild the cubes. load builds the
 * mat and train, and addChildrenToRender rebuilds the child array after every change.
 * animateTouchOnCube builds the Bezier paths that lift a cube, and animateCubeBackToMat replays
 * those same paths in reverse, so it needs a touch animation first. tick drives the touch, hot
 * block hop and frame growth animations from frame deltas.
 */
package com.melrelia.scene;

import android.content.Context;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Completion;
import com.melrelia.utility.ChallengePose;
import com.melrelia.utility.ExternalAssetsManager;
import com.melrelia.utility.SesamePivotCamera;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.math.cMath;
import com.evrator.jcube.path.Bezier3;
import com.evrator.jcube.path.Path3;
import com.evrator.jcube.path.tmodifiers.EaseInOutTModifier;
import com.evrator.jcube.path.tmodifiers.ReverseTModifier;
import com.evrator.jcube.path.tmodifiers.ZenoTModifier;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.lighting.iMaterial;
import com.evrator.jimmersion.scene3d.iBillboard;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cubes are addressed by a 1-based index. Values 1 to 4 map to cube1..cube4 and to list positions
 * 0..3, and SUPER_CUBE_INDEX maps to superCube and superChallenge.
 */
public class ChallengeScene extends SesameSceneNode3D implements ExplodererDelegate {
	/**
	 * Each entry is a Challenge or a Completion, and a Completion takes its Challenge's slot once
	 * finished. The list is null while a super challenge is shown.
	 */
	public List<Object> challenges;
	
	public iModelNode cube1;
	public iModelNode cube2;
	public iModelNode cube3;
	public iModelNode cube4;
	public iModelNode superCube;
	private iModelNode animatingCube;
	private int animatingCubeIndex;
	
	static final int SUPER_CUBE_INDEX = 5;
	
	private iSceneNode3D mat;
	private TrainScene train;
	private Exploderer exploderer;
	/**
	 * Touch and return animation clock: the ratio of animatingTimeAccumulator to animatingDuration
	 * is the path parameter from 0 to 1.
	 */
	private boolean animating;
	private float animatingTimeAccumulator;
	private float animatingDuration;
	private float animatingFrameTimeRemaining;
	private Path3 animatingAlongPath;
	private Path3 animatingCubeAngleScalePath;
	private Path3 animatingCameraPositionPath;
	private Path3 animatingCameraAnglesPath;
	private iModelNode animatingFrame;
	private Path3 animatingFramePath;
	/**
	 * Hop paths per block from animateHotBlocks; null when no hop is running.
	 */
	private HashMap<iModelNode, Path3> hotBlockPaths;
	private float hotBlocksTimeRemaining;
	private SesamePivotCamera animatingCamera;
	/**
	 * A Challenge, or a Completion after its explosion; when it is non-null, only the super cube
	 * slot is built.
	 */
	private Object superChallenge;
	/**
	 * Set by animateCubeBackToMat so tick drops the touch animation state when the return ends.
	 */
	private boolean clearAnimationsOnCompletion;
	private ChallengeSceneCubeAnimationDelegate animateCubeDelegate;
	private List<iTexture> stickerTextures;
	private iModel stickerModel;
	
	private HashMap<String, iTexture> textureCache;
	
	private final float ANDROID_X_OFFSET = -0.07f;
	
	static final float CUBE_SCALE = 0.25f;
	static final float SUPER_CUBE_SCALE = 0.4f;
	static final float FRAME_ANGLE = 0.18849556f;
	static final float SUPER_CUBE_ANGLE = -0.015707964f;
	
	static final float CUBE_WIDTH = 0.606f;
	static final float CUBE1_ANGLE = 0.06283186f;
	static final float CUBE2_ANGLE = 0.31415927f;
	static final float CUBE3_ANGLE = -0.5654867f;
	static final float CUBE4_ANGLE = 0.5969026f;
	/**
	 * Rest poses for cubes 1 to 4, read at cube index minus one, each spun about the vertical
	 * axis. The height 0.07575 is half of CUBE_WIDTH times CUBE_SCALE (0.606 × 0.25 / 2).
	 */
	private static final ChallengePose[] cubePoses = {
		new ChallengePose(new Vector3(-0.12f, 0.07575f, 0.f), new Quaternion(Vector3.j(), CUBE1_ANGLE)),
		new ChallengePose(new Vector3(0.12f, 0.07575f, -0.06f), new Quaternion(Vector3.j(), CUBE2_ANGLE)),
		new ChallengePose(new Vector3(-0.28f, 0.07575f, 0.14f), new Quaternion(Vector3.j(), CUBE3_ANGLE)),
		new ChallengePose(new Vector3(0.3f, 0.07575f, 0.18f), new Quaternion(Vector3.j(), CUBE4_ANGLE)),
	};
	/**
	 * The height 0.1212 is half of CUBE_WIDTH times SUPER_CUBE_SCALE (0.606 × 0.4 / 2).
	 */
	private static final ChallengePose superCubePose = new ChallengePose(new Vector3(0.004f, 0.1212f, 0.13f), new Quaternion(Vector3.j(), SUPER_CUBE_ANGLE));
	private static final Vector3 frameScale = new Vector3(0.1f, 0.12f, 0.12f);
	private static final Vector3 superFrameScale = new Vector3(0.16f, 0.18f, 0.18f);
	private iModel pictureModel;
	private iModel cubeModel;
	private iModel superCubeModel;
	private Vector3 cubeScale;
	private Vector3 superCubeScale;
	private SuperHalo superHalo;
	
	/**
	 * Loads only the cube mesh and the two scales. The super cube reuses the same mesh at a larger
	 * scale, and nodes are built later by load or the setters.
	 */
	public ChallengeScene(Context aContext) {
		textureCache = new HashMap<String, iTexture>();
		
		cubeModel = new iModel(aContext, "cube.obj");
		superCubeModel = cubeModel;
		
		cubeScale = new Vector3(CUBE_SCALE, CUBE_SCALE, CUBE_SCALE);
		superCubeScale = new Vector3(SUPER_CUBE_SCALE, SUPER_CUBE_SCALE, SUPER_CUBE_SCALE);
	}
	
	/**
	 * Empties the whole cache once it holds more than five entries, rather than evicting single
	 * ones.
	 */
	private void pruneCache() {
		final int ARBITRARY_NUMBER = 5;
		if (textureCache.size() > ARBITRARY_NUMBER) {
			clearTextureCache();
		}
	}
	
	/**
	 * Builds a new iTexture each call from the external path resolved for the asset name;
	 * textureCache is not read or written.
	 */
	private iTexture textureWithCaching(String texturePath) {
		return new iTexture(ExternalAssetsManager.pathFor3dAsset(texturePath));
	}
	
	private iTexture textureWithCachingFromFullPath(String fullExternalPath) {
		return new iTexture(fullExternalPath);
	}
	
	/**
	 * Loads from the app's bundled assets through the context; used for built-in challenges.
	 */
	private iTexture textureFromAssetPath(Context c, String assetPath) {
		return new iTexture(c, assetPath);
	}
	
	/**
	 * Uses the completion's stored 3D image path; the context argument is not used.
	 */
	private iTexture completionTextureWithCache(Context context, Completion completion) {
		return new iTexture(completion.getFullImagePathFor3D());
	}
	
	private void uncacheTexture(String texName) {
	}
	private void uncacheTexture(int texId) {
	}
	
	private void clearTextureCache() {
		textureCache.clear();
	}
	
	/**
	 * Valid only for 1 to 4 and SUPER_CUBE_INDEX; any other value indexes outside cubePoses and
	 * throws.
	 */
	private ChallengePose poseForCubeIndex(int index) {
		return (index == SUPER_CUBE_INDEX) ? superCubePose : cubePoses[index-1];
	}
	
	/**
	 * Gives null when there is no list or it is too short. For example, with three challenges,
	 * index 4 gives null and cube4 stays null.
	 */
	public Object challengeForCubeIndex(int index) {
		return (index == SUPER_CUBE_INDEX ? superChallenge : (challenges != null && challenges.size() >= index ? challenges.get(index-1) : null));
	}
	
	private iModelNode cubeForChallenge(Challenge challenge) {
		return cubeForCubeIndex(cubeIndexForChallenge(challenge));
	}
	
	/**
	 * Regular entries match by equals through indexOf. An object not in the list gives -1 + 1 = 0,
	 * which cubeForCubeIndex maps to null.
	 */
	private int cubeIndexForChallenge(Object challengeOrCompletion) {
		return (challengeOrCompletion == superChallenge ? SUPER_CUBE_INDEX : challenges.indexOf(challengeOrCompletion)+1);
	}
	
	/**
	 * Null, the super challenge, or a completion of it all map to the super slot. Otherwise the
	 * completion's own slot is used, falling back to its challenge's slot while the completion is
	 * not yet in the list.
	 */
	private int cubeIndexForCompletion(Completion completion) {
		if (completion == null || completion.equals(superChallenge) || completion.challenge.equals(superChallenge)) return SUPER_CUBE_INDEX;
		int index = challenges.indexOf(completion);
		return (index == -1) ? cubeIndexForChallenge(completion.challenge) : index+1;
	}

	/**
	 * Any other index, including 0 from a failed lookup, gives null.
	 */
	public iModelNode cubeForCubeIndex(int index) {
		return index == 1 ? cube1 : (index == 2 ? cube2 : (index == 3 ? cube3 : (index == 4 ? cube4 : (index == SUPER_CUBE_INDEX ? superCube : null))));
	}
	
	private int cubeIndexForCube(iModelNode cube) {
		return cube == cube1 ? 1 : (cube == cube2 ? 2 : (cube == cube3 ? 3 : (cube == cube4 ? 4 : (cube == superCube ? SUPER_CUBE_INDEX : -1))));
	}
	
	/**
	 * Returns null for an empty slot. A Completion becomes a frame posed by frameForChallenge,
	 * while a Challenge becomes a cube with a textured face and darker sides.
	 */
	private iModelNode makeCubeForIndex(Context context, int index) {
		iModelNode newCube = null;
		Object challengeOrCompletion = challengeForCubeIndex(index);
		if (challengeOrCompletion == null) return null;
		Challenge challenge = null;
		Completion completion = null;
		if (Completion.class.isInstance(challengeOrCompletion)) {
			completion = (Completion)challengeOrCompletion;
		}
		else {
			challenge = (Challenge)challengeOrCompletion;
		}
		if (completion != null) {
			// A completed challenge is shown as a picture frame instead of a cube
			newCube = frameForChallenge(completion, context);
			newCube.setUsesColorPicking(true);
		}
		if (challenge != null) {
			newCube = new iModelNode(index == SUPER_CUBE_INDEX ? superCubeModel : cubeModel);
			iMaterial edges = new iMaterial();
			edges.color = challenge.color;
			edges.specularColor = new Color4(1.f, 1.f, 1.f, 1.f);
			edges.usesSpecularOrEmissive = true;
			// The 'Material' group gets the challenge color with a white specular highlight.
			newCube.setMaterialForGroup(edges, "Material");
			newCube.position = poseForCubeIndex(index).position;
			newCube.orientation = poseForCubeIndex(index).orientation;
			newCube.scale = (index == SUPER_CUBE_INDEX ? superCubeScale : cubeScale);
			newCube.setUsesColorPicking(true);
			
			iTexture tex = null;
			
			// Custom textures live in external storage and load only if the file exists; otherwise
			// tex stays null and faceMat is built without a texture.
			if (challenge.isCustomChallenge) {
				if (new File(challenge.getFullTextureImagePath()).isFile()) {
					tex = textureWithCachingFromFullPath(challenge.getFullTextureImagePath());
				}
			}
			else {
				tex = textureFromAssetPath(context, challenge.getFullTextureImagePath());
			}
			
			iMaterial faceMat = new iMaterial(tex, challenge.faceColor);
			// The four sides listed below take the edge color scaled to 70%, or 90% on the super
			// cube. For example, red 1.0 becomes 0.7 on a regular cube.
			iMaterial awayFaceMat = new iMaterial(null, new Color4((index == SUPER_CUBE_INDEX ? 0.9f : 0.7f)*edges.color.red, (index == SUPER_CUBE_INDEX ? 0.9f : 0.7f)*edges.color.green, (index == SUPER_CUBE_INDEX ? 0.9f : 0.7f)*edges.color.blue, 1.f));
			faceMat.usesSpecularOrEmissive = true;
			
			String[] faces = { "xminus", "xplus", "yplus", "zplus" };
			for (String face : faces) {
				newCube.setMaterialForGroup(awayFaceMat, "Material."+face+"_up-64.png");
			}
			
			// Only cube 4 gets an emissive term of 0.03 per channel on its textured faces.
			if (index == 4) {
				faceMat.emissiveColor = new Color4(3.f/100.f, 3.f/100.f, 3.f/100.f, 1.f);
			}
			// The zminus and yminus faces share the textured material.
			newCube.setMaterialForGroup(faceMat, "Material."+"zminus_up-64.png");
			newCube.setMaterialForGroup(faceMat, "Material."+"yminus_up-64.png");

			// A new halo replaces any earlier one and is advanced in tick.
			if (index == SUPER_CUBE_INDEX) {
				superHalo = new SuperHalo(newCube, challenge.color, 6);
				superHalo.animating = true;
			}
		}
		return newCube;
	}
	
	/**
	 * Rebuilds the child array in draw order: mat, train, exploderer, stickers, then cubes.
	 * Stickers are rebuilt on every call, so their textures and rotations change each time the
	 * cubes change.
	 */
	private void addChildrenToRender() {
		ArrayList<iSceneNode3D> kids = new ArrayList<iSceneNode3D>();
		if (mat != null) kids.add(mat);
		if (train != null) kids.add(train);
		if (exploderer != null) kids.add(exploderer);
		
		loadStickersIntoArray(kids);
		
		if (cube1 != null) kids.add(cube1);
		if (cube2 != null) kids.add(cube2);
		if (cube3 != null) kids.add(cube3);
		if (cube4 != null) kids.add(cube4);
		if (superCube != null) kids.add(superCube);
		if (kids.size() == 0) {
			setChildren(null);
		}
		else {
			iSceneNode3D[] arrKids = new iSceneNode3D[kids.size()];
			arrKids = kids.toArray(arrKids);	
			setChildren(arrKids);
		}
	}
	
	private void safeSetColorPicking(iModelNode node, boolean picking) {
		if (node != null) node.setUsesColorPicking(picking);
	}
	
	/**
	 * Picking is switched off on the old nodes before they are replaced. With no super challenge,
	 * cubes 1 to 4 are built and superCube is cleared; otherwise only superCube is built.
	 */
	private void refreshCubes(Context context) {
		safeSetColorPicking(cube1, false);
		safeSetColorPicking(cube2, false);
		safeSetColorPicking(cube3, false);
		safeSetColorPicking(cube4, false);
		safeSetColorPicking(superCube, false);
		if (superChallenge == null) {
			cube1 = makeCubeForIndex(context, 1);
			cube2 = makeCubeForIndex(context, 2);
			cube3 = makeCubeForIndex(context, 3);
			cube4 = makeCubeForIndex(context, 4);
			superCube = null;
		}
		else {
			superCube = makeCubeForIndex(context, SUPER_CUBE_INDEX);
			cube1 = null;
			cube2 = null;
			cube3 = null;
			cube4 = null;
		}
	}
	
	/**
	 * Cubes are rebuilt on every call, while the mat and train are built once and kept.
	 */
	private void loadChildren(Context context) {
		refreshCubes(context);
		
		if (mat == null) {
			// A quarter turn about x lays the billboard flat, and a small turn about y follows.
			mat = new iBillboard(new iTexture(context, R.drawable.new_board_game), .9f, 0.6f);
			mat.orientation = new Quaternion(Vector3.i(), (float)Math.PI * .5f);
			mat.orientation = mat.orientation.productWith(new Quaternion(Vector3.j(), -0.012271847f));
			mat.position = new Vector3(0.f, 0.f, 0.f);
		}
		if (train == null) {
			train = new TrainScene();
			train.position = new Vector3(-1.2700001f, -0.03f, -0.26f);
			train.orientation = new Quaternion(Vector3.j(), 2.8274333f); 
			train.scale = new Vector3(0.057f, .057f, .057f);
		}
		addChildrenToRender();
	}
	
	/**
	 * The sticker mesh and its six textures load once and are reused, but the sticker nodes are
	 * new on each call.
	 */
	private void loadStickersIntoArray(List<iSceneNode3D> kids) {
		if (stickerModel == null) {
			stickerModel = new iModel(cGlobal.getApplicationContext(), "sticker.obj");
		}
		if (stickerTextures == null) {
			stickerTextures = new ArrayList<iTexture>();
			final int[] stickerIds = { R.drawable.sticker_02, R.drawable.sticker_03, R.drawable.sticker_04, R.drawable.sticker_05, R.drawable.sticker_06, R.drawable.sticker_07 };
			for (int id : stickerIds) {
				stickerTextures.add(new iTexture(cGlobal.getApplicationContext(), id));
			}
		}
		
		// Seven spots at y 0.001, just above the mat at y 0, so there are more stickers than
		// textures.
		final Vector3[] positions = { new Vector3(-1.2700001f, 0.001f, 0.05f), new Vector3(-1.1700001f, 0.001f, -0.7f), new Vector3(-0.96999997f, 0.001f, 0.25f), new Vector3(-0.77f, 0.001f, 0.3f), new Vector3(-0.47f, 0.001f, 0.4f), new Vector3(-1.37f, 0.001f, 0.12f), new Vector3(-1.4300001f, 0.001f, 0.f) };
		
		// Each sticker gets a random texture and a random rotation
		for (Vector3 pos : positions) {
			iModelNode sticker = new iModelNode(stickerModel);
			iMaterial stickerMat = new iMaterial(stickerTextures.get(cMath.randIntInRange(0, stickerTextures.size()-1)));
			sticker.setMaterialForGroup(stickerMat, "None_sticker-02.png");
			float stickerScale = 0.05f;
			sticker.scale = new Vector3(stickerScale, stickerScale, stickerScale);
			sticker.orientation = new Quaternion(Vector3.j(), cMath.randFloatInRange(0.f, cMath.TWO_PI));
			
			sticker.position = pos;
			kids.add(sticker);
		}		
	}
	
	/**
	 * With a list, the slot holding completion.challenge gets the completion in place, and the
	 * challenge parameter is not used. That list is the copy made by setChallenges, so the
	 * caller's list is not changed. With no list, the completion becomes superChallenge.
	 */
	private void replaceChallengeWithCompletion(Challenge challenge, Completion completion) {
		if (challenges != null) {
			List<Object> newChallenges = challenges;
			int challengeIndex = newChallenges.indexOf(completion.challenge);
			newChallenges.set(challengeIndex, completion);
			challenges = newChallenges;
		}
		else {
			superChallenge = completion;
		}
	}
	
	/**
	 * Clears the super challenge and copies the list, so later replacements stay inside this
	 * scene.
	 */
	public void setChallenges(List<Object> newChallenges, Context context) {
		superChallenge = null;
		if (newChallenges == null) { challenges = null; }
		else
			challenges = new ArrayList<Object>(newChallenges);
		refreshCubes(context);	
		addChildrenToRender();
	}
	
	/**
	 * Switches to super cube mode by dropping the regular list.
	 */
	public void setSuperChallenge(Challenge newSuperChallenge, Context context) {
		challenges = null;
		superChallenge = newSuperChallenge;
		refreshCubes(context);
		addChildrenToRender();
	}
	
	/**
	 * Super challenges use the super pose and a larger frame scale, while others take their slot's
	 * pose. The result is then rotated about x by FRAME_ANGLE.
	 */
	private iModelNode frameForChallenge(Completion completion, Context context) {
		if (pictureModel == null) pictureModel = new iModel(context, "picture-frame2.obj");
		iModelNode pictureFrame = new iModelNode(pictureModel);
		final int index = cubeIndexForCompletion(completion);
		if (completion.challenge.isSuperChallenge()) {
			pictureFrame.orientation = superCubePose.orientation;
			pictureFrame.position = superCubePose.position;
			pictureFrame.scale = superFrameScale;
		}
		else {
			final ChallengePose pose = poseForCubeIndex(index);
			pictureFrame.orientation = pose.orientation;
			pictureFrame.position = pose.position;
			pictureFrame.scale = frameScale;
		}
		pictureFrame.orientation = new Quaternion(Vector3.i(), FRAME_ANGLE).productWith(pictureFrame.orientation);
		iTexture pictureTex = completionTextureWithCache(context, completion);
		pictureFrame.setMaterialForGroup(new iMaterial(pictureTex), "Material.picture");
		
		
		
		// Each listed side group and the base 'Material' group are colored with completion.color.
		String[] sides = { "frameTop_plainframe1-top.png", "frameBottom", "frameLeft", "frameRight" };
		iMaterial sideMat = new iMaterial(null, completion.color);
		for (String side : sides) {
			pictureFrame.setMaterialForGroup(sideMat, "Material." + side);
		}
		pictureFrame.setMaterialForGroup(new iMaterial(null, completion.color), "Material");
		
		return pictureFrame;
	}
	
	/**
	 * Order matters here. The cube is looked up before replaceChallengeWithCompletion swaps the
	 * slot, so the debris starts at the old cube's pose. After refreshCubes, the same slot holds
	 * the new frame, which is then grown from zero scale.
	 */
	public void explodeChallengeCompletion(Context context, Completion completion, final Runnable didExplodeRunnable) {
		if (exploderer != null) {
			exploderer.delegate = null;
			exploderer = null;
		}
		Challenge challenge = completion.challenge;
		// Half of CUBE_WIDTH (0.303) per axis; the cube's scale is then copied onto the
		// exploderer.
		float cubeWidth = CUBE_WIDTH * 0.5f;
		exploderer = new Exploderer(new Vector3(cubeWidth, cubeWidth, cubeWidth), completion.color, completion.challenge.isSuperChallenge());
		exploderer.delegate = this;
		iModelNode cube = cubeForChallenge(challenge);
		exploderer.position = cube.position;
		exploderer.orientation = cube.orientation;
		exploderer.scale = cube.scale;
		exploderer.gravity = new Vector3(0.f, -0.2f, 0.f);
		replaceChallengeWithCompletion(completion.challenge, completion);
		refreshCubes(context);
		addChildrenToRender();
		
		final Exploderer expLocal = exploderer;
		
		// java.util.Timer runs tasks on its own thread. Animation stops after 5000 ms, and
		// didExplodeRunnable runs after 4000 ms for a super challenge or 3000 ms otherwise, on
		// that timer thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				expLocal.setAnimating(false);
			}
		}, 5000);

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				didExplodeRunnable.run();
			}
		}, completion.challenge.isSuperChallenge() ? 4000 : 3000);
		
		
		// Looked up after refreshCubes, so this is the new frame node already among the children.
		final iModelNode pictureFrame = cubeForCubeIndex(cubeIndexForCompletion(completion));
		
		// Grow the new picture frame from nothing to its full scale
		animatingFrame = pictureFrame;
		animatingFrameTimeRemaining = 1.f;
		// Scale goes from zero to the frame's own scale over one unit of tick delta, with t shaped
		// by ZenoTModifier.
		animatingFramePath = Bezier3.linearBezier(Vector3.zero(), pictureFrame.scale);
		animatingFramePath.appendTModifier(new ZenoTModifier());
		exploderer.setAnimating(true);
	}
	
	public void load(Context context) {
		loadChildren(context);
	}
	
	/**
	 * Clears the children, cube references and picking. The mat, train, stickers and loaded models
	 * are kept for the next load.
	 */
	public void unload() {
		setChildren(null);
		clearTextureCache();
		safeSetColorPicking(cube1, false);
		safeSetColorPicking(cube2, false);
		safeSetColorPicking(cube3, false);
		safeSetColorPicking(cube4, false);
		safeSetColorPicking(superCube, false);
		cube1 = null;
		cube2 = null;
		cube3 = null;
		cube4 = null;
		superCube = null;
		exploderer = null;
		animatingFrame = null;
	}
	
	/**
	 * Builds paths that tick follows over one unit of time. The cube arcs from its spot to a fixed
	 * target while tilt, spin and scale blend linearly, and the camera eases to a fixed pose.
	 */
	public void animateTouchOnCube(iModelNode cube, SesamePivotCamera camera) {		
		animatingCamera = camera;
		animatingCubeIndex = cubeIndexForCube(cube);
		
		final Vector3 targetPosition = new Vector3(0.f, 0.269401f, 0.554737f);
		final float targetAnglei = 2.219358f;
		final Vector3 targetScale = cubeScale;
		final Vector3 targetCameraAngles = new Vector3(0.f, -37.735233f, 180.00002f);
		final Vector3 targetCameraPosition = new Vector3(0.f, 0.47f, 5.79f);
		float cubePathXOffset = 0.1f;
		// Sets the sideways bulge of the arc: -0.1 for a cube whose x is not 0, flipped back to
		// +0.1 for cube 3. So cube 1 at x -0.12 gets -0.1, and cube 3 at -0.28 gets +0.1.
		if (cube.position.x != 0.f) cubePathXOffset *= -1.f;
		if (animatingCubeIndex == 3) cubePathXOffset *= -1.f;
		animatingAlongPath = Bezier3.cubicBezier(cube.position, cube.position.addedWith(new Vector3(cubePathXOffset, 0.2f, -0.1f)), targetPosition.addedWith(new Vector3(0.5f*cubePathXOffset, 0.1f, -0.4f)), targetPosition);
		
		final float[] angles = { CUBE1_ANGLE, CUBE2_ANGLE, CUBE3_ANGLE, CUBE4_ANGLE, SUPER_CUBE_ANGLE };
		// Needs an index from 1 to 5; a cube not in the scene gives -1, and angles[-2] throws.
		final float cubeAngle = angles[animatingCubeIndex-1];
		final float originalScale = cube.scale.x;
		// Packs three values into one path: tilt from 0 to targetAnglei, scale from the current
		// scale to cubeScale, and spin from the rest angle to 0.
		animatingCubeAngleScalePath = Bezier3.linearBezier(new Vector3(0.f, originalScale, cubeAngle), new Vector3(targetAnglei, targetScale.x, 0.f));

		animatingCameraAnglesPath = Bezier3.linearBezier(new Vector3(0.f, camera.theta, camera.azimuth), targetCameraAngles);
		animatingCameraAnglesPath.tModifier = new EaseInOutTModifier();
		animatingCameraPositionPath = Bezier3.linearBezier(camera.position, targetCameraPosition);
		animatingCameraPositionPath.tModifier = new EaseInOutTModifier();
		camera.beginAnimatingLookAngle(1.f, animatingCameraPositionPath, animatingCameraAnglesPath, null);
		
		// If an animation is already running, the new paths replace the old ones, but the running
		// cube, clock and duration are kept.
		if (!animating) {
			animatingCube = cube;
			animatingTimeAccumulator = 0.f;
			animatingDuration = 1.f;
			animating = true;
		}
	}

	/**
	 * Does nothing unless a touch animation built the paths. It appends a reverse modifier to each
	 * path, so the cube replays its curves back over 1.1 units while the camera returns over 0.9.
	 * tick then clears the state and notifies adelegate.
	 */
	public void animateCubeBackToMat(ChallengeSceneCubeAnimationDelegate adelegate) {
		if (animatingCubeAngleScalePath != null) {
			animatingCubeAngleScalePath.appendTModifier(new ReverseTModifier());
			animatingAlongPath.appendTModifier(new ReverseTModifier());
			animatingCameraPositionPath.appendTModifier(new ReverseTModifier());
			animatingCameraAnglesPath.appendTModifier(new ReverseTModifier());
			animatingCamera.beginAnimatingLookAngle(0.9f, animatingCameraPositionPath, animatingCameraAnglesPath, null);
			
			animateCubeDelegate = adelegate;
			clearAnimationsOnCompletion = true;
			animatingDuration = 1.1f;
			animatingTimeAccumulator = 0.f;
			animating = true;
		}
	}
	
	/**
	 * The blocks still to do hop up and back onto the mat over one unit of tick time; a block the
	 * touch animation is moving is left to it.
	 */
	public void animateHotBlocks() {
		// Only slots that still hold a Challenge and have a node get a path, so frames stay put.
		// Each path's control point is 0.2 above rest, and the block ends exactly at rest.
		HashMap<iModelNode, Path3> paths = new HashMap<iModelNode, Path3>();
		for (int index = 1; index <= SUPER_CUBE_INDEX; index++) {
			if (Challenge.class.isInstance(challengeForCubeIndex(index)) && cubeForCubeIndex(index) != null) {
				final Vector3 rest = poseForCubeIndex(index).position;
				paths.put(cubeForCubeIndex(index), Bezier3.quadraticBezier(rest, rest.addedWith(new Vector3(0.f, 0.2f, 0.f)), rest));
			}
		}
		// Calling again restarts every hop from the beginning.
		hotBlocksTimeRemaining = 1.f;
		hotBlockPaths = paths;
	}
	
	@Override
	public void doneExplodering(Exploderer theExploderer) {
		exploderer.delegate = null;
		ArrayList<iSceneNode3D> kids = new ArrayList<iSceneNode3D>(Arrays.asList(children));
		kids.remove(exploderer);
		children = kids.toArray(new iSceneNode3D[kids.size()]);
		exploderer = null;
	}
	
	@Override
	public void tick(float delta) {
		// Runs up to three independent animations each frame. delta is in the same units as the
		// 1-unit durations.
		super.tick(delta);
		if (superHalo != null) superHalo.tick(delta);
		if (animating) {
			animatingTimeAccumulator += delta;
			// Clamping lands the last frame exactly on the path end. For example, with duration 1,
			// an accumulator of 1.03 becomes fraction 1.0.
			if (animatingTimeAccumulator >= animatingDuration) {
				animating = false;
				animatingTimeAccumulator = animatingDuration;
			}
			float animatingFraction = animatingTimeAccumulator / animatingDuration;
			animatingCube.position = animatingAlongPath.vectorAtModifiedT(animatingFraction);
			// x holds the tilt angle, y the scale and z the spin angle
			final Vector3 angleScale = animatingCubeAngleScalePath.vectorAtModifiedT(animatingFraction);
			animatingCube.scale = new Vector3(angleScale.y, angleScale.y, angleScale.y);
			// Orientation is rebuilt from the two angles every frame, replacing the rest pose
			// quaternion.
			Quaternion rotation = new Quaternion(Vector3.i(), angleScale.x);
			rotation = rotation.productWith(new Quaternion(Vector3.j(), angleScale.z));
			animatingCube.orientation = rotation;
			// On the finishing frame, a return animation drops its state and notifies the delegate
			// once. A forward animation keeps its paths so that animateCubeBackToMat can reverse
			// them.
			if (!animating) {
				animatingTimeAccumulator = 0.f;
				if (clearAnimationsOnCompletion) {
					animatingCube = null;
					animatingCameraAnglesPath = null;
					animatingCameraPositionPath = null;
					animatingCamera = null;
					animatingAlongPath = null;
					animatingCubeAngleScalePath = null;
					animatingDuration = 0.f;
					clearAnimationsOnCompletion = false;
				}
				if (animateCubeDelegate != null) {
					animateCubeDelegate.didAnimateCubeBackToMat();
					animateCubeDelegate = null;
				}
			}
		}
		final HashMap<iModelNode, Path3> hotPaths = hotBlockPaths;
		if (hotPaths != null) {
			// Remaining time clamps at 0, so t = 1 - remaining runs from 0 to 1 and the last frame
			// sets the rest position.
			hotBlocksTimeRemaining = Math.max(hotBlocksTimeRemaining - delta, 0.f);
			for (iModelNode block : hotPaths.keySet()) {
				if (block != animatingCube) block.position = hotPaths.get(block).vectorAtModifiedT(1.f - hotBlocksTimeRemaining);
			}
			if (hotBlocksTimeRemaining <= 0.f) hotBlockPaths = null;
		}
		if (animatingFrame != null) {
			animatingFrameTimeRemaining -= delta;
			// Same clamp as above: after one unit the frame is at full scale, and the frame
			// animation state is cleared.
			if (animatingFrameTimeRemaining < 0.f) {
				animatingFrameTimeRemaining = 0.f;
			}
			animatingFrame.scale = animatingFramePath.vectorAtModifiedT(1.f - animatingFrameTimeRemaining);
			if (animatingFrameTimeRemaining <= 0.f) {
				animatingFrame = null;
				animatingFramePath = null;
			}
		}
	}
}
