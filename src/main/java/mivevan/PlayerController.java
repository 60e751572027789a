/*
 * Runs the player's movement as a numbered state machine over a tile level. Key presses and
 * releases choose the state. update drives the first fall and the sideways falls (states 2 to 5),
 * and advance drives the jumps (8 to 15). Neither moves states 0, 1, 6 or 7, apart from update's
 * drop when nothing is below. Every move first asks canMove, which merges the level's box
 * collision test with four blocking flags. Horizontal moves also scroll the level view. Landings
 * go through snapToGrid so the feet rest on a tile boundary, and step sizes are read from the
 * shared level screen on each call.
 */
package mivevan;

import javax.microedition.lcdui.Canvas;

public final class PlayerController
{
  
   GameCanvas game;
   /**
    * Taken once from game.gameScreen in the constructor, so this reference is not updated if that
    * field is later reassigned.
    */
   LevelScreen level;
   // movement state: even values face right, odd values face left
   int state;
   int cellWidth;
   int cellHeight;
   /**
    * y is the top of the player box, because snapToGrid treats y + cellHeight as the feet.
    */
   int x;
   int y;
   /**
    * Hold the values from before the latest setX or setY. reset writes x and y directly and leaves
    * these untouched.
    */
   int prevX;
   int prevY;
   int insetX;
   private int insetY;
   int targetX;
   int targetY;
   int stepX;
   int dirTimer;
   int gravityTimer;
   int jumpTimer;
   int scrollTicks = 3;
   /**
    * Pixels risen so far in the current jump. It is cleared when a jump starts from a key press
    * and when the rise ends.
    */
   private int holdTimer;
   /**
    * Rise limit in pixels. A jump keeps rising in steps of stepY while holdTimer is below this
    * value.
    */
   int jumpHeight;
   boolean scrollingDown;
   boolean facingRight;
   boolean airborne;
   boolean landed;
   /**
    * Extra per-direction blocks that canMove ORs into the collision result. Within this class only
    * reset writes them, and it sets all four to false.
    */
   boolean blockedBelow;
   boolean blockedLeft;
   boolean blockedRight;
   boolean blockedAbove;
   /**
    * While true, key presses and releases are ignored, but update and advance still move the
    * player.
    */
   boolean frozen;
   // tick counter, and the number of ticks that each walking frame is shown
   int moveStep;
   int animDelay = 3;
   // the cell of the 12x2 frame sheet that is drawn
   int frameCol;
   int frameRow;
   boolean dashing;
   float launchTime;
   float launchSpeedX;
   float launchSpeedY;
   float launchX;
   float launchY;
   float launchGravity;
   double approxPi = 3.142857;
 
  
   
   
   public PlayerController(GameCanvas game)
    {
        this.game = game;
        level = this.game.gameScreen;
      
        // The start cell is column 2, row 3. With 16-pixel tiles the player starts at (32, 48).
        int startX = 2 * level.tileWidth;
        int startY = 3 * level.tileHeight;
        stepX = startX;
        // Four and a half tiles. With 16-pixel tiles this is 64 + 8 = 72 pixels.
        jumpHeight = 4 * level.tileHeight + level.tileHeight / 2;
        if (level.playerImage != null)
        {
            // The player sheet is laid out as 12 columns by 2 rows of frames, so one frame
            // gives the player's hitbox size. Without the sheet, both sizes stay 0.
            cellWidth = level.playerImage.getWidth() / 12;
            cellHeight = level.playerImage.getHeight() / 2;
        }
        // Each inset is an eighth of a frame. A 576 by 96 sheet gives 48 by 48 frames and insets
        // of 6. Without the sheet, both insets are 0.
        insetX = cellWidth / 8;
        insetY = cellHeight / 8;
        reset(startX, startY);
    }
   
   
     /**
      * Places the player at (x, y) in state 2, so the next update drops it until something is
      * below, then snaps it and stands it facing right. All timers and blocking flags are cleared.
      */
     public final void reset(int x, int y)
    {
        state = 2;
        jumpTimer = 0;
        dirTimer = 0;
        gravityTimer = 0;
        holdTimer = 0;
        this.x = x;
        this.y = y;
        targetX = this.x;
        targetY = this.y;
        scrollingDown = false;
        facingRight = true;
        airborne = false;
        landed = false;
        blockedBelow = false;
        blockedLeft = false;
        blockedRight = false;
        blockedAbove = false;
        frozen = false;
    }
   
