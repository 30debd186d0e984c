import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing helpers here are static and share state through static fields. drawSymbols leaves
 * the clip narrowed to the last glyph, so callers reset it to the full screen before drawing
 * anything else.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  public static final byte LEVEL_COUNT;
  private static final byte MODE_D;
  private static final byte LEVEL_COUNT2;
  private static final byte MODE_F;

  private static short barWidth;

  private static final byte[] keyCodes;

  private static Image[] frameImages;
  private static byte[][] flagTable;
  private static byte[] excludedBytes;
  private static byte[][][] animTable2;
  public static short screenWidth;
  public static short screenHeight;

  /**
   * Draws one line of glyphs from the sheet frameImages[0]. Element 0 is never drawn: drawRows
   * reads it as the row width. Code 0 draws nothing and only advances x, so it works as a space.
   * flagTable rows are width, height, sheet x, sheet y and a baseline shift, so a glyph's top sits
   * at y - height + shift.
   */
  private static void drawSymbols(Graphics g, byte[] symbols, int x, int y, int spareParam) {
    for (int index = 1; index < symbols.length; index++) {
      int symbol;
      if ((symbol = symbols[index] & 0xff) < 0) {
        return;
      }
      if (symbol > 0) {
        int j = 0;
        // An accent code is drawn centred above the symbol that follows it
        while (j < excludedBytes.length) {
          if ((excludedBytes[j] & 0xff) != symbol) {
            j++;
            continue;
          }
          int accent = symbol;
          symbol = symbols[++index] & 0xff;
          // Centres the accent over the next symbol. With a symbol width of 7 and an accent width
          // of 3 this gives x + (7 - 3 + 1 >> 1) = x + 2. An accent code must be followed by
          // another symbol, because that symbol is consumed here.
          int accentX = x + (flagTable[0][symbol] - flagTable[0][accent] + 1 >> 1);
          int accentY = y - flagTable[1][accent] + flagTable[4][accent] - flagTable[1][symbol] + flagTable[4][symbol];
          g.setClip(accentX, accentY, flagTable[0][accent], flagTable[1][accent]);
          g.drawImage(frameImages[0], accentX - (flagTable[2][accent] & 0xff), accentY - (flagTable[3][accent] & 0xff), 20);
          break;
        }
        g.setClip(x, y - flagTable[1][symbol] + flagTable[4][symbol], flagTable[0][symbol], flagTable[1][symbol]);
        g.drawImage(frameImages[0], x - (flagTable[2][symbol] & 0xff), (y - (flagTable[3][symbol] & 0xff)) - flagTable[1][symbol] + flagTable[4][symbol],
                20);
      }
      // The advance is the glyph width plus flagTable[2][0] plus the caller's extra gap, and
      // applies to drawn and blank codes alike.
      x += flagTable[0][symbol] + flagTable[2][0] + spareParam;
    }
  }

  /**
   * Draws at most j rows starting at row i, spacing pixels apart. align 1 is left, 2 is centred
   * and 4 is right-aligned on x, using the width stored in element 0. Any other value keeps the
   * previous rowX, which starts at 0.
   */
  private static void drawRows(Graphics g, byte[][] symbols, int x, int y, int spacing, byte align, boolean visible, int mask, int i, int j) {
    int rowX = 0;
    int row = i;
    for (int drawn = 0; drawn < j && row < symbols.length; drawn++, row++) {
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

  private static int[] gameClock;

  public static Image[] levelImages;
  public static int currentState;

  private static void drawLevelBackground(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Bits 6 to 9 of currentState hold the level number, and the image index is that number minus
    // 1, clamped to the array. For example 0x0C0 gives level 3 and image 2. Only image index 1
    // gets a white backdrop.
    if (Math.max((currentState >> 6 & 0xf) - 1, 0) == 1) {
      graphics.setColor(0xffffff);
    } else {
      graphics.setColor(0);
    }
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(levelImages[Math.max(
            Math.min(levelImages.length - 1, (currentState >> 6 & 0xf) - 1), 0)], screenWidth >> 1, screenHeight >> 1, 3);
  }

  public static Image[] icons;
  public static byte cursorDx;
  private static byte[] sizeTable;
  public static byte audioMode;

  private static void drawSideBars(Graphics graphics) {
    int k = 0 + LEVEL_COUNT2;
    int l = (0 + screenHeight) - 2;
    // -1 hides an icon. sizeTable[i] is the visible height and sizeTable[i + 4] the offset into
    // icons[2], so the table needs entries up to index + 4.
    if (cursorDx != -1) {
      graphics.setClip(k, l - sizeTable[cursorDx], 11, sizeTable[cursorDx]);
      graphics.drawImage(icons[2], k, (l - sizeTable[cursorDx]) - sizeTable[cursorDx + 4], 20);
    }
    k = 0 + (screenWidth - LEVEL_COUNT2) - 11;
    l = (0 + screenHeight) - 2;
    if (audioMode != -1) {
      graphics.setClip(k, l - sizeTable[audioMode], 11, sizeTable[audioMode]);
      graphics.drawImage(icons[2], k, (l - sizeTable[audioMode]) - sizeTable[audioMode + 4], 20);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private static byte effectId;
  private static byte menuPage;
  private static byte menuPage2;

  private static void drawPanel(Graphics graphics, boolean drawList, boolean drawSideText) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    int colors[] = { -12975358, -11579569, -9079435, -12900569 };
    int barX = screenWidth - barWidth >> 1;
    int topX = screenWidth - MODE_D >> 1;
    graphics.setColor(colors[1]);
    graphics.fillRect(topX, 0, MODE_D, MODE_D);
    graphics.fillRect(barX, MODE_D + 20, barWidth, screenHeight - MODE_D - 20);
    graphics.setColor(colors[0]);
    graphics.drawLine(barX, MODE_D + 20, barX, screenHeight);
    graphics.drawLine(screenWidth - barX - 1, MODE_D + 20, screenWidth - barX - 1,
            screenHeight);
    graphics.drawLine(topX, 0, topX, MODE_D);
    graphics.drawLine(screenWidth - topX - 1, 0, screenWidth - topX - 1, MODE_D);
    // The shift binds looser than +, so this removes (1 + MODE_F) * 2 pixels. MODE_F = 2 narrows
    // the inner fill by 6, leaving a 3-pixel border on each side.
    graphics.fillRect(topX + (1 + MODE_F), 0, MODE_D - (1 + MODE_F << 1),
            MODE_D);
    graphics.fillRect(barX + (1 + MODE_F), MODE_D + 20, barWidth - (1 + MODE_F << 1),
            screenHeight - MODE_D - 20);
    graphics.setColor(colors[2]);
    graphics.fillRect(topX, MODE_D, MODE_D, 20);
    graphics.fillTriangle(topX, MODE_D, topX, (MODE_D + 20) - 1, barX,
            (MODE_D + 20) - 1);
    graphics.fillTriangle(screenWidth - topX - 1, MODE_D, (screenWidth - topX) - 2,
            (MODE_D + 20) - 1, (screenWidth - barX) - 2, (MODE_D + 20) - 1);
    graphics.setColor(colors[3]);
    graphics.drawLine(topX, MODE_D, barX, (MODE_D + 20) - 1);
    graphics.drawLine(screenWidth - topX - 1, MODE_D, screenWidth - barX - 1,
            (MODE_D + 20) - 1);
    topX += (1 + MODE_F);
    barX += (1 + MODE_F);
    graphics.fillRect(topX, MODE_D, MODE_D - (1 + MODE_F << 1), 20);
    graphics.fillTriangle(topX, MODE_D, topX, MODE_D + 20 - 1, barX + 1, MODE_D + 20 - 1);
    graphics.fillTriangle(screenWidth - topX - 1, MODE_D, screenWidth - topX - 2, MODE_D + 20 - 1, screenWidth - barX - 2, MODE_D + 20 - 1);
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
      int rows = animTable2[menuPage2].length;
      int spacing = (screenHeight >> 1) + (screenHeight >> 5);
      int minSpacing = flagTable[1][0] << 2;
      // Spreads the rows over the lower half of the screen. The divisor is rows - 1, so a list
      // needs at least two rows. With a height of 208, a glyph height of 8 and 3 rows: (104 - 24 -
      // 6) / 2 = 37, which lies between 32 and 64 and is kept.
      int rowSpacing = ((screenHeight >> 1) - (flagTable[1][0] * rows) - (screenHeight >> 5)) / (rows - 1);
      int centerX = screenWidth >> 1;
      // When the rows are too tight or too loose, the gap becomes four glyph heights and only the
      // rows that fit are shown. With 5 rows and a height of 208 this gives (104 - 5) / 32 = 3
      // rows.
      if (rowSpacing < minSpacing) {
        rowSpacing = minSpacing;
        rows = ((screenHeight >> 1) - 5) / rowSpacing;
      } else {
        // Everything fits, so the list always starts at its first row.
        effectId = 0;
        if (rowSpacing > minSpacing << 1) {
          rowSpacing = minSpacing;
          rows = ((screenHeight >> 1) - 5) / rowSpacing;
        }
      }
      // menuPage is the number of rows actually shown.
      menuPage = (byte) Math.min(rows, animTable2[menuPage2].length);
      drawRows(graphics, animTable2[menuPage2], centerX, spacing, rowSpacing, (byte) 2, true, 0, effectId, menuPage);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (animTable2[24][0][menuPage2] != 0) {
        graphics.setColor(0xccff99);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The highlight box follows animFrame & 7, so it only ever reaches the first eight rows.
        // Its width comes from the row's stored width plus 6.
        graphics.drawRect((screenWidth - (animTable2[menuPage2][animFrame & 7][0] & 0xff) >> 1) - 3,
                (spacing + ((animFrame & 7) * rowSpacing - 3)) - 7, (animTable2[menuPage2][animFrame & 7][0] & 0xff) + 6,
                15);
      }
      drawSideBars(graphics);
    }
  }

  public static int animFrame;
  public static Image[] spriteImages;
  private static Image bufferImages[];
  private static byte bufferIndex;
  private static short menuX;
  private static short menuY;
  private static short gridWidth;
  private static short cameraPos[][];
  private static short targetPos[];
  private static short currentCell;
  private static byte entityPhase[][];
  private static short unitStats[][];
  private static short entityPosition[][];
  private static byte spriteData[][][];
  private static Object drawItems[];

  private static short drawCount;
  private static byte activeAttackers;
  private static int actionState[][];
  private static byte turn;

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
      if (bounds.imageIndex < spriteImages.length && spriteImages[bounds.imageIndex] != null) {
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        g.drawImage(spriteImages[bounds.imageIndex], bounds.x - bounds.srcX, bounds.y - bounds.srcY, 20);
      }
    }
    g.translate(cameraPos[0][0], cameraPos[1][0]);
    //Draw in-game menu and info
    drawHud(g);
    // Bit 8 of currentState turns on the in-game menu overlay.
    if ((currentState & 0x100) == 256) {
      drawMenu(g);
    }
  }

  private static int pointerState;
  private static int moveCount2;
  private static int energy;
  private static int[] actionTimer;
  private static short[][] attackTable;
  private static short[][] enemyTiles;
  private static short[][] keyCells;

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
      moveCount2++;
      actionTimer[2]--;
    }
    int value = moveCount2;
    int digits = 0;
    // Counts the decimal digits: 305 gives 3 digits and the codes {0, 4, 1, 6}. A value of 0 gives
    // no digits and draws nothing.
    for (int i1 = 1; i1 <= value; i1 *= 10) {
      digits++;
    }
    byte[] altSymbols = new byte[digits + 1];
    for (int j1 = 1; j1 <= value; j1 *= 10) {
      altSymbols[digits] = (byte) ((value / j1) % 10 + 1);
      digits--;
    }
    drawSymbols(g, altSymbols, screenWidth - icons[3].getWidth() + 3, 31, 0);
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
    if (activeAttackers > 1 || actionState[0][0] != -1) {
      int rowY = 5;
      // 14 pixels per row plus 4 for the frame. Row 0 only takes space when actionState[0][0] is
      // not -1.
      int boxHeight = 14 * (activeAttackers - 1) + 4;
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
      byte[] symbols2 = null;
      for (int i3 = 0; i3 < activeAttackers; i3++) {
        int frame = -1;
        if (i3 == 0) {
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
              symbols2 = new byte[]{
                0, (byte) ((((unitStats[actionState[0][2]][7] >> 4) & 0xF) + 3)),
                1, (byte) (((unitStats[actionState[0][2]][7] >> 0) & 0xF) + 2)
              };
              break;

            case 3:
              frame = 5;
              symbols2 = new byte[]{
                0, (byte) -115, 72, 73, 125
              };
              break;
          }
        } else {
          switch (actionState[i3][0]) {
            default:
              break;

            case 2:
              frame = 5;
              symbols2 = new byte[]{
                0, (byte) -115, 72, 73, 125
              };
              break;

            case 4:
            case 11:
              frame = 6;
              symbols2 = new byte[]{
                0, (byte) ((((actionState[i3][1] >> 4) & 0xF) + 3)),
                1, (byte) (((actionState[i3][1] >> 0) & 0xF) + 2)
              };
              break;

            case 8:
              frame = 4;
              symbols2 = new byte[]{
                0, (byte) ((((actionState[i3][1] >> 4) & 0xF) + 3)),
                1, (byte) (((actionState[i3][1] >> 0) & 0xF) + 2)
              };
              break;
          }
          if (frame == -1) {
            switch (actionState[i3][2]) {
              default:
                break;

              case 1:
                frame = 3;
                if (actionState[1][0] == 2) {
                  symbols2 = new byte[]{
                    0, (byte) -115, 72, 73, 125
                  };
                } else {
                  symbols2 = new byte[]{
                    0, (byte) 122, 124
                  };
                }
                break;

              case 2:
                frame = 18;
                symbols2 = new byte[]{
                  0, (byte) -116, 24, (byte) -115
                };
                break;

              case 3:
                frame = 19;
                symbols2 = new byte[]{
                  0, 18, (byte) -115, (byte) -127
                };
                break;
            }
          }
          // Rows with no known state still take a row, using frame 0 and no text.
          if (frame == -1) {
            frame = 0;
            symbols2 = new byte[]{
              0
            };
          }
        }
        g.setClip(11, rowY + 2, spriteData[14][0][frame], spriteData[14][1][frame]);
        g.drawImage(spriteImages[44], 11 - (spriteData[14][2][frame] & 0xff), (rowY + 2) - (spriteData[14][3][frame] & 0xff), 20);
        drawSymbols(g, symbols2, 25, rowY + 11, 0);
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
    // The off-screen pointer is only drawn while pointerState is between 0 and 4.
    if (pointerState < 5 && pointerState > -1) {
      g.setClip(0, 0, screenWidth, screenHeight);
      short targetCell = 0;
      if (actionState[0][0] == -1) {
        if (turn < 1) {
          targetCell = attackTable[turn][0];
        } else if (turn > 1) {
          targetCell = enemyTiles[turn][0];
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
              if (turn < 1) {
                targetCell = attackTable[1][0];
              } else if (turn > 1) {
                targetCell = enemyTiles[1][0];
              } else if (unitStats[3][3] < 0) {
                targetCell = entityPosition[3][0];
              } else if (unitStats[2][3] < 0) {
                targetCell = entityPosition[2][0];
              } else {
                targetCell = 3081;
              }
              break;
            }
            if (turn == 2 + ((actionState[0][1] >> 4) & 0xF)) {
              targetCell = keyCells[(actionState[0][1] >> 4) & 0xF][(actionState[0][1] >> 0) & 0xF];
              break;
            }
            if (turn < 2 + ((actionState[0][1] >> 4) & 0xF)) {
              targetCell = attackTable[turn][0];
            } else {
              targetCell = enemyTiles[turn][0];
            }
            break;

          case 3:
            if (turn != 0) {
              targetCell = enemyTiles[turn][0];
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

}
