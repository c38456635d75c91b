/*
 * Runs an OpenGL ES scene in a view that is its own renderer, EGL config chooser and touch
 * listener. Touches are queued in colorListeners under a lock with a bottom-left origin.
 * onDrawFrame, on the GL thread, drains the queue: for each touch it renders a flat-color picking
 * pass, reads the color under the touch, and passes the touch to the scene and then to each node
 * that is a touch responder. update then draws the frame: preRender ticks everything, the buffers
 * are cleared, the scene and its nodes are drawn in list order, and postRender runs.
 */
package com.evrator.jimmersion.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.evrator.jcube.cColor;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.iTextureGarbageCollector;
import com.evrator.jimmersion.iUtility;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

/**
 * This is the base class for 3d OpenGL scenes that holds and manages the contents of the scene.
 * 
 *
 */
public class iScene extends GLSurfaceView implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser, iSceneTouchResponder, View.OnTouchListener
{
	/**
	 * Set in onSurfaceChanged; update uses them to reset the viewport on every frame.
	 */
	protected int backingWidth;
	protected int backingHeight;
	protected int frameBuffer;
	
	public float fps;
	/**
	 * Weight of the newest frame in the moving average of fps kept by preRender.
	 */
	private final float FPS_WEIGHT = 0.1f;
	public boolean cullBackfaces;
	public boolean multisamplingEnabled;
	public boolean supportsFbo;
	SoftReference<Context> context;
	List<iSceneNode> nodes;
	/**
	 * Touches waiting for the GL thread. The touch handlers append to this list and onDrawFrame
	 * drains it, and both sides synchronize on the list itself.
	 */
	List<PickingColorListener> colorListeners;
		
	enum TouchEvent { Began, Ended, Moved };
	private class PickingColorListener {
		public TouchEvent type;
		public iSceneTouch touch;
		
		public PickingColorListener(TouchEvent t, iSceneTouch touch) {
			type = t;
			this.touch = touch;
		}
	};
	
	private long lastTickMilliseconds;
	/**
	 * Makes the first getDeltaTime call return 0, since no earlier timestamp exists yet.
	 */
	private boolean firstTick;
	private int frameCounter;
	
	public Delegate delegate;
	public Color4 backgroundColor;
	
	public iScene(final Context context)
	{
		super(context);
		this.nodes = new ArrayList<iSceneNode>();
		this.colorListeners = new ArrayList<PickingColorListener>();
		this.firstTick = true;
		this.frameCounter = 0;
		this.delegate = null;
		this.backgroundColor = new Color4(0f, 0f, 0f, 1f);
		
		init(context);
	}
	public iScene(final Context context, final AttributeSet attr)
	{
		super(context, attr);
		this.nodes = new ArrayList<iSceneNode>();
		this.colorListeners = new ArrayList<PickingColorListener>();
		this.firstTick = true;
		this.frameCounter = 0;
		this.delegate = null;
		this.backgroundColor = new Color4(0f, 0f, 0f, 1f);
		
		init(context);
	}
	private void init(final Context context)
	{
		// Only the application context is held, and only softly; surfaceDestroyed drops it.
		this.context = new SoftReference<Context>(context.getApplicationContext());
		this.multisamplingEnabled = true;
		
		// multisamplingEnabled was set just above, so this branch always runs on construction; the
		// second setEGLConfigChooser call replaces the first, leaving chooseConfig to pick the
		// config.
		if(this.multisamplingEnabled)
		{
			this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			this.setEGLConfigChooser(this);
		}
		
		// GLSurfaceView needs the config chooser set before setRenderer is called, so this order
		// must stay.
		this.setRenderer(this);
		this.setOnTouchListener(this);
	}
	
	public List<iSceneNode> getNodes() {
		return this.nodes;
	}

