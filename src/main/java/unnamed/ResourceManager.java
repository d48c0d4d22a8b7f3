package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Central registry of game resources (images, pixel arrays, palettes, tables),
 * localized texts and record-store save slots, plus small int[4] rectangle
 * helpers (left, top, right, bottom).
 */
public final class ResourceManager {

    public static final int MBOOSTER_MAX_INSTANCES = 0;

    /** Per-entry 16-bit width/height metadata. */
    private static short[] widths, heights;
    /** Per-entry type/flag byte; high bit entries are lazy. */
    private static byte[] flags;
    /** Per-entry loaded resource object. */
    private static Object[] cache;
    private static int count;
    private static int capacity;
    private static int loadedCount;
    /** Available localisation language codes. */
    public static String[] languages = new String[] { "EN", "FR", "IT", "DE", "ES" };
    /** Active language selected by loadLanguage. */
    public static String currentLanguage;
    /** Chosen language's index in the header language table. */
    public static int languageIndex;
    /** Full text table loaded from /res/text.lng. */
    private static String[] texts;
    /** Common-text subset copied from texts[0..24]. */
    private static String[] commonTexts;
    /** Runtime-created text slots. */
    private static String[] dynamicTexts;
    private static int dynamicCount;
    /** Pre-built formatted/truncated text slots. */
    private static String[] formattedTexts;
    /** Last persistence error code (0 none, 1 not found, 2 store full, 3 other). */
    private static int errorCode;
    /** RecordStore names for the persistence slots. */
    private static String[] storeNames;
    /** In-memory byte cache parallel to storeNames. */
    private static byte[][] storeData;
    /** Bitmask of store slots loaded into storeData. */
    private static int loadedMask;
    /** Bitmask of dirty store slots. */
    private static int dirtyMask;
    /** 4-int scratch for AABB ops. */
    private static final int[] tmpRect = new int[4];

    /** Number of entries listed in res.bin. */
    public static int getCount() {
        return count;
    }

    /** Number of entries read so far while loading res.bin. */
    public static int getLoadedCount() {
        return loadedCount;
    }

    /** Return loaded text entry or null when absent. */
    public static final String getText(int id) {
        if (texts == null) {
            return null;
        }
        // -1 is the "no text" marker. Other negative ids come from signed bytes and are masked:
        // -56 becomes 200.
        if (id == -1) {
            return null;
        }
        if (id < 0) {
            id &= 0xFF;
        }
        return texts[id];
    }

    /**
     * Get dynamic text slot.
     *
     * @param id dynamic slot.
     * @return text or null for -1.
     */
    public static final String getDynamicText(int id) {
        if (id == -1) {
            return null;
        }
        return dynamicTexts[id];
    }

    /** Whether text id can use the cached common-text table. */
    public static final boolean isCommonText(int id) {
        if (id == -1) {
            return false;
        }
        if (id < 0) {
            id &= 0xFF;
        }
        // Ids 0 to 24 map to the common table copied in loadLanguage. That table is not
        // overwritten by setText, so it keeps the unformatted template.
        if (id < 25) {
            return true;
        }
        return false;
    }

    /** Number of full-table text entries. */
    public static final int getTextCount() {
        return texts.length;
    }

    /**
     * Get common cached text.
     *
     * @param id common text slot.
     * @return cached text.
     */
    public static final String getCachedText(int id) {
        // Unlike getText, -1 is not special here and maps to 255.
        if (id < 0) {
            id &= 0xFF;
        }
        if (id < 25) {
            return commonTexts[id];
        }
        return texts[id];
    }

    /**
     * Store prepared/truncated text in formatted-text slot.
     *
     * @param text source text.
     * @param slot formatted slot.
     * @param width maximum width.
     * @param font measuring font.
     */
    public static final void setTruncatedText(String text, int slot, int width, Font font) {
        if (formattedTexts == null) {
            // The table is created on first use with 24 slots. Slot must be in 0..23.
            formattedTexts = new String[24];
        }
        int textWidth;
        if ((textWidth = BitmapFont.getStringWidth(font, text)) <= width) {
            formattedTexts[slot] = text;
            return;
        }
        final int limit;
        final int len;
        int index;
        // The loop advances until the prefix width reaches the room left after three dots. For
        // example, with width 60 and a dot width of 4, the limit is 48.
        for (limit = width - BitmapFont.getCharWidth(font, '.') * 3, len = text
                .length(), index = 0; index < len
                && BitmapFont.getStringWidthRange(font, text, 0, index) < limit; ++index) {
        }
        // One more character is dropped before appending "..." so the ellipsis fits. The text is
        // stored unmeasured when it fits whole.
        formattedTexts[slot] = new StringBuffer().append(text.substring(0, index - 1)).append("...").toString();
    }

