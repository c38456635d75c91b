package com.melrelia.scene;

import android.content.Context;
import android.util.AttributeSet;

import com.melrelia.utility.SesamePivotCamera;
import com.melrelia.utility.SesamePivotCameraAnimationDelegate;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.path.Bezier3;
import com.evrator.jcube.path.SplinePath;
import com.evrator.jcube.path.tmodifiers.EaseInOutTModifier;
import com.evrator.jcube.path.tmodifiers.ReverseTModifier;
import com.evrator.jimmersion.lighting.iDirectionalLight;
import com.evrator.jimmersion.scene3d.iScene3D;

/**
 * The 3D world with its room, pivot camera and lighting.
 */
public class WorldScene extends iScene3D implements SesamePivotCameraAnimationDelegate {
    public RoomScene room; // the room that everything resides in
    private SesamePivotCamera pivotCam; // the pivot camera used to navigate the world
    private WorldNavigationDelegate.WorldNavigationType currentNavigationType; // this helps us remember what type of camera navigation we started
    private WorldNavigationDelegate worldNavigationDelegate; // a delegate for notifying when the world is finished navigating from one major scene location to another

    /**
     * Instantiate a WorldScene in a context. This is just a 3D world.
     * @param context The context within which to instance
     */
    public WorldScene(Context context) {
        super(context);
        // Both constructors share this setup so the world is the same whether built in code or
        // inflated from XML.
        this.initWorld(context);
    }

    /**
     * Instantiate a WorldScene in a context. This is just a 3D world. This constructor is for loading
     * the WorldScene from a layout XML file.
     * @param context The context within which to instance
     * @param attrs The attribute set
     */
    public WorldScene(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initWorld(context);
    }

    /**
     * Initializes the world.
     * @param context The context in which to initialize the world
     */
    private void initWorld(Context context) {
        this.room = new RoomScene(context);
        this.room.position = Vector3.zero();
        this.pivotCam = new SesamePivotCamera();
        this.addNode(this.room);


        // here we'll define the camera and the lighting
        this.pivotCam.position = new Vector3(0, 0.5f, 0);
        this.pivotCam.azimuth = 90.0f;
        this.pivotCam.fieldOfView = 45.0f;
        // The scene renders through the pivot camera, so the path animations started on pivotCam
        // drive what is shown.
        this.camera = this.pivotCam;
        // Far to near is 200 / 0.05 = 4000. Lowering the near distance further widens this ratio
        // and spreads depth precision thinner.
        this.farClippingDistance = 200;
        this.nearClippingDistance = 0.05f;

        this.lightingEnabled = true;

        // The only light in the scene.
        iDirectionalLight challengeLight1 = new iDirectionalLight(new Vector3(-1, 1, -1));
        this.addLight(challengeLight1);

        // Faces turned away from the camera are not drawn, so model faces must be wound to face
        // outward to show.
        this.cullBackfaces = true;
    }


    public RoomScene getRoomScene() {
        return this.room;
    }

    public SesamePivotCamera getPivotCam() {
        return this.pivotCam;
    }

    /**
     * To be called just before the WorldScene appears.
     * This allows the RoomScene to reload its floor if it was unloaded.
     * @param context The current context of the WorldScene
     */
    public void willAppear(Context context) {
        // Reloads only when the floor is missing, so repeated calls never load it twice.
        if (this.room != null && this.room.getFloor() == null) {
            this.room.reloadFloor(context);
        }
    }

    /**
     * To be called when the WorldScene disappears.
     * This allows the RoomScene to unload its floor.
     */
    public void didDisappear() {
        // Unloads only when a floor is present, mirroring willAppear.
        if (this.room != null && this.room.getFloor() != null) {
            this.room.unloadFloor();
        }
    }

    /**
     * Place the camera in the profile scene at coordinate (0, 1.1, 0)
     */
    public void cameraToProfile() {
        // Stops just short of -90 so the view is never exactly vertical.
        this.pivotCam.theta = -89.99f;   // look down
        this.pivotCam.azimuth = 0.0f;
        // Must equal the first point of profileToChallengePositionPath. It is also where the
        // reversed path ends.
        this.pivotCam.position = new Vector3(0, 1.1f, 0);
    }

