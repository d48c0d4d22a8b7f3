/*
 * Compiles the text sources of a data folder into the binary resource files a game loads. run
 * parses every .txt file in name order, and parse splits each file into header-and-body entries
 * and hands each one to build. build picks a generator by the entry's kind, and each generator
 * returns a payload that starts with its type byte. Payloads are collected in entries by id; run
 * then writes them in id order into res.bin, moving lazy ones to their own files, and texts turns
 * texts.tsv into text.lng. The field where carries the current file and line into every error
 * raised by fail, and fontWidths passes glyph advances from a font entry to a later widths entry.
 */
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Packs the readable game data of src/data into the files ResourceManager reads:
 * res.bin, r&lt;id&gt;.bin (lazy entries) and text.lng.
 *
 * Run: java src/data/Packer.java src/data target/classes/res
 *
 * Every *.txt file of the source folder holds entries; an entry is a header line
 * "= id kind args... [lazy]" followed by its body lines. '#' starts a comment.
 * texts.tsv holds the texts: id, then EN FR IT DE ES separated by tabs (an empty
 * translation repeats the English one). See README.md for the kinds.
 */
public class Packer {
    /** BitmapFont's glyph table: glyph index = position, 16 glyphs a row on the sheet. */
    static final String CHARS = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
            + "\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb"
            + "\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2"
            + "\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa"
            + "\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad";
    /**
     * This order fixes both the column order of texts.tsv after the id and the order of the
     * language blocks in text.lng.
     */
    static final String[] LANGS = { "EN", "FR", "IT", "DE", "ES" };
    /**
     * Lower bound on the id count written to res.bin: ids below this value get a slot even when no
     * entry reaches that high.
     */
    static final int MIN_COUNT = 295;
    /**
     * The family for every drawn label, digit and glyph sheet, so all measured widths and heights
     * come from this font.
     */
    static final String FONT = "DejaVu Sans";

    /** Payloads by id (type byte first); lazy ids get only their flag in res.bin. */
    final TreeMap<Integer, byte[]> entries = new TreeMap<>();
    /**
     * Used as a set: an id is lazy when it is present as a key.
     */
    final Map<Integer, Boolean> lazy = new HashMap<>();
    /**
     * Advance widths by font entry id, filled by font and read by a later widths entry, so the
     * font entry must be parsed first.
     */
    final Map<Integer, byte[]> fontWidths = new HashMap<>();
    /**
     * File name and line of the header being built, or of the texts.tsv line, prefixed to every
     * message of fail.
     */
    String where = "";

    public static void main(String[] args) throws Exception {
        // Headless mode lets the AWT image and font calls run without a display.
        System.setProperty("java.awt.headless", "true");
        if (args.length != 2) throw new IllegalArgumentException("usage: Packer <srcdir> <outdir>");
        new Packer().run(new File(args[0]), new File(args[1]));
    }

    void run(File src, File out) throws Exception {
        // Only .txt files are entries, so texts.tsv is read by texts alone.
        File[] files = src.listFiles((d, n) -> n.endsWith(".txt"));
        // Name order makes the parse order repeatable; it decides, for instance, whether a font
        // entry comes before the widths entry that reads it.
        Arrays.sort(files);
        for (File f : files) parse(f);
        out.mkdirs();
        // Needs at least one entry, otherwise lastKey throws. Example: a highest id of 300 gives
        // 301 slots, while a highest id of 10 still gives MIN_COUNT slots.
        int count = Math.max(MIN_COUNT, entries.lastKey() + 1);
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(res);
        d.writeShort(count);
        for (int id = 0; id < count; id++) {
            byte[] e = entries.get(id);
            // A missing id costs a single zero type byte.
            if (e == null) {
                d.writeByte(0);
            } else if (lazy.containsKey(id)) {
                // A lazy id keeps only its type byte, with the top bit set, in res.bin; the whole
                // payload, type byte included, goes to r<id>.bin.
                d.writeByte(0x80 | e[0]);
                Files.write(new File(out, "r" + id + ".bin").toPath(), e);
            } else {
                // Non-lazy payloads are written inline back to back, so a reader walks res.bin by
                // knowing each type's layout.
                d.write(e);
            }
        }
        Files.write(new File(out, "res.bin").toPath(), res.toByteArray());
        Files.write(new File(out, "text.lng").toPath(), texts(new File(src, "texts.tsv")));
        System.out.println("Packer: " + count + " ids, " + entries.size() + " entries, " + lazy.size() + " lazy -> " + out);
    }

