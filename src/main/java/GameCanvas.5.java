import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static final byte LEVEL_COUNT;

    // Movement step per [hitFlag][speed slot][x/y].
    private static final byte[][][] moveOffsets;

    private static final short[][] columnOffsets;

    private static byte[][] flagTable;

    private static byte[][][] animTable2;

    public static short screenWidth;

    public static short screenHeight;

    public static int eventFlags;

    private static byte effectId;

    private static byte menuPage2;

    private static int actionDelay;

    private static byte[] cellFlags;

    private static short[] tileIndex;

    private static short[] cellKinds;

    private static short[][] mapEdges;

    private static short[] bonusTable;

    private static short[][] cameraPos;

    private static short[] blockedRect;

    private static short[] targetPos;

    private static short[] blockers;

    private static short activeCard;

    private static short currentCell;

    private static short[][] anchorPoints;

    private static short[][] unitStats;

    private static byte[] entityMode;

    private static byte[][] entityPhase;

    private static int hitFlag;

    private static int morale;

    private static byte[][][] spriteData;

    private static byte turn;

    private static int moveCount2;

    private static int[][] actionState;

    private static byte actionType;

    private static int strikeCount;

    private static short[][] attackTable;

    private static short[][] enemyTiles;

    private static byte stage;

    private static boolean debugMode;

    private static byte[] cellMask;

    /**
     * Keeps drawing until a tile qualifies. For the side whose turn it is, a tile qualifies when
     * none of cellFlags bits 1–4 (mask 30) is set. For another side, it qualifies when that side's
     * bit is set in cellMask. If no tile qualifies, the loop never ends.
     */
    private static final int pickRandomTile(boolean useAttack, short side) {
        short[][] tiles = useAttack ? attackTable : enemyTiles;
        int res = -1;
        int tilesLength = tiles[side].length;
        try {
            boolean retry;
            do {
                res = nextRandom(tilesLength);
                if (turn == side) {
                    retry = (cellFlags[tiles[side][res]] & 30) != 0;
                } else {
                    retry = ((cellMask[tiles[side][res]] >> side) & 1) == 0;
                }
            } while (retry);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Only the low byte of `to` is kept, as the direction. Any exception aborts the rest of the
     * move, but the direction and frame are still stored at the end.
     */
    private static final void moveUnit(int animate, short to) {
        int collisionFlags = 0;
        boolean stopped = false;
        byte dir = (byte) to;
        byte frame = entityPhase[activeCard][2];
        int slot = 0;
        // Speed slot from morale: below 10 gives slot 1, above 60 gives slot 2, and 10–60 gives
        // slot 0. For example, morale 5 gives slot 1 and morale 61 gives slot 2.
        if (morale < 10) {
            slot = 1;
        } else if (morale > 60) {
            slot = 2;
        }
        if (animate != 0) {
            try {
                // The step is applied first and undone below if the new cell blocks.
                shiftPoint(targetPos, moveOffsets[hitFlag][slot][0], moveOffsets[hitFlag][slot][1], dir);
                short newCell = clampPosition(targetPos[0], targetPos[1], -1);

                if (currentCell != newCell) {
                    int stateFlag = 0;
                    // The top two bits of the cell's flags mark a special cell. The byte's sign
                    // extension is removed by the & 3.
                    if ((stateFlag = cellFlags[newCell] >> 6 & 3) != 0) {
                        if (moveCount2 >= 5 || actionState[0][3] < 0 || actionState[0][3] == 4) {
                            menuPage2 = 0;
                            // When turn is 0 and the flag is not 2, menuPage2 stays 0 and no event
                            // is raised.
                            switch (turn) {
                                case 0:
                                    if (stateFlag == 2) {
                                        menuPage2 = 16;
                                    }
                                    break;
                                case 1:
                                    if (stateFlag == 2) {
                                        menuPage2 = 17;
                                        break;
                                    }
                                    menuPage2 = 18;
                                    break;
                                case 2:
                                    if (stateFlag == 2) {
                                        menuPage2 = 21;
                                        break;
                                    }
                                    menuPage2 = 20;
                                    break;
                                case 3:
                                    menuPage2 = 19;
                                    break;
                            }
                            if (entityPhase[activeCard][5] != 18 && menuPage2 != 0) {
                                // This replaces every event flag, whereas the branch below only
                                // ORs in 0x100.
                                eventFlags = 524873;
                                actionDelay = 5;
                            }
                        } else {
                            if (actionState[0][3] == 1) {
                                actionType = 33;
                                eventFlags |= 0x100;
                                effectId = 0;
                            } else if (actionState[0][3] == 2 || actionState[0][3] == 3) {
                                actionType = 36;
                                eventFlags |= 0x100;
                                effectId = 0;
                            }
                        }
                    } else {
                        // Any value above 1 stops the move below.
                        collisionFlags = cellFlags[newCell] & 31;
                        if (entityPhase[activeCard][5] == 18 && tryAttack(newCell)) {
                            // Together with the undo below, this makes three reverse shifts
                            // against one forward shift.
                            shiftPoint(targetPos, -moveOffsets[hitFlag][slot][0], -moveOffsets[hitFlag][slot][1], dir);
                            shiftPoint(targetPos, -moveOffsets[hitFlag][slot][0], -moveOffsets[hitFlag][slot][1], dir);
                            collisionFlags = 2;
                        }
                        // In debug mode this clears the collision for cells with bit 8, even one
                        // just set by an attack.
                        if (debugMode && (cellFlags[newCell] & 8) == 8) {
                            collisionFlags = 0;
                        }
                        if ((cellFlags[newCell] & 2) == 2 && tileIndex[newCell] != -1) {
                            switch (cellKinds[tileIndex[newCell]]) {
                                case 162:
                                case 163:
                                    // columnOffsets[0] is indexed before turn is checked, so
                                    // actionState[0][2] must be at least 5 here, or the move
                                    // aborts.
                                    if (actionState[0][0] == 2 && (newCell == columnOffsets[0][actionState[0][2] - 5] || turn != 1)) {
                                        entityPhase[activeCard][5] = 16;
                                        findFreeCell((short) newCell, false, (short) turn, false, actionState[0][2]);
                                        actionState[0][3] = -1;
                                        // Marks the cell as held by this side. pickRandomTile
                                        // reads this bit for sides other than the current turn.
                                        cellMask[newCell] |= (1 << turn);
                                    }
                                    break;
                                case 214:
                                case 215:
                                case 216:
                                case 217:
                                case 218:
                                case 219:
                                case 220:
                                case 221:
                                case 222:
                                case 223:
                                case 224:
                                case 225:
                                    short artifactIdx = tileIndex[2751];
                                    if (actionState[0][0] == 3 && entityPhase[activeCard][5] == 0) {
                                        entityPhase[activeCard][5] = 18;
                                        // Tile kinds 214–225 map to summon types 0–11. The sprite
                                        // is summonType % 3, giving unit 57, 62 or 64. For
                                        // example, type 7 gives sprite 1 and unit 62.
                                        int summonType = cellKinds[tileIndex[newCell]] - 214; // 0–11
                                        targetPos[0] = (short) (mapEdges[artifactIdx][0] + spriteData[13][4][summonType]);
                                        targetPos[1] = (short) (mapEdges[artifactIdx][1] + (spriteData[13][1][summonType] & 255) - 2 - spriteData[13][5][summonType]);
                                        int sprite = summonType % 3;
                                        unitStats[0][6] = (short) sprite;
                                        // The cell is taken before placeUnit runs, from the summon
                                        // position just computed.
                                        short targetCell = clampPosition(targetPos[0], targetPos[1], -1);
                                        placeUnit((short) (sprite == 0 ? 57 : sprite == 1 ? 62 : 64), sprite, (short) 2751, (short) turn, true);
                                        if (LEVEL_COUNT == 8 || LEVEL_COUNT == 12) {
                                            // Centres the camera on the target and clamps it to
                                            // the bonusTable bounds. max is applied last, so the
                                            // lower bound wins when the area is narrower than the
                                            // screen. For example, target x 100 with width 176
                                            // gives 12 before clamping.
                                            cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                                            // On these levels the camera sits 40 px higher, so the
                                            // target shows 40 px below centre.
                                            cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, bonusTable[3] - screenHeight), bonusTable[1]);
                                            updatePlayerCell();
                                            buildPath();
                                        } else {
                                            cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                                            cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), bonusTable[3] - screenHeight), bonusTable[1]);
                                            updatePlayerCell();
                                            buildPath();
                                        }
                                        // The blocked rectangle trails the camera by 42 px
                                        // horizontally and 21 px vertically.
                                        blockedRect[0] = (short) (cameraPos[0][0] - 42);
                                        blockedRect[1] = (short) (cameraPos[1][0] - 21);
                                        setSlotCell(targetCell, activeCard, true);
                                        currentCell = targetCell;
                                        anchorPoints[activeCard][0] = targetPos[0];
                                        anchorPoints[activeCard][1] = targetPos[1];
                                        entityPhase[activeCard][0] = 1;
                                        entityPhase[activeCard][2] = 0;
                                        entityMode[activeCard] = 0;
                                        entityPhase[activeCard][1] = entityPhase[activeCard][1];
                                        unitStats[actionState[0][2]][6] = -1;
                                        if (moveCount2 == 3 && unitStats[9][0] == 2) {
                                            // Advances unitStats[9] only while its stage is 2 and
                                            // moveCount2 is exactly 3.
                                            unitStats[9][0]++;
                                            unitStats[9][3] = -5;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                if (collisionFlags > 1) {
                    shiftPoint(targetPos, -moveOffsets[hitFlag][slot][0], -moveOffsets[hitFlag][slot][1], dir);
                    stopped = true;
                }

                if (!stopped) {
                    if (LEVEL_COUNT == 8 || LEVEL_COUNT == 12) {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, bonusTable[3] - screenHeight), bonusTable[1]);
                        updatePlayerCell();
                        buildPath();
                    } else {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), bonusTable[3] - screenHeight), bonusTable[1]);
                        updatePlayerCell();
                        buildPath();
                    }
                    if (!isBlocked()) {
                        shiftPoint(targetPos, -moveOffsets[hitFlag][slot][0], -moveOffsets[hitFlag][slot][1], dir);
                    }
                    blockedRect[0] = (short) (cameraPos[0][0] - 42);
                    blockedRect[1] = (short) (cameraPos[1][0] - 21);
                    setSlotCell(newCell, activeCard, true);
                    currentCell = (short) newCell;
                    anchorPoints[activeCard][0] = targetPos[0];
                    anchorPoints[activeCard][1] = targetPos[1];
                    // The walk frame cycles 0–3.
                    frame = (byte) ((frame + 1) & 3);
                }
            } catch (Exception e) {
            }
        } else {
            // Without animation the frame resets to 0, and the direction is still stored.
            frame = 0;
        }
        entityPhase[activeCard][0] = dir;
        entityPhase[activeCard][1] = dir;
        entityPhase[activeCard][2] = frame;
    }


    private static boolean isBlocked() {
        // Target position relative to the camera.
        int screenX = targetPos[0] - cameraPos[0][0];
        int screenY = targetPos[1] - cameraPos[1][0];
        // Tests a 14×40 box at the target's screen position.
        return rectInside(blockers, screenX, screenY, 14, 40);
    }

    private static final boolean tryAttack(int cell) {
        int width = 0;
        int height = 0;
        // Directions 1 and 5 search 4×3 cells, and 3 and 7 search 3×4. Any other direction
        // searches a 0×0 area.
        switch (entityPhase[activeCard][1]) {
            case 1:
            case 5:
                width = 4;
                height = 3;
                break;
            case 3:
            case 7:
                width = 3;
                height = 4;
                break;
            default:
                break;
        }
        short[] result = collectCells((short) cell, (byte) width, (byte) height, (byte) 10, false, 2, 3);
        // The first element holds the number of cells found. Each hit uses up one strike.
        if (result[0] >= 1) {
            strikeCount--;
            return true;
        } else {
            return false;
        }
    }


}