    /**
     * @return formatted/truncated text slot.
     */
    public static final String getFormattedText(int slot) {
        return formattedTexts[slot];
    }

    /** Replace numeric %1/%2 slots in a base text with supplied values. */
    private static int fillPlaceholders(StringBuffer text, String[] replacements) {
        int filled = 0;
        final int replacementCount = replacements.length;
        int pos = 0;
        // Only one-digit markers are recognised: '%' (37) followed by a digit, where the digit is
        // 1-based. "%2" takes replacements[1]. A null replacement just removes the marker.
        while (pos < text.length() - 1 && filled < replacementCount) {
            if (text.charAt(pos) == 37 && Character.isDigit(text.charAt(pos + 1))) {
                final int argIndex = text.charAt(pos + 1) - 48 - 1;
                text.deleteCharAt(pos);
                text.deleteCharAt(pos);
                if (replacements[argIndex] != null) {
                    text.insert(pos, replacements[argIndex]);
                }
                // Scanning stops once as many markers as replacements have been consumed.
                ++filled;
            }
            ++pos;
        }
        return filled;
    }

    /**
     * Fill the common text of a slot with one argument and store the result.
     *
     * @param slot source/destination slot.
     * @param value argument.
     */
    public static final void formatText(int slot, String value) {
        formatTextArray(slot, new String[] { value });
    }

    /**
     * Fill the common text of a slot with two arguments and store the result.
     *
     * @param slot source/destination slot.
     * @param first first argument.
     * @param second second argument.
     */
    public static final void formatTextPair(int slot, String first, String second) {
        formatTextArray(slot, new String[] { first, second });
    }

    /**
     * Fill the common text of a slot with an argument array and store the result.
     *
     * @param slot source/destination slot.
     * @param args argument array.
     */
    public static final void formatTextArray(int slot, String[] args) {
        final StringBuffer value;
        // The template always comes from commonTexts, so slot must be below 25. The result goes
        // into texts[slot], so repeated formatting starts again from the clean template.
        fillPlaceholders(value = new StringBuffer(commonTexts[slot]), args);
        setText(slot, value.toString());
    }

    /**
     * Replace text slot value.
     *
     * @param slot text slot.
     * @param value new value.
     */
    public static final void setText(int slot, String value) {
        texts[slot] = value;
    }

    /**
     * Reset dynamic text array.
     *
     * @param capacityHint capacity hint.
     */
    public static final void resetDynamicTexts(int capacityHint) {
        dynamicCount = 0;
        dynamicTexts = capacityHint > 0 ? new String[capacityHint] : null;
    }

    /**
     * Add dynamic text.
     *
     * @param text text value.
     * @return assigned slot or -1 for empty values.
     */
    public static final int addDynamicText(String text) {
        if (text == null || text.length() == 0) {
            return -1;
        }
        dynamicTexts[dynamicCount] = text;
        return dynamicCount++;
    }

    /**
     * Apply configured language by ordinal.
     *
     * @param languageIndex language index.
     */
    public static void setLanguage(int languageIndex) {
        loadLanguage(languages[languageIndex]);
    }

