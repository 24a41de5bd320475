// ResourceGen: writes every data file the game reads (/in /i /str /f /bin /itbin /a<n> /s /map
// /last and the placeholder images) into src/main/resources, from the tables below.
// Run from the repository root:   java tools/ResourceGen.java
// Plain Java 17, JDK only, deterministic (re-running gives identical bytes). Every file is
// big-endian, laid out exactly as the game's DataInputStream readers consume it to its end.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class ResourceGen {
    static final Path OUT = Paths.get("src/main/resources");

    /**
     * images() must run first: it fills IN_NAMES, which the /in table written next reads.
     */
    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        images();
        write("in", nameTable(IN_NAMES));
        write("i", spriteAndTileTables());
        write("str", sounds());
        write("f", font());
        write("bin", new Bin().s(64).bytes());          // sprite count; ids 0..63
        write("itbin", items());
        sprites();
        write("s", container(street(), street()));      // sections 0 and 1 share one layout
        write("map", container(section0(), section1()));
    }

    // ================================================================ images (flat placeholders)
    // /in: id -> {file name, width, height, cell w, cell h (0 = one cell)}; cells get cycling colours.
    static final Object[][] IN = {
        {"msgbox", 130, 129, 0, 0},          //  0 message box (drawn clipped to 130x129)
        {"optlabels", 82, 108, 82, 18},      //  1 options labels, frames 0..5 of 82x18
        {"title", 240, 320, 0, 0},           //  2 title background
        {"menulabels", 100, 140, 100, 20},   //  3 main-menu labels, frames 0..6 of 100x20
        {"menuextra", 16, 16, 0, 0},         //  4 only preloaded by the menu
        {"contgrey", 100, 20, 0, 0},         //  5 greyed "continue"
        {"logo6", 120, 60, 0, 0},            //  6 logo (intro state 1)
        {"banner", 144, 38, 72, 38},         //  7 closing banner halves, frames 0, 1 of 72x38
        {"face0", 80, 100, 0, 0},            //  8..13 dialog portraits 0..5
        {"face1", 80, 100, 0, 0}, {"face2", 80, 100, 0, 0}, {"face3", 80, 100, 0, 0},
        {"face4", 80, 100, 0, 0}, {"face5", 80, 100, 0, 0},
        {"unused", 8, 8, 0, 0},              // 14 not requested by the code
        {"hpbar", 64, 7, 0, 0},              // 15 HP bar (clipped to 64x7)
        {"epbar", 60, 7, 0, 0},              // 16 energy bar (60x7)
        {"unused", 8, 8, 0, 0},              // 17
        {"icons", 90, 90, 18, 18},           // 18 item icons 18x18: 0..22 items, 23 equipped mark, 24 empty
        {"unused", 8, 8, 0, 0},              // 19
        {"unused", 8, 8, 0, 0},              // 20
        {"logo21", 120, 60, 0, 0},           // 21 logo (intro)
        {"digits9", 90, 9, 9, 9},            // 22 digits 0..9, 9x9
        {"unused", 8, 8, 0, 0},              // 23
        {"digits8w", 80, 8, 8, 8},           // 24 digits 0..9, 8x8 (score, counts)
        {"digits8y", 80, 8, 8, 8},           // 25 digits 0..9, 8x8 (level, gold)
        {"digits14", 140, 14, 14, 14},       // 26 digits 0..9, 14x14 (status panel)
        {"softkeys", 90, 18, 18, 18},        // 27 soft-key icons, frames 1..4 of 18x18
        {"unused", 8, 8, 0, 0},              // 28
        {"logo29", 120, 60, 0, 0},           // 29 logo (intro)
    };
    /**
     * Filled by images(); every entry is null before that runs.
     */
    static final String[] IN_NAMES = new String[IN.length];
    // Sprite-image pool = tile-image pool (the two /i name tables are written identical).
    static final String[] POOL = {"spr_combo", "spr_card", "tile_a", "tile_b"};
    static final int IMG_COMBO = 0, IMG_CARD = 1, IMG_TILE_A = 2, IMG_TILE_B = 3;
    static final int[] PALETTE = {0x3060C0, 0xC03030, 0x30A040, 0xC0A040, 0x8040C0, 0x40A0C0, 0xE08030, 0x808080};

    static void images() throws IOException {
        // Ids sharing a file name (the "unused" ones) each get the name, but the file is drawn
        // only once.
        Set<String> done = new HashSet<>();
        for (int id = 0; id < IN.length; id++) {
            String n = (String) IN[id][0];
            IN_NAMES[id] = n + ".png";
            if (!done.add(n)) continue;
            int w = (int) IN[id][1], h = (int) IN[id][2], cw = (int) IN[id][3], ch = (int) IN[id][4];
            if (n.equals("icons"))
                png(n, w, h, (x, y) -> {
                    // The 90 px sheet holds 5 icons a row, so pixel (40, 20) is cell 1 * 5 + 2 =
                    // 7.
                    int cell = (y / 18) * 5 + x / 18;
                    // Cell 23 is a red 6x6 corner on a transparent cell (alpha 0); cell 24 is dark
                    // grey.
                    if (cell == 23) return (x % 18 < 6 && y % 18 < 6) ? 0xFFFF0000 : 0;
                    return 0xFF000000 | (cell == 24 ? 0x404040 : PALETTE[cell % 8]);
                });
            else png(n, w, h, cells(w, cw, ch, id));
        }
        // The last argument only shifts where the colour cycle starts.
        png(POOL[IMG_COMBO], 100, 14, cells(100, 10, 14, 3));   // combo digit strip, 10 digits
        png(POOL[IMG_CARD], 120, 220, cells(120, 120, 20, 1));  // title-card sheet, 11 bands 120x20
        png(POOL[IMG_TILE_A], 32, 16, (x, y) -> 0xFF000000 | (x < 16 ? 0x707070 : 0x503020)); // street, wall
        png(POOL[IMG_TILE_B], 32, 16, (x, y) -> 0xFF000000 | (x < 16 ? 0xB09060 : 0x305030));
        png("last", 120, 60, cells(120, 0, 0, 5));
    }

    /**
     * Colour of a pixel, as an ARGB int.
     */
    interface Px { int at(int x, int y); }

    /** Flat colour per cell (cw x ch); cw == 0 means one cell. Colours cycle through PALETTE. */
    static Px cells(int w, int cw, int ch, int start) {
        return (x, y) -> {
            // cw == 0 is tested first, so there is no division by zero. Example: the 82x18 label
            // strip at y 40 is cell (40 / 18) * 1 + 0 = 2.
            int cell = cw == 0 ? 0 : (y / ch) * (w / cw) + x / cw;
            return 0xFF000000 | PALETTE[(start + cell) % PALETTE.length];
        };
    }

    /**
     * Writes a minimal PNG: signature, IHDR, one IDAT holding the zlib stream, then IEND.
     */
    static void png(String name, int w, int h, Px px) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every scanline starts with its filter-type byte.
            raw.write(0);                                   // filter: none
            for (int x = 0; x < w; x++) {
                int c = px.at(x, y);
                // The ARGB int goes out as R, G, B, A; write keeps only the low 8 bits of each
                // shift.
                raw.write(c >> 16); raw.write(c >> 8); raw.write(c); raw.write(c >>> 24);
            }
        }
        Deflater d = new Deflater(9);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate, which toByteArray below needs.
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z, d)) { raw.writeTo(dz); }
        Bin f = new Bin();
        f.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Bit depth 8 and colour type 6 (RGBA), then compression, filter and interlace all 0.
        f.raw(chunk("IHDR", new Bin().i(w).i(h).b(8).b(6).b(0).b(0).b(0).bytes()));  // 8-bit RGBA
        f.raw(chunk("IDAT", z.toByteArray()));
        f.raw(chunk("IEND", new byte[0]));
        write(name, f.bytes());
    }

    static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data, not the length.
        crc.update(type.getBytes());
        crc.update(data);
        return new Bin().i(data.length).raw(type.getBytes()).raw(data).i((int) crc.getValue()).bytes();
    }

    // ================================================================ /in, /i
    static byte[] nameTable(String[] names) {          // u16 n ; n x UTF (name must contain '.')
        Bin b = new Bin().s(names.length);
        for (String n : names) b.utf(n);
        return b.bytes();
    }

    static byte[] spriteAndTileTables() {
        Bin b = new Bin();
        for (int t = 0; t < 2; t++) {                  // T1 and T2, identical: s16 n ; n x UTF
            b.s(POOL.length);
            for (String n : POOL) b.utf(n + ".png");
        }
        // Values are indices into POOL. Each row is a section, each column a tile layer.
        int[][] grid = {{IMG_TILE_A, IMG_TILE_A},       // section 0: tile layers 0 and 1
                        {IMG_TILE_B, IMG_TILE_B}};      // section 1
        b.s(grid.length).b(grid[0].length);             // s16 rows ; s8 cols ; rows x cols x u8
        for (int[] row : grid) for (int v : row) b.b(v);
        return b.bytes();
    }

    // ================================================================ /str (MIDI clips)
    static final int MIDI = 0;                          // media-type byte: 0 audio/midi, 1 audio/x-wav
    static byte[] sounds() {
        List<byte[]> e = new ArrayList<>();
        // 15 clips: 0 the menu music, 14 the boot prompt's music, 1..13 single notes on program
        // 115.
        for (int id = 0; id < 15; id++) {
            byte[] clip = id == 0 ? midi(0, 48, 60, 64, 67, 72)        // menu music (looped)
                        : id == 14 ? midi(0, 48, 72, 67, 64, 60)       // boot prompt music
                        : midi(115, 12, 50 + 2 * id);                  // 1..13: one-note effects
            // Each entry is the clip followed by its media-type byte.
            e.add(new Bin().raw(clip).b(MIDI).bytes());
        }
        return container(e.toArray(new byte[0][]));
    }

    /** Standard MIDI file, format 0, 96 ticks per quarter: program change, then notes in a row. */
    static byte[] midi(int program, int len, int... notes) {
        // Delta 0, then a program change on channel 0.
        Bin t = new Bin().b(0).b(0xC0).b(program);
        // Each note is a note-on at delta 0 with velocity 100, then a note-off len ticks later.
        // The delta is a single byte, so len must stay under 128. midi(0, 48, ...) holds each note
        // half a quarter at 96 ticks.
        for (int n : notes) t.b(0).b(0x90).b(n).b(100).b(len).b(0x80).b(n).b(0);
        // End-of-track meta event.
        t.b(0).b(0xFF).b(0x2F).b(0);
        byte[] trk = t.bytes();
        // Header: length 6, format 0, one track, 96 ticks per quarter.
        return new Bin().raw("MThd".getBytes()).i(6).s(0).s(1).s(96)
                        .raw("MTrk".getBytes()).i(trk.length).raw(trk).bytes();
    }

    // ================================================================ /f
    static byte[] font() {                              // UTF chars ; s8 size ; s32 len ; bitmap
        return new Bin().utf("").b(12).i(0).bytes();    // empty list: text uses the phone font
    }

    // ================================================================ /itbin
    // label, description, icon frame (image 18), kind (UnitData.category), attack+, defence+, hp+, energy+, price
    static final Object[][] ITEMS = {
        {"Sword", "A plain sword.", 0, 0, 10, 0, 0, 0, 100},         // 0 weapon      -> slot 0
        {"Cloth", "Plain clothes.", 1, 1, 0, 10, 0, 0, 100},         // 1 armour      -> slot 1
        {"Amulet", "Attack and defence.", 2, 2, 5, 5, 20, 20, 200},  // 2 both        -> slot 2
        {"Red potion", "Restores HP.", 3, 3, 0, 0, 100, 0, 50},      // 3 HP potion   -> slot 3 ('*')
        {"Blue potion", "Restores energy.", 4, 4, 0, 0, 0, 100, 50}, // 4 energy pot. -> slot 4 ('#')
        {"Key", "An old key.", 5, 5, 0, 0, 0, 0, 20},                // 5 other, not stackable
        {"Rations", "Stackable odds and ends.", 6, 6, 0, 0, 0, 0, 10}, // 6 other, stackable
        {"Letter", "Cannot be sold.", 7, 5, 0, 0, 0, 0, 0},         // 7 other, no price
    };

    static byte[] items() {
        Bin b = new Bin().b(0).s(ITEMS.length);          // u8 skip count ; u16 n
        for (Object[] it : ITEMS) {
            b.utf((String) it[0]).utf((String) it[1]).b((int) it[2]).b((int) it[3]);
            for (int k = 4; k < 8; k++) b.s((int) it[k]); // posX atk, posY def, width hp, height mp
            b.s(0).s(0).s(0);                           // 3 ignored shorts
            b.s(0).s(0).b(0).b(0).b(0).b(0).b(0).b(0);  // UnitData.slots[0..7]: 2 shorts, 6 bytes
            b.s((int) it[8]);                           // u16 price (0 = cannot sell/drop)
            b.b(0).b(0).b(0);                           // 3 optional bytes, stored +1 (0 = none)
        }
        return b.bytes();
    }

    // ================================================================ sprites /a<n> (FrameSprite)
    static final int HERO = 7, PARTNER = 0, ENEMY = 12, NPC = 10, DIRECTOR = 1;   // 1: cut-scene director (plays paths)

    static final class Frame {
        int[] region, crop;                             // attack box / body box, x1,y1,x2,y2
        final List<int[]> el = new ArrayList<>();       // {-1,x,y,w,h,rgb,fill} rect | {t,dx,dy} image
        /**
         * rect is filled (last field 1); box is an outline (0).
         */
        Frame rect(int x, int y, int w, int h, int rgb) { el.add(new int[] {-1, x, y, w, h, rgb, 1}); return this; }
        Frame box(int x, int y, int w, int h, int rgb) { el.add(new int[] {-1, x, y, w, h, rgb, 0}); return this; }
        Frame img(int t, int dx, int dy) { el.add(new int[] {t, dx, dy}); return this; }
        Frame region(int... r) { region = r; return this; }
        Frame crop(int... r) { crop = r; return this; }
    }
    static Frame f() { return new Frame(); }

    static final class Seq {
        int[] params;                                   // {mask, p1..p4} or null
        int[] fd;                                       // frame, duration pairs
    }
    /** Sequence: params (or null), then frame/duration pairs. */
    static Seq seq(int[] params, int... fd) { Seq s = new Seq(); s.params = params; s.fd = fd; return s; }
    static int[] p(int... v) { return v; }              // {mask, vx, vy, vz, az}; panels: {0, w, h, 0, 0}
    // Loads vz = az = 0 when the animation starts; without it an enemy keeps falling speed after a
    // launch and its attacks (which end on "velZ > 0") stop on their first tick.
    static final int[] GROUNDED = {12, 0, 0, 0, 0};
    // Idle: GROUNDED, and no ground speed (vx, vy) either, as the walks load theirs, so that an
    // actor set to idle (a dialog's lock, an enemy's arrival) stands still.
    static final int[] STILL = {15, 0, 0, 0, 0};

    static final class Sprite {
        int typeFlags; int[] imageIds = {}; int[][] transforms = {};
        List<Frame> frames = new ArrayList<>(); List<Seq> seqs = new ArrayList<>();
        int[][] rows = {};                              // action table: 5 bytes per row, null = missing

        /** FrameSprite.load layout; widths: transforms, bounds, element fields 16-bit; seq frames, params 8-bit. */
        byte[] bytesOf() {
            // Rect elements are counted first because the header gives the rect table size before
            // any frame.
            int rects = 0;
            for (Frame fr : frames) for (int[] e : fr.el) if (e[0] == -1) rects++;
            Bin b = new Bin().i(typeFlags);
            // These counts must match the lists written after them, or every later offset the
            // reader takes shifts.
            b.b(1).s(transforms.length).b(1).s(frames.size()).b(1).b(0).s(seqs.size()).b(0)
             .b(imageIds.length).s(rects).s(0).s(0).s(0);      // rect, round-rect, line, arc counts
            for (int id : imageIds) b.s(id);
            for (int[] t : transforms) for (int v : t) b.s(v); // imageIds index, src x, y, w, h
            int rect = 0;
            for (Frame fr : frames) {
                // Bit 4 flags an attack box and bit 0 a body box; the two boxes follow in that
                // order.
                b.b((fr.region != null ? 0x10 : 0) | (fr.crop != null ? 1 : 0));
                if (fr.region != null) for (int v : fr.region) b.s(v);
                if (fr.crop != null) for (int v : fr.crop) b.s(v);
                b.s(fr.el.size());
                for (int[] e : fr.el) {
                    if (e[0] == -1) {                           // flip, -1, table index, x | y, w, h, colour
                        // Example: a filled 0xFFFF00 gives c = 0x1FFFE01, written as the shorts
                        // 0x01FF and 0xFE01.
                        int c = (e[5] << 1) | e[6];             // bit 0 = filled, rgb = value >> 1
                        // rect++ numbers the rect elements in frame order, one table entry each.
                        b.b(0).s(0xFFFF).s(rect++).s(e[1]).s(e[2]).s(e[3]).s(e[4]).s(c >>> 16).s(c);
                    } else b.b(0).s(e[0]).s(e[1]).s(e[2]);      // flip, transform, x, y
                }
            }
            for (Seq s : seqs) {
                // Pair count. Frame indices and durations are written as bytes, so each must stay
                // under 256.
                b.s(s.fd.length / 2);
                for (int v : s.fd) b.b(v);                      // frame, duration
                if (s.params == null) b.b(0);
                else { b.b((s.params[0] << 4) | 1); for (int k = 1; k < 5; k++) b.b(s.params[k]); }
            }
            b.s(0).b(5 + 1).b(rows.length);                     // ignored short, columns + 1, rows
            for (int[] r : rows) {
                if (r == null) { b.b(0); continue; }            // row flag 0: action missing (-1)
                b.b(1);
                for (int v : r) b.b(v);
            }
            return b.bytes();
        }
    }

    static void sprites() throws IOException {
        // Hero and partner share one layout but differ in colour and type flags.
        write("a" + HERO, fighter(8, 0x3060C0, heroSeqs(), new int[][] {{0, -1, -1, -1, 1}}).bytesOf());
        write("a" + PARTNER, fighter(0, 0x30A040, heroSeqs(), new int[][] {{0, -1, -1, -1, 1}}).bytesOf());
        write("a" + ENEMY, fighter(12, 0xC03030, enemySeqs(), enemyRows()).bytesOf());
        write("a" + NPC, single(0, f().rect(-10, -44, 20, 44, 0xC0A040).rect(-6, -56, 12, 12, 0xE0C080), 1,
                                new int[][] {{0, -1, -1, -1, 1}}).bytesOf());
        write("a" + DIRECTOR, single(1, f(), 1, NO_ACTION).bytesOf());   // typeFlags bit 0: never drawn
        write("a5", spark().bytesOf());
        write("a6", combo().bytesOf());
        write("a8", single(0, f().box(-62, -10, 126, 23, 0xFFFFFF).rect(-61, -9, 124, 21, 0x30C030)
                                 .rect(0, 20, 1, 1, 0x000000), 1, new int[0][]).bytesOf()); // last colour = bar's unfilled part
        write("a9", hud().bytesOf());
        write("a17", pickups().bytesOf());
        write("a18", tally().bytesOf());
        write("a19", puff().bytesOf());
        write("a20", tutorial().bytesOf());
        write("a22", titleCard().bytesOf());
        write("a52", panels().bytesOf());
        write("a63", prompt().bytesOf());
        write("a" + CHASE, chase().bytesOf());
        // Invisible; sequence = condition 0..9. Action rows 0..9 missing (requests ignored): a wave's
        // last kill calls kill() (flag 4, action 9) on every trigger that brings enemies.
        write("a" + TRIGGER, single(0, f(), 10, new int[10][]).bytesOf());
    }

    static final int CHASE = 2, TRIGGER = 3;

    static Sprite chase() {                             // 2: sequence 2 the runner, 3 the finish flag
        Sprite s = new Sprite();
        s.frames.add(f().rect(-8, -30, 16, 30, 0xE08030));
        s.frames.add(f().rect(-1, -40, 2, 40, 0xFFFFFF).rect(1, -40, 14, 10, 0x30A040));
        // Sequence 3 shows frame 1 (the flag); sequences 0..2 show the runner.
        for (int a = 0; a < 4; a++) s.seqs.add(seq(null, a == 3 ? 1 : 0, 8));
        s.rows = NO_ACTION;
        return s;
    }

    // Fighter frames (facing right; the engine mirrors): 0 stand, 1 step, 2 attack, 3 hurt, 4 down, 5 skill.
    static final int ST = 0, STEP = 1, ATK = 2, HURT = 3, DOWN = 4, SKILL = 5;
    /**
     * Body box x1, y1, x2, y2 of the upright frames; the lying frame carries none.
     */
    static final int[] BODY = {-10, -44, 10, 0};

    /**
     * Frames are added in ST..SKILL order, since the sequences refer to them by those indices.
     */
    static Sprite fighter(int typeFlags, int rgb, List<Seq> seqs, int[][] rows) {
        Sprite s = new Sprite();
        s.typeFlags = typeFlags;
        s.frames.add(f().rect(-10, -44, 20, 44, rgb).rect(4, -40, 6, 6, 0xFFFFFF).crop(BODY));
        s.frames.add(f().rect(-10, -42, 20, 42, rgb).rect(4, -38, 6, 6, 0xFFFFFF).rect(-2, -4, 14, 4, rgb).crop(BODY));
        s.frames.add(f().rect(-10, -44, 20, 44, rgb).rect(4, -40, 6, 6, 0xFFFFFF).rect(10, -34, 24, 6, 0xFFFFFF)
                        .region(8, -36, 34, -26).crop(BODY));
        s.frames.add(f().rect(-12, -40, 20, 40, 0xE0E0E0).rect(2, -36, 6, 6, rgb).crop(BODY));
        s.frames.add(f().rect(-22, -12, 44, 12, rgb));                          // lying: no boxes
        s.frames.add(f().rect(-10, -44, 20, 44, rgb).rect(4, -40, 6, 6, 0xFFFFFF).box(-36, -50, 72, 50, 0xFFFF00)
                        .region(-36, -50, 36, 0).crop(BODY));
        s.seqs = seqs;
        s.rows = rows;
        return s;
    }

    /** Hero animations 0..29 (the partner mirrors them, so it has the same list). */
    static List<Seq> heroSeqs() {
        List<Seq> l = new ArrayList<>();
        // The list index is the animation number, so all 30 entries must stay, in order.
        for (int a = 0; a < 30; a++) {
            Seq s;
            if (a == 1) s = seq(p(1, 4, 0, 0, 0), STEP, 3, ST, 3);               // walk: vx 4
            else if (a == 2) s = seq(p(2, 0, 3, 0, 0), STEP, 3, ST, 3);          // depth walk: vy 3
            else if (a >= 3 && a <= 6) s = seq(null, ST, 1, ATK, 3, ST, 2);     // attack chain
            else if (a == 7 || a == 8) s = seq(null, HURT, 4);                  // hit
            else if (a == 9) s = seq(p(12, 0, 0, -8, 2), HURT, 4);               // launched: up, then falls
            else if (a == 10 || a == 27) s = seq(null, DOWN, 6);                 // landed / pick up
            else if (a == 12) s = seq(null, DOWN, 3, ST, 3);                     // get up
            else if (a == 13) s = seq(null, DOWN, 20);                           // death
            else if (a >= 14 && a <= 25) s = seq(null, SKILL, 3, ATK, 3, SKILL, 3); // skills
            else if (a == 26) s = seq(p(12, 0, 0, 0, 2), HURT, 4);               // drop from above
            else if (a == 29) s = seq(null, ATK, 4);                             // partner attack
            else if (a == 0 || a == 11) s = seq(STILL, ST, 4);                   // idle, idle at low health
            else s = seq(null, ST, 4);                                           // 28 idle
            l.add(s);
        }
        return l;
    }

    static List<Seq> enemySeqs() {
        List<Seq> l = new ArrayList<>();
        // 15 entries: 0 stands still, 2, 5 and 6 stand plainly, 10..14 lie down.
        for (int a = 0; a < 15; a++) {
            Seq s;
            if (a == 1) s = seq(GROUNDED, STEP, 4, ST, 4, STEP, 4, ST, 4);
            else if (a == 3 || a == 4) s = seq(GROUNDED, ST, 3, ATK, 4, ST, 3);
            else if (a == 7) s = seq(null, HURT, 5);
            else if (a == 8) s = seq(null, HURT, 7);
            else if (a == 9) s = seq(p(12, 0, 0, -6, 2), HURT, 4);
            else if (a >= 10) s = seq(null, DOWN, 6);                            // 10 down, 14 death
            else s = seq(a == 0 ? STILL : null, ST, 4);
            l.add(s);
        }
        return l;
    }

    /** Enemy action table: 43 rows (AI reads rows 30 and 37); row = {anim, hit strength, any-depth, reach/10, loop}. */
    static int[][] enemyRows() {
        // Rows left null go out with row flag 0, so only the filled rows exist as actions.
        int[][] r = new int[43][];
        r[0] = new int[] {0, -1, -1, -1, 1};           // idle
        r[1] = new int[] {1, -1, -1, -1, 1};           // walk
        r[3] = new int[] {3, 0, 0, 4, 0};              // punch: victim action 7
        r[4] = new int[] {4, 2, 0, 4, 0};              // heavy: victim launched (9)
        for (int a : new int[] {7, 8, 9, 10, 14}) r[a] = new int[] {a, -1, -1, -1, 0}; // hit, launch, down, death
        return r;
    }

    static Sprite single(int typeFlags, Frame fr, int seqCount, int[][] rows) {
        Sprite s = new Sprite();
        s.typeFlags = typeFlags;
        s.frames.add(fr);
        // Each sequence shows frame 0 for 8 ticks.
        for (int i = 0; i < seqCount; i++) s.seqs.add(seq(null, 0, 8));
        s.rows = rows;
        return s;
    }

    static final int[][] NO_ACTION = {null};           // one row, all -1: setAction requests are ignored

    static Sprite spark() {                             // 5: sequences 0..4 by the attack that hit
        Sprite s = new Sprite();
        s.frames.add(f().rect(-5, -30, 10, 10, 0xFFFF80));
        s.frames.add(f().rect(-8, -33, 16, 16, 0xFFC000));
        for (int i = 0; i < 5; i++) s.seqs.add(seq(null, 0, 1, 1, 2));
        s.rows = NO_ACTION;
        return s;
    }

    static Sprite puff() {                              // 19: death puff, sequence 0
        Sprite s = new Sprite();
        s.frames.add(f().rect(-12, -20, 24, 20, 0xA0A0A0));
        s.frames.add(f().rect(-16, -26, 32, 26, 0xD0D0D0));
        s.seqs.add(seq(null, 0, 3, 1, 3));
        s.rows = NO_ACTION;
        return s;
    }

    static Sprite pickups() {                           // 17: sequence = kind 0..10
        Sprite s = new Sprite();
        int[] col = {0xFF4040, 0xFFD040, 0x4080FF, 0x40FF60};   // heal, score, other, partner
        for (int c : col) s.frames.add(f().rect(-5, -10, 10, 10, c));
        // Kinds 0..2 show frame 0 (heal), 3..5 frame 1 (score), 6..8 frame 2 and 9..10 frame 3
        // (partner). Section 0 uses kinds 9 and 3.
        for (int k = 0; k <= 10; k++) s.seqs.add(seq(null, k <= 2 ? 0 : k <= 5 ? 1 : k <= 8 ? 2 : 3, 8));
        s.rows = NO_ACTION;
        return s;
    }

    static Sprite combo() {                             // 6: frames 5/6 drawn by index; imageIds[anim] = digit strip
        Sprite s = new Sprite();
        s.imageIds = new int[] {IMG_COMBO, IMG_COMBO, IMG_COMBO, IMG_COMBO, IMG_COMBO, IMG_COMBO};
        // Five empty frames push the two labels to indices 5 and 6.
        for (int i = 0; i < 5; i++) s.frames.add(f());
        s.frames.add(f().rect(2, 0, 40, 14, 0xFF8000));          // 5: "hits" label
        s.frames.add(f().rect(2, -2, 44, 18, 0xFFFF00));         // 6: label, pop
        // Sequence 2 alternates the pop frame with the plain label; the others hold the label.
        for (int a = 0; a < 6; a++) s.seqs.add(a == 2 ? seq(null, 6, 2, 5, 2) : seq(null, 5, 10));
        return s;
    }

    static Sprite hud() {                               // 9: 0 top-left, 1 coin, 12 bottom bar
        Sprite s = new Sprite();
        s.frames.add(f());
        s.frames.add(f().rect(2, 2, 36, 36, 0x3060C0).box(40, 18, 68, 21, 0xFFFFFF));
        s.frames.add(f().rect(0, 0, 14, 14, 0xFFD040));
        Frame bar = f().rect(0, 0, 240, 32, 0x202020).box(22, 4, 19, 19, 0xFFFFFF).box(58, 4, 19, 19, 0xFFFFFF);
        int[] skillX = {95, 128, 164, 200};
        for (int i = 0; i < 4; i++) bar.rect(skillX[i], 6, 18, 18, PALETTE[i + 1]);
        s.frames.add(bar);
        // Sequence 0 shows frame 1, sequence 1 frame 2 and sequence 12 the bar; the rest show the
        // empty frame 0.
        for (int a = 0; a < 13; a++) s.seqs.add(seq(null, a == 0 ? 1 : a == 1 ? 2 : a == 12 ? 3 : 0, 10));
        return s;
    }

    static Sprite tally() {                             // 18: 0 title, 1 banner, 2 hero, 3..8 markers
        Sprite s = new Sprite();
        s.frames.add(f().rect(0, 0, 240, 30, 0x806020));
        s.frames.add(f().rect(0, 0, 240, 24, 0x604020));
        s.frames.add(f().rect(0, -20, 16, 20, 0x3060C0));
        s.frames.add(f().rect(0, 0, 40, 14, 0xE0C080));
        // Sequences 3..8 all show the marker frame.
        for (int a = 0; a < 9; a++) s.seqs.add(seq(null, Math.min(a, 3), 6));
        return s;
    }

    static Sprite tutorial() {                          // 20: 0 nothing, 1..8 blinking hint marks
        Sprite s = new Sprite();
        s.frames.add(f());
        int[][] mark = {{-3, -72, 6, 14}, {-34, -30, 14, 6}, {20, -30, 14, 6}, {-20, -70, 40, 6},
                        {14, -44, 10, 10}, {-3, 4, 6, 14}, {-24, -60, 48, 6}, {-24, -20, 48, 6}};
        for (int[] m : mark) s.frames.add(f().rect(m[0], m[1], m[2], m[3], 0xFFFF00));
        // Sequence a blinks frame a against the empty frame 0, 4 ticks each.
        for (int a = 0; a < 9; a++) s.seqs.add(a == 0 ? seq(null, 0, 4) : seq(null, a, 4, 0, 4));
        return s;
    }

    static Sprite titleCard() {                         // 22: 3 image elements; cmd 51/52 patch elements 2 and 1
        Sprite s = new Sprite();
        s.imageIds = new int[] {IMG_CARD};
        s.transforms = new int[11][];
        // One transform per 20 px band of the 220 px card sheet: band t starts at y t * 20.
        for (int t = 0; t < 11; t++) s.transforms[t] = new int[] {0, 0, t * 20, 120, 20};
        // Three image elements, all on transform 0 to begin with.
        s.frames.add(f().img(0, -60, -30).img(0, -60, -10).img(0, -60, 10));
        s.seqs.add(seq(null, 0, 30));
        return s;
    }

    static Sprite prompt() {                            // 63: 0 intro, 1 waits for a key, 2 outro
        Sprite s = new Sprite();
        s.frames.add(f().rect(-80, -30, 160, 60, 0x204080));
        s.frames.add(f().rect(-80, -30, 160, 60, 0x204080).rect(-70, 10, 30, 12, 0x30C030).rect(40, 10, 30, 12, 0xC03030));
        s.seqs.add(seq(null, 0, 10));
        s.seqs.add(seq(null, 1, 10));
        s.seqs.add(seq(null, 0, 10));
        return s;
    }

    // 52: overlay panels and cursors; params[1], [2] = panel width, height (read & 0xFF).
    static final Object[][] PANELS = {  // sequence, w, h, filled?, colour
        {0, 100, 22, 1, 0xD0B080},  {1, 100, 22, 1, 0xFFB040},  // list row, highlighted row
        {2, 200, 220, 1, 0xE0D0A0}, {3, 100, 20, 0, 0xFFFF00},  // status panel, its cursor
        {4, 200, 200, 1, 0xE0D0A0}, {5, 25, 25, 0, 0xFFFF00},   // item screen, grid cursor
        {6, 120, 90, 1, 0xE0D0A0},  {11, 200, 190, 1, 0xE0D0A0}, // quantity, shop
        {21, 200, 220, 1, 0xE0D0A0}, {23, 140, 160, 1, 0xE0D0A0}, // attributes, options
        {26, 8, 8, 1, 0xFF4000},    {29, 8, 8, 1, 0xFF4000},     // tab arrow / list mark, cursor
        {30, 200, 180, 1, 0xE0D0A0}, {31, 132, 3, 1, 0xC08040},   // training, list frame
    };

    static Sprite panels() {
        Sprite s = new Sprite();
        s.frames.add(f());
        // Sequences are placed by their number; numbers up to 31 that are not in PANELS get the
        // empty frame 0.
        Seq[] seqs = new Seq[32];
        for (Object[] pn : PANELS) {
            int w = (int) pn[1], h = (int) pn[2], rgb = (int) pn[4];
            s.frames.add((int) pn[3] == 1 ? f().rect(0, 0, w, h, rgb).box(0, 0, w - 1, h - 1, 0x604020)
                                          : f().box(0, 0, w - 1, h - 1, rgb));
            // The frame index is that of the frame just added.
            seqs[(int) pn[0]] = seq(p(0, w, h, 0, 0), s.frames.size() - 1, 10);
        }
        for (int i = 0; i < 32; i++) s.seqs.add(seqs[i] != null ? seqs[i] : seq(null, 0, 10));
        return s;
    }

    // ================================================================ /s stage tiles
    static final int COLS = 30, ROWS = 20;              // 480 x 320 px of 16 x 16 tiles
    /**
     * Rows 11..17 are the street, y 176 to 287: the range WalkTest meets at its walls.
     */
    static boolean walkable(int row) { return row >= 11 && row <= 17; }

    static byte[] street() {
        Bin b = new Bin().b(3);                         // layers: 0 ground, 1 overlay, 2 collision
        // Layer 0 holds tile numbers as shorts, layer 1 is empty, and layer 2 holds collision as
        // bytes, where 1 lets the hero walk.
        for (int layer = 0; layer < 3; layer++) {
            b.b(0).s(COLS).s(ROWS).b(16).b(16);         // s8 type, s16 cols, s16 rows, s8 tileW, s8 tileH
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS; c++) {
                    if (layer == 0) b.s(walkable(r) ? 1 : 2);        // tile number + 1: street / wall
                    else if (layer == 1) b.s(0);                     // empty
                    else b.b(walkable(r) ? 1 : 0);                   // last layer bytes: 0 blocks
                }
        }
        return b.bytes();
    }

    // ================================================================ /map scripts
    // Script opcodes (Actor.runScriptCmd); a jump to label L stores L-1 (the engine advances after
    // jumping); the last command of a script is never run, so every script ends with an extra END.
    // Arguments after the opcode:  2 SET var, op (0 = set), mode (0 = literal), literal, var
    //   3 IF var, cmp, mode (0), literal, var, target-if-false   4 GOTO target   9 END
    //   11 TALK speaker, text, portrait 0..5 (-1 none), right   12 PAGES text x9, -, -, close (1)
    //   13 NOTICE / 55 BANNER title, text, sub   14 YESNO var   15 NAME   16 CHOICE text x6 (-1 skips), var
    //   17 TALLY   18 TUTORIAL   20 LOCK / 21 UNLOCK actor   28 RESPAWN actor, enable (1)   32 END_STAGE
    //   37 GO -, -, level (>= 1000 ending), entry, x, y, left (1)   48 SHOP mode (0 shop, 1 sell), filter (0 = all priced), id x40
    //   51 CARD / 52 CARD2 n   54 TRAINING   56 GIVE actor, item, count, equip, message   57 MONEY amount, text, message
    //   0 WAIT ticks   27 WALK actor, anim, speed, x, y (-9999 keeps), wait (1)   29 PATH director, camera actor
    //   30 AUDIO id, -1 (loop music) or 0 (sound)   31 CAMLOCK   33 / 34 WIPE_IN to black / WIPE_OUT back (wait)
    //   35 / 36 LETTERBOX on / off   38 FOCUS actor, 0 snaps
    //   41 UPDATE f   42 FREEZE / 43 UNFREEZE enemies   44 SHAKE ticks, kind 0..2   46 BACKGROUND mode (0 off)
    static final int IF = 3, SET = 2, GOTO = 4, END = 9, TALK = 11, PAGES = 12, NOTICE = 13, YESNO = 14,
        NAME = 15, CHOICE = 16, TALLY = 17, TUTORIAL = 18, LOCK = 20, UNLOCK = 21, RESPAWN = 28,
        END_STAGE = 32, GO = 37, SHOP = 48, CARD = 51, CARD2 = 52, TRAINING = 54, BANNER = 55, GIVE = 56, MONEY = 57,
        WAIT = 0, WALK = 27, PATH = 29, AUDIO = 30, CAMLOCK = 31, WIPE_IN = 33, WIPE_OUT = 34,
        LETTERBOX = 35, NO_LETTERBOX = 36, FOCUS = 38,
        UPDATE = 41, FREEZE = 42, UNFREEZE = 43, SHAKE = 44, BACKGROUND = 46;
    static final int EQ = 4, LT = 0;                    // cmd 3 comparisons
    static final int V_TOP = 10, V_SUB = 11, V_YES = 12, V_GIFT = 13;   // script variables

    static final class Script {
        /**
         * Labels hold command indices and are looked up only in writeTo, so a jump may name a
         * label defined later.
         */
        final int owner; final List<Object[]> cmds = new ArrayList<>(); final Map<String, Integer> labels = new HashMap<>();
        Script(int owner) { this.owner = owner; }
        Script c(Object... cmd) { cmds.add(cmd); return this; }          // opcode, args; String = label
        Script at(String label) { labels.put(label, cmds.size()); return this; }
        void writeTo(Bin b) {
            b.s(owner).s(cmds.size());
            for (Object[] cmd : cmds) {
                // The argument count is a byte; shop() with its 42 arguments stays under 128.
                b.b((Integer) cmd[0]).b(cmd.length - 1);                  // s8 opcode ; s8 n ; n x s16
                for (int k = 1; k < cmd.length; k++)
                    b.s(cmd[k] instanceof String ? labels.get(cmd[k]) - 1 : (Integer) cmd[k]);
            }
        }
    }

    static Object[] shop(int mode) {                    // 48, mode 0 shop (filter 0: all priced items) / 1 sell, 40 ids
        // Opcode, mode, filter 0, then 40 item ids, all -1.
        Object[] c = new Object[43];
        c[0] = SHOP; c[1] = mode; c[2] = 0;
        for (int k = 3; k < 43; k++) c[k] = -1;
        return c;
    }

    // Section 0: objects by slot. {type, anim, flags, x, y, bounds x1,y1,x2,y2, params...}
    static final int S0_PICKUP = 0, S0_HERO = 1, S0_ENEMY = 2, S0_NPC = 3, S0_DIRECTOR = 4;
    /**
     * The row index is the actor slot that scripts name (S0_*). The first 9 fields are fixed; the
     * rest are params.
     */
    static final int[][] OBJECTS0 = {
        {17, 9, 0, 40, 240, -8, -8, 8, 8},                          // partner pick-up (kind 9): partner type = slot 0
        {HERO, 0, 0, 80, 240, -8, -4, 8, 4, 0, 0},                  // hero; params[1] = 0: no aggro
        {ENEMY, 0, 8, 320, 240, -12, -4, 12, 4,                     // enemy, starts disabled (8), standing
            60, 0, 0, 100, 50, 0, 0, 0, 0, 0},                      // hp, entry, drop kind, drop %, damage, -, aggro res., throw, ammo, shot
        {NPC, 0, 0, 160, 240, -20, -10, 20, 10},                    // NPC, script when the hero enters the bounds
        {DIRECTOR, 0, 8, 160, 240, 0, 0, 0, 0},                     // plays path group 0 (cmd 29); disabled until then
        {17, 3, 0, 40, 184, -8, -8, 8, 8},                          // score pick-up (kind 3) at the top wall
    };
    /**
     * Text ids start at 0 in section 0, so a script's text argument is the index in this table.
     */
    static final String[] TEXTS0 = {
        "Wang", "Hello! What can I do for you?",                                         // 0, 1
        "Shop", "Train", "Errands", "Shows", "Travel", "Leave",                          // 2..7 top menu
        "Gift", "Tutorial", "Tally", "Name", "Fight", "Back",                            // 8..13
        "Story", "Card 1", "Card 2", "Notice", "Banner",                                 // 14..18
        "Section 1", "Entry 1", "Ending",                                                // 19..21
        "Long ago...", "The story begins here.", "News", "Trouble on the street!", "Take care", // 22..26
        "You got 30000 money.", "I {cFF4040}already{cFFFFFF} gave you a gift.",          // 27, 28
        "\u827e\u4e9a", "So my name is \u827e\u4e9a.^I will remember it.^Glad to meet you.^Good luck, \u827e\u4e9a!", // 29, 30: the default name
        "Sell", "Scene",                                                                  // 31, 32
    };

    /**
     * Each IF jumps to its label when its test fails, so each branch runs only for its own row.
     * Under "t4c", rows 0..2 (Section 1, Entry 1, Ending) go on to the yes/no box, and row 3
     * (Back) returns to the menu.
     */
    static Script npcScript() {
        return new Script(S0_NPC)
            .c(LOCK, S0_HERO)
            .c(TALK, 0, 1, 0, 0)                                       // speaker, text, portrait 0 (image 8), left
            .at("menu").c(CHOICE, 2, 3, 4, 5, 6, 7, V_TOP)             // 6 texts, result variable
            .c(IF, V_TOP, EQ, 0, 0, 0, "t1").c(shop(0)).c(GOTO, "menu")
            .at("t1").c(IF, V_TOP, EQ, 0, 1, 0, "t2").c(TRAINING).c(GOTO, "menu")
            .at("t2").c(IF, V_TOP, EQ, 0, 2, 0, "t3")
                .c(CHOICE, 8, 9, 10, 11, 12, 13, V_SUB)
                .c(IF, V_SUB, EQ, 0, 0, 0, "s1b")
                    .c(IF, V_GIFT, EQ, 0, 0, 0, "given")
                    .c(GIVE, S0_HERO, 0, 1, 0, 1)                      // actor, item, count, equip, show message
                    .c(GIVE, S0_HERO, 3, 5, 1, 1)                      // 5 HP potions, equipped (slot 3)
                    .c(MONEY, 30000, 27, 1)                            // money, text, show message
                    .c(SET, V_GIFT, 0, 0, 1, 0)                        // var, op set, literal mode, value
                    .c(GOTO, "menu")
                    .at("given").c(TALK, 0, 28, 0, 0).c(GOTO, "menu")
                .at("s1b").c(IF, V_SUB, EQ, 0, 1, 0, "s1c").c(TUTORIAL).c(GOTO, "menu")
                .at("s1c").c(IF, V_SUB, EQ, 0, 2, 0, "s1d").c(TALLY).c(GOTO, "menu")
                .at("s1d").c(IF, V_SUB, EQ, 0, 3, 0, "s1e").c(NAME).c(TALK, 29, 30, 1, 1).c(GOTO, "menu")  // portrait 1, right
                .at("s1e").c(IF, V_SUB, EQ, 0, 4, 0, "menu").c(RESPAWN, S0_ENEMY, 1).c(GOTO, "end")
            .at("t3").c(IF, V_TOP, EQ, 0, 3, 0, "t4")
                .c(CHOICE, 14, 15, 16, 17, 18, 13, V_SUB)
                .c(IF, V_SUB, EQ, 0, 0, 0, "s2b")
                    .c(PAGES, 22, 23, -1, -1, -1, -1, -1, -1, -1, 0, 0, 1).c(GOTO, "menu")   // 9 texts, -, -, close
                .at("s2b").c(IF, V_SUB, EQ, 0, 1, 0, "s2c").c(CARD, 0).c(GOTO, "menu")
                .at("s2c").c(IF, V_SUB, EQ, 0, 2, 0, "s2d").c(CARD2, 1).c(GOTO, "menu")
                .at("s2d").c(IF, V_SUB, EQ, 0, 3, 0, "s2e").c(NOTICE, 24, 25, 26).c(GOTO, "menu")
                .at("s2e").c(IF, V_SUB, EQ, 0, 4, 0, "menu").c(BANNER, 24, 25, 26).c(GOTO, "menu")
            .at("t4").c(IF, V_TOP, EQ, 0, 4, 0, "end")
                .c(CHOICE, 19, 20, 21, 13, 31, 32, V_SUB)
                .c(IF, V_SUB, EQ, 0, 4, 0, "t4b").c(shop(1)).c(GOTO, "menu")
                .at("t4b").c(IF, V_SUB, EQ, 0, 5, 0, "t4c")
                    .c(LETTERBOX).c(AUDIO, 13, -1).c(AUDIO, 2, 0).c(FOCUS, S0_NPC, 0).c(SHAKE, 20, 0).c(BACKGROUND, 1)
                    .c(UNFREEZE).c(WAIT, 10).c(FREEZE).c(UPDATE, 0)
                    .c(PATH, S0_DIRECTOR, S0_NPC)                              // the NPC walks right and back
                    .c(CAMLOCK).c(WALK, S0_HERO, 1, 4, 100, -9999, 1)          // hero walks to x 100, waits
                    .c(WIPE_IN).c(WAIT, 10)                                    // black while the scene is put back
                    .c(BACKGROUND, 0).c(FOCUS, S0_HERO, 0).c(NO_LETTERBOX).c(WIPE_OUT).c(AUDIO, 0, -1).c(GOTO, "menu")
                .at("t4c").c(IF, V_SUB, LT, 0, 3, 0, "menu")
                .c(YESNO, V_YES)
                .c(IF, V_YES, EQ, 0, 1, 0, "menu")
                .c(UNLOCK, S0_HERO)
                .c(IF, V_SUB, EQ, 0, 0, 0, "g1").c(GO, 0, 0, 1, 0, 40, 240, 0).c(END)        // -, -, level, entry, x, y, left
                .at("g1").c(IF, V_SUB, EQ, 0, 1, 0, "g2").c(GO, 0, 0, 0, 1, 400, 240, 1).c(END)
                .at("g2").c(GO, 0, 0, 1000, 0, 0, 0, 0).c(END)
            .at("end").c(UNLOCK, S0_HERO).c(END)
            .c(END);                                                   // terminator, never run
    }
    static byte[] section0() {
        Bin b = new Bin();
        level(b, TEXTS0, 0, OBJECTS0);
        // One path group of 41 frames, for two actors.
        b.b(1).s(41).b(2);                               // 1 path group: 41 frames, 2 actors
        b.s(S0_DIRECTOR).b(1);                           // keys: frame, animation, -, x, y, bits (2 hidden)
        // The director's only key hides it (bits 2) from frame 0.
        key(b, 0, 160, 2);
        b.s(S0_NPC).b(3);
        key(b, 4, 160, 0); key(b, 20, 200, 0); key(b, 40, 160, 0);   // first key after the path's start
        // One script follows.
        b.b(1);
        npcScript().writeTo(b);
        return b.bytes();
    }

    static void key(Bin b, int frame, int x, int bits) {  // path key, animation 0, y 240
        // Frame, animation 0, a zero byte, x, y 240, bits.
        b.s(frame).s(0).b(0).s(x).s(240).b(bits);
    }

    // Section 1: hero, and a sign that offers the way back. Beyond the sign (street y 176..287):
    // triggers of a boss wave and a next wave across the street, the level's end on the top lane,
    // a gate that ends the stage on the bottom lane, and a chase that ends once the camera (its
    // left edge, hero x - 120) passes the finish flag at x 224, i.e. with the hero at x 344.
    // Each wave trigger brings (respawns) its enemy, which waits hidden until then.
    static final int S1_GATE = 5, S1_BOSS = 8, S1_WAVE = 9;
    static final int[][] OBJECTS1 = {
        {HERO, 0, 0, 40, 240, -8, -4, 8, 4, 0, 0},
        {NPC, 0, 0, 120, 240, -16, -8, 16, 8},
        trigger(180, -64, 47, 2, S1_BOSS),                          // boss wave
        trigger(250, -64, 47, 0, S1_WAVE),                          // next wave
        trigger(300, -64, -48, 1, -1),                              // end of level: y 176..192
        {NPC, 0, 0, 300, 280, -16, -8, 16, 7},                      // gate: y 272..287
        {CHASE, 2, 0, 224, 200, -8, -8, 8, 8},                      // runner (Actor.chaser)
        {CHASE, 3, 0, 224, 200, -8, -8, 8, 8},                      // finish flag
        {ENEMY, 0, 16, 260, 240, -12, -4, 12, 4, 60, 0, 0, 100, 50, 0, 0, 0, 0, 0}, // boss wave's enemy, hidden (16)
        {ENEMY, 0, 16, 330, 240, -12, -4, 12, 4, 60, 0, 0, 100, 50, 0, 0, 0, 0, 0}, // next wave's enemy, hidden
    };
    static final String[] TEXTS1 = {"Sign", "This is section 1. Go back?",       // texts 40, 41
        "Gate", "The street ends here. End the stage?"};                         // 42, 43

    /** Type 3, condition 0 (the hero touches the bounds), no watched slots, one respawned slot (-1 none), hold 0. */
    static int[] trigger(int x, int y1, int y2, int outcome, int brings) {
        // Bounds run from 240 + y1 to 240 + y2. trigger(300, -64, -48, ...) covers y 176..192; the
        // two wave triggers cover y 176..287, the whole street.
        return new int[] {TRIGGER, 0, 0, x, 240, -4, y1, 4, y2,
            -1, -1, -1, -1, -1, -1, brings, -1, -1, -1, -1, -1, 0, outcome, 0, -1};   // 6 brings, 13 outcome, 15 scroll: keep
    }

    static byte[] section1() {
        Bin b = new Bin();
        level(b, TEXTS1, 40, OBJECTS1);
        // No path groups, and two scripts: one owned by slot 1 (the sign), one by the gate.
        b.b(0);
        b.b(2);
        // Yes at the sign goes back to section 0, entry 0, x 80; no only unlocks the hero.
        new Script(1)
            .c(LOCK, 0).c(TALK, 40, 41, -1, 0).c(YESNO, V_YES).c(UNLOCK, 0)
            .c(IF, V_YES, EQ, 0, 1, 0, "end").c(GO, 0, 0, 0, 0, 80, 240, 0)
            .at("end").c(END).c(END)
            .writeTo(b);
        // Yes at the gate ends the stage.
        new Script(S1_GATE)
            .c(LOCK, 0).c(TALK, 42, 43, -1, 0).c(YESNO, V_YES).c(UNLOCK, 0)
            .c(IF, V_YES, EQ, 0, 1, 0, "end").c(END_STAGE)
            .at("end").c(END).c(END)
            .writeTo(b);
        return b.bytes();
    }

    /** loadLevelData: u8 a, u8 b, a bytes, s16 p + p preload ids, b shorts, texts, actor records. */
    static void level(Bin b, String[] texts, int firstText, int[][] objects) {
        // a = 0 and b = 0, with no preload ids.
        b.b(0).b(0).s(0);
        b.s(texts.length);
        // Text ids run from firstText, so section 1's texts are 40..43.
        for (int i = 0; i < texts.length; i++) b.s(firstText + i);
        for (String t : texts) b.utf(t);
        b.s(objects.length);
        for (int[] o : objects) {                        // Actor.readFrom
            // params counts the fields past the 9 fixed ones, and their byte size is written: the
            // hero's 11-field row gives 2 params, 4 bytes.
            int params = o.length - 9;
            b.s(0).b(o[0]).b(o[1]).i(o[2]).b(10).b(params * 2).s(o[3]).s(o[4]);  // z 10: ground = y
            for (int k = 5; k < o.length; k++) b.s(o[k]);                        // bounds, params
        }
    }

    // ================================================================ writers
    /** Packed container: u16 n ; n x {u32 end ; u16 0xFFFF} ; data. */
    static byte[] container(byte[]... entries) {
        Bin b = new Bin().s(entries.length);
        // Ends are running totals: entries of 3 and 5 bytes give 3 and 8. The data starts after
        // the 2 + 6n byte index.
        int end = 0;
        for (byte[] e : entries) b.i(end += e.length).s(0xFFFF);
        for (byte[] e : entries) b.raw(e);
        return b.bytes();
    }

    /** Big-endian byte writer. */
    static final class Bin {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bo);
        /**
         * writeByte and writeShort keep the low 8 and 16 bits, so 0xFFFF and -1 write the same
         * short. writeUTF writes modified UTF-8 behind a 2-byte length.
         */
        Bin b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bin s(int v) { try { d.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bin i(int v) { try { d.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bin utf(String v) { try { d.writeUTF(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bin raw(byte[] v) { try { d.write(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        byte[] bytes() { return bo.toByteArray(); }
    }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites any earlier file of that name.
        Files.write(OUT.resolve(name), data);
    }
}
