import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so the methods below share one board and one active unit,
 * and expect the tables to be filled before they run.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	public static final byte LEVEL_COUNT;
	private static final byte MODE_D;
	private static final byte MODE_E;
	private static final byte MODE_F;
	private static short barWidth;
	private static final byte[] layoutMasks;
	private static final byte[] keyCodes;
	private static final byte[] cheatKeyCodes;
	private static final short[][] columnOffsets;
	private static byte[][][] animTable2;
	public static boolean active;
	private static Thread gameThread;
	private static byte glyph;
	public static Image[] spriteImages;
	private static byte bufferIndex;
	private static byte[] cellFlags;
	private static byte[][] neighborOffsets;
	private static byte[][] cellCodes;
	private static short cellCount;
	private static short[][] buckets;
	private static short gridWidth;
	private static short[] tileIndex;
	private static short[] cellIndex2;
	private static short[] cellKinds;
	private static byte[][] cellLayerA;
	private static short[][] mapNodes;
	private static short[][] mapEdges;
	private static byte[][] cellBounds;
	private static byte[] cellActive;
	private static byte[] animState;
	private static short[] objectStart;
	private static short[] colSpans;
	private static byte levelIndex;
	private static byte heightTiles;
	private static short moveCount;
	private static short[] activeIds;
	private static int cellRemainder;
	private static int cellQuotient;
	private static short[][] cameraPos;
	private static short activeCard;
	private static byte[][] dialogFrames;
	private static byte[] entityMode;
	private static short[] cellIndexRow;
	private static byte[][] entityPhase;
	private static short[][] unitStats;
	private static short[][] anchorPoints;
	private static short cellTotal;
	private static short entryCount;
	private static byte[][][] spriteData;
	private static ObjectList board;
	private static ObjectList minimap;
	private static Object[] drawItems;
	private static short drawCount;
	private static byte turn;
	private static byte[] saveBuffer;
	private static RecordStore recordStore;
	private static String recordName;

	/**
	 * Moves the point one step in direction 0-7: 0 is +y, 2 is -x, 4 is -y, 6 is +x, and odd
	 * values are the diagonals between them. Any other value leaves the point as it is. Compound
	 * assignment narrows back to short, so results outside the short range wrap around.
	 */
	private static final void shiftPoint(short[] point, int stepX, int stepY, int dir) {
		int dx = 0;
		int dy = 0;
		switch (dir) {
		case 0:
			dy += stepY;
			break;
		case 1:
			dx -= stepX;
			dy += stepY;
			break;
		case 2:
			dx -= stepX;
			break;
		case 3:
			dx -= stepX;
			dy -= stepY;
			break;
		case 4:
			dy -= stepY;
			break;
		case 5:
			dx += stepX;
			dy -= stepY;
			break;
		case 6:
			dx += stepX;
			break;
		case 7:
			dx += stepX;
			dy += stepY;
			break;
		default:
			break;
		}
		point[0] += dx;
		point[1] += dy;
	}
	
	private static final void updateCursor(short cell, byte side) {
		boolean flag = false;
		int row = 0;
		int width = 0;
		// Phases 1, 3, 5 and 7 fall through to their even neighbour's values and also set flag,
		// which allows the retry below. A phase of -1 matches no case and keeps 0 and 0.
		switch (entityPhase[activeCard][1]) {
		case 0:
			width = 3; row = 0;
			break;
		case 1:
		case 3:
			flag = true;
		case 2:
			width = 1; row = 0;
			break;
		case 4:
			width = 1; row = 2;
			break;
		case 5:
		case 7:
			flag = true;
		case 6:
			width = 3; row = 2;
			break;
		}
		short[] hits;
		// Here row and width are passed as collectCells' value and step, so they pick the
		// neighborOffsets directions used to walk a side-by-side square.
		if ((hits = collectCells(cell, side, side, (byte) 16, false, row, width))[0] == 0 && flag)
			switch (entityPhase[activeCard][1]) {
			case 1:
			case 5:
				// If the first walk finds nothing, it is retried along the other diagonal
				// direction. 4 - width turns 1 into 3 and 3 into 1, and 2 - row swaps 0 and 2.
				hits = collectCells(cell, side, side, (byte) 16, false, row, 4 - width);
				break;
			case 3:
			case 7:
				hits = collectCells(cell, side, side, (byte) 16, false, 2 - row, width);
			}
		if (hits[0] > 0)
			for (int i = 1; i <= hits[0]; i++)
				claimSlot(hits[i]);
	}

	private static final boolean claimSlot(int slot) {
		boolean ok = false;
		int cell;
		// tileIndex is compared by its low byte, so the -1 written on release reads as 255,
		// meaning empty. Only stored values 0-254 can be told apart from empty.
		if ((cell = tileIndex[slot] & 255) != 255 && animState[cell] == 0) {
			// 10 encodes phase 1 with countdown 1, so the stepAnimation call right after it
			// reaches zero and starts the move at once.
			animState[cell] = 10;
			stepAnimation(cell);
			ok = true;
		}
		return ok;
	}

	// probe: report whether the target cells are free; otherwise claim them and release the previous ones
	private static final boolean checkMove(int cell, byte dir, short from, short to, short except, boolean probe) {
		byte w = spriteData[2][7][from];
		byte h = spriteData[2][8][from];
		// Flag 4 marks blocking cells. The probe succeeds only if the target footprint contains
		// none of them.
		short[] blocked = collectCells(to, w, h, (byte) 4, false, 2, 3);
		if (probe) {
			return blocked[0] == 0;
		}
		short[] cells;
		// Passing true marks every in-range cell of the new footprint with flag 16 and makes this
		// cell its owner in tileIndex.
		short first = (cells = collectCells(to, w, h, (byte) 16, true, cell, 3))[1];
		short last = cells[cells[0]];
		int[] firstOff = cellToOffsets(first);
		cellBounds[1][cellIndex2[cell] & 0xFFF] = (byte) firstOff[0];
		cellBounds[2][cellIndex2[cell] & 0xFFF] = (byte) firstOff[1];
		int[] lastOff = cellToOffsets(last);
		cellBounds[0][cellIndex2[cell] & 0xFFF] = (byte) lastOff[0];
		cellBounds[3][cellIndex2[cell] & 0xFFF] = (byte) lastOff[1];
		// The old footprint is measured with the neighbouring frame (from + 1 or from - 1),
		// because that is the frame the object was drawn with before this move.
		short[] released = collectCells(except, spriteData[2][7][from + (dir == 0 ? 1 : -1)], 
				spriteData[2][8][from + (dir == 0 ? 1 : -1)], (byte) 16, false, 2, 3);
		for (int i = 1; i <= released[0]; i++) {
			// -17 is ~16, so only the occupied bit is cleared.
			cellFlags[released[i]] &= -17;
			tileIndex[released[i]] = -1;
		}
		// Outside probe mode the result is always false, so callers must only test the probe call.
		return false;
	}
	
	// animState bits: 0 direction, 1-2 phase, 3-6 countdown
	private static final void stepAnimation(int cell) {
		byte frame;
		// Only phases 1 and 2 are in motion. Phase 0 is idle and 3 is cleared to 0 when reached.
		// The countdown fits 4 bits, and 15 << 3 | 6 | 1 is 127, the largest signed byte.
		int nibble = animState[cell] >> 1 & 3;

		if (nibble > 0 && nibble < 3) {
			byte nextFrame = (byte) ((frame = (byte) (animState[cell] >> 3 & 15)) - 1);
			byte dir = (byte) (animState[cell] & 1);

			if (nextFrame == 0) {
				// Phase 1 moves to the shifted position (dir 1), and phase 2 moves back to
				// objectStart (dir 0).
				dir = (byte) (2 - nibble);
				short from = (short) (cellKinds[cellIndex2[cell] & 0xFFF] + dir);
				short to;
				// Bits 12-14 of cellIndex2 select a direction in cellCodes, with the row parity of
				// objectStart choosing the parity table.
				if (dir == 1)to = (short) (objectStart[cell] + cellCodes[objectStart[cell] / gridWidth & 1][cellIndex2[cell] >> 12 & 7]);
				else to = objectStart[cell];

				if (checkMove(cell, dir, from, to, (short) -1, true)) {
					short previous;
					// When the target equals the recorded position, the footprint is left alone
					// and only the phase advances.
					if (to != (previous = colSpans[cell]))
						checkMove(cell, dir, from, to, previous, false);
					colSpans[cell] = to;
					nibble++;
				} else {
					dir = (byte) (1 - dir);
				}
				if (nibble == 2)
					nextFrame = 15;
				else if (nibble == 3) {
					nibble = 0;
					dir = 0;
				}
			}
			animState[cell] = (byte) ((dir & 1) | ((nibble & 3) << 1) | (nextFrame << 3));
		}
	}

	private static final void updateAllAnimations() {
		for (int cell = 0; cell < cellTotal; cell++) {
			stepAnimation(cell);
		}
	}

	// turns entityPhase[slot][0] one step toward entityPhase[slot][1] over the 8 directions
	private static final void advanceSlot(int slot) {
		int current = entityPhase[(int) slot][0];
		byte target;
		// A target of -1 means no turn is pending.
		if ((target = entityPhase[(int) slot][1]) == -1)
			return;
		if (current != target) {
			int direct;
			int wrap;
			if (current < target) {
				direct = target - current;
				wrap = current - target + 8;
			} else {
				direct = current - target;
				wrap = target - current + 8;
			}
			// The unit turns the shorter way around the 8 directions. For example, from 1 to 6 the
			// direct way is 5 steps and the wrapping way 3, so it goes 1, 0, 7, 6. At exactly 4
			// apart it takes the wrapping way.
			if (wrap > direct) {
				if (target > current) {
					current++;
					current &= 7;
				} else if (--current < 0)
					current += 8;
			} else if (target > current) {
				if (--current < 0)
					current += 8;
			} else {
				current++;
				current &= 7;
			}
			entityPhase[(int) slot][0] = (byte) current;
		}
		if (entityPhase[(int) slot][0] == entityPhase[(int) slot][1]) {
			// Once facing the target, the queued mode in [3] takes effect, and both [1] and [3]
			// are cleared to -1.
			entityMode[(int) slot] = entityPhase[(int) slot][3];
			entityPhase[(int) slot][3] = -1;
			entityPhase[(int) slot][1] = -1;
		}
	}
	
	private static final void rebuildPlayfield() {
		// Odd rows are staggered, so the base column depends on the row parity.
		int baseX = (cellQuotient & 1) == 0 ? cellRemainder - 1 : cellRemainder;
		int baseY = cellQuotient - 1;
		short height = (short) heightTiles;
		short span = (short) levelIndex;

		short moveX = 0;
		int axisA = 0;
		moveCount = 0;

		// a previous position is recorded: handle only a change since the last call
		if (cameraPos[0][1] != -1 && cameraPos[1][1] != -1) {
			// position changed: flip the buffer index and store the delta
			if (cameraPos[0][1] != cameraPos[0][0] || cameraPos[1][1] != cameraPos[1][0]) {
				bufferIndex = (byte) (1 - bufferIndex);
				// Index [0] is the current position, [1] the last processed one and [2] their
				// difference, previous minus current. When the position is unchanged, nothing is
				// rescanned.
				cameraPos[0][2] = (short) (cameraPos[0][1] - cameraPos[0][0]);
				cameraPos[1][2] = (short) (cameraPos[1][1] - cameraPos[1][0]);
				cameraPos[0][1] = cameraPos[0][0];
				cameraPos[1][1] = cameraPos[1][0];

				int sx = baseX;
				int sy = baseY;
				if (cameraPos[0][2] != 0) {
					// A horizontal change rescans a 3-column strip of full height: the left edge
					// when the delta is positive, the right edge when it is negative. With no
					// horizontal change this call has zero size.
					moveX = height;
					axisA = 3;
					span -= 3;
					if (cameraPos[0][2] < 0)
						sx += levelIndex - 3;
				}
				collectVisibleCells(sx, sy, axisA, moveX);

				int extraB = 0;
				short moveY = 0;
				int tx = baseX;
				int ty = baseY;
				// The row strip is shortened by 3 and moved off the column strip, so no cell is
				// scanned twice when both axes change.
				if (cameraPos[0][2] > 0)
					tx += 3;
				if (cameraPos[1][2] != 0) {
					extraB = 4;
					moveY = span;
					if (cameraPos[1][2] < 0)
						ty += height - 4;
				}
				collectVisibleCells(tx, ty, moveY, extraB);
			}
			return;
		}

		// no previous position yet: record the current one and use the full width and height
		short heightCopy = height;
		short spanCopy = span;
		cameraPos[0][1] = cameraPos[0][0];
		cameraPos[1][1] = cameraPos[1][0];
		collectVisibleCells(baseX, baseY, spanCopy, heightCopy);
	}
	
	private static final void rebuildSprites() {
		Bounds lb = new Bounds();
		short id;
		drawCount = 0;
		drawItems = null;
		minimap.removeAllElements();
		board.removeAllElements();
		int length = activeIds.length;
		for (int i = 0; i < length; i++)
			if ((id = (short) activeIds[i]) != -1)
				for (int j = 0; j < buckets[id].length; j++)
					addSpriteEntries(buckets[id][j], lb);
		minimap.toArray();
		drawItems = board.toArray();
	}

	private static final void addSpriteEntries(int code, Bounds lb) {
		boolean flag = false;
		// low 10 bits: entry index, next 5 bits: entry kind
		int index = code & 1023;
		int kind = code >> 10 & 31;
		byte img = 0;
		byte set = 0;
		byte offX = 0;
		byte offY = 0;
		short shade = 0;

		try {
			switch (kind) {
			case 4: {
				// Units are drawn only on their own turn.
				if (entityPhase[index][6] != turn)
					return;

				int frame;
				if (index == activeCard) {
					switch (entityPhase[(int) activeCard][5]) {
					case 16:
						set = 3;
						img = layoutMasks[0];
						frame = dialogFrames[entityPhase[(int) activeCard][2] + 4][entityPhase[(int) activeCard][0]];
						break;
					case 17:
						set = 3;
						img = layoutMasks[1];
						frame = dialogFrames[entityPhase[(int) activeCard][2] + 8][entityPhase[(int) activeCard][0]];
						break;
					case 18:
						set = 13;
						img = cheatKeyCodes[(int) unitStats[(int) activeCard][6]];
						// In mode 18 each variant has four frames, and the facing 0-7 is halved to
						// choose one. If that variant's image is not loaded, the base image is
						// used.
						frame = (entityPhase[index][0] >> 1) + (unitStats[index][6] << 2);
						if (spriteImages[(int) img] == null) {
							img = cheatKeyCodes[0];
							frame = entityPhase[index][0] >> 1;
						}
						break;
					default:
						set = 3;
						img = layoutMasks[0];
						frame = dialogFrames[entityPhase[(int) activeCard][2]][entityPhase[(int) activeCard][0]];
					}
				} else {
					short kindId = (short) cellKinds[(int) cellIndexRow[index]];
					frame = dialogFrames[entityPhase[index][2]][entityPhase[index][0]];
					flag = unitStats[kindId][4] > -1;
					if (entityPhase[index][5] == 18) {
						set = 13;
						img = cheatKeyCodes[(int) unitStats[kindId][6]];
						frame = (entityPhase[kindId][0] >> 1) + (unitStats[kindId][6] << 2);
						if (spriteImages[(int) img] == null) {
							img = cheatKeyCodes[0];
							frame = entityPhase[index][0] >> 1;
						}
					} else {
						switch (kindId) {
						case 1:
						case 2:
						case 3:
							set = 6;
							img = (byte) ((byte) 6 * 5);
							shade = (short) (unitStats[kindId][4] <= 2 ? (short) unitStats[kindId][4]
									: (short) (kindId <= 6 ? 1 : 0));
							frame = kindId - 1;
							break;
						case 4:
							set = 5;
							if (entityPhase[(int) 4][5] == 16) {
								if (spriteImages[keyCodes[1]] != null) {
									img = keyCodes[1];
									frame = dialogFrames[entityPhase[index][2] + 4][entityPhase[index][0]];
									break;
								}
								set = 3;
								img = layoutMasks[0];
								frame = dialogFrames[entityPhase[index][2] + 4][entityPhase[index][0]];
								break;
							}
							if (spriteImages[keyCodes[0]] != null) {
								img = keyCodes[0];
								frame = dialogFrames[entityPhase[index][2]][entityPhase[index][0]];
								break;
							}
							set = 3;
							img = layoutMasks[0];
							frame = dialogFrames[entityPhase[index][2]][entityPhase[index][0]];
							break;
						case 5:
							set = 4;
							img = 33;
							shade = 1;
							break;
						// Cases 9, 6 and 7 fall through, so a missing image tries the next one and
						// finally set 4, image 33.
						case 9:
							if (spriteImages[37] != null) {
								set = 9;
								img = 37;
								break;
							}
						case 6:
							if (spriteImages[34] != null) {
								set = 12;
								img = 34;
								shade = 1;
								break;
							}
						case 7:
							if (spriteImages[35] != null) {
								set = 7;
								img = 35;
								shade = 1;
							} else {
								set = 4;
								img = 33;
								shade = 1;
							}
							break;
						case 8:
							if (spriteImages[36] != null) {
								set = 8;
								img = 36;
							} else {
								set = 10;
								img = 38;
							}
							break;
						case 10:
							if (spriteImages[38] != null) {
								set = 10;
								img = 38;
							} else {
								set = 8;
								img = 36;
							}
							break;
						default:
							return;
						}
					}
				}
				lb.kind = 4;
				lb.id = (short) cellIndexRow[index];
				lb.image = img;
				lb.width = (short) (spriteData[set][0][frame] & 255);
				lb.height = (short) (spriteData[set][1][frame] & 255);
				lb.srcX = (short) (spriteData[set][2][frame] & 255);
				lb.srcY = (short) (spriteData[set][3][frame] & 255);
				lb.x = (short) (anchorPoints[index][0] - spriteData[set][4][frame]);
				// The frame's bottom sits on the anchor. For example, anchor y 100, height 20 and
				// offset 3 give y = 100 - 20 + 3 + 2 = 85.
				lb.y = (short) (anchorPoints[index][1] - lb.height + spriteData[set][5][frame] + 2);
				if (clipToScreen(lb)) {
					board.addElement(new Bounds(lb));
					drawCount = (short) (drawCount + (short) 1);
					// Only units whose stat [4] is at least 0 get the marker from set 14, which is
					// placed above the sprite.
					if (flag) {
						short haloShade = shade;
						lb.kind = 32;
						lb.id = (short) haloShade;
						lb.image = 44;
						lb.width = (short) (spriteData[14][0][(int) haloShade] & 255);
						lb.height = (short) (spriteData[14][1][(int) haloShade] & 255);
						lb.srcX = (short) (spriteData[14][2][(int) haloShade] & 255);
						lb.srcY = (short) (spriteData[14][3][(int) haloShade] & 255);
						lb.x = (short) (anchorPoints[index][0] - (short) 1);
						lb.y -= lb.height + (short) 4;
						board.addElement(new Bounds(lb));
						drawCount = (short) (drawCount + (short) 1);
					}
				}
				return;
			}
			case 8:
				if (cellLayerA[0][index] == -1)
					break;
				int spriteIdx = cellLayerA[0][index] & 255;
				// Once [2] is set, the alternate sprite and the second position pair are used.
				if (cellLayerA[2][index] != -1) {
					spriteIdx = (short) cellLayerA[1][index];
					lb.x = mapNodes[2][index];
					lb.y = mapNodes[3][index];
				} else {
					lb.x = mapNodes[0][index];
					lb.y = mapNodes[1][index];
				}
				byte img2 = spriteData[1][7][spriteIdx];
				lb.srcX = (short) (spriteData[1][2][spriteIdx] & 255);
				lb.srcY = (short) (spriteData[1][3][spriteIdx] & 255);
				lb.width = (short) (spriteData[1][0][spriteIdx] & 255);
				lb.height = (short) (spriteData[1][1][spriteIdx] & 255);
				lb.image = img2;
				lb.kind = 8;
				lb.id = (short) (index + 13 + entryCount);
				if (clipToScreen(lb)) {
					board.addElement(new Bounds(lb));
					drawCount = (short) (drawCount + (short) 1);
				}
				break;
			case 16:
				// Kind 16 turns its index into the owning object's index and its frame into the
				// base frame plus the direction bit, then continues as kind 2.
				code = cellKinds[cellIndex2[index] & 4095] + (animState[index] & 1);
				if ((animState[index] & 1) != 0) {
					offX = (byte) spriteData[2][4][(int) (cellKinds[cellIndex2[index] & 4095] + 1)];
					offY = (byte) spriteData[2][5][(int) (cellKinds[cellIndex2[index] & 4095] + 1)];
				}
				index = cellIndex2[index] & 4095;
			case 2:
				// cellActive starts at -1, set by clearFlags, so each object is drawn at most once
				// per rebuild even when several buckets list it.
				if (cellActive[index] == -1) {
					cellActive[index] = 0;
					if (kind == 2)
						code = (short) cellKinds[index];
					byte img3 = (byte) spriteData[2][6][code];
					lb.kind = (byte) kind;
					lb.id = (short) index;
					lb.image = img3;
					lb.width = (short) (spriteData[2][0][code] & 255);
					lb.height = (short) (spriteData[2][1][code] & 255);
					lb.srcX = (short) (spriteData[2][2][code] & 255);
					lb.srcY = (short) (spriteData[2][3][code] & 255);
					lb.x = (short) (mapEdges[index][0] + offX);
					lb.y = (short) (mapEdges[index][1] + offY);
					if (clipToScreen(lb)) {
						board.addElement(new Bounds(lb));
						drawCount = (short) (drawCount + (short) 1);
						// Only codes 162, 163, or 214 and above with cellBounds[0] below 60, get
						// the extra mark. It is centred on the object and raised by nextRandom(2).
						if (code != 162 && code != 163 && (code < 214 || cellBounds[0][index] >= 60))
							return;
						lb.x = (short) (mapEdges[index][0]
								+ ((spriteData[2][0][code] & 255) >> 1));
						lb.y = (short) mapEdges[index][1];
						lb.kind = 32;
						lb.id = (short) 7;
						lb.image = 44;
						lb.width = (short) (spriteData[14][0][(int) (short) 7] & 255);
						lb.height = (short) (spriteData[14][1][(int) (short) 7] & 255);
						lb.srcX = (short) (spriteData[14][2][(int) (short) 7] & 255);
						lb.srcY = (short) (spriteData[14][3][(int) (short) 7] & 255);
						lb.y -= lb.height + nextRandom(2);
						lb.x -= lb.width >> 1;
						board.addElement(new Bounds(lb));
						drawCount = (short) (drawCount + (short) 1);
					}
				}
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static final void clearFlags() {
		int length = cellActive.length;
		for (int i = 0; i < length; i++)
			cellActive[i] = -1;
		length = cellLayerA[2].length;
		for (int i = 0; i < length; i++)
			cellLayerA[2][i] = -1;
	}


	private static short[] collectCells(short start, byte width, byte height, byte flag, boolean probe, int value, int step) {
		int colPar;
		// Row parity selects which neighborOffsets table applies, and it alternates on every row.
		int rowPar = colPar = start / gridWidth & 1;
		short[] hits = new short[width * height + 1];
		int count = 0;

		for (int r = 0; r < width; r++) {
			short cur = start;
			int cp = colPar;
			colPar = 1 - colPar;
			for (int c = 0; c < height; c++) {
				// Cells outside 0..cellCount-1 are skipped, but the walk continues. hits[0] holds
				// the count and hits[1..count] the cells.
				if (cur >= 0 && cur < cellCount) {
					if (probe) {
						cellFlags[cur] |= flag;
						tileIndex[cur] = (short) value;
						count++;
						hits[count] = cur;
					} else if ((cellFlags[cur] & flag) != 0) {
						count++;
						hits[count] = cur;
					}
				}
				cur += neighborOffsets[cp][step];
				cp = 1 - cp;
			}
			// When probing, value is the owner written to tileIndex, so the row step uses
			// direction 2. Otherwise value is the row direction.
			start += (short) neighborOffsets[rowPar][probe ? 2 : value];
			rowPar = 1 - rowPar;
		}
		hits[0] = (short) count;
		return hits;
	}

	private static final boolean openStore(boolean create) {
		boolean ok = false;
		try {
			recordStore = RecordStore.openRecordStore(recordName, create);
			ok = true;
		} catch (Exception ex) {
		}
		return ok;
	}

	private static final void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static final void loadState() {
		if (openStore(true)) {
			try {
				if (recordStore.getNumRecords() > 0) {
					// Only record 1 is used. Any failure while reading leaves the loaded state
					// unchanged.
					saveBuffer = recordStore.getRecord(1);

					loadStage();
				}
			} catch (Exception ex) {
				return;
			} finally {
				closeStore();
			}
		}
	}

	private static void saveState() {
		DataOutputStream dos;
		if (openStore(true)) {
			dos = null;
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				writeState((dos = new DataOutputStream(baos)));

				// The first record added to an empty store gets id 1, which loadState reads. Later
				// saves overwrite it. Write failures are silently ignored.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(baos.toByteArray(), 0, baos.size());
				} else {
					recordStore.setRecord(1, baos.toByteArray(), 0, baos.size());
				}
			} catch (Exception ex) {
			} finally {
				try {
					if (baos != null) {
						baos.close();
						dos.close();
					}
					closeStore();
				} catch (Exception ex) {
				}
			}
		}
	}
}