     /**
      * setX and setY save the old coordinate first, so prevX and prevY always trail the latest
      * change by one call.
      */
     public final void setX(int x)
    {
        prevX = this.x;
        this.x = x;
    }

     public final void setY(int y)
    {
        prevY = this.y;
        this.y = y;
    }
     
    /**
     * Lifts the feet to the top of the tile row they have sunk into, but only when that is within
     * one and a quarter stepY. Example with tileHeight 16, cellHeight 24 and stepY 4: for y = 9
     * the feet are at 33, giving row 2 and snapY 32 - 24 = 8. The distance is 1, within the limit
     * of 4 * 5 / 4 = 5, so y becomes 8. For y = 23 the feet are at 47 and snapY is 24, a gap of 1,
     * so it also snaps. For feet at 31, snapY is -8, too far, so y is kept.
     */
    private void snapToGrid()
    {
        int targetRow = (y + cellHeight) / level.tileHeight;
        int snapY = targetRow * level.tileHeight - cellHeight;
        if (Math.abs(snapY - y) <= level.stepY * 5 / 4)
        {
            setY(snapY);
        }
    }

   
     /**
      * Handles the start fall (states 2 and 3), the sideways falls (4 and 5), and the landings out
      * of them. The jump states are returned from without further change.
      */
     public final void update()
    {
        // The one-step drop is applied before the state is checked, so every state falls by stepY
        // whenever nothing is below.
        if (!canMove(-2))
        {
            setY(y + level.stepY);
            switch (state)
            {
                case 2:
                case 3:
                    break;
                // A sideways fall moves half a stepX per call. If that side is blocked, it falls
                // straight down as state 2 or 3, keeping the facing. Here the argument to
                // scrollView is the state number, while advance passes the direction codes.
                case 4:
                    if (!canMove(-4))
                    {
                        // Horizontal movement stops in the last three map columns while the view
                        // still scrolls. With mapCols 50, x moves only while the player's column
                        // is below 47.
                        if (x / level.tileWidth < level.mapCols - 3)
                        {
                            setX(x + level.stepX / 2);
                        }
                        level.scrollView(4);
                    }
                    else
                    {
                        state = 2;
                    }
                    break;
                case 5:
                    if (!canMove(-3))
                    {
                        // Keeps the player to the right of the first tile column. At x equal to
                        // tileWidth or less, only the view scrolls.
                        if (x > level.tileWidth)
                        {
                            setX(x - level.stepX / 2);
                        }
                        level.scrollView(5);
                    }
                    else
                    {
                        state = 3;
                    }
                    break;
                default:
                    return;
            }
        }
        else
        {
            switch (state)
            {
                case 2:
                    snapToGrid();
                    state = 0;
                    break;
                case 3:
                    snapToGrid();
                    state = 1;
                    break;
                // Landing from a rightward fall goes straight into running right (6) without
                // snapping when level.pendingKey equals the right code -4. Otherwise it snaps and
                // stands facing right.
                case 4:
                    if (level.pendingKey == -4)
                    {
                        state = 6;
                    }
                    else
                    {
                        snapToGrid();
                        state = 0;
                    }
                    break;
                case 5:
                    if (level.pendingKey == -3)
                    {
                        state = 7;
                    }
                    else
                    {
                        snapToGrid();
                        state = 1;
                    }
                    break;
                case 0:
                case 1:
                    break;
                default:
                    return;
            }
            return;
        }
    }
     
