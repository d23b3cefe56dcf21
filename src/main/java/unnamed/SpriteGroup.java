package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteGroup 
{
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

    public static void drawNumber( Image img, int values, int BackColorR, int BackColorG, int DisplayX, int DisplayY, int newNumber )
	{
		//! DisplayX es posicion en X izquierda del numero
		//! BackColorR no se usa
		int values_ = values;
		int zeros= 0;
		while(  ( values_ /= 10 ) != 0 )
		{
			zeros++;
		}
		int anchor=0;
	    int anchorSeaL= img.getHeight() >> 1;
		if (values==0) {

            GameCore.drawClipped( img, DisplayX, DisplayY , 0 , anchor, img.getWidth() / 11, img.getHeight() );

		}
		else
		{
			DisplayX += ( ( zeros ) * img.getWidth() ) / 11;
	    	while( values > 0 )
			{
				GameCore.drawClipped( img, DisplayX, DisplayY , ( values % 10 ) * img.getWidth() / 11, anchor, img.getWidth() / 11, img.getHeight() );
				values /= 10;

				DisplayX -= img.getWidth() / 11;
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
            	dafGroups = new ResourceReader(groupFileName);		
            	dafGroups.closeStream();
            }			
            catch (Exception ex) 
            {
                new StringBuffer().append("error when new SimpleGroups's binData!").append(ex.getMessage()).toString();
            }
			
			// The frame cache always holds 50 frames
			frameCapacity = 50;
			cFact=new SpriteFrame[frameCapacity];
            dFactAty= null;
        }
    }
   

    public void moveFrame(int xPos, int yPos, int anchor, boolean dir, int mirrorAnchor, int trns)
    {
        if (dFactAty == null) return;
        dFactAty.move(xPos, yPos, anchor, false, mirrorAnchor, trns);
    }
    
    public int getFrameX()
    {        
        if (dFactAty != null) 
        {
            return dFactAty.frameX;
        }
        else 	return -1;
    }
    
    public int getFrameY()
    {        
        if (dFactAty != null) 
        {
            return dFactAty.frameY;
        }
        else 	return -1;
    }
    
    public int getFrameWidth()
    {        
        if (dFactAty != null) 
        {
            return dFactAty.frameWidth;
        }
        else 	return 0;
    }
    
    public int getFrameHeight()
    {        
        if (dFactAty != null) 
        {
            return dFactAty.frameHeight;
        }
        else 	return 0;
    }
    
    public SpriteFrame findFrame(int frameNum)
    {   
        if( dFactAty != null && dFactAty.frameId==frameNum ) 
        {
            return dFactAty;   
        }
        
        for(int i=0; i<frameCapacity; i++)
        {
            if (cFact[i]!=null) 
            {
                if (cFact[i].frameId==frameNum) 
                {
	                  dFactAty = cFact[i];
	                  return dFactAty;
                }
            }
        }
        
        for(int i=0; i<frameCapacity; i++)
        {
            if (cFact[i]==null) 
            {
                cFact[i]= new SpriteFrame(frameNum);
                cFact[i].load(dafGroups.data, dafGroups.getOffset(frameNum));
                
                return dFactAty= cFact[i];
            }
        }
		
        dFactAty=null;
        
        // Cache is full: replace the slots in turn
        dFactAty= new SpriteFrame(frameNum);
        dFactAty.load(dafGroups.data, dafGroups.getOffset(frameNum));
        cFact[nFpos].release();
        cFact[nFpos]=null;
        cFact[nFpos]=dFactAty;					
        nFpos++;
        nFpos %= frameCapacity;
        return dFactAty;
    }

    private int frameCapacity			;
    private int nFpos         = 0		;

    private ResourceReader dafGroups;     //file's binary data
    
    private SpriteFrame[] cFact;
    private SpriteFrame dFactAty;

}