    /**
     * Load the text table of the given language from /res/text.lng.
     *
     * @param language language code.
     */
    public static void loadLanguage(String language) {
        // Loading the language that is already active does nothing.
        if (currentLanguage != null && currentLanguage.equals(language)) {
            return;
        }
        final int commonCount = 25;
        final DataInputStream stream = openResource("/res/text.lng");
        try {
            // Header layout: a short and a byte that are skipped, then the language count as an
            // unsigned byte, then the text count as a short.
            stream.readShort();
            stream.readByte();
            final int languageCount = stream.readUnsignedByte();
            final short textCount = stream.readShort();
            boolean found = false;
            int offset = 0;
            for (int index = 0; index < languageCount; ++index) {
                stream.readByte();
                stream.readByte();
                // Each language record holds a 2-byte code, which is skipped, and a 2-byte offset.
                // Matching is by position in the languages array, not by the code in the file. A
                // file with a single language is always accepted.
                if (!language.equals(languages[index]) && languageCount != 1) {
                    stream.read();
                    stream.read();
                    continue;
                }
                found = true;
                languageIndex = index;
                offset = (stream.readShort() & 0xFFFF);
            }
            if (found) {
                // The current texts array is kept until a listed language overwrites it.
                if (texts == null) {
                    texts = new String[textCount];
                }
                currentLanguage = language;
                // The offset is counted from the end of the language table to the start of this
                // language's strings.
                stream.skipBytes(offset);
                for (int index = 0; index < textCount; ++index) {
                    texts[index] = stream.readUTF();
                }
            }
        } catch (Exception ex2) {
        } finally {
            closeQuietly((InputStream) stream);
        }
        // When nothing was found, texts still holds the current language, which is copied again.
        commonTexts = new String[commonCount];
        System.arraycopy(texts, 0, commonTexts, 0, commonCount);
    }

    /**
     * Format timer text and expose it through text slot 23.
     *
     * @param time time value.
     * @return formatted text.
     */
    public static final String formatTime(int time) {
        final int hours = Engine.hoursPart(time);
        final int minutes = Engine.minutesPart(time);
        final int seconds = Engine.secondsPart(time);
        // Each time component is zero-padded to two digits, so 5 becomes "05". The result is
        // written into text slot 23 and read back from it.
        final String hoursText = (hours < 10) ? new StringBuffer().append('0').append(String.valueOf(hours)).toString()
                : String.valueOf(hours);
        final String minutesText;
        final String secondsText;
        final String[] replacements;
        formatTextArray(23, replacements = new String[] { hoursText,
                minutesText = (minutes < 10) ? new StringBuffer().append('0').append(String.valueOf(minutes)).toString()
                        : String.valueOf(minutes),
                secondsText = (seconds < 10) ? new StringBuffer().append('0').append(String.valueOf(seconds)).toString()
                        : String.valueOf(seconds) });
        return getText(23);
    }

    /** Ensure image resource is loaded and return it. */
    public static final Image getImage(int id) {
        return (Image) loadResource(id);
    }

    /** Create Image from encoded image bytes. */
    private static final Image createImage(byte[] data) {
        Image image = null;
        return image = Image.createImage(data, 0, data.length);
    }

    /** Create a new empty image */
    public static final Image createEmptyImage(int width, int height) {
        Image image = null;
        return image = Image.createImage(width, height);
    }

    /** Return resource type code without the flag bits. */
    public static final int getType(int id) {
        return flags[id] & 0x3F;
    }

    /** Return byte-array resource. */
    public static final byte[] getBytes(int id) {
        return (byte[]) loadResource(id);
    }

    /** Internal byte-array loader. */
    private static byte[] getByteArray(int id) {
        return (byte[]) loadResource(id);
    }

    /** Return short-array resource. */
    public static final short[] getShorts(int id) {
        return (short[]) loadResource(id);
    }

    /** Return int-array resource. */
    public static final int[] getInts(int id) {
        return (int[]) loadResource(id);
    }

    /** Return palette entry from pair resource. */
    public static final int[] getPalette(int id) {
        return (int[]) ((Object[]) loadResource(id))[0];
    }

    /** Return pixel-index entry from pair resource. */
    public static final byte[] getPixels(int id) {
        return (byte[]) ((Object[]) loadResource(id))[1];
    }

    /** Whether resource is currently loaded. */
    public static final boolean isLoaded(int id) {
        if (id >= 0 && cache != null && cache[id] != null) {
            return true;
        }
        return false;
    }

    /**
     * Central load path: lazy file load on first request.
     *
     * @param id resource id.
     * @return loaded resource or null.
     */
    private static final Object loadResource(int id) {
        Object data;
        // Only entries whose container flag has the high bit are fetched on demand, from
        // /res/r<id>.bin. A non-lazy entry that is null stays null.
        if ((data = cache[id]) == null && (flags[id] & 0x80) != 0) {
            final String path;
            loadFromFile(path = getResourcePath(id, ".bin"), id);
            data = cache[id];
        }
        return data;
    }