	/**
	 * Asks EGL for at most one matching config and returns the first slot, falling back to a
	 * config without multisampling when no 4-sample one is offered.
	 */
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		// Request a multisampled config (4 samples) with a 16-bit depth buffer and RGBA8888 color.
		int[] configSpec = {
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 4,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_NONE
		};
                
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        egl.eglChooseConfig(display, configSpec, configs, 1, numConfig);
        // No match was found; indices 1 and 3 hold the values for EGL_SAMPLE_BUFFERS and
        // EGL_SAMPLES, so zeroing them repeats the request without multisampling.
        if (numConfig[0] == 0) {
            // No 4-sample config is offered, so ask again without multisampling.
            configSpec[1] = 0;
            configSpec[3] = 0;
            egl.eglChooseConfig(display, configSpec, configs, 1, numConfig);
        }
        return configs[0];
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig cfg)
	{
		iUtility.checkGLError(gl);
		
		// The delegate runs first, so a backgroundColor it sets is the one used by glClearColor
		// below.
		if (this.delegate != null)
			this.delegate.sceneCreated(gl);
		
		gl.glClearColor(this.backgroundColor.red, this.backgroundColor.green, this.backgroundColor.blue, this.backgroundColor.alpha);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	
		// Counter-clockwise winding marks front faces, which is what GL_CULL_FACE keeps when
		// cullBackfaces is on.
		gl.glFrontFace(GL10.GL_CCW);
	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		iUtility.checkGLError(gl);
		
		this.backingWidth = w;
		this.backingHeight = h;
		
		gl.glViewport(0, 0, this.backingWidth, this.backingHeight);
	}
	
	/**
	 * Nodes are told first, then the context is dropped and the texture collector is told that the
	 * GL textures are gone; the superclass call comes last.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		for (iSceneNode node : nodes)
		{
			node.sceneWillBeDestroyed();
		}
		this.context = null;
		
		iTextureGarbageCollector.getSharedInstance().texturesWereClearedElsewhere();
		
		super.surfaceDestroyed(holder);
	}
	
	public void onPause()
	{
		super.onPause();
	}
	
	public void onResume()
	{
		super.onResume();
	}
	
	public void onDrawFrame(GL10 gl)
	{
		iUtility.checkGLError(gl);
		
		// Texture cleanup is done here because GL calls must be made on the render thread.
		iTextureGarbageCollector.getSharedInstance().cleanUpTextures(gl);	
		
		// Resolve queued touches on the GL thread: read the picking color under each touch,
		// then dispatch the touch to the scene and to every node that responds to touches.
		synchronized (this.colorListeners) {
			for (PickingColorListener listener : this.colorListeners) {
				
				// The color is read before dispatch so handlers can map it to a node. The picking
				// pass overwrites the color buffer, but update clears and redraws it afterwards.
				listener.touch.pickingColor = this.getPickingColorAtCoordinates(gl, listener.touch.x, listener.touch.y);
				
				if (listener.type == TouchEvent.Began)
					this.touchBegan(listener.touch);
				else if (listener.type == TouchEvent.Ended)
					this.touchEnded(listener.touch);
				else if (listener.type == TouchEvent.Moved)
					this.touchMoved(listener.touch);
				
				for (iSceneNode node : this.nodes)
				{
					// The scene itself gets each touch first; among nodes, only those implementing
					// iSceneTouchResponder receive it.
					if (iSceneTouchResponder.class.isInstance(node))
					{
						iSceneTouchResponder touchNode = (iSceneTouchResponder)node;
						
						if (listener.type == TouchEvent.Began)
							touchNode.touchBegan(listener.touch);
						else if (listener.type == TouchEvent.Ended)
							touchNode.touchEnded(listener.touch);
						else if (listener.type == TouchEvent.Moved)
							touchNode.touchMoved(listener.touch);
						
					}
				}
			}
			
			// Clearing inside the same lock drops exactly the touches just handled.
			this.colorListeners.clear();
		}
		
		update(gl);
		
		iUtility.checkGLError(gl);
	}
	
	public void update(GL10 gl)
	{
		// Ticking comes before the projection and drawing, so changes made in tick show in this
		// frame.
		this.preRender(gl);
		
		// Set up the projection
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glViewport(0, 0, this.backingWidth, this.backingHeight);
		this.setProjection(gl);
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		if (this.cullBackfaces)
			gl.glEnable(GL10.GL_CULL_FACE);
		
		// Clear the screen and depth buffer
		gl.glClearColor(this.backgroundColor.red, this.backgroundColor.green, this.backgroundColor.blue, this.backgroundColor.alpha);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				
		// Render
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The scene's own visit is drawn before the texture, blend and array state below is set
		// for the nodes.
		this.visit(gl);

		// Enable textures
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);		
		// The source color is added unscaled while the destination is scaled by one minus source
		// alpha, which suits premultiplied-alpha colors.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// Enable vertex arrays
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		// Nodes draw in list order, so insertNode decides what draws first.
		for (iSceneNode node : this.nodes)
		{
			node.visit(gl);
		}
		
		// Disable arrays and textures
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		this.postRender(gl);
	}
	
	public void preRender(GL10 gl)
	{
		// Update the fps
		final float dt = this.getDeltaTime();
		// The first frame has dt 0 and is skipped. Otherwise, with fps 50 and dt 0.01 s: 0.9 × 50
		// + 0.1 × 100 = 55.
		if(dt > 0.0f)
			this.fps = (1.0f - FPS_WEIGHT) * this.fps + FPS_WEIGHT * (1.0f / dt);
		this.frameCounter++;
		// The counter reaches 101 before the log line and reset, so fps is logged once every 101
		// frames.
		if(this.frameCounter > 100)
		{
			Log.v("2B_GL", String.format("FPS %.2f", this.fps));
			this.frameCounter = 0;
		}
		
		// Order of ticks: the scene, then each node, then the delegate, all with the same dt.
		this.tick(dt);
		for(iSceneNode node : this.nodes)
		{
			node.tick(dt);
		}
		
		if (this.delegate != null)
			this.delegate.sceneTick(dt);
	}
	
	public void postRender(GL10 gl)
	{
		
	}
	
	
	/**
	 * Draws the same view for color picking: the clear color is transparent black, and lighting,
	 * blending, smooth shading and texturing are turned off before the nodes draw, so each node's
	 * color reaches the framebuffer as given.
	 */
	protected void renderForPicking(GL10 gl)
	{
		// Set up the projection
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		this.setProjection(gl);
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		if (this.cullBackfaces)
			gl.glEnable(GL10.GL_CULL_FACE);
		
		// Clear the screen and depth buffer
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				
		// Render
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		this.visitForPicking(gl);
		
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_BLEND);
				
		// Disable textures
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		// Enable vertex arrays
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		for (iSceneNode node : this.nodes)
		{
			node.visitForPicking(gl);
		}
		
		// Restore texture arrays, textures and blending
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);	
	}
	
	/**
	 * Reads the whole view (getWidth by getHeight, not the backing size) into an ARGB_8888 bitmap.
	 */
	public Bitmap getCurrentRender(GL10 gl) {
		
		int w = this.getWidth();
		int h = this.getHeight();
		
		int screenshot[] = new int[w * h];
		int screenshotOut[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(screenshot);
		ib.position(0);
		
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		
		for(int i = 0; i < h; i++) {   //reversal for transform right side up
            for(int j = 0; j < w; j++)
            {
                int pix = screenshot[i * w + j];
                // pb and pr swap the bytes in bits 16–23 and bits 0–7 and keep bits 8–15 and
                // 24–31, so 0xAABBGGRR becomes 0xAARRGGBB.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                pix = (pix & 0xff00ff00) | pr | pb;
                // GL rows start at the bottom, so with h = 480 the read row 0 becomes bitmap row
                // 479.
                screenshotOut[(h - i - 1) * w + j] = pix;
            }
		}
		
		return Bitmap.createBitmap(screenshotOut, w, h, Bitmap.Config.ARGB_8888);
	}
	
	public void addNode(iSceneNode node)
	{
		this.nodes.add(node);
	}
	
	/**
	 * position is an ArrayList index from 0 to the list size; anything else throws
	 * IndexOutOfBoundsException.
	 */
	public void insertNode(iSceneNode node, int position)
	{
		this.nodes.add(position, node);
	}
	
	/**
	 * Removes only the first node equal to the one given.
	 */
	public void removeNode(iSceneNode node)
	{
		this.nodes.remove(node);
	}
	
	public void visit(GL10 gl)
	{
		
	}
	
	protected void setProjection(GL10 gl)
	{
		// Subclasses must override this method.
		Assert.assertTrue("You should not be using an iScene directly - use a" +
				" derived class like iScene3D", true);
	}

	protected void visitForPicking(GL10 gl)
	{
		
	}
	
	protected void tick(float dt)
	{
		// Override this method in derived classes
	}
	
	public void touchBegan(iSceneTouch touch)
	{
		
	}
	
	public void touchEnded(iSceneTouch touch)
	{
		
	}
	
	public void touchMoved(iSceneTouch touch)
	{
		
	}
	
	public boolean onTouch(View w, MotionEvent m)
	{
		// Set to false to not consume 
		boolean consume = true;
		
		// getAction is compared as a whole, so other actions, such as secondary-pointer ones, are
		// logged and left unconsumed.
		if(m.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.touchesBegan(m);
		}
		else if(m.getAction() == MotionEvent.ACTION_UP)
		{
			this.touchesEnded(m);
		}
		else if(m.getAction() == MotionEvent.ACTION_MOVE)
		{
			this.touchesMoved(m);
		}
		else if(m.getAction() == MotionEvent.ACTION_CANCEL)
		{
			this.touchesCancelled(m);
		}
		else {
			Log.e("2B_DEBUG", "Unhandled touch event in iScene");
			consume = false;
		}
		
		return consume;
	}
	
	private void touchesBegan(MotionEvent m)
	{
		iSceneTouch touch = this.createSceneTouchFromEvent(m);
		
		synchronized (this.colorListeners) {
			this.colorListeners.add(new PickingColorListener(TouchEvent.Began, touch));
		}
	}
	private void touchesEnded(MotionEvent m)
	{
		iSceneTouch touch = this.createSceneTouchFromEvent(m);
		
		synchronized (this.colorListeners) {
			this.colorListeners.add(new PickingColorListener(TouchEvent.Ended, touch));
		}
	}
	/**
	 * A cancelled gesture is queued as an ended touch.
	 */
	private void touchesCancelled(MotionEvent m)
	{
		this.touchesEnded(m);
	}
	private void touchesMoved(MotionEvent m)
	{
		iSceneTouch touch = this.createSceneTouchFromEvent(m);
		
		synchronized (this.colorListeners) {
			this.colorListeners.add(new PickingColorListener(TouchEvent.Moved, touch));
		}
	}
	
	/**
	 * Only y is flipped: with a height of 800, a touch at y = 100 becomes 700.
	 */
	private iSceneTouch createSceneTouchFromEvent(MotionEvent m) {
		// Convert to GL coordinates, with the origin at the bottom left.
		return new iSceneTouch(m.getX(), this.getHeight() - m.getY());
	}
	
	/**
	 * Wall-clock milliseconds become seconds, so a 16 ms gap gives 0.016. A clock that moves
	 * backwards gives 0 instead of a negative value.
	 */
	private float getDeltaTime()
	{
		final long nowMilliseconds = System.currentTimeMillis();
		float deltaInSeconds;
		
		if(this.firstTick)
		{
			deltaInSeconds = 0.0f;
			this.firstTick = false;
		}
		else
		{
			deltaInSeconds = (nowMilliseconds - this.lastTickMilliseconds) / 1000.0f;
			if(deltaInSeconds < 0.0f)
				deltaInSeconds = 0.0f;
		}
		this.lastTickMilliseconds = nowMilliseconds;
		
		return deltaInSeconds;
	}
	
	/**
	 * A full picking pass is rendered for every queued touch, and then a single pixel is read at
	 * the truncated coordinates, so 10.7 reads column 10.
	 */
	private cColor getPickingColorAtCoordinates(GL10 gl, float x, float y)
	{
		this.renderForPicking(gl);
		
		// Read back a single RGBA pixel.
		byte[] pixelData = new byte[4];
		
		ByteBuffer pixelBuffer = ByteBuffer.wrap(pixelData);
		pixelBuffer.position(0);
		
		iUtility.checkGLError(gl);
		gl.glReadPixels((int)x, (int)y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
		
		// Recover gracefully if the user touched outside our surface.
		try {
			iUtility.checkGLError(gl);
		} catch (RuntimeException e) {
			// Only GL_INVALID_VALUE is treated as a touch outside the surface, and it is answered with
			// black, the color of the cleared background. Any other GL error is rethrown.
			if (iUtility.lastGlError == GL10.GL_INVALID_VALUE) {
				Log.e("2B_GL", "Caught GL error in iScene getPickingColorAtCoordinates - user touched outside the surface view");
				return cColor.blackColor();
			} else {
				// Still a legit error - let it fall through to calling code
				throw e;
			}
		}
		
		// Masking turns signed bytes into 0–255, so byte -2 gives 254. Alpha is fixed at 255 to
		// match the colors iPickingColorManager hands out, so the asRgbaInt lookups agree.
		return new cColor((pixelData[0] & 0xff), (pixelData[1] & 0xff), (pixelData[2] & 0xff), 255);
	}
	
	/**
	 * sceneCreated is called from onSurfaceCreated before the clear and depth state is set;
	 * sceneTick is called each frame from preRender after the nodes have ticked.
	 */
	public static interface Delegate
	{
		void sceneCreated(GL10 gl);
		void sceneTick(float dt);
	};
}
