import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class that represents a frame-based animation.
 */
public class FrameAnimation
{
  /**
   * The width in pixels that contact tests use.
   */
  final int width;
  
  /**
   *  The animation mode.
   */
  int mode = 0; 

  /**
   * Frame sequences, one per group.
   */
  int[][] frames = null;

  /**
   * Whether or not the animation is enabled.
   * If disabled, the animation will not update its state.
   */
  boolean enabled = true;
  
  /**
   * The life points, never negative.
   */
  int life = 0;
  
  /**
   * The x-position.
   */
  int posX = 0;
  
  /**
   * The y-position.
   */
  int posY = 0;
  
  /**
   * The current group of frames.
   */
  int group = 0;

  /**
   * The current direction.
   */
  int direction = 0;

  /**
   * The last even direction.
   */
  int lastEven = 0;

  /**
   * The current frame in this sequence of frames.
   */
  int frame = 0;

  /**
   * Constructs a new FrameAnimation to loop through the given 
   * frame sequences. 
   * 
   * @param width the width in pixels that contact tests use.
   * @param mode the initial mode.
   * @param frames the frame sequences used by this animation.
   */
  public FrameAnimation (int width, int mode, int[][] frames) 
  {
    this.width = width;
    // setFrames throws on a null or empty array, so a bad argument fails construction.
    setMode(mode);
    setFrames( frames );
  }

  /**
   * Returns the mode of this animation.
   */
  public int getMode ()
  {
    return mode;
  }

  /**
   * Sets the mode for this animation.
   */
  public void setMode (int mode)
  {
    this.mode = mode;
  }
  
  /**
   * Sets the frames comprising this animation.
   * 
   * @param frames an array of frame sequences.
   */
  public void setFrames ( int[][] frames ) {
    if ( frames == null ) {
      throw new NullPointerException();
    }
    // At least one group is required because group 0 is the starting group. Each group that
    // becomes current must also be non-empty.
    if ( frames.length < 1 ) {
      throw new IllegalArgumentException();
    }
    this.frames = frames;
  }
  
  /**
   * Gets the number of frames in the given group.
   *
   * @return the number of frames in the given group.
   */
  public int getFrameCount ( int group ) {
      return frames[group].length;
  }
  
  /**
   * Sets the position, direction and group of this animation.
   */
  public void setPosition ( int[] position, int dir, int group )
  {
    // position needs at least two entries. Group is set last, and a group change resets the frame
    // to 0.
    setPosX( position[0] );
    setPosY( position[1] );
    setDirection( dir );
    setGroup( group );
  }  


  /**
   * Gets whether or not this animation is enabled.
   *
   * @return true if this animation is enabled; false otherwise.
   */
  public boolean isEnabled ()
  {
    return enabled;
  }


  /**
   * Sets whether or not this animation is enabled. If disabled, the animation
   * will not update its state.
   */
  public void setEnabled ( boolean enabled )
  {
    this.enabled = enabled;
  }


  /**
   * Gets the life points.
   *
   * @return the life points.
   */
  public int getLife ()
  {
      return life;
  }

  
  /**
   * Sets the life points; negative values become 0.
   *
   * @param life the new life points.
   */
  public void setLife ( int life )
  {
    if (life < 0)
      this.life = 0;
    else
      this.life = life;
  }
  
  /**
   * Adds to the life points; the result is never below 0.
   *
   * @param life the amount to add.
   */
  public void addLife ( int life )
  {
    // A sum past Integer.MAX_VALUE wraps negative and is then clamped to 0.
    this.life += life;
    if (this.life < 0)
    {
      this.life = 0;
    }
  }
  
  /**
   * Gets the x-position.
   *
   * @return the x-position.
   */
  public int getPosX()
  {
    return posX;
  }

  
  /**
   * Sets the x-position.
   *
   * @param x the new x-position.
   */
  public void setPosX( int x )
  {
    posX = x;
  }   
    
  
  /**
   * Moves the x-position.
   *
   * @param x the relative amount of move.
   */
  public void movePosX( int x )
  {
    posX += x;
  }  

  
  /**
   * Gets the y-position.
   *
   * @return the y-position.
   */
  public int getPosY()
  {
    return posY;
  }

  
  /**
   * Sets the y-position.
   *
   * @param y the new y-position.
   */
  public void setPosY( int y )
  {
    posY = y;
  }      