    /** Build resource path: /res/r&lt;id&gt;&lt;suffix&gt;. */
    private static String getResourcePath(int id, String suffix) {
        return new StringBuffer().append("/res/r").append(id).append(suffix).toString();
    }

    /** Unload resource by clearing cached object. */
    public static final void unloadResource(int id) {
        try {
            // An id out of range is ignored silently. The gc call runs either way.
            cache[id] = null;
        } catch (Exception ex) {
        }
        System.gc();
    }

    /** Return stored image/resource width. */
    public static final int getWidth(int id) {
        return widths[id] & 0xFFFF;
    }

    /** Return stored image/resource height. */
    public static final int getHeight(int id) {
        return heights[id] & 0xFFFF;
    }

    /** Return width*height area. */
    public static final int getArea(int id) {
        // This uses the signed shorts, so it differs from getWidth() * getHeight() when a size is
        // above 32767.
        return widths[id] * heights[id];
    }

    /** Load /res/res.bin container into cache arrays. */
    public static final void loadAll() {
        final DataInputStream stream = openResource("/res/res.bin");
        try {
            count = stream.readShort();
            // Sixteen spare slots are allocated beyond the listed entries. Arrays are sized once
            // here and never grown.
            capacity = count + 16;
            flags = new byte[capacity];
            widths = new short[capacity];
            heights = new short[capacity];
            cache = new Object[capacity];
            ResourceTables.reserve(count);
            loadedCount = 0;
            // The entry id is the running loadedCount, so ids follow file order starting at 0. Any
            // exception ends the loop, leaving loadedCount at the number of entries read.
            for (int index = 0; index < count; ++index) {
                readEntry(stream, loadedCount, stream.readByte());
                ++loadedCount;
                ResourceTables.onEntryLoaded(loadedCount);
            }
        } catch (OutOfMemoryError ex2) {
        } catch (Exception ex) {
        } finally {
            closeQuietly((InputStream) stream);
        }
        System.gc();
        ResourceTables.finishLoad();
    }

    /** Load per-resource lazy file. */
    private static final void loadFromFile(String path, int id) {
        final DataInputStream stream = openResource(path);
        try {
            readEntry(stream, id, stream.readByte());
        } catch (Exception ex) {
            return;
        } finally {
            closeQuietly((InputStream) stream);
        }
    }

    /** Force lazy resource load. */
    public static final void preloadResource(int id) {
        loadResource(id);
    }

    /**
     * Read one record from open stream.
     *
     * @param stream resource stream.
     * @param id entry id.
     * @param type entry type.
     */
    private static final void readEntry(DataInputStream stream, int id, byte type) throws IOException {
        int width = 0;
        int height = 0;
        Image image = null;
        // Bit 64 means the entry only records its flag byte. No payload follows, and width and
        // height keep their previous values.
        if ((type & 64) != 0) {
            flags[id] = type;
            return;
        }
        // Bit 128 marks a lazy entry: the container holds no payload for it, so only its flag and
        // zero sizes are stored here.
        if ((type & 128) == 0) {
            if (type == 1) {
                final int read;
                final byte[] data = new byte[read = stream.readUnsignedShort()];
                readFully(stream, data);
                width = (image = createImage(data)).getWidth();
                height = image.getHeight();
                cache[id] = image;
            }
            if (type == 2 || type == 9) {
                width = stream.readUnsignedShort();
                height = stream.readUnsignedShort();
                final byte[] data = new byte[width * height];
                readFully(stream, data);
                cache[id] = data;
            }
            if (type == 3) {
                width = stream.readUnsignedShort();
                height = stream.readUnsignedShort();
                final int size;
                final short[] shorts = new short[size = width * height];
                readShorts(stream, shorts);
                cache[id] = shorts;
            }
            if (type == 4) {
                width = stream.readUnsignedShort();
                height = stream.readUnsignedShort();
                final int size;
                final int[] ints = new int[size = width * height];
                readInts(stream, ints);
                cache[id] = ints;
            }
            if (type == 5 || type == 6) {
                final Object[] pair = new Object[2];
                int colorCount;
                // A stored colour count of 0 means 256, since one unsigned byte cannot hold 256.
                if ((colorCount = (stream.readByte() & 0xFF)) == 0) {
                    colorCount = 256;
                }
                if (type == 5) {
                    final int[] array = new int[colorCount];
                    readInts(stream, array);
                    pair[0] = array;
                } else if (type == 6) {
                    final short[] array2 = new short[colorCount];
                    readShorts(stream, array2);
                    pair[0] = array2;
                }
                // Unlike the other types, these sizes are read as signed shorts, so values above
                // 32767 turn negative.
                width = stream.readShort();
                height = stream.readShort();
                final int size;
                final byte[] pixels = new byte[size = width * height];
                readFully(stream, pixels);
                pair[1] = pixels;
                cache[id] = pair;
            }
            if (type == 7) {
                readTables(stream);
            }
        }
        // The first flag written wins. When a lazy entry is later loaded from its own file, the
        // original 0x80 flag is kept, so loadResource still recognises it as lazy.
        if (flags[id] == 0) {
            flags[id] = type;
        }
        widths[id] = (short) width;
        heights[id] = (short) height;
    }

