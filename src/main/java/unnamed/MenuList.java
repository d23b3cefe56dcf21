package unnamed;

// An animation: sprite frames (its steps) drawn one after another
public final class MenuList 
{

	// -------------------------------------------------------------------------------------------
	private boolean	done;
	private boolean	looping;
	private int[]	steps = new int[10];	// frame ids, in order
	private int		currentFrame;				// the frame drawn now
	private int		stepCount;
	private int		stepIndex;
	private int		pauseLength;
	private int		pauseCounter;			// timer for step pause
	private int		timer;
	private int		loopCount;
	private int		animId;
	private	SpriteGroup		sprite;	
	private static TextBox			table;
	
	private static SpriteGroup[]	sprites;
	private static int[]			ids = null;
	private static String[]			names = null;
	
	public MenuList()
	{
		done = false;
	}

	public MenuList( boolean loop )
	{
		done		= false;
		looping	= loop;
	}
	
	//
	//	Function  : 					Adds frames to the animation
	//	Parameters  : 					first - id of the first frame
	//									count - number of frames added
	//	Returns  : 						none
	//							
	//	Note / Remarks  : 				Frames first .. first+count-1 play in turn.
	//
	public final void addStep( int first, int count )
	{
		for(int i=0; i<count; i++)
		{
			int p = first+i;
			stepCount++;
			// Increase step array size if we go higher then the original value;
			if( stepCount > steps.length ) 
			{
				int[] t = steps;
				// Full arrays grow by 5 slots, keeping earlier steps.
				steps = new int[t.length+5];
				// Copy over the steps that we previously had in it
				for( int idx=0; idx<t.length; idx++ ) 
				{
					steps[idx] = t[idx];
				}
			}
			// Store the step
			steps[stepCount-1] = p;		
		}
	}

	//
	//	Function  : 					Increases the steps to the next Step
	//	Parameters  : 					-
	//	Returns  : 						false if the list was already done, true otherwise
	//
	public final boolean advance()
	{
		//	We are already done
		if( done ) return( false );


		// Hold the current step while any of these states is set
		if( DialogHelper.isVisible() || DialogHelper.isOpening() || DialogHelper.isClosing() || GameWorld.isDemo() )
		{
			return true;
		}
		else if( GameWorld.isPaused( 7 ) ) return true;

		// Increase the step or the loopCount
		if( pauseLength>0 )
		{
			// Increase step only when we reached the pause limit
			if( pauseCounter >= pauseLength )
			{
				loopCount++;
				stepIndex++; 
				pauseCounter = 0;
			}
			else 
			{
				pauseCounter++;
			}
		}
		else 
		{	
			stepIndex++; 
		}

		if( stepIndex>=stepCount ) 
		{
			stepIndex = 0;	
			loopCount=0; 
			// A non-looping list stops at the end, and drawAt then draws nothing.
			if( !looping ) done = true; 
		}
		
		// The timer also counts calls spent waiting on the pause, but not calls held by a dialog,
		// the demo or pause state 7.
		timer++; // increase the timer
		return true;
	}

	public final void draw( int x, int y )
	{
		drawAt( x, y, -1, 100, 0 );
	}

	public final void drawAt( int x, int y, int frame, int frameIndex, int transform )
	{
		if( done ) return;
		
		currentFrame = steps[stepIndex];
		
		
		// Load the sprite groups of the animations (record 12)
		if( ids == null )
		{
			if( table == null ) table =  DataTables.getRecord( 12 );
			if( sprites == null )
			{
				sprites = new SpriteGroup[table.lineCount];
				ids     = new int[sprites.length];
				names   = new String[sprites.length];
			}
			// Iterate over all lines an initialize everything :)
			for( int i=0; i<table.lineCount; i++ )
				{
				// Get the ids and initialize the SimpleGroups of the sprites
				ids[i]     = DataTables.parseIntField( table.getLine( i ),  0 ) ;
				names[i]   = DataTables.getStringField( table.getLine( i ), 1 ) ;
				
				// Initialize the SimpleGroups only if we need them
				if( sprites[i] == null )
				{
					sprites[i] = new SpriteGroup( DataTables.getStringField( table.getLine( i ), 1 ), 50 );
				}
			}	
		}
		// Let's see where our sprite is
		sprite=null;
		for( int i=0; i<ids.length; i++ )
		{
			if( ids[i] == animId ) 
			{
				if( sprites[i] == null ) 
				{
					sprites[i] = new SpriteGroup( names[i], 50 );
				}
				sprite = sprites[i];
				break;
			}
		}
		// See what frame we're drawing
		sprite.findFrame( currentFrame );
		int offX=0, offY=0;
		// Offset of the frame depends on the transform
		switch( transform )
		{
			case 0:
				offX = sprite.getPivotX() ;
				offY = sprite.getPivotY();
				break;
			case 1:
				offX = sprite.getPivotX() ;
				offY = sprite.getFrameHeight()-sprite.getPivotY();
				break;
			case 2:
				offX = sprite.getFrameWidth()-sprite.getPivotX() ;
				offY = sprite.getPivotY();
				break;
			case 3:
				offX = sprite.getFrameWidth()-sprite.getPivotX() ;
				offY = sprite.getFrameHeight()-sprite.getPivotY();
				break;
		
			case 4:
				offX = sprite.getPivotY() ;
				offY = sprite.getPivotX() ;
				break;
			case 5:
				offX = sprite.getFrameHeight()-sprite.getPivotY() ;
				offY = sprite.getPivotX() ;
				break;
			case 6:
				offX = sprite.getPivotY() ;
				offY = sprite.getFrameWidth()-sprite.getPivotX();
				break;
			case 7:
				offX = sprite.getFrameHeight()-sprite.getPivotY() ;
				offY = sprite.getFrameWidth()-sprite.getPivotX();
				break;
	
			default:
				offX = sprite.getPivotX() ;
				offY = sprite.getPivotY();
		}
		// Moves and draws the frame to the position on the screen
		sprite.drawFrame( x-offX,y-offY, transform, false, -1, 100 );
			
		// Each draw moves the animation on by one call of advance.
		advance();	
	}

	public final boolean isDone()
	{
		return done;
	}

	/**
	 * The timer is set to the calls advance would need to reach this step, e.g. step 3 with
	 * pauseLength 2 gives 9.
	 */
	public final void setStepIndex( int step )
	{
		stepIndex = step; 
		loopCount = step; 
		this.pauseCounter = 0;
		timer = loopCount * (this.pauseLength + 1);
	}


	// Getters and Setters
	public final int getStepIndex()
	{
		return stepIndex;
	}

	public final int getTimer()
	{
		return timer;
	}

	public final void setPauseLength( int len )
	{
		this.pauseLength = len;
	}

	public final int getStepCount()
	{
		return stepCount;
	}

	public final void setAnimId( int i )
	{
		animId = i;
	}
}