  /**
   * Moves the y-position.
   *
   * @param y the relative amount of move.
   */
  public void movePosY( int y )
  {
    posY += y;
  }   

  
  /**
   * Gets current group
   *
   * @return current group
   */
  public int getGroup()
  {
    return group;
  }

  
  /**
   * Sets current group; while in group 3 only group 0 is accepted.
   */
  public void setGroup( int group )
  {
    // Group 3 is sticky: once it is current, only a switch to group 0 leaves it.
    if(this.group == 3 && group != 0)
    {
      return;
    }
    if (this.group != group)
    {
      this.group = group;
      // The old index may be out of range in the new group. An empty new group throws here after
      // group has already changed.
      setFrame(0);
    }
  }



    
  /**
   * Gets current direction
   */
  public int getDirection()
  {
    return direction;
  }

  /**
   * Gets current last even direction
   */
  public int getLastEven()
  {
    return lastEven;
  }  


  
  /**
   * Sets current direction
   */
  public void setDirection( int direction )
  {
    if ( this.direction != direction )
    {
      this.direction = direction;
      // Odd directions keep the image row of the last even one. draw uses lastEven / 2, so after 2
      // then 3 the row stays 1.
      if ( direction % 2 == 0 && lastEven != direction )
      {
        lastEven = direction;
      }     
    }
  }



  
  /**
   * Sets the current frame of this sequence of frames.
   */
  public void setFrame ( int frameIndex ) {
    if ( frameIndex < 0 || frameIndex >= frames[group].length ) {
      throw new IndexOutOfBoundsException();
    }
    this.frame = frameIndex;
  }


  
  /**
   * Gets the current frame in this sequence of frames.
   *
   * @return the index of the current frame in this sequence of frames.
   */
  public int getFrame ()
  {
    return frame;
  }
  
  
  /** 
   * Advances this animation to its next frame in a sequence of frames.
   * If the animation has already reached the end of the sequence of
   * frames, the animation is reset back to the beginning of the sequence.
   * A negative entry -n jumps to frame n - 1.
   */
  public void nextFrame ()
  {
    if ( enabled ) 
    {
       // The modulo wraps to index 0, and it throws ArithmeticException on an empty group.
       frame = ( frame + 1 ) % frames[group].length;
       if ( frames[group][frame] < 0 )
       {
         // In {1,3,4,4,5,6,6,3,3,-8}, stepping onto index 9 jumps to index 7, so indices 7 and 8
         // then repeat. The target is not resolved again; if it is also negative, draw shows
         // nothing.
         setFrame( -frames[group][frame] - 1 );
       }
       else 
       {
         setFrame( frame );
       }
    }
  }

  
  /**
   * Advances this animation to its previous frame in a sequence of frames.
   * If the animation has already reached the beginning of the sequence of
   * frames, the animation is reset back to the end of the sequence.
   */
  public void prevFrame () {
      if ( enabled ) {
          // Negative entries are not followed here. Landing on one leaves draw showing nothing.
          if ( frame == 0 )
              setFrame( frames[group].length - 1 );
          else 
          {
              setFrame( frame - 1 );
          }
      }
  }

  
  /**
   * Gets the id of the next frame.
   * @return the next frame id
   */
  public int peekNextFrame () {
      // Returns the raw entry, which may be a negative jump marker.
      return frames[group][(frame + 1) % frames[group].length];
  }
  


  /**
   * draw animation
   * 
   * @param g  draw graphics
   * @param images draw images
   * @param dx  x position
   * @param dy  y position
   */
  public void draw ( Graphics g, Image[][] images, int dx, int dy )
  {
    // A null Graphics throws even when the animation is disabled.
    if ( g == null )
    {
      throw new NullPointerException();
    }
    if ( enabled ) 
    {
      // Jump markers have no image.
      if(frames[group][frame] < 0)
      {
        return;
      }

      // In mode 1, for image indices 4 to 8, image 6 is drawn first so that the frame's own image
      // ends up on top.
      if ( mode == 1 && frames[group][frame] >= 4 && frames[group][frame] <= 8 )
      {
        g.drawImage( images[lastEven / 2][6], dx, dy, Graphics.BOTTOM | Graphics.HCENTER );
      }         
      // The anchor puts the bottom centre of the image at (dx, dy). The row is lastEven / 2, so
      // directions 0, 2, 4 and 6 use rows 0 to 3.
      g.drawImage( images[lastEven / 2][frames[group][frame]], dx, dy, Graphics.BOTTOM | Graphics.HCENTER );
    }
  }
}