    /** Read the shared lookup tables into Engine and ResourceTables. */
    private static void readTables(DataInputStream stream) throws IOException {
        final byte[][] rows = new byte[stream.readUnsignedByte()][4];
        for (int index = 0; index < rows.length; ++index) {
            readFully(stream, rows[index]);
        }
        final byte[] codes = new byte[stream.readUnsignedByte()];
        readFully(stream, codes);
        final byte[][] pairs = new byte[stream.readUnsignedByte()][2];
        for (int index = 0; index < pairs.length; ++index) {
            readFully(stream, pairs[index]);
        }
        // This count is read as a signed byte, unlike the unsigned counts above.
        final byte[][] records = new byte[stream.readByte()][5];
        for (int index = 0; index < records.length; ++index) {
            readFully(stream, records[index]);
        }
        final byte[][][] entries = new byte[records.length][][];
        for (int index = 0; index < entries.length; ++index) {
            final byte entryCount = stream.readByte();
            entries[index] = new byte[entryCount][6];
            for (int inner = 0; inner < entries[index].length; ++inner) {
                readFully(stream, entries[index][inner]);
            }
        }
        // The tables are installed only once. A second type-7 entry is read so the stream stays
        // aligned, but its data is discarded.
        if (ResourceTables.entries == null) {
            Engine.rows = rows;
            ResourceTables.codes = codes;
            ResourceTables.pairs = pairs;
            ResourceTables.menus = records;
            ResourceTables.entries = entries;
        }
    }

    /**
     * Read big-endian signed 16-bit value.
     *
     * @return value.
     */
    public static final int readShort(byte[] data, int offset) {
        // The high byte is sign-extended, so bytes 0xFF 0x38 give -200.
        return data[offset] << 8 | (data[offset + 1] & 0xFF);
    }

    /**
     * Fill byte array from stream.
     *
     * @return number of bytes read.
     */
    private static int readFully(DataInputStream stream, byte[] data) throws IOException {
        return readFullyRange(stream, data, 0, data.length);
    }

    /**
     * Read data[offset..end) from stream, stopping early at end of stream.
     *
     * @return position reached.
     */
    private static int readFullyRange(DataInputStream stream, byte[] data, int offset, int end) throws IOException {
        int read;
        // The loop stops at end of stream, so the array may be only partly filled. The return
        // value tells how far it got.
        while ((read = stream.read(data, offset, end - offset)) != -1 && (offset += read) < end) {
        }
        return offset;
    }

    /** Read ints. */
    private static void readInts(DataInputStream stream, int[] data) throws IOException {
        final int length = data.length;
        for (int index = 0; index < length; ++index) {
            data[index] = stream.readInt();
        }
    }

    /** Read shorts. */
    private static void readShorts(DataInputStream stream, short[] data) throws IOException {
        final int length = data.length;
        for (int index = 0; index < length; ++index) {
            data[index] = stream.readShort();
        }
    }

    /** Open a bundled resource as a data stream. */
    private static DataInputStream openResource(String path) {
        final InputStream input = GameMidlet.instance.getClass().getResourceAsStream(path);
        DataInputStream stream;
        return stream = new DataInputStream(input);
    }

