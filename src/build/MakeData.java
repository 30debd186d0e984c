// Writes the game's placeholder data files (blank images, placeholder glyph codes, small hand-laid
// levels) into the class path; run by the build.

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class MakeData {
    // One plain colour per image role, chosen to stand out on black and on white.
    static final int SPLASH = 0x3C5A8C, GLYPHS = 0x2090F0, FLOOR = 0x4C8C4C, OBJECT = 0x8C5A2C,
            DECOR = 0x2C8C8C, ARTIFACT = 0xC8A028, PLAYER = 0xD03030, ALLY = 0x3060D0,
            UNIT = 0x9040B0, CARRIER = 0xE08020, UI = 0xF0E040, SPARE = 0x808080;

    /**
     * Level grid size. It is written into every level header and is the row stride of cell
     * indices, so cell = row * COLS + col.
     */
    static final int COLS = 42, ROWS = 99;

    // Rows per text page 0..23; page 24 is the flag row and pages 25..57 have 2 rows each.
    static final int[] PAGE_ROWS = {4, 2, 3, 12, 2, 12, 12, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1};

    // Page-selectable flags for pages 0..21 (element 0 becomes the row width when decoded).
    static final byte[] PAGE_FLAGS = {0, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};

    // Key/start cells per level: row, first column, count (columns 4 apart).
    static final int[][] KEY_CELLS = {{0, 0, 0}, {30, 20, 4}, {84, 4, 7}, {84, 4, 4}};

    static File dir;

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * args[0] is the output directory. It is created first, along with any missing parents.
     */
    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        file("l.15", out -> {
            // Each container file starts with a one-byte count of the chunks that follow.
            out.write(1);
            chunk(out, png(176, 208, SPLASH));
        });
        file("m.15", out -> {
            out.write(4); // skipped by the reader
            chunk(out, png(84, 14, 0xC07830));
            chunk(out, png(40, 40, 0x4C8CC0));
            chunk(out, png(11, 50, 0x60B060));
            chunk(out, png(36, 40, 0xB04C4C));
        });
        file("f", MakeData::writeFont);
        file("w", out -> array(out, text()));
        file("cr", out -> array(out, tables()));
        // cells is a new local on each pass, so the lambda can capture it; the loop variable is
        // not effectively final.
        for (int level = 0; level < 4; level++) {
            byte[][] cells = level(level);
            file("l" + level, out -> writeLevel(out, cells));
        }
        file("t.15", out -> {
            out.write(45);
            // Slots 0..44. Each slot number is written before its image, and sprite gives every
            // slot an image.
            for (int slot = 0; slot < 45; slot++) {
                out.write(slot);
                chunk(out, sprite(slot));
            }
        });
        for (String name : new String[] {"tp.15", "t0.15", "t1.15", "t2.15", "t3.15", "t01.15", "t23.15"}) {
            file(name, out -> out.write(0));
        }
        file("s.15", out -> {
            out.write(2);
            chunk(out, amr());
            chunk(out, amr());
        });
    }

    /**
     * try-with-resources flushes and closes the buffered stream even when body throws. An existing
     * file is overwritten.
     */
    static void file(String name, Body body) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(new File(dir, name))))) {
            body.write(out);
        }
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void le32(DataOutputStream out, int v) throws IOException {
        for (int i = 0; i < 4; i++) {
            // Low byte first. write keeps only the low 8 bits, so 0x01020304 comes out as 04 03 02
            // 01.
            out.write(v >>> (i << 3));
        }
    }

    // An image or a clip: 4-byte little-endian length, then the bytes.
    static void chunk(DataOutputStream out, byte[] data) throws IOException {
        le32(out, data.length);
        out.write(data);
    }

    // readArray layout of a byte[][][]: type 2, size 1, then big-endian counts and lengths.
    static void array(DataOutputStream out, byte[][][] entries) throws IOException {
        out.write(2);
        out.write(1);
        // Counts and lengths are 16-bit, so each must stay below 65536.
        out.writeShort(entries.length);
        for (byte[][] entry : entries) {
            out.writeShort(entry.length);
            for (byte[] row : entry) {
                out.writeShort(row.length);
                out.write(row);
            }
        }
    }

    // Glyph sheet, then widths, heights (line height 6), sheet x (spacing 1), sheet y, baseline.
    static void writeFont(DataOutputStream out) throws IOException {
        chunk(out, png(128, 128, GLYPHS));
        // Five rows of 256 entries, each row preceded by its count. Sheet x and y lay code c out
        // in a 16 by 16 grid of 8-pixel cells on the 128-pixel sheet, so c = 65 sits at x 8, y 32.
        // Code 0 holds height 6 and x 1 instead.
        for (int row = 0; row < 5; row++) {
            out.writeShort(256);
            for (int c = 0; c < 256; c++) {
                out.write(switch (row) {
                    case 0 -> 5;
                    case 1 -> c == 0 ? 6 : 7;
                    case 2 -> c == 0 ? 1 : (c & 15) * 8;
                    case 3 -> (c >> 4) * 8;
                    default -> 0;
                });
            }
        }
        out.write(0); // no accent codes
    }

    // 58 pages of placeholder glyph codes 2..20; element 0 of each row is the width slot.
    static byte[][][] text() {
        byte[][][] pages = new byte[58][][];
        for (int p = 0; p < pages.length; p++) {
            if (p == 24) {
                pages[p] = new byte[][] {PAGE_FLAGS};
                continue;
            }
            // Pages 24..57 lie past PAGE_ROWS and get 2 rows. Page 24 has already been set to the
            // flag row.
            pages[p] = new byte[p < PAGE_ROWS.length ? PAGE_ROWS[p] : 2][];
            for (int r = 0; r < pages[p].length; r++) {
                // Rows of page 23 hold 4 codes; other rows hold 3 to 8, from (p + 2r) % 6. Codes
                // run 2..20: page 0, row 0, i 1 gives 2 + 3 = 5.
                byte[] row = new byte[1 + (p == 23 ? 4 : 3 + (p + 2 * r) % 6)];
                for (int i = 1; i < row.length; i++) {
                    row[i] = (byte) (2 + (p * 7 + r * 5 + i * 3) % 19);
                }
                pages[p][r] = row;
            }
        }
        return pages;
    }

    // One row per value, the value repeated over every frame.
    static byte[][] rows(int frames, int... values) {
        // Values are cast to byte, so -6 is stored as 0xFA.
        byte[][] set = new byte[values.length][frames];
        for (int r = 0; r < values.length; r++) {
            Arrays.fill(set[r], (byte) values[r]);
        }
        return set;
    }

    // directions, dialogFrames, then sprite sets 0..14 (w, h, srcX, srcY, x offset, y offset, ...).
    static byte[][][] tables() {
        // cr[2 + s] holds sprite set s.
        byte[][][] cr = new byte[17][][];
        byte[] directions = new byte[392];
        for (int ry = 0; ry < 14; ry++) {
            for (int rx = 0; rx < 28; rx++) {
                // A diamond inscribed in the 28 by 14 box. Centre cell (13, 6) gives 1 + 2 = 3,
                // which is inside, so 0. Corner (0, 0) gives 27 + 26 = 53, which is outside, so 1.
                // Outside cells are 1 top-left, 2 top-right, 3 bottom-left and 4 bottom-right.
                boolean inside = Math.abs(2 * rx - 27) + 2 * Math.abs(2 * ry - 13) <= 28;
                directions[ry * 28 + rx] = (byte) (inside ? 0 : (ry < 7 ? 1 : 3) + (rx < 14 ? 0 : 1));
            }
        }
        cr[0] = new byte[][] {directions};
        cr[1] = new byte[12][8];
        cr[2] = rows(256, 26, 14, 0, 0);                   // floor
        cr[3] = rows(256, 24, 20, 0, 0, 2, -6, 0, 2);      // decor: alternate frame 0, image slot 2
        cr[4] = rows(256, 24, 20, 0, 0, 2, -6, 1, 1, 1);   // objects: image slot 1, footprint 1x1
        // Covers types 214..225, which include the three artifacts that level 0 places (214..216).
        for (int type = 214; type < 226; type++) {
            cr[4][6][type] = 3;                           // artifacts use image slot 3
        }
        for (int set = 3; set < 14; set++) {
            cr[2 + set] = rows(12, 14, 24, 0, 0, 7, 3);   // units stand on the cell centre
        }
        cr[16] = rows(20, 10, 10, 0, 0);                  // HUD and UI frames on slot 44
        return cr;
    }

    static void put(byte[][] cells, int row, int col, int... record) {
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            bytes[i] = (byte) record[i];
        }
        cells[row * COLS + col] = bytes;
    }

    // Cell records: floor everywhere, walls round the edge, storage in row 0, stair and key markers.
    static byte[][] level(int level) {
        byte[][] cells = new byte[COLS * ROWS][];
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // Rows 0, 1, 97 and 98 and columns 0 and 41 are walls. Later puts overwrite these
                // records.
                boolean wall = row < 2 || row >= ROWS - 2 || col == 0 || col == COLS - 1;
                put(cells, row, col, wall ? 0x11 : 0x01, 0);
            }
        }
        for (int col = 1; col <= 6; col++) {
            put(cells, 0, col, 0x03, 0, 162);             // storage
        }
        put(cells, 24, 30, 0x03, 0, 5);                    // static object
        put(cells, 24, 20, 0x13, 0, 140);                  // dynamic object, slides one cell right
        put(cells, 24, 10, 0x09, 0, 0);                    // decor
        for (int col = 4; col <= 32; col += 4) {
            put(cells, 12, col, 0x05, 0, 11);
            put(cells, 16, col, 0x05, 0, 11);
            put(cells, 44, col, 0x05, 0, 12);
            put(cells, 48, col, 0x05, 0, 12);
        }
        if (level == 0) {
            put(cells, 1, 15, 0x03, 0, 214);               // artifacts at cells 57, 62, 64
            put(cells, 1, 20, 0x03, 0, 215);
            put(cells, 1, 22, 0x03, 0, 216);
        }
        // Level 0 has count 0, so it gets no markers. The markers on other levels avoid rows 12,
        // 16, 44 and 48.
        int[] keys = KEY_CELLS[level];
        for (int kind = 0; kind < keys[2]; kind++) {
            put(cells, keys[0], keys[1] + 4 * kind, 0x05, 0, kind);
        }
        return cells;
    }

    // 15-byte header with exact decor, object and dynamic-object counts, then the cell records.
    static void writeLevel(DataOutputStream out, byte[][] cells) throws IOException {
        int decor = 0, objects = 0, dynamic = 0;
        for (byte[] cell : cells) {
            // 0x08 marks decor, 0x02 objects, and 0x12 dynamic objects, which also count as
            // objects. Level 0 gives 1 decor, 11 objects (6 storage, static, dynamic, 3 artifacts)
            // and 1 dynamic. Walls (0x11) count in none.
            decor += (cell[0] & 0x08) != 0 ? 1 : 0;
            objects += (cell[0] & 0x02) != 0 ? 1 : 0;
            dynamic += (cell[0] & 0x12) == 0x12 ? 1 : 0;
        }
        // Seven shorts plus the byte below make the 15-byte header.
        for (int v : new int[] {COLS, ROWS, 0, decor, objects, 0, dynamic}) {
            out.writeShort(v);
        }
        out.write(0);
        // Records go back to back in row-major order with no length prefix; each is 2 or 3 bytes.
        for (byte[] cell : cells) {
            out.write(cell);
        }
    }

    static byte[] sprite(int slot) throws IOException {
        return switch (slot) {
            case 0 -> png(28, 14, FLOOR);
            case 1 -> png(24, 20, OBJECT);
            case 2 -> png(24, 20, DECOR);
            case 3 -> png(24, 20, ARTIFACT);
            case 28, 29 -> png(14, 24, PLAYER);
            case 30 -> png(14, 24, ALLY);
            case 31, 32, 33, 34, 35, 36, 37, 38 -> png(14, 24, UNIT);
            case 41, 42, 43 -> png(14, 24, CARRIER);
            case 44 -> png(16, 16, UI);
            // Slots not listed get an 8 by 8 image, so all 45 slots have one.
            default -> png(8, 8, SPARE);
        };
    }

    // "#!AMR\n" and ten 12.2 kbit/s frames of silence.
    static byte[] amr() {
        byte[] clip = new byte[6 + 10 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, clip, 0, 6);
        for (int f = 0; f < 10; f++) {
            // Header 0x3C is mode 7 with the quality bit set. The 31 bytes after it stay zero,
            // giving 32 bytes per frame.
            clip[6 + 32 * f] = 0x3C;
        }
        return clip;
    }
}
