import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas.
 *
 * A FullCanvas whose run() serves both the game loop and a one-shot loader thread. State is packed
 * into currentState and eventFlags. Bits 3-5 select the mode (8, 16 or 32). Bits 6-9 hold a step
 * counter for timed transitions. 0x100 raises an action overlay, 0x40000 requests a load, 0x80000
 * a delayed transition and 0x100000 a fade.
 *
 * All drawing helpers here are static and share state through static fields. drawSymbols leaves
 * the clip narrowed to the last glyph, so callers reset it to the full screen before drawing
 * anything else.
 *
 * All game state lives in static fields, so the methods below share one board and one active unit,
 * and expect the tables to be filled before they run.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static final byte resourceSet = 15;
    private static final byte menuBaseY = 120;
    private static final byte sideMargin = 5;
    private static final byte panelBorder = 5;

    private static final byte[] playerImages   = new byte[] { 28, 29 };
    private static final byte[] followerImages = new byte[] { 31, 32 };
    private static final byte[] itemImages     = new byte[] { 41, 42, 43 };

    private static final byte[] stepsPerState = new byte[] { 1, -1,
            2, -1, 3, -1, -1, -1,
            -1, -1, -1, 3, -1, 2,
            1, 5, -1 };

    /**
     * Movement step per [walkingBack][speed slot][x/y]. The second row repeats the first with every
     * sign flipped.
     */
    private static final byte[][][] scrollSteps = new byte[][][] {
            { { 4, 2 }, { 2, 1 }, { 6, 3 }, { 8, 4 } },
            { { -4, -2 }, { -2, -1 }, { -6, -3 }, { -8, -4 } } };

    private static Image[] glyphImages;
    private static byte[][] glyphMetrics;
    private static byte[] accentCodes;
    private static byte[][][] textPages;

    public static boolean running;
    public static boolean active;
    
    private static Thread gameThread;
    private static Thread loaderThread;
    public static GameCanvas instance;
    public static DataInputStream dataStream;
    private static byte readDepth;

    public static short screenWidth;
    public static short screenHeight;

    public static int currentState;
    public static int eventFlags;
    public static byte leftSoftKey;
    public static byte rightSoftKey;
    
    private static short barWidth;
    
    private static Stack pressedKeys   = new Stack();
    private static Stack releasedKeys = new Stack();

    private static int keyBits       = 0;

    public static Image[] splashImages;
    public static Image[] icons;
    public static Image[] spriteImages;
    public static int menuCursor;

    private static byte firstRow;
    private static byte shownRows;
    private static byte menuPage;
    private static int actionDelay;
    private static int loadProgress;
    private static int fadeAmount;
    private static Image[] bufferImages;
    private static Graphics[] bufferGraphics;
    private static byte bufferIndex;

    private static short menuX;
    private static short menuY;
    private static boolean musicOn;
    private static boolean altLayout;
    private static boolean audioSupported;

    private static byte[] softKeySizes = new byte[] { 14, 11,
            11, 11, 0, 14, 25,
            36 };

    private static byte[] cellFlags;
    private static byte[] directions;
    private static byte[][] neighborOffsets;
    private static byte[][] slideOffsets;
    private static short cellCount;
    private static byte[] floorFrames;
    private static short[] cellDecor;
    private static short[][] buckets;
    private static byte groupCols;
    private static byte groupRows;
    private static short gridWidth;
    private static short gridHeight;
    private static short[] tileIndex;
    private static short[] dynamicObjects;
    private static short[] cellKinds;
    private static byte[][] decorStates;
    private static short[][] decorPositions;
    private static short[][] objectPositions;
    private static byte[][] cellBounds;
    private static byte[] cellActive;
    private static byte[] dynamicStates;
    private static short[] dynamicHomes;
    private static short[] dynamicCells;
    private static short[] floorCells;
    private static short[][] floorPositions;
    private static byte visibleCols;
    private static byte visibleRows;
    private static short floorCount;
    private static short[] visibleGroups;
    private static int cameraCol;
    private static int cameraRow;
    private static short cameraCell;
    private static short[] scrollLimits;

    private static short[][] cameraPos;
    private static short[] viewRect;
    private static short[] targetPos;
    private static short[] insetBox;
    private static short playerUnit;
    private static short currentCell;

    private static byte[][] walkFrames;
    private static byte[] entityMode;
    private static short[] unitSlots;
    private static byte[][] entityPhase;
    private static short[][] unitStats;
    private static short[][] entityPosition;
    private static short[][] anchorPoints;

    private static short dynamicCount;
    private static short objectCount;
    private static int walkingBack;

    private static byte[][][] spriteData;
    private static ObjectList drawItemList;
    private static ObjectList minimap;
    private static Object[] drawItems;
    private static short drawCount;
    
    private static byte listedUnits;
    private static byte currentArea;
    private static int tutorialStep;
    private static int[][] actionState;
    private static byte messagePage;
    
    private static int score;
    private static int energy;
    private static int[] actionTimer;
    private static int[] gameClock;
    private static byte[][] unitPaths;
    private static short[][] storageSlots;
    private static short[] itemSlots;

    private static short[][] upStairs;
    private static short[][] downStairs;
    private static short[][] keyCells;
    private static byte[] saveBuffer;
    private static RecordStore recordStore;
    
    private static String recordName;
    // sequência do código de trapaça; posições 5 e 6 recebem dígitos
    private static byte[] cheatCode;
    private static byte cheatPos;

    private static int lastKeyCode;
    private static boolean debugMode;
    private static Object currentPlayer;

    private static final short[] homeCells = { 2620, 2578,
            2661, 2703, 2744, 2786 };

    private static ByteArrayInputStream[] cachedStreams;

    private static short queueTail;
    private static short queueHead;
    private static byte[] distances;
    private static byte[] cellMask;
    private static short[] queue;
    private static short searchCell;

    private static final short[][] jobCells;
    static
    {
         jobCells = new short[][] { { 2953,
                 3162, 3208, 3249, 3042,
                 3081 }, { 2996, 3205,
                 3250, 3292, 3083,
                 3124 } };
    }

    private static final Random random;
    static {
        // Seeded with the current time so each run gives a different sequence.
        random = new Random(System.currentTimeMillis());
}

    // Records a shorter distance to the cell and queues it for a visit.
    private static void relaxCell(int cell, int cost)
    {
        // Distances are read unsigned and 0xff marks an unreached cell, so any cost up to 254
        // replaces it. A cell is queued again each time its cost drops.
        if ((distances[cell] & 0xff) <= cost)
        {
            return;
        }
        distances[cell] = (byte) cost;

        queue[queueTail] = (short) cell;
        // The tail stops at the last slot, so once it is reached, further cells overwrite that
        // slot.
        if (queueTail + 1 < queue.length)
            queueTail++;
    }

    /**
     * Takes the next cell in FIFO order into searchCell. Returns false once the head has caught
     * up with the tail.
     */
    private static boolean dequeueCell()
    {
        if (queueHead == queueTail)
        {
            return false;
        }
        searchCell = queue[queueHead];
        queueHead++;
        return true;
    }

    // Searches the grid for the cheapest route over cells open on the given
    // layer bit and stores it as relative steps in the entity's script.
    private static void computePath(int start, int goal, int pathIndex, byte bitShift)
    {
        searchCell = 0;
        int node = goal;
        int bestCost = 0;
        int bestNode = 0;
        
        int stepCount = 0;
        
        queueHead = 0;
        queueTail = 0;
        for (int idx = 0; idx < distances.length; idx++)
        {
            // Every cell starts unreached before the search.
            distances[idx] = (byte) 0xff;
        }
        relaxCell(start, 0);
        
        while ((dequeueCell()))
        {
            if (searchCell == goal)
            {
                // The goal's distance sets the path length below. If the goal is never reached,
                // stepCount stays 0.
                stepCount = (distances[searchCell] & 0xff);
                break;
            }
            // The step cost adds one only when the current cell is open on this layer. Every cell
            // after the start was queued only because it was open, so only the start can add zero.
            int stepCost = (distances[searchCell] & 0xff)
                    + ((cellMask[searchCell] >> bitShift) & 1);
            // Neighbour offsets differ between even and odd rows, so the row parity picks the
            // offset set.
            int parity = (searchCell / gridWidth) & 1;
            for (int dir = 0; dir < 4; dir++)
            {
                int next;
                if (((next = searchCell + neighborOffsets[parity][dir]) >= 0)
                        && (next < cellMask.length))
                {
                    if (((cellMask[next] >> bitShift) & 1) > 0)
                    {
                        relaxCell(next, stepCost);
                    }
                }
            }
        }
        int remaining = (distances[goal] & 0xff);
        stepCount++;
        // A goal at cost 3 gives four entries, from path[3], the goal, down to path[0], the start.
        // An unreached goal gives a single entry, and the script holds only the leading zero.
        short[] path = new short[stepCount];
        while ((stepCount > 0) && (node != start))
        {
            stepCount--;
            path[stepCount] = (short) node;
            int parity = (node / gridWidth) & 1;
            for (int dir = 0; dir < 4; dir++)
            {
                int next = node + neighborOffsets[parity][dir];
                // This keeps the last neighbour, in direction order, whose distance is below the
                // current one, which is not necessarily the lowest.
                if ((distances[next] & 0xff) < remaining)
                {
                    bestNode = next;
                    bestCost = (distances[next] & 0xff);
                }
            }
            node = bestNode;
            remaining = bestCost;
        }
        path[0] = (short) start;
        unitPaths[pathIndex] = new byte[path.length];
        for (int idx = path.length - 1; idx > 0; idx--)
        {
            // Each entry is the cell offset of one step, and entry 0 stays 0. For example, cells
            // 100, 101 and 165 give 0, 1 and 64. Each offset must fit in a byte.
            unitPaths[pathIndex][idx] = (byte) (path[idx] - path[idx - 1]);
        }
        entityMode[pathIndex] = 2;
        unitStats[pathIndex][1] = 2;
        unitPaths[pathIndex][0] = 0;
        entityPhase[pathIndex][7] = 0;
    }

    public GameCanvas()
    {

        try
        {
            // A failure here is ignored so the canvas is still built. The size is read afterwards
            // so it reflects full-screen mode.
            setFullScreenMode(true);
        }
        catch (Exception exp)
        {
        }
        instance = this;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        
        // With a 176-pixel screen this gives 176 - 20 - 22 + 1 - 10 = 125.
        barWidth = (short) (screenWidth - (sideMargin << 2) - 22 + 1);

        barWidth = (short) (barWidth - 10);
        

        recordName = "DM_2";
        initCheatCode();
        if (detectAudioSupport())
        {
            loadSoundClips();
            musicOn = true;
        }
        // eventFlags & 0x38 is 32, so loadResources below reads "/l.15" while currentState is still
        // 0.
        eventFlags = 33;
        menuCursor = 0;
        
        
        loadResources();
        enterState();
        
        loadAssets();
    }

    public final void startGame()
    {
        gameThread = new Thread(this);

        // Set before start so the thread begins with running already true.
        running = true;
        gameThread.start();
    }

    public static void stopRunning()
    {
        running = false;
    }

    public static void resumeGame()
    {
        active = true;
        
    }

    public static void pauseGame()
    {
        active = false;
        
    }

    
    
    /**
     * Returns -1 both when no stream is open and when the read fails, including at end of file.
     */
    private static byte readStreamByte()
    {
        if (dataStream != null)
        {
            try
            {
                return dataStream.readByte();
            }
            catch (Exception exp)
            {
                return (byte) -1;
            }
        }
        return (byte) -1;
    }

    private static boolean openResource(String resourceName, int skipBytes)
    {
        // The lookup goes through String.class, so resource names are given as absolute paths
        // starting with "/".
        InputStream resourceAsStream = resourceName.getClass()
                .getResourceAsStream(resourceName);
        try
        {
            dataStream = new DataInputStream(resourceAsStream);
            dataStream.skipBytes(skipBytes);
            return true;
        }
        catch (Exception exp)
        {
            return false;
        }
    }

    private static void closeResource()
    {
        try
        {
            if (dataStream != null)
            {
                dataStream.close();
            }
        }
        catch (Exception exp)
        {
        }
        finally
        {
            // Cleared even when close fails, so readArray can treat a null stream as nothing open.
            dataStream = null;
        }
    }

    /**
     * Reads a 4-byte little-endian length, then that many bytes as an encoded image; bytes 0x10
     * 0x02 0 0 give 528. Returns null on failure.
     */
    private static final Image readImage()
    {
        try
        {
            int imageLength = 0;
            for (int shift = 0; shift < 4; shift++)
            {
                imageLength |= dataStream.read() << (shift << 3);
            }
            byte[] imageBytes = new byte[imageLength];
            dataStream.readFully(imageBytes, 0, imageLength);

            return Image.createImage(imageBytes, 0, imageLength);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        return null;
    }

    // Reads a nested byte or short array; typeCode is the nesting depth and
    // sizeCode the element width in bytes.
    private static void readArray(String name, byte typeCode, byte sizeCode,
            Object target, short count)
    {
        int first = 0;
        int second = 0;
        int third = 0;
        int fourth = 0;
        try
        {
            byte type;
            byte size;
            short n;
            // With no stream open, this is the outermost call: the file header supplies type, size
            // and count, and the typeCode, sizeCode and count arguments are ignored. Recursive
            // calls find the stream open and use their arguments, so no stream may be left open
            // before a top-level call.
            if (dataStream == null)
            {
                readDepth = 0;
                if (!openResource(name, 0))
                {
                    return;
                }
                type = dataStream.readByte();
                size = dataStream.readByte();
                n = dataStream.readShort();
            }
            else
            {
                type = typeCode;
                size = sizeCode;
                n = count;
            }
            for (int index = 0; index < n; index++)
            {
                switch (type)
                {
                    case 0:
                        int value = 0;
                        for (int j = 0; j < size; j++)
                        {
                            // Element values are little-endian, so bytes 0x34 0x12 give 0x1234.
                            // The type, size and length fields read with readShort are big-endian,
                            // so the file mixes both orders.
                            value |= dataStream.read() << (j << 3);
                        }
                        if (size == 1)
                        {
                            ((byte[]) target)[index] = (byte) value;
                        }
                        else
                        {
                            ((short[]) target)[index] = (short) value;
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                        short length = dataStream.readShort();
                        if (type == 1)
                        {
                            if (size == 1)
                            {
                                ((byte[][]) target)[index] = new byte[length];
                            }
                            else
                            {
                                ((short[][]) target)[index] = new short[length];
                            }
                        }
                        else if (type == 2)
                        {
                            if (size == 1)
                            {
                                ((byte[][][]) target)[index] = new byte[length][];
                            }
                            else
                            {
                                ((short[][][]) target)[index] = new short[length][];
                            }
                        }
                        else if (size == 1)
                        {
                            ((byte[][][][]) target)[index] = new byte[length][][];
                        }
                        else
                        {
                            ((short[][][][]) target)[index] = new short[length][][];
                        }
                        // readDepth counts nesting depth so only the outermost call closes the stream
                        // in its finally block. An inner call that fails still returns to its
                        // caller, which then decrements readDepth.
                        readDepth++;

                        readArray(null, (byte) (type - 1), size,
                                ((Object[]) target)[index], (short) length);
                        readDepth--;
                        break;
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            if (readDepth == 0)
            {
                closeResource();
            }
        }
    }

    private static void loadAssets()
    {
        if (openResource("/f", 0))
        {
            glyphImages = new Image[1];
            glyphImages[0] = readImage();

            // After the image, "/f" holds five rows, each a big-endian short length and that many
            // bytes, then a count byte and that many accent codes.
            glyphMetrics = new byte[5][];
            int row = 0;
            try
            {
                for (; row < 5; row++)
                {
                    short rowLength = dataStream.readShort();
                    glyphMetrics[row] = new byte[rowLength];
                    for (int col = 0; col < rowLength; col++)
                    {
                        glyphMetrics[row][col] = dataStream.readByte();
                    }
                }
                byte accentCount;
                accentCodes = new byte[accentCount = dataStream.readByte()];
                for (int col = 0; col < accentCount; col++)
                {
                    accentCodes[col] = dataStream.readByte();
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
            finally
            {
                closeResource();
            }
        }
        try
        {
            textPages = new byte[58][][];
            readArray("/w", (byte) 0, (byte) 0, textPages, (short) 0);
            // This must run after the "/f" file is read, because measuring needs glyphMetrics and
            // accentCodes. If they are missing, the exception is swallowed and the arrays stay
            // unmeasured.
            measureRows(textPages, 3, 0);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    // Stores in the first byte of each innermost array the summed table widths
    // of its other entries, skipping the accent codes.
    private static final void measureRows(Object data, int dim, int param)
    {
        try
        {
            int sum = 0;
            if (dim == 1)
            {
                byte[] bytes;
                int pos = (bytes = (byte[]) data).length - 1;

                // Index 0 is the output slot and is never counted.
                while (pos > 0)
                {
                    int value = bytes[pos] & 0xff;
                    int j = 0;
                    while (true)
                    {
                        if (j < accentCodes.length)
                        {
                            if (value != (accentCodes[j] & 0xff))
                            {
                                j++;
                                continue;
                            }
                        }
                        else
                        {
                            // A value past the end of glyphMetrics[0] throws here. The exception is
                            // swallowed below and bytes[0] keeps its old value.
                            sum += glyphMetrics[0][value] + glyphMetrics[2][0];
                        }
                        pos--;
                        break;
                    }
                }
                // glyphMetrics[2][0] is added after every counted entry and taken off once here, so
                // it only falls between entries. With widths 5 and 6, spacing 1 and param 0, the
                // sum is 13 and bytes[0] becomes 12. The result is cast to a byte, so totals above
                // 127 wrap. If every entry is an accent code, bytes[0] becomes minus the spacing minus
                // param.
                bytes[0] = (byte) (sum - (glyphMetrics[2][0] + param));
            }
            else if (dim == 2)
            {
                dim--;
                byte[][] arrays = (byte[][]) data;
                for (int k = 0; k < arrays.length; k++)
                {
                    measureRows(arrays[k], dim, param);
                }
            }
            else if (dim == 3)
            {
                dim--;
                byte[][][] arrays = (byte[][][]) data;
                for (int k = 0; k < arrays.length; k++)
                {
                    measureRows(arrays[k], dim, param);
                }
            }
        }
        catch (Exception exp)
        {
        }
    }

    private void refreshBuffers()
    {
        switch (currentState & 0x38)
        {
            case 8:
            case 16:
                if (spriteImages != null)
                {
                    for (int i = 0; i < spriteImages.length; i++)
                    {
                        spriteImages[i] = null;
                    }
                    // Clearing the slots before gc lets the images be collected.
                    System.gc();
                }
                break;
            case 32:

                // The single loading buffer is built only when eventFlags is also in state 32.
                if ((eventFlags & 0x38) == 32)
                {
                    bufferImages = new Image[1];
                    bufferGraphics = new Graphics[1];
                    try
                    {
                        bufferImages[0] = Image.createImage(screenWidth,
                                screenHeight);
                        bufferGraphics[0] = bufferImages[0].getGraphics();
                    }
                    catch (Exception exp)
                    {
                    }
                    drawSplash(bufferGraphics[0]);
                    // loadProgress is forced to 10 only for this one drawing and then restored.
                    int savedProgress = loadProgress;
                    loadProgress = 10;
                    drawProgress(bufferGraphics[0]);
                    loadProgress = savedProgress;
                }
                splashImages = null;
                return;
            default:
                break;
        }
    }

    private static void loadMapData()
    {
        // Each byte holds one open bit per layer (bits 0 to 3). distances and queue use the same
        // length, so any cell index is valid in all three.
        cellMask = new byte[4158];

        distances = new byte[cellMask.length];

        queue = new short[cellMask.length];

        entityMode = new byte[13];
        unitSlots = new short[13];
        entityPhase = new byte[13][11];
        unitStats = new short[13][10];

        entityPosition = new short[13][2];
        unitPaths = new byte[13][];
        anchorPoints = new short[13][2];
        score = 0;
        tutorialStep = -1;
        energy = 50;
        actionTimer = new int[] { -1, -1, -1 };

        gameClock = new int[3];
        gameClock[2] = 7;

        actionState = new int[5][];
        for (int k = 0; k < actionState.length; k++)
        {
            actionState[k] = new int[] { -1, -1, -1, -1 };
        }
        int upCount = 0;
        int downCount = 0;
        upStairs = new short[4][];

        downStairs = new short[4][];
        keyCells = new short[2][];
        keyCells[0] = new short[7];
        keyCells[1] = new short[4];

        short[][] collected = new short[2][25];

        for (int layer = 0; layer < 4; layer++)
        {
            openResource(new StringBuffer().append("/l").append(layer)
                    .toString(), 0);

            try
            {
                // After the loop, gridWidth and gridHeight keep the last layer's values, and
                // computePath uses gridWidth for row parity.
                gridWidth = (short) (dataStream.readShort());
                gridHeight = (short) (dataStream.readShort());

                int total = gridWidth * gridHeight;
                // Only interior cells start open: the first and last rows and columns stay closed.
                // With gridWidth 10, the loop starts at cell 11.
                for (int k = gridWidth + 1; k < total - gridWidth; k++)
                {
                    int col;
                    if (((col = k % gridWidth) != 0)
                            && (col != (gridWidth - 1)))
                    {
                        cellMask[k] |= 1 << (layer);
                    }
                }
                short cell = 0;
                // Skips the five shorts and one byte of the layer header that this loader does not
                // use.
                dataStream.readShort();
                dataStream.readShort();
                dataStream.readShort();
                dataStream.readShort();
                dataStream.readShort();
                dataStream.readByte();
                // The optional bytes after each flag byte follow in the order the flags are tested
                // here (1, 8, 2, 4). Changing the order of these checks misreads the rest of the
                // file.
                for (; cell < total; cell++)
                {
                    byte flags;
                    if (((flags = dataStream.readByte()) & 1) == 1)
                    {
                        dataStream.readByte();
                    }
                    if ((flags & 8) == 8)
                    {
                        dataStream.readByte();

                        cellMask[cell] &= ~(1 << (layer));
                    }
                    if ((flags & 2) == 2)
                    {
                        dataStream.readByte();

                        cellMask[cell] &= ~(1 << (layer));
                    }
                    if ((flags & 4) == 4)
                    {
                        try
                        {
                            byte kind;
                            // Kinds 11 and 12 are collected on every layer, at most 25 of each.
                            // Other kinds set entity start cells on layer 1 (kinds 0 to 3) or key
                            // cells on layers 2 and 3, and are ignored on layer 0.
                            if (((kind = dataStream.readByte()) == 11)
                                    && (downCount < collected[0].length))
                            {
                                collected[0][downCount++] = cell;
                            }
                            else if ((kind == 12)
                                    && (upCount < collected[1].length))
                            {
                                collected[1][upCount++] = cell;
                            }
                            else if (layer == 1)
                            {
                                if (kind < 4)
                                {
                                    entityPosition[kind][0] = cell;
                                    entityPosition[kind][1] = -1;
                                }
                            }
                            else if ((layer > 1)
                                    && (kind < keyCells[layer - 2].length))
                            {
                                keyCells[layer - 2][kind] = cell;
                            }
                        }
                        catch (Exception exp)
                        {
                        }
                    }
                }
                // Copies into arrays of the exact count, then resets the counters for the next
                // layer.
                upStairs[layer] = new short[upCount];
                downStairs[layer] = new short[downCount];
                for (int k = 0; k < upCount; k++)
                {
                    upStairs[layer][k] = collected[1][k];
                }
                for (int k = 0; k < downCount; k++)
                {
                    downStairs[layer][k] = collected[0][k];
                }
                upCount = 0;
                downCount = 0;
                // Clears this layer's bit on cells past the end of its grid, since cellMask has a
                // fixed size and is shared by all four layers.
                for (; cell < cellMask.length; cell++)
                {
                    cellMask[cell] &= ~(1 << (layer));
                }
            }
            catch (Exception exp)
            {
            }
            closeResource();
        }
        initSlotTable();
    }

    private void loadResources()
    {
        try
        {
            switch (eventFlags & 0x38)
            {
                case 8:
                    break;
                case 16:
                    if (currentState == 1099
                            || (currentState == 587))
                    {
                        // The map arrays and the 45 sprite slots must exist before loadLevel and
                        // loadTileImages fill them.
                        initBuffers();
                        loadMapData();
                        spriteImages = new Image[45];
                    }
                    loadLevel(currentArea);
                    advanceLoadFrame();

                    loadTileImages();
                    clearFlags();
                    rebuildSprites();
                    rebuildPlayfield();

                    sortObjects();
                    // The buffers must exist before drawFloor draws into
                    // bufferGraphics[bufferIndex].
                    createBuffers();
                    bufferIndex = 0;

                    drawFloor(bufferGraphics[bufferIndex]);
                    return;
                case 32:
                    if (currentState == 0)
                    {
                        if (openResource(
                                new StringBuffer().append("/l.")
                                        .append(resourceSet).toString(),
                                0))
                        {
                            int count;
                            // The first byte is the image count. Slot 0 stays null and images fill
                            // slots 1 upward. A failed read gives -1, so the array is empty and
                            // the loop does nothing.
                            splashImages = new Image[count = readStreamByte() + 1];
                            for (int i = 1; i < count; i++)
                            {
                                splashImages[i] = readImage();
                            }
                            closeResource();

                            // The count plus one goes into bits 6 and up: three images give count
                            // 4 and add 5 << 6 = 320.
                            eventFlags |= (count + 1) << 6;
                        }
                        return;
                    }
                    // In any other state, bit 6 is set and loading goes on to the menu icons.
                    eventFlags |= 64;
                    break;
                default:
                    return;
            }
            // Icons are read only once, and skipping 1 byte passes over the file's leading byte.
            if ((icons == null)
                    && openResource(
                            new StringBuffer().append("/m.")
                                    .append(resourceSet).toString(),
                            1))
            {
                icons = new Image[4];
                icons[0] = readImage();
                icons[1] = readImage();
                // Centres the second icon plus 85 pixels across the screen. The subtraction binds
                // before the shift, so width 176 and an icon 50 wide give (176 - 135) >> 1 = 20.
                menuX = (short) (screenWidth - (icons[1].getWidth() + 85) >> 1);

                // Puts the icon's bottom edge at menuBaseY + 15, row 135.
                menuY = (short) (menuBaseY + 15 - icons[1].getHeight());
                icons[2] = readImage();
                icons[3] = readImage();
                closeResource();

                rightSoftKey = -1;
                leftSoftKey = 0;
                menuPage = 0;
            }
            return;
        }
        catch (Exception exp)
        {
        }
        return;
    }

    /**
     * Fills spriteImages from up to four files, each a signed count byte followed by pairs of slot
     * index and image. Later files overwrite earlier ones at the same slot, and counts above 127
     * read as negative and load nothing.
     */
    private final void loadTileImages()
    {
        if (openResource(new StringBuffer().append("/t.").append(resourceSet)
                .toString(), 0))
        {
            byte count = readStreamByte();
            for (int i = 0; i < count; i++)
            {
                spriteImages[readStreamByte()] = readImage();
            }
            closeResource();
        }
        advanceLoadFrame();

        if (openResource(new StringBuffer().append("/tp.").append(resourceSet)
                .toString(), 0))
        {
            byte count = readStreamByte();

            for (int i = 0; i < count; i++)
            {
                spriteImages[readStreamByte()] = readImage();
            }
            closeResource();
        }
        if (openResource(new StringBuffer().append("/t").append(currentArea).append(".")
                .append(resourceSet).toString(), 0))
        {
            byte count = readStreamByte();
            for (int i = 0; i < count; i++)
            {
                spriteImages[readStreamByte()] = readImage();
            }
            closeResource();
        }
        advanceLoadFrame();

        // Areas 0 and 1 share one file and later areas share another.
        if (currentArea < 2)
        {
            if (openResource(new StringBuffer().append("/t01.").append(resourceSet)
                    .toString(), 0))
            {
                byte count = readStreamByte();
                for (int i = 0; i < count; i++)
                {
                    spriteImages[readStreamByte()] = readImage();
                }
            }
            closeResource();
        }
        else
        {
            if (openResource(new StringBuffer().append("/t23.").append(resourceSet)
                    .toString(), 0))
            {
                byte count = readStreamByte();

                for (int i = 0; i < count; i++)
                {
                    spriteImages[readStreamByte()] = readImage();
                }
            }
            closeResource();
        }
    }

    /**
     * Makes two full-screen off-screen buffers and resets bufferIndex to 0. If allocation fails,
     * the error is printed and the arrays may be only partly filled.
     */
    private final static void createBuffers()
    {
        try
        {
            bufferImages = new Image[2];
            
            bufferImages[0] = Image.createImage(screenWidth, screenHeight);
            bufferImages[1] = Image.createImage(screenWidth, screenHeight);

            bufferGraphics = new Graphics[2];
            
            bufferGraphics[0] = bufferImages[0].getGraphics();
            bufferGraphics[1] = bufferImages[1].getGraphics();
            bufferIndex = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static final void initBuffers() {
        drawItemList = new ObjectList(60, 20);
        minimap = new ObjectList(15, 10);
        scrollLimits = new short[4];
        cameraPos = new short[2][3];
        viewRect = new short[4];
        visibleGroups = new short[8];
        insetBox = new short[4];
        // Inset bounds: x runs from 15 to width - 15 and y from 45 to height - 15.
        insetBox[0] = 15;
        insetBox[1] = 45;
        insetBox[2] = (short) (screenWidth - 15);
        insetBox[3] = (short) (screenHeight - 15);
        storageSlots = new short[6][3];
        // Nine entries in three groups, indexed by item type minus 214. Entries 0-2 hold
        // registration results, 3-5 a stored cell, and 6-8 the order it was stored under. -1 marks
        // an unused entry.
        itemSlots = new short[9];
        for (int i = 0; i < 9; i++) {
            itemSlots[i] = -1;
        }
        viewRect[2] = (short) (screenWidth + 84);
        viewRect[3] = (short) (screenHeight + 42);
        // These defaults hold until loadLevel recomputes them from the grid size.
        scrollLimits[0] = 14;
        scrollLimits[1] = 7;
        scrollLimits[2] = (short) (1176 - scrollLimits[0]);
        scrollLimits[3] = 274;
        // Visible cells plus a margin: columns = width/28 + 3 and rows = 2*(height/14 + 2) + 1.
        // For 176x208 that is 9 columns, 33 rows and 297 cells.
        visibleCols = (byte) (screenWidth / 28 + 2 + 1);
        visibleRows = (byte) ((screenHeight / 14 + 2 << 1) + 1);
        floorCells = new short[visibleCols * visibleRows];
        floorPositions = new short[2][floorCells.length];
        targetPos = new short[2];
        neighborOffsets = new byte[2][4];
        slideOffsets = new byte[2][8];
        // The 4-element rows allocated here are replaced below. readArray must fill 17 entries:
        // directions, walkFrames, then the 15 tile tables in order.
        spriteData = new byte[15][4][];
        byte[][][] tables = new byte[spriteData.length + 2][][];
        readArray("/cr", (byte) 0, (byte) 0, tables, (short) 0);
        directions = tables[0][0];
        walkFrames = tables[1];
        for (int i = 0; i < spriteData.length; i++) {
            spriteData[i] = tables[2 + i];
        }
    }

    private static void initSlotTable() {
        for (int unitID = 0; unitID < 13; unitID++) {
            // Every unit starts with entityMode and entityPhase[6] and [7] set to -1, which the
            // cases override. Units 11 and 12 keep only these defaults.
            entityMode[unitID] = -1;
            entityPhase[unitID][7] = -1;
            entityPhase[unitID][6] = -1;
            switch (unitID) {
                case 0:
                    entityMode[unitID] = 0;
                    entityPhase[unitID][6] = 1;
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
                    entityPhase[unitID][6] = 1;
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
                    // keyCells must be loaded before this runs.
                    unitStats[unitID][5] = keyCells[1][2];
                    unitStats[unitID][7] = 18;
                    break;
                case 6:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = keyCells[1][0];
                    unitStats[unitID][7] = 16;
                    break;
                case 7:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = keyCells[1][3];
                    unitStats[unitID][7] = 19;
                    break;
                case 8:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = -1;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = keyCells[0][3];
                    unitStats[unitID][7] = 3;
                    entityPosition[unitID][0] = -1;
                    break;
                case 9:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = keyCells[0][1];
                    unitStats[unitID][7] = 1;
                    break;
                case 10:
                    entityMode[unitID] = -1;
                    unitStats[unitID][1] = 1;
                    unitStats[unitID][0] = 0;
                    unitStats[unitID][2] = 0;
                    unitStats[unitID][5] = keyCells[0][5];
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
            restoreState();
        }
        try {
            openResource(new StringBuffer().append("/l").append(level).toString(), 0);
            // Header order: columns, rows, unused short, decor count, object count, unused short,
            // dynamic object count, unused byte.
            gridWidth = dataStream.readShort();
            gridHeight = dataStream.readShort();
            dataStream.readShort();
            short decorCount = dataStream.readShort();
            objectCount = dataStream.readShort();
            dataStream.readShort();
            dynamicCount = dataStream.readShort();
            dataStream.readByte();
            int objectSlots;
            // Thirteen slots after the level objects hold the units. assignSlot fills them after
            // the cell loop, starting at the number of objects actually read.
            cellActive = new byte[objectSlots = objectCount + 13];
            scrollLimits[0] = 14;
            scrollLimits[1] = 7;
            // Scroll limits come from the map size, with cells 28 wide and rows advancing by 7.
            // For example, 20 columns give 20*28 - 14 = 546 and 30 rows give 30*7 - 20 = 190.
            scrollLimits[2] = (short) (gridWidth * 28 - scrollLimits[0]);
            scrollLimits[3] = (short) (gridHeight * 7 - 20);
            // Neighbour steps depend on row parity, with table row 0 for one parity and row 1 for
            // the other. With gridWidth 20 they are 19, -21, -20, 20 and 20, -20, -19, 21.
            neighborOffsets[0][0] = (byte) (gridWidth - 1);
            neighborOffsets[0][1] = (byte) -(gridWidth + 1);
            neighborOffsets[0][2] = (byte) -gridWidth;
            neighborOffsets[0][3] = (byte) gridWidth;
            neighborOffsets[1][0] = neighborOffsets[0][3];
            neighborOffsets[1][1] = neighborOffsets[0][2];
            neighborOffsets[1][2] = (byte) -(gridWidth - 1);
            neighborOffsets[1][3] = (byte) (gridWidth + 1);
            // Entries 0 and 1 reach three rows away. With gridWidth 20 they are 60 for parity 0 and
            // 61 for parity 1, and entry 1 is -60 and -59. The byte casts keep these exact only
            // while 3 * gridWidth + 1 fits a signed byte, so up to gridWidth 42; wider grids wrap.
            slideOffsets[0][0] = (byte) ((gridWidth << 1) + neighborOffsets[0][3]);
            slideOffsets[1][0] = (byte) ((gridWidth << 1) + neighborOffsets[1][3]);
            slideOffsets[0][1] = (byte) (-(gridWidth << 1) + neighborOffsets[0][2]);
            slideOffsets[1][1] = (byte) (-(gridWidth << 1) + neighborOffsets[1][2]);
            slideOffsets[0][2] = 1;
            slideOffsets[1][2] = 1;
            slideOffsets[0][3] = (byte) ((gridWidth << 1) + neighborOffsets[0][0]);
            slideOffsets[1][3] = (byte) ((gridWidth << 1) + neighborOffsets[1][0]);
            slideOffsets[0][4] = neighborOffsets[0][1];
            slideOffsets[1][4] = neighborOffsets[1][1];
            slideOffsets[0][5] = (byte) (gridWidth << 1);
            slideOffsets[1][5] = (byte) (gridWidth << 1);
            slideOffsets[0][6] = neighborOffsets[0][2];
            slideOffsets[1][6] = neighborOffsets[1][2];
            slideOffsets[0][7] = neighborOffsets[0][0];
            slideOffsets[1][7] = neighborOffsets[1][0];
            cellCount = (short) (gridWidth * gridHeight);
            cellFlags = new byte[cellCount];
            floorFrames = new byte[cellCount];
            tileIndex = new short[cellCount];
            cellDecor = new short[cellCount];
            dynamicObjects = new short[dynamicCount];
            dynamicStates = new byte[dynamicCount];
            dynamicCells = new short[dynamicCount];
            dynamicHomes = new short[dynamicCount];
            decorStates = new byte[3][decorCount];
            decorPositions = new short[4][decorCount];
            // Columns below objectSlots are objects and units. Decor columns follow at objectSlots
            // + decorIndex.
            cellBounds = new byte[4][objectSlots + decorCount];
            objectPositions = new short[objectCount][2];
            cellKinds = new short[objectSlots];
            initBuckets();
            // -1 marks empty cells in tileIndex and cellDecor. This fill runs after initBuckets.
            for (int i = 0; i < cellFlags.length; i++) {
                tileIndex[i] = -1;
                cellDecor[i] = -1;
            }
            short objectIndex = 0;
            short decorIndex = 0;
            short dynamicIndex = 0;
            // Each cell starts with a flag byte. Optional fields follow in the fixed order: bit 1
            // (param), bit 8 (decor), bit 2 (object), then bit 4 (one skipped byte). The reads
            // must keep this order.
            for (short cell = 0; cell < cellFlags.length; cell++) {
                byte flags = dataStream.readByte();
                // A failure inside one cell drops that cell's remaining fields and moves on to the
                // next flag byte. objectIndex only advances once an object is fully handled.
                try {
                    // The low five bits are ORed in, so flags already set in cellFlags before this
                    // loop are kept.
                    cellFlags[cell] |= (byte) (flags & 0x1f);
                    if ((flags & 1) == 1) {
                        floorFrames[cell] = dataStream.readByte();
                    }
                    if ((flags & 8) == 8) {
                        cellToPosition(cell, cellCoords);
                        registerCell(cell, (short) (decorIndex | 0x2000));
                        int[] offsets = cellToOffsets(cell);
                        cellBounds[0][objectSlots + decorIndex] = (byte) offsets[0];
                        cellBounds[1][objectSlots + decorIndex] = (byte) offsets[0];
                        cellBounds[2][objectSlots + decorIndex] = (byte) offsets[1];
                        cellBounds[3][objectSlots + decorIndex] = (byte) offsets[1];
                        decorStates[0][decorIndex] = dataStream.readByte();
                        // & 0xff reads the state byte as 0 to 255 for the table lookups.
                        decorStates[1][decorIndex] = spriteData[1][6][decorStates[0][decorIndex] & 0xff];
                        decorStates[2][decorIndex] = -1;
                        decorPositions[0][decorIndex] = (short) (cellCoords[0] + spriteData[1][4][decorStates[0][decorIndex] & 0xff]);
                        decorPositions[1][decorIndex] = (short) (cellCoords[1] + spriteData[1][5][decorStates[0][decorIndex] & 0xff]);
                        decorPositions[2][decorIndex] = (short) (cellCoords[0] + spriteData[1][4][decorStates[1][decorIndex] & 0xff]);
                        decorPositions[3][decorIndex] = (short) (cellCoords[1] + spriteData[1][5][decorStates[1][decorIndex] & 0xff]);
                        cellDecor[cell] = decorIndex;
                        decorIndex++;
                    }
                    if ((flags & 2) == 2) {
                        try {
                            cellKinds[objectIndex] = (short) (dataStream.readByte() & 0xff);
                            short type = cellKinds[objectIndex];
                            byte w = spriteData[2][7][cellKinds[objectIndex]];
                            byte h = spriteData[2][8][cellKinds[objectIndex]];
                            short[] cells;
                            short tag;
                            if ((flags & 0x10) == 16) {
                                // dynamicObjects packs the object index into the low 12 bits and a
                                // type group into bits 12-14. objectIndex must stay below 0x1000
                                // or it runs into the group bits.
                                dynamicObjects[dynamicIndex] = objectIndex;
                                dynamicStates[dynamicIndex] = 0;
                                dynamicCells[dynamicIndex] = cell;
                                dynamicHomes[dynamicIndex] = cell;
                                // Dynamic objects swap flag 2 for 0x10 on their anchor cell and
                                // put a dynamic index in tileIndex instead of an object index.
                                cellFlags[cell] &= ~2;
                                cellFlags[cell] |= 0x10;
                                cells = collectCells(cell, w, h, (byte) 16, true, dynamicIndex, 3);
                                // Registration tags carry the kind in their high bits: 0x800 for a
                                // static object, 0x1000 for a unit, 0x2000 for decor and 0x4000
                                // for a dynamic object.
                                tag = (short) (dynamicIndex | 0x4000);
                                tileIndex[cell] = dynamicIndex;
                                switch (cellKinds[objectIndex]) {
                                    case 136:
                                    case 180:
                                    case 182:
                                    case 184:
                                    case 186:
                                        dynamicObjects[dynamicIndex] |= 0;
                                        break;
                                    case 138:
                                    case 150:
                                    case 188:
                                    case 200:
                                        dynamicObjects[dynamicIndex] |= 0x7000;
                                        break;
                                    case 140:
                                    case 142:
                                    case 144:
                                        dynamicObjects[dynamicIndex] |= 0x2000;
                                        break;
                                    case 146:
                                        dynamicObjects[dynamicIndex] |= 0x1000;
                                        break;
                                    case 148:
                                        dynamicObjects[dynamicIndex] |= 0x3000;
                                        break;
                                    case 190:
                                    case 202:
                                        dynamicObjects[dynamicIndex] |= 0x6000;
                                        break;
                                    case 192:
                                    case 196:
                                        dynamicObjects[dynamicIndex] |= 0x4000;
                                        break;
                                    case 194:
                                    case 198:
                                        dynamicObjects[dynamicIndex] |= 0x5000;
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
                            // the result in storageSlots. Item types from 214 do the same into
                            // itemSlots when currentArea is 0. All other objects register all four
                            // corners.
                            if (cell < 7) {
                                storageSlots[cell - 1][0] = (short) registerCell(corners[0], tag);
                            } else if (currentArea == 0 && cellKinds[objectIndex] >= 214) {
                                itemSlots[cellKinds[objectIndex] - 214] = (short) registerCell(corners[0], tag);
                            } else {
                                for (int corner = 0; corner < 4; corner++) {
                                    registerCell(corners[corner], tag);
                                }
                            }
                            int[] offsets = cellToOffsets(corners[0]);
                            cellBounds[1][objectIndex] = (byte) offsets[0];
                            cellBounds[2][objectIndex] = (byte) offsets[1];
                            int[] farOffsets = cellToOffsets(corners[2]);
                            cellBounds[0][objectIndex] = (byte) farOffsets[0];
                            cellBounds[3][objectIndex] = (byte) farOffsets[1];
                            // Type 164 gets zero offsets in all four rows.
                            if (cellKinds[objectIndex] == 164) {
                                cellBounds[0][objectIndex] = 0;
                                cellBounds[3][objectIndex] = 0;
                                cellBounds[1][objectIndex] = 0;
                                cellBounds[2][objectIndex] = 0;
                            }
                            cellToPosition(cell, cellCoords);
                            objectPositions[objectIndex][0] = (short) (cellCoords[0] + spriteData[2][4][type]);
                            objectPositions[objectIndex][1] = (short) (cellCoords[1] + spriteData[2][5][type]);
                            int covered = 0;
                            int pattern = 0;
                            switch (cellKinds[objectIndex]) {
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
                                if ((flags & 0x10) == 16) {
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
                                        cellFlags[cells[patternCell]] &= ~2;
                                        cellMask[cells[patternCell]] |= 1 << level;
                                    }
                                }
                            }
                            if (cell < 7) {
                                if (storageSlots[cell - 1][1] > 10 && storageSlots[cell - 1][2] == currentArea) {
                                    moveStoredItem(storageSlots[cell - 1][1], cell - 1, cell, (short) currentArea);
                                }
                            } else if (cellKinds[objectIndex] >= 214 && cell < 100) {
                                int[] itemOffsets;
                                if ((itemOffsets = cellToOffsets(itemSlots[cellKinds[objectIndex] - 214 + 3]))[0] < 65
                                        && itemSlots[cellKinds[objectIndex] - 214 + 3] > 100
                                        && itemSlots[cellKinds[objectIndex] - 214 + 6] == currentArea) {
                                    moveItem(itemSlots[cellKinds[objectIndex] - 214 + 3], cellKinds[objectIndex] - 214, cell,
                                            itemSlots[cellKinds[objectIndex] - 214 + 6], true);
                                } else if (itemOffsets[0] >= 65) {
                                    itemSlots[cellKinds[objectIndex] - 214 + 3] = cell;
                                    itemSlots[cellKinds[objectIndex] - 214 + 6] = -1;
                                }
                            }
                            objectIndex++;
                        } catch (Exception e) {
                        }
                    }
                    if ((flags & 4) == 4) {
                        dataStream.readByte();
                        cellFlags[cell] &= ~4;
                    }
                } catch (Exception e) {
                }
            }
            short unit = 0;
            // Units 0-12 take consecutive slots. Unit 0 goes first, so it can become playerUnit
            // before the later units are compared with it.
            while (unit < 13) {
                assignSlot(unit, objectIndex);
                unit++;
                objectIndex++;
            }
            if (resourceSet != 8 && resourceSet != 12) {
                // This centres the camera on targetPos and clamps it to [scrollLimits[0],
                // scrollLimits[2] - screenWidth]. max is applied last, so the lower bound wins on
                // narrow maps. Example: gridWidth 20 gives a limit of 546, and with screenWidth 176
                // and target x 100, 100 - 88 = 12 is raised to 14.
                cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), scrollLimits[3] - screenHeight), scrollLimits[1]);
            } else {
                cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, scrollLimits[3] - screenHeight), scrollLimits[1]);
            }
            cameraPos[0][1] = -1;
            cameraPos[1][1] = -1;
            cameraPos[0][2] = 0;
            cameraPos[1][2] = 0;
            // viewRect extends 42 beyond the screen on left and right and 21 above and below.
            // This matches the size of screen + 84 by screen + 42 set in initBuffers.
            viewRect[0] = (short) (cameraPos[0][0] - 42);
            viewRect[1] = (short) (cameraPos[1][0] - 21);
            currentCell = positionToCell(targetPos[0], targetPos[1], -1);
            updateCameraCell();
            findVisibleGroups();
            for (int i = 0; i < downStairs[currentArea].length; i++) {
                cellFlags[downStairs[currentArea][i]] |= 0x40;
            }
            // 0x80 is the sign bit of a byte, so cells flagged here read as negative unless
            // masked.
            for (int i = 0; i < upStairs[currentArea].length; i++) {
                cellFlags[upStairs[currentArea][i]] |= 0x80;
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
        entityPhase[unit][2] = 0;
        entityPhase[unit][1] = entityPhase[unit][0];
        cellKinds[slot] = unit;
        unitSlots[unit] = slot;
        if (unit == playerUnit) {
            entityPhase[unit][3] = -1;
            // entityPhase[6] records the order the unit was last placed in. If it is earlier, a
            // random downStairs cell is drawn until targetInsideInset() accepts the camera there, and the
            // loop has no other exit. If it is later, a random upStairs cell is used. If it is
            // equal, the stored cell is kept.
            if (entityPhase[unit][6] < currentArea) {
                int pick;
                // retry random start cells until the camera position is accepted
                do {
                    // downStairs[currentArea] must not be empty, since nextRandom(0) returns 0 and
                    // index 0 would then throw.
                    pick = nextRandom(downStairs[currentArea].length);
                    cellToPosition(downStairs[currentArea][pick], cellCoords);
                    targetPos[0] = (short) (cellCoords[0] + 13);
                    targetPos[1] = (short) (cellCoords[1] + 7);
                    if (resourceSet != 8 && resourceSet != 12) {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), scrollLimits[3] - screenHeight), scrollLimits[1]);
                    } else {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, scrollLimits[3] - screenHeight), scrollLimits[1]);
                    }
                } while (!targetInsideInset());
                entityPosition[unit][0] = downStairs[currentArea][pick];
                entityPhase[unit][0] = 4;
            } else if (entityPhase[unit][6] > currentArea) {
                int pick = nextRandom(upStairs[currentArea].length);
                entityPosition[unit][0] = upStairs[currentArea][pick];
                entityPhase[unit][0] = 0;
            }
            entityPhase[unit][6] = currentArea;
            entityMode[unit] = 0;
        }
        cellToPosition(entityPosition[unit][0], cellCoords);
        // A unit's pixel position is its cell origin plus (13, 7).
        anchorPoints[unit][0] = (short) (cellCoords[0] + 13);
        anchorPoints[unit][1] = (short) (cellCoords[1] + 7);
        // Only units whose recorded order is the current one occupy tiles. The others keep a slot
        // and a position only.
        if (currentArea == entityPhase[unit][6]) {
            updateSlotTiles(slot, entityPosition[unit][0], unit);
        }
    }

    private static void updateSlotTiles(short slot, short cell, short unit) {
        try {
            // Placing unit 0 makes it the active unit and points targetPos at it, and loadLevel
            // centres the camera on targetPos.
            if (unit == 0) {
                targetPos[0] = anchorPoints[unit][0];
                targetPos[1] = anchorPoints[unit][1];
                playerUnit = unit;
            }
            // How tileIndex is read depends on the cell's flag. With 2 it is an object index, with
            // 0x10 a dynamic index, and with 4 a unit id as here.
            tileIndex[cell] = unit;
            cellFlags[cell] |= 4;
            int[] offsets = cellToOffsets(cell);
            cellBounds[0][slot] = (byte) offsets[0];
            cellBounds[1][slot] = cellBounds[0][slot];
            cellBounds[2][slot] = (byte) offsets[1];
            cellBounds[3][slot] = cellBounds[2][slot];
            entityPhase[unit][4] = registerCell(cell, (short) (unit | 0x1000));
        } catch (Exception e) {
        }
    }

    private static void enterState() {
        currentState = eventFlags;
        keyBits = 0;
        // Fresh stacks discard any pending frames and deferred keys.
        pressedKeys = new Stack();
        releasedKeys = new Stack();
    }

	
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
                        while (!pressedKeys.empty()) {
                            keyCode = ((Integer) pressedKeys.pop()).intValue();
                            setKeyState(keyCode, true);
                        }
                        // Bit 32 becomes confirm (0x8) and bit 64 becomes back (0x10). They are
                        // turned into a handleKeyPress call later in this same tick.
                        if((keyBits & 32) != 0){
                            menuCursor |= 0x8;
                            keyBits = 0;
                        }else if((keyBits & 64) != 0){
                        	menuCursor |= 0x10;
                        	keyBits = 0;
                        }else{
                            // Only the mode bits 3-5 are tested here; any other value does nothing
                            // this tick.
                            switch(currentState & 56){
                            case 8:
                                sleepTime = 100;
                                if(keyBits != 0 && menuPage < textPages.length)
                                    moveCursor(keyBits, textPages[menuPage].length, menuPage);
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
                                    moveCursor(keyBits, textPages[messagePage].length, messagePage);
                                else {
                                    // 100 frames make one unit of gameClock[1], 60 of those make
                                    // one of gameClock[2], and 24 end the run. Energy drops by one
                                    // per 100 frames but never below 5.
                                    if(++gameClock[0] == 100){
                                        gameClock[0] = 0;
                                        gameClock[1]++;
                                        energy--;
                                        if(energy < 5)
                                            energy = 5;
                                        if(gameClock[1] == 60){
                                            gameClock[2]++;
                                            gameClock[1] = 0;
                                            gameClock[0] = 0;
                                            if(gameClock[2] == 24){
                                                messagePage = 54;
                                                eventFlags |= 0x100;
                                                firstRow = 0;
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
                                                if(tutorialStep >= 5){
                                                    switch(actionState[0][2]){
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                    case 8:
                                                    case 9:
                                                    case 10:
                                                        messagePage = 48;
                                                        firstRow = 0;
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
                                    processInput(keyBits);
                                    rebuildSprites();
                                    rebuildPlayfield();
                                    sortObjects();
                                    drawFloor(bufferGraphics[bufferIndex]);
                                }
                                break;
                        	}
                        }
                        // Releases wait until every queued press has been applied.
                        while (!releasedKeys.empty() && pressedKeys.empty()){
                            keyCode = ((Integer) releasedKeys.pop()).intValue();
                            setKeyState(keyCode, false);
                        }
                        // Confirm (0x8) maps to key 1 and back (0x10) maps to key 2.
                        if ((keyCode = menuCursor & 0x18) != 0){
                            menuCursor &= ~keyCode;
                            handleKeyPress(keyCode >> 3);
                            keyBits = 0;
                            // Fresh stacks drop any input queued before the state change.
                            pressedKeys = new Stack();
                            releasedKeys = new Stack();
                        }
                        // The load request wins over a fade. A delayed transition is left to the
                        // countdown branch. Otherwise the new state takes effect at once through
                        // enterState.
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
                            	enterState();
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
                                        enterState(); break;
                                        case 5: eventFlags = 524305 | step + 1 << 6; 
                                        actionDelay = 6; 
                                        Thread.sleep(500L); 
                                        break;
                                        case 6: eventFlags = 17; 
                                        enterState(); break;
                                        case 7: eventFlags = 524305 | step + 1 << 6;
                                        // Messages 52 and 54 return to the top menu page. Other
                                        // messages go to page 13.
                                        menuPage = (byte) ((messagePage == 52 || messagePage == 54) ? 0 : 13);
                                        leftSoftKey = 0;
                                        rightSoftKey = -1;
                                        actionDelay = 6; 
                                        Thread.sleep(500L); 
                                        break;
                                        case 8: eventFlags = (messagePage == 52 || messagePage == 54) ? 9 : 1611;
                                        menuPage = (byte) ((messagePage == 52 || messagePage == 54) ? 0 : 13); 
                                        enterState();
                                        leftSoftKey = 0; 
                                        rightSoftKey = -1;
                                        break;
                                        case 9: eventFlags = 524305 | step + 1 << 6;
                                        leftSoftKey = 0;
                                        rightSoftKey = 1;
                                        actionDelay = 6; 
                                        Thread.sleep(500L); 
                                        break;
                                        case 10: switch(currentArea){
                                            case 0: 
                                            	eventFlags = 6732; 
                                            	break;
                                            case 1: 
                                            	eventFlags = menuPage == 17 ? 10828 : 14924;
                                            	break;
                                            case 2: 
                                            	eventFlags = menuPage == 20 ? 19020 : 23116;
                                            	break;
                                            case 3: eventFlags = 27212; 
                                        	}
                                            enterState();
                                            leftSoftKey = 0; 
                                            rightSoftKey = 1;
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
                                    bufferImages[0] = Image.createImage(textPages[23][0][0] + 2, glyphMetrics[1][0] << 1);
                                    bufferGraphics[0] = bufferImages[0].getGraphics();
                                    bufferGraphics[0].fillRect(0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
                                    drawSymbols(bufferGraphics[0], textPages[23][0], 1, glyphMetrics[1][0] + 2, 0);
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
                                    drawPanel(bufferGraphics[0], false, true);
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
                loadResources();
                while (loadProgress < 10) { 
                   advanceLoadFrame();
                   Thread.sleep(100L);
                }
                // Clearing the load bit lets the game loop see the finished transition.
                eventFlags &= ~0x40000;
                enterState();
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
		case 8: firstRow = 0;
			if(key == 1){
			    key = (currentState & 7) + 1;
				// Example: currentState 9 (depth 1) with the cursor on item 0 gives 1 << 6 | 8 | 2
				// = 74. Items 1 and 2 give 138 and 202. Only the low three bits of the cursor fit
				// the field.
				eventFlags = (menuCursor & 7) + 1 << 3 * key  | (currentState & ~7) | key;
			}else if(key == 2 && rightSoftKey != -1){
				if((key = (currentState & 7)) > 1)
				    eventFlags = (currentState & ~(7 | (0x7 << 3 * key))) | (key - 1);
			}else if(key == 2 && rightSoftKey == -1) return;
			// The previous rightSoftKey and leftSoftKey are saved so the default case can restore them
			// when the new state has no page.
			final byte savedRightSoftKey = rightSoftKey;
			key = leftSoftKey;
			rightSoftKey = 2;
			leftSoftKey = 0;
			switch(eventFlags){
			case 9: 
				menuPage = 0; 
				rightSoftKey = -1; 
				break;
			case 74: 
				menuPage = 1;
				break;
			case 138: 
				menuPage = 2;
				break;
			case 202: 
				menuPage = 3; 
				leftSoftKey = -1;
				break;
			case 587: 
				menuPage = 11; 
				leftSoftKey = 0;
				rightSoftKey = 1;
				break;
			case 266: 
				menuPage = 4; 
				leftSoftKey = 0;
				rightSoftKey = 1;
				break;
			case 651: 
				menuPage = 5; 
				leftSoftKey = -1;
				break;
			case 1163: 
				menuPage = 6; 
				leftSoftKey = -1;
				break;
			case 1675: 
				menuPage = 7; 
				break;
			case 9868: 
				menuPage = 8; 
				leftSoftKey = 0;
				rightSoftKey = 1;
				break;
			case 13900: 
				menuPage = 15; 
				leftSoftKey = 0;
				rightSoftKey = 1;
				break;
			case 5772: 
				menuPage = (byte)(altLayout ? 10 : 9); 
				leftSoftKey = 0;
				rightSoftKey = 1;
				break;
			case 46669: 
				menuPage = 0; 
				eventFlags = 9; 
				enterState();
				rightSoftKey = -1;
				break;
			case 1611: 
				menuPage = 13; 
				leftSoftKey = 0;
				rightSoftKey = -1;
				break;
			case 42573: 
				eventFlags = 1611; 
				enterState();
				menuPage = 13; 
				leftSoftKey = 0;
				rightSoftKey = -1;
				break;
			case 9804: 
				saveState(); 
				menuPage = 14; 
				leftSoftKey = 0;
				rightSoftKey = -1;
				break;
			case 43597:
			case 59981: 
				currentArea = 2;
				eventFlags = 262161;
				actionDelay = 15;	
				break;
			case 4684: 
				eventFlags = 262161; 
				currentArea = 1; 
				actionDelay = 15;
				break;
			case 47693: 
				currentArea = 0;
				eventFlags = 262161;
				actionDelay = 15;	
				break;
			case 38541:
				altLayout = !altLayout;
				eventFlags = 1675; 
				menuPage = 7;
				break;
			case 39501:
			case 51789: 
				currentArea = 1;
				eventFlags = 262161;
				actionDelay = 15;	
				break;
			case 55885: 
				currentArea = 3;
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
			      menuPage = 12;
			      leftSoftKey = 0;
			      rightSoftKey = 1;
				}
				break;
			case 5708: 
				eventFlags = 524625; 
				actionDelay = 6;
				break;
			case 42637: 
				eventFlags = 1675; 
				menuPage = 7; 
				break;
			case 2635: 
				eventFlags = 524625; 
				actionDelay = 6;
				break;
			case 779: 
				DMt.getInstance().exit();
				break;
			// An unlisted path is refused and the menu stays where it was.
			default: 
				eventFlags = currentState; 
				rightSoftKey = savedRightSoftKey;
				leftSoftKey = (byte)key;
			}
			break;
		case 16:
			switch(currentState){
	        case 273:
	            eventFlags &= ~0x100;
	            firstRow = 0;
	            switch(messagePage){
	            case 57: 
	            	messagePage = 52;
	                eventFlags |= 0x100;
	                firstRow = 0;
	                break;
	            case 49:
	            case 35: 
	            	score += 10;
		            // The remaining time is folded into one value, e.g. actionTimer[1] 3 and
		            // actionTimer[0] 30 give 3 + 6 = 9.
		            actionTimer[2] = actionTimer[1] + actionTimer[0] / 5;
		            actionTimer[0] = -1;
		            actionTimer[1] = -1;
		            break;
	            case 53: 
	            	// Back dismisses message 53 without resolving anything.
	            	if(key == 2) break;
	            	// otherwise resolves the pending action like case 48
	            case 48:
	            	if(actionState[0][2] > 7){ 
	            		
	            		// Follow-up placement happens only when entityPhase[0][5] is 0. It is
	            		// forced to 0 afterwards either way.
	            		if(entityPhase[0][5] == 0){
	            			switch(actionState[0][0]){
		            		case 2: 
		            			findFreeCell(storageSlots[actionState[0][2] - 5][1], false, storageSlots[actionState[0][2] - 5][2], false, actionState[0][2]);
		            			break;
		            		case 3: 
		            			key = unitStats[actionState[0][2]][6];
		            			if(key != -1) moveItem((short)(key == 0 ? 57 : key == 1 ? 62 : 64), (short)key, (short)2751, (short)0, true); break;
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
		                messagePage = 52;
		                eventFlags |= 0x100;
		            } 
		            break;
	            case 28:
	            // Once tutorialStep reaches 5, the effect applies only when nextRandom(4) returns 0.
	            // Messages 28 and 29 address unitStats rows 2 and 3.
	            case 29: if(tutorialStep >= 5 && nextRandom(4) != 0) break;
	                    unitStats[messagePage - 26][4] = 2;
	        			unitStats[messagePage - 26][3] = -2; break;
	            case 31: 
	            	energy = 100;
	            	break;
	            case 32: 
	            	if(key == 1){
	            		energy = Math.min(100, energy + 20);
			            score -= 5;	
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
		menuCursor = 0;
	}
	/**
	 * Moves the cursor through a page of the given number of rows. Where textPages[24][0][page] is 0, the
	 * keys move firstRow instead.
	 */
	private static void moveCursor(int keys, int rows, int page){
		if(page < 0) return;
		if ((keys & 0x1) != 0) {
			if (page < textPages[24][0].length && textPages[24][0][page] != 0){
				// Adding rows before the modulo keeps the result non-negative: from 0 with 5
				// entries, up gives 4.
				menuCursor = (menuCursor - 1 + rows) % rows;
			}else firstRow = (byte)Math.max(0, firstRow - 1);
		} else if ((keys & 0x2) != 0) {
			if (page < textPages[24][0].length && textPages[24][0][page] != 0){
				menuCursor = (menuCursor + 1) % rows;
			}else firstRow = (byte)Math.min(rows - shownRows, firstRow + 1);
		} else if ((keys & 0x10) != 0) {
			menuCursor |= 0x8;
		}
		// Clearing keyBits makes one held key move the cursor once.
		keyBits = 0;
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
				 // current facing sets walkingBack and keeps the facing.
				 if(entityPhase[0][5] == 18){
			        if((dir & 0x1) == 0) dir = -1;
			        else{
			        	if((entityPhase[0][0] - dir + 8 & 7) == 4){
			        		walkingBack = 1;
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
		// With an action pending and tutorialStep at 5 or more, bit 0x100 opens overlay 53. That
		// skips movement for this frame.
		if((mask & 0x100) == 0x100 && actionState[0][0] != -1 && tutorialStep >= 5){
			messagePage = 53;
			firstRow = 0;
			eventFlags |= 0x100;
			rightSoftKey = 1; 
			leftSoftKey = 0;
			return;
		}
        if((mask & 0x80) == 0x80){
            musicOn = !musicOn;
            if(musicOn) messagePage = 55;
            else messagePage = 56;
            firstRow = 0;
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
        if(entityMode[playerUnit] != 1 && flags != 0){
            entityPhase[playerUnit][1] = maskToDirection(flags);
            // A new heading saves the current mode in entityPhase[][3]. The next mode is 1 when
            // entityPhase[][2] is even and below 4, otherwise 2.
            if(entityPhase[playerUnit][1] != entityPhase[playerUnit][0] && entityPhase[playerUnit][1] != -1){
            	entityPhase[playerUnit][3] = entityMode[playerUnit];
                if((entityPhase[playerUnit][2] & 0x1) == 0 && entityPhase[playerUnit][2] < 0x4)
                    entityMode[playerUnit] = 1;
                else entityMode[playerUnit] = 2;
            }else if(entityPhase[playerUnit][1] != -1)
                entityMode[playerUnit] = 2;
            else{
                entityMode[playerUnit] = 0;
                entityPhase[playerUnit][1] = entityPhase[playerUnit][0];
            }
        }
        key = 0;
        switch(entityMode[playerUnit]){
	        case 1:
	            turnUnit(playerUnit);
	            if(entityMode[playerUnit] != 0 && entityPhase[0][5] != 18)
	                break;
	            entityPhase[playerUnit][3] = entityMode[playerUnit];
	            entityMode[playerUnit] = 2;
	            break;
	        case 2: 
	        	// With no input and an even entityPhase[][2], the saved mode is restored once and
	        	// then cleared to -1. Otherwise the mode becomes 0.
	        	if(flags == 0 && (entityPhase[playerUnit][2] & 0x1) == 0){
		            if(entityPhase[playerUnit][3] != -1){
		                entityMode[playerUnit] = (byte)entityPhase[playerUnit][3];
		                entityPhase[playerUnit][3] = (byte)-1;
		                break;
		            }
		            entityMode[playerUnit] = 0;
	        	}
	        	break;
	        default:
	            break;
        }
        // Any exception here abandons the rest of this frame's update without stopping the loop.
        try{
            stepDynamics();
            triggerDynamics(currentCell, (byte)3);
            final short facing = (short)entityPhase[playerUnit][0];
            if(entityMode[playerUnit] == 2)
                movePlayer(flags, facing);
            walkingBack = 0;
            checkSurroundings();
            updateUnits();
        }catch(Exception ex) { }
	}
	/**
	 * Unless force is set, it refuses while tutorialStep is below 5, while unit 1 is busy, or when a
	 * target of 7 or below clashes with an action 5-7 in progress.
	 */
	private static final boolean selectTarget(short target, boolean force){
        if((tutorialStep < 5 && !force) || (unitStats[1][3] < 0 && unitStats[1][4] != 0 && !force))
            return false;
        if(!force && target <= 7 && ((actionState[0][2] <= 7 && actionState[0][2] >= 5) || (unitStats[1][2] <= 7 && unitStats[1][2] >= 5)))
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
        // -1000 marks unit 1 as busy, which makes later calls without force return false.
        unitStats[1][3] = -1000;
        if(target <= 7) unitStats[1][4] = 1;
        else unitStats[1][4] = 0;
        unitStats[1][2] = target;
        unitStats[1][5] = (short)unitType;
        unitStats[1][6] = unitStats[target][7];
        return true;
    }

    // Advances every unit slot: runs its wait timer, starts its next action when the timer
    // expires, or moves it along its path; collects the acting slots into actionState.
    private static final void updateUnits() {
        // Counting starts at 1, so actionState row 0 is never written here. At most rows 1 to 4
        // are filled, and listedUnits ends up one more than the number of rows written.
        byte reportRow = 1;
        // placementFree stays true only while no other slot is placing from state 1 on layer 0 or sits
        // in state 2 or 3. Each placement below clears it, so state 1 places at most one unit per
        // update.
        boolean placementFree = true;
        for (short i = 0; i < 13; i++) {
            if (i != playerUnit
                    && (unitStats[i][0] == 1 && unitStats[i][3] == 0 && entityPhase[i][6] == 0
                            || unitStats[i][0] == 2 || unitStats[i][0] == 3)) {
                placementFree = false;
                break;
            }
        }
        for (short i = 0; i < 13; i++) {
            if (i != playerUnit) {
                // A failure in one slot, such as an index below 5 used with i - 5, is printed and
                // the loop goes on with the next slot.
                try {
                    // This is read before any state change in this update, so a slot that switches
                    // layer below still uses its old layer for the whole step.
                    boolean onCurrentArea = entityPhase[i][6] == currentArea;
                    // negative value: waiting before the next action
                    if (unitStats[i][3] < 0) {
                        unitStats[i][3]++;
                        // While waiting, slots 1 to 3 are reported with action 0, as long as a row
                        // is still free.
                        if (reportRow < 5 && (i == 1 || i == 3 || i == 2)) {
                            actionState[reportRow][0] = 0;
                            actionState[reportRow][1] = 0;
                            actionState[reportRow][2] = i;
                            reportRow++;
                        }
                        if (unitStats[i][3] == 0) {
                            if (i <= 3) {
                                // Slots 0 to 3 expire differently. A value of 0 or 2 in [4] resets
                                // the slot. Any other value makes slot 1 raise the event, while
                                // the other slots wait 200 more updates.
                                if (unitStats[i][4] != 2 && unitStats[i][4] != 0) {
                                    if (i == 1) {
                                        // With tutorialStep at 5 or more, nothing is set, so the
                                        // timer stays at 0 and the slot falls to the walking
                                        // branch on the next update.
                                        if (tutorialStep < 5) {
                                            eventFlags |= 0x100;
                                            messagePage = 34;
                                            firstRow = 0;
                                            unitStats[i][3] = -1000;
                                            playSound(0);
                                        }
                                    } else {
                                        unitStats[i][3] = -200;
                                    }
                                } else {
                                    unitStats[i][3] = 0;
                                    unitStats[i][4] = -1;
                                    if (i == 1) {
                                        unitStats[i][2] = -1;
                                        unitStats[i][5] = -1;
                                        unitStats[i][6] = -1;
                                    }
                                }
                            } else {
                                // The value is taken before the switch because several states
                                // overwrite unitStats[i][6]. In state 16 it holds the leader
                                // slot, and in state 2 it selects 57, 62 or 64.
                                short item = unitStats[i][6];
                                switch (unitStats[i][0]) {
                                    case 1:
                                        if (placementFree) {
                                            entityPhase[i][6] = 0;
                                            entityPhase[i][5] = 18;
                                            // The layer is set to 0 first because pickRandomTile
                                            // and the table lookup read it.
                                            int targetCell = pickRandomTile(false, (short) entityPhase[i][6]);
                                            entityPosition[i][0] = downStairs[entityPhase[i][6]][targetCell];
                                            // The same cell index is cleared and used for
                                            // placement in state 2.
                                            entityPosition[i][1] = 2751;
                                            computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                            assignSlot(i, unitSlots[i]);
                                            entityMode[i] = 2;
                                            unitStats[i][4] = -1;
                                            // The random value becomes item when this slot
                                            // reaches state 2.
                                            unitStats[i][6] = (short) nextRandom(3);
                                            placementFree = false;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        unitStats[i][3] = -200;
                                        continue;
                                    case 2:
                                        // Slot 4 has to be unused (state -1) because it is taken
                                        // over as the follower below. This also rules out i being
                                        // 4 here.
                                        if (selectTarget(i, tutorialStep == 3 && i == 9) && unitStats[4][0] == -1) {
                                            entityPosition[i][0] = 2541;
                                            entityPosition[i][1] = -1;
                                            entityPhase[i][6] = 0;
                                            entityPhase[i][5] = 0;
                                            // The layer was just set to 0, so the cell flag is
                                            // cleared only when currentArea is 0.
                                            if (entityPhase[i][6] == currentArea) {
                                                cellFlags[2751] &= ~4;
                                                tileIndex[2751] = -1;
                                            }
                                            moveItem((short) 2751, item, (short) (item == 0 ? 57 : item == 1 ? 62 : 64),
                                                    (short) entityPhase[i][6], true);
                                            // The cell found here becomes the follower's
                                            // destination.
                                            int targetCell = findFreeCell(entityPosition[i][0], true, (short) entityPhase[i][6], false, i);
                                            unitStats[i][1] = 1;
                                            assignSlot(i, unitSlots[i]);
                                            entityMode[i] = 2;
                                            if (tutorialStep <= 3) {
                                                unitStats[i][4] = -1;
                                            } else {
                                                // The countdown is 100 * (15 + i) updates, e.g. 2400
                                                // for slot 9.
                                                unitStats[i][4] = (short) (100 * (15 + i));
                                            }
                                            // the tail (slot 4) follows this unit
                                            unitStats[4][3] = -10;
                                            // Slot 4 enters state 16 at sub-step 0 after 10
                                            // updates. Its [6] names the leader, and state 16
                                            // indexes jobCells with that value minus 5.
                                            unitStats[4][0] = 16;
                                            unitStats[4][2] = 0;
                                            entityPosition[4][1] = (short) targetCell;
                                            entityPhase[4][6] = 0;
                                            unitStats[4][6] = i;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        unitStats[i][3] = -200;
                                        continue;
                                    case 3:
                                        unitStats[i][4] = -1;
                                        switch (unitStats[i][2]) {
                                            case 0:
                                                {
                                                    if (actionState[0][2] != i && item != -1) {
                                                        moveItem((short) (item == 0 ? 57 : item == 1 ? 62 : 64), item, (short) 2751,
                                                                (short) 0, true);
                                                    }
                                                    entityPhase[i][6] = 0;
                                                    entityPosition[i][0] = 2541;
                                                    int targetCell = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = upStairs[entityPhase[i][6]][targetCell];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    placementFree = false;
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    entityPhase[i][6] = 1;
                                                    int downTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = downStairs[1][downTile];
                                                    // homeCells is indexed by i - 5, so this step
                                                    // assumes slot 5 or higher.
                                                    entityPosition[i][1] = homeCells[i - 5];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    unitStats[i][4] = -1;
                                                    if (tutorialStep <= 2) {
                                                        unitStats[4][3] = -10;
                                                        unitStats[4][0] = 16;
                                                        // This follower starts at sub-step 2 instead of 0.
                                                        unitStats[4][2] = 2;
                                                        unitStats[4][6] = i;
                                                    }
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    case 4:
                                        if (selectTarget(i, tutorialStep <= 1 && i == 5)) {
                                            entityPhase[i][6] = 1;
                                            unitStats[i][1] = 1;
                                            entityMode[i] = 0;
                                            unitStats[i][4] = (short) (100 * (15 + i));
                                            unitStats[i][2] = 0;
                                            // Outside slot 5, and while tutorialStep is below 5, the
                                            // unit moves on to state 5 after 3 updates instead of
                                            // using the long countdown.
                                            if (tutorialStep < 5 && i != 5) {
                                                unitStats[i][0]++;
                                                unitStats[i][3] = -3;
                                            }
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        unitStats[i][3] = -200;
                                        continue;
                                    case 5:
                                        unitStats[i][4] = -1;
                                        switch (unitStats[i][2]) {
                                            case 0:
                                                {
                                                    int targetCell = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = homeCells[i - 5];
                                                    entityPosition[i][1] = upStairs[1][targetCell];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    if (actionState[0][2] != i) {
                                                        findFreeCell(jobCells[0][i - 5], false, (short) 1, false, i);
                                                    }
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    setUnitCell(-1, i, true);
                                                    entityPhase[i][6] = 2;
                                                    // The middle leg is skipped when [7] >> 4, minus 2,
                                                    // equals the layer 2 just set, i.e. when [7] >> 4 is
                                                    // 4.
                                                    if ((unitStats[i][7] >> 4) - 2 == entityPhase[i][6]) {
                                                        unitStats[i][3] = -1;
                                                        unitStats[i][2]++;
                                                        continue;
                                                    }
                                                    int nextTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = downStairs[entityPhase[i][6]][nextTile];
                                                    int upTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = upStairs[entityPhase[i][6]][upTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    continue;
                                                }
                                            case 2:
                                                {
                                                    // The high bits of [7] pick the layer, offset by 2.
                                                    // For example, [7] = 0x13 gives layer 3.
                                                    entityPhase[i][6] = (byte) ((unitStats[i][7] >> 4) + 2);
                                                    int currentTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = downStairs[entityPhase[i][6]][currentTile];
                                                    entityPosition[i][1] = unitStats[i][5];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    case 6:
                                        unitStats[i][4] = -1;
                                        entityPhase[i][6] = (byte) ((unitStats[i][7] >> 4) + 2);
                                        unitStats[i][1] = 1;
                                        entityPhase[i][2] = 0;
                                        entityMode[i] = 2;
                                        if (actionState[0][2] != i) {
                                            unitStats[i][4] = -200;
                                            if (storageSlots[i - 5][1] == jobCells[0][i - 5]) {
                                                findFreeCell(jobCells[0][i - 5], false, (short) 1, false, i);
                                            }
                                        }
                                        continue;
                                    case 7:
                                        unitStats[i][4] = (short) (-100 * (15 - i));
                                        break;
                                    case 8:
                                        if (selectTarget(i, tutorialStep == 4 && i == 8)) {
                                            entityPhase[i][6] = (byte) ((unitStats[i][7] >> 4) + 2);
                                            if (entityPosition[i][0] <= 0) {
                                                entityPosition[i][0] = unitStats[i][5];
                                                assignSlot(i, unitSlots[i]);
                                            }
                                            entityPosition[i][1] = -1;
                                            // The countdown is 100 * (15 - i), e.g. 700 for slot
                                            // 8.
                                            unitStats[i][4] = (short) (100 * (15 - i));
                                            unitStats[i][1] = 1;
                                            entityMode[i] = 2;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        unitStats[i][3] = -200;
                                        continue;
                                    case 9:
                                        entityPhase[i][6] = (byte) ((unitStats[i][7] >> 4) + 2);
                                        if (entityPosition[i][0] <= 0) {
                                            entityPosition[i][0] = unitStats[i][5];
                                            assignSlot(i, unitSlots[i]);
                                        }
                                        unitStats[i][4] = -1;
                                        entityPosition[i][1] = -1;
                                        unitStats[i][1] = 1;
                                        entityPhase[i][2] = 0;
                                        entityMode[i] = 2;
                                        if (actionState[0][2] != i) {
                                            unitStats[i][4] = -200;
                                        }
                                        continue;
                                    case 10:
                                        break;
                                    case 11:
                                        if (selectTarget(i, false)) {
                                            entityPhase[i][6] = (byte) ((unitStats[i][7] >> 4) + 2);
                                            entityPhase[i][2] = 0;
                                            if (entityPosition[i][0] <= 0) {
                                                entityPosition[i][0] = unitStats[i][5];
                                                assignSlot(i, unitSlots[i]);
                                            }
                                            // Low slots get 100 * (15 + i), e.g. 2100 for slot 6.
                                            // High slots get 100 * (15 - i), e.g. 300 for slot 12.
                                            if (i <= 7) {
                                                unitStats[i][4] = (short) (100 * (15 + i));
                                            } else {
                                                unitStats[i][4] = (short) (100 * (15 - i));
                                            }
                                            entityPosition[i][1] = -1;
                                            unitStats[i][1] = 1;
                                            continue;
                                        }
                                        // CANNOT PLACE
                                        unitStats[i][3] = -200;
                                        continue;
                                    case 12:
                                        unitStats[i][4] = -1;
                                        switch (unitStats[i][2]) {
                                            case 0:
                                                {
                                                    entityPhase[i][6] = (byte) ((unitStats[i][7] >> 4) + 2);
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
                                                        entityPosition[i][1] = downStairs[entityPhase[i][6]][targetTile];
                                                        if (entityPosition[i][0] <= 0) {
                                                            entityPosition[i][0] = unitStats[i][5];
                                                            assignSlot(i, unitSlots[i]);
                                                        }
                                                        if (freeCell != 1) {
                                                            cellMask[freeCell] &= ~(1 << entityPhase[i][6]);
                                                        }
                                                        computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                        entityMode[i] = 2;
                                                        continue;
                                                    }
                                                    // no free cell: retry shortly
                                                    unitStats[i][3] = -2;
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    setUnitCell(-1, i, true);
                                                    // Each leg lowers the layer by one. For example,
                                                    // from 4 it goes to 3 and then 2, and when it
                                                    // reaches 1 the slot moves on to sub-step 2.
                                                    entityPhase[i][6]--;
                                                    if (1 == entityPhase[i][6]) {
                                                        unitStats[i][3] = -1;
                                                        unitStats[i][2]++;
                                                        continue;
                                                    }
                                                    int nextTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = upStairs[entityPhase[i][6]][nextTile];
                                                    int downTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = downStairs[entityPhase[i][6]][downTile];
                                                    unitStats[i][1] = 2;
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    continue;
                                                }
                                            case 2:
                                                {
                                                    entityPhase[i][6] = 1;
                                                    int upTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = upStairs[entityPhase[i][6]][upTile];
                                                    entityPosition[i][1] = homeCells[i - 5];
                                                    unitStats[i][1] = 2;
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    unitStats[i][4] = -1;
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    case 13:
                                        unitStats[i][4] = -1;
                                        entityPhase[i][6] = 1;
                                        unitStats[i][1] = 1;
                                        entityPhase[i][2] = 0;
                                        entityMode[i] = 2;
                                        if (actionState[0][2] != i) {
                                            // The long wait applies only when the slot is not the
                                            // one in actionState row 0.
                                            unitStats[i][4] = -2000;
                                        }
                                        continue;
                                    case 14:
                                        switch (unitStats[i][2]) {
                                            case 0:
                                                {
                                                    entityPosition[i][0] = homeCells[i - 5];
                                                    entityPhase[i][6] = 1;
                                                    int downTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = downStairs[entityPhase[i][6]][downTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    unitStats[i][4] = -1;
                                                    continue;
                                                }
                                            case 1:
                                                // The cell is released and the slot goes idle. The
                                                // mode -1 branch counts down 100 * (30 - i), e.g.
                                                // 2000 for slot 10, before the next state.
                                                setUnitCell(-1, i, entityPhase[i][6] == currentArea);
                                                entityMode[i] = -1;
                                                unitStats[i][1] = 1;
                                                unitStats[i][2] = 0;
                                                unitStats[i][4] = (short) (100 * (30 - i));
                                                entityPhase[i][6] = -1;
                                                unitStats[i][6] = -1;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 15:
                                        // The slot returns to state 1 after 5 updates with no
                                        // layer and no stored value.
                                        unitStats[i][0] = 1;
                                        unitStats[i][2] = 0;
                                        unitStats[i][3] = -5;
                                        entityMode[i] = -1;
                                        unitStats[i][6] = -1;
                                        entityPhase[i][6] = -1;
                                        continue;
                                    case 16:
                                        unitStats[i][4] = -1;
                                        switch (unitStats[i][2]) {
                                            case 0:
                                                {
                                                    entityPhase[i][6] = 0;
                                                    int upTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = upStairs[entityPhase[i][6]][upTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    entityPhase[i][5] = 0;
                                                    continue;
                                                }
                                            case 1:
                                                {
                                                    entityPhase[i][6] = 0;
                                                    findFreeCell(entityPosition[i][0], false, (short) entityPhase[i][6], false, unitStats[i][6]);
                                                    int upTile = pickRandomTile(true, (short) entityPhase[i][6]);
                                                    entityPosition[i][1] = upStairs[entityPhase[i][6]][upTile];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    entityPhase[i][5] = 16;
                                                    continue;
                                                }
                                            case 2:
                                                {
                                                    entityPhase[i][6] = 1;
                                                    int downTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                    entityPosition[i][0] = downStairs[1][downTile];
                                                    entityPosition[i][1] = jobCells[1][item - 5];
                                                    computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                    assignSlot(i, unitSlots[i]);
                                                    entityMode[i] = 2;
                                                    entityPhase[i][5] = 16;
                                                    continue;
                                                }
                                            case 3:
                                                {
                                                    int freeCell;
                                                    // A result of -1 means no free cell was found.
                                                    if ((freeCell = findFreeCell(jobCells[0][item - 5], true, (short) entityPhase[i][6], true,
                                                            unitStats[i][6])) != -1) {
                                                        entityPhase[i][6] = 1;
                                                        int downTile = pickRandomTile(false, (short) entityPhase[i][6]);
                                                        entityPosition[i][1] = downStairs[1][downTile];
                                                        entityPhase[i][5] = 0;
                                                        cellMask[freeCell] &= ~2;
                                                        computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                        continue;
                                                    }
                                                    // no free cell: retry shortly
                                                    unitStats[i][3] = -2;
                                                    continue;
                                                }
                                            case 4:
                                                setUnitCell(-1, i, entityPhase[i][6] == currentArea);
                                                entityMode[i] = -1;
                                                unitStats[i][1] = 1;
                                                // State -1 frees this slot again, which is the
                                                // condition state 2 checks before using slot 4 as a
                                                // follower.
                                                unitStats[i][0] = -1;
                                                entityPhase[i][6] = -1;
                                                unitStats[i][2] = 0;
                                                unitStats[i][6] = -1;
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
                                unitStats[i][1] = 4;
                                unitStats[i][4] = (short) (-100 * (20 - i));
                                unitPaths[i] = null;
                                entityPosition[i][1] = entityPosition[i][0];
                                entityMode[i] = 2;
                            }
                        }
                    } else {
                        // Exceptions in the reporting and walking part are swallowed without
                        // output, unlike the timer part above.
                        try {
                            switch (unitStats[i][0]) {
                                case 2:
                                case 4:
                                case 8:
                                case 11:
                                    // After tutorialStep reaches 5, units in states 2, 4, 8 and 11
                                    // are reported with their [7] value. Once 4 rows are taken,
                                    // later ones are dropped.
                                    if (tutorialStep >= 5 && reportRow < 5) {
                                        actionState[reportRow][0] = unitStats[i][0];
                                        actionState[reportRow][1] = unitStats[i][7];
                                        actionState[reportRow][2] = i;
                                        reportRow++;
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
                                    if (i > 3 && tutorialStep >= 5) {
                                        if (unitStats[i][4] > -1) {
                                            unitStats[i][4]--;
                                        }
                                        if (unitStats[i][4] == 0) {
                                            unitStats[i][3] = -10;
                                            unitStats[i][0]++;
                                        }
                                    }
                                    break;
                                case 1:
                                    turnUnit(i);
                                    if (entityMode[i] == 0) {
                                        entityMode[i] = 2;
                                    }
                                    break;
                                case 2:
                                    switch (unitStats[i][1]) {
                                        case 1:
                                            if (tutorialStep >= 5) {
                                                if (unitStats[i][4] > -1) {
                                                    unitStats[i][4]--;
                                                } else if (unitStats[i][4] < -1) {
                                                    unitStats[i][4]++;
                                                    // -1 means "no countdown", so a negative timer that
                                                    // climbs to -1 is snapped to 0 to fire the check
                                                    // below. For example, -1000 fires after 999 updates.
                                                    unitStats[i][4] = unitStats[i][4] == -1 ? (short) 0 : unitStats[i][4];
                                                }
                                                if (unitStats[i][4] == 0) {
                                                    // For slots 5 to 7 in states 2, 4, 8 or 11, expiry
                                                    // raises event 57 instead of advancing.
                                                    if (unitStats[i][0] != 4 && unitStats[i][0] != 11 && unitStats[i][0] != 8
                                                            && unitStats[i][0] != 2) {
                                                        unitStats[i][3] = -10;
                                                        unitStats[i][0]++;
                                                        continue;
                                                    }
                                                    if (i != 5 && i != 6 && i != 7) {
                                                        unitStats[i][3] = -10;
                                                        unitStats[i][0]++;
                                                        continue;
                                                    }
                                                    messagePage = 57;
                                                    eventFlags |= 0x100;
                                                    firstRow = 0;
                                                }
                                            }
                                            continue;
                                        case 2:
                                        case 4:
                                            {
                                                byte direction = entityPhase[i][0];
                                                // step forward, then check the cell that was reached
                                                shiftPoint(anchorPoints[i], 4, 2, direction);
                                                short cell = positionToCell(anchorPoints[i][0], anchorPoints[i][1], -1);
                                                // The walk frame cycles through 0 to 3.
                                                entityPhase[i][2] = (byte) (++entityPhase[i][2] & 3);
                                                if (cell != entityPosition[i][0]) {
                                                    // The script is followed only outside mode 4 and
                                                    // while a path exists. Otherwise the unit roams
                                                    // freely from the checks further down.
                                                    if (unitStats[i][1] != 4 && unitPaths[i] != null) {
                                                        int nextStep;
                                                        // unitPaths[i] holds one cell offset per
                                                        // step, and entityPhase[i][7] is the index of the
                                                        // last step taken. The next cell is the current cell
                                                        // plus the following offset.
                                                        if ((nextStep = entityPhase[i][7] + 1) >= unitPaths[i].length) {
                                                            // path finished
                                                            shiftPoint(anchorPoints[i], -4, -2, direction);
                                                            // At the target the sub-step advances. Once it
                                                            // reaches stepsPerState[state - 1], the state moves on
                                                            // and the sub-step restarts at 0. Either way the
                                                            // slot then waits 2 updates.
                                                            if (entityPosition[i][0] == entityPosition[i][1]) {
                                                                unitStats[i][2]++;
                                                                if (unitStats[i][2] >= stepsPerState[unitStats[i][0] - 1]) {
                                                                    unitStats[i][2] = 0;
                                                                    unitStats[i][0]++;
                                                                }
                                                                unitStats[i][3] = -2;
                                                                continue;
                                                            }
                                                            computePath(entityPosition[i][0], entityPosition[i][1], i, entityPhase[i][6]);
                                                            continue;
                                                        }
                                                        int nextCell = entityPosition[i][0] + unitPaths[i][nextStep];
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
                                                                // The area bit of the stuck cell is cleared only for
                                                                // the computePath call. It is set again afterwards
                                                                // even if it was clear before.
                                                                cellMask[cell] &= ~(1 << currentArea);
                                                                computePath(entityPosition[i][0], entityPosition[i][1], i,
                                                                        entityPhase[i][6]);
                                                                cellMask[cell] |= 1 << currentArea;
                                                                continue;
                                                            }
                                                            entityPhase[i][2] = 0;
                                                            entityPhase[i][1] = direction;
                                                            entityPhase[i][3] = entityMode[i];
                                                            // Mode 1 keeps calling turnUnit on each update.
                                                            // Walking (mode 2) resumes once turnUnit leaves
                                                            // entityMode at 0. The previous mode is kept in
                                                            // entityPhase[i][3].
                                                            entityMode[i] = 1;
                                                            turnUnit(i);
                                                            continue;
                                                        }
                                                        if (onCurrentArea) {
                                                            triggerDynamics(cell, (byte) 2);
                                                            if ((cellFlags[nextCell] & 2) == 2) {
                                                                if (cellKinds[tileIndex[nextCell]] != -1 && (cellKinds[tileIndex[nextCell]] == 162
                                                                        || cellKinds[tileIndex[nextCell]] == 163)) {
                                                                    cellMask[nextCell] |= 1 << currentArea;
                                                                    findFreeCell((short) nextCell, false, (short) currentArea, false, unitStats[i][6]);
                                                                    entityPhase[i][5] = 16;
                                                                }
                                                            } else if ((cellFlags[nextCell] & 4) == 4 || (cellFlags[nextCell] & 0x10) == 16) {
                                                                // blocked: step back and search a new path
                                                                shiftPoint(anchorPoints[i], -4, -2, direction);
                                                                // Because the step was already undone, this is the
                                                                // cell the unit came from, which becomes its current
                                                                // cell again.
                                                                short backCell = positionToCell(anchorPoints[i][0], anchorPoints[i][1], -1);
                                                                entityPosition[i][0] = backCell;
                                                                entityPhase[i][1] = 0;
                                                                // The blocked cell's area bit is lifted only while
                                                                // the new path is computed, then always set again.
                                                                cellMask[nextCell] &= ~(1 << currentArea);
                                                                computePath(entityPosition[i][0], entityPosition[i][1], i,
                                                                        entityPhase[i][6]);
                                                                cellMask[nextCell] |= 1 << currentArea;
                                                                continue;
                                                            }
                                                        }
                                                        setUnitCell(cell, i, onCurrentArea);
                                                        entityPhase[i][7]++;
                                                        continue;
                                                    }
                                                    // Without a script, a cell is accepted either on the
                                                    // unit's own area layer when none of flag bits 1 to
                                                    // 4 are set, or when the cell's bit for the unit's
                                                    // layer is set. Otherwise the unit backs off and
                                                    // turns to the next of its 8 directions.
                                                    if (onCurrentArea && (cellFlags[cell] & 0x1f) <= 1) {
                                                        setUnitCell(cell, i, onCurrentArea);
                                                    } else if (!onCurrentArea && (cellMask[cell] >> entityPhase[i][6] & 1) != 0) {
                                                        setUnitCell(cell, i, onCurrentArea);
                                                    } else {
                                                        shiftPoint(anchorPoints[i], -4, -2, direction);
                                                        // The direction cycles through 0 to 7.
                                                        entityPhase[i][0] = (byte) (++entityPhase[i][0] & 7);
                                                        entityPhase[i][2] = 0;
                                                    }
                                                    if (tutorialStep >= 5) {
                                                        if (unitStats[i][4] > -1) {
                                                            unitStats[i][4]--;
                                                        } else if (unitStats[i][4] < -1) {
                                                            unitStats[i][4]++;
                                                            // This is the same rule as the scripted branch: the
                                                            // value -1 is never left as a live countdown, so
                                                            // reaching it counts as expiry.
                                                            unitStats[i][4] = unitStats[i][4] == -1 ? (short) 0 : unitStats[i][4];
                                                        }
                                                        if (unitStats[i][4] == 0) {
                                                            unitStats[i][3] = -10;
                                                            unitStats[i][0]++;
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
        listedUnits = reportRow;
    }

    /**
     * Keeps drawing until a tile qualifies. For the side that is the current area, a tile qualifies when
     * none of cellFlags bits 1–4 (mask 30) is set. For another side, it qualifies when that side's
     * bit is set in cellMask. If no tile qualifies, the loop never ends.
     */
    private static final int pickRandomTile(boolean up, short side) {
        short[][] tiles = up ? upStairs : downStairs;
        int res = -1;
        int tilesLength = tiles[side].length;
        try {
            boolean retry;
            do {
                res = nextRandom(tilesLength);
                if (currentArea == side) {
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
     * Only the low byte of `facing` is kept, as the direction. Any exception aborts the rest of the
     * move, but the direction and frame are still stored at the end.
     */
    private static final void movePlayer(int keys, short facing) {
        int collisionFlags = 0;
        boolean stopped = false;
        byte dir = (byte) facing;
        byte frame = entityPhase[playerUnit][2];
        int slot = 0;
        // Speed slot from energy: below 10 gives slot 1, above 60 gives slot 2, and 10–60 gives
        // slot 0. For example, energy 5 gives slot 1 and energy 61 gives slot 2.
        if (energy < 10) {
            slot = 1;
        } else if (energy > 60) {
            slot = 2;
        }
        if (keys != 0) {
            try {
                // The step is applied first and undone below if the new cell blocks.
                shiftPoint(targetPos, scrollSteps[walkingBack][slot][0], scrollSteps[walkingBack][slot][1], dir);
                short newCell = positionToCell(targetPos[0], targetPos[1], -1);

                if (currentCell != newCell) {
                    int stateFlag = 0;
                    // The top two bits of the cell's flags mark a special cell. The byte's sign
                    // extension is removed by the & 3.
                    if ((stateFlag = cellFlags[newCell] >> 6 & 3) != 0) {
                        if (tutorialStep >= 5 || actionState[0][3] < 0 || actionState[0][3] == 4) {
                            menuPage = 0;
                            // When currentArea is 0 and the flag is not 2, menuPage stays 0 and no event
                            // is raised.
                            switch (currentArea) {
                                case 0:
                                    if (stateFlag == 2) {
                                        menuPage = 16;
                                    }
                                    break;
                                case 1:
                                    if (stateFlag == 2) {
                                        menuPage = 17;
                                        break;
                                    }
                                    menuPage = 18;
                                    break;
                                case 2:
                                    if (stateFlag == 2) {
                                        menuPage = 21;
                                        break;
                                    }
                                    menuPage = 20;
                                    break;
                                case 3:
                                    menuPage = 19;
                                    break;
                            }
                            if (entityPhase[playerUnit][5] != 18 && menuPage != 0) {
                                // This replaces every event flag, whereas the branch below only
                                // ORs in 0x100.
                                eventFlags = 524873;
                                actionDelay = 5;
                            }
                        } else {
                            if (actionState[0][3] == 1) {
                                messagePage = 33;
                                eventFlags |= 0x100;
                                firstRow = 0;
                            } else if (actionState[0][3] == 2 || actionState[0][3] == 3) {
                                messagePage = 36;
                                eventFlags |= 0x100;
                                firstRow = 0;
                            }
                        }
                    } else {
                        // Any value above 1 stops the move below.
                        collisionFlags = cellFlags[newCell] & 31;
                        if (entityPhase[playerUnit][5] == 18 && tryAttack(newCell)) {
                            // Together with the undo below, this makes three reverse shifts
                            // against one forward shift.
                            shiftPoint(targetPos, -scrollSteps[walkingBack][slot][0], -scrollSteps[walkingBack][slot][1], dir);
                            shiftPoint(targetPos, -scrollSteps[walkingBack][slot][0], -scrollSteps[walkingBack][slot][1], dir);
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
                                    // jobCells[0] is indexed before currentArea is checked, so
                                    // actionState[0][2] must be at least 5 here, or the move
                                    // aborts.
                                    if (actionState[0][0] == 2 && (newCell == jobCells[0][actionState[0][2] - 5] || currentArea != 1)) {
                                        entityPhase[playerUnit][5] = 16;
                                        findFreeCell((short) newCell, false, (short) currentArea, false, actionState[0][2]);
                                        actionState[0][3] = -1;
                                        // Marks the cell as held by this side. pickRandomTile
                                        // reads this bit for sides other than the current area.
                                        cellMask[newCell] |= (1 << currentArea);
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
                                    if (actionState[0][0] == 3 && entityPhase[playerUnit][5] == 0) {
                                        entityPhase[playerUnit][5] = 18;
                                        // Tile kinds 214–225 map to summon types 0–11. The sprite
                                        // is summonType % 3, giving unit 57, 62 or 64. For
                                        // example, type 7 gives sprite 1 and unit 62.
                                        int summonType = cellKinds[tileIndex[newCell]] - 214; // 0–11
                                        targetPos[0] = (short) (objectPositions[artifactIdx][0] + spriteData[13][4][summonType]);
                                        targetPos[1] = (short) (objectPositions[artifactIdx][1] + (spriteData[13][1][summonType] & 255) - 2 - spriteData[13][5][summonType]);
                                        int sprite = summonType % 3;
                                        unitStats[0][6] = (short) sprite;
                                        // The cell is taken before moveItem runs, from the summon
                                        // position just computed.
                                        short targetCell = positionToCell(targetPos[0], targetPos[1], -1);
                                        moveItem((short) (sprite == 0 ? 57 : sprite == 1 ? 62 : 64), sprite, (short) 2751, (short) currentArea, true);
                                        if (resourceSet == 8 || resourceSet == 12) {
                                            // Centres the camera on the target and clamps it to
                                            // the scrollLimits bounds. max is applied last, so the
                                            // lower bound wins when the area is narrower than the
                                            // screen. For example, target x 100 with width 176
                                            // gives 12 before clamping.
                                            cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                                            // On these levels the camera sits 40 px higher, so the
                                            // target shows 40 px below centre.
                                            cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, scrollLimits[3] - screenHeight), scrollLimits[1]);
                                            updateCameraCell();
                                            findVisibleGroups();
                                        } else {
                                            cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                                            cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), scrollLimits[3] - screenHeight), scrollLimits[1]);
                                            updateCameraCell();
                                            findVisibleGroups();
                                        }
                                        // The view rectangle trails the camera by 42 px
                                        // horizontally and 21 px vertically.
                                        viewRect[0] = (short) (cameraPos[0][0] - 42);
                                        viewRect[1] = (short) (cameraPos[1][0] - 21);
                                        setUnitCell(targetCell, playerUnit, true);
                                        currentCell = targetCell;
                                        anchorPoints[playerUnit][0] = targetPos[0];
                                        anchorPoints[playerUnit][1] = targetPos[1];
                                        entityPhase[playerUnit][0] = 1;
                                        entityPhase[playerUnit][2] = 0;
                                        entityMode[playerUnit] = 0;
                                        entityPhase[playerUnit][1] = entityPhase[playerUnit][1];
                                        unitStats[actionState[0][2]][6] = -1;
                                        if (tutorialStep == 3 && unitStats[9][0] == 2) {
                                            // Advances unitStats[9] only while its stage is 2 and
                                            // tutorialStep is exactly 3.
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
                    shiftPoint(targetPos, -scrollSteps[walkingBack][slot][0], -scrollSteps[walkingBack][slot][1], dir);
                    stopped = true;
                }

                if (!stopped) {
                    if (resourceSet == 8 || resourceSet == 12) {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, scrollLimits[3] - screenHeight), scrollLimits[1]);
                        updateCameraCell();
                        findVisibleGroups();
                    } else {
                        cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth), scrollLimits[0]);
                        cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), scrollLimits[3] - screenHeight), scrollLimits[1]);
                        updateCameraCell();
                        findVisibleGroups();
                    }
                    if (!targetInsideInset()) {
                        shiftPoint(targetPos, -scrollSteps[walkingBack][slot][0], -scrollSteps[walkingBack][slot][1], dir);
                    }
                    viewRect[0] = (short) (cameraPos[0][0] - 42);
                    viewRect[1] = (short) (cameraPos[1][0] - 21);
                    setUnitCell(newCell, playerUnit, true);
                    currentCell = (short) newCell;
                    anchorPoints[playerUnit][0] = targetPos[0];
                    anchorPoints[playerUnit][1] = targetPos[1];
                    // The walk frame cycles 0–3.
                    frame = (byte) ((frame + 1) & 3);
                }
            } catch (Exception e) {
            }
        } else {
            // Without a key the frame resets to 0, and the direction is still stored.
            frame = 0;
        }
        entityPhase[playerUnit][0] = dir;
        entityPhase[playerUnit][1] = dir;
        entityPhase[playerUnit][2] = frame;
    }


    private static boolean targetInsideInset() {
        // Target position relative to the camera.
        int screenX = targetPos[0] - cameraPos[0][0];
        int screenY = targetPos[1] - cameraPos[1][0];
        // Tests a 14×40 box at the target's screen position.
        return rectInside(insetBox, screenX, screenY, 14, 40);
    }

    private static final boolean tryAttack(int cell) {
        int width = 0;
        int height = 0;
        // Directions 1 and 5 search 4×3 cells, and 3 and 7 search 3×4. Any other direction
        // searches a 0×0 area.
        switch (entityPhase[playerUnit][1]) {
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
            score--;
            return true;
        } else {
            return false;
        }
    }

	private static final void checkSurroundings() {
			int t = 0;
			int frame = 0;
			// The scan radius is 5 in area 1 and 3 otherwise.
			int radius = (byte) ((currentArea == 1) ? 5 : 3);
			short playerSlot = unitSlots[playerUnit];
			// collectCells returns the count in element 0, followed by that many cell indices. Any
			// exception in the loop ends it silently and the method goes on.
			short[] nearby = collectCells(currentCell, (byte)radius, (byte)radius, (byte)8, false, 0, 3);
			try {
				for(int i = 0; i < nearby[0]; i++) {
					short s = nearby[i + 1];
					decorStates[2][cellDecor[s] & 65535] = 1;
					if((cellFlags[s] & 2) == 2) {
						int object = tileIndex[s] & 0xFF;
						switch(cellKinds[object]) {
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
								cellActive[object] = 0;
								break;
							default:
								if(cellKinds[object] <= 175 && cellKinds[object] >= 160)
									cellActive[object] = 0;
								break;
						}
					}
				}
			} catch(Exception exc){}
			// Only results 0 and 1 qualify, picking unit 2 or 3, and only while that unit's [4] is
			// -1. State 2 later turns the zone visits below into actions 31 and 32.
			int r = nextRandom(1000);
			if(tutorialStep >= 5 && (r >= 0) && (r < 2) && (unitStats[(2 + r)][4] == (short)-1)) {
				unitStats[2 + r][3] = (short)-100;
				unitStats[2 + r][4] = (short)2;
			}
			if(currentArea == 1) {
				// Each visit to this zone with no action pending advances tutorialStep from -1
				// through 1, 2, 3 and 4 to 5. Every step resets unitStats[1][3] to 0, so it must
				// go negative again before the next step.
				if(unitStats[1][3] < 0 && actionState[0][0] == -1 && cellBounds[0][playerSlot] >= 56 && cellBounds[0][playerSlot] <= 58 && cellBounds[2][playerSlot] <= 47 && cellBounds[2][playerSlot] >= 44) {
					switch(tutorialStep) {
						case -1:
							tutorialStep = (byte)1;
							messagePage = (byte)25;
							eventFlags |= 256;
							firstRow = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							unitStats[5][0] = (byte)3;
							unitStats[5][2] = (short)1;
							unitStats[5][3] = (short)-5;
							break;
						case 1:
							tutorialStep = (byte)2;
							messagePage = (byte)26;
							eventFlags |= 256;
							firstRow = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = 1;
							actionState[0][2] = 5;
							actionState[0][0] = 2;
							actionState[0][1] = unitStats[5][7];
							actionTimer[0] = 0;
							actionTimer[1] = 20;
							unitStats[5][3] = (short)-5;
							unitStats[5][0]++;
							break;
						case 2:
							tutorialStep = (byte)3;
							messagePage = (byte)47;
							eventFlags |= 256;
							firstRow = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = 4;
							actionState[0][2] = 9;
							actionState[0][0] = 3;
							actionState[0][1] = unitStats[9][7];
							actionTimer[0] = 0;
							actionTimer[1] = 50;
							unitStats[9][0] = (byte)2;
							unitStats[9][3] = (short)-5;
							break;
						case 3:
							tutorialStep = (byte)4;
							messagePage = (byte)27;
							eventFlags |= 256;
							firstRow = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = 3;
							actionState[0][2] = 8;
							actionState[0][0] = 4;
							actionState[0][1] = unitStats[8][7];
							actionTimer[0] = 0;
							actionTimer[1] = 50;
							unitStats[2][3] = (short)-10;
							unitStats[2][4] = (short)1;
							unitStats[3][3] = (short)-10;
							unitStats[3][4] = (short)1;
							unitStats[8][0] = (byte)9;
							unitStats[8][3] = (short)-5;
							break;
						case 4:
							tutorialStep = (byte)5;
							messagePage = (byte)30;
							eventFlags |= 256;
							firstRow = (byte)0;
							unitStats[1][3] = 0;
							unitStats[1][4] = (short)-1;
							actionState[0][3] = -1;
							actionState[0][2] = -1;
							actionState[0][0] = -1;
							actionState[0][1] = -1;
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
									firstRow = (byte)0;
									unitStats[1][3] = 0;
									unitStats[1][4] = (short)-1;
									actionState[0][3] = nextRandom(3);
									actionState[0][0] = unitStats[1][5];
									if(actionState[0][0] == 4) {
										// An even value arms unit 3 and an odd value or 0 arms
										// unit 2. So 0 arms both, 1 arms only unit 2 and 2 arms
										// only unit 3. The message page is 42 plus the value.
										if(((actionState[0][3] & 1) == 0)) {
											unitStats[3][3] = (short)-10;
											unitStats[3][4] = (short)1;
										}
										if(((actionState[0][3] & 1) != 0) || actionState[0][3] == 0) {
											unitStats[2][3] = (short)-10;
											unitStats[2][4] = (short)1;
										}
										messagePage = (byte)(42 + actionState[0][3]);
									} else if(actionState[0][0] == 2) {
										if(unitStats[unitStats[1][2]][0] == 4) {	
											messagePage = (byte)37;
										} else {
											messagePage = (byte)46;
										}
									} else if(actionState[0][0] == 3) {
										messagePage = (byte)51;
									}
									// unitStats[1][2] is read here and in the lines below before
									// it is reset to -1. Moving the reset up would index row -1,
									// and the catch would drop the rest of the step.
									actionState[0][2] = unitStats[1][2];
									actionState[0][1] = unitStats[actionState[0][2]][7];
									actionTimer[0] = 0;
									actionTimer[1] = 20;
									setRouteDirections((byte)messagePage, unitStats[1][6]);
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
				} else if(unitStats[3][3] < 0 && cellBounds[0][playerSlot] >= 29 && cellBounds[0][playerSlot] <= 32 && cellBounds[2][playerSlot] <= 50 && cellBounds[2][playerSlot] >= 45) {
					if(unitStats[3][4] != 2) {
						if(tutorialStep == 4) {
							messagePage = (byte)29;
							eventFlags |= 256;
							firstRow = (byte)0;
							// Case 3 starts this counter at 3 and each armed zone visit decrements
							// it. Reaching 1 is turned into -1, so both zones must be visited
							// before the stage 9 step can finish.
							actionState[0][3]--;
							if(actionState[0][3] == 1) {
								actionState[0][3] = -1;
							}
							entityPhase[playerUnit][5] = (byte)17;
						} else if(tutorialStep >= 5 && actionState[0][0] == 4 && unitStats[3][4] != 2) {
							messagePage = (byte)29;
							eventFlags |= 256;
							setRouteDirections((byte)messagePage, (short)actionState[0][1]);
							firstRow = (byte)0;
							entityPhase[playerUnit][5] = (byte)17;
							actionState[0][3]--;
							// After the decrement, a value still at or above zero becomes -1 and a
							// negative one becomes 1. With both units armed (value 0), the first
							// visit gives 1 and the second gives -1. With one unit armed (1 or 2),
							// a single visit gives -1, which the stage 9 check below needs.
							actionState[0][3] = (actionState[0][3] >= 0) ? -1 : 1;
						}
					} else {
						eventFlags |= 256;
						messagePage = (byte)31;
						firstRow = (byte)0;
					}
					// Clearing [3] and [4] makes each arming fire once.
					unitStats[3][3] = 0;
					unitStats[3][4] = (short)-1;
				} else if(unitStats[2][3] < 0 && cellBounds[0][playerSlot] >= 26 && cellBounds[0][playerSlot] <= 28 && cellBounds[2][playerSlot] <= 36 && cellBounds[2][playerSlot] >= 34) {
					if(unitStats[2][4] != 2) {
						if(tutorialStep == 4) {
							messagePage = (byte)28;
							eventFlags |= 256;
							firstRow = (byte)0;
							actionState[0][3]--;
							if(actionState[0][3] == 1) {
								actionState[0][3] = -1;
							}
							entityPhase[playerUnit][5] = (byte)17;
						} else if(tutorialStep >= 5 && actionState[0][0] == 4 && unitStats[2][4] != 2) {
							messagePage = (byte)28;
							eventFlags |= 256;
							setRouteDirections((byte)messagePage, (short)actionState[0][1]);
							firstRow = (byte)0;
							actionState[0][3]--;
							actionState[0][3] = (actionState[0][3] >= 0) ? -1 : 1;
							entityPhase[playerUnit][5] = (byte)17;
						}
					} else {
						eventFlags |= 256;
						messagePage = (byte)32;
						firstRow = (byte)0;
						rightSoftKey = 1;
						leftSoftKey = 0;
					}
					unitStats[2][3] = 0;
					unitStats[2][4] = (short)-1;
				}
			}//end if currentArea
			else if(currentArea == 0) {
				try {
					if(cellBounds[0][playerSlot] >= 66 && actionState[0][0] == 3 && entityPhase[0][5] == 18) {
						if(tutorialStep < 5) {
							unitStats[1][3] = -3;
							unitStats[1][4] = 1;
						}
						actionState[0][0] = -1;
						messagePage = 49;
						eventFlags |= 256;
						firstRow = (byte)0;
						entityPhase[0][5] = 0;
						actionState[0][2] = -1;
						actionState[0][1] = -1;
						actionState[0][3] = -1;
						// frame is half of entityPhase[0][0] plus four per unit type. With
						// entityPhase[0][0] = 5 and t = 1, frame = 2 + 4 = 6, the source tile is 62
						// and its kind grows by 6.
						t = unitStats[0][6];
						frame = (entityPhase[0][0] >> 1) + (t * 4);
						short s = tileIndex[(t == 0) ? 57 : ((t == 1) ? 62 : 64)];
						cellKinds[s] += (entityPhase[0][0] >> 1) * 3;
						objectPositions[s][0] = (short)(targetPos[0] - spriteData[13][4][frame]);
						objectPositions[s][1] = (short) ((targetPos[1] - (spriteData[13][1][frame] & 0xFF)) + 2 + spriteData[13][5][frame]);
						short placed = positionToCell((short)(objectPositions[s][0] + 14 - spriteData[2][4][cellKinds[s]]), (short)(objectPositions[s][1] - spriteData[2][5][cellKinds[s]]), -1);
						moveItem(placed, t, (short)((t == 0) ? 57 : ((t == 1) ? 62 : 64)), (short)currentArea, true);
						// Prefers the cell two steps along neighbour direction 2 plus three cells.
						// If that cell's low five flag bits exceed 1, it falls back to two rows
						// straight above.
						currentCell = (short)(placed + (neighborOffsets[(placed / gridWidth) & 1][2] << 1) + 3);
						if((cellFlags[currentCell] & 31) > 1) {
							currentCell = (short)(placed - (gridWidth << 1));
						}
						cellToPosition(currentCell, targetPos);
						anchorPoints[playerUnit][0] = targetPos[0];
						anchorPoints[playerUnit][1] = targetPos[1];
						// Centres the camera on the target, clamped to scrollLimits as min x, min y,
						// max x, max y. Math.max is applied last, so a map smaller than the screen
						// pins to the minimum edge. When resourceSet is 8 or 12, the view sits 40
						// pixels higher.
						if(resourceSet == 8 || resourceSet == 12) {
							cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth),scrollLimits[0]);
							cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1) - 40, scrollLimits[3] - screenHeight),scrollLimits[1]);
						} else {
							cameraPos[0][0] = (short) Math.max(Math.min(targetPos[0] - (screenWidth >> 1), scrollLimits[2] - screenWidth),scrollLimits[0]);
							cameraPos[1][0] = (short) Math.max(Math.min(targetPos[1] - (screenHeight >> 1), scrollLimits[3] - screenHeight),scrollLimits[1]);
						}
						updateCameraCell();
						findVisibleGroups();
						cameraPos[0][1] = -1;
						cameraPos[1][1] = -1;
						viewRect[0] = (short)(cameraPos[0][0] - 42);
						viewRect[1] = (short)(cameraPos[1][0] - 21);
						setUnitCell(currentCell, playerUnit, true);
						anchorPoints[playerUnit][0] = targetPos[0];
						anchorPoints[playerUnit][1] = targetPos[1];
						entityPhase[playerUnit][2] = (byte)0;
						playSound(1);
					}
				} catch(Exception exc) {}
			}//endif currentArea
			try {
				short[] cells = collectCells((short)(currentCell - (gridWidth << 2)), (byte)5, (byte)5, (byte)4, false, 0, 3);
				if(cells[0] >= 1) {
					for(int i = 0; i < cells[0]; i++) {
						short s;
						// Only tiles below 13 whose entity is in the current area are
						// examined. t is reused here as that tile index.
						if((s = cells[i + 1]) > -1 && tileIndex[s] < 13 && entityPhase[tileIndex[s]][6] == currentArea) {
							switch(t = tileIndex[s]) {
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
									if((unitStats[t][4] > 0) && actionState[0][0] == -1 && tutorialStep >= 5) {
										// Stage 2 gives kind 3, stages 4 and 11 give kind 2, and
										// stage 8 gives kind 4. Any other stage leaves the kind at
										// -1, yet the unit still advances a stage and the timers
										// restart.
										switch(unitStats[t][0]) {														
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
											// value arms unit 3. The message page is 39 plus the
											// value.
											if((actionState[0][3] & 1) == 0) {
												unitStats[3][3] = -100;
												unitStats[3][4] = 1;
											}
											if((actionState[0][3] & 1) != 0 || actionState[0][3] == 0) {
												unitStats[2][3] = -100;unitStats[2][4] = 1;
											}
											messagePage = (byte)(39 + actionState[0][3]);
										} else if(actionState[0][0] == 2) {
											if(unitStats[t][0] == 4) {
												messagePage = (byte)38;
											} else {
												messagePage = 45;
												}
										} else if(actionState[0][0] == 3) {
											messagePage = 50;
										}
										unitStats[t][0]++;
										unitStats[t][3] = -3;
										unitStats[t][4] = 1;
										eventFlags |= 256;
										firstRow = 0;
										setRouteDirections((byte)messagePage, unitStats[t][7]);
										// If this unit was the one queued in unitStats[1][2], the
										// queue is emptied so the scripted branch does not start
										// the same action again.
										if(t == unitStats[1][2]) {
											unitStats[1][2] = -1;
											unitStats[1][5] = -1;
											unitStats[1][6] = -1;
											unitStats[1][3] = 1;
											unitStats[1][4] = -1;
										}
										actionTimer[0] = 0;actionTimer[1] = 20;
									} else if(actionState[0][2] == t) {
										boolean ok = false;
										// Stages 6 and 13 finish when entityPhase[0][5] is 16.
										// Stage 9 needs 17 and actionState[0][3] at or below -1.
										if(unitStats[t][0] == 6 || unitStats[t][0] == 13) {
											if(entityPhase[0][5] == 16) {
												ok = true;
											}
										}
										if(unitStats[t][0] == 9 && entityPhase[0][5] == 17) {
											ok = actionState[0][3] <= -1;
										}
										if(ok) {
											unitStats[t][0]++;
											unitStats[t][3] = (short) -3;
											if(tutorialStep < 5) {
												unitStats[1][3] = -3;
												unitStats[1][4] = 1;
											}
											actionState[0][0] = -1;
											messagePage = 35;
											eventFlags |= 256;
											firstRow = 0;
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
	 * For each row of the given text page, finds the first 1 at index 1 or later and overwrites its two
	 * neighbours in place. The slot before it gets 3 plus bits 4 to 7 of d, and the slot after it
	 * gets 2 plus bits 0 to 3; for d = 0x21 that writes 5 and 3. A 1 in the last slot leaves the
	 * row unchanged. The marker itself stays, so later calls rewrite the same slots.
	 */
	private static final void setRouteDirections(int page, short d) {
		for(int j = 0; j < textPages[page].length; j++) {
			for(int k = 1; k < textPages[page][j].length; k++) {
				if(textPages[page][j][k] == 1) {
					if((k + 1 < textPages[page][j].length)) {
						textPages[page][j][k-1] = (byte)(3 + ((d >> 4) & 0x000F));
						textPages[page][j][k+1] = (byte)(2 + ((d >> 0) & 0x000F));
						}
					break;
				}
			}
		}
	}
	/**
	 * Moves the item's object from cell from to cell to only when side is the current area, but the
	 * slot bookkeeping at the end runs for either side. Object registry codes carry bit 2048, while
	 * setUnitCell uses 4096. Always returns 0.
	 */
	private static final int moveItem(short to, int item, short from, short side, boolean moveSprite) {
		boolean ally = side == currentArea;
		short[] xy = new short[2];
		if(ally) {
			cellFlags[to] |= 2;
			cellFlags[from] &= ~2;
			short object = tileIndex[from];
			byte w = spriteData[2][7][cellKinds[object]];
			byte h = spriteData[2][8][cellKinds[object]];
			short code = (short) (object | 2048);
			removeFromCell(itemSlots[item], code);
			itemSlots[item] = (short) registerCell(to, code);
			tileIndex[to] = object;
			tileIndex[from] = -1;
			// The old w by h footprint is cleared before the new one is marked.
			short[] freed = collectCells(from, w, h, (byte) 2, false, 2, 3);
			for(int f = 0; f < freed[0]; f++) {
				cellFlags[freed[f + 1]] &= ~2;
				tileIndex[freed[f + 1]] = -1;
				}
				collectCells(to, w, h, (byte) 2, true, object, 3);
				int[] offsets = cellToOffsets(to);
				// Rows 0 and 1 both take offsets[0] and rows 2 and 3 both take offsets[1], so the bounds
				// shrink to the single cell.
				cellBounds[1][object] = (byte) offsets[0];
				cellBounds[2][object] = (byte) offsets[1];
				cellBounds[0][object] = (byte) offsets[0];
				cellBounds[3][object] = (byte) offsets[1];
				cellToPosition(to, xy);
				if(moveSprite){
					objectPositions[object][0] = (short)(xy[0] + spriteData[2][4][cellKinds[object] & 0xFF]);
					objectPositions[object][1] = (short)(xy[1] + spriteData[2][5][cellKinds[object] & 0xFF]);
				}
				}
		// itemSlots holds three fields per item: the registry handle at item, the cell at item + 3
		// and the side at item + 6.
		itemSlots[item+3] = to;
		itemSlots[item+6] = side;
		return 0;
	}
	// Searches the neighbours of pos for a cell that side may enter; with search false, moves the matching storage slots instead
	private static final int findFreeCell(short pos,boolean search, short side, boolean stay, int owner) {
		byte parity = (byte)(pos / gridWidth  & 1);
		int j;
		boolean free = false;
		short cell = pos;
		if(search) {
			// With stay true, cell never leaves pos, so every pass tests pos itself.
			for(j = 0; j < neighborOffsets[parity].length; j++) {
				if(!stay) {
					cell = (short)(pos + neighborOffsets[parity][j]);
				}
				if(currentArea == side) {
					if((cellFlags[cell] & 31) <= 1) {
						free = true;
					}
				} else if((cellMask[cell] >> side & 1) != 0) {
					free = true;
				}
				if(free) {
					if(owner != -1) {
						moveStoredItem(cell, (short)(owner - 5), (short)(owner - 4), side);
						return cell;
					}
					return cell;
				}
			}
		} else {
				for(j = 0; j < 6; j++) {
					if(storageSlots[j][1] == cell) {
						moveStoredItem((short)(j + 1), j,
								cell, side);
					}
				}
			}
		// Also the result whenever search is false.
		return -1;
	}
	/**
	 * Single-cell counterpart of moveItem for the six storage slots, each holding registry
	 * handle, cell and side.
	 */
	private static final void moveStoredItem(short to, int slot, short from, short side) {
		boolean ally = side == currentArea;
		short[] xy = new short[2];
		if(ally) {
			cellFlags[to] |= 2;
			cellFlags[from] &= ~2;
			short object = tileIndex[from];
			short code = (short) (object | 2048);
			removeFromCell(storageSlots[slot][0], code);
			storageSlots[slot][0] = (short) registerCell(to, code);
			tileIndex[to] = object;
			tileIndex[from] = -1;
			int[] offsets = cellToOffsets(to);
			cellBounds[1][object] = (byte) offsets[0];
			cellBounds[2][object] = (byte) offsets[1];
			cellBounds[0][object] = (byte) offsets[0];
			cellBounds[3][object] = (byte) offsets[1];
			cellToPosition(to, xy);
				objectPositions[object][0] = (short)(xy[0] + spriteData[2][4][cellKinds[object]]);
				objectPositions[object][1] = (short)(xy[1] + spriteData[2][5][cellKinds[object]]);
		}
		storageSlots[slot][1] = to;
		storageSlots[slot][2] = side;
	}
	private static final void setUnitCell(int cell, short unit, boolean occupy) {
		short prev = entityPosition[unit][0];
		if(occupy) {
			// A previous cell at or beyond the end of cellFlags counts as none.
			if((prev) < cellFlags.length) {
				tileIndex[prev] = -1;
				cellFlags[prev] &= ~4;
			}
			short tag = (short) (unit | 4096);
			removeFromCell((short)entityPhase[unit][4], tag);
			// Removal returns early, so entityPosition keeps the old cell.
			if(cell == -1) {
				entityPhase[unit][5] = (byte)-1;
				anchorPoints[unit][0] = (short)0;anchorPoints[unit][1] = (short)0;
				return;
			}
			entityPhase[unit][4] = registerCell((short)cell, tag);
			cellFlags[cell] |= 4;
			tileIndex[cell] = unit;
			int[] offsets = cellToOffsets(cell);
			short slot = unitSlots[unit];
			cellBounds[0][slot] = (byte) offsets[0];
			cellBounds[1][slot] = cellBounds[0][slot];
			cellBounds[2][slot] = (byte) offsets[1];
			cellBounds[3][slot] = cellBounds[2][slot];
		}
		// With occupy false, only this position is recorded.
		entityPosition[unit][0] = (short)cell;
	}

	@Override
	/**This method used by javax.microedition.lcdui.Canvas*/
	public final void keyPressed(int i) {
		// While any of bits 18 to 20 (0x1C0000) of eventFlags is set, presses are not queued, but
		// lastKeyCode is still updated.
		if((eventFlags & 1835008) == 0) {
			pressedKeys.push(new Integer(i));
		}
		lastKeyCode = i;
	}

	@Override
	/**This method used by javax.microedition.lcdui.Canvas*/
	public final void keyReleased(int i) {
		// Releases are queued whatever eventFlags holds.
		releasedKeys.push(new Integer(i));
	}

	@Override
	/**This method used by javax.microedition.lcdui.Canvas*/
	public final void keyRepeated(int i) {
		// Repeats are queued as fresh presses, so they pass through the same eventFlags gate.
		keyPressed(i);
	}

	/**
	 * Keeps one bit per key in keyBits. The FullCanvas arrow codes -1 to -4 share bits 0 to 3
	 * with keypad 2, 8, 6 and 4. Select (-5 or 5) is bit 4, soft keys -6 and -7 are bits 5 and 6,
	 * star is bit 7 and hash is bit 8.
	 */
	private static void setKeyState(int code, boolean pressed) {
		int keyBit = -1;
		// Digit codes 48 to 57 map to bits 9 to 18, so pressing '2' sets both bit 0 and bit 11.
		// Codes below 48 give a value under 9 and skip the digit bit.
		int digitBit = 9 + code - 48;//'0'
		switch(code) {
		case -1:
		case 50:
			keyBit = 0;
			break;
		case -2:
		case 56:
			keyBit = 1;
			break;
		case -3:
		case 52:
			keyBit = 3;
			break;
		case -4:
		case 54:
			keyBit = 2;
			break;
		case -5:
		case 53:
			keyBit = 4;
			break;
		case -6:
			keyBit = 5;
			break;
		case -7:
			keyBit = 6;
			break;
		case 42:
			keyBit = 7;
			break;
		case 35:
			keyBit = 8;
			break;
		}//end key code
		if(keyBit != -1) {
			if(pressed) {
				keyBits |= 1 << keyBit;
			} else {
				keyBits &= ~(1 << keyBit);
			}
		}
		if(digitBit >= 9) {
			if(pressed) {
				keyBits |= 1 << digitBit;
			} else {
				keyBits &= ~(1 << digitBit);
			}
		}
	}

  /**
   * Draws one line of glyphs from the sheet glyphImages[0]. Element 0 is never drawn: drawRows
   * reads it as the row width. Code 0 draws nothing and only advances x, so it works as a space.
   * glyphMetrics rows are width, height, sheet x, sheet y and a baseline shift, so a glyph's top sits
   * at y - height + shift.
   */
  private static void drawSymbols(Graphics g, byte[] symbols, int x, int y, int extraGap) {
    for (int index = 1; index < symbols.length; index++) {
      int symbol;
      if ((symbol = symbols[index] & 0xff) < 0) {
        return;
      }
      if (symbol > 0) {
        int j = 0;
        // An accent code is drawn centred above the symbol that follows it
        while (j < accentCodes.length) {
          if ((accentCodes[j] & 0xff) != symbol) {
            j++;
            continue;
          }
          int accent = symbol;
          symbol = symbols[++index] & 0xff;
          // Centres the accent over the next symbol. With a symbol width of 7 and an accent width
          // of 3 this gives x + (7 - 3 + 1 >> 1) = x + 2. An accent code must be followed by
          // another symbol, because that symbol is consumed here.
          int accentX = x + (glyphMetrics[0][symbol] - glyphMetrics[0][accent] + 1 >> 1);
          int accentY = y - glyphMetrics[1][accent] + glyphMetrics[4][accent] - glyphMetrics[1][symbol] + glyphMetrics[4][symbol];
          g.setClip(accentX, accentY, glyphMetrics[0][accent], glyphMetrics[1][accent]);
          g.drawImage(glyphImages[0], accentX - (glyphMetrics[2][accent] & 0xff), accentY - (glyphMetrics[3][accent] & 0xff), 20);
          break;
        }
        g.setClip(x, y - glyphMetrics[1][symbol] + glyphMetrics[4][symbol], glyphMetrics[0][symbol], glyphMetrics[1][symbol]);
        g.drawImage(glyphImages[0], x - (glyphMetrics[2][symbol] & 0xff), (y - (glyphMetrics[3][symbol] & 0xff)) - glyphMetrics[1][symbol] + glyphMetrics[4][symbol],
                20);
      }
      // The advance is the glyph width plus glyphMetrics[2][0] plus the caller's extra gap, and
      // applies to drawn and blank codes alike.
      x += glyphMetrics[0][symbol] + glyphMetrics[2][0] + extraGap;
    }
  }

  /**
   * Draws at most count rows from row start, spacing pixels apart. align 1 is left, 2 is centred
   * and 4 is right-aligned on x, using the width stored in element 0. Any other value keeps the
   * previous rowX, which starts at 0.
   */
  private static void drawRows(Graphics g, byte[][] symbols, int x, int y, int spacing, byte align, boolean visible, int mask, int start, int count) {
    int rowX = 0;
    int row = start;
    for (int drawn = 0; drawn < count && row < symbols.length; drawn++, row++) {
      // A failing row is skipped on its own, so one malformed row does not stop the rows after it.
      try {
        // Bit 0 of mask belongs to the current row. The row is drawn when "bit clear" equals
        // visible, so a mask of 0 with visible true draws every row.
        if ((mask & 1) == 0 == visible) {
          switch (align) {
            case 1:
              rowX = x;
              break;
            case 2:
              if (symbols[row].length > 0) {
                rowX = x - ((symbols[row][0] & 0xff) >> 1);
              }
              break;
            case 4:
              if (symbols[row].length > 0) {
                rowX = x - (symbols[row][0] & 0xff);
              }
              break;
          }
          drawSymbols(g, symbols[row], rowX, y, 0);
        }
      } catch (Exception _ex) {
      }
      // The mask and y advance for hidden rows too, so hiding a row leaves its gap in place.
      mask >>= 1;
      y += spacing;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }



  private static void drawSplash(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Bits 6 to 9 of currentState hold the splash step, and the image index is that step minus
    // 1, clamped to the array. For example 0x0C0 gives step 3 and image 2. Only image index 1
    // gets a white backdrop.
    if (Math.max((currentState >> 6 & 0xf) - 1, 0) == 1) {
      graphics.setColor(0xffffff);
    } else {
      graphics.setColor(0);
    }
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(splashImages[Math.max(
            Math.min(splashImages.length - 1, (currentState >> 6 & 0xf) - 1), 0)], screenWidth >> 1, screenHeight >> 1, 3);
  }


  private static void drawSoftKeys(Graphics graphics) {
    int x = sideMargin;
    int y = screenHeight - 2;
    // -1 hides an icon. softKeySizes[i] is the visible height and softKeySizes[i + 4] the offset into
    // icons[2], so the table needs entries up to index + 4.
    if (leftSoftKey != -1) {
      graphics.setClip(x, y - softKeySizes[leftSoftKey], 11, softKeySizes[leftSoftKey]);
      graphics.drawImage(icons[2], x, (y - softKeySizes[leftSoftKey]) - softKeySizes[leftSoftKey + 4], 20);
    }
    x = screenWidth - sideMargin - 11;
    y = screenHeight - 2;
    if (rightSoftKey != -1) {
      graphics.setClip(x, y - softKeySizes[rightSoftKey], 11, softKeySizes[rightSoftKey]);
      graphics.drawImage(icons[2], x, (y - softKeySizes[rightSoftKey]) - softKeySizes[rightSoftKey + 4], 20);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }


  private static void drawPanel(Graphics graphics, boolean drawList, boolean drawSideText) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    int colors[] = { -12975358, -11579569, -9079435, -12900569 };
    int barX = screenWidth - barWidth >> 1;
    int topX = screenWidth - menuBaseY >> 1;
    graphics.setColor(colors[1]);
    graphics.fillRect(topX, 0, menuBaseY, menuBaseY);
    graphics.fillRect(barX, menuBaseY + 20, barWidth, screenHeight - menuBaseY - 20);
    graphics.setColor(colors[0]);
    graphics.drawLine(barX, menuBaseY + 20, barX, screenHeight);
    graphics.drawLine(screenWidth - barX - 1, menuBaseY + 20, screenWidth - barX - 1,
            screenHeight);
    graphics.drawLine(topX, 0, topX, menuBaseY);
    graphics.drawLine(screenWidth - topX - 1, 0, screenWidth - topX - 1, menuBaseY);
    // The shift binds looser than +, so this removes (1 + panelBorder) * 2 pixels. panelBorder = 2 narrows
    // the inner fill by 6, leaving a 3-pixel border on each side.
    graphics.fillRect(topX + (1 + panelBorder), 0, menuBaseY - (1 + panelBorder << 1),
            menuBaseY);
    graphics.fillRect(barX + (1 + panelBorder), menuBaseY + 20, barWidth - (1 + panelBorder << 1),
            screenHeight - menuBaseY - 20);
    graphics.setColor(colors[2]);
    graphics.fillRect(topX, menuBaseY, menuBaseY, 20);
    graphics.fillTriangle(topX, menuBaseY, topX, (menuBaseY + 20) - 1, barX,
            (menuBaseY + 20) - 1);
    graphics.fillTriangle(screenWidth - topX - 1, menuBaseY, (screenWidth - topX) - 2,
            (menuBaseY + 20) - 1, (screenWidth - barX) - 2, (menuBaseY + 20) - 1);
    graphics.setColor(colors[3]);
    graphics.drawLine(topX, menuBaseY, barX, (menuBaseY + 20) - 1);
    graphics.drawLine(screenWidth - topX - 1, menuBaseY, screenWidth - barX - 1,
            (menuBaseY + 20) - 1);
    topX += (1 + panelBorder);
    barX += (1 + panelBorder);
    graphics.fillRect(topX, menuBaseY, menuBaseY - (1 + panelBorder << 1), 20);
    graphics.fillTriangle(topX, menuBaseY, topX, menuBaseY + 20 - 1, barX + 1, menuBaseY + 20 - 1);
    graphics.fillTriangle(screenWidth - topX - 1, menuBaseY, screenWidth - topX - 2, menuBaseY + 20 - 1, screenWidth - barX - 2, menuBaseY + 20 - 1);
    if (drawSideText) {
      Image customIcons = null;
      // The two icons are redrawn through a magenta-keyed scratch image so their dark pixels can
      // be recoloured. Any exception in this block is printed, and the remaining passes are
      // skipped.
      try {
        int width = 85 + icons[1].getWidth();
        int height = icons[1].getHeight();
        int size = width * height;
        try {
          customIcons = Image.createImage(width, height);
        } catch (Exception exception1) {
        }
        int[] pixels = new int[size];
        int[] maskPixels = new int[size];
        bufferImages[1].getRGB(maskPixels, 0, width, 0, 0, width, height);
        Graphics g2 = customIcons.getGraphics();
        g2.setColor(-65281);
        g2.fillRect(0, 0, width, height);
        g2.drawImage(icons[0], 0, 26, 20);
        customIcons.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int p = 0; p < size; p++) {
          // Matches magenta on the top nibble of each channel only (0xF000F0), so slightly off-key
          // pixels still become fully transparent. Non-key pixels whose mask pixel is dark take a
          // fixed colour.
          if ((pixels[p] & 0xf0f0f0) != 15728880) {
            if ((maskPixels[p] & 0xf0f0f0) == 0) {
              pixels[p] = -14929904;
            }
          } else {
            pixels[p] = 0;
          }
        }
        // processAlpha is true, so the zeroed key pixels draw as transparent.
        graphics.drawRGB(pixels, 0, width, menuX, menuY, width, height, true);
        g2.setColor(-65281);
        g2.fillRect(0, 0, width, height);
        g2.drawImage(icons[1], 85, 0, 20);
        customIcons.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int p = 0; p < size; p++) {
          // The second pass matches the key exactly, unlike the first.
          if ((pixels[p] & 0xffffff) != 0xff00ff) {
            if ((maskPixels[p] & 0xffffff) == 0) {
              pixels[p] = -14145496;
            }
          } else {
            pixels[p] = 0;
          }
        }
        graphics.drawRGB(pixels, 0, width, menuX, menuY, width, height, true);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    } else {
      graphics.drawImage(icons[1], menuX + 85, menuY, 20);
      graphics.drawImage(icons[0], menuX, menuY + 26, 20);
    }
    if (drawList) {
      int rows = textPages[menuPage].length;
      int spacing = (screenHeight >> 1) + (screenHeight >> 5);
      int minSpacing = glyphMetrics[1][0] << 2;
      // Spreads the rows over the lower half of the screen. The divisor is rows - 1, so a list
      // needs at least two rows. With a height of 208, a glyph height of 8 and 3 rows: (104 - 24 -
      // 6) / 2 = 37, which lies between 32 and 64 and is kept.
      int rowSpacing = ((screenHeight >> 1) - (glyphMetrics[1][0] * rows) - (screenHeight >> 5)) / (rows - 1);
      int centerX = screenWidth >> 1;
      // When the rows are too tight or too loose, the gap becomes four glyph heights and only the
      // rows that fit are shown. With 5 rows and a height of 208 this gives (104 - 5) / 32 = 3
      // rows.
      if (rowSpacing < minSpacing) {
        rowSpacing = minSpacing;
        rows = ((screenHeight >> 1) - 5) / rowSpacing;
      } else {
        // Everything fits, so the list always starts at its first row.
        firstRow = 0;
        if (rowSpacing > minSpacing << 1) {
          rowSpacing = minSpacing;
          rows = ((screenHeight >> 1) - 5) / rowSpacing;
        }
      }
      // shownRows is the number of rows actually shown.
      shownRows = (byte) Math.min(rows, textPages[menuPage].length);
      drawRows(graphics, textPages[menuPage], centerX, spacing, rowSpacing, (byte) 2, true, 0, firstRow, shownRows);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (textPages[24][0][menuPage] != 0) {
        graphics.setColor(0xccff99);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The highlight box follows menuCursor & 7, so it only ever reaches the first eight rows.
        // Its width comes from the row's stored width plus 6.
        graphics.drawRect((screenWidth - (textPages[menuPage][menuCursor & 7][0] & 0xff) >> 1) - 3,
                (spacing + ((menuCursor & 7) * rowSpacing - 3)) - 7, (textPages[menuPage][menuCursor & 7][0] & 0xff) + 6,
                15);
      }
      drawSoftKeys(graphics);
    }
  }



  private static void drawScene(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setClip(0, 0, screenWidth, screenHeight);
    Bounds bounds;

    //Draw background
    if (bufferImages[bufferIndex] != null) {
      g.drawImage(bufferImages[bufferIndex], 0, 0, 20);
    }
    //Draw sprites
    g.translate(-cameraPos[0][0], -cameraPos[1][0]);
    for (int k = 0; k < drawCount; k++) {
      bounds = (Bounds) drawItems[k];
      // Out-of-range or missing sprite images are skipped rather than failing the frame.
      if (bounds.image < spriteImages.length && spriteImages[bounds.image] != null) {
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        g.drawImage(spriteImages[bounds.image], bounds.x - bounds.srcX, bounds.y - bounds.srcY, 20);
      }
    }
    g.translate(cameraPos[0][0], cameraPos[1][0]);
    //Draw in-game menu and info
    drawHud(g);
    // Bit 8 of currentState turns on the in-game menu overlay.
    if ((currentState & 0x100) == 256) {
      drawMessageBox(g);
    }
  }


  private static final void drawHud(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(icons[3], screenWidth - icons[3].getWidth(), 3, 20);
    // Digit d is drawn as code d + 1, because code 0 is a blank.
    drawSymbols(g, new byte[]{
              0, (byte) ((gameClock[2] / 10) + 1), (byte) ((gameClock[2] % 10) + 1),
              ':', (byte) ((gameClock[1] / 10) + 1), (byte) ((gameClock[1] % 10) + 1)
            },
            screenWidth - icons[3].getWidth() + 3, 19, 0);
    // Moves one unit per frame from actionTimer[2] into the shown count, so the number counts up
    // over several frames.
    if (actionTimer[2] > 0) {
      score++;
      actionTimer[2]--;
    }
    int value = score;
    int digits = 0;
    // Counts the decimal digits: 305 gives 3 digits and the codes {0, 4, 1, 6}. A value of 0 gives
    // no digits and draws nothing.
    for (int power = 1; power <= value; power *= 10) {
      digits++;
    }
    byte[] scoreSymbols = new byte[digits + 1];
    for (int power = 1; power <= value; power *= 10) {
      scoreSymbols[digits] = (byte) ((value / power) % 10 + 1);
      digits--;
    }
    drawSymbols(g, scoreSymbols, screenWidth - icons[3].getWidth() + 3, 31, 0);
    if (actionTimer[0] != -1) {
      int timerX = screenWidth - 38 >> 1;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x0c6421);
      g.fillRect(timerX, 0, 38, 12);
      timerX++;
      g.setColor(0xa44400);
      g.fillRect(timerX, 1, 36, 10);
      timerX++;
      g.setColor(0xbc6302);
      g.fillRect(timerX, 2, 34, 8);
    drawSymbols(g, new byte[]{
              0, (byte)((actionTimer[1] / 10) + 1),
              (byte)((actionTimer[1] % 10) + 1), ':', (byte)((actionTimer[0] / 10) + 1),
              (byte)((actionTimer[0] % 10) + 1) 
            },
            timerX, 10, 0);
    }
    if (listedUnits > 1 || actionState[0][0] != -1) {
      int rowY = 5;
      // 14 pixels per row plus 4 for the frame. Row 0 only takes space when actionState[0][0] is
      // not -1.
      int boxHeight = 14 * (listedUnits - 1) + 4;
      int boxWidth = 33 + (spriteData[14][0][3] + 5);
      if (actionState[0][0] != -1) {
        boxHeight += 14;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x0c6421);
      g.fillRect(7, rowY, boxWidth, boxHeight);
      rowY++;
      g.setColor(0xa44400);
      g.fillRect(8, rowY, boxWidth - 2, boxHeight - 2);
      rowY++;
      g.setColor(0xbc6302);
      g.fillRect(9, rowY, boxWidth - 4, boxHeight - 4);
      byte[] label = null;
      for (int row = 0; row < listedUnits; row++) {
        int frame = -1;
        if (row == 0) {
          if (actionState[0][0] == -1) {
            continue;
          }
          g.setColor(0xa44400);
          g.fillRect(9, rowY, boxWidth - 4, 14);
          switch (actionState[0][0]) {
            default:
              break;

            case 2:
            case 4:
              // Case 2 gives frame 6 and case 4 gives frame 4, since only bit 1 differs.
              frame = 4 + (actionState[0][0] & 2);
              // The packed stat is shown as its high nibble as code + 3 and its low nibble as code
              // + 2. The same packing is used for actionState[i][1].
              label = new byte[]{
                0, (byte) ((((unitStats[actionState[0][2]][7] >> 4) & 0xF) + 3)),
                1, (byte) (((unitStats[actionState[0][2]][7] >> 0) & 0xF) + 2)
              };
              break;

            case 3:
              frame = 5;
              label = new byte[]{
                0, (byte) -115, 72, 73, 125
              };
              break;
          }
        } else {
          switch (actionState[row][0]) {
            default:
              break;

            case 2:
              frame = 5;
              label = new byte[]{
                0, (byte) -115, 72, 73, 125
              };
              break;

            case 4:
            case 11:
              frame = 6;
              label = new byte[]{
                0, (byte) ((((actionState[row][1] >> 4) & 0xF) + 3)),
                1, (byte) (((actionState[row][1] >> 0) & 0xF) + 2)
              };
              break;

            case 8:
              frame = 4;
              label = new byte[]{
                0, (byte) ((((actionState[row][1] >> 4) & 0xF) + 3)),
                1, (byte) (((actionState[row][1] >> 0) & 0xF) + 2)
              };
              break;
          }
          if (frame == -1) {
            switch (actionState[row][2]) {
              default:
                break;

              case 1:
                frame = 3;
                if (actionState[1][0] == 2) {
                  label = new byte[]{
                    0, (byte) -115, 72, 73, 125
                  };
                } else {
                  label = new byte[]{
                    0, (byte) 122, 124
                  };
                }
                break;

              case 2:
                frame = 18;
                label = new byte[]{
                  0, (byte) -116, 24, (byte) -115
                };
                break;

              case 3:
                frame = 19;
                label = new byte[]{
                  0, 18, (byte) -115, (byte) -127
                };
                break;
            }
          }
          // Rows with no known state still take a row, using frame 0 and no text.
          if (frame == -1) {
            frame = 0;
            label = new byte[]{
              0
            };
          }
        }
        g.setClip(11, rowY + 2, spriteData[14][0][frame], spriteData[14][1][frame]);
        g.drawImage(spriteImages[44], 11 - (spriteData[14][2][frame] & 0xff), (rowY + 2) - (spriteData[14][3][frame] & 0xff), 20);
        drawSymbols(g, label, 25, rowY + 11, 0);
        rowY += 14;
      }

    }
    g.setClip(0, 0, screenWidth, screenHeight);
    int x = 2;
    int y = 2;
    g.setColor(0x0c6421);
    g.fillRect(2, 2, 4, 100);//bar frame
    g.setColor(0x083b0a);
    x++;
    y++;
    // energy is taken as 0 to 100. The filled part starts 2 pixels below the empty part.
    int emptyHeight = 100 - energy;
    g.fillRect(3, 3, 2, emptyHeight);
    g.setColor(0xdba700);
    g.fillRect(3, 3 + emptyHeight + 2, 2, energy - 3);//filled part of the bar
    // The off-screen pointer is only drawn while tutorialStep is between 0 and 4.
    if (tutorialStep < 5 && tutorialStep > -1) {
      g.setClip(0, 0, screenWidth, screenHeight);
      short targetCell = 0;
      if (actionState[0][0] == -1) {
        if (currentArea < 1) {
          targetCell = upStairs[currentArea][0];
        } else if (currentArea > 1) {
          targetCell = downStairs[currentArea][0];
        } else {
          targetCell = entityPosition[1][0];
        }
      } else {
        switch (actionState[0][0]) {
          default:
            break;

          case 2:
          case 4:
            if (entityPhase[0][5] != 16 && (entityPhase[0][5] != 17 || actionState[0][3] >= 0)) {
              if (actionState[0][3] <= 0) {
                break;
              }
              if (currentArea < 1) {
                targetCell = upStairs[1][0];
              } else if (currentArea > 1) {
                targetCell = downStairs[1][0];
              } else if (unitStats[3][3] < 0) {
                targetCell = entityPosition[3][0];
              } else if (unitStats[2][3] < 0) {
                targetCell = entityPosition[2][0];
              } else {
                targetCell = 3081;
              }
              break;
            }
            if (currentArea == 2 + ((actionState[0][1] >> 4) & 0xF)) {
              targetCell = keyCells[(actionState[0][1] >> 4) & 0xF][(actionState[0][1] >> 0) & 0xF];
              break;
            }
            if (currentArea < 2 + ((actionState[0][1] >> 4) & 0xF)) {
              targetCell = upStairs[currentArea][0];
            } else {
              targetCell = downStairs[currentArea][0];
            }
            break;

          case 3:
            if (currentArea != 0) {
              targetCell = downStairs[currentArea][0];
            } else if (entityPhase[0][5] == 18) {
              targetCell = 2653;
            } else {
              targetCell = 2751;
            }
            break;
        }
      }
      // Cells are linear indices over rows gridWidth wide. With gridWidth 20, cell 47 is row 2,
      // column 7.
      int targetRow = targetCell / gridWidth;
      int targetCol = targetCell - gridWidth * targetRow;
      int minRow = currentCell / gridWidth;
      int minCol = currentCell - gridWidth * minRow;
      // The area spans 5 rows and 2 columns either side of the current cell. Targets inside it
      // give code 0 and no arrow.
      int maxRow = minRow + 5;
      int maxCol = minCol + 2;
      minRow -= 5;
      minCol -= 2;
      int frame = -1;
      int screenX = targetPos[0] - cameraPos[0][0];
      int screenY = targetPos[1] - cameraPos[1][0];
      // One bit per side of the area around the current cell that the target lies beyond
      switch ((targetCol - minCol >> 31 & 1) << 3 | (maxCol - targetCol >> 31 & 1) << 2 | (targetRow - minRow >> 31 & 1) << 1 | (maxRow - targetRow >> 31 & 1) << 0) {
        default:
          break;

        // 8 means left of the area, 4 right, 2 above and 1 below. So 10 is above-left, 6
        // above-right, 9 below-left and 5 below-right. The arrow sits 14 pixels beside the target,
        // and 5 pixels beyond a 40-pixel-tall span above or below it.
        case 10:
          frame = 10;
          y = screenY - 5 - 40 - spriteData[14][1][10];
          x = screenX - 14 - spriteData[14][0][10];
          break;

        case 2:
          frame = 11;
          y = screenY - 5 - 40 - spriteData[14][1][11];
          x = screenX - (spriteData[14][0][11] >> 1);
          break;

        case 6:
          frame = 12;
          y = screenY - 5 - 40 - spriteData[14][1][12];
          x = screenX + 14;
          break;

        case 9:
          frame = 8;
          y = screenY + 5;
          x = screenX - 14 - spriteData[14][0][8];
          break;

        case 1:
          frame = 7;
          y = screenY + 5;
          x = screenX - (spriteData[14][0][7] >> 1);
          break;

        case 5:
          frame = 14;
          y = screenY + 5;
          x = screenX + 14;
          break;

        case 8:
          frame = 9;
          y = screenY - (40 + spriteData[14][1][9] >> 1);
          x = screenX - 14 - spriteData[14][0][9];
          break;

        case 4:
          frame = 13;
          y = screenY - (40 + spriteData[14][1][13] >> 1);
          x = screenX + 14;
          break;
      }
      if (frame != -1) {
        g.setClip(x, y, spriteData[14][0][frame], spriteData[14][1][frame]);
        g.drawImage(spriteImages[44], x - (spriteData[14][2][frame] & 0xff), y - (spriteData[14][3][frame] & 0xff), 20);
      }
    }
  }

    // ==================================================================
    // Rendering
    // ==================================================================

    private static final void drawMessageBox(Graphics s) {
        s.setColor(0x000000);
        s.setClip(0, 0, screenWidth, screenHeight);
        s.fillRect(0, (screenHeight * 3) / 4 - 6, screenWidth, screenHeight / 4 + 12);

        int y = (screenHeight * 3) / 4 + 10;
        int lines = 4;
        // Lines are 15 px apart, so four take 60 px. For example, height 208 puts y at 166, which
        // leaves room for three lines.
        if (y + 60 >= screenHeight) lines--;
        shownRows = (byte) Math.min(lines, textPages[messagePage].length);
        drawRows(s, textPages[messagePage], screenWidth >> 1, y, 15, (byte) 0x2, true, 0, firstRow, shownRows);

        // Arrow up
        s.setClip(0, 0, screenWidth, screenHeight);
        if (firstRow != 0) {
            int arrowY = y - 10;
            s.setColor(0xFFFFFF);
            s.drawLine((screenWidth >> 1) - 2, arrowY - 3, (screenWidth >> 1) + 2, arrowY - 3);
            s.drawLine((screenWidth >> 1) - 1, arrowY - 4, (screenWidth >> 1) + 1, arrowY - 4);
            s.drawLine((screenWidth >> 1) - 0, arrowY - 5, (screenWidth >> 1) + 0, arrowY - 5);
        }
        // Arrow down
        if (firstRow + shownRows != textPages[messagePage].length) {
            short arrowY = screenHeight;
            s.setColor(0xFFFFFF);
            s.drawLine((screenWidth >> 1) - 0, arrowY - 3, (screenWidth >> 1) + 0, arrowY - 3);
            s.drawLine((screenWidth >> 1) - 1, arrowY - 4, (screenWidth >> 1) + 1, arrowY - 4);
            s.drawLine((screenWidth >> 1) - 2, arrowY - 5, (screenWidth >> 1) + 2, arrowY - 5);
        }

        if (messagePage == 32 || messagePage == 53) {
            drawSoftKeys(s);
        }

        if (messagePage == 54 || messagePage == 52) {
            int dy = (screenHeight * 3) / 4 + 5;
            s.setClip(screenWidth - 5 - spriteData[14][0][17], dy,
                    spriteData[14][0][17], spriteData[14][1][17]);
            s.drawImage(spriteImages[44], screenWidth - 5 - spriteData[14][0][17] - spriteData[14][2][17], dy - spriteData[14][3][17], 20);
        }
    }

    private static final void drawFloor(Graphics s) {
        int frame = 0;
        short px = cameraPos[0][2];
        short py = cameraPos[1][2];
        s.setClip(0, 0, screenWidth, screenHeight);
        // The pending offset in slot 2 is applied once to the previous buffer, then cleared.
        if (px != 0 || py != 0) {
            cameraPos[0][2] = 0;
            cameraPos[1][2] = 0;
            s.drawImage(bufferImages[1 - bufferIndex], px, py, 20);
        }
        if (floorCount > 0) {
            s.translate(-cameraPos[0][0], -cameraPos[1][0]);
            for (int i = 0; i < floorCount; i++) {
                try {
                    frame = floorFrames[floorCells[i]] & 0xFF;
                    s.setClip(floorPositions[0][i], floorPositions[1][i], 26, 14);
                    // Sprite table rows 0 and 1 size the clip window. Rows 2 and 3 shift the sheet
                    // so the frame lands in it. A failing cell is skipped without stopping the
                    // rest.
                    s.drawImage(spriteImages[0], floorPositions[0][i] - (spriteData[0][2][frame] & 0xFF), floorPositions[1][i] - (spriteData[0][3][frame] & 0xFF), 20);
                } catch (Exception ex) {
                }
            }
            s.translate(cameraPos[0][0], cameraPos[1][0]);
            s.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void drawTransition(Graphics s) {
        s.setClip(0, 0, screenWidth, screenHeight);
        int iHeight = icons[1].getHeight();
        // The transition phase is bits 6-13 of eventFlags. Phases below 5 start from a black
        // screen.
        if ((eventFlags >> 6 & 0xFF) < 5) {
            s.setColor(0x000000);
            s.fillRect(0, 0, screenWidth, screenHeight);
        }

        if ((eventFlags >> 6 & 0xFF) == 1) {
            bufferGraphics[1].setColor(0x000000);
            bufferGraphics[1].fillRect(0, 0, bufferImages[1].getWidth(), bufferImages[1].getHeight());
            bufferGraphics[1].setColor(0xFFFFFF);
            // The dot steps by 1/16 of the screen width. With width 176 and actionDelay 8 it is at
            // x 0. Phase 3 skips the clear, so its dots accumulate.
            int iX = (8 - actionDelay) * (screenWidth >> 4);
            bufferGraphics[1].fillRoundRect(iX, 0, iHeight, iHeight, iHeight, iHeight);
            drawPanel(s, false, true);
        } else if ((eventFlags >> 6 & 0xFF) == 2) {
            bufferGraphics[1].setColor(0x000000);
            bufferGraphics[1].fillRect(0, 0, bufferImages[1].getWidth(), bufferImages[1].getHeight());
            bufferGraphics[1].setColor(0xFFFFFF);
            int iX = (actionDelay - 5) * (screenWidth >> 4);
            bufferGraphics[1].fillRoundRect(iX, 0, iHeight, iHeight, iHeight, iHeight);
            drawPanel(s, false, true);
        } else if ((eventFlags >> 6 & 0xFF) == 3) {
            bufferGraphics[1].setColor(0xFFFFFF);
            int iX = (8 - actionDelay) * (screenWidth >> 4);
            bufferGraphics[1].fillRoundRect(iX, 0, iHeight, iHeight, iHeight, iHeight);
            drawPanel(s, false, true);
        } else if ((eventFlags >> 6 & 0xFF) == 5 || (eventFlags >> 6 & 0xFF) == 7 || (eventFlags >> 6 & 0xFF) == 9) {
            // The circle grows by a quarter screen width per delay step. With width 176 and
            // actionDelay 3 it is 88 px, centred.
            int iSize = (actionDelay - 1) * (screenWidth >> 1 >> 1);
            int iX = screenWidth - iSize >> 1;
            int iY = screenHeight - iSize >> 1;
            bufferGraphics[1 - bufferIndex].setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics[1 - bufferIndex].setColor(0x000000);
            bufferGraphics[1 - bufferIndex].fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics[1 - bufferIndex].setColor(0xFF0000);
            bufferGraphics[1 - bufferIndex].fillRoundRect(iX, iY, iSize, iSize, iSize, iSize);
            int[] iRgb = new int[screenWidth * screenHeight];
            bufferImages[1 - bufferIndex].getRGB(iRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight);
            // Black becomes transparent, the circle becomes an opaque-free red mask
            for (int iI = 0; iI < iRgb.length; iI++) {
                // Pixels that are not black become 0x00FF0000, which has zero alpha, so the circle
                // is drawn fully transparent. Black pixels keep only their alpha bits.
                if ((iRgb[iI] & 0xFFFFFF) == 0x000000) {
                    iRgb[iI] &= 0xFF000000;
                } else {
                    iRgb[iI] = 0xFF0000;
                }
            }
            s.drawRGB(iRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        } else if ((eventFlags >> 6 & 0xFF) == 6 || (eventFlags >> 6 & 0xFF) == 8 || (eventFlags >> 6 & 0xFF) == 10) {
            if ((eventFlags >> 6 & 0xFF) == 6) {
                drawScene(s);
            } else {
                drawPanel(s, true, false);
            }
            s.setClip(0, 0, screenWidth, screenHeight);

            int iSize = (actionDelay - 1) * (screenWidth >> 1 >> 1);
            int iI = screenWidth - iSize >> 1;
            int iJ = screenHeight - iSize >> 1;
            s.setColor(0x000000);
            s.fillRoundRect(iI, iJ, iSize, iSize, iSize, iSize);
        }
    }

    private static void drawFade(Graphics s) {
        int[] iRgbData = new int[bufferImages[0].getWidth() * bufferImages[0].getHeight()];
        int iI = 0;
        int iAlpha = 0;
        if (fadeAmount < 0) {
            // The array is freshly zeroed, so every pixel becomes 0x7F000000, a half-transparent
            // black drawn over buffer 0.
            iAlpha = 127;
            iAlpha = iAlpha << 24;
            for (iI = 0; iI < iRgbData.length; iI++) {
                iRgbData[iI] |= iAlpha;
            }
            bufferGraphics[0].setClip(0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
            bufferGraphics[0].drawRGB(iRgbData, 0, bufferImages[0].getWidth(), 0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight(), true);
            s.drawImage(bufferImages[0], screenWidth - bufferImages[0].getWidth() >> 1, screenHeight - bufferImages[0].getHeight() >> 1, 20);
        } else {
            bufferImages[0].getRGB(iRgbData, 0, bufferImages[0].getWidth(), 0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
            // This sets the low 9-|fadeAmount| bits. fadeAmount 5 gives 0x0F, fadeAmount 1 gives 0xFF, and
            // fadeAmount 0 gives 0x1FF, whose top bit is lost in the shift below, so it is also 0xFF.
            // At |fadeAmount| of 9 or more the alpha is 0.
            for (iI = 0; iI < 9 - Math.abs(fadeAmount); iI++) {
                iAlpha |= 1 << iI;
            }
            iAlpha = iAlpha << 24;
            for (iI = 0; iI < iRgbData.length; iI++) {
                iRgbData[iI] = iAlpha | iRgbData[iI] & 0xFFFFFF;
            }
            s.drawRGB(iRgbData, 0, bufferImages[0].getWidth(), screenWidth - bufferImages[0].getWidth() >> 1, screenHeight - bufferImages[0].getHeight() >> 1, bufferImages[0].getWidth(), bufferImages[0].getHeight(), true);
        }
    }

    private static void drawProgress(Graphics s) {
        byte cellSize = 6;
        int iColor = 0xFF0000;
        int iColor2 = 0x73924A;
        int iColor3 = 0x390000;
        s.setColor(iColor);
        // Ten 6 px cells on an 8 px pitch span 78 px after the trailing gap, which centres the
        // bar.
        int iJ = screenWidth - 78 >> 1;
        int iRow = screenHeight - cellSize - (screenHeight >> 3);
        int iK = loadProgress;
        for (int iI = 0; iI < iK; iI++) {
            s.setColor(0xC6E784);
            s.drawRect(iJ, iRow, cellSize, cellSize);
            s.setColor(iColor2);
            s.drawRect(iJ + 1, iRow + 1, cellSize - 2, cellSize - 2);
            s.setColor(iColor3);
            s.drawRect(iJ + 2, iRow + 2, cellSize - 4, cellSize - 4);
            iJ += cellSize + 2;
        }
        for (int iI = iK; iI < 10; iI++) {
            s.setColor(0x434343);
            s.drawRect(iJ, iRow, cellSize, cellSize);
            s.setColor(0x292929);
            s.drawRect(iJ + 1, iRow + 1, cellSize - 2, cellSize - 2);
            s.setColor(0x0A0A0A);
            s.drawRect(iJ + 2, iRow + 2, cellSize - 4, cellSize - 4);
            iJ += cellSize + 2;
        }
    }

    public final void paint(Graphics s) {
        try {
            // A state is painted only when no transition flags differ from it. Otherwise the flags
            // are tested in a fixed order: progress (bit 18) wins over fade (bit 20), which wins
            // over transition (bit 19).
            if (currentState == eventFlags) {
                if ((currentState & 0x38) == 8) {
                    drawPanel(s, true, false);
                } else if ((currentState & 0x38) == 16) {
                    drawScene(s);
                } else if ((currentState & 0x38) == 32) {
                    drawSplash(s);
                }
            } else if ((eventFlags & 262144) == 262144) {
                drawProgress(s);
            } else if ((eventFlags & 1048576) == 1048576) {
                drawFade(s);
            } else if ((eventFlags & 524288) == 524288) {
                drawTransition(s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ==================================================================
    // Collision / path helpers
    // ==================================================================

    private static final short positionToCell(short sScreenX, short sScreenY, int iDirection) {
        short[] sCellPos = {sScreenX, sScreenY};

        if (iDirection != -1) {
            int iClampX = 4;
            int iClampY = 4;
            if ((iDirection & 1) == 0) {
                iClampX += 10;
                iClampY += 5;
            }
            shiftPoint(sCellPos, iClampX, iClampY, iDirection);

            // X is held within scrollLimits[0]..[2] and Y within [1]..[3]. A direction of -1 skips
            // both the shift and the clamp.
            if (sCellPos[0] < scrollLimits[0]) {
                sCellPos[0] = scrollLimits[0];
            } else if (sCellPos[0] > scrollLimits[2]) {
                sCellPos[0] = scrollLimits[2];
            }
            if (sCellPos[1] > scrollLimits[3]) {
                sCellPos[1] = scrollLimits[3];
            } else if (sCellPos[1] < scrollLimits[1]) {
                sCellPos[1] = scrollLimits[1];
            }
        }

        return toTileIndex(sCellPos[0], sCellPos[1]);
    }

    private static final short toTileIndex(short sScreenX, short sScreenY) {
        // Fixed-point division by the tile size (28 x 14), rounded
        int iCol = sScreenX * 2340 + 32768 >> 16;
        int iRow = sScreenY * 4681 + 32768 >> 16;
        // Each remainder is the coordinate minus col*28 (32-4) or row*14 (16-2). Because the
        // division above rounds to nearest, a remainder can go negative: x=20 gives col 1 and
        // remainder -8, which the next block turns into col 0, remainder 20.
        int iRemX = sScreenX - (iCol << 5) + (iCol << 2);
        int iRemY = sScreenY - (iRow << 4) + (iRow << 1);

        if (iRemX < 0 || iRemY < 0) {
            if (iRemX < 0) {
                iCol--;
                iRemX += 28;
            }
            if (iRemY < 0) {
                iRow--;
                iRemY += 14;
            }
        }

        // One 14-pixel tile row spans two staggered grid rows, hence the doubled gridWidth.
        int iResult = iRow * (gridWidth << 1) + iCol;

        // The lookup index is remY*28+remX, one entry per pixel of a 28x14 tile, so `directions`
        // must hold at least 392 entries. Codes 1-4 move the result to a neighbouring index; any
        // other code keeps it.
        switch (directions[(iRemY << 5) - (iRemY << 2) + iRemX]) {
            case 1:
                iResult -= gridWidth + 1;
                break;
            case 2:
                iResult -= gridWidth;
                break;
            case 3:
                iResult += gridWidth - 1;
                break;
            case 4:
                iResult += gridWidth;
                break;
            default:
                break;
        }

        return (short) iResult;
    }

    private static final boolean rectInside(short[] sRect, int iX, int iY, int iWidth, int iHeight) {
        short sTargetX = sRect[0];
        short sTargetY = sRect[1];
        short sTargetW = sRect[2];
        short sTargetH = sRect[3];
        // Containment is inclusive, so equal edges pass.
        if (iX < sTargetX || iY < sTargetY) {
            return false;
        }
        if ((iX + iWidth) > (sTargetX + sTargetW)) {
            return false;
        }
        if ((iY + iHeight) > (sTargetY + sTargetH)) {
            return false;
        }
        return true;
    }

    private static final void updateCameraCell() {
        cameraCell = toTileIndex(cameraPos[0][0], cameraPos[1][0]);
        cameraRow = cameraCell / gridWidth;
        cameraCol = cameraCell - gridWidth * cameraRow;
    }

    private static final void findVisibleGroups() {
        visibleGroups[0] = cameraCell;

        // The start is moved two grid rows up, or one tile-row pair, and one column left when
        // those steps stay on the grid.
        int iNeigh1 = visibleGroups[0] - (gridWidth * 2);
        if (iNeigh1 >= 0) {
            visibleGroups[0] = (short) iNeigh1;
        }

        if (visibleGroups[0] % gridWidth > 0) {
            visibleGroups[0] = (short) (visibleGroups[0] - 1);
        }

        visibleGroups[0] = (short) cellGroup(visibleGroups[0]);

        for (int iI = 1, iJ = 0; iI < visibleGroups.length; iI++, iJ++) {
            int iCoeff = 0;
            if ((iJ & 1) == 0) {
                iCoeff = 1;
            } else {
                iCoeff = groupCols;
            }
            // Even entries take the next group to the right of the row start, and odd ones the
            // group one row below. With four entries the result is g, g+1, g+cols, g+cols+1.
            // Groups past the last bucket, and those that follow one, become -1.
            visibleGroups[iI] = (short) (visibleGroups[iJ - (iJ & 1)] + iCoeff);
            if (visibleGroups[iJ - (iJ & 1)] == -1 || visibleGroups[iI] >= buckets.length) {
                visibleGroups[iI] = -1;
            }
        }
    }

    // ==================================================================
    // Grid / cell helpers
    // ==================================================================

    private static final void initBuckets() {
        // Ceiling division gives groups of 11 columns by 24 rows. For example, gridWidth 30 gives
        // 3 group columns. Every bucket starts empty.
        groupCols = (byte) ((gridWidth + 11 - 1) / 11);
        groupRows = (byte) ((gridHeight + 24 - 1) / 24);
        buckets = new short[groupCols * groupRows][0];
    }

    private static final byte cellGroup(short sTileIndex) {
        int iTileY = sTileIndex / gridWidth;
        int iTileX = sTileIndex - iTileY * gridWidth;
        iTileY /= 24;
        iTileX /= 11;
        // The result is cast to byte, so groupCols*groupRows must stay below 128.
        return (byte) (iTileY * groupCols + iTileX);
    }

    private static final int[] cellToOffsets(int iLocalIndex) {
        int[] iOut = new int[2];
        int iRow = iLocalIndex / gridWidth;
        int iCol = iLocalIndex - iRow * gridWidth;
        // Worked example with gridWidth 10 and index 23 (row 2, col 3): this gives (7, 4).
        iOut[0] = (iRow >> 1) - iCol + gridWidth - 1;
        iOut[1] = (iRow + 1 >> 1) + iCol;
        return iOut;
    }

    private static final void cellToPosition(int iIndex, short[] sLocalPos) {
        int iY = iIndex / gridWidth;
        int iX = iIndex - iY * gridWidth;
        cellToPixel(iX, iY, sLocalPos);
    }

    private static final void cellToPixel(int iCol, int iRow, short[] sOut) {
        // x is 28*col and y is 7*row, and odd rows shift half a tile right. For example, col 2,
        // row 3 gives (70, 21).
        sOut[0] = (short) ((iCol << 5) - (iCol << 2));
        sOut[1] = (short) ((iRow << 2) + (iRow << 1) + iRow);
        if ((iRow & 1) != 0) {
            sOut[0] += (byte) 14;
        }
    }

    private static boolean clipToScreen(Bounds b) {
        short sOffsetX = cameraPos[0][0];
        short sOffsetY = cameraPos[1][0];

        // iX1 and iY1 are how far the near edges lie past the camera origin, and iX2 and iY2 are
        // how far the far edges overhang the screen. Zero on any of them matches no branch.
        int iX1 = b.x - sOffsetX;
        int iY1 = b.y - sOffsetY;
        int iX2 = b.x + b.width - (sOffsetX + screenWidth);
        int iY2 = b.y + b.height - (sOffsetY + screenHeight);

        if (iX1 > 0 && iX2 < 0) {
            // Inside X range
            if (iY1 > 0 && iY2 < 0) {
                return true;
            }
        } else if (iX1 > 0 && iX2 > 0 || iX1 < 0 && iX2 < 0) {
            if (iX1 < 0) {
                b.x = sOffsetX;
                // Cutting the left overhang moves the cut amount from width into remainingWidth.
                // The same applies to height below.
                b.width += iX1;
                b.srcX -= iX1;
            } else {
                b.width -= iX2;
            }
        } else if (iX1 < 0 && iX2 > 0) {
            b.x = sOffsetX;
            b.srcX -= iX1;
            b.width = screenWidth;
        }

        if (iY1 > 0 && iY2 < 0) {
            if (b.width > 0) {
                return true;
            } else {
                return false;
            }
        } else if (iY1 > 0 && iY2 > 0 || iY1 < 0 && iY2 < 0) {
            if (iY1 < 0) {
                b.y = sOffsetY;
                b.height += iY1;
                b.srcY -= iY1;
            } else {
                b.height -= iY2;
            }
        } else if (iY1 < 0 && iY2 > 0) {
            b.y = sOffsetY;
            b.srcY -= iY1;
            b.height = screenHeight;
        }

        // Width or height can end up zero or negative when the box lies wholly off screen. That
        // case returns false.
        if (b.width > 0 && b.height > 0) {
            return true;
        }
        return false;
    }

    private static final byte registerCell(short sCell, short sId) {
        // sId is added to the group of tile sCell only if not already present, so duplicates are
        // ignored. The length is read as a byte, so a bucket holds at most 127 ids.
        byte iGroup = cellGroup(sCell);
        boolean boAbsent = true;
        for (int iI = 0; iI < buckets[iGroup].length; iI++) {
            if (buckets[iGroup][iI] == sId) {
                boAbsent = false;
                break;
            }
        }
        if (boAbsent) {
            byte len = (byte) buckets[iGroup].length;
            short[] sGrown = new short[len + 1];
            if (len > 0) {
                System.arraycopy(buckets[iGroup], 0, sGrown, 0, len);
            }
            sGrown[len] = sId;
            buckets[iGroup] = sGrown;
        }

        return iGroup;
    }

    private static final boolean removeFromCell(short sGroup, int iEntryId) {
        int iIndex = -1;
        for (int iI = 0; iI < buckets[sGroup].length; iI++) {
            if (buckets[sGroup][iI] == iEntryId) {
                iIndex = iI;
                break;
            }
        }
        // Only the first match is removed. When the id is absent the bucket is left untouched and
        // false is returned.
        if (iIndex != -1) {
            short[] sShrunk = new short[buckets[sGroup].length - 1];
            System.arraycopy(buckets[sGroup], 0, sShrunk, 0, iIndex);
            if (iIndex < sShrunk.length) {
                System.arraycopy(buckets[sGroup], iIndex + 1, sShrunk, iIndex, sShrunk.length - iIndex);
            }
            buckets[sGroup] = sShrunk;
            return true;
        }
        return false;
    }

    private static final void collectVisibleCells(int iX, int iY, int iW, int iH) {
        short sIndex = (short) (iY * gridWidth + iX);
        short[] sLocalPos = new short[2];

        for (int iI = 0; iI < iH; iI++) {
            short sRun = sIndex;
            for (int iJ = 0; iJ < iW; iJ++) {
                // Negative indices are skipped. Reaching cellCount ends only the current row.
                if (sRun < 0) {
                    sRun++;
                } else if (sRun >= cellCount) {
                    break;
                } else {
                    cellToPixel(iX + iJ, iY + iI, sLocalPos);

                    // Only cells fully inside viewRect with flag bit 0 set are appended. floorCount
                    // is not reset here, and the arrays must have room.
                    if (rectInside(viewRect, sLocalPos[0], sLocalPos[1], 28, 14) && (cellFlags[sRun] & 1) == 1) {
                        floorCells[floorCount] = sRun;
                        floorPositions[0][floorCount] = sLocalPos[0];
                        floorPositions[1][floorCount] = sLocalPos[1];
                        floorCount++;
                    }
                    sRun++;
                }
            }
            sIndex += gridWidth;
        }
    }

    // ==================================================================
    // Bounds / collision detection
    // ==================================================================

    private static final void sortObjects() {
        Bounds bObj1;
        boolean bIsModified = false;

        // A kind-32 item is neither moved nor compared. When drawsOver holds for a later
        // overlapping item, the two swap and the same slot is examined again.
        for (int iI = 0; iI < drawCount; iI++) {
            bObj1 = (Bounds) drawItems[iI];
            if (bObj1.kind == 32) {
                continue;
            }

            for (int iX = iI + 1; iX < drawCount; iX++) {
                boolean boBounds = false;
                Bounds b = (Bounds) drawItems[iX];
                if (b.kind == 32) {
                    continue;
                }

                // Touching edges count as overlap; only a strict gap skips the pair.
                if (bObj1.y + bObj1.height < b.y || b.y + b.height < bObj1.y
                        || bObj1.x + bObj1.width < b.x || b.x + b.width < bObj1.x) {
                    continue;
                }

                boBounds = drawsOver(bObj1.id, b.id, bObj1.kind,
                        b.kind, false);
                if (boBounds) {
                    Bounds bTmp = (Bounds) drawItems[iI];
                    drawItems[iI] = drawItems[iX];
                    drawItems[iX] = bTmp;
                    bIsModified = true;
                    break;
                }
            }

            // Re-check the same slot after a swap
            if (bIsModified) {
                bIsModified = false;
                iI--;
            }
        }
    }

    private static final boolean drawsOver(int iParentIdx, int iChildIdx, int iParentKind, int iChildKind, boolean b) {
        short sDiff1 = 0;
        short sDiff2 = 0;
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;

        // In area 1, kind-2 cells whose cellKinds value is 130-132 are decided here before any
        // bounds test.
        if (currentArea == 0x1) {
            if (iParentKind == 2) {
                switch (cellKinds[iParentIdx]) {
                    case 130:
                    case 131:
                        if (iChildKind == 2) {
                            switch (cellKinds[iChildIdx]) {
                                case 130:
                                case 131:
                                case 132:
                                    return false;
                                default:
                                    return true;
                            }
                        } else if (iChildKind == 4) {
                            return false;
                        }
                        return true;
                    case 132:
                        return iChildKind != 2 || cellKinds[iChildIdx] != 132;
                    default:
                        break;
                }
            }

            if (iChildKind == 2) {
                switch (cellKinds[iChildIdx]) {
                    case 130:
                    case 131:
                    case 132:
                        return false;
                    default:
                        break;
                }
            }
        }

        sDiff1 = (short) (cellBounds[0][iChildIdx] - cellBounds[1][iParentIdx]);
        sDiff2 = (short) (cellBounds[1][iChildIdx] - cellBounds[0][iParentIdx]);
        if (sDiff1 == 0 || sDiff2 == 0) {
            b1 = 1;
            b2 = 0;
        } else {
            b1 = (byte) (sDiff1 >> 31 & 0x1);
            b2 = (byte) (sDiff2 >> 31 & 0x1);
        }

        sDiff1 = (short) (cellBounds[2][iChildIdx] - cellBounds[3][iParentIdx]);
        sDiff2 = (short) (cellBounds[3][iChildIdx] - cellBounds[2][iParentIdx]);
        if (sDiff1 == 0 || sDiff2 == 0) {
            b3 = 1;
            b4 = 0;
        } else {
            b3 = (byte) (sDiff1 >> 31 & 0x1);
            b4 = (byte) (sDiff2 >> 31 & 0x1);
        }

        // Mask bits: 0 is b2, 1 is b1, 2 is b4, 3 is b3. Each b is the sign bit of a difference.
        // For example, child[0]=3 and parent[1]=5 give -2, so b1=1. A zero difference on either
        // axis forces that axis to (1,0).
        int iMask = b2 << 0 & 0x1 | b1 << 1 & 0x2 | b4 << 2 & 0x4 | b3 << 3 & 0x8;

        // The true cases 0x7, 0xB, 0xD, 0xE and 0xF are exactly the masks with three or four bits
        // set. 0xA is true only for the listed kind pairs.
        switch (iMask) {
            case 0x7:
            case 0xB:
            case 0xD:
            case 0xE:
            case 0xF:
                return true;
            case 0xA:
                if (iChildKind == 0x4 && iChildIdx == unitSlots[1]) {
                    if (iParentKind == 0x2) {
                        return true;
                    }
                } else if (iChildKind == 0x8) {
                    if (iParentKind == 0x2) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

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
	
	private static final void triggerDynamics(short cell, byte size) {
		boolean diagonal = false;
		int row = 0;
		int width = 0;
		// Phases 1, 3, 5 and 7 fall through to their even neighbour's values and also set diagonal,
		// which allows the retry below. A phase of -1 matches no case and keeps 0 and 0.
		switch (entityPhase[playerUnit][1]) {
		case 0:
			width = 3; row = 0;
			break;
		case 1:
		case 3:
			diagonal = true;
		case 2:
			width = 1; row = 0;
			break;
		case 4:
			width = 1; row = 2;
			break;
		case 5:
		case 7:
			diagonal = true;
		case 6:
			width = 3; row = 2;
			break;
		}
		short[] hits;
		// Here row and width are passed as collectCells' value and step, so they pick the
		// neighborOffsets directions used to walk a size-by-size square.
		if ((hits = collectCells(cell, size, size, (byte) 16, false, row, width))[0] == 0 && diagonal)
			switch (entityPhase[playerUnit][1]) {
			case 1:
			case 5:
				// If the first walk finds nothing, it is retried along the other diagonal
				// direction. 4 - width turns 1 into 3 and 3 into 1, and 2 - row swaps 0 and 2.
				hits = collectCells(cell, size, size, (byte) 16, false, row, 4 - width);
				break;
			case 3:
			case 7:
				hits = collectCells(cell, size, size, (byte) 16, false, 2 - row, width);
			}
		if (hits[0] > 0)
			for (int i = 1; i <= hits[0]; i++)
				startDynamic(hits[i]);
	}

	private static final boolean startDynamic(int cell) {
		boolean ok = false;
		int dynamic;
		// tileIndex is compared by its low byte, so the -1 written on release reads as 255,
		// meaning empty. Only stored values 0-254 can be told apart from empty.
		if ((dynamic = tileIndex[cell] & 255) != 255 && dynamicStates[dynamic] == 0) {
			// 10 encodes phase 1 with countdown 1, so the stepDynamic call right after it
			// reaches zero and starts the move at once.
			dynamicStates[dynamic] = 10;
			stepDynamic(dynamic);
			ok = true;
		}
		return ok;
	}

	// probe: report whether the target cells are free; otherwise claim them and release the previous ones
	private static final boolean checkMove(int dynamic, byte dir, short from, short to, short except, boolean probe) {
		byte w = spriteData[2][7][from];
		byte h = spriteData[2][8][from];
		// Flag 4 marks blocking cells. The probe succeeds only if the target footprint contains
		// none of them.
		short[] blocked = collectCells(to, w, h, (byte) 4, false, 2, 3);
		if (probe) {
			return blocked[0] == 0;
		}
		// The old footprint is measured with the neighbouring frame (from + 1 or from - 1),
		// because that is the frame the object was drawn with before this move.
		short[] released = collectCells(except, spriteData[2][7][from + (dir == 0 ? 1 : -1)], 
				spriteData[2][8][from + (dir == 0 ? 1 : -1)], (byte) 16, false, 2, 3);
		for (int i = 1; i <= released[0]; i++) {
			// -17 is ~16, so only the occupied bit is cleared.
			cellFlags[released[i]] &= -17;
			tileIndex[released[i]] = -1;
		}
		short[] cells;
		// Passing true marks every in-range cell of the new footprint with flag 16 and makes this
		// dynamic object its owner in tileIndex.
		short first = (cells = collectCells(to, w, h, (byte) 16, true, dynamic, 3))[1];
		short last = cells[cells[0]];
		int[] firstOff = cellToOffsets(first);
		cellBounds[1][dynamicObjects[dynamic] & 0xFFF] = (byte) firstOff[0];
		cellBounds[2][dynamicObjects[dynamic] & 0xFFF] = (byte) firstOff[1];
		int[] lastOff = cellToOffsets(last);
		cellBounds[0][dynamicObjects[dynamic] & 0xFFF] = (byte) lastOff[0];
		cellBounds[3][dynamicObjects[dynamic] & 0xFFF] = (byte) lastOff[1];
		// Outside probe mode the result is always false, so callers must only test the probe call.
		return false;
	}
	
	// dynamicStates bits: 0 direction, 1-2 phase, 3-6 countdown
	private static final void stepDynamic(int dynamic) {
		// Only phases 1 and 2 are in motion. Phase 0 is idle and 3 is cleared to 0 when reached.
		// The countdown fits 4 bits, and 15 << 3 | 6 | 1 is 127, the largest signed byte.
		int phase = dynamicStates[dynamic] >> 1 & 3;

		if (phase > 0 && phase < 3) {
			byte countdown = (byte) ((dynamicStates[dynamic] >> 3 & 15) - 1);
			byte dir = (byte) (dynamicStates[dynamic] & 1);

			if (countdown == 0) {
				// Phase 1 moves to the shifted position (dir 1), and phase 2 moves back to
				// dynamicHomes (dir 0).
				dir = (byte) (2 - phase);
				short from = (short) (cellKinds[dynamicObjects[dynamic] & 0xFFF] + dir);
				short to;
				// Bits 12-14 of dynamicObjects select a direction in slideOffsets, with the row parity of
				// dynamicHomes choosing the parity table.
				if (dir == 1)to = (short) (dynamicHomes[dynamic] + slideOffsets[dynamicHomes[dynamic] / gridWidth & 1][dynamicObjects[dynamic] >> 12 & 7]);
				else to = dynamicHomes[dynamic];

				if (checkMove(dynamic, dir, from, to, (short) -1, true)) {
					short previous;
					// When the target equals the recorded position, the footprint is left alone
					// and only the phase advances.
					if (to != (previous = dynamicCells[dynamic]))
						checkMove(dynamic, dir, from, to, previous, false);
					dynamicCells[dynamic] = to;
					phase++;
				} else {
					dir = (byte) (1 - dir);
				}
				if (phase == 2)
					countdown = 15;
				else if (phase == 3) {
					phase = 0;
					dir = 0;
				}
			}
			dynamicStates[dynamic] = (byte) ((dir & 1) | ((phase & 3) << 1) | (countdown << 3));
		}
	}

	private static final void stepDynamics() {
		for (int dynamic = 0; dynamic < dynamicCount; dynamic++) {
			stepDynamic(dynamic);
		}
	}

	// turns entityPhase[slot][0] one step toward entityPhase[slot][1] over the 8 directions
	private static final void turnUnit(int slot) {
		int current = entityPhase[slot][0];
		byte target;
		// A target of -1 means no turn is pending.
		if ((target = entityPhase[slot][1]) == -1)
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
			entityPhase[slot][0] = (byte) current;
		}
		if (entityPhase[slot][0] == entityPhase[slot][1]) {
			// Once facing the target, the queued mode in [3] takes effect, and both [1] and [3]
			// are cleared to -1.
			entityMode[slot] = entityPhase[slot][3];
			entityPhase[slot][3] = -1;
			entityPhase[slot][1] = -1;
		}
	}
	
	private static final void rebuildPlayfield() {
		// Odd rows are staggered, so the base column depends on the row parity.
		int baseX = (cameraRow & 1) == 0 ? cameraCol - 1 : cameraCol;
		int baseY = cameraRow - 1;
		short height = (short) visibleRows;
		short span = (short) visibleCols;

		short stripHeight = 0;
		int stripWidth = 0;
		floorCount = 0;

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
					stripHeight = height;
					stripWidth = 3;
					span -= 3;
					if (cameraPos[0][2] < 0)
						sx += visibleCols - 3;
				}
				collectVisibleCells(sx, sy, stripWidth, stripHeight);

				int rowHeight = 0;
				short rowWidth = 0;
				int tx = baseX;
				int ty = baseY;
				// The row strip is shortened by 3 and moved off the column strip, so no cell is
				// scanned twice when both axes change.
				if (cameraPos[0][2] > 0)
					tx += 3;
				if (cameraPos[1][2] != 0) {
					rowHeight = 4;
					rowWidth = span;
					if (cameraPos[1][2] < 0)
						ty += height - 4;
				}
				collectVisibleCells(tx, ty, rowWidth, rowHeight);
			}
			return;
		}

		// no previous position yet: record the current one and use the full width and height
		cameraPos[0][1] = cameraPos[0][0];
		cameraPos[1][1] = cameraPos[1][0];
		collectVisibleCells(baseX, baseY, span, height);
	}
	
	private static final void rebuildSprites() {
		Bounds lb = new Bounds();
		short id;
		drawCount = 0;
		drawItems = null;
		minimap.removeAllElements();
		drawItemList.removeAllElements();
		int length = visibleGroups.length;
		for (int i = 0; i < length; i++)
			if ((id = (short) visibleGroups[i]) != -1)
				for (int j = 0; j < buckets[id].length; j++)
					addSpriteEntries(buckets[id][j], lb);
		minimap.trimmedArray();
		drawItems = drawItemList.trimmedArray();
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
				// Units are drawn only in their own area.
				if (entityPhase[index][6] != currentArea)
					return;

				int frame;
				if (index == playerUnit) {
					switch (entityPhase[playerUnit][5]) {
					case 16:
						set = 3;
						img = playerImages[0];
						frame = walkFrames[entityPhase[playerUnit][2] + 4][entityPhase[playerUnit][0]];
						break;
					case 17:
						set = 3;
						img = playerImages[1];
						frame = walkFrames[entityPhase[playerUnit][2] + 8][entityPhase[playerUnit][0]];
						break;
					case 18:
						set = 13;
						img = itemImages[unitStats[playerUnit][6]];
						// In mode 18 each variant has four frames, and the facing 0-7 is halved to
						// choose one. If that variant's image is not loaded, the base image is
						// used.
						frame = (entityPhase[index][0] >> 1) + (unitStats[index][6] << 2);
						if (spriteImages[img] == null) {
							img = itemImages[0];
							frame = entityPhase[index][0] >> 1;
						}
						break;
					default:
						set = 3;
						img = playerImages[0];
						frame = walkFrames[entityPhase[playerUnit][2]][entityPhase[playerUnit][0]];
					}
				} else {
					short kindId = (short) cellKinds[unitSlots[index]];
					frame = walkFrames[entityPhase[index][2]][entityPhase[index][0]];
					flag = unitStats[kindId][4] > -1;
					if (entityPhase[index][5] == 18) {
						set = 13;
						img = itemImages[unitStats[kindId][6]];
						frame = (entityPhase[kindId][0] >> 1) + (unitStats[kindId][6] << 2);
						if (spriteImages[img] == null) {
							img = itemImages[0];
							frame = entityPhase[index][0] >> 1;
						}
					} else {
						switch (kindId) {
						case 1:
						case 2:
						case 3:
							set = 6;
							img = 30;
							shade = (short) (unitStats[kindId][4] <= 2 ? (short) unitStats[kindId][4]
									: (short) (kindId <= 6 ? 1 : 0));
							frame = kindId - 1;
							break;
						case 4:
							set = 5;
							if (entityPhase[4][5] == 16) {
								if (spriteImages[followerImages[1]] != null) {
									img = followerImages[1];
									frame = walkFrames[entityPhase[index][2] + 4][entityPhase[index][0]];
									break;
								}
								set = 3;
								img = playerImages[0];
								frame = walkFrames[entityPhase[index][2] + 4][entityPhase[index][0]];
								break;
							}
							if (spriteImages[followerImages[0]] != null) {
								img = followerImages[0];
								frame = walkFrames[entityPhase[index][2]][entityPhase[index][0]];
								break;
							}
							set = 3;
							img = playerImages[0];
							frame = walkFrames[entityPhase[index][2]][entityPhase[index][0]];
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
				lb.id = (short) unitSlots[index];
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
					drawItemList.addElement(new Bounds(lb));
					drawCount = (short) (drawCount + (short) 1);
					// Only units whose stat [4] is at least 0 get the marker from set 14, which is
					// placed above the sprite.
					if (flag) {
						lb.kind = 32;
						lb.id = (short) shade;
						lb.image = 44;
						lb.width = (short) (spriteData[14][0][shade] & 255);
						lb.height = (short) (spriteData[14][1][shade] & 255);
						lb.srcX = (short) (spriteData[14][2][shade] & 255);
						lb.srcY = (short) (spriteData[14][3][shade] & 255);
						lb.x = (short) (anchorPoints[index][0] - (short) 1);
						lb.y -= lb.height + (short) 4;
						drawItemList.addElement(new Bounds(lb));
						drawCount = (short) (drawCount + (short) 1);
					}
				}
				return;
			}
			case 8:
				if (decorStates[0][index] == -1)
					break;
				int spriteIdx = decorStates[0][index] & 255;
				// Once [2] is set, the alternate sprite and the second position pair are used.
				if (decorStates[2][index] != -1) {
					spriteIdx = (short) decorStates[1][index];
					lb.x = decorPositions[2][index];
					lb.y = decorPositions[3][index];
				} else {
					lb.x = decorPositions[0][index];
					lb.y = decorPositions[1][index];
				}
				lb.srcX = (short) (spriteData[1][2][spriteIdx] & 255);
				lb.srcY = (short) (spriteData[1][3][spriteIdx] & 255);
				lb.width = (short) (spriteData[1][0][spriteIdx] & 255);
				lb.height = (short) (spriteData[1][1][spriteIdx] & 255);
				lb.image = spriteData[1][7][spriteIdx];
				lb.kind = 8;
				lb.id = (short) (index + 13 + objectCount);
				if (clipToScreen(lb)) {
					drawItemList.addElement(new Bounds(lb));
					drawCount = (short) (drawCount + (short) 1);
				}
				break;
			case 16:
				// Kind 16 turns its index into the owning object's index and its frame into the
				// base frame plus the direction bit, then continues as kind 2.
				code = cellKinds[dynamicObjects[index] & 4095] + (dynamicStates[index] & 1);
				if ((dynamicStates[index] & 1) != 0) {
					offX = (byte) spriteData[2][4][cellKinds[dynamicObjects[index] & 4095] + 1];
					offY = (byte) spriteData[2][5][cellKinds[dynamicObjects[index] & 4095] + 1];
				}
				index = dynamicObjects[index] & 4095;
			case 2:
				// cellActive starts at -1, set by clearFlags, so each object is drawn at most once
				// per rebuild even when several buckets list it.
				if (cellActive[index] == -1) {
					cellActive[index] = 0;
					if (kind == 2)
						code = (short) cellKinds[index];
					lb.kind = (byte) kind;
					lb.id = (short) index;
					lb.image = spriteData[2][6][code];
					lb.width = (short) (spriteData[2][0][code] & 255);
					lb.height = (short) (spriteData[2][1][code] & 255);
					lb.srcX = (short) (spriteData[2][2][code] & 255);
					lb.srcY = (short) (spriteData[2][3][code] & 255);
					lb.x = (short) (objectPositions[index][0] + offX);
					lb.y = (short) (objectPositions[index][1] + offY);
					if (clipToScreen(lb)) {
						drawItemList.addElement(new Bounds(lb));
						drawCount = (short) (drawCount + (short) 1);
						// Only codes 162, 163, or 214 and above with cellBounds[0] below 60, get
						// the extra mark. It is centred on the object and raised by nextRandom(2).
						if (code != 162 && code != 163 && (code < 214 || cellBounds[0][index] >= 60))
							return;
						lb.x = (short) (objectPositions[index][0]
								+ ((spriteData[2][0][code] & 255) >> 1));
						lb.y = (short) objectPositions[index][1];
						lb.kind = 32;
						lb.id = (short) 7;
						lb.image = 44;
						lb.width = (short) (spriteData[14][0][7] & 255);
						lb.height = (short) (spriteData[14][1][7] & 255);
						lb.srcX = (short) (spriteData[14][2][7] & 255);
						lb.srcY = (short) (spriteData[14][3][7] & 255);
						lb.y -= lb.height + nextRandom(2);
						lb.x -= lb.width >> 1;
						drawItemList.addElement(new Bounds(lb));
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
		length = decorStates[2].length;
		for (int i = 0; i < length; i++)
			decorStates[2][i] = -1;
	}


	private static short[] collectCells(short start, byte width, byte height, byte flag, boolean claim, int value, int step) {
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
					if (claim) {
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
			// When claiming, value is the owner written to tileIndex, so the row step uses
			// direction 2. Otherwise value is the row direction.
			start += (short) neighborOffsets[rowPar][claim ? 2 : value];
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

					loadSavedArea();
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

	private static final void restoreState() {
		ByteArrayInputStream bytes = null;
		DataInputStream in = null;

		if (saveBuffer == null) {
			return;
		}

		try {
			try {
				bytes = new ByteArrayInputStream(saveBuffer);
				in = new DataInputStream(bytes);
				readState(in);
			} finally {
				if (bytes != null) {
					bytes.close();
					in.close();
					saveBuffer = null;
					System.gc();
				}
			}
		} catch (Exception e) {
		}
	}

	private static final void loadSavedArea() {
		byte level = 0;
		if (saveBuffer != null) {
			// The first saved byte is currentArea, because writeState writes it first, so this reads the
			// level without parsing the rest.
			level = saveBuffer[0];
		}
		currentArea = level;
	}

	/**
	 * The entityPhase, unitStats, anchorPoints, entityMode, unitSlots, entityPosition and
	 * unitPaths arrays must already be allocated; only their contents are filled.
	 */
	private static final void readState(DataInputStream in) throws IOException {
		int x = 0;
		int size = 0;
		int i = 0;

		currentArea = (byte) in.readByte();
		// Saved as 1 for on and 0xFF (read back as -1) for off.
		musicOn = in.readByte() >= 0;
		energy = in.readInt();
		tutorialStep = in.readInt();
		messagePage = (byte) in.readByte();
		score = in.readInt();
		actionTimer = new int[3];
		actionTimer[0] = in.readInt();
		actionTimer[1] = in.readInt();
		actionTimer[2] = in.readInt();
		gameClock = new int[3];
		gameClock[0] = in.readInt();
		gameClock[1] = in.readInt();
		gameClock[2] = in.readInt();

		storageSlots = new short[6][3];
		for (x = 0; x < 6; x++) {
			for (i = 0; i < 3; i++) {
				storageSlots[x][i] = in.readShort();
			}
		}

		itemSlots = new short[9];
		for (x = 0; x < 9; x++) {
			itemSlots[x] = in.readShort();
		}

		size = in.readShort();
		// All five rows share the single length stored before them.
		actionState = new int[5][size];
		for (i = 0; i < 5; i++) {
			for (x = 0; x < size; x++) {
				actionState[i][x] = in.readShort();
			}
		}

		for (x = 0; x < 13; x++) {
			for (i = 0; i < entityPhase[x].length; i++) {
				entityPhase[x][i] = in.readByte();
			}
		}

		for (x = 0; x < 13; x++) {
			for (i = 0; i < unitStats[x].length; i++) {
				unitStats[x][i] = (short) in.readShort();
			}
		}

		for (x = 0; x < 13; x++) {
			anchorPoints[x][0] = (short) in.readShort();
			anchorPoints[x][1] = (short) in.readShort();
		}

		for (x = 0; x < 13; x++) {
			entityMode[x] = in.readByte();
		}
		for (x = 0; x < 13; x++) {
			unitSlots[x] = (short) in.readShort();
		}

		for (i = 0; i < 13; i++) {
			entityPosition[i][0] = (short) in.readShort();
			entityPosition[i][1] = in.readShort();
		}

		for (i = 0; i < unitPaths.length; i++) {
			// A 0xFF length marks an empty slot; readByte returns -1, which equals (byte) 0xFF,
			// and the slot is left unchanged.
			if ((size = in.readByte()) != (byte) 0xFF) {
				unitPaths[i] = new byte[size];
				for (x = 0; x < size; x++) {
					unitPaths[i][x] = (byte) in.readByte();
				}
			}
		}
	}

	/**
	 * The field order here is the save format read back by readState.
	 */
	private static final void writeState(DataOutputStream dos) throws IOException {
		int x = 0;
		int i = 0;

		dos.writeByte(currentArea);
		dos.writeByte((musicOn ? (byte) 1 : (byte) 0xFF));
		dos.writeInt(energy);
		dos.writeInt(tutorialStep);
		dos.writeByte(messagePage);
		dos.writeInt(score);
		dos.writeInt(actionTimer[0]);
		dos.writeInt(actionTimer[1]);
		dos.writeInt(actionTimer[2]);
		dos.writeInt(gameClock[0]);
		dos.writeInt(gameClock[1]);
		dos.writeInt(gameClock[2]);

		for (x = 0; x < 6; x++) {
			for (i = 0; i < 3; i++) {
				dos.writeShort(storageSlots[x][i]);
			}
		}
		
		for (x = 0; x < 9; x++) {
			dos.writeShort(itemSlots[x]);
		}

		// Every row is written with row 0's length, and values are written as shorts, so only
		// values from -32768 to 32767 survive a save.
		dos.writeShort((short) actionState[0].length);
		for (x = 0; x < 5; x++) {
			for (i = 0; i < actionState[0].length; i++) {
				dos.writeShort(actionState[x][i]);
			}
		}

		for (x = 0; x < entityPhase.length; x++) {
			for (i = 0; i < entityPhase[x].length; i++) {
				dos.writeByte(entityPhase[x][i]);
			}
		}

		for (x = 0; x < unitStats.length; x++) {
			for (i = 0; i < unitStats[x].length; i++) {
				dos.writeShort((short) unitStats[x][i]);
			}
		}

		for (x = 0; x < anchorPoints.length; x++) {
			dos.writeShort((short) anchorPoints[x][0]);
			dos.writeShort((short) anchorPoints[x][1]);
		}

		for (x = 0; x < entityMode.length; x++) {
			dos.writeByte((byte) entityMode[x]);
		}

		for (x = 0; x < unitSlots.length; x++) {
			dos.writeShort(unitSlots[x]);
		}

		for (i = 0; i < entityPosition.length; i++)
		{
			dos.writeShort(entityPosition[i][0]);
			dos.writeShort(entityPosition[i][1]);
		}
		
		for (i = 0; i < unitPaths.length; i++) {
			if (unitPaths[i] != null) {
				// The length is written as one byte.
				dos.writeByte((byte) unitPaths[i].length);
				for (x = 0; x < unitPaths[i].length; x++) {
					dos.writeByte(unitPaths[i][x]);
				}
			} else {
				dos.writeByte(0xFF);
			}
		}

		dos.writeShort(cameraPos[0][0]);
		
		dos.writeShort(cameraPos[1][0]);

	}

	private static void resetCheatCode() {
		// Restores the placeholders so a later entry starts clean.
		cheatCode[5] = (byte) 0xFF;
		cheatCode[6] = (byte) 0xFF;
		cheatPos = 0;
	}

	/**
	 * Returns whether the key was consumed. Positions 5 and 6 accept any digit key (48 to 57) and
	 * store its value; every other position needs an exact key match. Any other key restarts the
	 * sequence.
	 */
	private final boolean handleCheatKey(int key) {
		boolean consumed = false;
		if (cheatPos == 5 || cheatPos == 6) {
			if (key >= 48 && key <= 57) {
				cheatCode[cheatPos] = (byte) (key - 48);
				cheatPos++;
				consumed = true;
			}
		} else {
			if (key == cheatCode[cheatPos]) {
				consumed = true;
				cheatPos++;
				if (cheatPos == cheatCode.length) {
					// The two digits are joined as decimal text, e.g. 0 and 5 give "05", which
					// parses to 5.
					StringBuffer buffer = new StringBuffer();
					buffer.append(cheatCode[5]);
					buffer.append(cheatCode[6]);
					applyCheat(Integer.parseInt(buffer.toString()));
					resetCheatCode();
				}
			}
		}
		if (!consumed) {
			resetCheatCode();
		}
		return consumed;
	}

	private static void applyCheat(int cheat) {
		switch (cheat) {
			case 0:
			case 1:
			case 2:
			case 3: {
				if (cheat < 4) {
					currentArea = (byte) cheat;
					eventFlags = 0x40011;
					actionDelay = 15;
				}
			}
				break;
			case 22:
				actionTimer[1] += 5;
				break;
			case 81: // Debug On/off
				debugMode = !debugMode;
				break;
			case 99: // energia 100
				energy = 100;
				break;
		}
	}

	private static void initCheatCode() {
		cheatCode = new byte[] { 0x30, 0x35, 0x35, 0x35, 0x30, (byte) 0xFF, (byte) 0xFF, 0x23 };
	}

	private static final void loadSoundClips() {
		if (!audioSupported) {
			return;
		}
		closeResource();
		// The resource name is "/s." followed by resourceSet in decimal.
		final String filename = new StringBuffer().append("/s.").append(resourceSet).toString();
		if (!openResource(filename, 0)) {
			return;
		}
		try {

			byte nSounds = dataStream.readByte();
			int soundSize = 0;

			cachedStreams = new ByteArrayInputStream[nSounds];

			// Each clip is a 4-byte little-endian length and then its data. For example, bytes
			// 0x10 0x02 0x00 0x00 give 0x210 = 528. A failed clip leaves its slot null, and
			// loading goes on to the next one.
			for (int i = 0; i < nSounds; i++) {
				try {
					// tamanho em little-endian
					soundSize = 0;
					for (int k = 0; k < 4; k++) {
						soundSize |= (dataStream.read() << (k << 3));
					}
					byte[] byteArray = new byte[soundSize];
					dataStream.readFully(byteArray);
					cachedStreams[i] = new ByteArrayInputStream(byteArray);
				} catch (Exception es) {
				}
			}
		} catch (Exception e) {
		} finally {
			closeResource();
		}
	}

	private static final boolean detectAudioSupport() {
		// Stays false unless the MMAPI Player class can be loaded.
		audioSupported = false;
		try {
			Class p = Class.forName("javax.microedition.media.Player");
			if (p != null) {
				audioSupported = true;
			}
		} catch (Exception e) {
		}

		return audioSupported;
	}

	private static final void playSound(int index) {
		if (!audioSupported || !musicOn) {
			return;
		}
		try {
			// Only one clip plays at a time, and a failure to stop the previous one does not block
			// the new one.
			stopPlayer();
		} catch (Exception e1) {
		}
		try {
			startPlayer(index);
		} catch (Exception e) {
		}
	}

	private static final void stopPlayer() throws Exception {
		if (currentPlayer != null) {
			((Player) currentPlayer).stop();
			((Player) currentPlayer).deallocate();
			((Player) currentPlayer).close();
			// Cleared so a later call does not close the same player again.
			currentPlayer = null;
		}
	}

	private static final void startPlayer(int index) throws Exception {
		try {
			currentPlayer = Manager.createPlayer(cachedStreams[index], "audio/amr");
			((Player) currentPlayer).prefetch();
			((Player) currentPlayer).setLoopCount(1);
			((Player) currentPlayer).start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Rewinds the cached stream so the same clip can be played again from its start.
			cachedStreams[index].reset();
		}
	}
}