    /** Read a table cell by row and column for resource. */
    public static final int getCell(int id, int row, int col) {
        // Types 1, 5, 6 and 7, and unknown types, yield 0.
        switch (getType(id)) {
        case 2:
            // Row-major indexing with the stored width: (row, col) = (2, 3) on a width-10 resource
            // reads index 23.
            return getBytes(id)[row * getWidth(id) + col];
        case 3:
            return getShorts(id)[row * getWidth(id) + col];
        case 4:
            return getInts(id)[row * getWidth(id) + col];
        case 9:
            // Type 9 is read unsigned (0..255), while type 2 bytes are signed.
            return getByteArray(id)[row * getWidth(id) + col] & 0xFF;
        default:
            return 0;
        }
    }

    /** Read a table element by flat index for resource. */
    public static final int getCellAt(int id, int index) {
        switch (getType(id)) {
        case 2:
            return getBytes(id)[index];
        case 3:
            return getShorts(id)[index];
        case 4:
            return getInts(id)[index];
        case 9:
            return getByteArray(id)[index] & 0xFF;
        default:
            return 0;
        }
    }

    /** Wrap byte[] into DataInputStream. */
    public static final DataInputStream openStream(byte[] data) {
        final ByteArrayInputStream input = new ByteArrayInputStream(data);
        return new DataInputStream((InputStream) input);
    }

    /** close input stream silently */
    public static final void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    /** close output stream silently */
    public static final void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Configure persistent store slot names.
     *
     * @param names save names.
     */
    public static final void setStoreNames(String[] names) {
        storeNames = names;
        // Replaces the whole cache but leaves the loaded and dirty masks unchanged. Slots are bits
        // of an int, so at most 32 are usable.
        storeData = new byte[storeNames.length][];
    }

    /**
     * Mark store slot dirty for later save.
     *
     * @param slot store slot.
     */
    public static final void markDirty(int slot) {
        dirtyMask |= 1 << slot;
    }

    /**
     * Return last store error and clear it.
     *
     * @return error code.
     */
    public static final int takeErrorCode() {
        // Reading the code clears it, so each error is reported once.
        final int code = errorCode;
        errorCode = 0;
        return code;
    }

    /**
     * Load store bytes from RMS slot and optionally mark dirty.
     *
     * @param slot store slot.
     * @param markDirty whether to dirty the slot.
     * @return raw bytes.
     */
    public static final byte[] loadData(int slot, boolean markDirty) {
        final int bit = 1 << slot;
        // A slot counts as loaded only after a read with no error. A missing store is read again
        // on each call.
        if ((loadedMask & bit) == 0) {
            storeData[slot] = readRecord(storeNames[slot]);
            if (errorCode == 0) {
                loadedMask |= bit;
            }
        }
        if (markDirty) {
            markDirty(slot);
        }
        return storeData[slot];
    }

    /** Load int array from store slot. */
    public static final int[] loadInts(int slot) {
        int[] values = null;
        final byte[] data = loadData(slot, false);
        // Returns null when the read failed, for example when the store is missing (code 1).
        if (errorCode == 0) {
            final DataInputStream stream = openStream(data);
            // Trailing bytes beyond a multiple of four are ignored: 10 bytes give 2 ints. The raw
            // cache is dropped afterwards with its loaded bit, so the next call reads the store.
            values = new int[data.length >> 2];
            try {
                readInts(stream, values);
            } catch (Exception ex) {
            } finally {
                closeQuietly((InputStream) stream);
            }
            storeData[slot] = null;
            loadedMask &= ~(1 << slot);
        }
        return values;
    }

    /**
     * Set store slot raw bytes.
     *
     * @param slot slot.
     * @param data value.
     */
    public static final void setData(int slot, byte[] data) {
        boolean changed = false;
        final int bit = 1 << slot;
        // The slot becomes dirty only if its contents really change: a null/non-null switch, a
        // different length, or any differing byte. It is marked loaded in every case.
        if (storeData[slot] == null && data != null) {
            changed = true;
        }
        if (storeData[slot] != null && data == null) {
            changed = true;
        }
        if (storeData[slot] != null && data != null && storeData[slot].length != data.length) {
            changed = true;
        }
        if (!changed && storeData[slot] != null && data != null && storeData[slot].length == data.length) {
            for (int length = data.length, index = 0; index < length; ++index) {
                if (storeData[slot][index] != data[index]) {
                    changed = true;
                    break;
                }
            }
        }
        storeData[slot] = data;
        if (changed) {
            dirtyMask |= bit;
        }
        loadedMask |= bit;
    }

