import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Stack;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final byte LEVEL_COUNT;
    private static final byte variantFlag;
    private static short stateValue;
    private static final short[][] columnOffsets;
    private static final Random random;
    private static byte[][][] animTable2;
    private static Thread gameThread;
    public static GameCanvas instance;
    public static DataInputStream dataStream;
    public static short screenWidth;
    public static short screenHeight;
    public static int currentState;
    public static int eventFlags;
    private static Stack frameStack;
    private static Stack deferredKeys;
    private static int idleCount;
    private static byte[] cellTiles;
    private static byte[] directions;
    private static byte[][] neighborOffsets;
    private static byte[][] cellCodes;
    private static short gridTotal;
    private static byte[] cellParams;
    private static short[] cellData;
    private static byte startCheck;
    private static byte endCheck;
    private static short gridCols;
    private static short gridRows;
    private static short[] tileIndex;
    private static short[] activeIds2;
    private static short[] objectTypes;
    private static byte[][] enemyStates;
    private static short[][] enemyPositions;
    private static short[][] objectPositions;
    private static byte[][] cellLayerA;
    private static byte[] cellFlags;
    private static byte[] animState;
    private static short[] objectStart;
    private static short[] colSpans;
    private static short[] cellPos;
    private static short[][] cellPositions;
    private static byte StateColumn;
    private static byte animRow;
    private static short[] activeIds;
    private static short[] bonusTable;
    private static short[][] cameraPos;
    private static short[] blockedRect;
    private static short[] targetPos;
    private static short[] blockers;
    private static short activeCard;
    private static short currentCell;
    private static byte[][] dialogFrames;
    private static byte[] entityMode;
    private static short[] cellIndexRow;
    private static byte[][] animConfig;
    private static short[][] unitStats;
    private static short[][] unitCells;
    private static short[][] unitPositions;
    private static short nodeCount;
    private static short objectCount;
    private static byte[][][] tileMapData;
    private static ObjectList board;
    private static ObjectList minimap;
    private static byte orderNumber;
    private static byte messageID;
    private static short[][] animFrames;
    private static short[] exitIndex;
    private static short[][] attackTable;
    private static short[][] enemyTiles;
    private static short[][] statPresets;
    private static byte targetID;
    private static byte[] cellMask;

    private static final void initBuffers() {
        board = new ObjectList(60, 20);
        minimap = new ObjectList(15, 10);
        bonusTable = new short[4];
        cameraPos = new short[2][3];
        blockedRect = new short[4];
        activeIds = new short[8];
        blockers = new short[4];
        // Inset bounds: x runs from 15 to width - 15 and y from 45 to height - 15.
        blockers[0] = 15;
        blockers[1] = 45;
        blockers[2] = (short) (screenWidth - 15);
        blockers[3] = (short) (screenHeight - 15);
        animFrames = new short[6][3];
        // Nine entries in three groups, indexed by exit type minus 214. Entries 0-2 hold
        // registration results, 3-5 a stored cell, and 6-8 the order it was stored under. -1 marks
        // an unused entry.
        exitIndex = new short[9];
        for (int i = 0; i < 9; i++) {
            exitIndex[i] = -1;
        }
        blockedRect[2] = (short) (screenWidth + 84);
        blockedRect[3] = (short) (screenHeight + 42);
        // These defaults hold until loadLevel recomputes them from the grid size.
        bonusTable[0] = 14;
        bonusTable[1] = 7;
        bonusTable[2] = (short) (1176 - bonusTable[0]);
        bonusTable[3] = 274;
        // Visible cells plus a margin: columns = width/28 + 3 and rows = 2*(height/14 + 2) + 1.
        // For 176x208 that is 9 columns, 33 rows and 297 cells.
        StateColumn = (byte) (screenWidth / 28 + 2 + 1);
        animRow = (byte) ((screenHeight / 14 + 2 << 1) + 1);
        cellPos = new short[StateColumn * animRow];
        cellPositions = new short[2][cellPos.length];
        targetPos = new short[2];
        neighborOffsets = new byte[2][4];
        cellCodes = new byte[2][8];
        // The 4-element rows allocated here are replaced below. readArray must fill 17 entries:
        // directions, dialogFrames, then the 15 tile tables in order.
        tileMapData = new byte[15][4][];
        byte[][][] imageTemp = new byte[tileMapData.length + 2][][];
        readArray("/cr", (byte) 0, (byte) 0, imageTemp, (short) 0);
        directions = imageTemp[0][0];
        dialogFrames = imageTemp[1];
        for (int i = 0; i < tileMapData.length; i++) {
            tileMapData[i] = imageTemp[2 + i];
        }
    }

    private static void initSlotTable() {
        for (int unitID = 0; unitID < 13; unitID++) {
            // Every unit starts with entityMode and animConfig[6] and [7] set to -1, which the
            // cases override. Units 11 and 12 keep only these defaults.
            entityMode[unitID] = -1;
            animConfig[unitID][7] = -1;
            animConfig[unitID][6] = -1;
            switch (unitID) {
                case 0:
                    entityMode[unitID] = 0;
                    animConfig[unitID][6] = 1;
                    break;
                case 1:
                    // Case 1 falls through into 2 and 3. The unitID check keeps unit 1's stat 4 at
                    // 1, while units 2 and 3 get -1.
                    unitStats[unitID][3] = -20;
                    unitStats[unitID][4] = 1;
                case 2:
                case 3:
                    if (unitID != 1) {
                        unitStats[unitID][4] = -1;
                    }
                    animConfig[unitID][6] = 1;
                    unitStats[unitID][1] = 1;
                    entityMode[unitID] = 0;
                    break;
                case 4:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = -1;
                    unitStats[unitID][2] = 0;
                    break;
                case 5:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = -1;
                    unitStats[unitID][2] = 0;
                    // statPresets must be loaded before this runs.
                    unitStats[unitID][5] = statPresets[1][2];
                    unitStats[unitID][7] = 18;
                    break;
                case 6:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = statPresets[1][0];
                    unitStats[unitID][7] = 16;
                    break;
                case 7:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = statPresets[1][3];
                    unitStats[unitID][7] = 19;
                    break;
                case 8:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = -1;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = statPresets[0][3];
                    unitStats[unitID][7] = 3;
                    unitCells[unitID][0] = -1;
                    break;
                case 9:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = statPresets[0][1];
                    unitStats[unitID][7] = 1;
                    break;
                case 10:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = statPresets[0][5];
                    unitStats[unitID][7] = 5;
                    break;
                default:
                    break;
            }
        }
    }

    private static void loadLevel(int level) {
        short[] cellCoords = new short[2];
        short[] corners = new short[4];
        // cell offsets (within an object's footprint) that are cleared for each cover pattern
        short[][] coverPatterns = {{0, 2, 8}, {0, 3, 15}, {1, 2, 4, 5}, {1, 2, 3, 6, 7, 10, 11}, {0},
                {1, 2, 3, 4, 7, 8, 9, 13, 14, 19}};
        // A saved state is restored only when coming from state 1099 and the store opens. This
        // happens before the level file is read.
        if (currentState == 1099 && openStore(false)) {
            closeStore();
            loadState2();
        }
        try {
            openResource(new StringBuffer().append("/l").append(level).toString(), 0);
            // Header order: columns, rows, unused short, enemy count, object count, unused short,
            // node count, unused byte.
            gridCols = dataStream.readShort();
            gridRows = dataStream.readShort();
            dataStream.readShort();
            short enemyCount = dataStream.readShort();
            objectCount = dataStream.readShort();
            dataStream.readShort();
            nodeCount = dataStream.readShort();
            dataStream.readByte();
            int objectSlots;
            // Thirteen slots after the level objects hold the units. assignSlot fills them after
            // the cell loop, starting at the number of objects actually read.
            cellFlags = new byte[objectSlots = objectCount + 13];
            bonusTable[0] = 14;
            bonusTable[1] = 7;
            // Scroll limits come from the map size, with cells 28 wide and rows advancing by 7.
            // For example, 20 columns give 20*28 - 14 = 546 and 30 rows give 30*7 - 20 = 190.
            bonusTable[2] = (short) (gridCols * 28 - bonusTable[0]);
            bonusTable[3] = (short) (gridRows * 7 - 20);
            // Neighbour steps depend on row parity, with table row 0 for one parity and row 1 for
            // the other. With gridCols 20 they are 19, -21, -20, 20 and 20, -20, -19, 21.
            neighborOffsets[0][0] = (byte) (gridCols - 1);
            neighborOffsets[0][1] = (byte) -(gridCols + 1);
            neighborOffsets[0][2] = (byte) -gridCols;
            neighborOffsets[0][3] = (byte) gridCols;
            neighborOffsets[1][0] = neighborOffsets[0][3];
            neighborOffsets[1][1] = neighborOffsets[0][2];
            neighborOffsets[1][2] = (byte) -(gridCols - 1);
            neighborOffsets[1][3] = (byte) (gridCols + 1);
            // Entries 0 and 1 reach three rows away. With gridCols 20 they are 60 for parity 0 and
            // 61 for parity 1, and entry 1 is -60 and -59. The byte casts keep these exact only
            // while 3 * gridCols + 1 fits a signed byte, so up to gridCols 42; wider grids wrap.
            cellCodes[0][0] = (byte) ((gridCols << 1) + neighborOffsets[0][3]);
            cellCodes[1][0] = (byte) ((gridCols << 1) + neighborOffsets[1][3]);
            cellCodes[0][1] = (byte) (-(gridCols << 1) + neighborOffsets[0][2]);
            cellCodes[1][1] = (byte) (-(gridCols << 1) + neighborOffsets[1][2]);
            cellCodes[0][2] = 1;
            cellCodes[1][2] = 1;
            cellCodes[0][3] = (byte) ((gridCols << 1) + neighborOffsets[0][0]);
            cellCodes[1][3] = (byte) ((gridCols << 1) + neighborOffsets[1][0]);
            cellCodes[0][4] = neighborOffsets[0][1];
            cellCodes[1][4] = neighborOffsets[1][1];
            cellCodes[0][5] = (byte) (gridCols << 1);
            cellCodes[1][5] = (byte) (gridCols << 1);
            cellCodes[0][6] = neighborOffsets[0][2];
            cellCodes[1][6] = neighborOffsets[1][2];
            cellCodes[0][7] = neighborOffsets[0][0];
            cellCodes[1][7] = neighborOffsets[1][0];
            gridTotal = (short) (gridCols * gridRows);
            cellTiles = new byte[gridTotal];
            cellParams = new byte[gridTotal];
            tileIndex = new short[gridTotal];
            cellData = new short[gridTotal];
            activeIds2 = new short[nodeCount];
            animState = new byte[nodeCount];
            colSpans = new short[nodeCount];
            objectStart = new short[nodeCount];
            enemyStates = new byte[3][enemyCount];
            enemyPositions = new short[4][enemyCount];
            // Columns below objectSlots are objects and units. Enemy columns follow at objectSlots
            // + enemyIndex.
            cellLayerA = new byte[4][objectSlots + enemyCount];
            objectPositions = new short[objectCount][2];
            objectTypes = new short[objectSlots];
            prepareLevel();
            // -1 marks empty cells in tileIndex and cellData. This fill runs after prepareLevel.
            for (int i = 0; i < cellTiles.length; i++) {
                tileIndex[i] = -1;
                cellData[i] = -1;
            }
            short objectIndex = 0;
            short enemyIndex = 0;
            short dynamicIndex = 0;
            // Each cell starts with a flag byte. Optional fields follow in the fixed order: bit 1
            // (param), bit 8 (enemy), bit 2 (object), then bit 4 (one skipped byte). The reads
            // must keep this order.
            for (short cell = 0; cell < cellTiles.length; cell++) {
                byte danger = dataStream.readByte();
                // A failure inside one cell drops that cell's remaining fields and moves on to the
                // next flag byte. objectIndex only advances once an object is fully handled.
                try {
                    // The low five bits are ORed in, so flags already set in cellTiles before this
                    // loop are kept.
                    cellTiles[cell] |= (byte) (danger & 0x1f);
                    if ((danger & 1) == 1) {
                        cellParams[cell] = dataStream.readByte();
                    }
                    if ((danger & 8) == 8) {
                        indexToCell(cell, cellCoords);
                        registerCell(cell, (short) (enemyIndex | 0x2000));
                        int[] offsets = cellToOffsets(cell);
                        cellLayerA[0][objectSlots + enemyIndex] = (byte) offsets[0];
                        cellLayerA[1][objectSlots + enemyIndex] = (byte) offsets[0];
                        cellLayerA[2][objectSlots + enemyIndex] = (byte) offsets[1];
                        cellLayerA[3][objectSlots + enemyIndex] = (byte) offsets[1];
                        enemyStates[0][enemyIndex] = dataStream.readByte();
                        // & 0xff reads the state byte as 0 to 255 for the table lookups.
                        enemyStates[1][enemyIndex] = tileMapData[1][6][enemyStates[0][enemyIndex] & 0xff];
                        enemyStates[2][enemyIndex] = -1;
                        enemyPositions[0][enemyIndex] = (short) (cellCoords[0] + tileMapData[1][4][enemyStates[0][enemyIndex] & 0xff]);
                        enemyPositions[1][enemyIndex] = (short) (cellCoords[1] + tileMapData[1][5][enemyStates[0][enemyIndex] & 0xff]);
                        enemyPositions[2][enemyIndex] = (short) (cellCoords[0] + tileMapData[1][4][enemyStates[1][enemyIndex] & 0xff]);
                        enemyPositions[3][enemyIndex] = (short) (cellCoords[1] + tileMapData[1][5][enemyStates[1][enemyIndex] & 0xff]);
                        cellData[cell] = enemyIndex;
                        enemyIndex++;
                    }
                    if ((danger & 2) == 2) {
                        try {
                            objectTypes[objectIndex] = (short) (dataStream.readByte() & 0xff);
                            short type = objectTypes[objectIndex];
                            byte w = tileMapData[2][7][objectTypes[objectIndex]];
                            byte h = tileMapData[2][8][objectTypes[objectIndex]];
                            short[] cells;
                            short tag;
                            if ((danger & 0x10) == 16) {
                                // activeIds2 packs the object index into the low 12 bits and a
                                // type group into bits 12-14. objectIndex must stay below 0x1000
                                // or it runs into the group bits.
                                activeIds2[dynamicIndex] = objectIndex;
                                animState[dynamicIndex] = 0;
                                colSpans[dynamicIndex] = cell;
                                objectStart[dynamicIndex] = cell;
                                // Dynamic objects swap flag 2 for 0x10 on their anchor cell and
                                // put a dynamic index in tileIndex instead of an object index.
                                cellTiles[cell] &= ~2;
                                cellTiles[cell] |= 0x10;
                                cells = collectCells(cell, w, h, (byte) 16, true, dynamicIndex, 3);
                                // Registration tags carry the kind in their high bits: 0x800 for a
                                // static object, 0x1000 for a unit, 0x2000 for an enemy and 0x4000
                                // for a dynamic object.
                                tag = (short) (dynamicIndex | 0x4000);
                                tileIndex[cell] = dynamicIndex;
                                switch (objectTypes[objectIndex]) {
                                    case 136:
                                    case 180:
                                    case 182:
                                    case 184:
                                    case 186:
                                        activeIds2[dynamicIndex] |= 0;
                                        break;
                                    case 138:
                                    case 150:
                                    case 188:
                                    case 200:
                                        activeIds2[dynamicIndex] |= 0x7000;
                                        break;
                                    case 140:
                                    case 142:
                                    case 144:
                                        activeIds2[dynamicIndex] |= 0x2000;
                                        break;
                                    case 146:
                                        activeIds2[dynamicIndex] |= 0x1000;
                                        break;
                                    case 148:
                                        activeIds2[dynamicIndex] |= 0x3000;
                                        break;
                                    case 190:
                                    case 202:
                                        activeIds2[dynamicIndex] |= 0x6000;
                                        break;
                                    case 192:
                                    case 196:
                                        activeIds2[dynamicIndex] |= 0x4000;
                                        break;
                                    case 194:
                                    case 198:
                                        activeIds2[dynamicIndex] |= 0x5000;
                                        break;
                                    default:
                                        break;
                                }
                                dynamicIndex++;
                            } else {
                                cells = collectCells(cell, w, h, (byte) 2, true, objectIndex, 3);
                                tag = (short) (objectIndex | 0x800);
                                tileIndex[cell] = objectIndex;
                            }
                            // top-left, top-right, bottom-right and bottom-left cells of the footprint
                            corners[0] = cells[1];
                            corners[1] = cells[1 + w - 1];
                            corners[3] = cells[1 + w * (h - 1)];
                            corners[2] = cells[cells[0]];
                            // Anchors in cells 1-6 register only their top-left corner, keeping
                            // the result in animFrames. Exit types from 214 do the same into
                            // exitIndex when orderNumber is 0. All other objects register all four
                            // corners.
                            if (cell < 7) {
                                animFrames[cell - 1][0] = (short) registerCell(corners[0], tag);
                            } else if (orderNumber == 0 && objectTypes[objectIndex] >= 214) {
                                exitIndex[objectTypes[objectIndex] - 214] = (short) registerCell(corners[0], tag);
                            } else {
                                for (int corner = 0; corner < 4; corner++) {
                                    registerCell(corners[corner], tag);
                                }
                            }
                            int[] offsets = cellToOffsets(corners[0]);
                            cellLayerA[1][objectIndex] = (byte) offsets[0];
                            cellLayerA[2][objectIndex] = (byte) offsets[1];
                            int[] farOffsets = cellToOffsets(corners[2]);
                            cellLayerA[0][objectIndex] = (byte) farOffsets[0];
                            cellLayerA[3][objectIndex] = (byte) farOffsets[1];
                            // Type 164 gets zero offsets in all four rows.
                            if (objectTypes[objectIndex] == 164) {
                                cellLayerA[0][objectIndex] = 0;
                                cellLayerA[3][objectIndex] = 0;
                                cellLayerA[1][objectIndex] = 0;
                                cellLayerA[2][objectIndex] = 0;
                            }
                            indexToCell(cell, cellCoords);
                            objectPositions[objectIndex][0] = (short) (cellCoords[0] + tileMapData[2][4][type]);
                            objectPositions[objectIndex][1] = (short) (cellCoords[1] + tileMapData[2][5][type]);
                            int covered = 0;
                            int pattern = 0;
                            switch (objectTypes[objectIndex]) {
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                case 34:
                                case 35:
                                case 36:
                                case 37:
                                case 87:
                                case 95:
                                case 96:
                                case 97:
                                case 99:
                                case 100:
                                case 101:
                                case 117:
                                case 130:
                                case 131:
                                case 132:
                                case 164:
                                    pattern = 4;
                                    covered = 1;
                                    break;
                                case 65:
                                    pattern = 0;
                                    covered = 1;
                                    break;
                                case 66:
                                    pattern = 1;
                                    covered = 1;
                                    break;
                                case 75:
                                    pattern = 2;
                                    covered = 1;
                                    break;
                                case 129:
                                    pattern = 3;
                                    covered = 1;
                                    break;
                                case 134:
                                    pattern = 5;
                                    covered = 1;
                                    break;
                                default:
                                    break;
                            }
                            for (int k = 1; k <= cells[0]; k++) {
                                if ((danger & 0x10) == 16) {
                                    // cellMask keeps one bit per level, so only levels 0 to 7 get
                                    // a distinct bit. For level 8 and up the shifted bit falls
                                    // outside the byte and the mask is left unchanged. Dynamic
                                    // footprints set the bit and static ones clear it.
                                    cellMask[cells[k]] |= 1 << level;
                                } else {
                                    cellMask[cells[k]] &= ~(1 << level);
                                }
                            }
                            if (covered != 0) {
                                for (int k = 0; k < coverPatterns[pattern].length; k++) {
                                    int patternCell;
                                    // Pattern entries are footprint offsets, and +1 skips the
                                    // count in cells[0]. Offsets past the footprint are ignored.
                                    // For example, pattern 0 on a 4-cell footprint clears only
                                    // cells[1] and cells[3].
                                    if ((patternCell = coverPatterns[pattern][k] + 1) <= cells[0]) {
                                        tileIndex[cells[patternCell]] = -1;
                                        cellTiles[cells[patternCell]] &= ~2;
                                        cellMask[cells[patternCell]] |= 1 << level;
                                    }
                                }
                            }
                            if (cell < 7) {
                                if (animFrames[cell - 1][1] > 10 && animFrames[cell - 1][2] == orderNumber) {
                                    collectVisibleCells(animFrames[cell - 1][1], cell - 1, cell, (short) orderNumber);
                                }
                            } else if (objectTypes[objectIndex] >= 214 && cell < 100) {
                                int[] exitOffsets;
                                if ((exitOffsets = cellToOffsets(exitIndex[objectTypes[objectIndex] - 214 + 3]))[0] < 65
                                        && exitIndex[objectTypes[objectIndex] - 214 + 3] > 100
                                        && exitIndex[objectTypes[objectIndex] - 214 + 6] == orderNumber) {
                                    canReach(exitIndex[objectTypes[objectIndex] - 214 + 3], objectTypes[objectIndex] - 214, cell,
                                            exitIndex[objectTypes[objectIndex] - 214 + 6], true);
                                } else if (exitOffsets[0] >= 65) {
                                    exitIndex[objectTypes[objectIndex] - 214 + 3] = cell;
                                    exitIndex[objectTypes[objectIndex] - 214 + 6] = -1;
                                }
                            }
                            objectIndex++;
                        } catch (Exception e) {
                        }
                    }
                    if ((danger & 4) == 4) {
                        dataStream.readByte();
                        cellTiles[cell] &= ~4;
                    }
                } catch (Exception e) {
                }
            }
            short unit = 0;
            // Units 0-12 take consecutive slots. Unit 0 goes first, so it can become activeCard
            // before the later units are compared with it.
            while (unit < 13) {
                assignSlot(unit, objectIndex);
                unit++;
                objectIndex++;
            }
            if (LEVEL_COUNT != 8 && LEVEL_COUNT != 12) {
                // This centres the camera on targetPos and clamps it to [bonusTable[0],
                // bonusTable[2] - screenWidth]. max is applied last, so the lower bound wins on
                // narrow maps. Example: gridCols 20 gives a limit of 546, and with screenWidth 176
                // and target x 100, 100 - 88 = 12 is raised to 14.
                cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), bonusTable[3] - screenHeight), bonusTable[1]);
            } else {
                cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, bonusTable[3] - screenHeight), bonusTable[1]);
            }
            cameraPos[0][1] = -1;
            cameraPos[1][1] = -1;
            cameraPos[0][2] = 0;
            cameraPos[1][2] = 0;
            // blockedRect extends 42 beyond the screen on left and right and 21 above and below.
            // This matches the size of screen + 84 by screen + 42 set in initBuffers.
            blockedRect[0] = (short) (cameraPos[0][0] - 42);
            blockedRect[1] = (short) (cameraPos[1][0] - 21);
            currentCell = clampPosition(targetPos[0], targetPos[1], -1);
            updatePlayerCell();
            buildPath();
            for (int i = 0; i < enemyTiles[orderNumber].length; i++) {
                cellTiles[enemyTiles[orderNumber][i]] |= 0x40;
            }
            // 0x80 is the sign bit of a byte, so cells flagged here read as negative unless
            // masked.
            for (int i = 0; i < attackTable[orderNumber].length; i++) {
                cellTiles[attackTable[orderNumber][i]] |= 0x80;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResource();
            System.gc();
        }
    }

    private static int nextRandom(int i) {
        if (i <= 0) {
            return 0;
        }
        // Shifting left and then unsigned right clears the sign bit, so the result lies in [0, i).
        // For example, nextInt() = -5 (0xFFFFFFFB) becomes 0x7FFFFFFB = 2147483643 before the
        // modulo.
        return (random.nextInt() << 1 >>> 1) % i;
    }

    private static void assignSlot(short unit, short slot) {
        short[] cellCoords = new short[2];
        animConfig[unit][2] = 0;
        animConfig[unit][1] = animConfig[unit][0];
        objectTypes[slot] = unit;
        cellIndexRow[unit] = slot;
        if (unit == activeCard) {
            animConfig[unit][3] = -1;
            // animConfig[6] records the order the unit was last placed in. If it is earlier, a
            // random enemyTiles cell is drawn until isBlocked() accepts the camera there, and the
            // loop has no other exit. If it is later, a random attackTable cell is used. If it is
            // equal, the stored cell is kept.
            if (animConfig[unit][6] < orderNumber) {
                int pick;
                // retry random start cells until the camera position is accepted
                do {
                    // enemyTiles[orderNumber] must not be empty, since nextRandom(0) returns 0 and
                    // index 0 would then throw.
                    pick = nextRandom(enemyTiles[orderNumber].length);
                    indexToCell(enemyTiles[orderNumber][pick], cellCoords);
                    targetPos[0] = (short) (cellCoords[0] + 13);
                    targetPos[1] = (short) (cellCoords[1] + 7);
                    if (LEVEL_COUNT != 8 && LEVEL_COUNT != 12) {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), bonusTable[3] - screenHeight), bonusTable[1]);
                    } else {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), bonusTable[2] - screenWidth), bonusTable[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, bonusTable[3] - screenHeight), bonusTable[1]);
                    }
                } while (!isBlocked());
                unitCells[unit][0] = enemyTiles[orderNumber][pick];
                animConfig[unit][0] = 4;
            } else if (animConfig[unit][6] > orderNumber) {
                int pick = nextRandom(attackTable[orderNumber].length);
                unitCells[unit][0] = attackTable[orderNumber][pick];
                animConfig[unit][0] = 0;
            }
            animConfig[unit][6] = orderNumber;
            entityMode[unit] = 0;
        }
        indexToCell(unitCells[unit][0], cellCoords);
        // A unit's pixel position is its cell origin plus (13, 7).
        unitPositions[unit][0] = (short) (cellCoords[0] + 13);
        unitPositions[unit][1] = (short) (cellCoords[1] + 7);
        // Only units whose recorded order is the current one occupy tiles. The others keep a slot
        // and a position only.
        if (orderNumber == animConfig[unit][6]) {
            updateSlotTiles(slot, unitCells[unit][0], unit);
        }
    }

    private static void updateSlotTiles(short slot, short cell, short unit) {
        try {
            // Placing unit 0 makes it the active unit and points targetPos at it, and loadLevel
            // centres the camera on targetPos.
            if (unit == 0) {
                targetPos[0] = unitPositions[unit][0];
                targetPos[1] = unitPositions[unit][1];
                activeCard = unit;
            }
            // How tileIndex is read depends on the cell's flag. With 2 it is an object index, with
            // 0x10 a dynamic index, and with 4 a unit id as here.
            tileIndex[cell] = unit;
            cellTiles[cell] |= 4;
            int[] offsets = cellToOffsets(cell);
            cellLayerA[0][slot] = (byte) offsets[0];
            cellLayerA[1][slot] = cellLayerA[0][slot];
            cellLayerA[2][slot] = (byte) offsets[1];
            cellLayerA[3][slot] = cellLayerA[2][slot];
            animConfig[unit][4] = registerCell(cell, (short) (unit | 0x1000));
        } catch (Exception e) {
        }
    }

    private static void resetGame() {
        currentState = eventFlags;
        idleCount = 0;
        // Fresh stacks discard any pending frames and deferred keys.
        frameStack = new Stack();
        deferredKeys = new Stack();
    }
}
