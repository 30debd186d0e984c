import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static final byte mapLayers = 15;
    private static final byte menuBaseY = 120;
    private static final byte barItemCount = 5;
    private static final byte itemCount = 5;

    private static final byte[] layoutMasks       = new byte[] { (byte) 28, (byte) 29 };
    private static final byte[] keyCodes          = new byte[] { (byte) 31, (byte) 32 };
    private static final byte[] cheatKeyCodes     = new byte[] { (byte) 41, (byte) 42, (byte) 43 };

    private static final byte[] keyActionMap = new byte[] { (byte) 1, (byte) -1,
            (byte) 2, (byte) -1, (byte) 3, (byte) -1, (byte) -1, (byte) -1,
            (byte) -1, (byte) -1, (byte) -1, (byte) 3, (byte) -1, (byte) 2,
            (byte) 1, (byte) 5, (byte) -1 };

    /**
     * The second row repeats the first with every sign flipped.
     */
    private static final byte[][][] scrollSteps = new byte[][][] {
            { { 4, 2 }, { 2, 1 }, { 6, 3 }, { 8, 4 } },
            { { -4, -2 }, { -2, -1 }, { -6, -3 }, { -8, -4 } } };

    private static Image[] frameImages;
    private static byte[][] flagTable;
    private static byte[] excludedBytes;
    private static byte[][][] animTable2;

    public static boolean running;
    public static boolean active;
    
    private static Thread gameThread;
    private static Thread loaderThread;
    public static GameCanvas instance;
    public static DataInputStream dataStream;
    private static byte phase;

    public static short screenWidth;
    public static short screenHeight;

    public static int currentState;
    public static int eventFlags;
    public static byte cursorDx;
    public static byte audioMode;
    
    private static short barWidth;
    
    private static Stack frameStack   = new Stack();
    private static Stack deferredKeys = new Stack();

    private static int idleCount       = 0;

    public static Image[] levelImages;
    public static Image[] icons;
    public static Image[] spriteImages;
    public static int animFrame;

    private static byte selectedItem;
    private static byte scrollOffset;
    private static byte menuPage2;
    private static int actionDelay;
    private static int loadProgress;
    private static int fadeAmount;
    private static Image[] bufferImages;
    private static Graphics[] bufferGraphics;
    private static byte bufferIndex;

    private static short menuX;
    private static short menuY;
    private static boolean musicOn;
    private static boolean soundEnabled;
    private static boolean audioSupported;

    private static byte[] sizeTable = new byte[] { (byte) 14, (byte) 11,
            (byte) 11, (byte) 11, (byte) 0, (byte) 14, (byte) 25,
            (byte) 36 };

    private static byte[] stateBytes;
    private static byte[] flagBytes;
    private static byte[][] neighborOffsets;
    private static byte[][] dialogLines;
    private static short tileCount;
    private static byte[] tileTypes;
    private static short[] tileIndex;
    private static short[][] tileMap;
    private static byte mapType;
    private static byte mapVariant;
    private static short gridWidth;
    private static short gridHeight;
    private static short[] objectX;
    private static short[] objectY;
    private static short[] objectType;
    private static byte[][] objectFlags;
    private static short[][] spriteFrames;
    private static short[][] spriteOffsets;
    private static byte[][] animSequences;
    private static byte[] animState;
    private static byte[] animTimer;
    private static short[] effectX;
    private static short[] effectY;
    private static short[] effectFrame;
    private static short[][] effectData;
    private static byte effectCount;
    private static byte effectIndex;
    private static short itemTotal;
    private static short[] itemCells;
    private static int viewX;
    private static int viewY;
    private static short markerCell;
    private static short[] markerCells;

    private static short[][] cameraPos;
    private static short[] scrollX;
    private static short[] scrollY;
    private static short[] scrollTarget;
    private static short cursorCell;
    private static short targetCell;

    private static byte[][] dialogFrames;
    private static byte[] entityMode;
    private static short[] cellIndexRow;
    private static byte[][] entityPhase;
    private static short[][] unitStats;
    private static short[][] entityPosition;
    private static short[][] anchorPoints;

    private static short cellTotal;
    private static short selectedCell;
    private static int tickCount;

    private static byte[][][] spriteData;
    private static SoundPlayer musicPlayer;
    private static SoundPlayer effectPlayer;
    private static Object[] soundData;
    private static short messageId;
    
    private static byte activeAttackers;
    private static byte turn;
    private static int moveCount2;
    private static int[][] actionState;
    private static byte selectedUnit;
    
    private static int morale;
    private static int energy;
    private static int[] actionTimer;
    private static int[] gameClock;
    private static byte[][] levelScripts;
    private static short[][] routeCells;
    private static short[] routeCosts;

    private static short[][] attackTable;
    private static short[][] enemyTiles;
    private static short[][] keyCells;
    private static byte[] saveBuffer;
    private static RecordStore recordStore;
    
    private static String recordName;
    private static byte[] cheatCode;
    private static byte inputMode;

    private static int lastKeyCode;
    private static boolean debugMode;
    private static Object lock;

    private static final short[] frameOffsets = { (short) 2620, (short) 2578,
            (short) 2661, (short) 2703, (short) 2744, (short) 2786 };

    private static ByteArrayInputStream[] cachedStreams;

    private static short queueTail;
    private static short queueHead;
    private static byte[] distances;
    private static byte[] cellMask;
    private static short[] queue;
    private static short currentCell2;

    private static final short[][] columnOffsets;
    static
    {
         columnOffsets = new short[][] { { (short) 2953,
                 (short) 3162, (short) 3208, (short) 3249, (short) 3042,
                 (short) 3081 }, { (short) 2996, (short) 3205,
                 (short) 3250, (short) 3292, (short) 3083,
                 (short) 3124 } };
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
     * Takes the next cell in FIFO order into currentCell2. Returns false once the head has caught
     * up with the tail.
     */
    private static boolean dequeueCell()
    {
        if (queueHead == queueTail)
        {
            return false;
        }
        currentCell2 = queue[queueHead];
        queueHead++;
        return true;
    }

    // Searches the grid for the cheapest route over cells open on the given
    // layer bit and stores it as relative steps in the entity's script.
    private static void computePath(int start, int goal, int pathIndex, byte bitShift)
    {
        currentCell2 = 0;
        int node = goal;
        int bestCost = 0;
        int bestNode = 0;
        int spare = 0;
        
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
            if (currentCell2 == goal)
            {
                // The goal's distance sets the path length below. If the goal is never reached,
                // stepCount stays 0.
                stepCount = (distances[currentCell2] & 0xff);
                break;
            }
            // The step cost adds one only when the current cell is open on this layer. Every cell
            // after the start was queued only because it was open, so only the start can add zero.
            int stepCost = (distances[currentCell2] & 0xff)
                    + ((cellMask[currentCell2] >> bitShift) & 1);
            // Neighbour offsets differ between even and odd rows, so the row parity picks the
            // offset set.
            int parity = (currentCell2 / gridWidth) & 1;
            for (int dir = 0; dir < 4; dir++)
            {
                int next;
                if (((next = currentCell2 + neighborOffsets[parity][dir]) >= 0)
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
        levelScripts[pathIndex] = new byte[path.length];
        for (int idx = path.length - 1; idx > 0; idx--)
        {
            // Each entry is the cell offset of one step, and entry 0 stays 0. For example, cells
            // 100, 101 and 165 give 0, 1 and 64. Each offset must fit in a byte.
            levelScripts[pathIndex][idx] = (byte) (path[idx] - path[idx - 1]);
        }
        entityMode[pathIndex] = 2;
        unitStats[pathIndex][1] = 2;
        levelScripts[pathIndex][0] = 0;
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
        barWidth = (short) (screenWidth - (barItemCount << 2) - 22 + 1);

        barWidth = (short) (barWidth - 10);
        

        recordName = "DM_2";
        initCheatCode();
        if (detectAudioSupport())
        {
            loadSoundClips();
            musicOn = true;
        }
        // eventFlags & 0x38 is 32, so loadImages below reads "/l.15" while currentState is still
        // 0.
        eventFlags = 33;
        animFrame = 0;
        
        
        loadImages();
        resetGame();
        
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
        active = false;
        
    }

    public static void pauseGame()
    {
        active = true;
        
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
        Object placeholder = null;
        int placeholderCount = 0;
        try
        {
            int imageLength = 0;
            for (int shift = 0; shift < 4; shift++)
            {
                imageLength |= dataStream.read() << (shift << 3);
            }
            byte[] imageBytes = new byte[imageLength];
            dataStream.read(imageBytes, 0, imageLength);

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
                phase = 0;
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
                        // phase counts nesting depth so only the outermost call closes the stream
                        // in its finally block. An inner call that fails still returns to its
                        // caller, which then decrements phase.
                        phase++;

                        readArray(null, (byte) (type - 1), size,
                                ((Object[]) target)[index], (short) length);
                        phase--;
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
            if (phase == 0)
            {
                closeResource();
            }
        }
    }

    private static void loadAssets()
    {
        int spare = 0;
        if (openResource("/f", 0))
        {
            frameImages = new Image[1];
            frameImages[0] = readImage();

            // After the image, "/f" holds five rows, each a big-endian short length and that many
            // bytes, then a count byte and that many excluded values.
            flagTable = new byte[5][];
            int row = 0;
            try
            {
                for (; row < 5; row++)
                {
                    short rowLength = dataStream.readShort();
                    flagTable[row] = new byte[rowLength];
                    for (int col = 0; col < rowLength; col++)
                    {
                        flagTable[row][col] = dataStream.readByte();
                    }
                }
                byte excludedCount;
                excludedBytes = new byte[excludedCount = dataStream.readByte()];
                for (int col = 0; col < excludedCount; col++)
                {
                    excludedBytes[col] = dataStream.readByte();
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
            animTable2 = new byte[58][][];
            readArray("/w", (byte) 0, (byte) 0, animTable2, (short) 0);
            // This must run after the "/f" file is read, because decoding needs flagTable and
            // excludedBytes. If they are missing, the exception is swallowed and the arrays stay
            // undecoded.
            decodeArray(animTable2, 3, 0);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    // Stores in the first byte of each innermost array the summed table widths
    // of its other entries, skipping the excluded values.
    private static final void decodeArray(Object data, int dim, int param)
    {
        try
        {
            int sum = 0;
            int spare = 0;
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
                        if (j < excludedBytes.length)
                        {
                            if (value != (excludedBytes[j] & 0xff))
                            {
                                j++;
                                continue;
                            }
                        }
                        else
                        {
                            // A value past the end of flagTable[0] throws here. The exception is
                            // swallowed below and bytes[0] keeps its old value.
                            sum += flagTable[0][value] + flagTable[2][0];
                        }
                        pos--;
                        break;
                    }
                }
                // flagTable[2][0] is added after every counted entry and taken off once here, so
                // it only falls between entries. With widths 5 and 6, spacing 1 and param 0, the
                // sum is 13 and bytes[0] becomes 12. The result is cast to a byte, so totals above
                // 127 wrap. If every entry is excluded, bytes[0] becomes minus the spacing minus
                // param.
                bytes[0] = (byte) (sum - (flagTable[2][0] + param));
            }
            else if (dim == 2)
            {
                dim--;
                byte[][] arrays = (byte[][]) data;
                for (int k = 0; k < arrays.length; k++)
                {
                    decodeArray(arrays[k], dim, param);
                }
            }
            else if (dim == 3)
            {
                dim--;
                byte[][][] arrays = (byte[][][]) data;
                for (int k = 0; k < arrays.length; k++)
                {
                    decodeArray(arrays[k], dim, param);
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
                    fillBackground(bufferGraphics[0]);
                    // loadProgress is forced to 10 only for this one drawing and then restored.
                    int savedProgress = loadProgress;
                    loadProgress = 10;
                    drawProgress(bufferGraphics[0]);
                    loadProgress = savedProgress;
                }
                levelImages = null;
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
        cellIndexRow = new short[13];
        entityPhase = new byte[13][11];
        unitStats = new short[13][10];

        entityPosition = new short[13][2];
        levelScripts = new byte[13][];
        anchorPoints = new short[13][2];
        morale = 0;
        moveCount2 = -1;
        energy = 50;
        actionTimer = new int[] { -1, -1, -1 };

        gameClock = new int[3];
        gameClock[2] = 7;

        actionState = new int[5][];
        for (int k = 0; k < actionState.length; k++)
        {
            actionState[k] = new int[] { -1, -1, -1, -1 };
        }
        int attackCount = 0;
        int enemyCount = 0;
        attackTable = new short[4][];

        enemyTiles = new short[4][];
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
                                    && (enemyCount < collected[0].length))
                            {
                                collected[0][enemyCount++] = cell;
                            }
                            else if ((kind == 12)
                                    && (attackCount < collected[1].length))
                            {
                                collected[1][attackCount++] = cell;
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
                attackTable[layer] = new short[attackCount];
                enemyTiles[layer] = new short[enemyCount];
                for (int k = 0; k < attackCount; k++)
                {
                    attackTable[layer][k] = collected[1][k];
                }
                for (int k = 0; k < enemyCount; k++)
                {
                    enemyTiles[layer][k] = collected[0][k];
                }
                attackCount = 0;
                enemyCount = 0;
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
        }
        initSlotTable();
    }

    private void loadImages()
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
                    loadLevel(turn);
                    advanceLoadFrame();

                    loadTileImages();
                    clearFlags();
                    rebuildSprites();
                    rebuildPlayfield();

                    sortObjects();
                    // The buffers must exist before drawSprites draws into
                    // bufferGraphics[bufferIndex].
                    createBuffers();
                    bufferIndex = 0;

                    drawSprites(bufferGraphics[bufferIndex]);
                    return;
                case 32:
                    if (currentState == 0)
                    {
                        if (openResource(
                                new StringBuffer().append("/l.")
                                        .append(mapLayers).toString(),
                                0))
                        {
                            int count;
                            // The first byte is the image count. Slot 0 stays null and images fill
                            // slots 1 upward. A failed read gives -1, so the array is empty and
                            // the loop does nothing.
                            levelImages = new Image[count = readStreamByte() + 1];
                            for (int i = 1; i < count; i++)
                            {
                                levelImages[i] = readImage();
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
                                    .append(mapLayers).toString(),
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

                audioMode = -1;
                cursorDx = 0;
                menuPage2 = 0;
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
        if (openResource(new StringBuffer().append("/t.").append(mapLayers)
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

        if (openResource(new StringBuffer().append("/tp.").append(mapLayers)
                .toString(), 0))
        {
            byte count = readStreamByte();

            for (int i = 0; i < count; i++)
            {
                spriteImages[readStreamByte()] = readImage();
            }
            closeResource();
        }
        if (openResource(new StringBuffer().append("/t").append(turn).append(".")
                .append(mapLayers).toString(), 0))
        {
            byte count = readStreamByte();
            for (int i = 0; i < count; i++)
            {
                spriteImages[readStreamByte()] = readImage();
            }
            closeResource();
        }
        advanceLoadFrame();

        // Turns 0 and 1 share one file and later turns share another.
        if (turn < 2)
        {
            if (openResource(new StringBuffer().append("/t01.").append(mapLayers)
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
            if (openResource(new StringBuffer().append("/t23.").append(mapLayers)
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
}