    /** Set int array slot. */
    public static final void setInts(int slot, int[] data) {
        setData(slot, toBytes(data));
    }

    /** Convert int array to byte array. */
    private static byte[] toBytes(int[] data) {
        final int length = data.length;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(length << 2);
        final DataOutputStream output = new DataOutputStream((OutputStream) bytes);
        try {
            for (int index = 0; index < length; ++index) {
                output.writeInt(data[index]);
            }
        } catch (Exception ex) {
        } finally {
            closeQuietly((OutputStream) output);
        }
        return bytes.toByteArray();
    }

    /**
     * Save slot if dirty.
     *
     * @param slot slot.
     */
    public static final void saveIfDirty(int slot) {
        if (isDirty(slot)) {
            writeRecord(storeNames[slot], storeData[slot]);
            // The dirty bit stays set on failure, so a later save retries.
            if (errorCode == 0) {
                dirtyMask &= ~(1 << slot);
            }
        }
    }

    /** Whether slot is both loaded and dirty. */
    private static boolean isDirty(int slot) {
        // Both bits are required, so a slot marked dirty that was never loaded or set is not
        // written.
        if ((dirtyMask & loadedMask & 1 << slot) != 0) {
            return true;
        }
        return false;
    }

    /** Write one record into RecordStore. */
    private static final void writeRecord(String name, byte[] data) {
        errorCode = 0;
        RecordStore store = null;
        // Null data writes nothing and leaves errorCode at 0, so the slot is then treated as
        // saved.
        if (data != null) {
            try {
                store = RecordStore.openRecordStore(name, true);
                // Each store holds a single record. An existing store has its first enumerated
                // record overwritten rather than a new one added.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    final RecordEnumeration enumerateRecords;
                    final int nextRecordId = (enumerateRecords = store
                            .enumerateRecords(null, null, false)).nextRecordId();
                    enumerateRecords.destroy();
                    store.setRecord(nextRecordId, data, 0, data.length);
                }
            } catch (RecordStoreFullException fullEx) {
                errorCode = 2;
            } catch (Exception ex) {
                errorCode = 3;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /** Read first record from RecordStore. */
    private static final byte[] readRecord(String name) {
        errorCode = 0;
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                errorCode = 1;
            } else {
                // The record is assumed to have id 1, the id of the first record added to a new
                // store.
                data = store.getRecord(1);
            }
        } catch (RecordStoreNotFoundException notFoundEx) {
            errorCode = 1;
        } catch (RecordStoreFullException fullEx) {
            errorCode = 2;
        } catch (Exception ex) {
            errorCode = 3;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex3) {
                }
            }
        }
        return data;
    }

    /** Delete named record store. */
    private static final void deleteRecordStore(String name) {
        if (name != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
        }
    }

    /** Save every dirty slot. */
    public static final void saveDirty() {
        final int length = storeNames.length;
        for (int index = 0; index < length; ++index) {
            saveIfDirty(index);
        }
    }

    /**
     * Delete record store and clear cached data/flags.
     *
     * @param slot slot.
     */
    public static final void clearStore(int slot) {
        // Deletion failures are ignored. The cache and both bits are cleared regardless, so the
        // slot reads from the store again next time.
        deleteRecordStore(storeNames[slot]);
        storeData[slot] = null;
        final int bit = 1 << slot;
        dirtyMask &= ~bit;
        loadedMask &= ~bit;
    }

    /** Clear all store slots. */
    public static final void clearAll() {
        final int length = storeNames.length;
        for (int index = 0; index < length; ++index) {
            clearStore(index);
        }
    }

    /**
     * Set Rect.
     *
     * @param rect int[4].
     * @param x x coordinate.
     * @param y y coordinate.
     * @param w width.
     * @param h height.
     */
    public static final void setRect(int[] rect, int x, int y, int w, int h) {
        rect[2] = (rect[0] = x) + w;
        rect[3] = (rect[1] = y) + h;
    }

    /**
     * Reset Rect to an inverted (empty) state; MAX_VALUE + 1 wraps to MIN_VALUE.
     *
     * @param rect rect.
     */
    public static final void resetRect(int[] rect) {
        // Left and top become MAX_VALUE, while right and bottom wrap to MIN_VALUE. The rect is
        // empty, and the first includePoint or unionRectInPlace sets every side.
        rect[3] = (rect[2] = (rect[1] = (rect[0] = Integer.MAX_VALUE)) + 1);
    }

    /**
     * Arithmetic right-shift every component by shift.
     */
    public static final void shiftRect(int[] rect, int shift) {
        final int length = rect.length;
        for (int index = 0; index < length; ++index) {
            // The shift is arithmetic, so negative coordinates round toward negative infinity: -3
            // >> 1 gives -2.
            rect[index] >>= shift;
        }
    }

    /**
     * Expand Rect.
     *
     * @param rect rect.
     * @param amount expansion amount.
     */
    public static final void inflateRect(int[] rect, int amount) {
        adjustRect(rect, amount, amount, amount, amount);
    }

    /** Subtract/add per-component adjustments to an AABB. */
    private static void adjustRect(int[] rect, int left, int top, int right, int bottom) {
        rect[0] -= left;
        rect[1] -= top;
        rect[2] += right;
        rect[3] += bottom;
    }

    /**
     * Intersect Rect dest with (x,y,w,h) in place.
     *
     * @param rect dest.
     * @param x x coordinate.
     * @param y y coordinate.
     * @param w width.
     * @param h height.
     */
    public static final void intersectRect(int[] rect, int x, int y, int w, int h) {
        // Uses the shared static scratch rect, so calls must not interleave across threads.
        setRect(tmpRect, x, y, w, h);
        intersectRectInPlace(rect, tmpRect);
    }

    /** Clip lhs to rhs in place. */
    private static void intersectRectInPlace(int[] lhs, int[] rhs) {
        if (lhs[0] < rhs[0]) {
            lhs[0] = rhs[0];
        }
        if (lhs[1] < rhs[1]) {
            lhs[1] = rhs[1];
        }
        if (lhs[2] > rhs[2]) {
            lhs[2] = rhs[2];
        }
        if (lhs[3] > rhs[3]) {
            lhs[3] = rhs[3];
        }
    }

    /**
     * Overlap helper.
     *
     * @param rect first rect.
     * @param x x coordinate.
     * @param y y coordinate.
     * @param w second rect width.
     * @param h second rect height.
     * @return true if overlapping.
     */
    public static final boolean rectsOverlap(int[] rect, int x, int y, int w, int h) {
        // Edges are inclusive: rects that only touch count as overlapping.
        if (rect[2] < x) {
            return false;
        }
        if (rect[3] < y) {
            return false;
        }
        if (rect[0] > x + w) {
            return false;
        }
        if (rect[1] > y + h) {
            return false;
        }
        return true;
    }

    /**
     * Union Rect.
     *
     * @param lhs destination rect.
     * @param rhs other rect.
     */
    public static final void unionRectInPlace(int[] lhs, int[] rhs) {
        if (lhs[0] > rhs[0]) {
            lhs[0] = rhs[0];
        }
        if (lhs[1] > rhs[1]) {
            lhs[1] = rhs[1];
        }
        if (lhs[2] < rhs[2]) {
            lhs[2] = rhs[2];
        }
        if (lhs[3] < rhs[3]) {
            lhs[3] = rhs[3];
        }
    }

    /**
     * Grow rect to include point.
     *
     * @param rect rect.
     * @param x x coordinate.
     * @param y y coordinate.
     */
    public static final void includePoint(int[] rect, int x, int y) {
        if (rect[0] > x) {
            rect[0] = x;
        }
        if (rect[1] > y) {
            rect[1] = y;
        }
        if (rect[2] < x) {
            rect[2] = x;
        }
        if (rect[3] < y) {
            rect[3] = y;
        }
    }

    /**
     * Whether rect has no positive area.
     *
     * @param rect rect.
     * @return true if empty.
     */
    public static final boolean isEmptyRect(int[] rect) {
        // Zero-width or inverted rects, including those from resetRect, count as empty.
        if (rect[2] > rect[0] && rect[3] > rect[1]) {
            return false;
        }
        return true;
    }
}