    // ---- parsing ----

    void parse(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        String[] head = null;
        List<String> body = new ArrayList<>();
        int n = 0;
        for (String raw : lines) {
            n++;
            // Everything after '#' is dropped, so no value in a .txt entry can contain '#'.
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("=")) {
                // The previous entry is built before where moves on, so its errors still name its
                // own header line.
                if (head != null) build(head, body);
                head = line.substring(1).trim().split("\\s+");
                body = new ArrayList<>();
                where = f.getName() + ":" + n;
            } else {
                // Lines before the first header are collected but thrown away when the first
                // header replaces body.
                body.add(line);
            }
        }
        // The last entry has no following header to trigger it.
        if (head != null) build(head, body);
    }

    void build(String[] h, List<String> body) throws IOException {
        int id = Integer.parseInt(h[0]);
        String kind = h[1];
        // Everything after the kind is an argument; the first "lazy" token among them is removed
        // before the generators read arguments by position.
        List<String> a = new ArrayList<>(Arrays.asList(h).subList(2, h.length));
        if (a.remove("lazy")) lazy.put(id, true);
        if (entries.containsKey(id)) fail("id " + id + " defined twice");
        byte[] e;
        switch (kind) {
        // The array kinds differ only in their type byte: 2 for signed bytes, 9 for unsigned
        // bytes, 3 for shorts and 4 for ints, with the ranges enforced in sized.
        case "bytes": e = array(2, a, body); break;
        case "ubytes": e = array(9, a, body); break;
        case "shorts": e = array(3, a, body); break;
        case "ints": e = array(4, a, body); break;
        case "png": e = png(a); break;
        case "digits": e = digits(num(a.get(0)), num(a.get(1))); break;
        case "font": e = font(id, num(a.get(0)), num(a.get(1)), num(a.get(2))); break;
        // Reuses the glyph advances of the font entry named by the argument as a one-row signed
        // byte table; CHARS must hold exactly 149 glyphs, or sized fails with a size mismatch.
        case "widths": e = sized(2, 149, 1, fontWidths.get(num(a.get(0)))); break;
        case "tiles": e = tiles(num(a.get(0)), body); break;
        case "blob": e = blob(num(a.get(0)), num(a.get(1))); break;
        case "hmap": e = hmap(num(a.get(0)), num(a.get(1)), body); break;
        // Without a third argument the end frequency equals the start, giving a steady tone.
        case "wav": e = wav(num(a.get(0)), num(a.get(1)), a.size() > 2 ? num(a.get(2)) : num(a.get(0))); break;
        case "midi": e = midi(num(a.get(0)), num(a.get(1)), body); break;
        case "trig": e = trig(a); break;
        case "noise": e = noise(num(a.get(0)), num(a.get(1)), num(a.get(2))); break;
        case "tables": e = tables(body); break;
        // fail always throws; putting throw in front lets the compiler see that e is assigned on
        // every path that goes on.
        default: throw fail("unknown kind " + kind);
        }
        entries.put(id, e);
    }

    /**
     * Declared to return an exception so callers can write throw fail(...) in switch defaults; the
     * body itself always throws.
     */
    RuntimeException fail(String msg) {
        throw new IllegalArgumentException(where + ": " + msg);
    }

    /**
     * Accepts '_' digit separators, a leading minus and a 0x hex prefix. Example: "-0x1_0" becomes
     * 16, then -16. Parsing as a long and casting lets "0xffffffff" become -1, so ARGB colours
     * with the top bit set fit an int.
     */
    static int num(String s) {
        s = s.replace("_", "");
        boolean neg = s.startsWith("-");
        if (neg) s = s.substring(1);
        long v = s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        return (int) (neg ? -v : v);
    }

    /**
     * Splits every body line on whitespace and parses each token with num, flattening all rows
     * into one list.
     */
    static List<Integer> numbers(List<String> body) {
        List<Integer> v = new ArrayList<>();
        for (String l : body) for (String t : l.split("\\s+")) v.add(num(t));
        return v;
    }

    // ---- numeric arrays: "= id shorts W [xN]" then W values a row ----

    byte[] array(int type, List<String> a, List<String> body) throws IOException {
        int w = num(a.get(0));
        // An optional second argument "xN" multiplies every value by N. Example: "shorts 3 x4"
        // over "1 2 3" stores 4, 8 and 12 as one row of three.
        int scale = a.size() > 1 && a.get(1).startsWith("x") ? num(a.get(1).substring(1)) : 1;
        List<Integer> v = numbers(body);
        if (v.size() % w != 0) throw fail(v.size() + " values do not fill rows of " + w);
        int[] vals = new int[v.size()];
        for (int i = 0; i < vals.length; i++) vals[i] = v.get(i) * scale;
        return sized(type, w, vals.length / w, vals);
    }

    /**
     * Layout: the type byte, width and height as big-endian shorts, then the values row by row, as
     * shorts for type 3, ints for type 4 and single bytes otherwise. Ranges are checked after any
     * scaling, and type 4 has no check.
     */
    byte[] sized(int type, int w, int h, int[] vals) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        d.writeShort(w);
        d.writeShort(h);
        for (int x : vals) {
            if (type == 2 && (x < -128 || x > 127) || type == 9 && (x < 0 || x > 255)
                    || type == 3 && (x < -32768 || x > 32767)) throw fail("value " + x + " out of range for type " + type);
            if (type == 3) d.writeShort(x);
            else if (type == 4) d.writeInt(x);
            else d.writeByte(x);
        }
        return b.toByteArray();
    }

    byte[] sized(int type, int w, int h, byte[] data) throws IOException {
        int[] v = new int[data.length];
        // Type 9 data is read unsigned so its bytes pass the 0..255 check; the other types keep
        // Java's signed bytes.
        for (int i = 0; i < v.length; i++) v[i] = type == 9 ? data[i] & 0xff : data[i];
        if (v.length != w * h) throw fail("size mismatch");
        return sized(type, w, h, v);
    }

    /** "trig sin|cos N AMP DEG0 DEGSTEP": N shorts AMP * fn(DEG0 + i * DEGSTEP), rounded. */
    byte[] trig(List<String> a) throws IOException {
        int n = num(a.get(1)), amp = num(a.get(2));
        double d0 = Double.parseDouble(a.get(3)), step = Double.parseDouble(a.get(4));
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            double r = Math.toRadians(d0 + i * step);
            // Example: "sin 4 1024 0 90" gives 0, 1024, 0 and -1024, because the tiny sine of 180
            // degrees rounds to 0.
            v[i] = (int) Math.round(amp * (a.get(0).equals("sin") ? Math.sin(r) : Math.cos(r)));
        }
        return sized(3, n, 1, v);
    }

    /** "noise N AMP SEED": N shorts drawn evenly from -AMP..AMP. */
    byte[] noise(int n, int amp, int seed) throws IOException {
        // A fixed seed makes the same table come out on every run.
        Random r = new Random(seed);
        int[] v = new int[n];
        // nextInt(2 * amp + 1) spans 0..2*amp and is shifted down by amp; an AMP of 0 gives all
        // zeros, and a negative AMP makes nextInt throw.
        for (int i = 0; i < n; i++) v[i] = r.nextInt(2 * amp + 1) - amp;
        return sized(3, n, 1, v);
    }

    // ---- images ----

    byte[] image(BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The length is stored in an unsigned short, so a larger PNG cannot be described.
        if (png.size() > 65535) throw fail("PNG too large");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Type 1 layout: the type byte, the PNG length, then the PNG file bytes.
        d.writeByte(1);
        d.writeShort(png.size());
        png.writeTo(d);
        return b.toByteArray();
    }

    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Text antialiasing is off, so glyph edges stay either fully opaque or fully clear.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    /**
     * "png W H colour... [text=a|b|c]": with one colour a flat image; with several, frames as wide
     * as the image is high, frame i in colour i (cycling). Each frame gets a darker 1-pixel border
     * and its label, if any.
     */
    byte[] png(List<String> a) throws IOException {
        int w = num(a.get(0)), h = num(a.get(1));
        String[] labels = null, at = null;
        List<Integer> colours = new ArrayList<>();
        for (String s : a.subList(2, a.size())) {
            if (s.startsWith("text=")) labels = s.substring(5).split("\\|");
            else if (s.startsWith("at=")) at = s.substring(3).split(",");
            else colours.add(num(s));
        }
        // Frames are squares of side min(w, h) only when there is no at= and there is more than
        // one colour or label; otherwise one frame fills the image. Example: "png 96 32 0xff0000
        // 0x00ff00" gives frames at 0, 32 and 64 in red, green and red.
        int fw = at == null && (colours.size() > 1 || labels != null && labels.length > 1) ? Math.min(w, h) : w;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        // The loop runs while a frame starts inside the image, so a width that is not a multiple
        // of fw ends with a cut-off frame.
        for (int f = 0; f * fw < w; f++) {
            Color c = new Color(colours.get(f % colours.size()), true);
            // A colour given without an alpha byte is made opaque, so 0xff0000 is solid red; a
            // partly clear colour must state a non-zero alpha.
            if ((colours.get(f % colours.size()) >>> 24) == 0) c = new Color(c.getRGB() | 0xff000000);
            g.setColor(c);
            g.fillRect(f * fw, 0, fw, h);
            // Frames of three pixels or less, in either direction, get no border.
            if (fw > 3 && h > 3) {
                g.setColor(c.darker());
                g.drawRect(f * fw, 0, fw - 1, h - 1);
            }
            if (labels != null && at == null) label(g, labels[f % labels.length], f * fw, fw, h);
        }
        // With at=, each listed x gets a left-aligned label, the labels cycling; at= needs text=,
        // because labels is read here.
        for (int i = 0; at != null && i < at.length; i++) label(g, labels[i % labels.length], num(at[i]), 0, h);
        return image(img);
    }

    /** Draws s centred in the w-wide column at x (left-aligned at x when w is 0). */
    static void label(Graphics2D g, String s, int x, int w, int h) {
        // Bold, three quarters of the height, and never below 8 points.
        g.setFont(new Font(FONT, Font.BOLD, Math.max(8, h * 3 / 4)));
        FontMetrics m = g.getFontMetrics();
        g.setColor(Color.WHITE);
        // The baseline centres the font's line height in h: the top gap (h - height) / 2 plus the
        // ascent.
        g.drawString(s, w == 0 ? x : x + (w - m.stringWidth(s)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
    }

    /** HUD digits: ten S x S frames, digit n in frame n, on a clear background. */
    byte[] digits(int s, int colour) throws IOException {
        BufferedImage img = new BufferedImage(10 * s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        g.setFont(new Font(FONT, Font.BOLD, s + 1));
        FontMetrics m = g.getFontMetrics();
        g.setColor(new Color(colour | 0xff000000));
        for (int n = 0; n < 10; n++) {
            String t = String.valueOf(n);
            // Each digit is centred in its s-wide cell with its baseline one pixel above the
            // bottom; the rest stays fully transparent because a new ARGB image starts at zero.
            g.drawString(t, n * s + (s - m.stringWidth(t)) / 2, s - 1);
        }
        return image(img);
    }

    /** Font sheet: 16 x 9 cells of CW x CH, glyph i of CHARS at cell (i % 16, i / 16), white. */
    byte[] font(int id, int cw, int ch, int px) throws IOException {
        BufferedImage img = new BufferedImage(16 * cw, 9 * ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        Font f = new Font(FONT, Font.PLAIN, px);
        g.setFont(f);
        FontMetrics m = g.getFontMetrics();
        byte[] widths = new byte[CHARS.length()];
        g.setColor(Color.WHITE);
        for (int i = 0; i < CHARS.length(); i++) {
            char c = CHARS.charAt(i);
            if (i >= 144 && i != 147) continue; // control and zero-width glyphs: no advance
            // Spaces advance by the font's space width; other glyphs get one pixel of spacing,
            // capped at the cell width. Example: a charWidth of 6 in an 8-wide cell gives 7, and a
            // charWidth of 9 gives 8.
            int adv = c == ' ' || c == '\u00a0' ? m.charWidth(' ') : Math.min(cw, m.charWidth(c) + 1);
            widths[i] = (byte) adv;
            // Glyphs the font cannot show stay blank but keep their advance.
            if (c > ' ' && c != '\u00a0' && f.canDisplay(c)) {
                // Clipping to the cell keeps overhanging parts of a glyph out of its neighbours;
                // glyph i sits at column i & 15, row i >> 4, so glyph 17 is at column 1, row 1.
                g.setClip((i & 15) * cw, (i >> 4) * ch, cw, ch);
                g.drawString(String.valueOf(c), (i & 15) * cw, (i >> 4) * ch + (ch - m.getHeight()) / 2 + m.getAscent());
            }
        }
        fontWidths.put(id, widths);
        return image(img);
    }

    /**
     * Tile colours (type 5): tiles of T x T texels stacked vertically, one body line a tile:
     * "flat c", "noise c1 c2" or "check c1 c2" (8-texel squares).
     */
    byte[] tiles(int t, List<String> body) throws IOException {
        List<Integer> pal = new ArrayList<>();
        byte[] px = new byte[t * t * body.size()];
        // The fixed seed makes noise tiles repeat across runs; because one generator is shared,
        // each noise tile's pattern depends on the noise tiles before it.
        Random r = new Random(7);
        for (int k = 0; k < body.size(); k++) {
            String[] p = body.get(k).split("\\s+");
            // A line with one colour uses it as both colours.
            int c1 = num(p[1]), c2 = p.length > 2 ? num(p[2]) : c1;
            for (int y = 0; y < t; y++) {
                for (int x = 0; x < t; x++) {
                    boolean second;
                    switch (p[0]) {
                    case "flat": second = false; break;
                    // About one texel in three takes the second colour.
                    case "noise": second = r.nextInt(3) == 0; break;
                    // Squares alternate every 8 texels in both directions. Example: x 9 and y 2
                    // give (1 + 0) & 1 = 1, the second colour.
                    case "check": second = ((x >> 3) + (y >> 3) & 1) != 0; break;
                    default: throw fail("unknown tile pattern " + p[0]);
                    }
                    // The alpha byte is masked off, so colours differing only in alpha share a
                    // palette slot.
                    int c = (second ? c2 : c1) & 0xffffff;
                    // The palette grows in first-use order and spans all tiles, so every pixel is
                    // an index into one shared palette.
                    if (!pal.contains(c)) pal.add(c);
                    px[k * t * t + y * t + x] = (byte) pal.indexOf(c);
                }
            }
        }
        // Tiles are stacked vertically: the image is t wide and t times the line count high.
        return paletted(pal, t, t * body.size(), px);
    }

    byte[] paletted(List<Integer> pal, int w, int h, byte[] px) throws IOException {
        if (pal.size() > 256) throw fail("more than 256 colours");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(5);
        // A full 256-colour palette is written as a count of 0 in this byte.
        d.writeByte(pal.size() & 0xff);
        // After the count come one int per colour, width and height as shorts, then one index byte
        // per pixel, row by row.
        for (int c : pal) d.writeInt(c);
        d.writeShort(w);
        d.writeShort(h);
        d.write(px);
        return b.toByteArray();
    }

    /** Shadow texture (type 5): an S x S ellipse; palette low byte = alpha (0 outside, A inside). */
    byte[] blob(int s, int alpha) throws IOException {
        byte[] px = new byte[s * s];
        double c = (s - 1) / 2.0;
        for (int y = 0; y < s; y++)
            for (int x = 0; x < s; x++)
                px[y * s + x] = (byte) ((x - c) * (x - c) + (y - c) * (y - c) <= c * c + 1 ? 1 : 0);
        // Index 0 maps to the palette value 0 and index 1 to the plain value alpha.
        return paletted(Arrays.asList(0, alpha), s, s, px);
    }

    /** Heightmap (type 2): flat zero plus "hill x y radius height" bumps (cosine profile). */
    byte[] hmap(int w, int h, List<String> body) throws IOException {
        double[] v = new double[w * h];
        for (String l : body) {
            String[] p = l.split("\\s+");
            if (!p[0].equals("hill")) throw fail("expected: hill x y r h");
            double cx = num(p[1]), cy = num(p[2]), r = num(p[3]), ht = num(p[4]);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    double d = Math.hypot(x - cx, y - cy);
                    // A raised cosine: full height at the centre, half at r/2 and zero at r.
                    // Example: r 10 and height 40 give 20 at distance 5. Overlapping hills add up.
                    if (d < r) v[y * w + x] += ht * (1 + Math.cos(Math.PI * d / r)) / 2;
                }
        }
        int[] out = new int[v.length];
        // The sums are rounded and clamped to the signed byte range that type 2 enforces.
        for (int i = 0; i < v.length; i++) out[i] = (int) Math.max(-128, Math.min(127, Math.round(v[i])));
        return sized(2, w, h, out);
    }

    // ---- sounds ----

    /** A decaying square tone, HZ sweeping to HZ2 over MS, as an 8 kHz 8-bit mono WAV (type 9). */
    byte[] wav(int hz, int ms, int hz2) throws IOException {
        // 8000 samples a second is 8 per millisecond, so 100 ms gives 800 samples.
        int n = 8 * ms;
        byte[] pcm = new byte[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            // The frequency moves linearly from hz toward hz2 across the samples.
            double f = hz + (hz2 - hz) * (double) i / n;
            // phase counts cycles; its fractional part decides which half of the square wave a
            // sample falls in.
            phase += f / 8000;
            double amp = 90 * (1 - (double) i / n);
            // Amplitude falls linearly from 90 toward 0 around the unsigned 8-bit midpoint 128, so
            // samples stay within 38..218.
            pcm[i] = (byte) (128 + ((phase % 1) < 0.5 ? amp : -amp));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence
        // reverseBytes. The RIFF size 36 + n counts "WAVE", the 24-byte fmt chunk and the 8-byte
        // data header, plus the samples.
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        // PCM format 1 and one channel, then a sample rate and byte rate of 8000 each, a block
        // align of 1 and 8 bits per sample.
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        d.write(pcm);
        byte[] file = b.toByteArray();
        // The whole file is wrapped as a one-row unsigned byte table.
        return sized(9, file.length, 1, file);
    }

    /** MIDI type 0 (type 9 entry): "midi BPM PROGRAM", body "note/sixteenths" tokens, note 0 = rest. */
    byte[] midi(int bpm, int program, List<String> body) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Microseconds per quarter note; 120 BPM gives 500000.
        int mpq = 60000000 / bpm;
        // A tempo meta event at delta 0, its three bytes big-endian.
        t.write(new byte[] { 0, (byte) 0xff, 0x51, 3, (byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq });
        // A program change on channel 0 at delta 0.
        t.write(new byte[] { 0, (byte) 0xc0, (byte) program });
        int wait = 0;
        for (String l : body) {
            for (String tok : l.split("\\s+")) {
                String[] p = tok.split("/");
                // With 96 ticks per quarter note, a sixteenth is 24 ticks. Example: "60/4" plays
                // note 60 for 96 ticks, one quarter note.
                int note = num(p[0]), ticks = 24 * num(p[1]);
                if (note == 0) {
                    // Rests only lengthen the delta before the next note-on.
                    wait += ticks;
                    continue;
                }
                vlq(t, wait);
                // A note-on on channel 0 at velocity 96; the note-off follows after the note's
                // length.
                t.write(new byte[] { (byte) 0x90, (byte) note, 96 });
                vlq(t, ticks);
                t.write(new byte[] { (byte) 0x80, (byte) note, 0 });
                wait = 0;
            }
        }
        // A trailing rest becomes the delta of the end-of-track event.
        vlq(t, wait);
        t.write(new byte[] { (byte) 0xff, 0x2f, 0 });
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        t.writeTo(d);
        byte[] file = b.toByteArray();
        return sized(9, file.length, 1, file);
    }

    static void vlq(ByteArrayOutputStream o, int v) {
        // Collects the 7-bit groups into buf, low group first, each later group shifted above and
        // flagged with 0x80. It then writes from the low byte up, so the most significant group
        // comes out first and only the last byte has its top bit clear. Example: 200 gives a buf
        // of 0x4881 and writes 0x81 then 0x48. Zero writes a single zero byte.
        int buf = v & 0x7f;
        while ((v >>= 7) > 0) buf = (buf << 8) | 0x80 | (v & 0x7f);
        while (true) {
            o.write(buf & 0xff);
            if ((buf & 0x80) == 0) break;
            buf >>>= 8;
        }
    }

    // ---- type 7: key table and menus ----

    /**
     * "key CODE GAMEKEY" rows; "menu ID TYPE TITLE PARENT" in id order, each followed by its
     * "item TEXT COMMAND ARGUMENT CONDITION [OFFTEXT]" lines.
     */
    byte[] tables(List<String> body) throws IOException {
        List<int[]> keys = new ArrayList<>();
        // int[] keys compare by identity, so two menus never merge, and LinkedHashMap keeps them
        // in id order for output.
        LinkedHashMap<int[], List<int[]>> menus = new LinkedHashMap<>();
        List<int[]> items = null;
        for (String l : body) {
            String[] p = l.split("\\s+");
            int[] v = new int[p.length - 1];
            for (int i = 1; i < p.length; i++) v[i - 1] = num(p[i]);
            switch (p[0]) {
            case "key": keys.add(v); break;
            case "menu":
                // Menu ids must run 0, 1, 2 and so on without gaps, because the output gives menus
                // by position only.
                if (v[0] != menus.size()) throw fail("menu " + v[0] + " out of order");
                menus.put(v, items = new ArrayList<>());
                break;
            // An item line must follow a menu line; items stays null until the first menu.
            case "item": items.add(v); break;
            default: throw fail("unknown table line " + p[0]);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(7);
        d.writeByte(keys.size());
        // Key rows hold the device code, the game key and two zero bytes; here and below, values
        // are cut to their low 8 bits.
        for (int[] k : keys) d.write(new byte[] { (byte) k[0], (byte) k[1], 0, 0 });
        d.writeByte(0); // codes
        d.writeByte(0); // pairs
        d.writeByte(menus.size());
        // Menu rows drop the id and keep type, title, parent and two zero bytes.
        for (int[] m : menus.keySet()) d.write(new byte[] { (byte) m[1], (byte) m[2], (byte) m[3], 0, 0 });
        for (List<int[]> its : menus.values()) {
            d.writeByte(its.size());
            for (int[] it : its)
                d.write(new byte[] { (byte) it[0], (byte) it[1], (byte) it[2], (byte) it[3], (byte) (it.length > 4 ? it[4] : 0), 0 });
        }
        return b.toByteArray();
    }

    // ---- texts ----

    byte[] texts(File tsv) throws IOException {
        TreeMap<Integer, String[]> rows = new TreeMap<>();
        int n = 0;
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            n++;
            where = tsv.getName() + ":" + n;
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The limit -1 keeps trailing empty fields, so a row whose last translations are empty
            // still has six fields.
            String[] p = line.split("\t", -1);
            if (p.length != 6) throw fail("expected id and 5 texts");
            String[] t = Arrays.copyOfRange(p, 1, 6);
            for (int i = 1; i < 5; i++) if (t[i].isEmpty()) t[i] = t[0];
            // Every character must be in CHARS, the glyphs the font sheet has.
            for (String s : t)
                for (char c : s.toCharArray())
                    if (CHARS.indexOf(c) < 0) throw fail("no glyph for '" + c + "' in " + s);
            if (rows.put(num(p[0]), t) != null) throw fail("text " + p[0] + " twice");
        }
        // Needs at least one text row, otherwise lastKey throws; ids with no row are stored as
        // empty strings.
        int count = rows.lastKey() + 1;
        if (count > 256) throw fail("text ids must stay below 256");
        ByteArrayOutputStream[] lang = new ByteArrayOutputStream[5];
        for (int l = 0; l < 5; l++) {
            lang[l] = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(lang[l]);
            // writeUTF stores a 2-byte length followed by modified UTF-8.
            for (int id = 0; id < count; id++) d.writeUTF(rows.containsKey(id) ? rows.get(id)[l] : "");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header: a zero short, a zero byte, the language count, the text count, then for each
        // language its two-letter code and the offset of its block.
        d.writeShort(0);
        d.writeByte(0);
        d.writeByte(5);
        d.writeShort(count);
        int offset = 0;
        for (int l = 0; l < 5; l++) {
            d.writeByte(LANGS[l].charAt(0));
            d.writeByte(LANGS[l].charAt(1));
            // Offsets count from the end of the 26-byte header, so the first block is at 0.
            // Example: a 500-byte English block puts French at 500.
            d.writeShort(offset);
            offset += lang[l].size();
        }
        for (ByteArrayOutputStream l : lang) l.writeTo(d);
        return b.toByteArray();
    }
}