      /**
       * Moves the jump states one step per call. States 8 to 11 rise or fall and also move
       * sideways. States 12 to 15 move vertically only. Each rise ends when holdTimer reaches
       * jumpHeight or the head is blocked, and each fall ends on landing.
       */
      public final void advance()
    {
        switch (state)
        {
            case 8:
                // The rise rounds jumpHeight up to a whole number of steps. With jumpHeight 72 and
                // stepY 8 there are nine rises (holdTimer 0 through 64), giving 72 pixels. With
                // stepY 5 there are fifteen, giving 75.
                if (holdTimer < jumpHeight && !canMove(-1))
                {
                    holdTimer += level.stepY;
                    setY(y - level.stepY);
                }
                else
                {
                    holdTimer = 0;
                    state = 9;
                }
                // Runs after the vertical step. A blocked right side while still rising turns the
                // jump into the vertical rise 12. If the rise has just ended (state 9), the state
                // stays 9.
                if (!canMove(-4))
                {
                    if (x / level.tileWidth < level.mapCols - 3)
                    {
                        setX(x + level.stepX);
                    }
                    level.scrollView(-4);
                }
                else if (state != 9)
                {
                    state = 12;
                }
                break;
            case 9:
                if (!canMove(-2))
                {
                    setY(y + level.stepY);
                }
                else if (level.pendingKey == -4)
                {
                    state = 6;
                }
                else
                {
                    snapToGrid();
                    state = 0;
                }
                // The sideways check comes after the landing check. A blocked right side sets 13
                // even when landing has just set 0 or 6. The next call then finds the ground,
                // snaps the player, and sets 0.
                if (!canMove(-4))
                {
                    if (x / level.tileWidth < level.mapCols - 3)
                    {
                        setX(x + level.stepX);
                    }
                    level.scrollView(-4);
                }
                else
                {
                    state = 13;
                }
                break;
            case 10:
                if (holdTimer < jumpHeight && !canMove(-1))
                {
                    holdTimer += level.stepY;
                    setY(y - level.stepY);
                }
                else
                {
                    holdTimer = 0;
                    state = 11;
                }
                if (!canMove(-3))
                {
                    if (x > level.tileWidth)
                    {
                        setX(x - level.stepX);
                    }
                    level.scrollView(-3);
                }
                else if (state != 11)
                {
                    state = 14;
                }
                break;
            case 11:
                if (!canMove(-2))
                {
                    setY(y + level.stepY);
                }
                else if (level.pendingKey == -3)
                {
                    state = 7;
                }
                else
                {
                    snapToGrid();
                    state = 1;
                }
                if (!canMove(-3))
                {
                    if (x > level.tileWidth)
                    {
                        setX(x - level.stepX);
                    }
                    level.scrollView(-3);
                }
                else
                {
                    state = 15;
                }
                break;
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                break;
            // States 12 to 15 mirror 8 to 11 without the sideways move or the running check on
            // landing. They always settle on 0 or 1.
            case 12:
                if (holdTimer < jumpHeight && !canMove(-1))
                {
                    holdTimer += level.stepY;
                    setY(y - level.stepY);
                }
                else
                {
                    holdTimer = 0;
                    state = 13;
                }
                break;
            case 13:
                if (!canMove(-2))
                {
                    setY(y + level.stepY);
                }
                else
                {
                    snapToGrid();
                    state = 0;
                }
                break;
            case 14:
                if (holdTimer < jumpHeight && !canMove(-1))
                {
                    holdTimer += level.stepY;
                    setY(y - level.stepY);
                }
                else
                {
                    holdTimer = 0;
                    state = 15;
                }
                break;
            case 15:
                if (!canMove(-2))
                {
                    setY(y + level.stepY);
                }
                else
                {
                    snapToGrid();
                    state = 1;
                }
                break;
            default:
                return;
            
        }
    
    }
     
       // returns true when movement in the given direction is blocked
       public final boolean canMove(int direction)
    {
        boolean blocked = false;
        // Only the codes -1 to -4 are tested. Every other value reports not blocked.
        switch (direction)
        {
            case -4:
                blocked = level.collidesWithBox(direction, x, y, cellWidth, cellHeight, insetX, insetY, level.stepX, level.stepY, false);
                // A set blocking flag makes the direction count as blocked whatever
                // collidesWithBox returns.
                if (blockedRight)
                {
                    blocked = true;
                }
                break;
            case -3:
                blocked = level.collidesWithBox(direction, x, y, cellWidth, cellHeight, insetX, insetY, level.stepX, level.stepY, false);
                if (blockedLeft)
                {
                    blocked = true;
                }
                break;
            case -2:
                blocked = level.collidesWithBox(direction, x, y, cellWidth, cellHeight, insetX, insetY, level.stepX, level.stepY, false);
                if (blockedBelow)
                {
                    blocked = true;
                }
                break;
            case -1:
                // Only the upward test passes true as the last argument to collidesWithBox.
                blocked = level.collidesWithBox(direction, x, y, cellWidth, cellHeight, insetX, insetY, level.stepX, level.stepY, true);
                if (blockedAbove)
                {
                    blocked = true;
                }
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                break;
        }
        return blocked;
    }
       
