import com.nokia.mid.ui.FullCanvas;
import java.util.Stack;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static final byte LEVEL_COUNT;
	private static final byte[] keyCodes;
	private static final short[][] columnOffsets;
	private static byte[][][] animTable2;
	private static Thread gameThread;
	public static GameCanvas instance;
	private static byte phase;
	public static short screenWidth;
	public static short screenHeight;
	public static int eventFlags;
	public static byte cursorDx;
	public static byte audioMode;
	private static Stack frameStack;
	private static Stack deferredKeys;
	private static int idleCount;
	private static byte effectId;
	private static byte[] cellFlags;
	private static byte[][] neighborOffsets;
	private static short[] cellIndex;
	private static short gridWidth;
	private static short[] tileIndex;
	private static short[] cellKinds;
	private static byte[][] cellLayerA;
	private static short[][] mapEdges;
	private static byte[][] cellBounds;
	private static byte[] cellActive;
	private static short[] bonusTable;
	private static short[][] cameraPos;
	private static short[] blockedRect;
	private static short[] targetPos;
	private static short activeCard;
	private static short currentCell;
	private static short[] cellIndexRow;
	private static byte[][] entityPhase;
	private static short[][] unitStats;
	private static short[][] entityPosition;
	private static short[][] anchorPoints;
	private static byte[][][] spriteData;
	private static byte turn;
	private static int moveCount2;
	private static int[][] actionState;
	private static byte actionType;
	private static int[] actionTimer;
	private static short[][] animFrames;
	private static short[] exitIndex;
	private static byte stage;
	private static int lastKeyCode;
	private static byte[] cellMask;

	private static final void updateTurn() {
			Object o = null;
			int t = 0;
			int ta = 0;
			// The scan radius is 5 on turn 1 and 3 otherwise.
			int cnt = (byte) ((turn == 1) ? 5 : 3);
			short aux = cellIndexRow[activeCard];
			// collectCells returns the count in element 0, followed by that many cell indices. Any
			// exception in the loop ends it silently and the method goes on.
			short[] cels = collectCells(currentCell, (byte)cnt, (byte)cnt, (byte)8, false, 0, 3);
			try {
				for(int i = 0; i < cels[0]; i++) {
					short s = cels[i + 1];
					cellLayerA[2][cellIndex[s] & 65535] = 1;
					if((cellFlags[s] & 2) == 2) {
						int b = tileIndex[s] & 0xFF;
						switch((int)cellKinds[b]) {
							case 128:
							case 83:
							case 78:
							case 110:
							case 56:
							case 55:
							case 61:
							case 109:
							case 9:
							case 8:
							case 25:
							case 7:
								cellActive[b] = 0;
								break;
							default:
								if((int)cellKinds[b] <= 175 && (int)cellKinds[b] >= 160)
									cellActive[b] = 0;
								break;
						}
					}
				}
			} catch(Exception exc){}
			// Only results 0 and 1 qualify, picking unit 2 or 3, and only while that unit's [4] is
			// -1. State 2 later turns the zone visits below into actions 31 and 32.
			int r = nextRandom(1000);
			if(moveCount2 >= 5 && (r >= 0) && (r < 2) && (unitStats[(2 + r)][4] == (short)-1)) {
				unitStats[2 + r][3] = (short)-100;
				unitStats[2 + r][4] = (short)2;
			}
			if(turn == 1) {
				// Each visit to this zone with no action pending advances moveCount2 from -1
				// through 1, 2, 3 and 4 to 5. Every step resets unitStats[1][3] to 0, so it must
				// go negative again before the next step.
				if(unitStats[1][3] < 0 && actionState[0][0] == -1 && cellBounds[0][aux] >= 56 && cellBounds[0][aux] <= 58 && cellBounds[2][aux] <= 47 && cellBounds[2][aux] >= 44) {
					switch(moveCount2) {
						case -1:
							moveCount2 = (byte)1;
							actionType = (byte)25;
							eventFlags |= 256;
							effectId = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							unitStats[5][0] = (byte)3;
							unitStats[5][2] = (short)1;
							unitStats[5][3] = (short)-5;
							break;
						case 1:
							moveCount2 = (byte)2;
							actionType = (byte)26;
							eventFlags |= 256;
							effectId = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = (int)1;
							actionState[0][2] = (int)5;
							actionState[0][0] = (int)2;
							actionState[0][1] = unitStats[5][7];
							actionTimer[0] = (int)0;
							actionTimer[1] = (int)20;
							unitStats[5][3] = (short)-5;
							unitStats[5][0]++;
							break;
						case 2:
							moveCount2 = (byte)3;
							actionType = (byte)47;
							eventFlags |= 256;
							effectId = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = (int)4;
							actionState[0][2] = (int)9;
							actionState[0][0] = (int)3;
							actionState[0][1] = unitStats[9][7];
							actionTimer[0] = (int)0;
							actionTimer[1] = (int)50;
							unitStats[9][0] = (byte)2;
							unitStats[9][3] = (short)-5;
							break;
						case 3:
							moveCount2 = (byte)4;
							actionType = (byte)27;
							eventFlags |= 256;
							effectId = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = (int)3;
							actionState[0][2] = (int)8;
							actionState[0][0] = (int)4;
							actionState[0][1] = unitStats[8][7];
							actionTimer[0] = (int)0;
							actionTimer[1] = (int)50;
							unitStats[2][3] = (short)-10;
							unitStats[2][4] = (short)1;
							unitStats[3][3] = (short)-10;
							unitStats[3][4] = (short)1;
							unitStats[8][0] = (byte)9;
							unitStats[8][3] = (short)-5;
							break;
						case 4:
							moveCount2 = (byte)5;
							actionType = (byte)30;
							eventFlags |= 256;
							effectId = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = (int)-1;
							actionState[0][2] = (int)-1;
							actionState[0][0] = (int)-1;
							actionState[0][1] = (int)-1;
							unitStats[6][3] = (short)-5;
							unitStats[6][0] = (byte)1;
							unitStats[10][3] = (short)-5000;
							unitStats[7][3] = (short)-1000;
							unitStats[7][0] = (byte)1;
							unitStats[10][0] = (byte)1;
							break;
						default:
							if(actionState[0][0] == -1) {
								try {
									eventFlags |= 256;
									effectId = (byte)0;
									unitStats[1][3] = 0;
									unitStats[1][4] = (short)-1;
									actionState[0][3] = nextRandom(3);
									actionState[0][0] = (int)unitStats[1][5];
									if(actionState[0][0] == 4) {
										// An even value arms unit 3 and an odd value or 0 arms
										// unit 2. So 0 arms both, 1 arms only unit 2 and 2 arms
										// only unit 3. The action type is 42 plus the value.
										if(((actionState[0][3] & 1) == 0)) {
											unitStats[3][3] = (short)-10;
											unitStats[3][4] = (short)1;
										}
										if(((actionState[0][3] & 1) != 0) || actionState[0][3] == 0) {
											unitStats[2][3] = (short)-10;
											unitStats[2][4] = (short)1;
										}
										actionType = (byte)(42 + actionState[0][3]);
									} else if(actionState[0][0] == 2) {
										if((int)unitStats[unitStats[1][2]][0] == 4) {	
											actionType = (byte)37;
										} else {
											actionType = (byte)46;
										}
									} else if(((int)actionState[0][0]) == 3) {
										actionType = (byte)51;
									}
									// unitStats[1][2] is read here and in the lines below before
									// it is reset to -1. Moving the reset up would index row -1,
									// and the catch would drop the rest of the step.
									actionState[0][2] = (int)unitStats[1][2];
									actionState[0][1] = unitStats[actionState[0][2]][7];
									actionTimer[0] = (int)0;
									actionTimer[1] = (int)20;
									setRouteDirections((byte)actionType, unitStats[1][6]);
									unitStats[unitStats[1][2]][3] = (short)-5;
									unitStats[unitStats[1][2]][0]++;
									unitStats[unitStats[1][2]][4] = (short)1;
									unitStats[1][6] = (short)-1;
									unitStats[1][2] = (short)-1;
									unitStats[1][5] = (short)-1;
								} catch(Exception exc) {}
							}
							break;
					}//end switch
				} else if(unitStats[3][3] < 0 && cellBounds[0][aux] >= 29 && cellBounds[0][aux] <= 32 && cellBounds[2][aux] <= 50 && cellBounds[2][aux] >= 45) {
					if(unitStats[3][4] != 2) {
						if(moveCount2 == 4) {
							actionType = (byte)29;
							eventFlags |= 256;
							effectId = (byte)0;
							// Case 3 starts this counter at 3 and each armed zone visit decrements
							// it. Reaching 1 is turned into -1, so both zones must be visited
							// before the stage 9 step can finish.
							actionState[0][3]--;
							if(actionState[0][3] == 1) {
								actionState[0][3] = -1;
							}
							entityPhase[activeCard][5] = (byte)17;
						} else if(moveCount2 >= 5 && actionState[0][0] == 4 && (int)unitStats[3][4] != 2) {
							actionType = (byte)29;
							eventFlags |= 256;
							setRouteDirections((byte)actionType, (short)actionState[0][1]);
							effectId = (byte)0;
							entityPhase[activeCard][5] = (byte)17;
							actionState[0][3]--;
							// After the decrement, a value still at or above zero becomes -1 and a
							// negative one becomes 1. With both units armed (value 0), the first
							// visit gives 1 and the second gives -1. With one unit armed (1 or 2),
							// a single visit gives -1, which the stage 9 check below needs.
							actionState[0][3] = (actionState[0][3] >= 0) ? (int)-1 : (int)1;
						}
					} else {
						eventFlags |= 256;
						actionType = (byte)31;
						effectId = (byte)0;
					}
					// Clearing [3] and [4] makes each arming fire once.
					unitStats[3][3] = 0;
					unitStats[3][4] = (short)-1;
				} else if(unitStats[2][3] < 0 && cellBounds[0][aux] >= 26 && cellBounds[0][aux] <= 28 && cellBounds[2][aux] <= 36 && cellBounds[2][aux] >= 34) {
					if((int)unitStats[2][4] != 2) {
						if(moveCount2 == 4) {
							actionType = (byte)28;
							eventFlags |= 256;
							effectId = (byte)0;
							actionState[0][3]--;
							if(actionState[0][3] == 1) {
								actionState[0][3] = -1;
							}
							entityPhase[activeCard][5] = (byte)17;
						} else if(moveCount2 >= 5 && actionState[0][0] == 4 && (int)unitStats[2][4] != 2) {
							actionType = (byte)28;
							eventFlags |= 256;
							setRouteDirections((byte)actionType, (short)actionState[0][1]);
							effectId = (byte)0;
							actionState[0][3]--;
							actionState[0][3] = (actionState[0][3] >= 0) ? (int)-1 : (int)1;
							entityPhase[activeCard][5] = (byte)17;
						}
					} else {
						eventFlags |= 256;
						actionType = (byte)32;
						effectId = (byte)0;
						audioMode = 1;
						cursorDx = 0;
					}
					unitStats[2][3] = 0;
					unitStats[2][4] = (short)-1;
				}
			}//end if turn
			else if(turn == 0) {
				try {
					if(cellBounds[0][aux] >= 66 && actionState[0][0] == 3 && (int)entityPhase[0][5] == 18) {
						if(moveCount2 < 5) {
							unitStats[1][3] = -3;
							unitStats[1][4] = 1;
						}
						actionState[0][0] = -1;
						actionType = 0x31;
						eventFlags |= 256;
						effectId = (byte)0;
						entityPhase[0][5] = 0;
						actionState[0][2] = -1;
						actionState[0][1] = -1;
						actionState[0][3] = -1;
						// ta is half of entityPhase[0][0] plus four per unit type. With
						// entityPhase[0][0] = 5 and t = 1, ta = 2 + 4 = 6, the source tile is 62
						// and its kind grows by 6.
						t = unitStats[0][6];
						ta = (entityPhase[0][0] >> 1) + (t * 4);
						short s = tileIndex[(t == 0) ? 57 : ((t == 1) ? 62 : 64)];
						cellKinds[s] += (entityPhase[0][0] >> 1) * 3;
						mapEdges[s][0] = (short)(targetPos[0] - spriteData[0x000D][4][ta]);
						mapEdges[s][1] = (short) ((targetPos[1] - (spriteData[0x000D][1][ta] & 0x000000FF)) + 2 + spriteData[0x000D][5][ta]);
						short placed = clampPosition((short)(mapEdges[s][0] + 14 - spriteData[2][4][cellKinds[s]]), (short)(mapEdges[s][1] - spriteData[2][5][cellKinds[s]]), -1);
						placeUnit(placed, t, (short)((t == 0) ? 57 : ((t == 1) ? 62 : 64)), (short)turn, true);
						// Prefers the cell two steps along neighbour direction 2 plus three cells.
						// If that cell's low five flag bits exceed 1, it falls back to two rows
						// straight above.
						currentCell = (short)(placed + (neighborOffsets[(placed / gridWidth) & 1][2] << 1) + 3);
						if((cellFlags[currentCell] & 31) > 1) {
							currentCell = (short)(placed - (gridWidth << 1));
						}
						indexToCell(currentCell, targetPos);
						anchorPoints[activeCard][0] = targetPos[0];
						anchorPoints[activeCard][1] = targetPos[1];
						// Centres the camera on the target, clamped to bonusTable as min x, min y,
						// max x, max y. Math.max is applied last, so a map smaller than the screen
						// pins to the minimum edge. When LEVEL_COUNT is 8 or 12, the view sits 40
						// pixels higher.
						if(LEVEL_COUNT == 8 || LEVEL_COUNT == 12) {
							cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth),bonusTable[0]);
							cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, bonusTable[3] - screenHeight),bonusTable[1]);
						} else {
							cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth),bonusTable[0]);
							cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), bonusTable[3] - screenHeight),bonusTable[1]);
						}
						updatePlayerCell();
						buildPath();
						cameraPos[0][1] = -1;
						cameraPos[1][1] = -1;
						blockedRect[0] = (short)(cameraPos[0][0] - 42);
						blockedRect[1] = (short)(cameraPos[1][0] - 21);
						setSlotCell(currentCell, activeCard, true);
						anchorPoints[activeCard][0] = targetPos[0];
						anchorPoints[activeCard][1] = targetPos[1];
						entityPhase[activeCard][2] = (byte)0;
						playSound(1);
					}
				} catch(Exception exc) {}
			}//endif turn
			try {
				short[] cells = collectCells((short)(currentCell - (gridWidth << 2)), (byte)5, (byte)5, (byte)4, false, 0, 3);
				if(cells[0] >= 1) {
					for(int i = 0; i < cells[0]; i++) {
						short s;
						// Only tiles below 13 whose entity belongs to the side on turn are
						// examined. t is reused here as that tile index.
						if((s = cells[i + 1]) > -1 && (int)tileIndex[s] < 13 && (int)entityPhase[tileIndex[s]][6] == turn) {
							switch((int)(t = tileIndex[s])) {
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 0x0000000A:
									if(((int)unitStats[t][4] > 0) && actionState[0][0] == -1 && moveCount2 >= 5) {
										// Stage 2 gives kind 3, stages 4 and 11 give kind 2, and
										// stage 8 gives kind 4. Any other stage leaves the kind at
										// -1, yet the unit still advances a stage and the timers
										// restart.
										switch((int)unitStats[t][0]) {														
											case 2:
												actionState[0][0] = 3;
												break;
											case 4:
											case 11:
												actionState[0][0] = 2;
												break;
											case 8:
												actionState[0][0] = 4;
												break;
										}
										actionState[0][2] = t;
										actionState[0][1] = unitStats[t][7];
										actionState[0][3] = nextRandom(3);
										if(actionState[0][0] == 4) {
											// Same split as the scripted branch: 0 arms units 2
											// and 3, an odd value arms unit 2 and any other even
											// value arms unit 3. The action type is 39 plus the
											// value.
											if((actionState[0][3] & 1) == 0) {
												unitStats[3][3] = -100;
												unitStats[3][4] = 1;
											}
											if(((int)(actionState[0][3] & 1)) != 0 || (int)actionState[0][3] == 0) {
												unitStats[2][3] = -100;unitStats[2][4] = 1;
											}
											actionType = (byte)(39 + actionState[0][3]);
										} else if(actionState[0][0] == 2) {
											if((int)unitStats[t][0] == 4) {
												actionType = (byte)38;
											} else {
												actionType = 0x2D;
												}
										} else if(((int)actionState[0][0]) == 3) {
											actionType = 0x32;
										}
										unitStats[t][0]++;
										unitStats[t][3] = -3;
										unitStats[t][4] = 1;
										eventFlags |= 256;
										effectId = 0;
										setRouteDirections((byte)actionType, unitStats[t][7]);
										// If this unit was the one queued in unitStats[1][2], the
										// queue is emptied so the scripted branch does not start
										// the same action again.
										if((t == (int)unitStats[1][2])) {
											unitStats[1][2] = -1;
											unitStats[1][5] = -1;
											unitStats[1][6] = -1;
											unitStats[1][3] = 1;
											unitStats[1][4] = -1;
										}
										actionTimer[0] = 0;actionTimer[1] = 20;
									} else if((int)actionState[0][2] == t) {
										boolean ok = false;
										// Stages 6 and 13 finish when entityPhase[0][5] is 16.
										// Stage 9 needs 17 and actionState[0][3] at or below -1.
										if(unitStats[t][0] == 6 || unitStats[t][0] == 13) {
											if((int)entityPhase[0][5] == 16) {
												ok = true;
											}
										}
										if(unitStats[t][0] == 9 && (int)entityPhase[0][5] == 17) {
											ok = ((actionState[0][3] <= -1)) ? true : false;
										}
										if(ok) {
											unitStats[t][0]++;
											unitStats[t][3] = (short) -3;
											if(moveCount2 < 5) {
												unitStats[1][3] = -3;
												unitStats[1][4] = 1;
											}
											actionState[0][0] = -1;
											actionType = 0x23;
											eventFlags |= 256;
											effectId = 0;
											entityPhase[0][5] = 0;
											actionState[0][2] = -1;
											actionState[0][1] = -1;
											actionState[0][3] = -1;
											playSound(1);
										}
									}
									break;
							}
						}
					}
				}
			} catch(Exception exc){}
		}
	/**
	 * For each row of table p, finds the first 1 at index 1 or later and overwrites its two
	 * neighbours in place. The slot before it gets 3 plus bits 4 to 7 of d, and the slot after it
	 * gets 2 plus bits 0 to 3; for d = 0x21 that writes 5 and 3. A 1 in the last slot leaves the
	 * row unchanged. The marker itself stays, so later calls rewrite the same slots.
	 */
	private static final void setRouteDirections(int p, short d) {
		for(int j = 0; j < animTable2[p].length; j++) {
			for(int k = 1; k < animTable2[p][j].length; k++) {
				if(animTable2[p][j][k] == 1) {
					if((k + 1 < animTable2[p][j].length)) {
						animTable2[p][j][k-1] = (byte)(3 + ((d >> 4) & 0x000F));
						animTable2[p][j][k+1] = (byte)(2 + ((d >> 0) & 0x000F));
						}
					break;
				}
			}
		}
	}
	/**
	 * Moves unit uidx from cell p to pos only when side is the current turn, but the slot
	 * bookkeeping at the end runs for either side. Unit registry codes carry bit 2048, while
	 * setSlotCell uses 4096. Always returns 0.
	 */
	private static final int placeUnit(short pos, int unit, short p, short side, boolean modif) {
		boolean ally = (side == turn) ? true : false;
		int colIdx = 0;
		int cw = 0;
		short[] xy = new short[2];
		Object o = null;
		int idx = 0;
		int c = 0;
		if(ally) {
			cellFlags[pos] |= 2;
			cellFlags[p] &= ~2;
			short uidx = tileIndex[p];
			byte w = spriteData[2][7][cellKinds[uidx]];
			byte h = spriteData[2][8][cellKinds[uidx]];
			byte off_ca = (byte) 2;
			short code = (short) (uidx | 2048);
			removeFromCell(exitIndex[unit], (int) code);
			exitIndex[unit] = (short) registerCell(pos, code);
			tileIndex[pos] = uidx;
			tileIndex[p] = -1;
			// The old w by h footprint is cleared before the new one is marked.
			short[] freeded = collectCells(p, w, h, off_ca, false, (int) 2, (int) 3);
			for(int f = 0; f < freeded[0]; f++) {
				cellFlags[freeded[f + 1]] &= ~2;
				tileIndex[freeded[f + 1]] = -1;
				}
				collectCells(pos, w, h, off_ca, true, (int)uidx, (int) 3);
				int[] a = cellToOffsets((int)pos);
				// Rows 0 and 1 both take a[0] and rows 2 and 3 both take a[1], so the bounds
				// shrink to the single cell.
				cellBounds[1][uidx] = (byte) a[0];
				cellBounds[2][uidx] = (byte) a[1];
				cellBounds[0][uidx] = (byte) a[0];
				cellBounds[3][uidx] = (byte) a[1];
				indexToCell(pos, xy);
				if(modif){
					mapEdges[uidx][0] = (short)(xy[0] + spriteData[2][4][cellKinds[uidx] & 0xFF]);
					mapEdges[uidx][1] = (short)(xy[1] + spriteData[2][5][cellKinds[uidx] & 0xFF]);
				}
				}
		// exitIndex holds three fields per unit: the registry handle at unit, the cell at unit + 3
		// and the side at unit + 6.
		exitIndex[unit+3] = pos;
		exitIndex[unit+6] = side;
		return 0;
	}
	// Searches the neighbours of pos for a cell that side "unit" may enter; with p false, moves the matching slots instead
	private static final int findFreeCell(short pos,boolean p, short unit, boolean check, int mark) {
		byte block = (byte)(pos / gridWidth  & 1);
		int j;
		boolean cont = false;
		short np = pos;
		if(p) {
			// With check true, np never leaves pos, so every pass tests pos itself.
			for(j = 0; j < neighborOffsets[block].length; j++) {
				if(!check) {
					np = (short)(pos + neighborOffsets[block][j]);
				}
				if(turn == unit) {
					if((cellFlags[np] & 31) <= 1) {
						cont = true;
					}
				} else if((cellMask[np] >> unit & 1) != 0) {
					cont = true;
				}
				if(cont) {
					if(mark != -1) {
						releaseCell(np, (short)(mark - 5), (short)(mark - 4), unit);
						return np;
					}
					return np;
				}
			}
		} else {
				for(j = 0; j < 6; j++) {
					if(animFrames[j][1] == np) {
						releaseCell((short)(j + 1), j,
								np, unit);
					}
				}
			}
		// Also the result whenever p is false.
		return -1;
	}
	/**
	 * Single-cell counterpart of placeUnit for the six animFrames slots, each holding registry
	 * handle, cell and side.
	 */
	private static final void releaseCell(short pos, int p, short unit, short side) {
		boolean ally = (side == turn) ? true : false;
		int colIdx = 0;
		int idx = 0;
		short[] xy = new short[2];
		Object o = null;
		if(ally) {
			cellFlags[pos] |= 2;
			cellFlags[unit] &= ~2;
			short uidx = tileIndex[unit];
			short code = (short) (uidx | 2048);
			removeFromCell(animFrames[p][0], (int) code);
			animFrames[p][0] = (short) registerCell(pos, code);
			tileIndex[pos] = uidx;
			tileIndex[unit] = -1;
			int[] a = cellToOffsets((int)pos);
			cellBounds[1][uidx] = (byte) a[0];
			cellBounds[2][uidx] = (byte) a[1];
			cellBounds[0][uidx] = (byte) a[0];
			cellBounds[3][uidx] = (byte) a[1];
			indexToCell(pos, xy);
				mapEdges[uidx][0] = (short)(xy[0] + spriteData[2][4][cellKinds[uidx]]);
				mapEdges[uidx][1] = (short)(xy[1] + spriteData[2][5][cellKinds[uidx]]);
		}
		animFrames[p][1] = pos;
		animFrames[p][2] = side;
	}
	private static final void setSlotCell(int np, short enity, boolean simulated) {
		int point = 0;
		short prev = entityPosition[enity][0];
		if(simulated) {
			// A previous cell at or beyond the end of cellFlags counts as none.
			if((prev) < cellFlags.length) {
				tileIndex[prev] = -1;
				cellFlags[prev] &= ~4;
			}
			short idx = (short) (enity | 4096);
			removeFromCell((short)entityPhase[enity][4], (int) idx);
			// Removal returns early, so entityPosition keeps the old cell.
			if(np == -1) {
				entityPhase[enity][5] = (byte)-1;
				anchorPoints[enity][0] = (short)0;anchorPoints[enity][1] = (short)0;
				return;
			}
			entityPhase[enity][4] = registerCell((short)np, idx);
			cellFlags[np] |= 4;
			tileIndex[np] = enity;
			int[] a = cellToOffsets(np);
			short s = cellIndexRow[enity];
			cellBounds[0][s] = (byte) a[0];
			cellBounds[1][s] = cellBounds[0][s];
			cellBounds[2][s] = (byte) a[1];
			cellBounds[3][s] = cellBounds[2][s];
		}
		// With simulated false, only this position is recorded.
		entityPosition[enity][0] = (short)np;
	}

	@Override
	/**This method used by javax.microedition.lcdui.Canvas*/
	public final void keyPressed(int i) {
		// While any of bits 18 to 20 (0x1C0000) of eventFlags is set, presses are not queued, but
		// lastKeyCode is still updated.
		if((eventFlags & 1835008) == 0) {
			frameStack.push(new Integer(i));
		}
		lastKeyCode = i;
	}

	@Override
	/**This method used by javax.microedition.lcdui.Canvas*/
	public final void keyReleased(int i) {
		// Releases are queued whatever eventFlags holds.
		deferredKeys.push(new Integer(i));
	}

	@Override
	/**This method used by javax.microedition.lcdui.Canvas*/
	public final void keyRepeated(int i) {
		// Repeats are queued as fresh presses, so they pass through the same eventFlags gate.
		keyPressed(i);
	}

	/**
	 * Keeps one bit per key in idleCount. The FullCanvas arrow codes -1 to -4 share bits 0 to 3
	 * with keypad 2, 8, 6 and 4. Select (-5 or 5) is bit 4, soft keys -6 and -7 are bits 5 and 6,
	 * star is bit 7 and hash is bit 8.
	 */
	private static void setKeyState(int code, boolean state) {
		int check = -1;
		// Digit codes 48 to 57 map to bits 9 to 18, so pressing '2' sets both bit 0 and bit 11.
		// Codes below 48 give a value under 9 and skip the digit bit.
		int posKey = 9 + code - 48;//'0'
		switch(code) {
		case -1:
		case 50:
			check = 0;
			break;
		case -2:
		case 56:
			check = 1;
			break;
		case -3:
		case 52:
			check = 3;
			break;
		case -4:
		case 54:
			check = 2;
			break;
		case -5:
		case 53:
			check = 4;
			break;
		case -6:
			check = 5;
			break;
		case -7:
			check = 6;
			break;
		case 42:
			check = 7;
			break;
		case 35:
			check = 8;
			break;
		}//end key code
		if(check != -1) {
			if(state) {
				idleCount |= 1 << check;
			} else {
				idleCount &= ~(1 << check);
			}
		}
		if((posKey) >= 9) {
			if(state) {
				idleCount |= 1 << posKey;
			} else {
				idleCount &= ~(1 << posKey);
			}
		}
	}

}
