import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build-time generator of the game's data files (texts, placeholder art, fonts, tables, sounds).
 * Usage: java -Djava.awt.headless=true src/build/DataGen.java src/main/data target/classes
 *
 * Each file follows the read order of its loader. A record is an int byte length, then the bytes
 * (GameCanvas.readByteArray); an image record holds a PNG (readImage); a tile sheet is one column
 * of frames (TileLayer); a string table is an int count, then readUTF strings (loadStrings). The
 * art is placeholder: one solid shape per image or frame, in colours that tell things apart.
 */
public class DataGen {
    interface Painter {
        void paint(Graphics2D g, int w, int h, int frame);
    }

    /** Frames in every sprite sheet; covers the highest frame index the painters use (15). */
    static final int FRAMES = 16;

    static Path out;
    static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    static final DataOutputStream data = new DataOutputStream(bytes);
    static Font face;

    public static void main(String[] args) throws Exception {
        Path src = Path.of(args[0]);
        out = Path.of(args[1]);
        File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        face = ttf.exists() ? Font.createFont(Font.TRUETYPE_FONT, ttf) : new Font("DejaVu Sans", Font.PLAIN, 1);

        // language.bin is plain text (count, names, codes, one a line) and is copied as it is.
        List<String> langs = Files.readAllLines(src.resolve("language.bin"));
        write("language.bin", Files.readAllBytes(src.resolve("language.bin")));
        int count = Integer.parseInt(langs.get(0).trim());
        List<String> scenes = Files.readAllLines(src.resolve("scenes.txt"));
        StringBuilder used = new StringBuilder(String.join("", langs));
        for (String code : langs.subList(1 + count, 1 + 2 * count)) {
            strings(src, code + "/menu", 43, used);
            strings(src, code + "/misc", 80, used);
            strings(src, code + "/dialogue", scenes.size(), used);
        }
        StringBuilder set = new StringBuilder();
        for (char c = 33; c < 127; c++) {
            set.append(c);
        }
        used.chars().filter(c -> c > 126 && set.indexOf(String.valueOf((char) c)) < 0).forEach(c -> set.append((char) c));
        font("font-12x11.cf", set.toString(), 0xFFFFFF);
        font("font-12x11g.cf", set.toString(), 0xFFD040);

        // Sounds, types BoardCanvas.resourceFlags {0, 0, 0, 0, 1}: four MIDI tracks, then the
        // effects clip that GameCanvas.queueTrack plays in segments of up to 35.9 s.
        put(midi(0, 2, 60, 64, 67, 72, 67, 64, 60, 0, 62, 65, 69, 74, 69, 65, 62, 0)); // menus, loops
        put(midi(48, 4, 57, 60, 64, 60, 55, 59, 62, 59)); // story scenes, loops
        put(midi(0, 1, 60, 64, 67, 72, 76, 79, 84)); // world cleared
        put(midi(0, 3, 67, 64, 60, 55, 48)); // stage over
        put(amr(36));
        save("s.bin");

        // GameScreen.loadPreloadAssets
        put(image(36, 36, oval(0x3050A0))); // splash behind the loading spinner
        put(image(96, 220, rect(0x1C3A6E))); // panel behind menus and texts
        put(image(4, 220, rect(0x2E5A9E))); // streak drifting over the panel
        put(sheet(60, 82, 5, oval(0xE07020))); // menu mascot, blink steps 0..4
        put(image(120, 24, rect(0x2F7FD0))); // selected menu box
        put(image(120, 24, rect(0x203860))); // unselected menu box
        put(sheet(7, 7, 4, rect(0xFFD040))); // corners of the selected box
        put(image(240, 14, rect(0x284878))); // strip under titles, drawn over the screen body
        put(image(220, 48, rect(0x305070))); // footer of the awards screen
        String[] keys = {"OK", "<", "II", ">>", "*"}; // soft keys: select, back, menu, skip, blast
        int[] keyColors = {0x30A040, 0xC03030, 0x3060C0, 0x8040A0, 0xC09010};
        put(sheet(17, 17, 5, (g, w, h, f) -> {
            rect(keyColors).paint(g, w, h, f);
            g.setColor(Color.WHITE);
            g.setFont(face.deriveFont(Font.BOLD, 9f));
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.drawString(keys[f], (w - g.getFontMetrics().stringWidth(keys[f])) / 2, 12);
        }));
        put(image(240, 20, rect(0x101830))); // bottom bar under the soft-key icons
        save("preload.bin");

        // GameScreen.loadUiAssets
        put(image(240, 320, rect(0x0C1E40))); // menu background
        put(sheet(22, 22, 4, (g, w, h, f) -> { // arrows up, down, left, right
            int[][] p = {{0, 11, 22, 16, 0, 16}, {0, 11, 22, 6, 22, 6}, {16, 0, 16, 6, 11, 22}, {6, 22, 6, 16, 11, 0}};
            g.setColor(new Color(0xFFC030));
            g.fillPolygon(Arrays.copyOf(p[f], 3), Arrays.copyOfRange(p[f], 3, 6), 3);
        }));
        put(sheet(26, 31, 7, oval(0xFFD700))); // star earned, per award
        put(sheet(26, 31, 7, oval(0x505860))); // star missing
        put(image(26, 26, rect(0x304060))); // award slot
        put(image(32, 32, rect(0x60C0FF))); // selected award slot
        put(image(240, 25, rect(0x1A2A48))); // award bar
        put(image(240, 61, (g, w, h, f) -> { // top bar; leaves the meter at y 5..21 open
            g.setColor(new Color(0x203050));
            g.fillRect(0, 24, w, h - 24);
        }));
        put(sheet(61, 54, 7, oval(hues(7, .9f)))); // power mode 0..6
        put(sheet(61, 54, 7, oval(0xFFFFFF))); // power mode changing
        put(sheet(22, 22, 4, oval(0xFFD040))); // collected stars
        put(image(54, 56, rect(0xFFA000))); // five stars: blast ready
        put(image(2, 7, rect(0xFF4040))); // one tick of the boss's life bar
        put(image(200, 120, rect(0x203860))); // awards window
        put(image(200, 14, rect(0x4070B0))); // awards window header
        put(image(120, 100, oval(0xC06020))); // results mascot
        save("ui.bin");
        for (int c : hues(7, .9f)) {
            put(image(80, 96, oval(c)));
        }
        save("awards.bin");
        for (int c : hues(6, .6f)) {
            put(image(150, 100, rect(c)));
        }
        save("minigames.bin");

        // res.bin: Banner scene entries (script id, scroll image, level, text index), Melody's tone
        // tables, then Sprite.loadAssets.
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (int i = 0; i < scenes.size(); i++) {
            for (String v : scenes.get(i).trim().split(" +")) {
                entries.write(Integer.parseInt(v));
            }
            entries.write(i);
        }
        put(entries.toByteArray());
        int[] kinds = {0, 1, 3, 4}; // breakable block kinds
        for (int t = 0; t < 5; t++) { // 6 by 8 cells, -1 empty
            byte[] cells = new byte[48];
            for (int i = 0; i < 48; i++) {
                cells[i] = (byte) ((i / 6 + i % 6 + t) % 3 == 0 ? -1 : kinds[(i / 6 + t) % 4]);
            }
            put(cells);
        }
        for (int sin = 0; sin < 2; sin++) { // cos, then sin, 256 steps scaled by 1 << 14
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            DataOutputStream shorts = new DataOutputStream(table);
            for (int i = 0; i < 256; i++) {
                double a = Math.PI * i / 128;
                shorts.writeShort((int) Math.round((sin == 0 ? Math.cos(a) : Math.sin(a)) * 16384));
            }
            put(table.toByteArray());
        }
        // Frame sizes are ValueTables.tileX x tileY: balls, paddles, blocks (small, big,
        // narrow, then the two crack sheets), enemies, items, shots, effects.
        int[] blocks = new int[FRAMES];
        int[] blockColors = {0x40B040, 0x3070E0, 0x909090, 0xE0C030, 0xE04040}; // kinds 0..4
        for (int f = 0; f < FRAMES; f++) {
            blocks[f] = blockColors[f < 2 ? 0 : f < 5 ? 1 : f < 8 ? 2 : f < 13 ? 3 : 4]; // Sprite.frameOffsets
        }
        int[] ws = {16, 60, 48, 40, 29, 24, 24, 20, 24, 24, 36, 30, 65, 24, 10, 24, 15, 13};
        int[] hs = {16, 20, 20, 20, 20, 12, 24, 30, 12, 24, 55, 55, 70, 24, 20, 24, 20, 13};
        Painter[] ps = {oval(0xFFFFFF), box(0x40C0FF), box(0x40C0FF), box(0x40C0FF), box(0x40C0FF),
                box(blocks), box(blocks), box(blocks), box(0xD0D0D0), box(0xD0D0D0),
                oval(0xC040C0), oval(0x9040E0), oval(0xE02060), oval(hues(10, 1f)), rect(0xFF8000),
                oval(0xFFFF80), oval(0xFFFFFF), oval(0xFFC0C0)};
        for (int i = 0; i < ws.length; i++) {
            put(sheet(ws[i], hs[i], FRAMES, ps[i]));
        }
        put(image(32, 8, oval(0x202020))); // enemy shadows by type
        put(image(28, 8, oval(0x202020)));
        put(image(60, 12, oval(0x202020)));
        put(sheet(24, 27, FRAMES, rect(0x60E0FF))); // blast sweeping the board
        put(image(16, 8, rect(0x40C0FF))); // barrier
        put(image(16, 8, rect(0xFFFFFF))); // barrier flashing
        save("res.bin");

        // CharacterSprite.loadResources: blast burst, 15 body layers, 7 state images
        put(sheet(96, 96, FRAMES, oval(0xFFFF60)));
        int[] lw = {45, 34, 38, 60, 52, 29, 23, 48, 44, 40, 34, 48, 41, 83, 51}; // ValueTables.LAYER_TILE_WIDTHS
        int[] lh = {29, 22, 64, 51, 29, 22, 12, 40, 27, 30, 16, 32, 30, 66, 29}; // LAYER_TILE_HEIGHTS
        int[] lc = hues(15, .8f);
        for (int i = 0; i < 15; i++) {
            put(sheet(lw[i], lh[i], FRAMES, oval(lc[i])));
        }
        for (int x : new int[] {21, 27, 13, 23, 22, 22, 36}) { // ValueTables.imageOriginX
            put(image(2 * x, 12, rect(0x806040)));
        }
        save("avatar.bin");
        for (int c : hues(5, .35f)) { // speakers behind the scene text
            put(image(240, 72, rect(c)));
        }
        save("portraits.bin");

        // Scene images (Banner frames, window 238 x 178): cs0 holds two backgrounds, two signs,
        // then two images per bonus stage entry; cs1..cs8 a background and cueImageCounts - 1
        // shapes.
        put(image(238, 178, rect(0x101830)));
        put(image(238, 178, rect(0x283878)));
        put(image(76, 36, rect(0xE0E0E0)));
        put(image(76, 36, rect(0xA0A0A0)));
        for (int c : hues(6, .9f)) {
            put(image(120, 40, rect(c)));
            put(image(120, 40, rect(new Color(c).darker().getRGB())));
        }
        save("cs0.bin");
        int[] cueImageCounts = {0, 1, 1, 1, 4, 4, 2, 5, 7}; // GameScreen.cueImageCounts
        for (int k = 1; k < 9; k++) {
            put(image(238, 178, rect(hues(9, .3f)[k])));
            for (int i = 1; i < cueImageCounts[k]; i++) {
                put(image(48, 48, oval(hues(7, .9f)[i])));
            }
            save("cs" + k + ".bin");
        }

        // Chapter boards, two records per ordinary world: 10 x 12 block kinds (-1 empty, 5..9 the
        // big kinds two rows tall), then 3-byte enemy records (kind 0..3 walkers, 4 the boss; x, y).
        for (int c = 0; c < 3; c++) {
            int worlds = c < 2 ? 9 : 12; // chapters 1 and 2 have 3 bonus stages among 12 worlds
            for (int b = 0; b < worlds; b++) {
                boolean boss = b == worlds - 1;
                byte[] cells = new byte[120];
                Arrays.fill(cells, (byte) -1);
                for (int r = 1; r <= (boss ? 3 : 5); r++) {
                    for (int x = 0; x < 10; x++) {
                        if ((x + r + b) % 7 != 0) {
                            cells[r * 10 + x] = (byte) kinds[(r + b + c) % 4];
                        }
                    }
                }
                if (b % 3 == 1) {
                    cells[71] = cells[78] = 2;
                }
                if (b % 2 == 0 && !boss) {
                    cells[74] = (byte) (5 + kinds[b % 4]);
                }
                put(cells);
                put(boss ? new byte[] {4, 4, 3} : b % 3 == 2 ? new byte[] {(byte) (b % 4), 1, 6} : new byte[0]);
            }
            save("chapter" + c + ".bin");
        }

        // Board backgrounds, and GameScreen.backgroundPaths: three logos, the title, and title
        // overlays for languages 1..4.
        for (int i = 0; i < 4; i++) {
            write("bg" + i + ".png", image(240, 240, oval(hues(4, .35f)[i])));
        }
        String[] intro = {"cn", "gf", "rsg", "title0", "title1", "title2", "title3", "title4"};
        int[] introColors = hues(8, .6f);
        for (int i = 0; i < 8; i++) {
            write(intro[i] + ".png", i == 3 ? image(240, 320, rect(0x102850))
                    : image(i < 3 ? 160 : 120, i < 3 ? 80 : 40, rect(introColors[i])));
        }
    }