         /**
          * The number keys 4, 6, 2 and 8 share handlers with the negative navigation codes for left,
          * right, up and down. Nothing changes while the player is frozen.
          */
         public final void onKeyPressed(int key)
    {
        if (frozen)
        {
            return;
        }
        // Left and right work in two steps from rest: a press against the current facing only
        // turns the player, and a press in the facing direction starts a run. Any other key leaves
        // the state unchanged.
        switch (key)
        {
            case Canvas.KEY_NUM4:
            case -3:
                switch (state)
                {
                    // Example: standing right (0), the first left press turns the player to 1, and
                    // a second press starts the run to 7. States 4 to 7 ignore a left press.
                    case 0:
                        facingRight = false;
                        state = 1;
                        break;
                    case 1:
                        facingRight = false;
                        state = 7;
                        break;
                    case 2:
                        facingRight = false;
                        state = 3;
                        break;
                    case 3:
                        facingRight = false;
                        state = 5;
                        break;
                    // Mid-jump, left switches a rightward jump to its leftward twin at the same
                    // phase, for example 8 to 10. A vertical jump facing left (14 or 15) becomes a
                    // moving jump (10 or 11).
                    case 8:
                        facingRight = false;
                        state = 10;
                        break;
                    case 9:
                        facingRight = false;
                        state = 11;
                       
                    case 10:
                    case 11:
                        break;
                    case 12:
                        facingRight = false;
                        state = 14;
                        break;
                    case 13:
                        facingRight = false;
                        state = 15;
                        break;
                    case 14:
                        facingRight = false;
                        state = 10;
                        break;
                    case 15:
                        facingRight = false;
                        state = 11;
                        break;
                    default:
                        return;
                }
                break;
               
            case Canvas.KEY_NUM6:
            case -4:
                switch (state)
                {
                    case 0:
                        facingRight = true;
                        state = 6;
                        break;
                    case 1:
                        facingRight = true;
                        state = 0;
                        break;
                    case 2:
                        facingRight = true;
                        state = 4;
                        break;
                    case 3:
                        facingRight = true;
                        state = 2;
                        break;
                    case 10:
                        facingRight = true;
                        state = 8;
                        break;
                    case 11:
                        facingRight = true;
                        state = 9;
                       
                    case 8:
                    case 9:
                        break;
                    case 12:
                        facingRight = true;
                        state = 8;
                        break;
                    case 13:
                        facingRight = true;
                        state = 9;
                        break;
                    case 14:
                        facingRight = true;
                        state = 12;
                        break;
                    case 15:
                        facingRight = true;
                        state = 13;
                        break;
                    default:
                        return;
                }
                break;
               
            // A jump can start only from standing (0, 1) or running (6, 7). Running gives a moving
            // jump, and standing gives a vertical one. holdTimer is cleared so the full jumpHeight
            // is available.
            case Canvas.KEY_NUM2:
            case -1:
                switch (state)
                {
                    case 6:
                        holdTimer = 0;
                        state = 8;
                        break;
                    case 7:
                        holdTimer = 0;
                        state = 10;
                        break;
                    case 0:
                        holdTimer = 0;
                        state = 12;
                        break;
                    case 1:
                        holdTimer = 0;
                        state = 14;
                        break;
                    default:
                        return;
                }
                break;
               
            // Down during a rise cuts it short by switching to the matching fall phase. Falling
            // states ignore it.
            case Canvas.KEY_NUM8:
            case -2:
                switch (state)
                {
                    case 8:
                        holdTimer = 0;
                        state = 9;
                        break;
                    case 9:
                    case 11:
                    case 13:
                    case 15:
                        break;
                    case 10:
                        holdTimer = 0;
                        state = 11;
                        break;
                    case 12:
                        holdTimer = 0;
                        state = 13;
                        break;
                    case 14:
                        holdTimer = 0;
                        state = 15;
                        break;
                    default:
                        return;
                }
                break;
        }
    
    }
   
       /**
        * Releasing left or right stops only a run (7 or 6) and stands the player facing the same
        * way. Releasing during a fall or jump changes nothing.
        */
       public final void onKeyReleased(int key)
    {
        if (frozen)
        {
            return;
        }
        switch (key)
        {
            case Canvas.KEY_NUM4:
            case -3:
                switch (state)
                {
                    case 7:
                        facingRight = false;
                        state = 1;
                       
                    case 2:
                    default:
                        return;
                }
               
            case Canvas.KEY_NUM6:
            case -4:
                switch (state)
                {
                    case 6:
                        facingRight = true;
                        state = 0;
                       
                    default:
                        return;
                }
        }
    
    }
       
       
}
