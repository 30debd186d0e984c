import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A FullCanvas whose run() serves both the game loop and a one-shot loader thread. State is packed
 * into currentState and eventFlags. Bits 3-5 select the mode (8, 16 or 32). Bits 6-9 hold a step
 * counter for timed transitions. 0x100 raises an action overlay, 0x40000 requests a load, 0x80000
 * a delayed transition and 0x100000 a fade.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	
	public static final byte LEVEL_COUNT;
	private final static  byte LEVEL_COUNT2;
	private final static byte MODE_F;
	private static short stateValue;
	private final static short[][] columnOffsets;
	private static final byte[] layoutMasks;
	private final static byte[] keyCodes;
	private final static byte[] cheatKeyCodes;
	private final static Random random;
	private static byte[][] flagTable;
	private static byte[][][] animTable2;
	public static boolean running;
	public static boolean active;
	private static Thread gameThread;
	private static Thread loaderThread;
	public static GameCanvas instance;
	private static byte phase;
	public static short screenWidth;
	public static short screenHeight;
	public static int currentState;
	public static int eventFlags;
	public static byte cursorDx;
	public static byte audioMode;
	private static Stack frameStack;
	private static Stack deferredKeys;
	private static int idleCount;
	public static Image[] icons;
	public static int animFrame;
	private static byte effectId;
	private static byte menuPage;
	private static byte menuPage2;
	private static int actionDelay;
	private static int loadProgress;
	private static int fadeAmount;
	private static Image[] bufferImages;
	private static Graphics[] bufferGraphics;
	private static byte bufferIndex;
	private static boolean musicOn;
	private static boolean altLayout;
	private static byte levelIndex;
	private static byte heightTiles;
	private static int lastKeyCode;	
	private static short activeCard;
	private static short currentCell;
	private static byte[] entityMode;
	private static byte[][] entityPhase;
	private static short[][] unitStats;
	private static int hitFlag;
	private static byte activeAttackers;
	private static byte turn;
	private static int moveCount2;
	private static int[][] actionState;
	private static byte actionType;
	private static int morale;
	private static int energy;
	private static int[] actionTimer;
	private static int[] gameClock;
	private static short[][] animFrames;
	/**
	 * Both threads run this same instance, so the current thread decides which branch runs.
	 */
	public final void run() {
        if (Thread.currentThread() == gameThread) {
            // Branches that don't set sleepTime keep the previous iteration's value; 300 ms
            // applies only until one does.
            long sleepTime = 300L;
            // 游戏循环
            while (running) {
                if (active) {   
                try {
                    // The state is settled only while eventFlags equals currentState; otherwise
                    // the loop only advances the pending transition.
                    if(currentState == eventFlags){
                        int keyCode = 0;
                        // Pressed keys are replayed before the releases further down, so a press
                        // and release queued in the same tick still register.
                        while (!frameStack.empty()) {
                            keyCode = ((Integer) frameStack.pop()).intValue();
                            setKeyState(keyCode, true);
                        }
                        // Bit 32 becomes confirm (0x8) and bit 64 becomes back (0x10). They are
                        // turned into a handleKeyPress call later in this same tick.
                        if((idleCount & 32) != 0){
                            animFrame |= 0x8;
                            idleCount = 0;
                        }else if((idleCount & 64) != 0){
                        	animFrame |= 0x10;
                        	idleCount = 0;
                        }else{
                            // Only the mode bits 3-5 are tested here; any other value does nothing
                            // this tick.
                            switch(currentState & 56){
                            case 8:
                                sleepTime = 100;
                                if(idleCount != 0 && menuPage2 < animTable2.length)
                                    moveCursor(idleCount, animTable2[menuPage2].length, menuPage2);
                                break;
                        		case 32: sleepTime = 3000;
                        		// Example: currentState 161 has step 2 in bits 6-9, so phaseStep
                        		// is 1. At 3000 ms per tick the countdown advances one step every
                        		// three seconds.
                        		int phaseStep = (currentState >> 6 & 15) - 1;
                        		// 262177 is the load request bit plus base state 33 at step 0.
                        		if(phaseStep == 1) eventFlags  = 262177; 
	                        	else if(phaseStep == 0){
	                        		eventFlags  = 1048737;
	                        		sleepTime = 100;
	                        		fadeAmount = -8;
	                        	}else{
	                        		// Keeps the low six bits and writes the decremented step back,
	                        		// so the next tick reads one step lower.
	                        		currentState &= 0x3f;
	                        		currentState |= phaseStep << 6;
	                        		eventFlags = currentState;
	                        	}
	                        	break;
                            case 16:
                            	// The stored key is cleared after one use, so a cheat code is
                            	// handled once.
                            	if(lastKeyCode != 0){
                                    handleCheatKey(lastKeyCode);
                                    lastKeyCode = 0;
                                }
                                // While the overlay bit is set, play is paused and the keys only
                                // move the overlay cursor.
                                if((currentState & 256) == 256)
                                    moveCursor(idleCount, animTable2[actionType].length, actionType);
                                else {
                                    // 100 frames make one unit of gameClock[1], 60 of those make
                                    // one of gameClock[2], and 24 end the run. Energy drops by one
                                    // per 100 frames but never below 5.
                                    if(++GameCanvas.gameClock[0] == 100){
                                        GameCanvas.gameClock[0] = 0;
                                        gameClock[1]++;
                                        GameCanvas.energy--;
                                        if(energy < 5)
                                            energy = 5;
                                        if(gameClock[1] == 60){
                                            gameClock[2]++;
                                            gameClock[1] = 0;
                                            gameClock[0] = 0;
                                            if(gameClock[2] == 24){
                                                actionType = 54;
                                                eventFlags |= 0x100;
                                                effectId = 0;
                                                // This leaves the mode switch, so this tick skips
                                                // the action timer and drawing.
                                                break;
                                            }
                                        }
                                    }
                                    // A negative actionTimer[0] means no action is timing. Each
                                    // unit of actionTimer[1] lasts 60 frames, counting 59 down
                                    // past 0.
                                    if(actionTimer[0] >= 0){
                                        actionTimer[0]--;
                                        if(actionTimer[0] < 0){
                                            actionTimer[1]--;
                                            if(actionTimer[1] < 0){
                                                if(moveCount2 >= 5){
                                                    switch(actionState[0][2]){
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                    case 8:
                                                    case 9:
                                                    case 10:
                                                        actionType = 48;
                                                        effectId = 0;
                                                        eventFlags |= 0x100;
                                                        break;
                                                    default:
                                                        break;
                                                    }
                                                }
                                                // -1 stops the timer, so the check runs only once
                                                // per action.
                                                actionTimer[0] = -1;
                                            }else
                                                actionTimer[0] = 59;
                                        }
                                    }
                                    sleepTime = 30;
                                    clearFlags();
                                    processInput(idleCount);
                                    rebuildSprites();
                                    rebuildPlayfield();
                                    sortObjects();
                                    drawSprites(bufferGraphics[bufferIndex]);
                                }
                                break;
                        	}
                        }
                        // Releases wait until every queued press has been applied.
                        while (!deferredKeys.empty() && frameStack.empty()){
                            keyCode = ((Integer) deferredKeys.pop()).intValue();
                            setKeyState(keyCode, false);
                        }
                        // Confirm (0x8) maps to key 1 and back (0x10) maps to key 2.
                        if ((keyCode = animFrame & 0x18) != 0){
                            animFrame &= ~keyCode;
                            handleKeyPress(keyCode >> 3);
                            idleCount = 0;
                            // Fresh stacks drop any input queued before the state change.
                            frameStack = new Stack();
                            deferredKeys = new Stack();
                        }
                        // The load request wins over a fade. A delayed transition is left to the
                        // countdown branch. Otherwise the new state takes effect at once through
                        // resetGame.
                        if(currentState != eventFlags){
                            if((eventFlags & 0x40000) == 262144){
                                try{
                                    loadProgress = 0;
                                    loaderThread = new Thread(instance);
                                    loaderThread.start();
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }else if((eventFlags & 1048576) == 1048576)
                            	fadeAmount = -8;
                            else if((eventFlags & 524288) != 524288)
                            	resetGame();
                        }
                    }else{
                        // Transitions advance in 50 ms ticks.
                        sleepTime = 50L;
                        if((eventFlags & 1048576) != 1048576){
                            if((eventFlags & 524288) == 524288){
                                actionDelay--;
                                if(actionDelay == 0) try{
                                    int step;
                                    // For delayed transitions, bits 6-9 pick the next stage once
                                    // actionDelay reaches zero.
                                    switch(step = eventFlags >> 6 & 15){
                                        case 1: 
                                        // Shifting binds tighter than OR. Step 1 gives 524297 | 2
                                        // << 6 = 524425, which is the same base state at step 2.
                                        case 2: eventFlags = 524297 | step + 1 << 6;
                                        actionDelay = 12; break;
                                        case 3: eventFlags = 9; 
                                        resetGame(); break;
                                        case 5: eventFlags = 524305 | step + 1 << 6; 
                                        actionDelay = 6; 
                                        Thread.sleep(500L); 
                                        break;
                                        case 6: eventFlags = 17; 
                                        resetGame(); break;
                                        case 7: eventFlags = 524305 | step + 1 << 6;
                                        // actionType 52 and 54 return to the top menu page. Other
                                        // action types go to page 13.
                                        menuPage2 = (byte) ((actionType == 52 || actionType == 54) ? 0 : 13);
                                        cursorDx = 0;
                                        audioMode = -1;
                                        actionDelay = 6; 
                                        Thread.sleep(500L); 
                                        break;
                                        case 8: eventFlags = (actionType == 52 || actionType == 54) ? 9 : 1611;
                                        menuPage2 = (byte) ((actionType == 52 || actionType == 54) ? 0 : 13); 
                                        resetGame();
                                        cursorDx = 0; 
                                        audioMode = -1;
                                        break;
                                        case 9: eventFlags = 524305 | step + 1 << 6;
                                        cursorDx = 0;
                                        audioMode = 1;
                                        actionDelay = 6; 
                                        Thread.sleep(500L); 
                                        break;
                                        case 10: switch(turn){
                                            case 0: 
                                            	eventFlags = 6732; 
                                            	break;
                                            case 1: 
                                            	eventFlags = menuPage2 == 17 ? 10828 : 14924;
                                            	break;
                                            case 2: 
                                            	eventFlags = menuPage2 == 20 ? 19020 : 23116;
                                            	break;
                                            case 3: eventFlags = 27212; 
                                        	}
                                            resetGame();
                                            cursorDx = 0; 
                                            audioMode = 1;
                                            break;
                                    }
                                }catch(Exception ex) { }
                            }
                        // the fade counter moves toward zero from either side
                        }else if((fadeAmount += (fadeAmount < 0 ? 1 : -1)) == 0 && ((eventFlags &= ~1048576) & 0x3f) == 33){
                            try{
                                // Reached only when the fade counter hits zero and the low six
                                // bits are 33. The fade bit is cleared only at that moment.
                                switch(eventFlags >> 6 & 15){
                                case 0:
                                    bufferImages[0] = Image.createImage(animTable2[23][0][0] + 2, flagTable[1][0] << 1);
                                    bufferGraphics[0] = bufferImages[0].getGraphics();
                                    bufferGraphics[0].fillRect(0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
                                    drawTileRow(bufferGraphics[0], animTable2[23][0], 1, flagTable[1][0] + 2, 0);
                                    // A positive fadeAmount counts down for 9 ticks before the
                                    // next step runs.
                                    fadeAmount = 9;
                                    eventFlags = 1048673; 
                                    break;
                                case 1: Thread.sleep(2000L); 
                                fadeAmount = -8; 
                                eventFlags = 1048737; 
                                break;
                                case 2: 
                                    bufferImages = new Image[2];
                                    bufferGraphics = new Graphics[2];
                                    bufferImages[0] = Image.createImage(screenWidth, screenHeight);
                                    bufferGraphics[0] = bufferImages[0].getGraphics();
                                    bufferImages[1] = Image.createImage(icons[1].getWidth() + 85, icons[1].getHeight());
                                    bufferGraphics[1] = bufferImages[1].getGraphics();
                                    bufferGraphics[1].fillRect(0, 0, bufferImages[1].getWidth(), bufferImages[1].getHeight());
                                    bufferGraphics[0].fillRect(0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
                                    drawFrame(bufferGraphics[0], false, true);
                                    fadeAmount = 9;
                                    eventFlags = 1048801; 
                                    break;
                                case 3: 
                                	Thread.sleep(1000L); 
                                	// 524361 is a delayed transition to state 9 at step 1. At 12
                                	// ticks of 50 ms, each stage waits about 600 ms.
                                	eventFlags = 524361; 
                                	actionDelay = 12;
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }	
                if( running && active) {
                    this.repaint();
                    this.serviceRepaints();
                }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
               }
              try {
                  Thread.sleep(sleepTime);
              } catch (Exception ex) {
              }
            }
       } else if (Thread.currentThread() == loaderThread) {
            // The loader thread paints one frame, loads images, then keeps repainting until
            // loadProgress reaches 10. That takes at least about one second at 100 ms per frame.
            try {
                refreshBuffers();
                advanceLoadFrame();
                loadImages();
                while (loadProgress < 10) { 
                   advanceLoadFrame();
                   Thread.sleep(100L);
                }
                // Clearing the load bit lets the game loop see the finished transition.
                eventFlags &= ~0x40000;
                resetGame();
                // 17 | 0x80140 = 524625, a delayed transition at step 5 that starts after 5 ticks.
                if(eventFlags == 17) {eventFlags |= 0x80140; actionDelay = 5;}
                Thread.sleep(1000L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
      }
   }
	private void advanceLoadFrame() {
      this.repaint();
      this.serviceRepaints();
      ++loadProgress;
   }
	/**
	 * key 1 is confirm and key 2 is back. In mode 8 the low three bits count menu depth. Each
	 * confirmed level stores its chosen item plus one in a three-bit field at bit 3*depth.
	 */
	private static void handleKeyPress(int key){
		switch(currentState & 56){
		case 8: effectId = 0;
			if(key == 1){
			    key = (currentState & 7) + 1;
				// Example: currentState 9 (depth 1) with the cursor on item 0 gives 1 << 6 | 8 | 2
				// = 74. Items 1 and 2 give 138 and 202. Only the low three bits of the cursor fit
				// the field.
				eventFlags = (animFrame & 7) + 1 << 3 * key  | (currentState & ~7) | key;
			}else if(key == 2 && audioMode != -1){
				if((key = (currentState & 7)) > 1)
				    eventFlags = (currentState & ~(7 | (0x7 << 3 * key))) | (key - 1);
			}else if(key == 2 && audioMode == -1) return;
			// The previous audioMode and cursorDx are saved so the default case can restore them
			// when the new state has no page.
			final byte mask = audioMode;
			key = cursorDx;
			audioMode = 2;
			cursorDx = 0;
			switch(eventFlags){
			case 9: 
				menuPage2 = 0; 
				audioMode = -1; 
				break;
			case 74: 
				menuPage2 = 1;
				break;
			case 138: 
				menuPage2 = 2;
				break;
			case 202: 
				menuPage2 = 3; 
				cursorDx = -1;
				break;
			case 587: 
				menuPage2 = 11; 
				cursorDx = 0;
				audioMode = 1;
				break;
			case 266: 
				menuPage2 = 4; 
				cursorDx = 0;
				audioMode = 1;
				break;
			case 651: 
				menuPage2 = 5; 
				cursorDx = -1;
				break;
			case 1163: 
				menuPage2 = 6; 
				cursorDx = -1;
				break;
			case 1675: 
				menuPage2 = 7; 
				break;
			case 9868: 
				menuPage2 = 8; 
				cursorDx = 0;
				audioMode = 1;
				break;
			case 13900: 
				menuPage2 = 15; 
				cursorDx = 0;
				audioMode = 1;
				break;
			case 5772: 
				menuPage2 = (byte)(altLayout ? 10 : 9); 
				cursorDx = 0;
				audioMode = 1;
				break;
			case 46669: 
				menuPage2 = 0; 
				eventFlags = 9; 
				resetGame();
				audioMode = -1;
				break;
			case 1611: 
				menuPage2 = 13; 
				cursorDx = 0;
				audioMode = -1;
				break;
			case 42573: 
				eventFlags = 1611; 
				resetGame();
				menuPage2 = 13; 
				cursorDx = 0;
				audioMode = -1;
				break;
			case 9804: 
				saveState(); 
				menuPage2 = 14; 
				cursorDx = 0;
				audioMode = -1;
				break;
			case 43597:
			case 59981: 
				turn = 2;
				eventFlags = 262161;
				actionDelay = 15;	
				break;
			case 4684: 
				eventFlags = 262161; 
				turn = 1; 
				actionDelay = 15;
				break;
			case 47693: 
				turn = 0;
				eventFlags = 262161;
				actionDelay = 15;	
				break;
			case 38541:
				altLayout = !altLayout;
				eventFlags = 1675; 
				menuPage2 = 7;
				break;
			case 39501:
			case 51789: 
				turn = 1;
				eventFlags = 262161;
				actionDelay = 15;	
				break;
			case 55885: 
				turn = 3;
				eventFlags = 262161;
				actionDelay = 15;	
				break;
			case 5196: 
				if(openStore(false)){
					closeStore();
					loadState();
				}
				currentState = 1099;
				eventFlags = 262161; 
				actionDelay = 15;
				break;
			case 1099: 
				if(openStore(false)){
			      closeStore();
			      menuPage2 = 12;
			      cursorDx = 0;
			      audioMode = 1;
				}
				break;
			case 5708: 
				eventFlags = 524625; 
				actionDelay = 6;
				break;
			case 42637: 
				eventFlags = 1675; 
				menuPage2 = 7; 
				break;
			case 2635: 
				eventFlags = 524625; 
				actionDelay = 6;
				break;
			case 779: 
				DMt.getInstance().startGame();
				break;
			// An unlisted path is refused and the menu stays where it was.
			default: 
				eventFlags = currentState; 
				audioMode = mask;
				cursorDx = (byte)key;
			}
			break;
		case 16:
			switch(currentState){
	        case 273:
	            eventFlags &= ~0x100;
	            effectId = 0;
	            switch(actionType){
	            case 57: 
	            	actionType = 52;
	                eventFlags |= 0x100;
	                effectId = 0;
	                break;
	            case 49:
	            case 35: 
	            	morale += 10;
		            // The remaining time is folded into one value, e.g. actionTimer[1] 3 and
		            // actionTimer[0] 30 give 3 + 6 = 9.
		            actionTimer[2] = actionTimer[1] + actionTimer[0] / 5;
		            actionTimer[0] = -1;
		            actionTimer[1] = -1;
		            break;
	            case 53: 
	            	// Back dismisses action 53 without resolving anything.
	            	if(key == 2) break;
	            	// otherwise resolves the pending action like case 48
	            case 48:
	            	if(actionState[0][2] > 7){ 
	            		
	            		// Follow-up placement happens only when entityPhase[0][5] is 0. It is
	            		// forced to 0 afterwards either way.
	            		if(entityPhase[0][5] == 0){
	            			switch(actionState[0][0]){
		            		case 2: 
		            			findFreeCell(animFrames[actionState[0][2] - 5][1], false, animFrames[actionState[0][2] - 5][2], false, actionState[0][2]);
		            			break;
		            		case 3: 
		            			key = unitStats[actionState[0][2]][6];
		            			if(key != -1) placeUnit((short)(key == 0 ? 57 : key == 1 ? 62 : 64), (short)key, (short)2751, (short)0, true); break;
		            		}
	            		}
	            		if(unitStats[actionState[0][2]][1] != 2){ 
			                unitStats[actionState[0][2]][0]++;
			                unitStats[actionState[0][2]][3] = -3;
	            		}else unitStats[actionState[0][2]][4] = -10;
	            		entityPhase[0][5] = 0;
		                // -1 throughout marks no pending action. processInput and the frame timer
		                // test for it.
		                actionState[0][0] = -1;
		                actionState[0][2] = -1;
		                actionState[0][1] = -1;
		                actionState[0][3] = -1;
		                actionTimer[2] = -1; actionTimer[0] = -1; actionTimer[1] = -1;
		            }else if(actionState[0][2] <= 7){
		                actionType = 52;
		                eventFlags |= 0x100;
		            } 
		            break;
	            case 28:
	            // Once moveCount2 reaches 5, the effect applies only when nextRandom(4) returns 0.
	            // actionType 28 and 29 address unitStats rows 2 and 3.
	            case 29: if(moveCount2 >= 5 && nextRandom(4) != 0) break;
	                    unitStats[actionType - 26][4] = 2;
	        			unitStats[actionType - 26][3] = -2; break;
	            case 31: 
	            	energy = 100;
	            	break;
	            case 32: 
	            	if(key == 1){
	            		energy = Math.min(100, energy + 20);
			            morale -= 5;	
	            	}
	            	break;
	            case 52:
	            case 54: 
	            	eventFlags = 524745; 
	            	actionDelay = 5;
	            	break;
	            }
	            break;
	        case 17: 
	        	eventFlags = 524745; 
	        	actionDelay = 5;
		}
		}
		// Every handled key except the early return resets the cursor to the first item.
		animFrame = 0;
	}
	/**
	 * Moves the cursor through a list of param entries. Where animTable2[24][0][index] is 0, the
	 * keys move effectId instead.
	 */
	private static void moveCursor(int flags, int param, int index){
		if(index < 0) return;
		if ((flags & 0x1) != 0) {
			if (index < animTable2[24][0].length && animTable2[24][0][index] != 0){
				// Adding param before the modulo keeps the result non-negative: from 0 with 5
				// entries, up gives 4.
				animFrame = (animFrame - 1 + param) % param;
			}else effectId = (byte)Math.max(0, effectId - 1);
		} else if ((flags & 0x2) != 0) {
			if (index < animTable2[24][0].length && animTable2[24][0][index] != 0){
				animFrame = (animFrame + 1) % param;
			}else effectId = (byte)Math.min(param - menuPage, effectId + 1);
		} else if ((flags & 0x10) != 0) {
			animFrame |= 0x8;
		}
		// Clearing idleCount makes one held key move the cursor once.
		idleCount = 0;
	}
	/**
	 * Maps bits 0-8 to directions 0-7, and the lowest mapped bit wins. Bit 4 has no direction.
	 * Returns -1 when no bit maps.
	 */
	private static final byte maskToDirection(int mask){
		byte dir = -1;
		for(int i = 0; i < 9; ++i){
			if((mask & (1 << i)) != 0){
				switch(i){
        		case 0: dir = 3; break;
        		case 1: dir = 4; break;
        		case 2: dir = 5; break;
        		case 3: dir = 2; break;
        		case 5: dir = 6; break;
        		case 6: dir = 1; break;
        		case 7: dir = 0; break;
        		case 8: dir = 7; break;
				}
				// altLayout turns every direction by one step, wrapping 7 to 0.
				if(altLayout){
		    		dir = (byte)((dir + 1) & 7);
				}
				 // While entityPhase[0][5] is 18, only odd directions count. The one opposite the
				 // current facing sets hitFlag and keeps the facing.
				 if(entityPhase[0][5] == 18){
			        if((dir & 0x1) == 0) dir = -1;
			        else{
			        	if((entityPhase[0][0] - dir + 8 & 7) == 4){
			        		hitFlag = 1;
			        		dir = entityPhase[0][0];
			        		break;
			        	}
			        }
			    }
				if(dir != -1) return dir;
			}
		}
		return dir;
	}
	/**
	 * Reads direction bits from mask bits 10-18 and a key from the low nibble. It then updates the
	 * active entity's heading and mode before running one step of the game.
	 */
	private static void processInput(int mask){
		// Bit 4 is removed because maskToDirection gives it no direction.
		int flags = (mask >> 10) & 0x1FF & ~0x10;
        int key = mask & 0xF;
		// With an action pending and moveCount2 at 5 or more, bit 0x100 opens overlay 53. That
		// skips movement for this frame.
		if((mask & 0x100) == 0x100 && actionState[0][0] != -1 && moveCount2 >= 5){
			actionType = 53;
			effectId = 0;
			eventFlags |= 0x100;
			audioMode = 1; 
			cursorDx = 0;
			return;
		}
        if((mask & 0x80) == 0x80){
            musicOn = !musicOn;
            if(musicOn) actionType = 55;
            else actionType = 56;
            effectId = 0;
            eventFlags |= 0x100;
        }
        // The four low-nibble keys set bits 1, 3, 5 and 7, which maskToDirection maps to 4, 2, 6
        // and 0.
        switch(key){
        case 0x1: flags |= 0x2; break;
        case 0x8: flags |= 0x8; break;
        case 0x4: flags |= 0x20; break;
        case 0x2: flags |= 0x80; break;
        }
        if(entityMode[activeCard] != 1 && flags != 0){
            entityPhase[activeCard][1] = maskToDirection(flags);
            // A new heading saves the current mode in entityPhase[][3]. The next mode is 1 when
            // entityPhase[][2] is even and below 4, otherwise 2.
            if(entityPhase[activeCard][1] != entityPhase[activeCard][0] && entityPhase[activeCard][1] != -1){
            	entityPhase[activeCard][3] = entityMode[activeCard];
                if((entityPhase[activeCard][2] & 0x1) == 0 && entityPhase[activeCard][2] < 0x4)
                    entityMode[activeCard] = 1;
                else entityMode[activeCard] = 2;
            }else if(entityPhase[activeCard][1] != -1)
                entityMode[activeCard] = 2;
            else{
                entityMode[activeCard] = 0;
                entityPhase[activeCard][1] = entityPhase[activeCard][0];
            }
        }
        key = 0;
        switch(entityMode[activeCard]){
	        case 1:
	            advanceSlot(activeCard);
	            if(entityMode[activeCard] != 0 && entityPhase[0][5] != 18)
	                break;
	            entityPhase[activeCard][3] = entityMode[activeCard];
	            entityMode[activeCard] = 2;
	            break;
	        case 2: 
	        	// With no input and an even entityPhase[][2], the saved mode is restored once and
	        	// then cleared to -1. Otherwise the mode becomes 0.
	        	if(flags == 0 && (entityPhase[activeCard][2] & 0x1) == 0){
		            if(entityPhase[activeCard][3] != -1){
		                entityMode[activeCard] = (byte)entityPhase[activeCard][3];
		                entityPhase[activeCard][3] = (byte)-1;
		                break;
		            }
		            entityMode[activeCard] = 0;
	        	}
	        	break;
	        default:
	            break;
        }
        // Any exception here abandons the rest of this frame's update without stopping the loop.
        try{
            updateAllAnimations();
            updateCursor(currentCell, (byte)3);
            final short cell = (short)entityPhase[activeCard][0];
            if(entityMode[activeCard] == 2)
                moveUnit(flags, cell);
            hitFlag = 0;
            updateTurn();
            updateEnemyAi();
        }catch(Exception ex) { }
	}
	/**
	 * Unless flag is set, it refuses while moveCount2 is below 5, while unit 1 is busy, or when a
	 * target of 7 or below clashes with an action 5-7 in progress.
	 */
	private static final boolean selectTarget(short target, boolean flag){
        if((moveCount2 < 5 && !flag) || (unitStats[1][3] < 0 && unitStats[1][4] != 0 && !flag))
            return false;
        if(!flag && target <= 7 && ((actionState[0][2] <= 7 && actionState[0][2] >= 5) || (unitStats[1][2] <= 7 && unitStats[1][2] >= 5)))
            return false;
        playSound(0);
        int unitType = 0;
        // Only unitStats codes 2, 4, 8 and 11 map to a type; any other code gives 0.
        switch(unitStats[target][0]){
        case 2: unitType = 3; break;
        case 11:
        case 4: unitType = 2; break;
        case 8: unitType = 4; break;
        }
        // -1000 marks unit 1 as busy, which makes later calls without flag return false.
        unitStats[1][3] = -1000;
        if(target <= 7) unitStats[1][4] = 1;
        else unitStats[1][4] = 0;
        unitStats[1][2] = target;
        unitStats[1][5] = (short)unitType;
        unitStats[1][6] = unitStats[target][7];
        return true;
    }
}
