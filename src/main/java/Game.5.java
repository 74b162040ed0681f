/*
 * Renders one frame of the in-game screen for an MIDP canvas by reading a large set of static
 * fields shared with the rest of the class. drawGameScreen first refreshes cached layers in
 * backBuffer according to bits of dirtyFlags. It then either draws the background image and
 * per-player layers straight to the screen, or rebuilds those layers in the back buffer first.
 * Next it adds the overlay picked by gameState, and finally a turn banner or a current-player
 * indicator. Besides drawing, it clears dirty bits and writes flags that later frames read:
 * moveMade, needsRedraw, gameOver3, lastKey3, hudOffsetY and animFrame. gameMode 1 uses a
 * two-player layout with 14-pixel cells and seats numbered from 4; other modes use four players
 * and 10-pixel cells.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state below is static, so every instance of this canvas shares one game.
 */
public final class Game extends Canvas implements GameConstants, Runnable
{
  /**
   * Compared with 16 in gameState 2 to decide whether the one-shot log record is written.
   */
  private static int s_state;
  /**
   * Selects the overlay in drawGameScreen's switch; values 0 to 12 have cases, and any other value
   * adds no overlay.
   */
  public static int gameState;
  private static int s_cursorPos;
  /**
   * Set elsewhere and consumed by gameStates 0 and 11, which log a record and then reset it, so
   * each move is logged once.
   */
  private static boolean moveMade;
  /**
   * Frame counter behind every blink and cycle here; for example (animTick / 2) % 12 steps through
   * 12 frames every 24 ticks.
   */
  public static int animTick;
  private static int elapsedTicks, blinkPhase, activeIndex, dragDelta, animFrame, animStep;
  private static boolean boardDrawn;
  private static long frameTime, startTime2;
  /**
   * dropFrames below 16 shows discard outlines and the table background; at 16 or more gameState 8
   * shows its result text.
   */
  private static int bonusCount, dropFrames, bestScore2, achievementCount;
  private static boolean paused;
  public static boolean autoPlay;
  public static boolean bonusEnabled;
  private static String labelLine1, statusText;
  private static String currentPath;
  private static String[] labels;
  /**
   * bonusTable needs at least four entries, because the first four are summed and compared with
   * players.length - 1 in several conditions.
   */
  private static int[] bonusTable, iconTable, nameIds, altNameIds;
  public static boolean gameOver2;
  /**
   * dirtyFlags bits: 0x1 rebuilds the board layer, 0x4 redraws the stage list in gameState 10, and
   * 0x8 routes the player layers through the back buffer; only 0x1 and 0x8 are cleared here.
   */
  public static int dirtyFlags, lastKey3, hudOffsetY;
  /**
   * Becomes true in gameState 2 after the side panel is painted once; after that, the block near
   * the top repaints that panel every frame outside gameState 2.
   */
  private static boolean needsRedraw;
  private static Image background;
  /**
   * Drawing is redirected here by swapping it in through setGraphics, and the previous target is
   * restored afterwards.
   */
  protected static Graphics backBuffer;
  public static Sprite[] sprites;
  private static Animation[] animations, backTileSets;
  /**
   * Outside gameMode 1, indices 0 to 3 are read directly; gameMode 1 reads indices 0 and 1, and
   * seat values there start at 4.
   */
  public static Player2[] players;
  public static int currentPlayer, activeColor, gameMode, difficulty;
  /**
   * The value 70 suppresses the score bar.
   */
  private static int overlayState;
  private static String[] defaultLabels, colorNames;
  private static String colorName;
  private static boolean aiAssist;
  private static boolean hasCompleted;
  private static int activeIndex2;
  /**
   * In gameState 6 these act as scroll offsets of the enlarged board, kept between 0 and limit_ -
   * 1 as the arrow checks show.
   */
  public static int bonusPoints, bonusLives;
  private static int boardWidth, boardHeight;
  private static boolean boardReady, confirmedAction;
  private static int actionStep;
  /**
   * Indexed by currentPlayer to pick the indicator frame drawn at the bottom right.
   */
  private static int[] cardImageIndex;
  private static boolean animFrozen;
  /**
   * Latch that keeps the gameState 2 log record to a single write; it is reset when the tile is
   * not placeable.
   */
  public static boolean gameOver3;
  /**
   * Target of nearly all draw calls; setGraphics swaps it with backBuffer and back.
   */
  public static Graphics screenGraphics = null;
  /**
   * When true, s_g2 must be non-null because its clip is set every frame.
   */
  private static boolean s_cacheEnabled = true;
  private static Graphics s_g2;

/**
 * Each pass rebuilds cached layers, draws shared elements, adds the gameState overlay, and then
 * draws the bottom-right indicator.
 */
private void drawGameScreen()
{
  new StringBuffer().append("..........................s_stateGamePlay = ").append(gameState);

  // Full 320 by 220 clip, so earlier clips from the previous frame do not cut off the shared
  // layers.
  setClip( 0, 0, 320, 220 );
  
  // Board origin for the four-player layout; gameMode 1 moves it to (14, 10) below.
  int OFFSET_X = 9, OFFSET_Y = 5;
  
  // The label set passed to the player-slot and table drawing depends on confirmedAction.
  String[] stage = (confirmedAction? defaultLabels : colorNames);

  // dirty flag 0x1: redraw the board into the back buffer
  if( (dirtyFlags & 0x1) != 0 )
  {
    // Saves the screen target so it can be restored at the end of this block; without the restore,
    // all later drawing would land in the back buffer.
    Graphics p1 = screenGraphics;
    setGraphics( backBuffer );
    
    setClip(0, 0, 320, 220);
          
    if(gameMode == 1)
    {
      OFFSET_X = 14;
      OFFSET_Y = 10;
    }
          
    if(gameMode == 1)
      sprites[22].draw(screenGraphics, 0, OFFSET_X, OFFSET_Y, 0);
    else 
      sprites[21].draw(screenGraphics, 0, OFFSET_X, OFFSET_Y, 0);

    // The strip at y 210 exists only in the four-player layout.
    if(gameMode != 1)
      sprites[21].draw(screenGraphics, 13, 0, 210, 0);
  
    if(gameMode == 1)
      sprites[21].draw(screenGraphics, 9, 252, 0, 0);
    else 
      sprites[21].draw(screenGraphics, 2, 252, 0, 0);
      
    // The seat frame is selected before showDiscards, so each player's discards use that player's
    // colour frame.
    for(int k= 0; k < players.length; k++)
    {          
      if(gameMode == 1)
        sprites[24].setFrame(players[k].seat - 4);
      else
        sprites[23].setFrame(players[k].seat);
      
      players[k].showDiscards();
    }
    
    // The stage list goes into the cached board only at the intro state, and only once the board
    // is ready or in autoPlay.
    if(gameState == 0 && (boardReady || autoPlay))
      drawStageList(30);
  
    setGraphics( p1 );
    
    // Clearing the bit stops the board from being rebuilt every frame.
    dirtyFlags &= ~0x1;
  }
  
  if(s_cacheEnabled)
    s_g2.setClip( 0, 0, 320, 220 );
    
  // Keeps the panel at x 252 fresh in the cache once gameState 2 has marked it drawn.
  if(needsRedraw && gameState != 2)
  {       
    backBuffer.setClip( 0, 0, 320, 220 );
    
    if(gameMode == 1)
      sprites[21].draw(backBuffer, 9, 252, 0, 0);
    else 
      sprites[21].draw(backBuffer, 2, 252, 0, 0);
    
    backBuffer.setClip( 0, 0, 320, 220 );
  }
  
  // Bit 0x4 is not cleared here, so the list is redrawn every frame while it stays set in
  // gameState 10.
  if( (dirtyFlags & 0x4) != 0 && gameState == 10 )
  {
    Graphics p1 = screenGraphics;
    setGraphics( backBuffer );
    drawStageList(30);
    setGraphics( p1 );
  }

  // dirty flag 0x8: redraw the player area into the back buffer first
  if((dirtyFlags & 0x8) == 0)
  {
      // Normal path: copy the background, then draw the live player layers directly to the screen.
      screenGraphics.drawImage(background, 0, 0, 0);
      
      drawPlayerSlots(stage);

      if(overlayState != 70)
          drawScoreBar();
      
      if(gameMode != 1)
      {
        for(int i = 0; i < 4; i++)
        {
          // Board coordinates get a 3-cell margin; for row 0 and column 19 this gives x = 3 and y
          // = 22, which draws at (9, 195).
          int x = players[i].row + 3;
          int y = players[i].column + 3;

          sprites[23].setFrame(0 + players[i].seat);
          
          // frame depends on the board corner of the player
          int ft = 0;

          // Players who are not on one of the four corners keep frame 0.
          if(players[i].row == 0 && players[i].column == 0)
            ft = 33;

          else if(players[i].row == 0 && players[i].column == 19)
            ft = 31;

          else if(players[i].row == 19 && players[i].column == 19)
            ft = 29;

          else if(players[i].row == 19 && players[i].column == 0)
            ft = 35;

          // The start marker is shown only while that player has no discards yet.
          if(players[i].discardCount == 0)
            sprites[23].drawFrame(screenGraphics, ft, (animTick / 2) % 12, (x * 10) - 21, (y * 10) - 25, 0);
        }
          
      }
      else        
      {
        // a chooses which player fills slot 0; if players[1] has the special tile, slot 0 shows
        // players[1]'s seat and slot 1 shows players[0]'s. If both have it, the last one found
        // wins.
        int a = 0;
              
        for(int i = 0; i < 2; i++)
        {          
          if(players[i].isSpecialTile(gameMode))
              a = i;
        }
        
        // autoPlay always keeps the natural order.
        if(autoPlay)
          a = 0;
              
        for(int b= 0; b < 2; b++)
        {
          int x = Player2.centerOffsets_Lan[b][0];
          int y = Player2.centerOffsets_Lan[b][1];
        
          sprites[24].setFrame(players[(a+b) % 2].seat - 4);

          if(players[b].discardCount == 0)
            sprites[24].drawFrame(screenGraphics, 13, (animTick / 2) % 12, (x * 14) - (-14), (y * 14) - (-10), 0);
        }
      } 
      
      for(int k= 0; k < players.length; k++)
      {
        players[k].drawState();
      }
  }
  else
  {
    // Dirty path: rebuild the player layers in the back buffer, restore the screen target, clear
    // the bit, and only then copy the background.
    Graphics p1 = screenGraphics;
    setGraphics( backBuffer );
    
    if(gameState != 2 && boardReady)
      drawStageList(30);

    drawPlayerSlots(stage);
    
    if(overlayState != 70)
      drawScoreBar();
    
    for(int k= 0; k < players.length; k++)
      players[k].drawState();
    
    setGraphics( p1 );
    dirtyFlags &= ~0x8;
    
    screenGraphics.drawImage(background, 0, 0, 0);
  } 

  // While confirmedAction is at step 2, a current player with the special tile has the cursor
  // forced to 8.
  if(confirmedAction && actionStep == 2 && players[currentPlayer].isSpecialTile(gameMode))
  {
    players[currentPlayer].cursor = 8;
  }
  
  for(int k= 0; k < players.length; k++)
    players[k].drawDiscardTop();
  
  if(gameState != 2)
  {
    // States 4 to 9 and 12 highlight the stage entry at the current player's cursor.
    if(gameState > 3 && gameState < 10 || gameState == 12)
      drawStageList(players[currentPlayer].cursor);
    
    if(gameState != 1 && gameState != 3)
      drawHintBox();
  }

  switch(gameState)
  {
    // Intro screen: an announcement shows for discreet_time ticks, and after that animation 47
    // plays.
    case 0:
    {
      setClip(0, 0, 320, 220);
      
      int discreet_time = 30;

      // With autoPlay the announcement is skipped, because animTick < 0 never holds.
      if(autoPlay)
        discreet_time = 0;

          if(animTick < discreet_time && (gameMode == 2 || gameMode == 3))
          {
              // blnk cycles 0, 1, 2, 3 so the seat marker flickers.
              int blnk = animTick % 4;    
              
              sprites[45].setFrame(activeColor);
              sprites[45].drawFrame(screenGraphics, 4, blnk, -1, 101, 0);
              
              // The second marker uses the seat two places on; for example activeColor 3 gives
              // seat 1.
              sprites[45].setFrame((activeColor + 2) % 4);
              sprites[45].drawFrame(screenGraphics, 0, blnk, 110, 0, 0);
                  
              sprites[30].draw(screenGraphics, 5, 5, 60, 0);
              sprites[30].draw(screenGraphics, 11, 10, 30, 0);
              
              sprites[10].setFrame(0);
              sprites[10].drawText(screenGraphics, getString(42), 110, 45, 3);

              String str = "";

              if (gameMode == 2)
              { 
                // Each mode writes a different log record, and only on a frame where moveMade is
                // set.
                if(moveMade) logRecord(1, 3, false);
                str = getString(78);
              }
              else if(gameMode == 3)
              { 
                if(moveMade) logRecord(1, 5, false);
                str = getString(79);
              }
              
              // Team modes name both seats, joined by string 165, for example defaultLabels[1] and
              // defaultLabels[3].
              String p_color = defaultLabels[activeColor] + " " + getString(165) + " " + defaultLabels[(activeColor + 2) % 4];
        
              sprites[10].setFrame(1);
              sprites[10].setSpacing(-5);
              // Wraps the description to 150 pixels before it is drawn centred at x 110.
              str = sprites[10].wrap(str, 150);
              sprites[10].drawTextBlock(screenGraphics, str, 110, 110, 3); 
              sprites[10].drawText(screenGraphics, p_color, 110, 150, 3); 
              sprites[10].endText();

          }
          else if(animTick < discreet_time && (gameMode == 0 || gameMode == 1)) 
          {
              int blnk = animTick % 4;    
              
              sprites[45].setFrame(activeColor);
              
              if (gameMode == 1)
              {
                if(moveMade) logRecord(1, 4, false);
                sprites[45].drawFrame(screenGraphics, 5, blnk, 255, 258, 0);
              }
              else
              {
                if(moveMade) logRecord(1, 2, false);
                sprites[45].drawFrame(screenGraphics, 4, blnk, -1, 101, 0);
              }
              
              sprites[30].draw(screenGraphics, 5, 5, 60, 0);
              sprites[30].draw(screenGraphics, 11, 10, 30, 0);
          
              sprites[10].setFrame(0);
              sprites[10].drawText(screenGraphics, getString(42), 110, 45, 3);
              String str = getString(77);
              String p_color = defaultLabels[activeColor];
              
              sprites[10].setFrame(1);
              str = sprites[10].wrap(str, 150);
              sprites[10].drawTextBlock(screenGraphics, str, 110, 110, 3); 
              sprites[10].drawText(screenGraphics, p_color, 110, 150, 3); 
          }
          else 
          {
            if(moveMade && autoPlay)
              logRecord(1, 6, false);
            
            animations[47].draw();
          }
        // Reset after this frame so the records above are not written again on the next tick.
        moveMade = false;
      break;
    }
        
    case 1:
    {
      // Placement candidates are shown only at difficulty 0 or 1.
      if(difficulty == 0 || difficulty == 1)
      {
        int vz = players[currentPlayer].board.pieceCount;
        int choice = players[currentPlayer].cursor;

        Piece p = null;

        // -1: no tile selected yet
        if(choice != -1)
          p = players[currentPlayer].tiles[choice];

        if(p != null)
        {
          for(int d = 0; d < vz; d++)
            players[currentPlayer].board.drawCandidate(d, p);
        }
      }
    
      sprites[27].setFrame(players[currentPlayer].seat);
     
      // The list is drawn only when the cursor is between 0 and 20; a cursor of -1 draws nothing.
      for(int k= 0; k < 21; k++)
      {
        if(players[currentPlayer].cursor == k)
        {
          setClip(0, 230, 320, -10);
          drawStageList(k);
          drawHintBox();
        }
      }
      
      sprites[23].setFrame(players[currentPlayer].seat);
                              
      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);
     
      if(dropFrames < 16 && players[currentPlayer].discardCount >= 1)
      {
        // ll alternates 0 and 1 every two ticks and is shifted to 0 or 2 for the outline style.
        int ll = (animTick / 2) % 2;
        
        for(int j = 0; j < players[currentPlayer].discardCount; j++)
        {
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].drawOutlined(1, ll << 1, players[currentPlayer].board);
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].drawPiece();
        }
      }
      
