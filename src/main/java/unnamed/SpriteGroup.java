/*
 * Keeps one group file's frame data and a cache of up to 50 decoded SpriteFrame objects, one of
 * which is current. findFrame must be called before drawFrame and the size and pivot getters,
 * which act on the current frame and give -1 sizes, 0 pivots or no drawing when there is none.
 * inRect and drawNumber are standalone static helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteGroup 
{
    /**
     * Bounds are inclusive and may be given in either order; example: (5, 5) is inside (10, 0) to
     * (0, 10).
     */
    public static boolean inRect( int nX, int nY, int nX1, int nY1, int nX2, int nY2 )
    {
        if( nX1 > nX2 )
        {
            if( nX > nX1 || nX < nX2 ) return false;
        }
        else if( nX < nX1 || nX > nX2 ) return false;
        
        if( nY1 > nY2 )
        {
            if( nY > nY1 || nY < nY2 ) return false;
        }
        else if( nY < nY1 || nY > nY2 ) return false;
        
        return true;
    }

    /**
     * Digits come from a strip of 11 equal cells, digit d at cell d * width / 11. Example: value
     * 305 with a strip 110 wide: two extra digits move x by 20, then 5, 0 and 3 are drawn at x +
     * 20, x + 10 and x. Zero draws cell 0 once; a negative value draws nothing.
     */
    public static void drawNumber( Image img, int value, int BackColorR, int BackColorG, int x, int y, int newNumber )
	{
		//! x es posicion en X izquierda del numero
		//! BackColorR no se usa
		int rest = value;
		int zeros= 0;
		while(  ( rest /= 10 ) != 0 )
		{
			zeros++;
		}
		int srcY=0;
		if (value==0) {

            GameCore.drawClipped( img, x, y , 0 , srcY, img.getWidth() / 11, img.getHeight() );

		}
		else
		{
			x += ( ( zeros ) * img.getWidth() ) / 11;
	    	while( value > 0 )
			{
				GameCore.drawClipped( img, x, y , ( value % 10 ) * img.getWidth() / 11, srcY, img.getWidth() / 11, img.getHeight() );
				value /= 10;

				x -= img.getWidth() / 11;
			}
		}
	}	

    
    
    
    
    public SpriteGroup()
    {
    }
    public SpriteGroup(String groupFileName, int maxFrameSize)
    {
        {
            try 
            {
            	// The whole file is read into memory; if that fails groupData stays null.
            	groupData = new ResourceReader(groupFileName);		
            	groupData.closeStream();
            }			
            catch (Exception ex) 
            {
                new StringBuffer().append("error when new SimpleGroups's binData!").append(ex.getMessage()).toString();
            }
			
			// The frame cache always holds 50 frames
			frameCapacity = 50;
			frames=new SpriteFrame[frameCapacity];
            current= null;
        }
    }
   

    public void drawFrame(int xPos, int yPos, int transform, boolean dir, int mirrorAnchor, int scale)
    {
        if (current == null) return;
        current.draw(xPos, yPos, transform, false, mirrorAnchor, scale);
    }
    
    public int getFrameWidth()
    {        
        if (current != null) 
        {
            return current.width;
        }
        else 	return -1;
    }
    
    public int getFrameHeight()
    {        
        if (current != null) 
        {
            return current.height;
        }
        else 	return -1;
    }
    
    public int getPivotX()
    {        
        if (current != null) 
        {
            return current.pivotX;
        }
        else 	return 0;
    }
    
    public int getPivotY()
    {        
        if (current != null) 
        {
            return current.pivotY;
        }
        else 	return 0;
    }
    
    public SpriteFrame findFrame(int frameNum)
    {   
        // Search order: the current frame, then a cached one with that id, then a free slot, then
        // replacing slot nextSlot.
        if( current != null && current.frameId==frameNum ) 
        {
            return current;   
        }
        
        for(int i=0; i<frameCapacity; i++)
        {
            if (frames[i]!=null) 
            {
                if (frames[i].frameId==frameNum) 
                {
	                  current = frames[i];
	                  return current;
                }
            }
        }
        
        for(int i=0; i<frameCapacity; i++)
        {
            if (frames[i]==null) 
            {
                frames[i]= new SpriteFrame(frameNum);
                // getOffset gives -1 for an id outside the table.
                frames[i].load(groupData.data, groupData.getOffset(frameNum));
                
                return current= frames[i];
            }
        }
		
        current=null;
        
        // Cache is full: replace the slots in turn
        current= new SpriteFrame(frameNum);
        current.load(groupData.data, groupData.getOffset(frameNum));
        // Slots are replaced round-robin: the old frame is released before being dropped, and
        // nextSlot wraps, e.g. from 49 back to 0.
        frames[nextSlot].release();
        frames[nextSlot]=null;
        frames[nextSlot]=current;					
        nextSlot++;
        nextSlot %= frameCapacity;
        return current;
    }

    private int frameCapacity			;
    private int nextSlot         = 0		;

    private ResourceReader groupData;     //file's binary data
    
    private SpriteFrame[] frames;
    private SpriteFrame current;

}
