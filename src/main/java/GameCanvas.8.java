import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static final byte LEVEL_COUNT;
    private static final byte DIR_NORTH;
    private static final byte DIR_EAST;
    private static final byte DIR_SOUTH;
    private static short barWidth;
    private static final byte[] layoutMasks;
    private static final byte[] keyCodes;
    private static byte[][][] animTable2;
    public static boolean running;
    private static Thread gameThread;
    public static GameCanvas instance;
    private static byte phase;
    public static short screenWidth;
    public static short screenHeight;
    public static int currentState;
    public static int eventFlags;
    public static Image[] icons;
    public static Image[] spriteImages;
    private static byte effectId;
    private static byte menuPage;
    private static int actionDelay;
    private static int ticks;
    private static int fadeVal;
    private static Image[] bufferImages;
    private static Graphics[] bufferGraphics;
    private static byte bufferIndex;
    private static byte[] cellFlags;
    private static byte[] directions;
    private static short cellCount;
    private static byte[] cellData;
    private static short[][] buckets;
    private static byte gridCols;
    private static byte gridRows;
    private static short gridWidth;
    private static short gridHeight;
    private static short[] cellKinds;
    private static byte[][] cellBounds;
    private static short[] cellHeights;
    private static short[][] cellPositions;
    private static short moveCount;
    private static short[] activeIds;
    private static int cellRemainder;
    private static int cellQuotient;
    private static short bonusValue;
    private static short[] clampBounds;
    private static short[][] cameraPos;
    private static short[] viewRect;
    private static short[] cellIndexRow;
    private static byte[][][] spriteData;
    private static Object[] drawItems;
    private static short drawCount;
    private static byte turn;
    private static byte eventId;
    private static byte subState;

    // ==================================================================
    // Rendering
    // ==================================================================

    private static final void drawMessageBox(Graphics s) {
        s.setColor(0x000000);
        s.setClip(0, 0, screenWidth, screenHeight);
        s.fillRect(0, (screenHeight * 3) / 4 - 6, screenWidth, screenHeight / 4 + 12);

        int y = (screenHeight * 3) / 4 + 10;
        int pages = 4;
        // Lines are 15 px apart, so four take 60 px. For example, height 208 puts y at 166, which
        // leaves room for three lines.
        if (y + 60 >= screenHeight) pages--;
        menuPage = (byte) Math.min(pages, animTable2[eventId].length);
        drawTextLines(s, animTable2[eventId], screenWidth >> 1, y, 15, (byte) 0x2, true, 0, effectId, menuPage);

        // Arrow up
        s.setClip(0, 0, screenWidth, screenHeight);
        if (effectId != 0) {
            int ay = y - 10;
            s.setColor(0xFFFFFF);
            s.drawLine((screenWidth >> 1) - 2, ay - 3, (screenWidth >> 1) + 2, ay - 3);
            s.drawLine((screenWidth >> 1) - 1, ay - 4, (screenWidth >> 1) + 1, ay - 4);
            s.drawLine((screenWidth >> 1) - 0, ay - 5, (screenWidth >> 1) + 0, ay - 5);
        }
        // Arrow down
        if (effectId + menuPage != animTable2[eventId].length) {
            short ary = screenHeight;
            s.setColor(0xFFFFFF);
            s.drawLine((screenWidth >> 1) - 0, ary - 3, (screenWidth >> 1) + 0, ary - 3);
            s.drawLine((screenWidth >> 1) - 1, ary - 4, (screenWidth >> 1) + 1, ary - 4);
            s.drawLine((screenWidth >> 1) - 2, ary - 5, (screenWidth >> 1) + 2, ary - 5);
        }

        if (eventId == 32 || eventId == 53) {
            drawMessageOverlay(s);
        }

        if (eventId == 54 || eventId == 52) {
            int dy = (screenHeight * 3) / 4 + 5;
            s.setClip(screenWidth - 5 - spriteData[14][0][17], dy,
                    spriteData[14][0][17], spriteData[14][1][17]);
            s.drawImage(spriteImages[44], screenWidth - 5 - spriteData[14][0][17] - spriteData[14][2][17], dy - spriteData[14][3][17], 20);
        }
    }

    private static final void drawCellOverlay(Graphics s) {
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
        if (moveCount > 0) {
            s.translate(-cameraPos[0][0], -cameraPos[1][0]);
            for (int i = 0; i < moveCount; i++) {
                try {
                    frame = cellData[cellHeights[i]] & 0xFF;
                    s.setClip(cellPositions[0][i], cellPositions[1][i], 26, 14);
                    // Sprite table rows 0 and 1 size the clip window. Rows 2 and 3 shift the sheet
                    // so the frame lands in it. A failing cell is skipped without stopping the
                    // rest.
                    s.drawImage(spriteImages[0], cellPositions[0][i] - (spriteData[0][2][frame] & 0xFF), cellPositions[1][i] - (spriteData[0][3][frame] & 0xFF), 20);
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
            paintWorld(s, false, true);
        } else if ((eventFlags >> 6 & 0xFF) == 2) {
            bufferGraphics[1].setColor(0x000000);
            bufferGraphics[1].fillRect(0, 0, bufferImages[1].getWidth(), bufferImages[1].getHeight());
            bufferGraphics[1].setColor(0xFFFFFF);
            int iX = (actionDelay - 5) * (screenWidth >> 4);
            bufferGraphics[1].fillRoundRect(iX, 0, iHeight, iHeight, iHeight, iHeight);
            paintWorld(s, false, true);
        } else if ((eventFlags >> 6 & 0xFF) == 3) {
            bufferGraphics[1].setColor(0xFFFFFF);
            int iX = (8 - actionDelay) * (screenWidth >> 4);
            bufferGraphics[1].fillRoundRect(iX, 0, iHeight, iHeight, iHeight, iHeight);
            paintWorld(s, false, true);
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
                paintScene(s);
            } else {
                paintWorld(s, true, false);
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
        if (fadeVal < 0) {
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
            // This sets the low 9-|fadeVal| bits. fadeVal 5 gives 0x0F, fadeVal 1 gives 0xFF, and
            // fadeVal 0 gives 0x1FF, whose top bit is lost in the shift below, so it is also 0xFF.
            // At |fadeVal| of 9 or more the alpha is 0.
            for (iI = 0; iI < 9 - Math.abs(fadeVal); iI++) {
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
        int iK = ticks;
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
                    paintWorld(s, true, false);
                } else if ((currentState & 0x38) == 16) {
                    paintScene(s);
                } else if ((currentState & 0x38) == 32) {
                    paintPanel(s);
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

    private static final short clampPosition(short sScreenX, short sScreenY, int iDirection) {
        short[] sCellPos = {sScreenX, sScreenY};

        if (iDirection != -1) {
            int iClampX = 4;
            int iClampY = 4;
            if ((iDirection & 1) == 0) {
                iClampX += 10;
                iClampY += 5;
            }
            shiftPoint(sCellPos, iClampX, iClampY, iDirection);

            // X is held within clampBounds[0]..[2] and Y within [1]..[3]. A direction of -1 skips
            // both the shift and the clamp.
            if (sCellPos[0] < clampBounds[0]) {
                sCellPos[0] = clampBounds[0];
            } else if (sCellPos[0] > clampBounds[2]) {
                sCellPos[0] = clampBounds[2];
            }
            if (sCellPos[1] > clampBounds[3]) {
                sCellPos[1] = clampBounds[3];
            } else if (sCellPos[1] < clampBounds[1]) {
                sCellPos[1] = clampBounds[1];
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

    private static final boolean rectInside(short[] sRect, int iX1, int iY1, int iX2, int iY2) {
        short sTargetX = sRect[0];
        short sTargetY = sRect[1];
        short sTargetW = sRect[2];
        short sTargetH = sRect[3];
        // iX2 and iY2 are a width and a height. Containment is inclusive, so equal edges pass.
        if (iX1 < sTargetX || iY1 < sTargetY) {
            return false;
        }
        if ((iX1 + iX2) > (sTargetX + sTargetW)) {
            return false;
        }
        if ((iY1 + iY2) > (sTargetY + sTargetH)) {
            return false;
        }
        return true;
    }

    private static final void updatePlayerCell() {
        bonusValue = toTileIndex(cameraPos[0][0], cameraPos[1][0]);
        cellQuotient = bonusValue / gridWidth;
        cellRemainder = bonusValue - gridWidth * cellQuotient;
    }

    private static final void buildPath() {
        activeIds[0] = bonusValue;

        // The start is moved two grid rows up, or one tile-row pair, and one column left when
        // those steps stay on the grid.
        int iNeigh1 = activeIds[0] - (gridWidth * 2);
        if (iNeigh1 >= 0) {
            activeIds[0] = (short) iNeigh1;
        }

        if (activeIds[0] % gridWidth > 0) {
            activeIds[0] = (short) (activeIds[0] - 1);
        }

        activeIds[0] = (short) cellGroup(activeIds[0]);

        for (int iI = 1, iJ = 0; iI < activeIds.length; iI++, iJ++) {
            int iCoeff = 0;
            if ((iJ & 1) == 0) {
                iCoeff = 1;
            } else {
                iCoeff = gridCols;
            }
            // Even entries take the next group to the right of the row start, and odd ones the
            // group one row below. With four entries the result is g, g+1, g+cols, g+cols+1.
            // Groups past the last bucket become -1.
            activeIds[iI] = (short) (activeIds[iJ - (iJ & 1)] + iCoeff);
            if (activeIds[iI] >= buckets.length) {
                activeIds[iI] = -1;
            }
        }
    }

    // ==================================================================
    // Grid / cell helpers
    // ==================================================================

    private static final void initGrid() {
        // Ceiling division gives groups of 11 columns by 24 rows. For example, gridWidth 30 gives
        // 3 group columns. Every bucket starts empty.
        gridCols = (byte) ((gridWidth + 11 - 1) / 11);
        gridRows = (byte) ((gridHeight + 24 - 1) / 24);
        buckets = new short[gridCols * gridRows][0];
    }

    private static final byte cellGroup(short sTileIndex) {
        int iTileY = sTileIndex / (int) gridWidth;
        int iTileX = sTileIndex - iTileY * gridWidth;
        iTileY /= 24;
        iTileX /= 11;
        // The result is cast to byte, so gridCols*gridRows must stay below 128.
        return (byte) (iTileY * gridCols + iTileX);
    }

    private static final int[] cellToOffsets(int iLocalIndex) {
        int[] iOut = new int[2];
        int iA = iLocalIndex / (int) gridWidth;
        int iB = iLocalIndex - iA * gridWidth;
        // Worked example with gridWidth 10 and index 23 (row 2, col 3): this gives (7, 4).
        iOut[0] = (iA >> 1) - iB + gridWidth - 1;
        iOut[1] = (iA + 1 >> 1) + iB;
        return iOut;
    }

    private static final void indexToCell(int iIndex, short[] sLocalPos) {
        int iY = iIndex / gridWidth;
        int iX = iIndex - iY * gridWidth;
        cellToPixel(iX, iY, sLocalPos);
    }

    private static final void cellToPixel(int i1, int i2, short[] sOut) {
        // x is 28*col and y is 7*row, and odd rows shift half a tile right. For example, col 2,
        // row 3 gives (70, 21).
        sOut[0] = (short) ((i1 << 5) - (i1 << 2));
        sOut[1] = (short) ((i2 << 2) + (i2 << 1) + i2);
        if ((i2 & 1) != 0) {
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
                b.remainingWidth -= iX1;
            } else {
                b.width -= iX2;
            }
        } else if (iX1 < 0 && iX2 > 0) {
            b.x = sOffsetX;
            b.remainingWidth -= iX1;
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
                b.remainingHeight -= iY1;
            } else {
                b.height -= iY2;
            }
        } else if (iY1 < 0 && iY2 > 0) {
            b.y = sOffsetY;
            b.remainingHeight -= iY1;
            b.height = screenHeight;
        }

        // Width or height can end up zero or negative when the box lies wholly off screen. That
        // case returns false.
        if (b.width > 0 && b.height > 0) {
            return true;
        }
        return false;
    }

    private static final byte registerCell(short sX, short sY) {
        // sY is added to the group of tile sX only if not already present, so duplicates are
        // ignored. The length is read as a byte, so a bucket holds at most 127 ids.
        byte iBox = cellGroup(sX);
        boolean boFind = true;
        for (int iI = 0; iI < buckets[iBox].length; iI++) {
            if (buckets[iBox][iI] == sY) {
                boFind = false;
                break;
            }
        }
        if (boFind) {
            byte len = (byte) buckets[iBox].length;
            short[] sGrown = new short[len + 1];
            if (len > 0) {
                System.arraycopy(buckets[iBox], 0, sGrown, 0, len);
            }
            sGrown[len] = sY;
            buckets[iBox] = sGrown;
        }

        return iBox;
    }

    private static final boolean removeFromCell(short sRow, int iEntryId) {
        int iIndex = -1;
        for (int iI = 0; iI < buckets[sRow].length; iI++) {
            if (buckets[sRow][iI] == iEntryId) {
                iIndex = iI;
                break;
            }
        }
        // Only the first match is removed. When the id is absent the bucket is left untouched and
        // false is returned.
        if (iIndex != -1) {
            short[] sShrunk = new short[buckets[sRow].length - 1];
            System.arraycopy(buckets[sRow], 0, sShrunk, 0, iIndex);
            if (iIndex < sShrunk.length) {
                System.arraycopy(buckets[sRow], iIndex + 1, sShrunk, iIndex, sShrunk.length - iIndex);
            }
            buckets[sRow] = sShrunk;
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

                    // Only cells fully inside viewRect with flag bit 0 set are appended. moveCount
                    // is not reset here, and the arrays must have room.
                    if (rectInside(viewRect, sLocalPos[0], sLocalPos[1], 28, 14) && (cellFlags[sRun] & 1) == 1) {
                        cellHeights[moveCount] = sRun;
                        cellPositions[0][moveCount] = sLocalPos[0];
                        cellPositions[1][moveCount] = sLocalPos[1];
                        moveCount++;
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

        // A kind-32 item is neither moved nor compared. When canReach holds for a later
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

                boBounds = canReach(bObj1.index, b.index, bObj1.kind,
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

    private static final boolean canReach(int iParentIdx, int iChildIdx, int iParentKind, int iChildKind, boolean b) {
        short sDiff1 = 0;
        short sDiff2 = 0;
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;

        // With turn 1, kind-2 cells whose cellKinds value is 130-132 are decided here before any
        // bounds test.
        if (turn == 0x1) {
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
                        return true;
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
                if (iChildKind == 0x4 && iChildIdx == cellIndexRow[1]) {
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

}