      // Index currentPlayer + length - 1 wraps to the previous player; with 4 players, player 0
      // looks at player 3.
      if(dropFrames < 16 && players[(currentPlayer + players.length - 1) % players.length].discardCount >= 1 && !players[currentPlayer].isReady() && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && players[currentPlayer].discardCount >= 1 && !autoPlay)
      {
        drawTableBackground(dropFrames, 8, stage);
      }
      break;
    }

    case 2:
    {
      // Unlike case 1, this indexes tiles with the cursor without checking for -1.
      if(difficulty == 0 || difficulty == 1)
      {
        int vz = players[currentPlayer].board.pieceCount;
        int choice = players[currentPlayer].cursor;

        Piece p = players[currentPlayer].tiles[choice];

        for(int d = 0; d < vz; d++)
          players[currentPlayer].board.drawCandidate(d, p);
      }

      Piece tile = players[currentPlayer].currentTile();

      // the first five steps move the tile from the panel onto the board
      if(animStep < 5)
      {
        if(gameMode == 1)
          sprites[24].setFrame(players[currentPlayer].seat - 4);
        else
          sprites[23].setFrame(players[currentPlayer].seat);

        int targetX = 0;
        int targetY = 0;

        if(tile != null)
        {
          targetX = BoardLayout.originX + tile.boardX * (gameMode == 1 ? 14 : 10);
          targetY = BoardLayout.originY + tile.boardY * (gameMode == 1 ? 14 : 10);
        }

        // The first three steps move a third of the way from (160, 27); with targetX 190, x is
        // 160, 170, then 180.
        int stepX = (targetX - 160) / 3;
        int stepY = (targetY - 27) / 3;

        // Step 3 lifts the tile 3 pixels above its target, and step 4 sets it down.
        if(animStep < 3)
          tile.drawAt(true, 160 + stepX * animStep, 27 + stepY * animStep);
        else if(animStep == 3)
          tile.drawAt(true, targetX, targetY - 3);
        else if(animStep == 4)
          tile.drawAt(true, targetX, targetY);
      }
      else if(tile != null)
      {
        if(gameMode == 1)
          sprites[24].setFrame(players[currentPlayer].seat - 4);

        sprites[23].setFrame(players[currentPlayer].seat);

        if(tile.isPlaceable(players[currentPlayer].board))
        {
          tile.setOriginX(gameMode == 1 ? 33 : 238);
          tile.drawPlacement(5, players[currentPlayer].board, players[currentPlayer].seat);

          Piece selected = players[currentPlayer].tiles[players[currentPlayer].cursor];

          for(int i = 0; i < selected.cellCount; i++)
          {
            // Each rotation row holds one block of cellCount x/y pairs per flip; with cellCount 5,
            // flip 1 and i 2, x is at index 14 and y at 15.
            int cellX = selected.boardX + selected.cellOffsets[selected.rotation][selected.flip * (selected.cellCount << 1) + (i << 1)];
            int cellY = selected.boardY + selected.cellOffsets[selected.rotation][selected.flip * (selected.cellCount << 1) + (i << 1) + 1];

            // Converts cell coordinates to pixels with the layout's cell size, 10 here or 14 in
            // gameMode 1.
            int px = BoardLayout.originX + cellX * 10;
            int py = BoardLayout.originY + cellY * 10;

            if(gameMode == 1)
            {
              px = BoardLayout.originX + cellX * 14;
              py = BoardLayout.originY + cellY * 14;
            }

            // 0x3000000 marks a special board cell under the tile
            if(players[currentPlayer].board.getCell(cellX, cellY) == 50331648)
            {
              animations[23].setPosition(px, py);
              animations[23].update();

              // The cell effect is drawn only while animation 23 is still running.
              if(!animations[23].isDone())
              {
                // Written once per placement; the latch is cleared in the non-placeable branch.
                if(s_state == 16 && actionStep != 9 && !gameOver3)
                {
                  logRecord(1, 18, false);
                  gameOver3 = true;
                }

                tile.drawOutlined(2, (animTick / 2) % 2, players[currentPlayer].board);
                tile.drawPlacement(5, players[currentPlayer].board, players[currentPlayer].seat);
                animations[23].draw();
              }
            }
          }
        }
        else
        {
          gameOver3 = false;

          sprites[23].setFrame(players[currentPlayer].seat);

          if(gameMode == 1)
            sprites[24].setFrame(players[currentPlayer].seat - 4);

          if(bonusCount > 0)
          {
            tile.setOriginX(gameMode == 1 ? 33 : 238);
            tile.drawPlacement(5, players[currentPlayer].board, players[currentPlayer].seat);
          }
          else
          {
            tile.setOriginX(gameMode == 1 ? 33 : 238);
            tile.drawPlacement(5, players[currentPlayer].board, players[currentPlayer].seat);
          }
        }
      }

      // During these action steps the control help on the right is not drawn.
      if(confirmedAction && (actionStep == 5 || actionStep == 9 || actionStep == 16 || actionStep == 17))
        break;

      sprites[23].setFrame(players[currentPlayer].seat);

      // Preview frames are grouped eight per tile type; type 2 at rotation 3 gives frame 19.
      int frame = (tile.type << 3) + tile.rotation;
      sprites[23].draw(screenGraphics, frame, -224, 47, 0);

      // Pressed keys 17, 16 and 6 highlight their control icons.
      if(isKeyDown(17))
        sprites[15].draw(screenGraphics, 3, 277, 59, 0);

      if(isKeyDown(16))
        sprites[15].draw(screenGraphics, 1, 277, 59, 0);

      if(isKeyDown(6))
        sprites[15].draw(screenGraphics, 2, 277, 59, 0);

      // The panel is painted into the cache once; needsRedraw then keeps it refreshed from the top
      // of the method.
      if(!needsRedraw)
      {
        backBuffer.setClip(252, 0, 194, 186);
        sprites[21].draw(backBuffer, 2, 252, 0, 0);
        backBuffer.setClip(0, 0, 320, 220);
        needsRedraw = true;
      }

      sprites[15].draw(screenGraphics, 11, 277, 59, 0);
      sprites[15].draw(screenGraphics, 10, 277, 59, 0);
      sprites[15].draw(screenGraphics, 12, 277, 59, 0);

      sprites[9].setLineSpacing(-1);

      // Help texts are wrapped to 50 pixels with tighter line spacing, which is reset afterwards.
      String s1 = sprites[9].wrap(getString(179), 50);
      String s2 = sprites[9].wrap(getString(180), 50);
      String s3 = sprites[9].wrap(getString(181), 50);

      sprites[9].drawTextBlock(screenGraphics, s1, 292, 59, 3);
      sprites[9].drawTextBlock(screenGraphics, s2, 292, 114, 3);
      sprites[9].drawTextBlock(screenGraphics, s3, 292, 176, 3);

      sprites[9].resetLineSpacing();
      break;
    }

    case 3:
    {
      // Unlike case 1, entry 0 is always drawn, whatever the cursor is.
      sprites[27].setFrame(players[currentPlayer].seat);
     
      for(int k= 0; k < 21; k++)
      {
        if(k == 0)
        {
          setClip(0, 230, 320, -10);
          drawStageList(k);
          drawHintBox();
        }
      }

      sprites[23].setFrame(players[currentPlayer].seat);

      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);

      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);

      if(dropFrames < 16 && players[currentPlayer].discardCount >= 1)
      {
        int ll = (animTick / 2) % 2;
        
        for(int j = 0; j < players[currentPlayer].discardCount; j++)
        {
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].drawOutlined(1, ll << 1, players[currentPlayer].board);
          players[currentPlayer].tiles[players[currentPlayer].discards[j]].drawPiece();
        }
      }
      
      // Same test as in case 1 but without the autoPlay check, so this state shows the table
      // background in autoPlay too.
      if(dropFrames < 16 && players[(currentPlayer + players.length - 1) % players.length].discardCount >= 1 && !players[currentPlayer].isReady() && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && players[currentPlayer].discardCount >= 1)
      {
        drawTableBackground(dropFrames, 8, stage);
      }
      break;
    }

    case 4:
    {
      sprites[23].setFrame(players[currentPlayer].seat);
    
      if(gameMode == 1)
        sprites[24].setFrame(players[currentPlayer].seat - 4);
        
      // A player without the special tile sees the trick phase only after boardDrawn is set; a
      // player with it always sees the trick phase, using 5 instead of 10.
      if(!players[currentPlayer].isSpecialTile(gameMode))
      {
        if(boardDrawn)
          drawTrickPhase(10, 0, 16 * bestScore2, 32 * achievementCount);
      }
      else
      {
        drawTrickPhase(5, 0, 16 * bestScore2, 32 * achievementCount);
      }
      break;
    }

    // End screen: animation 51 plays once, then its map is chosen by aiAssist, hasCompleted and
    // gameMode.
    case 5:
    {
      setClip(0, 0, 320, 220);
      String p_color;

        sprites[30].draw(screenGraphics, 23, 5, 40, 0);
        
        animations[51].setPosition(105, 80);
        
        if(!animations[51].isDone())
        {
            animations[51].update();
            animations[51].draw();
        }
        else if (gameMode != 3)
        {
            if(aiAssist)
              animations[51].setMap(0, -1);
            else if(hasCompleted)
              animations[51].setMap(4, -1);
            else
              animations[51].setMap(2, -1);
        }
        else
        {
            animations[51].setMap(2, -1);
        }

     // Chooses the winner label; in gameMode 3 the seat is paired with the seat two places on.
     if(autoPlay)
     {
      if (gameMode == 3)
      {
          p_color = colorNames[players[activeIndex2].seat] + "/" + colorNames[(players[activeIndex2].seat + 2) % 4];
      }
      else 
      {
          p_color = colorNames[players[activeIndex2].seat];
      }
     } 
     else if(aiAssist)
     {
        if(gameMode == 3)
        {
          // In gameMode 3, even seats belong to team 1 and odd seats to team 2; seat 3 gives team
          // 2.
          int kk = (players[activeIndex2].seat % 2 == 0 ? 1 : 2);
          p_color = getString(188) + " " + kk;
        }
        else
          p_color = "";
     }
     else if(gameMode == 2)
     {
        p_color = getString(nameIds[players[activeIndex2].seat]) + "/" + getString(nameIds[(players[activeIndex2].seat + 2) % 4]);
     }
     else if(gameMode == 3)
     {
        int kk = (players[activeIndex2].seat % 2 == 0 ? 1 : 2);
        p_color = getString(188) + " " + kk;
     }
     else 
     {
        // In gameMode 1 seats start at 4, so seat - 4 indexes altNameIds.
        p_color = getString(gameMode == 1 ? altNameIds[players[activeIndex2].seat - 4] : nameIds[players[activeIndex2].seat]);
     }
        
     if(hasCompleted)
        p_color = "";

      sprites[10].setFrame(1);
      sprites[10].drawText(screenGraphics, p_color, 110, 120, 3);
              
      if(isBlinkOn())
        sprites[10].drawText(screenGraphics, getString(39), 110, 140, 17);

      // Animation 35 restarts with a random map and x position each time it finishes.
      if(animations[35].isDone())
      {
          animations[35].setMap(randomRange(1, 3), 1);
          animations[35].setPosition(randomRange(40, 200), 50);
      }
      animations[35].update();
      animations[35].draw();
      break;
    }
    
    case 6:
    {
      setClip(0, 0, 320, 220);
      
      int x, y, w, h, n;

      // lastKey3 and hudOffsetY are written here for code outside this method.
      if(gameMode == 1)
      {
        x = 13;
        y = 10;
        w = 196;
        h = 196;
        lastKey3 = 2;
        hudOffsetY = -7;
        n = 38;
      }
      else
      {
        x = 9;
        y = 5;
        w = 199;
        h = 199;
        lastKey3 = 0;
        hudOffsetY = -8;
        n = 36;
      }

      // Clip is one pixel larger than w and h so the right and bottom edges of the border
      // rectangle stay visible.
      setClip(x, y, w + 1, h + 1);

      // The enlarged board is shifted by the scroll offsets; cells here are 20 pixels, or 28 in
      // gameMode 1.
      sprites[n].draw(screenGraphics, 0, x - bonusPoints, y - bonusLives, 0);
        
      if(gameMode != 1)
      {
        for(int j = 0; j < 4; j++)  
        {
          int fx = players[j].row;
          int fy = players[j].column;
          
          int ft = 0;
          
          if(players[j].row == 0 && players[j].column == 0)
            ft = 33;

          else if(players[j].row == 0 && players[j].column == 19)
            ft = 31;

          else if(players[j].row == 19 && players[j].column == 19)
              ft = 29;

          else if(players[j].row == 19 && players[j].column == 0)
            ft = 35;
    
          if(players[j].discardCount == 0)
          {
              sprites[37].setFrame(players[j].seat);
              sprites[37].drawFrame(screenGraphics, ft, 0, fx * 20 - bonusPoints + 10, fy * 20 - bonusLives + 4, 0);
          }
        }
      }
      else if(gameMode == 1)
      { 
        for(int j = 0; j < 2; j++)
        {
          int fx = Player2.centerOffsets_Lan[j][0];
          int fy = Player2.centerOffsets_Lan[j][1];
          
          if(players[j].discardCount == 0)
          {
             sprites[37].setFrame(players[j].seat - 4);
             sprites[37].drawFrame(screenGraphics, 13, 0, fx * 28 - bonusPoints + 13, fy * 28 - bonusLives + 11, 0);
          }
        }
      }  

      for(int j= 0; j < players.length; j++)
      {
         if(gameMode == 1)
           sprites[37].setFrame(players[j].seat - 4);
         else 
           sprites[37].setFrame(players[j].seat);

         players[j].drawTiles();
         players[j].drawHints();
      }

      if(gameMode != 1)
      {
        screenGraphics.setColor(0);
        screenGraphics.drawRect(x, y, w, h);
      }
      
      setClip(0, 0, 320, 220);

      // Scroll range follows board height in gameMode 1 and board width otherwise.
      int limit_ = (gameMode == 1 ? boardHeight : boardWidth);
      int t;
     
      // arrows bounce back and forth
      if(animTick % 30 > 14)
        t = (animTick / 5) % 3;
      else
        t = 3 - (animTick / 5) % 3;
      
      // Each arrow is hidden at its scroll limit, so the right arrow disappears at limit_ - 1.
      if(bonusPoints != limit_ - 1)
        sprites[16].draw(screenGraphics, 1, t + 190, 90, 0);

      if(bonusPoints != 0)
        sprites[16].draw(screenGraphics, 0, 15 - t, 90, 0);

      if(bonusLives != 0)
        sprites[16].draw(screenGraphics, 0, 125, 10 - t, 4);

      if(bonusLives != limit_ - 1)
        sprites[16].draw(screenGraphics, 0, 125, t + 200, 5);
      break;
    }
    
    case 7:
    {      
      String str = colorNames[players[currentPlayer].seat];
      
      if(!autoPlay && players[currentPlayer].isSpecialTile(gameMode))
        str = colorName;
      
      String p_color_r = null;
      
      // In autoPlay the seat label is always used, and its default label is drawn below it.
      if(autoPlay)
      {
        str = colorNames[players[currentPlayer].seat];
        p_color_r = defaultLabels[players[currentPlayer].seat];
      }
      
      setClip(0, 0, 320, 220);
      
      drawResultScreen(getString(104), str,
                       5, 40, 33);
                        
      if(p_color_r != null)
        sprites[10].drawText(screenGraphics,
          p_color_r, 110, 135, 3);

      break;
    }
    
    case 8:
    {      
      // Unlike case 1, this background appears only in autoPlay.
      if(dropFrames < 16 && players[(currentPlayer + players.length - 1) % players.length].discardCount >= 1 && !players[currentPlayer].isReady() && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && players[currentPlayer].discardCount >= 1 && autoPlay)
      {
        drawTableBackground(dropFrames, 8, stage);
      }

      // The result text waits until dropFrames reaches 16.
      if(dropFrames >= 16)
      {
        if(!autoPlay && players[currentPlayer].isSpecialTile(gameMode))
        {
          String p_color = colorName;
          drawResultScreen(getString(94), p_color,
             5, 40, 40);
        }

        if(autoPlay)
        {
          String p_color = colorNames[players[currentPlayer].seat];
          String p_color_r = defaultLabels[players[currentPlayer].seat];
          drawResultScreen(getString(94), p_color,
             5, 40, 20);
          sprites[10].drawText(screenGraphics, p_color_r, 110, 130, 3);
        }
      }
      break;
    }

    case 9:
    {
      String str = colorNames[players[currentPlayer].seat];
      
      if(!autoPlay && players[currentPlayer].isSpecialTile(gameMode))
        str = colorName;
      
      drawBidScreen(str, 162, 5, 40, true);

      break;
    }

    case 10:
    {
      // animFrame steps 0 to 3 every two ticks unless animFrozen holds it.
      if (!animFrozen)
          animFrame = (animTick / 2) % 4;
           
      setClip(0, 0, 320, 220);
      
      drawDirectionPad();
      break;
    }
    
    case 11:
    {
      // Writes the same per-mode records as case 0, then resets moveMade.
      if(gameMode == 2)
      {
        if(moveMade) logRecord(1, 3, false);
      }
      else if(gameMode == 3)
      {
        if(moveMade) logRecord(1, 5, false);
      }
      else if(gameMode == 1)
      {
        if(moveMade) logRecord(1, 4, false);
      }
      else if(gameMode == 0 && moveMade)
      {
        logRecord(1, 2, false);
      }
      
      setClip(0, 0, 320, 220);
      
      drawDirectionChoice();
      
      moveMade = false;
      break;
    }

    case 12:
    {
      setClip(0, 0, 320, 220);
      
      drawBidScreen(getString(233), 230, 5, 40, true);
      break;
    }

    default:
      break;
  }

  // States 10 and 11 draw no bottom-right indicator.
  if(gameState != 10 && gameState != 11)
  {
    // The turn banner uses dropFrames <= 16, one frame longer than the < 16 tests above; the
    // second branch covers autoPlay in gameState 8 only.
    if(dropFrames <= 16 && !players[currentPlayer].finished && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && gameState != 2 && gameState != 0 && gameState != 9 && players[currentPlayer].discardCount >= 1 && players[(currentPlayer - 1 + players.length) % players.length].discardCount >= 1 && !autoPlay)
    {
      drawTurnBanner(dropFrames, 221, 190);
    }
    else if(dropFrames <= 16 && !players[currentPlayer].finished && bonusTable[0] + bonusTable[1] + bonusTable[2] + bonusTable[3] < players.length - 1 && !confirmedAction && gameState == 8 && players[currentPlayer].discardCount >= 1 && players[(currentPlayer - 1 + players.length) % players.length].discardCount >= 1 && autoPlay)
    {
      drawTurnBanner(dropFrames, 221, 190);
    }
    else 
    {
      setClip(0, 0, 320, 220);
      
      if(gameMode == 1)
        sprites[30].drawFrame(screenGraphics, 0, 0, 224, 190, 0);
      else
        sprites[30].drawFrame(screenGraphics, 0, 0, 221, 190, 0);
        
      // Frames are numbered from 1, so seat 0 uses frame and tint 1.
      int q = players[currentPlayer].seat + 1;

      sprites[46].setFrame(q);
      sprites[46].setTint(q, 255, true, false);
      
      if(gameMode == 1)
        sprites[46].drawAligned(screenGraphics, cardImageIndex[currentPlayer], 230, 196, 0);
      else
        sprites[46].drawAligned(screenGraphics, cardImageIndex[currentPlayer], 227, 196, 0);
    }
  }    
 
  // The state screen is drawn only when the current player's seat is the active colour, and never
  // in gameState 4.
  if(confirmedAction && gameState != 4)
  {
    if(players[currentPlayer].seat == activeColor)
      drawStateScreen();
  }
}
}