    /**
     * Create the "position" path that the camera should take to navigate from the Profile scene
     * to the Challenge scene.
     * @return The position path
     */
    private SplinePath profileToChallengePositionPath() {
        // Each segment starts where the previous one ends. The final point (0, 0.45, 5.8) must
        // equal the first point of challengeToGalleryPositionPath.
        SplinePath positionPath = new SplinePath();

        // path 1: rise up a little while curving around
        positionPath.addPath(Bezier3.cubicBezier(
                new Vector3(0, 1.1f, 0),
                new Vector3(0, 1.5f, 0.3f),
                new Vector3(0, 1.5f, -0.5f),
                new Vector3(0, 1.5f, 1)));
        // path 2: go forward and up
        positionPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 1.5f, 1),
                new Vector3(0, 2, 4)));
        // path 3: come down towards the challenge position
        positionPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 2, 4),
                new Vector3(0, 0.45f, 5.8f)));

        // The curviness scale runs after smoothing. The challenge-to-gallery paths smooth without
        // scaling.
        positionPath.smooth();

        positionPath.scaleCurviness(0.3f);

        return positionPath;
    }

    /**
     * Create the "look-at" path that the camera takes in tandem with the "position" path for the
     * profile-to-challenge navigation.
     * @return The look-at path
     */
    private SplinePath profileToChallengeLookAtPath() {
        SplinePath lookPath = new SplinePath();

        // path 1: hold on the origin, then sweep around towards the challenge area
        lookPath.addPath(Bezier3.linearBezier(
                Vector3.zero(),
                Vector3.zero()));
        lookPath.addPath(Bezier3.cubicBezier(
                Vector3.zero(),
                new Vector3(-2.1f, 0, 2),
                new Vector3(-1.8f, 0, 6),
                new Vector3(-0.1f, 0, 6)));
        // path 2: look forward at the challenge area
        lookPath.addPath(Bezier3.linearBezier(
                new Vector3(-0.1f, 0, 6),
                new Vector3(0, 0, 6.5f)));

        lookPath.smooth();

        lookPath.scaleCurviness(0.3f);

        return lookPath;
    }

    /**
     * Create the "position" path that the camera should take to navigate from the Challenge scene to
     * the Gallery scene.
     * @return The position path
     */
    private SplinePath challengeToGalleryPositionPath() {
        SplinePath positionPath = new SplinePath();

        // path 1: move back up and away from the challenge position
        positionPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 0.45f, 5.8f),
                new Vector3(0, 2, 4)));
        positionPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 2, 4),
                new Vector3(0, 1.5f, 1)));
        // path 2: turn towards gallery pathway
        positionPath.addPath(Bezier3.cubicBezier(
                new Vector3(0, 1.5f, 1),
                new Vector3(0, 1.5f, 0),
                new Vector3(0, 1.5f, 0),
                new Vector3(0, 0.5f, 0)));
        // A zero-length segment holds the camera at (0, 0.5, 0) while the look path finishes
        // turning. This point must equal the start of galleryZoomedOutToZoomedInPath.
        positionPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 0.5f, 0),
                new Vector3(0, 0.5f, 0)));

        positionPath.smooth();

        return positionPath;
    }

    /**
     * Create the "look-at" path that the camera takes in tandem with the "position" path for the
     * challenge-to-gallery navigation.
     * @return The look-at path
     */
    private SplinePath challengeToGalleryLookAtPath() {
        SplinePath lookPath = new SplinePath();

        // path 1: sweep the view from the challenge area back to the origin
        lookPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 0, 6.5f),
                new Vector3(-0.1f, 0, 6.0f)));
        lookPath.addPath(Bezier3.cubicBezier(
                new Vector3(-0.1f, 0, 6.0f),
                new Vector3(-1.8f, 0, 6.0f),
                new Vector3(-2.1f, 0, 2),
                new Vector3(0, 0, 0)));
        // path 2: turn to look towards the gallery
        lookPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 0, 0),
                new Vector3(0, 0, -0.6f)));
        // path 3: raise the view onto the gallery
        lookPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 0, -0.6f),
                new Vector3(0, 0.5f, -2)));

        // Ends at (0, 0.5, -2), the same fixed target the zoom look-at path uses.
        lookPath.smooth();

        return lookPath;
    }

    /**
     * Create the "position" path that the camera takes to get from a full view of the gallery, to
     * peering into one specific aspect of the gallery
     * @return the "position" path for the camera.
     */
    private SplinePath galleryZoomedOutToZoomedInPath() {
        // One straight segment of 0.7 units along -z. The zoom-out reuses it reversed.
        SplinePath positionPath = new SplinePath();

        // move straight forward towards the gallery.
        positionPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 0.5f, 0),
                new Vector3(0, 0.5f, -0.7f)));

        return positionPath;
    }

    private SplinePath galleryZoomedOutToZoomedInLookAtPath() {
        // Both end points are equal, so the view target never moves during a zoom.
        SplinePath lookPath = new SplinePath();

        // keep looking at a single fixed point on the gallery.
        lookPath.addPath(Bezier3.linearBezier(
                new Vector3(0, 0.5f, -2),
                new Vector3(0, 0.5f, -2)));

        return lookPath;
    }

    /**
     * Animate the camera to navigate the 3D world from the Profile scene to the Challenge scene.
     * @param wnDelegate If not null, the delegate will be notified when the animation completes.
     */
    public void cameraFromProfileToChallenge(WorldNavigationDelegate wnDelegate) {
        // Type and delegate are stored before the animation starts, because the completion
        // callback reports them. Starting another navigation first overwrites both, and the
        // earlier delegate is never called.
        this.currentNavigationType = WorldNavigationDelegate.WorldNavigationType.PROFILE_TO_CHALLENGE;
        this.worldNavigationDelegate = wnDelegate;
        this.pivotCam.beginAnimatingLookPath(4.0f, this.profileToChallengePositionPath(), this.profileToChallengeLookAtPath(), this);
    }

    /**
     * Animate the camera to navigate the 3D world from the Challenge scene to the gallery.
     * @param wnDelegate If not null, the delegate will be notified when the animation completes.
     */
    public void cameraFromChallengeToGallery(WorldNavigationDelegate wnDelegate) {
        this.currentNavigationType = WorldNavigationDelegate.WorldNavigationType.CHALLENGE_TO_GALLERY;
        this.worldNavigationDelegate = wnDelegate;
        this.pivotCam.beginAnimatingLookPath(5.0f, this.challengeToGalleryPositionPath(), this.challengeToGalleryLookAtPath(), this);
    }

    /**
     * Animate the camera to navigate the 3D world from the Challenge scene to the Profile scene.
     * @param wnDelegate If not null, the delegate will be notified when the animation completes.
     */
    public void cameraFromChallengeToProfile(WorldNavigationDelegate wnDelegate) {
        // note that we can re-use the positionPath and lookPath for profileToChallenge, too.
        SplinePath positionPath = this.profileToChallengePositionPath();
        // Plays the same path from end to start, so the camera finishes at (0, 1.1, 0), the
        // profile pose.
        positionPath.tModifier = new ReverseTModifier();
        SplinePath lookPath = this.profileToChallengeLookAtPath();
        lookPath.tModifier = new ReverseTModifier();

        this.currentNavigationType = WorldNavigationDelegate.WorldNavigationType.CHALLENGE_TO_PROFILE;
        this.worldNavigationDelegate = wnDelegate;
        this.pivotCam.beginAnimatingLookPath(5.0f, positionPath, lookPath, this);
    }

    /**
     * Animate the camera to navigate the 3D world from the Gallery scene to the Challenge scene.
     * @param wnDelegate If not null, the delegate will be notified when the animation completes.
     */
    public void cameraFromGalleryToChallenge(WorldNavigationDelegate wnDelegate) {
        this.currentNavigationType = WorldNavigationDelegate.WorldNavigationType.GALLERY_TO_CHALLENGE;
        this.worldNavigationDelegate = wnDelegate;

        // these will be the reverse of challengeToGallery
        SplinePath positionPath = this.challengeToGalleryPositionPath();
        positionPath.tModifier = new ReverseTModifier();
        SplinePath lookPath = this.challengeToGalleryLookAtPath();
        lookPath.tModifier = new ReverseTModifier();

        this.pivotCam.beginAnimatingLookPath(5.0f, positionPath, lookPath, this);
    }

    /**
     * Animate the camera to navigate the 3D world from a distanced view of the gallery to an up-close
     * view of one specific aspect of the gallery.
     * @param wnDelegate The navigation delegate to remember; the camera animation itself reports to no delegate.
     */
    public void cameraFromGalleryZoomedOutToZoomedIn(WorldNavigationDelegate wnDelegate) {
        this.currentNavigationType = WorldNavigationDelegate.WorldNavigationType.GALLERY_ZOOMED_OUT_TO_ZOOMED_IN;
        this.worldNavigationDelegate = wnDelegate;

        SplinePath positionPath = this.galleryZoomedOutToZoomedInPath();
        // Added with pushTModifier rather than assigned to tModifier, unlike the reversed
        // navigations above.
        positionPath.pushTModifier(new EaseInOutTModifier());
        SplinePath lookPath = this.galleryZoomedOutToZoomedInLookAtPath();

        this.pivotCam.beginAnimatingLookPath(0.30f, positionPath, lookPath, null);
    }

    public void cameraFromGalleryZoomedInToZoomedOut(WorldNavigationDelegate wnDelegate) {
        this.currentNavigationType = WorldNavigationDelegate.WorldNavigationType.GALLERY_ZOOMED_IN_TO_ZOOMED_OUT;
        this.worldNavigationDelegate = wnDelegate;

        // The zoom-in path reversed, going from (0, 0.5, -0.7) back to (0, 0.5, 0). The look path
        // is constant, so it needs no reversal.
        SplinePath positionPath = this.galleryZoomedOutToZoomedInPath();
        positionPath.pushTModifier(new ReverseTModifier());
        positionPath.pushTModifier(new EaseInOutTModifier());
        SplinePath lookPath = this.galleryZoomedOutToZoomedInLookAtPath();

        this.pivotCam.beginAnimatingLookPath(0.35f, positionPath, lookPath, null);
    }

    /**
     * Called when the camera animation is complete.
     * @param spc The pivot camera calling
     */
    @Override
    public void finishedAnimatingSesamePivotCamera(SesamePivotCamera spc) {
        WorldNavigationDelegate delegate = this.worldNavigationDelegate;
        // Cleared before the call so each stored delegate is notified at most once, and a
        // navigation the delegate starts keeps its own delegate.
        this.worldNavigationDelegate = null;
        // Navigations may be started with a null delegate.
        if (delegate != null) {
            delegate.didNavigateWorldNavigationDelegate(this.currentNavigationType);
        }
    }
}
