import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final byte LEVEL_COUNT;
    private static final byte LEVEL_COUNT2;
    private static final byte[] frameCodes;
    private static final short[] homeCells;
    private static final short[][] columnOffsets;
    private static byte phase;
    public static int eventFlags;
    private static byte moveCount;
    private static byte[] cellFlags;
    private static byte[][] neighborOffsets;
    private static short gridWidth;
    private static short[] tileIndex;
    private static short[] unitTypes;
    private static short activeCard;
    private static byte[] entityMode;
    private static short[] cellIndexRow;
    private static byte[][] entityPhase;
    private static short[][] entityState;
    private static short[][] entityPosition;
    private static short[][] anchorPoints;
    private static byte activeAttackers;
    private static byte turn;
    private static int moveCount2;
    private static int[][] actionState;
    private static byte actionType;
    private static byte[][] levelScripts;
    private static short[][] animFrames;
    private static short[][] attackTable;
    private static short[][] enemyTiles;
    private static byte[] mapUnitMode;

    // Advances every enemy slot: runs its wait timer, starts its next action when the timer
    // expires, or moves it along its path; collects the acting slots into actionState.
    private static final void updateEnemyAi() {
        // Counting starts at 1, so actionState row 0 is never written here. At most rows 1 to 4
        // are filled, and activeAttackers ends up one more than the number of rows written.
        byte nCount = 1;
        // The lock stays true only while no other slot is placing from state 1 on layer 0 or sits
        // in state 2 or 3. Each placement below clears it, so state 1 places at most one unit per
        // update.
        boolean backReactionLock = true;
        for (short i = 0; i < 13; i++) {
            if (i != activeCard
                    && (entityState[i][0] == 1 && entityState[i][3] == 0 && entityPhase[i][6] == 0
                            || entityState[i][0] == 2 || entityState[i][0] == 3)) {
                backReactionLock = false;
                break;
            }
        }
        for (short i = 0; i < 13; i++) {
            if (i != activeCard) {
                // A failure in one slot, such as an index below 5 used with i - 5, is printed and
                // the loop goes on with the next slot.
                try {
                    byte cardIdx = (byte) i;
                    // This is read before any state change in this update, so a slot that switches
                    // layer below still uses its old layer for the whole step.
                    boolean specialBreak = entityPhase[i][6] == turn;
                    // negative value: waiting before the next action
                    if (entityState[i][3] < 0) {
                        entityState[i][3]++;
                        // While waiting, slots 1 to 3 are reported with action 0, as long as a row
                        // is still free.
                        if (nCount < 5 && (i == 1 || i == 3 || i == 2)) {
                            actionState[nCount][0] = 0;
                            actionState[nCount][1] = 0;
                            actionState[nCount][2] = i;
                            nCount++;
                        }
                        if (entityState[i][3] == 0) {
                            if (i <= 3) {
                                // Slots 0 to 3 expire differently. A value of 0 or 2 in [4] resets
                                // the slot. Any other value makes slot 1 raise the event, while
                                // the other slots wait 200 more updates.
                                if (entityState[i][4] != 2 && entityState[i][4] != 0) {
                                    if (i == 1) {
                                        // With moveCount2 at 5 or more, nothing is set, so the
                                        // timer stays at 0 and the slot falls to the walking
                                        // branch on the next update.
                                        if (moveCount2 < 5) {
                                            eventFlags |= 0x100;
                                            actionType = 34;
                                            moveCount = 0;
                                            entityState[i][3] = -1000;
                                            playSound(0);
                                        }
                                    } else {
                                        entityState[i][3] = -200;
                                    }
                                } else {
                                    entityState[i][3] = 0;
                                    entityState[i][4] = -1;
                                    if (i == 1) {
                                        entityState[i][2] = -1;
                                        entityState[i][5] = -1;
                                        entityState[i][6] = -1;
                                    }
                                }
                            } else {
                                // The value is taken before the switch because several states
                                // overwrite entityState[i][6]. In state 16 it holds the leader
                                // slot, and in state 2 it selects 57, 62 or 66.
                                short monId = entityState[i][6];
                                switch (entityState[i][0]) {
                                    case 1:
                                        if (backReactionLock) {
                                            entityPhase[i][6] = 0;
                                            entityPhase[i][5] = 18;
                                            // The layer is set to 0 first because pickRandomTile
                                            // and the table lookup read it.
                                            int targetCell = pickRandomTile(false, (short) entityPhase[i][6]);
                                            entityPosition[i][0] = enemyTiles[entityPhase[i][6]][targetCell];
                                            // The same cell index is cleared and used for
                                            // placement in state 2.
                                            entityPosition[i][1] = 2751;
                                            computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                            assignSlot(i, cellIndexRow[i]);
                                            entityMode[i] = 2;
                                            entityState[i][4] = -1;
                                            // The random value becomes monId when this slot
                                            // reaches state 2.
                                            entityState[i][6] = (short) nextRandom(3);
                                            backReactionLock = false;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        entityState[i][3] = -200;
                                        continue;
                                    case 2:
                                        // Slot 4 has to be unused (state -1) because it is taken
                                        // over as the follower below. This also rules out i being
                                        // 4 here.
                                        if (setKeyState(i, moveCount2 == 3 && i == 9) && entityState[4][0] == -1) {
                                            entityPosition[i][0] = 2541;
                                            entityPosition[i][1] = -1;
                                            entityPhase[i][6] = 0;
                                            entityPhase[i][5] = 0;
                                            // The layer was just set to 0, so the cell flag is
                                            // cleared only when turn is 0.
                                            if (entityPhase[i][6] == turn) {
                                                cellFlags[2751] &= ~4;
                                                tileIndex[2751] = -1;
                                            }
                                            placeUnit((short) 2751, monId, (short) (monId == 0 ? 57 : monId == 1 ? 62 : 66),
                                                    (short) entityPhase[i][6], true);
                                            // The cell found here becomes the follower's
                                            // destination.
                                            int targetCell = findFreeCell(entityPosition[i][0], true, (short) entityPhase[i][6], false, i);
                                            entityState[i][1] = 1;
                                            assignSlot(i, cellIndexRow[i]);
                                            entityMode[i] = 2;
                                            if (moveCount2 <= 3) {
                                                entityState[i][4] = -1;
                                            } else {
                                                // The countdown is 100 * (15 + i) updates, e.g. 2400
                                                // for slot 9.
                                                entityState[i][4] = (short) (100 * (15 + i));
                                            }
                                            // the tail (slot 4) follows this unit
                                            entityState[4][3] = -10;
                                            // Slot 4 enters state 16 at sub-step 0 after 10
                                            // updates. Its [6] names the leader, and state 16
                                            // indexes columnOffsets with that value minus 5.
                                            entityState[4][0] = 16;
                                            entityState[4][2] = 0;
                                            entityPosition[4][1] = (short) targetCell;
                                            entityPhase[4][6] = 0;
                                            entityState[4][6] = i;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        entityState[i][3] = -200;
                                        continue;
                                    case 3:
                                        entityState[i][4] = -1;
                                        switch (entityState[i][2]) {
                                            case 0:
                                                {
                                                    if (actionState[0][2] != i && monId != -1) {
                                                        placeUnit((short) (monId == 0 ? 57 : monId == 1 ? 62 : 64), monId, (short) 2751,
                                                                (short) 0, true);
                                                    }
                                                    entityPhase[i][6] = 0;
                                                    entityPosition[i][0] = 2541;
                                                    int targetCell = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = attackTable[entityPhase[i][6]][targetCell];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    backReactionLock = false;
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    entityPhase[i][6] = 1;
                                                    int aTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = enemyTiles[1][aTile];
                                                    // homeCells is indexed by i - 5, so this step
                                                    // assumes slot 5 or higher.
                                                    entityPosition[i][1] = homeCells[i - 5];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    entityState[i][4] = -1;
                                                    if (moveCount2 <= 2) {
                                                        entityState[4][3] = -10;
                                                        entityState[4][0] = 16;
                                                        // This follower starts at sub-step 2 instead of 0.
                                                        entityState[4][2] = 2;
                                                        entityState[4][6] = i;
                                                    }
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    case 4:
                                        if (setKeyState(i, moveCount2 <= 1 && i == 5)) {
                                            entityPhase[i][6] = 1;
                                            entityState[i][1] = 1;
                                            entityMode[i] = 0;
                                            entityState[i][4] = (short) (100 * (15 + i));
                                            entityState[i][2] = 0;
                                            // Outside slot 5, and while moveCount2 is below 5, the
                                            // unit moves on to state 5 after 3 updates instead of
                                            // using the long countdown.
                                            if (moveCount2 < 5 && i != 5) {
                                                entityState[i][0]++;
                                                entityState[i][3] = -3;
                                            }
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        entityState[i][3] = -200;
                                        continue;
                                    case 5:
                                        entityState[i][4] = -1;
                                        switch (entityState[i][2]) {
                                            case 0:
                                                {
                                                    int targetCell = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = homeCells[i - 5];
                                                    entityPosition[i][1] = attackTable[1][targetCell];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    if (actionState[0][2] != i) {
                                                        findFreeCell(columnOffsets[0][i - 5], false, (short) 1, false, i);
                                                    }
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    setSlotCell(-1, i, true);
                                                    entityPhase[i][6] = 2;
                                                    // The middle leg is skipped when [7] >> 4, minus 2,
                                                    // equals the layer 2 just set, i.e. when [7] >> 4 is
                                                    // 4.
                                                    if ((entityState[i][7] >> 4) - 2 == entityPhase[i][6]) {
                                                        entityState[i][3] = -1;
                                                        entityState[i][2]++;
                                                        continue;
                                                    }
                                                    int nextTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = enemyTiles[entityPhase[i][6]][nextTile];
                                                    int attackTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = attackTable[entityPhase[i][6]][attackTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    continue;
                                                }
                                            case 2:
                                                {
                                                    // The high bits of [7] pick the layer, offset by 2.
                                                    // For example, [7] = 0x13 gives layer 3.
                                                    entityPhase[i][6] = (byte) ((entityState[i][7] >> 4) + 2);
                                                    int currentTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = enemyTiles[entityPhase[i][6]][currentTile];
                                                    entityPosition[i][1] = entityState[i][5];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    case 6:
                                        entityState[i][4] = -1;
                                        entityPhase[i][6] = (byte) ((entityState[i][7] >> 4) + 2);
                                        entityState[i][1] = 1;
                                        entityPhase[i][2] = 0;
                                        entityMode[i] = 2;
                                        if (actionState[0][2] != i) {
                                            entityState[i][4] = -200;
                                            if (animFrames[i - 5][1] == columnOffsets[0][i - 5]) {
                                                findFreeCell(columnOffsets[0][i - 5], false, (short) 1, false, i);
                                            }
                                        }
                                        continue;
                                    case 7:
                                        entityState[i][4] = (short) (-100 * (15 - i));
                                        break;
                                    case 8:
                                        if (setKeyState(i, moveCount2 == 4 && i == 8)) {
                                            entityPhase[i][6] = (byte) ((entityState[i][7] >> 4) + 2);
                                            if (entityPosition[i][0] <= 0) {
                                                entityPosition[i][0] = entityState[i][5];
                                                assignSlot(i, cellIndexRow[i]);
                                            }
                                            entityPosition[i][1] = -1;
                                            // The countdown is 100 * (15 - i), e.g. 700 for slot
                                            // 8.
                                            entityState[i][4] = (short) (100 * (15 - i));
                                            entityState[i][1] = 1;
                                            entityMode[i] = 2;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        entityState[i][3] = -200;
                                        continue;
                                    case 9:
                                        entityPhase[i][6] = (byte) ((entityState[i][7] >> 4) + 2);
                                        if (entityPosition[i][0] <= 0) {
                                            entityPosition[i][0] = entityState[i][5];
                                            assignSlot(i, cellIndexRow[i]);
                                        }
                                        entityState[i][4] = -1;
                                        entityPosition[i][1] = -1;
                                        entityState[i][1] = 1;
                                        entityPhase[i][2] = 0;
                                        entityMode[i] = 2;
                                        if (actionState[0][2] != i) {
                                            entityState[i][4] = -200;
                                        }
                                        continue;
                                    case 10:
                                        break;
                                    case 11:
                                        if (setKeyState(i, false)) {
                                            entityPhase[i][6] = (byte) ((entityState[i][7] >> 4) + 2);
                                            entityPhase[i][2] = 0;
                                            if (entityPosition[i][0] <= 0) {
                                                entityPosition[i][0] = entityState[i][5];
                                                assignSlot(i, cellIndexRow[i]);
                                            }
                                            // Low slots get 100 * (15 + i), e.g. 2100 for slot 6.
                                            // High slots get 100 * (15 - i), e.g. 300 for slot 12.
                                            if (i <= 7) {
                                                entityState[i][4] = (short) (100 * (15 + i));
                                            } else {
                                                entityState[i][4] = (short) (100 * (15 - i));
                                            }
                                            entityPosition[i][1] = -1;
                                            entityState[i][1] = 1;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        entityState[i][3] = -200;
                                        continue;
                                    case 12:
                                        entityState[i][4] = -1;
                                        switch (entityState[i][2]) {
                                            case 0:
                                                {
                                                    entityPhase[i][6] = (byte) ((entityState[i][7] >> 4) + 2);
                                                    int freeCell;
                                                    // The value 1 marks that no lookup was made. Only a
                                                    // found cell other than 1 has its layer bit cleared.
                                                    if (actionState[0][2] != i) {
                                                        freeCell = 1;
                                                    } else {
                                                        freeCell = findFreeCell(entityPosition[i][0], true, (short) entityPhase[i][6], false, i);
                                                    }
                                                    if (freeCell > 0) {
                                                        int targetTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                        entityPosition[i][1] = enemyTiles[entityPhase[i][6]][targetTile];
                                                        if (entityPosition[i][0] <= 0) {
                                                            entityPosition[i][0] = entityState[i][5];
                                                            assignSlot(i, cellIndexRow[i]);
                                                        }
                                                        if (freeCell != 1) {
                                                            mapUnitMode[freeCell] &= ~(1 << entityPhase[i][6]);
                                                        }
                                                        computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                        entityMode[i] = 2;
                                                        continue;
                                                    }
                                                    // no free cell: retry shortly
                                                    entityState[i][3] = -2;
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    setSlotCell(-1, i, true);
                                                    // Each leg lowers the layer by one. For example,
                                                    // from 4 it goes to 3 and then 2, and when it
                                                    // reaches 1 the slot moves on to sub-step 2.
                                                    entityPhase[i][6]--;
                                                    if (1 == entityPhase[i][6]) {
                                                        entityState[i][3] = -1;
                                                        entityState[i][2]++;
                                                        continue;
                                                    }
                                                    int nextTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = attackTable[entityPhase[i][6]][nextTile];
                                                    int enemyTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = enemyTiles[entityPhase[i][6]][enemyTile];
                                                    entityState[i][1] = 2;
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    continue;
                                                }
                                            case 2:
                                                {
                                                    entityPhase[i][6] = 1;
                                                    int atkTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = attackTable[entityPhase[i][6]][atkTile];
                                                    entityPosition[i][1] = homeCells[i - 5];
                                                    entityState[i][1] = 2;
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    entityState[i][4] = -1;
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    case 13:
                                        entityState[i][4] = -1;
                                        entityPhase[i][6] = 1;
                                        entityState[i][1] = 1;
                                        entityPhase[i][2] = 0;
                                        entityMode[i] = 2;
                                        if (actionState[0][2] != i) {
                                            // The long wait applies only when the slot is not the
                                            // one in actionState row 0.
                                            entityState[i][4] = -2000;
                                        }
                                        continue;
                                    case 14:
                                        switch (entityState[i][2]) {
                                            case 0:
                                                {
                                                    entityPosition[i][0] = homeCells[i - 5];
                                                    entityPhase[i][6] = 1;
                                                    int clearTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = enemyTiles[entityPhase[i][6]][clearTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    entityState[i][4] = -1;
                                                    continue;
                                                }
                                            case 1:
                                                // The cell is released and the slot goes idle. The
                                                // mode -1 branch counts down 100 * (30 - i), e.g.
                                                // 2000 for slot 10, before the next state.
                                                setSlotCell(-1, i, entityPhase[i][6] == turn);
                                                entityMode[i] = -1;
                                                entityState[i][1] = 1;
                                                entityState[i][2] = 0;
                                                entityState[i][4] = (short) (100 * (30 - i));
                                                entityPhase[i][6] = -1;
                                                entityState[i][6] = -1;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 15:
                                        // The slot returns to state 1 after 5 updates with no
                                        // layer and no stored value.
                                        entityState[i][0] = 1;
                                        entityState[i][2] = 0;
                                        entityState[i][3] = -5;
                                        entityMode[i] = -1;
                                        entityState[i][6] = -1;
                                        entityPhase[i][6] = -1;
                                        continue;
                                    case 16:
                                        entityState[i][4] = -1;
                                        switch (entityState[i][2]) {
                                            case 0:
                                                {
                                                    entityPhase[i][6] = 0;
                                                    int nearestTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = attackTable[entityPhase[i][6]][nearestTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    entityPhase[i][5] = 0;
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    entityPhase[i][6] = 0;
                                                    findFreeCell(entityPosition[i][0], false, (short) entityPhase[i][6], false, entityState[i][6]);
                                                    int goTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = attackTable[entityPhase[i][6]][goTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    entityPhase[i][5] = 16;
                                                    continue;
                                                }
                                            case 2:
                                                {
                                                    entityPhase[i][6] = 1;
                                                    int clTop = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = enemyTiles[1][clTop];
                                                    entityPosition[i][1] = columnOffsets[1][monId - 5];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, cellIndexRow[i]);
                                                    entityMode[i] = 2;
                                                    entityPhase[i][5] = 16;
                                                    continue;
                                                }
                                            case 3:
                                                {
                                                    int freeCell;
                                                    // A result of -1 means no free cell was found.
                                                    if ((freeCell = findFreeCell(columnOffsets[0][monId - 5], true, (short) entityPhase[i][6], true,
                                                            entityState[i][6])) != -1) {
                                                        entityPhase[i][6] = 1;
                                                        int cTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                        entityPosition[i][1] = enemyTiles[1][cTile];
                                                        entityPhase[i][5] = 0;
                                                        mapUnitMode[freeCell] &= ~2;
                                                        computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                        continue;
                                                    }
                                                    // no free cell: retry shortly
                                                    entityState[i][3] = -2;
                                                    continue;
                                                }
                                            case 4:
                                                setSlotCell(-1, i, entityPhase[i][6] == turn);
                                                entityMode[i] = -1;
                                                entityState[i][1] = 1;
                                                // State -1 frees this slot again, which is the
                                                // condition state 2 checks before using slot 4 as a
                                                // follower.
                                                entityState[i][0] = -1;
                                                entityPhase[i][6] = -1;
                                                entityState[i][2] = 0;
                                                entityState[i][6] = -1;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    default:
                                        continue;
                                }
                                // Only states 7 and 10 reach this tail. It drops the path, makes
                                // the target the current cell so the unit stays put, and sets [1]
                                // to 4 so the walking branch skips the script. The timer is -100 *
                                // (20 - i), e.g. -1000 for slot 10.
                                entityState[i][1] = 4;
                                entityState[i][4] = (short) (-100 * (20 - i));
                                levelScripts[i] = null;
                                entityPosition[i][1] = entityPosition[i][0];
                                entityMode[i] = 2;
                            }
                        }
                    } else {
                        // Exceptions in the reporting and walking part are swallowed without
                        // output, unlike the timer part above.
                        try {
                            switch (entityState[i][0]) {
                                case 2:
                                case 4:
                                case 8:
                                case 11:
                                    // After moveCount2 reaches 5, units in states 2, 4, 8 and 11
                                    // are reported with their [7] value. Once 4 rows are taken,
                                    // later ones are dropped.
                                    if (moveCount2 >= 5 && nCount < 5) {
                                        actionState[nCount][0] = entityState[i][0];
                                        actionState[nCount][1] = entityState[i][7];
                                        actionState[nCount][2] = i;
                                        nCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            switch (entityMode[i]) {
                                case -1:
                                    // Idle units above slot 3 count down only from non-negative
                                    // values, so -1 stays put. At 0 they move to the next state
                                    // after 10 updates.
                                    if (i > 3 && moveCount2 >= 5) {
                                        if (entityState[i][4] > -1) {
                                            entityState[i][4]--;
                                        }
                                        if (entityState[i][4] == 0) {
                                            entityState[i][3] = -10;
                                            entityState[i][0]++;
                                        }
                                    }
                                    break;
                                case 1:
                                    advanceSlot(i);
                                    if (entityMode[i] == 0) {
                                        entityMode[i] = 2;
                                    }
                                    break;
                                case 2:
                                    switch (entityState[i][1]) {
                                        case 1:
                                            if (moveCount2 >= 5) {
                                                if (entityState[i][4] > -1) {
                                                    entityState[i][4]--;
                                                } else if (entityState[i][4] < -1) {
                                                    entityState[i][4]++;
                                                    // -1 means "no countdown", so a negative timer that
                                                    // climbs to -1 is snapped to 0 to fire the check
                                                    // below. For example, -1000 fires after 999 updates.
                                                    entityState[i][4] = entityState[i][4] == -1 ? (short) 0 : entityState[i][4];
                                                }
                                                if (entityState[i][4] == 0) {
                                                    // For slots 5 to 7 in states 2, 4, 8 or 11, expiry
                                                    // raises event 57 instead of advancing.
                                                    if (entityState[i][0] != 4 && entityState[i][0] != 11 && entityState[i][0] != 8
                                                            && entityState[i][0] != 2) {
                                                        entityState[i][3] = -10;
                                                        entityState[i][0]++;
                                                        continue;
                                                    }
                                                    if (i != 5 && i != 6 && i != 7) {
                                                        entityState[i][3] = -10;
                                                        entityState[i][0]++;
                                                        continue;
                                                    }
                                                    actionType = 57;
                                                    eventFlags |= 0x100;
                                                    moveCount = 0;
                                                }
                                            }
                                            continue;
                                        case 2:
                                        case 4:
                                            {
                                                byte direction = entityPhase[i][0];
                                                // step forward, then check the cell that was reached
                                                shiftPoint(anchorPoints[i], 4, 2, direction);
                                                short cell = clampPosition(anchorPoints[i][0], anchorPoints[i][1], -1);
                                                // The walk frame cycles through 0 to 3.
                                                entityPhase[i][2] = (byte) (++entityPhase[i][2] & 3);
                                                if (cell != entityPosition[i][0]) {
                                                    // The script is followed only outside mode 4 and
                                                    // while a path exists. Otherwise the unit roams
                                                    // freely from the checks further down.
                                                    if (entityState[i][1] != 4 && levelScripts[cardIdx] != null) {
                                                        int nextStep;
                                                        // levelScripts[cardIdx] holds one cell offset per
                                                        // step, and entityPhase[i][7] is the index of the
                                                        // last step taken. The next cell is the current cell
                                                        // plus the following offset.
                                                        if ((nextStep = entityPhase[i][7] + 1) >= levelScripts[cardIdx].length) {
                                                            // path finished
                                                            shiftPoint(anchorPoints[i], -4, -2, direction);
                                                            // At the target the sub-step advances. Once it
                                                            // reaches frameCodes[state - 1], the state moves on
                                                            // and the sub-step restarts at 0. Either way the
                                                            // slot then waits 2 updates.
                                                            if (entityPosition[i][0] == entityPosition[i][1]) {
                                                                entityState[i][2]++;
                                                                if (entityState[i][2] >= frameCodes[entityState[i][0] - 1]) {
                                                                    entityState[i][2] = 0;
                                                                    entityState[i][0]++;
                                                                }
                                                                entityState[i][3] = -2;
                                                                continue;
                                                            }
                                                            computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                            continue;
                                                        }
                                                        int nextCell = entityPosition[i][0] + levelScripts[cardIdx][nextStep];
                                                        if (cell != nextCell) {
                                                            // off the path: turn towards the next path cell
                                                            shiftPoint(anchorPoints[i], -4, -2, direction);
                                                            int delta = nextCell - entityPosition[i][0];
                                                            // Even and odd rows use separate neighbour tables.
                                                            // The row parity comes from the cell index divided
                                                            // by gridWidth.
                                                            int parity = entityPosition[i][0] / gridWidth & 1;
                                                            boolean notFound = true;
                                                            for (int d = 0; d < neighborOffsets[parity].length; d++) {
                                                                if (neighborOffsets[parity][d] == delta) {
                                                                    // Matches give only odd directions: table entry d
                                                                    // maps to 2d + 1, so d = 2 gives direction 5.
                                                                    direction = (byte) ((d << 1) + 1);
                                                                    notFound = false;
                                                                    break;
                                                                }
                                                            }
                                                            if (notFound) {
                                                                // The turn bit of the stuck cell is cleared only for
                                                                // the computePath call. It is set again afterwards
                                                                // even if it was clear before.
                                                                mapUnitMode[cell] &= ~(1 << turn);
                                                                computePath(entityPosition[i][0], entityPosition[i][1], i,
                                                                        entityPhase[i][6]);
                                                                mapUnitMode[cell] |= 1 << turn;
                                                                continue;
                                                            }
                                                            entityPhase[i][2] = 0;
                                                            entityPhase[i][1] = direction;
                                                            entityPhase[i][3] = entityMode[i];
                                                            // Mode 1 keeps calling advanceSlot on each update.
                                                            // Walking (mode 2) resumes once advanceSlot leaves
                                                            // entityMode at 0. The previous mode is kept in
                                                            // entityPhase[i][3].
                                                            entityMode[i] = 1;
                                                            advanceSlot(i);
                                                            continue;
                                                        }
                                                        if (specialBreak) {
                                                            updateCursor(cell, (byte) 2);
                                                            if ((cellFlags[nextCell] & 2) == 2) {
                                                                if (unitTypes[tileIndex[nextCell]] != -1 && (unitTypes[tileIndex[nextCell]] == 162
                                                                        || unitTypes[tileIndex[nextCell]] == 163)) {
                                                                    mapUnitMode[nextCell] |= 1 << turn;
                                                                    findFreeCell((short) nextCell, false, (short) turn, false, entityState[i][6]);
                                                                    entityPhase[i][5] = 16;
                                                                }
                                                            } else if ((cellFlags[nextCell] & 4) == 4 || (cellFlags[nextCell] & 0x10) == 16) {
                                                                // blocked: step back and search a new path
                                                                shiftPoint(anchorPoints[i], -4, -2, direction);
                                                                // Because the step was already undone, this is the
                                                                // cell the unit came from, which becomes its current
                                                                // cell again.
                                                                short backCell = clampPosition(anchorPoints[i][0], anchorPoints[i][1], -1);
                                                                entityPosition[i][0] = backCell;
                                                                entityPhase[i][1] = 0;
                                                                // The blocked cell's turn bit is lifted only while
                                                                // the new path is computed, then always set again.
                                                                mapUnitMode[nextCell] &= ~(1 << turn);
                                                                computePath(entityPosition[i][0], entityPosition[i][1], i,
                                                                        entityPhase[i][6]);
                                                                mapUnitMode[nextCell] |= 1 << turn;
                                                                continue;
                                                            }
                                                        }
                                                        setSlotCell(cell, i, specialBreak);
                                                        entityPhase[i][7]++;
                                                        continue;
                                                    }
                                                    // Without a script, a cell is accepted either on the
                                                    // unit's own turn layer when none of flag bits 1 to
                                                    // 4 are set, or when the cell's bit for the unit's
                                                    // layer is set. Otherwise the unit backs off and
                                                    // turns to the next of its 8 directions.
                                                    if (specialBreak && (cellFlags[cell] & 0x1f) <= 1) {
                                                        setSlotCell(cell, i, specialBreak);
                                                    } else if (!specialBreak && (mapUnitMode[cell] >> entityPhase[i][6] & 1) != 0) {
                                                        setSlotCell(cell, i, specialBreak);
                                                    } else {
                                                        shiftPoint(anchorPoints[i], -4, -2, direction);
                                                        // The direction cycles through 0 to 7.
                                                        entityPhase[i][0] = (byte) (++entityPhase[i][0] & 7);
                                                        entityPhase[i][2] = 0;
                                                    }
                                                    if (moveCount2 >= 5) {
                                                        if (entityState[i][4] > -1) {
                                                            entityState[i][4]--;
                                                        } else if (entityState[i][4] < -1) {
                                                            entityState[i][4]++;
                                                            // This is the same rule as the scripted branch: the
                                                            // value -1 is never left as a live countdown, so
                                                            // reaching it counts as expiry.
                                                            entityState[i][4] = entityState[i][4] == -1 ? (short) 0 : entityState[i][4];
                                                        }
                                                        if (entityState[i][4] == 0) {
                                                            entityState[i][3] = -10;
                                                            entityState[i][0]++;
                                                        }
                                                    }
                                                }
                                                continue;
                                            }
                                        default:
                                            continue;
                                    }
                                default:
                                    break;
                            }
                        } catch (Exception ex) {}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // This is one more than the number of rows filled, because counting started at 1.
        activeAttackers = nCount;
    }
}