    static void put(byte[] record) throws IOException {
        data.writeInt(record.length);
        data.write(record);
    }

    static void save(String name) throws IOException {
        write(name, bytes.toByteArray());
        bytes.reset();
    }

    static void write(String name, byte[] content) throws IOException {
        Path p = out.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, content);
    }

    static void strings(Path src, String name, int min, StringBuilder used) throws IOException {
        List<String> lines = Files.readAllLines(src.resolve(name + ".txt"));
        if (lines.size() < min) {
            throw new IOException(name + ".txt needs " + min + " lines");
        }
        data.writeInt(lines.size());
        for (String s : lines) {
            data.writeUTF(s);
            used.append(s);
        }
        save(name + ".bin");
    }

    /**
     * BitmapFont's format: a skipped byte, letter spacing, space width, line height, default width,
     * char height; the keys placed by BitmapFont.indexOf's probing, the hash mask; x, y, width,
     * height, y offset per glyph; a short length and the atlas PNG.
     */
    static void font(String name, String set, int rgb) throws IOException {
        Font f = face.deriveFont(11f);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int n = set.length();
        int mask = Integer.highestOneBit(n) * 2 - 1;
        int h = fm.getAscent() + fm.getDescent();
        char[] keys = new char[n];
        int cell = 0;
        for (char c : set.toCharArray()) {
            int k = c & mask;
            while (k >= n || keys[k] != 0) {
                k = k >= n ? 0 : k + 1;
            }
            keys[k] = c;
            cell = Math.max(cell, fm.charWidth(c) + 2);
        }
        BufferedImage atlas = new BufferedImage(16 * cell, (n + 15) / 16 * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setFont(f);
        g.setColor(new Color(rgb));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        data.write(new byte[] {0, 0, (byte) fm.charWidth(' '), (byte) (h + 2), (byte) fm.charWidth('0'), (byte) h});
        data.writeUTF(new String(keys));
        data.writeShort(mask);
        for (int i = 0; i < n; i++) {
            int x = i % 16 * cell;
            int y = i / 16 * h;
            g.drawString(String.valueOf(keys[i]), x, y + fm.getAscent());
            data.writeShort(x);
            data.writeShort(y);
            data.write(new byte[] {(byte) fm.charWidth(keys[i]), (byte) h, 0});
        }
        byte[] png = png(atlas);
        data.writeShort(png.length);
        data.write(png);
        save(name);
    }

    static byte[] midi(int program, int step, int... notes) throws Exception {
        Sequence s = new Sequence(Sequence.PPQ, 4);
        Track t = s.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        for (int i = 0; i < notes.length; i++) {
            if (notes[i] > 0) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), i * step));
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), (i + 1) * step));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        MidiSystem.write(s, 0, b);
        return b.toByteArray();
    }

    /** An AMR-NB file of silence: the magic, then 50 NO_DATA frames (20 ms each) a second. */
    static byte[] amr(int seconds) {
        byte[] b = Arrays.copyOf("#!AMR\n".getBytes(), 6 + 50 * seconds);
        Arrays.fill(b, 6, b.length, (byte) 0x7C);
        return b;
    }

    static byte[] image(int w, int h, Painter p) throws IOException {
        return sheet(w, h, 1, p);
    }

    static byte[] sheet(int w, int h, int frames, Painter p) throws IOException {
        BufferedImage im = new BufferedImage(w, h * frames, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < frames; f++) {
            Graphics2D g = im.createGraphics();
            g.translate(0, f * h);
            g.clipRect(0, 0, w, h);
            p.paint(g, w, h, f);
            g.dispose();
        }
        return png(im);
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    static Color color(int[] c, int frame) {
        return new Color(c[Math.min(frame, c.length - 1)]);
    }

    static Painter rect(int... c) {
        return (g, w, h, f) -> {
            g.setColor(color(c, f));
            g.fillRect(0, 0, w, h);
        };
    }

    /** A rectangle one pixel short on the right and bottom, so that neighbours stay apart. */
    static Painter box(int... c) {
        return (g, w, h, f) -> {
            g.setColor(color(c, f));
            g.fillRect(0, 0, w - 1, h - 1);
        };
    }

    static Painter oval(int... c) {
        return (g, w, h, f) -> {
            g.setColor(color(c, f));
            g.fillOval(0, 0, w, h);
        };
    }

    static int[] hues(int n, float brightness) {
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            c[i] = Color.HSBtoRGB(i / (float) n, .7f, brightness);
        }
        return c;
    }
}
