package com.evrator.jimmersion.scene;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represents an OpenGL scene node that draws an object. Subclasses override the
 * tick, transform, draw and visit methods to provide their behaviour.
 *
 */
public class iSceneNode {
	/**
	 * All four touch callbacks start as null.
	 */
	public static interface TouchBlock { public void invoke(); };
	
	public TouchBlock onTapBlock = null;
	public TouchBlock onTouchDownBlock = null;
	public TouchBlock onTouchUpInsideBlock = null;
	public TouchBlock onTouchUpOutsideBlock = null;

	public String identifier;
	
    public void tick(float deltaInSeconds)
    {

    }
    
	public void transform(GL10 gl)
	{
		
	}
	
    public void draw(GL10 gl)
    {

    }

    public void drawForPicking(GL10 gl)
    {
    	
    }
    
    public void visit(GL10 gl)
    {

    }
    
    public void visitForPicking(GL10 gl)
    {

    }
    
    public void sceneWillBeDestroyed()
    {
    	
    }

    /**
     * Returns identifier, which the picking color manager uses as this node's key.
     */
    public String description()
    {
    	return this.identifier;
    }
}
