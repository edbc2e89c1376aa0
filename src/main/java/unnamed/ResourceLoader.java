/*
 * Loads game resources from jar entries through a resumable state machine and exposes the results
 * in static fields. Callers queue work with the request methods, which set pending flags and add
 * to progressTotal, then call startLoad once and runLoader until it returns true. runLoader runs
 * the header, UI, data set, file, group map, chunk and image phases in order, and each phase uses
 * the shared stream field for its file. Group maps and loaded chunks mark which chunks and image
 * cells are needed, and the last two phases free unmarked ones and load missing ones. Images are
 * rebuilt as PNG bytes from a compact per-bank file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ResourceLoader {
    private static short  headerShort;
    /**
     * Offset tables read from the header, one int array per section. Here section 1 holds data set
     * offsets in resDataSets.bin, 2 file offsets in resFiles.bin, 3 pairs whose second value is a
     * bank's image count, and 4 UI chunk offsets in resUI.bin. Only the lengths of sections 5 and
     * 6 are used, as the group count and the chunk count.
     */
    private static int[][] sectionTable;
    public static AnimationData[] chunks;
    public static AnimationData[] uiChunks;
    /**
     * One flag per chunk, set to 1 or 0 by markChunks. It is set and cleared outright, not counted
     * like imageNeeded.
     */
    private static byte[] chunkNeeded;
    private static byte[] uiNeeded;
    /**
     * One vector per data set or file. Element 0 is a one-byte flag that is 1 while a load is
     * requested, and readDataSet or readFile append the data after it.
     */
    public static Vector[] dataSets;
    public static Vector[] fileSets;
    public static Vector patchList;
    public static Image[][] images;
    /**
     * Reference counts for each image cell of each bank, raised and lowered by markRegions and
     * markCells. loadCellBitmaps loads a cell whose count is above zero, and countPendingImages
     * drops the Image of any cell at zero or below.
     */
    private static byte[][] imageNeeded;
    public static int[] intTable;
    public static String[] names;
    public static int[] idTable;
    public static short[] shortTable;
    protected static short[] sizeTable;
    /**
     * Read during the header load. Each entry packs a chunk in the high byte and a cell in the low
     * byte, and replaceCells rewrites the high byte.
     */
    protected static short[] cellTable;
    public static int chunkCount;
    /**
     * Shared by every phase in turn. Each phase opens its own file into this field, reads from it
     * and closes it when the phase ends.
     */
    private static DataInputStream stream;
    public static int drawCount;
    private static boolean imagePending;
    /**
     * Countdown of header steps from 6 to 0, consumed by advanceLoad. requestReload adds whatever
     * value is left to progressTotal.
     */
    private static byte    loadStep;
    private static final String[][] audioTypes;
    private static short   pendingChunkCount;
    private static short   chunkCursor;
    private static boolean uiDataPending;
    private static boolean dataSetsPending;
    private static boolean filesPending;
    public static String   currentName;
    public static short[][] regionTable;
    /**
     * Twelve bytes from the group map. Byte 0 selects the grid type, 6 to 9 are the axis factors
     * used in toScreen and toCell, and 10 and 11 are halved for centring in toScreen and divided
     * by in fitViewport.
     */
    public static byte[] layout;
    public static byte[] gains;
    public static byte[][] gainTable;
    public static short[] offsets;
    public static short[][] bindings;
    public static String[][] stringTables;
    public static int[][] intTables;
    public static short[][] shortTables;
    public static int[] bitMasks;
    public static Vector extraData;
    public static short[] viewRect;
    public static short[] clipRect;
    public static byte currentGroup;
    private static boolean groupPending;
    private static short pendingImageCount;
    private static short imageCursor;
    /**
     * Zero makes runLoader and every phase do one step per call, so a load can be spread over many
     * calls. Any other value runs the whole load in one call.
     */
    public static byte loadBudget;
    private static byte loadState;
    private static byte subState;
    /**
     * Number of steps the queued requests expect to take. Request methods add to it and runLoader
     * divides stepsDone by it. For example, requestGroup adds 3 for its open, read and close
     * steps.
     */
    private static short progressTotal;
    /**
     * Totals fixed when the image and chunk phases begin. They serve as divisors for progress
     * while pendingImageCount and pendingChunkCount run down.
     */
    private static short pendingImages;
    private static short pendingChunks;
    /**
     * Shares of progress set by startLoad. runLoader scales steps by chunkWeight, loaded image
     * banks by uiWeight and loaded chunks by imageWeight.
     */
    private static short chunkWeight;
    private static short uiWeight;
    private static short imageWeight;
    /**
     * Load progress as computed at the end of each runLoader pass. It is -1 when startLoad was
     * given a negative total, and that value switches the computation off.
     */
    public static byte progress;
    private static short loadedImages;
    private static short stepsDone;
    private static short loadedChunks;
    /**
     * Resume points for the forward passes over the UI, file and data set files, kept between
     * calls when the budget is 0.
     */
    private static short uiCursor;
    private static short fileCursor;
    private static short dataSetCursor;
    private static int[] crcTable;
    private static final byte[] PNG_SIGNATURE;
    private static final byte[] IHDR_TYPE;
    private static final byte[] PLTE_TYPE;
    private static final byte[] TRNS_TYPE;
    private static final byte[] IDAT_TYPE;
    private static final byte[] IEND_TYPE;
    private static final byte[] PAD_BYTES;
    protected static final byte[] IEND_TRAILER;

    protected ResourceLoader() {
        super();
    }

    private static InputStream openResource(final String name) {
        // The leading slash makes the name an absolute path from the jar root. The result is
        // whatever getResourceAsStream returns, which is null when no such resource exists.
        return Runtime.getRuntime().getClass().getResourceAsStream("/" + name);
    }

    private static void openStream(final String resourceName) {
        // The field is cleared first, so a failed open leaves it null instead of pointing at the
        // previous file. Exceptions are swallowed; advanceLoad and the read methods check for a
        // null stream.
        stream = null;
        try {
            stream = new DataInputStream(openResource(resourceName));
        }
        catch (final Exception ex) {}
    }

    private static void closeStream() {
        // Does nothing when no stream is open. If close throws, the field keeps its old value
        // because the assignment after it is skipped.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
            stream = null;
        }
        catch (final Exception ex) {}
    }

    public static void requestReload() {
        // The increment matches the steps loadHeaderPhase counts with budget 0: one open, one
        // advanceLoad call per remaining loadStep, and one close. With loadStep 6 that is 1 + 6 +
        // 1 = 8. With a nonzero budget, advanceLoad runs every step in one call, so fewer steps
        // are counted.
        imagePending = true;
        ResourceLoader.progressTotal += ResourceLoader.loadStep + 2;
    }

    private static Vector[] resizeVectorArray(final int size, final Vector[] existing) {
        // Returns a new array of the given size and keeps the first size entries of an existing
        // array. Vectors created by requestDataSet before the header load therefore survive the
        // resize in advanceLoad.
        if (existing == null) {
            return new Vector[size];
        }
        final Vector[] oldVectors = existing;
        final Vector[] newVectors = new Vector[size];
        System.arraycopy(oldVectors, 0, newVectors, 0, size);
        return newVectors;
    }

    public static boolean advanceLoad(final byte wait) {
        // Reads the header from the already open stream in numbered steps. Step 6 reads the
        // section tables, 5 sizes the chunk, image, UI, data set and file arrays, 4 reads names
        // and the id, size and cell tables, 3 reads intTable, 2 does nothing, and 1 fills the CRC
        // table and the gain arrays. With wait 0 it runs one step per call. Only the call that
        // runs step 1 returns true. A null stream, a finished countdown or an exception returns
        // false.
        if (ResourceLoader.stream == null) {
            return false;
        }
        boolean done = false;
        try {
            while (ResourceLoader.loadStep > 0) {
                if (ResourceLoader.loadStep == 6) {
                    final int readInt = ResourceLoader.stream.readInt();
                    ResourceLoader.headerShort = ResourceLoader.stream.readShort();
                    // The section count is the top byte of the first int; the rest of that int is
                    // not read here. For example, 0x07000000 gives 7 sections, which covers the
                    // indices 1 to 6 used below.
                    ResourceLoader.sectionTable = new int[readInt >> 24][];
                    for (int i = 0; i < ResourceLoader.sectionTable.length; ++i) {
                        ResourceLoader.sectionTable[i] = (int[])readArray(ResourceLoader.stream, 0, 1);
                    }
                }
                else if (ResourceLoader.loadStep == 5) {
                    if (ResourceLoader.sectionTable[6] != null) {
                        ResourceLoader.chunks = new AnimationData[ResourceLoader.sectionTable[6].length];
                        ResourceLoader.chunkNeeded = new byte[ResourceLoader.chunks.length];
                    }
                    // Section 3 has two ints per bank, so its length is halved, and only the
                    // second int of each pair, the image count, is used. For example, {a, 4, b, 9}
                    // gives two banks of 4 and 9 images.
                    ResourceLoader.images = new Image[ResourceLoader.sectionTable[3].length >> 1][];
                    ResourceLoader.imageNeeded = new byte[ResourceLoader.images.length][];
                    for (int i = 0; i < ResourceLoader.images.length; ++i) {
                        ResourceLoader.images[i] = new Image[ResourceLoader.sectionTable[3][(i << 1) + 1]];
                        ResourceLoader.imageNeeded[i] = new byte[ResourceLoader.sectionTable[3][(i << 1) + 1]];
                    }
                    if (ResourceLoader.sectionTable[4] != null) {
                        ResourceLoader.uiChunks = new AnimationData[ResourceLoader.sectionTable[4].length];
                        ResourceLoader.uiNeeded = new byte[ResourceLoader.sectionTable[4].length];
                    }
                    if (ResourceLoader.sectionTable[1] != null) {
                        ResourceLoader.dataSets = resizeVectorArray(ResourceLoader.sectionTable[1].length, ResourceLoader.dataSets);
                    }
                    if (ResourceLoader.sectionTable[2] != null) {
                        ResourceLoader.fileSets = resizeVectorArray(ResourceLoader.sectionTable[2].length, ResourceLoader.fileSets);
                    }
                    // chunkCount comes from section 5, the same section readGroupMap uses to bound
                    // the group index.
                    ResourceLoader.chunkCount = ResourceLoader.sectionTable[5].length;
                    // Created empty on each header load. applyPatch searches it whenever a bank
                    // palette is read.
                    ResourceLoader.patchList = new Vector();
                }
                else if (ResourceLoader.loadStep == 4) {
                    // A UTF string is read and discarded only to move the stream past it.
                    ResourceLoader.stream.readUTF();
                    ResourceLoader.names = (String[])readArray(ResourceLoader.stream, 0, 0);
                    // One count sizes both idTable and shortTable, so readArray receives it and
                    // reads no length prefix for them. When the count is zero, neither table is
                    // read and both keep their previous values.
                    final short count = ResourceLoader.stream.readShort();
                    if (count > 0) {
                        ResourceLoader.idTable = (int[])readArray(ResourceLoader.stream, count, 1);
                        ResourceLoader.shortTable = (short[])readArray(ResourceLoader.stream, count, 2);
                    }
                    ResourceLoader.sizeTable = (short[])readArray(ResourceLoader.stream, 0, 2);
                    ResourceLoader.cellTable = (short[])readArray(ResourceLoader.stream, 0, 2);
                }
                else if (ResourceLoader.loadStep == 3) {
                    ResourceLoader.intTable = (int[])readArray(ResourceLoader.stream, 0, 1);
                }
                else if (ResourceLoader.loadStep == 1) {
                    // writeCrc depends on this table. As a result, the header load has to finish
                    // before any image can be rebuilt.
                    initCrcTable();
                    ResourceLoader.gains = new byte[2];
                    ResourceLoader.gainTable = new byte[4][2];
                    done = true;
                }
                --ResourceLoader.loadStep;
                if (wait == 0) {
                    break;
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return done;
    }

    public static Object readArray(final DataInputStream reader, int count, final int type) throws IOException {
        // Reads arrays in the format writeArray writes. Type 0 is String, 1 int, 2 short, 3 byte
        // and 4 boolean. A positive count means the length is already known and no prefix is read;
        // otherwise a short prefix gives the length. A length of zero or less, or an unknown type,
        // returns null, so an empty array written by writeArray reads back as null.
        if (count <= 0) {
            count = reader.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                final String[] strings = new String[count];
                for (int i = 0; i < count; ++i) {
                    strings[i] = reader.readUTF();
                }
                return strings;
            }
            case 1: {
                final int[] ints = new int[count];
                for (int i = 0; i < count; ++i) {
                    ints[i] = reader.readInt();
                }
                return ints;
            }
            case 2: {
                final short[] shorts = new short[count];
                for (int i = 0; i < count; ++i) {
                    shorts[i] = reader.readShort();
                }
                return shorts;
            }
            case 3: {
                final byte[] bytes = new byte[count];
                reader.read(bytes);
                return bytes;
            }
            case 4: {
                final boolean[] bools = new boolean[count];
                for (int i = 0; i < count; ++i) {
                    bools[i] = reader.readBoolean();
                }
                return bools;
            }
            default: {
                return null;
            }
        }
    }

    public static void writeArray(final DataOutputStream writer, final Object data, final int type) throws IOException {
        // Writes a short length followed by the elements, which readArray reads back when called
        // with count 0. A null array is written as length 0. An unknown type writes nothing, not
        // even a length.
        if (data == null) {
            writer.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                final String[] strings = (String[])data;
                writer.writeShort(strings.length);
                for (int i = 0; i < strings.length; ++i) {
                    writer.writeUTF(strings[i]);
                }
                break;
            }
            case 1: {
                final int[] ints = (int[])data;
                writer.writeShort(ints.length);
                for (int i = 0; i < ints.length; ++i) {
                    writer.writeInt(ints[i]);
                }
                break;
            }
            case 2: {
                final short[] shorts = (short[])data;
                writer.writeShort(shorts.length);
                for (int i = 0; i < shorts.length; ++i) {
                    writer.writeShort(shorts[i]);
                }
                break;
            }
            case 3: {
                final byte[] bytes = (byte[])data;
                writer.writeShort(bytes.length);
                writer.write(bytes);
                break;
            }
            case 4: {
                final boolean[] bools = (boolean[])data;
                writer.writeShort(bools.length);
                for (int i = 0; i < bools.length; ++i) {
                    writer.writeBoolean(bools[i]);
                }
                break;
            }
        }
    }

    public static void setVolume(final Player player, final int volume) {
        // Finds the player's VolumeControl by name and sets its level, which that interface takes
        // on a 0 to 100 scale. Null players and players without the control are left unchanged.
        if (player == null) {
            return;
        }
        final VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    private static Player createPlayer(final int i, final int j) {
        // Opens the resource named by id j plus the extension in row i of audioTypes, then creates
        // a realized and prefetched player with that row's content type. For example, i 1 and j 12
        // open 12.wav as audio/x-wav. Every failure is swallowed, so the result may be null or a
        // player whose setup stopped part way.
        Player player = null;
        InputStream inputStream = null;
        try {
            inputStream = openResource(Integer.toString(j) + ResourceLoader.audioTypes[i][1]);
            player = Manager.createPlayer(inputStream, ResourceLoader.audioTypes[i][0]);
            player.realize();
            player.prefetch();
        }
        catch (final Exception ex) {}
        finally {
            try {
                inputStream.close();
            }
            catch (final Exception ex3) {}
        }
        return player;
    }

    public static Player loadPlayer(final int type, final int id) {
        return createPlayer(type, id);
    }

    private static void releaseChunks() {
        // Frees each loaded chunk whose flag is clear. It first lowers the cell counts the chunk
        // raised when it was loaded, so its images can be freed too. It also counts flagged chunks
        // that are not loaded yet. That count goes to pendingChunkCount, which loadChunks lowers,
        // and to pendingChunks, the fixed total used for progress.
        ResourceLoader.pendingChunkCount = 0;
        for (int i = 0; i < ResourceLoader.chunkNeeded.length; ++i) {
            if (ResourceLoader.chunkNeeded[i] <= 0) {
                if (ResourceLoader.chunks[i] != null) {
                    markCells(ResourceLoader.chunks[i].collectSpriteIds(), false);
                    ResourceLoader.chunks[i].release();
                    ResourceLoader.chunks[i] = null;
                }
            }
            else if (ResourceLoader.chunks[i] == null) {
                ++ResourceLoader.pendingChunkCount;
            }
        }
        ResourceLoader.pendingChunks = ResourceLoader.pendingChunkCount;
    }

    private static void markChunks(final short[] spriteSpecs, final boolean needed) {
        // Sets or clears the needed flag for each chunk index in the list. Negative and
        // out-of-range entries are skipped, and a null list does nothing.
        if (spriteSpecs == null) {
            return;
        }
        for (int i = 0; i < spriteSpecs.length; ++i) {
            final short spec = spriteSpecs[i];
            if (spec >= 0) {
                if (spec < ResourceLoader.chunks.length) {
                    if (needed) {
                        ResourceLoader.chunkNeeded[spec] = 1;
                    }
                    else {
                        ResourceLoader.chunkNeeded[spec] = 0;
                    }
                }
            }
        }
    }

    private static void loadChunks(final byte wait) {
        // Loads flagged, missing chunks in index order from chunkCursor, each from its own
        // resource named by its index plus .h, so chunk 4 comes from 4.h. The cursor moves past
        // each loaded chunk, so a later call with wait 0 resumes there. Loading a chunk marks its
        // cells as needed, which is why the chunk phase runs before the image phase.
        try {
            for (int c = ResourceLoader.chunkCursor; c < ResourceLoader.chunkNeeded.length; ++c) {
                if (ResourceLoader.chunkNeeded[c] > 0 && ResourceLoader.chunks[c] == null) {
                    ResourceLoader.stream = new DataInputStream(openResource(c + ".h"));
                    (ResourceLoader.chunks[c] = new AnimationData((byte)1)).load(ResourceLoader.stream);
                    markCells(ResourceLoader.chunks[c].collectSpriteIds(), true);
                    --ResourceLoader.pendingChunkCount;
                    ResourceLoader.chunkCursor = (short)(c + 1);
                    ++ResourceLoader.loadedChunks;
                    ResourceLoader.stream.close();
                    ResourceLoader.stream = null;
                    if (wait == 0) {
                        return;
                    }
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void requestUiChunk(final int chunkId) {
        // Indices past the UI chunk array are reported and ignored.
        if (chunkId >= ResourceLoader.uiChunks.length) {
            System.out.println("illegal UI" + chunkId);
            return;
        }
        // The first UI request since the last reset adds 2 for the phase's open and close steps,
        // and every request adds 1 for its own load. A copy that is already loaded is dropped
        // first, so the chunk is read again.
        if (!ResourceLoader.uiDataPending) {
            ResourceLoader.progressTotal += 2;
        }
        ++ResourceLoader.progressTotal;
        ResourceLoader.uiDataPending = true;
        unloadUiChunk(chunkId, false);
        ResourceLoader.uiNeeded[chunkId] = 1;
    }

    public static void unloadUiChunk(final int chunkId, final boolean releasePending) {
        // When the chunk is loaded, drops it, lowers the counts of its cells and clears its
        // request flag; an unloaded chunk keeps its flag. With releasePending true, image counts
        // are rechecked at once, which also frees images whose counts reached zero. Otherwise that
        // waits for the next image phase or unload.
        if (ResourceLoader.uiChunks == null) {
            return;
        }
        if (ResourceLoader.uiChunks[chunkId] == null) {
            return;
        }
        markCells(ResourceLoader.uiChunks[chunkId].collectSpriteIds(), false);
        ResourceLoader.uiChunks[chunkId].release();
        ResourceLoader.uiChunks[chunkId] = null;
        if (releasePending) {
            countPendingImages();
        }
        ResourceLoader.uiNeeded[chunkId] = 0;
    }

    public static void requestDataSetRange(final int start, final int end) {
        // Both ends are inclusive: start 2 and end 4 queue sets 2, 3 and 4.
        for (int i = start; i <= end; ++i) {
            requestDataSet(i);
        }
    }

    public static void requestDataSet(final int index) {
        // Queues a set by emptying its vector and leaving one flag byte set to 1 as element 0.
        // loadDataSetPhase reads only sets whose flag is 1, and readDataSet clears the flag. A
        // default array of 100 vectors is created when none exists yet, and the progress
        // accounting is the same as in requestUiChunk.
        if (ResourceLoader.dataSets == null) {
            ResourceLoader.dataSets = new Vector[100];
        }
        if (!ResourceLoader.dataSetsPending) {
            ResourceLoader.progressTotal += 2;
        }
        ++ResourceLoader.progressTotal;
        ResourceLoader.dataSetsPending = true;
        clearVector(ResourceLoader.dataSets[index]);
        if (ResourceLoader.dataSets[index] == null) {
            ResourceLoader.dataSets[index] = new Vector();
        }
        final byte[] flag = new byte[1];
        flag[0] = 1;
        ResourceLoader.dataSets[index].addElement(flag);
    }

    public static void clearVector(final Vector vec) {
        // Empties the vector and trims its capacity so the old rows can be collected. Null and
        // empty vectors are left alone.
        if (vec == null) {
            return;
        }
        if (vec.size() > 0) {
            vec.removeAllElements();
            vec.trimToSize();
        }
    }

    // Reads or writes a field described by a packed descriptor: type in the low byte, then slot, bit offset and bit width.
    public static int packedValue(final Vector source, final int index, final int fullIndex, final int val, final String[] str, final boolean write) {
        // Element 2 holds the descriptors, and from element 3 on each row takes two elements,
        // strings then ints, as readDataSet lays them out. Row r therefore uses elements 3 + 2r
        // and 4 + 2r, and 0 is returned when that row does not exist.
        final int strIndex = index * 2 + 1 + 2;
        if (strIndex + 1 >= source.size()) {
            return 0;
        }
        final int[] posArray = (int[])source.elementAt(2);
        if (fullIndex >= posArray.length) {
            return 0;
        }
        final int longval = posArray[fullIndex];
        // For example, descriptor 0x08040301 has type 1, slot 3, bit offset 4 and width 8, so a
        // read returns (ints[3] >> 4) & 0xFF.
        final int i = longval >> 8 & 0xFF;
        final int j = longval >> 16 & 0xFF;
        final int k = longval >> 24 & 0xFF;
        // Type 0 is a string field: slot i indexes the row's string array, the value passes
        // through str[0], and the method returns 0 either way.
        if ((longval & 0xFF) == 0x0) {
            if (str != null) {
                if (write) {
                    ((String[])source.elementAt(strIndex))[i] = str[0];
                }
                else {
                    str[0] = ((String[])source.elementAt(strIndex))[i];
                }
            }
        }
        else {
            final int[] tempArray = (int[])source.elementAt(strIndex + 1);
            if (!write) {
                int ret = tempArray[i] >> j;
                if (k < 32) {
                    ret &= (1 << k) - 1;
                }
                return ret;
            }
            // A width of 32 or more replaces the whole int. Otherwise only the field's bits are
            // cleared and refilled, and bits of val beyond the width are dropped. With offset 4
            // and width 8, val 0x1FF stores 0xFF in bits 4 to 11 and leaves the other bits
            // unchanged.
            if (k >= 32) {
                tempArray[i] = val;
            }
            else {
                final int num = (1 << k) - 1;
                final int masked = val & num;
                tempArray[i] &= ~(num << j);
                tempArray[i] |= masked << j;
            }
        }
        return 0;
    }

    private static void readDataSet(final int index) {
        // Reads one set at the current stream position and appends it after the flag: per-column
        // strings, per-column ints (the descriptors packedValue decodes), then one string array
        // and one int array per row. The flag is cleared first so loadDataSetPhase does not read
        // the set again.
        if (ResourceLoader.stream == null) {
            return;
        }
        if (ResourceLoader.dataSets[index] == null) {
            return;
        }
        try {
            ((byte[])ResourceLoader.dataSets[index].elementAt(0))[0] = 0;
            final short columnCount = ResourceLoader.stream.readShort();
            final short rowCount = ResourceLoader.stream.readShort();
            // A count of 0 has no fields to read; readArray would take it as a count prefix.
            final String[] strings = (columnCount > 0) ? (String[])readArray(ResourceLoader.stream, columnCount, 0) : null;
            final int[] fixedInts = (columnCount > 0) ? (int[])readArray(ResourceLoader.stream, columnCount, 1) : null;
            ResourceLoader.dataSets[index].addElement(strings);
            ResourceLoader.dataSets[index].addElement(fixedInts);
            // Every row has the same number of strings and ints, given once before the rows start.
            final short stringCount = ResourceLoader.stream.readShort();
            final short intCount = ResourceLoader.stream.readShort();
            for (int i = 0; i < rowCount; ++i) {
                final String[] rowStrings = new String[stringCount];
                for (int j = 0; j < stringCount; ++j) {
                    rowStrings[j] = ResourceLoader.stream.readUTF();
                }
                ResourceLoader.dataSets[index].addElement(rowStrings);
                final int[] rowInts = new int[intCount];
                for (int j = 0; j < intCount; ++j) {
                    rowInts[j] = ResourceLoader.stream.readInt();
                }
                ResourceLoader.dataSets[index].addElement(rowInts);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void readFile(final int index) {
        // Clears the request flag, then reads a short byte length and that many bytes and appends
        // them. applyPatch reads this array back as element 1 of the vector.
        if (ResourceLoader.stream == null) {
            return;
        }
        if (ResourceLoader.fileSets[index] == null) {
            return;
        }
        try {
            ((byte[])ResourceLoader.fileSets[index].elementAt(0))[0] = 0;
            final byte[] bFile = new byte[ResourceLoader.stream.readShort()];
            ResourceLoader.stream.read(bFile);
            ResourceLoader.fileSets[index].addElement(bFile);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void requestGroup(final byte i) {
        // Selects the map for loadGroupPhase. The 3 added to progressTotal match that phase's
        // open, read and close steps when the read succeeds the first time.
        ResourceLoader.groupPending = true;
        ResourceLoader.currentGroup = i;
        ResourceLoader.progressTotal += 3;
    }

    public static void unload(final boolean releaseImages) {
        // Undoes the marks readGroupMap made. The chunk flags of both binding lists and the counts
        // of all region cells are cleared while those arrays still exist, which is why this comes
        // before they are nulled. With releaseImages true, chunks and images that lost their marks
        // are freed at once; otherwise they stay until the next load's chunk and image phases.
        ResourceLoader.currentGroup = -1;
        markChunks(ResourceLoader.bindings[0], false);
        markChunks(ResourceLoader.bindings[1], false);
        markRegions(ResourceLoader.regionTable, false);
        if (releaseImages) {
            releaseChunks();
            countPendingImages();
        }
        ResourceLoader.regionTable = null;
        ResourceLoader.currentName = null;
        ResourceLoader.layout = null;
        ResourceLoader.offsets = null;
        ResourceLoader.intTables = null;
        ResourceLoader.shortTables = null;
        // stringTables is passed to GameCanvas before this class drops its reference.
        GameCanvas.releaseResource(ResourceLoader.stringTables, (byte)6);
        ResourceLoader.stringTables = null;
        ResourceLoader.bindings = null;
        ResourceLoader.viewRect = null;
    }

    private static boolean readGroupMap(final int whichMap) {
        // Reads the map for group whichMap from the open stream and makes it current. The reads
        // follow the file layout: name, regions, base tables, 12 layout bytes, offsets, two
        // binding lists, further tables, then the grid layers. It returns true only when
        // everything was read. After an exception, fields read so far stay set, and subState stays
        // 1, so loadGroupPhase calls this again.
        if (ResourceLoader.stream == null) {
            return false;
        }
        boolean bRet = false;
        if (ResourceLoader.sectionTable[5] == null) {
            return false;
        }
        if (whichMap < 0 || whichMap >= ResourceLoader.sectionTable[5].length) {
            return false;
        }
        try {
            ResourceLoader.currentName = ResourceLoader.stream.readUTF();
            final short numGraphs = ResourceLoader.stream.readShort();
            // Each region row starts with a bank followed by indices into that bank. The input 2,
            // 3, 5, 6, 9 becomes {2, 5, 6, 9}: bank 2 with three cells.
            ResourceLoader.regionTable = new short[numGraphs][];
            for (int i = 0; i < numGraphs; ++i) {
                final short tempshort1 = ResourceLoader.stream.readShort();
                final short tempshort2 = ResourceLoader.stream.readShort();
                ResourceLoader.regionTable[i] = new short[tempshort2 + 1];
                ResourceLoader.regionTable[i][0] = tempshort1;
                for (int j = 0; j < tempshort2; ++j) {
                    ResourceLoader.regionTable[i][j + 1] = ResourceLoader.stream.readShort();
                }
            }
            final String[] strings = (String[])readArray(ResourceLoader.stream, 0, 0);
            final short tempShort1 = ResourceLoader.stream.readShort();
            int[] intdata = null;
            short[] shortdata = null;
            if (tempShort1 > 0) {
                intdata = (int[])readArray(ResourceLoader.stream, tempShort1, 1);
                shortdata = (short[])readArray(ResourceLoader.stream, tempShort1, 2);
            }
            ResourceLoader.layout = new byte[12];
            ResourceLoader.stream.read(ResourceLoader.layout);
            final short numNumbers = ResourceLoader.stream.readShort();
            if (numNumbers > 0) {
                ResourceLoader.offsets = (short[])readArray(ResourceLoader.stream, numNumbers, 2);
            }
            ResourceLoader.bindings = new short[2][];
            for (int i = 0; i < 2; ++i) {
                final short num = ResourceLoader.stream.readShort();
                ResourceLoader.bindings[i] = new short[num];
                for (int j = 0; j < num; ++j) {
                    ResourceLoader.bindings[i][j] = ResourceLoader.stream.readShort();
                }
            }
            markChunks(ResourceLoader.bindings[0], true);
            markChunks(ResourceLoader.bindings[1], true);
            // Index 0 of the three table arrays holds the tables read before the layout, and the
            // tableSize further sets follow. Each set has its strings plus optional int and short
            // tables that share one count.
            final short tableSize = ResourceLoader.stream.readShort();
            ResourceLoader.stringTables = new String[tableSize + 1][];
            ResourceLoader.intTables = new int[tableSize + 1][];
            ResourceLoader.shortTables = new short[tableSize + 1][];
            ResourceLoader.stringTables[0] = strings;
            ResourceLoader.intTables[0] = intdata;
            ResourceLoader.shortTables[0] = shortdata;
            for (int j = 0; j < tableSize; ++j) {
                ResourceLoader.stringTables[j + 1] = (String[])readArray(ResourceLoader.stream, 0, 0);
                final short tempTableSize = ResourceLoader.stream.readShort();
                if (tempTableSize > 0) {
                    ResourceLoader.intTables[j + 1] = (int[])readArray(ResourceLoader.stream, tempTableSize, 1);
                    ResourceLoader.shortTables[j + 1] = (short[])readArray(ResourceLoader.stream, tempTableSize, 2);
                }
            }
            // Each table gets one bit per distinct top nibble among its shorts. For example,
            // entries 0x1005 and 0x3002 give the mask 0b1010, bits 1 and 3.
            ResourceLoader.bitMasks = new int[ResourceLoader.shortTables.length];
            for (int j = ResourceLoader.shortTables.length - 1; j >= 0; --j) {
                if (ResourceLoader.shortTables[j] != null) {
                    for (int k = 0; k < ResourceLoader.shortTables[j].length; ++k) {
                        final int bitNumber = ResourceLoader.shortTables[j][k] >> 12 & 0xF;
                        ResourceLoader.bitMasks[j] |= 1 << bitNumber;
                    }
                }
            }
            // Grid width and height are read as unsigned bytes, so each ranges from 0 to 255.
            final short gridCols = (short)(ResourceLoader.stream.readByte() & 0xFF);
            final short grainRows = (short)(ResourceLoader.stream.readByte() & 0xFF);
            final byte grainTypes = ResourceLoader.stream.readByte();
            ResourceLoader.extraData = new Vector(grainTypes);
            // extraData alternates each layer's 3-byte info with its grid. The first info byte
            // picks byte, short or int cells, and each grid is grainRows rows of gridCols values
            // with no length prefixes. A layer with any other first byte adds only its info and
            // reads no cells.
            for (int i = 0; i < grainTypes; ++i) {
                final byte[] grainTypeInfo = new byte[3];
                ResourceLoader.stream.read(grainTypeInfo);
                ResourceLoader.extraData.addElement(grainTypeInfo);
                switch (grainTypeInfo[0]) {
                    case 0: {
                        final byte[][] datagrain = new byte[grainRows][];
                        for (int j = 0; j < grainRows; ++j) {
                            datagrain[j] = (byte[])readArray(ResourceLoader.stream, gridCols, 3);
                        }
                        ResourceLoader.extraData.addElement(datagrain);
                        break;
                    }
                    case 1: {
                        final short[][] shortgrain = new short[grainRows][];
                        for (int j = 0; j < grainRows; ++j) {
                            shortgrain[j] = (short[])readArray(ResourceLoader.stream, gridCols, 2);
                        }
                        ResourceLoader.extraData.addElement(shortgrain);
                        break;
                    }
                    case 2: {
                        final int[][] intgrain = new int[grainRows][];
                        for (int j = 0; j < grainRows; ++j) {
                            intgrain[j] = (int[])readArray(ResourceLoader.stream, gridCols, 1);
                        }
                        ResourceLoader.extraData.addElement(intgrain);
                        break;
                    }
                }
            }
            // viewRect[0] and [1] are toScreen's default output, 2 to 5 the visible cell range, 6
            // and 7 the offset set by fitViewport, 8 and 9 the map size in pixels, and 10 and 11
            // the columns and rows. For example, 10 columns and 8 rows with layout[6] and
            // layout[8] 16 and layout[7] and layout[9] 0 give 160 by 128.
            ResourceLoader.viewRect = new short[12];
            ResourceLoader.viewRect[8] = (short)(gridCols * ResourceLoader.layout[6] + grainRows * ResourceLoader.layout[9]);
            ResourceLoader.viewRect[9] = (short)(grainRows * ResourceLoader.layout[8] + gridCols * ResourceLoader.layout[7]);
            ResourceLoader.viewRect[10] = gridCols;
            ResourceLoader.viewRect[11] = grainRows;
            // layout[0] selects how gains is derived. Cases 2 to 4 scale layout[10] by a fixed
            // ratio for both entries; with layout[10] 44, case 2 gives 44 * 24 / 44 = 24. Case 5
            // copies layout[10] to both. Any other value takes layout[10] and [11] as they are,
            // and fills gainTable with the combinations of zero and half of each: gains 32 and 16
            // give (0,0), (16,0), (0,8), (16,8).
            switch (ResourceLoader.layout[0]) {
                case 2: {
                    ResourceLoader.gains[1] = (ResourceLoader.gains[0] = (byte)(ResourceLoader.layout[10] * 24 / 44));
                    break;
                }
                case 3: {
                    ResourceLoader.gains[1] = (ResourceLoader.gains[0] = (byte)(ResourceLoader.layout[10] * 24 / 42));
                    break;
                }
                case 4: {
                    ResourceLoader.gains[1] = (ResourceLoader.gains[0] = (byte)(ResourceLoader.layout[10] * 24 / 33));
                    break;
                }
                case 5: {
                    ResourceLoader.gains[1] = (ResourceLoader.gains[0] = ResourceLoader.layout[10]);
                    break;
                }
                default: {
                    ResourceLoader.gains[0] = ResourceLoader.layout[10];
                    ResourceLoader.gains[1] = ResourceLoader.layout[11];
                    ResourceLoader.gainTable[0][0] = 0;
                    ResourceLoader.gainTable[0][0 + 1] = 0;
                    ResourceLoader.gainTable[1][0] = (byte)(ResourceLoader.gains[0] >> 1);
                    ResourceLoader.gainTable[1][0 + 1] = 0;
                    ResourceLoader.gainTable[2][0] = 0;
                    ResourceLoader.gainTable[2][0 + 1] = (byte)(ResourceLoader.gains[1] >> 1);
                    ResourceLoader.gainTable[3][0] = (byte)(ResourceLoader.gains[0] >> 1);
                    ResourceLoader.gainTable[3][0 + 1] = (byte)(ResourceLoader.gains[1] >> 1);
                    break;
                }
            }
            // Region cells are counted only after all reads succeeded, so a failed read raises no
            // image counts, although the chunk flags above were already set.
            markRegions(ResourceLoader.regionTable, true);
            bRet = true;
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    private static void countPendingImages() {
        // Frees the Image of every cell whose count is zero or below. It counts the banks that
        // have at least one needed cell without an Image. The count is per bank because
        // loadCellBitmaps loads all missing cells of a bank in one pass, so a bank with three
        // missing cells adds 1.
        ResourceLoader.pendingImageCount = 0;
        for (int i = 0; i < ResourceLoader.imageNeeded.length; ++i) {
            if (ResourceLoader.imageNeeded[i] != null) {
                boolean canInc = false;
                for (int k = 0; k < ResourceLoader.imageNeeded[i].length; ++k) {
                    if (ResourceLoader.imageNeeded[i][k] <= 0) {
                        ResourceLoader.images[i][k] = null;
                    }
                    else if (ResourceLoader.images[i][k] == null) {
                        canInc = true;
                    }
                }
                if (canInc) {
                    ++ResourceLoader.pendingImageCount;
                }
            }
        }
        ResourceLoader.pendingImages = ResourceLoader.pendingImageCount;
    }

    private static void markRegions(final short[][] regions, final boolean needed) {
        // Raises or lowers the count of each cell listed after a row's bank. Rows with an
        // out-of-range bank and indices out of range for the bank are skipped, the same way when
        // marking and unmarking, so the counts stay balanced.
        if (regions == null) {
            return;
        }
        for (int i = 0; i < regions.length; ++i) {
            final short bank = regions[i][0];
            if (bank < 0) {
                continue;
            }
            if (bank >= ResourceLoader.images.length) {
                continue;
            }
            for (int j = 1; j < regions[i].length; ++j) {
                final short index = regions[i][j];
                if (index < 0) {
                    continue;
                }
                if (index >= ResourceLoader.images[bank].length) {
                    continue;
                }
                if (needed) {
                    ++ResourceLoader.imageNeeded[bank][index];
                }
                else {
                    --ResourceLoader.imageNeeded[bank][index];
                }
            }
        }
    }

    private static void markCells(final int[] refs, final boolean needed) {
        if (refs == null) {
            return;
        }
        for (int i = 0; i < refs.length; ++i) {
            // Each reference packs the bank in bits 14 to 27 and the cell in the low 14 bits, so
            // 0x4005 is bank 1, cell 5.
            final int imageId = refs[i] >> 14 & 0x3FFF;
            final int index = refs[i] & 0x3FFF;
            if (imageId < 0) {
                continue;
            }
            if (imageId >= ResourceLoader.images.length) {
                continue;
            }
            if (index < 0) {
                continue;
            }
            if (index >= ResourceLoader.images[imageId].length) {
                continue;
            }
            if (needed) {
                ++ResourceLoader.imageNeeded[imageId][index];
            }
            else {
                --ResourceLoader.imageNeeded[imageId][index];
            }
        }
    }

    private static void loadImages(final byte wait) {
        // Walks the banks from imageCursor and lets loadCellBitmaps load each bank's missing
        // cells. Only a bank where something was loaded lowers pendingImageCount and moves the
        // cursor, so with wait 0 one bank is loaded per call.
        try {
            for (int c = ResourceLoader.imageCursor; c < ResourceLoader.imageNeeded.length; ++c) {
                if (loadCellBitmaps(c)) {
                    --ResourceLoader.pendingImageCount;
                    ++ResourceLoader.loadedImages;
                    ResourceLoader.imageCursor = (short)(c + 1);
                    if (wait == 0) {
                        return;
                    }
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setClip(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setClip(x, y, width, height);
    }

    public static void drawImage(final Graphics g, final int packed, final int posX, final int posY, final int srcX, final int clipWidth, final int clipHeight, final int flip) {
        // The packed value holds the bank in bits 18 to 31, the cell in bits 4 to 17 and the
        // rotation in bits 0 to 3. For example, (2 << 18) | (7 << 4) | 1 is bank 2, cell 7,
        // rotation 1. Missing images are skipped.
        final int imageID = packed >> 18 & 0x3FFF;
        final int frame = packed >> 4 & 0x3FFF;
        final int rotate = packed & 0xF;
        final Image tempImage = ResourceLoader.images[imageID][frame];
        if (tempImage == null) {
            return;
        }
        final int width = tempImage.getWidth();
        final int height = tempImage.getHeight();
        final int srcY = 0;
        int right = 0;
        int down = 0;
        // Rotations 1 and 3 are quarter turns, so the drawn width and height swap for the shift
        // chosen below.
        if (rotate == 1 || rotate == 3) {
            right = height;
            down = width;
        }
        else {
            right = width;
            down = height;
        }
        int x_new = 0;
        int y_new = 0;
        int xshift = 0;
        int yshift = 0;
        // The image is first centred on posX and posY.
        x_new = posX - (width >> 1);
        y_new = posY - (height >> 1);
        // flip values equal Graphics anchor sums, for example 3 for HCENTER|VCENTER, 24 for
        // TOP|RIGHT and 40 for BOTTOM|RIGHT. Each picks an extra shift of zero, minus half or
        // minus all of the drawn width and height.
        switch (flip) {
            case 3: {
                xshift = -right >> 1;
                yshift = -down >> 1;
                break;
            }
            case 6: {
                xshift = 0;
                yshift = -down >> 1;
                break;
            }
            case 10: {
                xshift = -right;
                yshift = -down >> 1;
                break;
            }
            case 17: {
                xshift = -right >> 1;
                yshift = 0;
                break;
            }
            case 24: {
                xshift = -right;
                yshift = 0;
                break;
            }
            case 33: {
                xshift = -right >> 1;
                yshift = -down;
                break;
            }
            case 36: {
                xshift = 0;
                yshift = -down;
                break;
            }
            case 40: {
                xshift = -right;
                yshift = -down;
                break;
            }
            default: {
                xshift = 0;
                yshift = 0;
                break;
            }
        }
        // Returns without drawing when the box lies wholly right of clipWidth, below clipHeight,
        // or left of or above zero.
        if (x_new + xshift >= clipWidth) {
            return;
        }
        if (y_new + yshift >= clipHeight) {
            return;
        }
        if (x_new + width + xshift <= 0) {
            return;
        }
        if (y_new + height + yshift <= 0) {
            return;
        }
        // Rotation codes map to Sprite transforms: 0 none, 1 ROT270, 2 ROT180, 3 ROT90, 4 MIRROR
        // and 5 MIRROR_ROT180, each drawn with a TOP|LEFT anchor. For quarter turns the corner
        // moves by half the size difference to keep the centre fixed, so a 20 by 10 image moves 5
        // right and 5 up.
        switch (rotate) {
            case 0: {
                g.drawRegion(tempImage, srcX, srcY, width, height, 0, x_new + xshift, y_new + yshift, 16 | 0x4);
                break;
            }
            case 1: {
                g.drawRegion(tempImage, srcX, srcY, width, height, 6, x_new + (width - height) / 2 + xshift, y_new + (height - width) / 2 + yshift, 16 | 0x4);
                break;
            }
            case 2: {
                g.drawRegion(tempImage, srcX, srcY, width, height, 3, x_new + xshift, y_new + yshift, 16 | 0x4);
                break;
            }
            case 3: {
                g.drawRegion(tempImage, srcX, srcY, width, height, 5, x_new + (width - height) / 2 + xshift, y_new + (height - width) / 2 + yshift, 16 | 0x4);
                break;
            }
            case 4: {
                g.drawRegion(tempImage, srcX, srcY, width, height, 2, x_new + xshift, y_new + yshift, 16 | 0x4);
                break;
            }
            case 5: {
                g.drawRegion(tempImage, srcX, srcY, width, height, 1, x_new + xshift, y_new + yshift, 16 | 0x4);
                break;
            }
        }
        // The count rises for every call past the null and off-screen checks, including rotation
        // codes above 5, which draw nothing.
        ++ResourceLoader.drawCount;
    }

    public static void startLoad(final byte budget, final int totalWeight) {
        // Prepares a run of runLoader after requests are queued: it stores the budget, clears the
        // cursors and per-run counts, and starts at the first phase. With UI data or a group
        // queued, the total is split into thirds, so 99 gives 33 each. Otherwise chunkWeight takes
        // all of it, uiWeight becomes 1, and imageWeight keeps its last value, which reset sets to
        // 0.
        ResourceLoader.loadBudget = budget;
        ResourceLoader.progress = 0;
        if (totalWeight < 0) {
            ResourceLoader.progress = -1;
        }
        if (ResourceLoader.uiDataPending || ResourceLoader.groupPending) {
            ResourceLoader.imageWeight = (ResourceLoader.uiWeight = (ResourceLoader.chunkWeight = (short)(totalWeight / 3)));
        }
        else {
            ResourceLoader.uiWeight = 1;
            ResourceLoader.chunkWeight = (short)totalWeight;
        }
        ResourceLoader.subState = 0;
        ResourceLoader.loadState = 0;
        ResourceLoader.pendingImageCount = (ResourceLoader.imageCursor = (ResourceLoader.loadedImages = (ResourceLoader.stepsDone = 0)));
        ResourceLoader.pendingChunkCount = (ResourceLoader.chunkCursor = (ResourceLoader.loadedChunks = 0));
        ResourceLoader.uiCursor = (ResourceLoader.fileCursor = (ResourceLoader.dataSetCursor = 0));
    }

    public static void reset() {
        // Clears every pending flag, weight, counter and cursor, so later requests build a fresh
        // progressTotal. runLoader calls this once all phases are done.
        ResourceLoader.uiDataPending = (ResourceLoader.groupPending = (ResourceLoader.filesPending = (ResourceLoader.dataSetsPending = (ResourceLoader.imagePending = false))));
        ResourceLoader.progressTotal = (ResourceLoader.pendingImages = (ResourceLoader.pendingChunks = (ResourceLoader.stepsDone = 0)));
        ResourceLoader.loadedImages = (ResourceLoader.loadedChunks = 0);
        ResourceLoader.uiCursor = (ResourceLoader.fileCursor = (ResourceLoader.dataSetCursor = 0));
        ResourceLoader.imageWeight = (ResourceLoader.uiWeight = (ResourceLoader.chunkWeight = 0));
        ResourceLoader.pendingImageCount = (ResourceLoader.imageCursor = 0);
        ResourceLoader.loadState = (ResourceLoader.subState = 0);
    }

    private static void setSubState(final byte state) {
        // Moves runLoader to the given phase and restarts that phase at sub-step 0, where every
        // phase expects to begin.
        ResourceLoader.loadState = state;
        ResourceLoader.subState = 0;
    }

    private static boolean loadHeaderPhase(final byte budget) {
        // Opens res.png and hands it to advanceLoad until the header countdown ends. Each sub-step
        // counts one step, and sub-step 1 repeats until advanceLoad returns true. With budget 0,
        // one header step runs per call, and the phase returns false until it closes the stream.
        if (!ResourceLoader.imagePending) {
            return true;
        }
        while (ResourceLoader.imagePending) {
            if (ResourceLoader.subState == 0) {
                openStream("res.png");
                ResourceLoader.subState = 1;
                ++ResourceLoader.stepsDone;
            }
            else if (ResourceLoader.subState == 1) {
                if (advanceLoad(budget)) {
                    ResourceLoader.subState = 2;
                }
                ++ResourceLoader.stepsDone;
            }
            else if (ResourceLoader.subState == 2) {
                ResourceLoader.imagePending = false;
                closeStream();
                ++ResourceLoader.stepsDone;
                return true;
            }
            if (budget == 0) {
                break;
            }
        }
        return false;
    }

    private static boolean loadUiPhase(final byte budget) {
        if (!ResourceLoader.uiDataPending) {
            return true;
        }
        while (ResourceLoader.uiDataPending) {
            // Reads the requested UI chunks from resUI.bin in one forward pass.
            if (ResourceLoader.subState == 0) {
                openStream("resUI.bin");
                ResourceLoader.subState = 1;
                ++ResourceLoader.stepsDone;
            }
            else if (ResourceLoader.subState == 1) {
                boolean advance = true;
                try {
                    // A chunk that is not needed is passed over by skipping the gap between its
                    // section 4 offset and the next one. The last entry is never skipped because
                    // nothing after it is read. With budget 0 the pass stops after one chunk,
                    // leaving the stream open with uiCursor as the resume point. A pass that loads
                    // nothing leaves advance true, and the phase moves on to closing.
                    for (int i = ResourceLoader.uiCursor; i < ResourceLoader.uiChunks.length; ++i) {
                        if (ResourceLoader.uiChunks[i] == null && ResourceLoader.uiNeeded[i] > 0) {
                            (ResourceLoader.uiChunks[i] = new AnimationData((byte)0)).load(ResourceLoader.stream);
                            markCells(ResourceLoader.uiChunks[i].collectSpriteIds(), true);
                            ++ResourceLoader.stepsDone;
                            advance = false;
                            ResourceLoader.uiCursor = (short)(i + 1);
                            if (budget == 0) {
                                break;
                            }
                        }
                        else if (i + 1 < ResourceLoader.uiChunks.length) {
                            ResourceLoader.stream.skipBytes(ResourceLoader.sectionTable[4][i + 1] - ResourceLoader.sectionTable[4][i]);
                        }
                    }
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
                if (advance) {
                    ResourceLoader.subState = 2;
                }
            }
            else if (ResourceLoader.subState == 2) {
                ++ResourceLoader.stepsDone;
                ResourceLoader.uiDataPending = false;
                closeStream();
                return true;
            }
            if (budget == 0) {
                break;
            }
        }
        return false;
    }

    private static boolean loadDataSetPhase(final byte budget) {
        // Same forward pass as the UI phase, over resDataSets.bin with section 1 offsets, reading
        // only sets whose flag is 1. For example, with sets 0 and 2 requested and offsets 0, 40
        // and 90, set 0 is read, then 90 - 40 = 50 bytes are skipped for set 1, then set 2 is
        // read.
        if (!ResourceLoader.dataSetsPending) {
            return true;
        }
        while (ResourceLoader.dataSetsPending) {
            if (ResourceLoader.subState == 0) {
                openStream("resDataSets.bin");
                ResourceLoader.subState = 1;
                ++ResourceLoader.stepsDone;
            }
            else if (ResourceLoader.subState == 1) {
                boolean advance = true;
                try {
                    for (int j = ResourceLoader.dataSetCursor; j < ResourceLoader.dataSets.length; ++j) {
                        if (ResourceLoader.dataSets[j] != null && ResourceLoader.dataSets[j].size() > 0 && ((byte[])ResourceLoader.dataSets[j].elementAt(0))[0] == 1) {
                            readDataSet(j);
                            ++ResourceLoader.stepsDone;
                            advance = false;
                            ResourceLoader.dataSetCursor = (short)(j + 1);
                            if (budget == 0) {
                                break;
                            }
                        }
                        else if (j + 1 < ResourceLoader.dataSets.length) {
                            ResourceLoader.stream.skipBytes(ResourceLoader.sectionTable[1][j + 1] - ResourceLoader.sectionTable[1][j]);
                        }
                    }
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
                if (advance) {
                    ResourceLoader.subState = 2;
                }
            }
            else if (ResourceLoader.subState == 2) {
                ResourceLoader.dataSetsPending = false;
                closeStream();
                ++ResourceLoader.stepsDone;
                return true;
            }
            if (budget == 0) {
                break;
            }
        }
        return false;
    }

    private static boolean loadFilePhase(final byte budget) {
        // Same pass again over resFiles.bin with section 2 offsets, appending each requested file
        // through readFile.
        if (!ResourceLoader.filesPending) {
            return true;
        }
        while (ResourceLoader.filesPending) {
            if (ResourceLoader.subState == 0) {
                openStream("resFiles.bin");
                ResourceLoader.subState = 1;
                ++ResourceLoader.stepsDone;
            }
            else if (ResourceLoader.subState == 1) {
                boolean advance = true;
                try {
                    for (int k = ResourceLoader.fileCursor; k < ResourceLoader.fileSets.length; ++k) {
                        if (ResourceLoader.fileSets[k] != null && ResourceLoader.fileSets[k].size() > 0 && ((byte[])ResourceLoader.fileSets[k].elementAt(0))[0] == 1) {
                            readFile(k);
                            ++ResourceLoader.stepsDone;
                            advance = false;
                            ResourceLoader.fileCursor = (short)(k + 1);
                            if (budget == 0) {
                                break;
                            }
                        }
                        else if (k + 1 < ResourceLoader.fileSets.length) {
                            ResourceLoader.stream.skipBytes(ResourceLoader.sectionTable[2][k + 1] - ResourceLoader.sectionTable[2][k]);
                        }
                    }
                }
                catch (final IOException e2) {
                    e2.printStackTrace();
                }
                if (advance) {
                    ResourceLoader.subState = 2;
                }
            }
            else if (ResourceLoader.subState == 2) {
                ResourceLoader.filesPending = false;
                closeStream();
                ++ResourceLoader.stepsDone;
                return true;
            }
            if (budget == 0) {
                break;
            }
        }
        return false;
    }

    private static boolean loadGroupPhase(final byte budget) {
        // Opens the map file named after the current group, so group 3 reads resmap3.bin. Sub-step
        // 1 repeats until readGroupMap succeeds.
        if (!ResourceLoader.groupPending) {
            return true;
        }
        while (ResourceLoader.groupPending) {
            if (ResourceLoader.subState == 0) {
                openStream("resmap" + ResourceLoader.currentGroup + ".bin");
                ResourceLoader.subState = 1;
                ++ResourceLoader.stepsDone;
            }
            else if (ResourceLoader.subState == 1) {
                if (readGroupMap(ResourceLoader.currentGroup)) {
                    ResourceLoader.subState = 2;
                }
                ++ResourceLoader.stepsDone;
            }
            else if (ResourceLoader.subState == 2) {
                closeStream();
                ResourceLoader.groupPending = false;
                ++ResourceLoader.stepsDone;
                return true;
            }
            if (budget == 0) {
                break;
            }
        }
        return false;
    }

    private static boolean loadChunkPhase(final byte budget) {
        // Frees unflagged chunks and counts missing ones, then loads until the count reaches zero.
        // If nothing is missing, the phase finishes without opening a file. The final closeStream
        // closes any chunk file left open by a load that threw.
        boolean ret = false;
        while (true) {
            if (ResourceLoader.subState == 0) {
                releaseChunks();
                if (ResourceLoader.pendingChunkCount <= 0) {
                    ret = true;
                    break;
                }
                ResourceLoader.subState = 1;
            }
            else if (ResourceLoader.subState == 1) {
                if (ResourceLoader.pendingChunkCount > 0) {
                    loadChunks(budget);
                }
                else {
                    ResourceLoader.subState = 2;
                }
            }
            else if (ResourceLoader.subState == 2) {
                closeStream();
                ret = true;
                break;
            }
            if (budget == 0) {
                break;
            }
        }
        return ret;
    }

    private static boolean loadImagePhase(final byte budget) {
        // Works like the chunk phase, for images. countPendingImages first frees cells whose
        // counts fell to zero and counts the banks to load, then loadImages works through them.
        boolean ret = false;
        while (true) {
            if (ResourceLoader.subState == 0) {
                countPendingImages();
                if (ResourceLoader.pendingImageCount <= 0) {
                    ret = true;
                    break;
                }
                ResourceLoader.subState = 1;
            }
            else if (ResourceLoader.subState == 1) {
                if (ResourceLoader.pendingImageCount > 0) {
                    loadImages(budget);
                }
                else {
                    ResourceLoader.subState = 2;
                }
            }
            else if (ResourceLoader.subState == 2) {
                closeStream();
                ret = true;
                break;
            }
            if (budget == 0) {
                break;
            }
        }
        return ret;
    }

    public static boolean runLoader() {
        // Runs the phases in order: header, UI chunks, data sets, files, group map, chunks,
        // images, then reset. The group map must come before chunks because it flags them, and
        // chunks and UI chunks must come before images because loading them raises image counts.
        // With loadBudget 0, each call does one step and returns false until the call that resets.
        boolean ret = false;
        while (true) {
            if (ResourceLoader.loadState == 0) {
                if (loadHeaderPhase(ResourceLoader.loadBudget)) {
                    setSubState((byte)1);
                }
            }
            else if (ResourceLoader.loadState == 1) {
                if (loadUiPhase(ResourceLoader.loadBudget)) {
                    setSubState((byte)2);
                }
            }
            else if (ResourceLoader.loadState == 2) {
                if (loadDataSetPhase(ResourceLoader.loadBudget)) {
                    setSubState((byte)3);
                }
            }
            else if (ResourceLoader.loadState == 3) {
                if (loadFilePhase(ResourceLoader.loadBudget)) {
                    setSubState((byte)4);
                }
            }
            else if (ResourceLoader.loadState == 4) {
                if (loadGroupPhase(ResourceLoader.loadBudget)) {
                    setSubState((byte)5);
                }
            }
            else if (ResourceLoader.loadState == 5) {
                if (loadChunkPhase(ResourceLoader.loadBudget)) {
                    setSubState((byte)6);
                }
            }
            else if (ResourceLoader.loadState == 6) {
                if (loadImagePhase(ResourceLoader.loadBudget)) {
                    setSubState((byte)7);
                }
            }
            else if (ResourceLoader.loadState == 7) {
                reset();
                ret = true;
                break;
            }
            if (ResourceLoader.progress >= 0) {
                // Sums three weighted fractions: steps done over progressTotal, loaded image banks
                // over pendingImages, and loaded chunks over pendingChunks. With weights of 33, 3
                // of 6 steps, 1 of 2 banks and no chunks give 16 + 16 + 0 = 32.
                ResourceLoader.progress = (byte)(ResourceLoader.chunkWeight * ResourceLoader.stepsDone / ResourceLoader.progressTotal + ((ResourceLoader.pendingImages > 0) ? (ResourceLoader.uiWeight * ResourceLoader.loadedImages / ResourceLoader.pendingImages) : 0) + ((ResourceLoader.pendingChunks > 0) ? (ResourceLoader.imageWeight * ResourceLoader.loadedChunks / ResourceLoader.pendingChunks) : 0));
            }
            if (ResourceLoader.loadBudget == 0) {
                break;
            }
        }
        return ret;
    }

    public static short[] toScreen(final int i, final int j, short[] p) {
        // Converts cell column i and row j to that cell's pixel centre, written into p or, when p
        // is null, into viewRect[0] and [1]. The y term counts i down from the last column,
        // weighted by layout[7]. Layout 5 shifts even rows by half of layout[10]. With layout[6]
        // and [8] 16, [7] and [9] 0, and [10] and [11] 16, cell (2, 3) maps to 32 + 8 = 40 and 48
        // + 8 = 56.
        if (p == null) {
            p = ResourceLoader.viewRect;
        }
        p[0] = (short)(ResourceLoader.layout[6] * i + ResourceLoader.layout[9] * j);
        p[1] = (short)(ResourceLoader.layout[8] * j + ResourceLoader.layout[7] * (ResourceLoader.viewRect[10] - i - 1));
        if (ResourceLoader.layout[0] == 5 && j % 2 == 0) {
            p[0] += ResourceLoader.layout[10] >> 1;
        }
        p[0] += ResourceLoader.layout[10] >> 1;
        p[1] += ResourceLoader.layout[11] >> 1;
        return p;
    }

    public static short[] toCell(int x, final int y, short[] p, final boolean floating) {
        // Solves the toScreen equations backwards, writing the column to p[0] and the row to p[1],
        // or to viewRect when p is null. With floating true, a negative numerator yields -1
        // instead of a division. With floating false, both numerators are first multiplied by
        // gains. Using the toScreen example with 10 columns and floating true, (40, 56) gives row
        // 896 / 256 = 3 and column 640 / 256 = 2.
        if (p == null) {
            p = ResourceLoader.viewRect;
        }
        int fx3 = ResourceLoader.layout[7] * x + ResourceLoader.layout[6] * y - ResourceLoader.viewRect[10] * ResourceLoader.layout[7] * ResourceLoader.layout[6];
        if (!floating) {
            fx3 *= ResourceLoader.gains[1];
        }
        if (fx3 < 0 && floating) {
            p[1] = -1;
        }
        else {
            p[1] = (short)(fx3 / (ResourceLoader.layout[7] * ResourceLoader.layout[9] + ResourceLoader.layout[6] * ResourceLoader.layout[8]));
        }
        // Layout 5 removes half of layout[10] from x on even rows before the column is solved,
        // cancelling the shift toScreen adds there.
        if (ResourceLoader.layout[0] == 5) {
            if (p[1] % 2 == 0) {
                x -= ResourceLoader.layout[10] >> 1;
            }
        }
        int fy3 = ResourceLoader.layout[8] * x - ResourceLoader.layout[9] * y + ResourceLoader.layout[9] * ResourceLoader.layout[7] * ResourceLoader.viewRect[10];
        if (!floating) {
            fy3 *= ResourceLoader.gains[0];
        }
        if (fy3 < 0 && floating) {
            p[0] = -1;
        }
        else {
            p[0] = (short)(fy3 / (ResourceLoader.layout[6] * ResourceLoader.layout[8] + ResourceLoader.layout[9] * ResourceLoader.layout[7]));
        }
        return p;
    }

    public static void setRect(final int x1, final int y1, final int x2, final int y2) {
        // Stores the screen rectangle fitViewport centres on, as left, top, right and bottom, each
        // cut to a short.
        if (ResourceLoader.clipRect == null) {
            ResourceLoader.clipRect = new short[4];
        }
        ResourceLoader.clipRect[0] = (short)x1;
        ResourceLoader.clipRect[1] = (short)y1;
        ResourceLoader.clipRect[2] = (short)x2;
        ResourceLoader.clipRect[3] = (short)y2;
    }

    public static boolean fitViewport(int x, int y, final boolean fromCell, final boolean force) {
        // Scrolls so that point x, y sits at the centre of clipRect; with fromCell the point is a
        // cell converted through toScreen. The offset is capped at the clip's left edge, then
        // pulled back when the map would end before the clip's right edge. With clip 0 to 240 and
        // x 100, 120 - 100 = 20 is capped to 0, and a 300-wide map keeps 0 since 240 is not above
        // 300.
        if (fromCell) {
            // This conversion also writes the point into viewRect[0] and [1].
            final short[] viewRect = toScreen(x, y, ResourceLoader.viewRect);
            x = viewRect[0];
            y = viewRect[1];
        }
        final int lastx = ResourceLoader.viewRect[6];
        final int lasty = ResourceLoader.viewRect[7];
        ResourceLoader.viewRect[6] = (short)((ResourceLoader.clipRect[2] + ResourceLoader.clipRect[0] >> 1) - x);
        if (ResourceLoader.viewRect[6] > ResourceLoader.clipRect[0]) {
            ResourceLoader.viewRect[6] = ResourceLoader.clipRect[0];
        }
        if (ResourceLoader.clipRect[2] - ResourceLoader.viewRect[6] > ResourceLoader.viewRect[8]) {
            ResourceLoader.viewRect[6] = (short)(ResourceLoader.clipRect[2] - ResourceLoader.viewRect[8]);
        }
        ResourceLoader.viewRect[7] = (short)((ResourceLoader.clipRect[3] + ResourceLoader.clipRect[1] >> 1) - y);
        if (ResourceLoader.viewRect[7] > ResourceLoader.clipRect[1]) {
            ResourceLoader.viewRect[7] = ResourceLoader.clipRect[1];
        }
        if (ResourceLoader.clipRect[3] - ResourceLoader.viewRect[7] > ResourceLoader.viewRect[9]) {
            ResourceLoader.viewRect[7] = (short)(ResourceLoader.clipRect[3] - ResourceLoader.viewRect[9]);
        }
        // The visible range is recomputed, and true is returned, only when the offset moved or
        // force is set.
        if (force || lastx != ResourceLoader.viewRect[6] || lasty != ResourceLoader.viewRect[7]) {
            // Below layout 2, the range is the cells the clip covers, rounded outward and clamped
            // to the grid. With 16-pixel cells, a clip from 0 to 240 and offset 0, that is columns
            // 0 to 15. Other layouts always take the whole grid.
            if (ResourceLoader.layout[0] < 2) {
                ResourceLoader.viewRect[2] = (short)((ResourceLoader.clipRect[0] - ResourceLoader.viewRect[6]) / ResourceLoader.layout[10]);
                ResourceLoader.viewRect[4] = (short)((ResourceLoader.clipRect[2] - ResourceLoader.viewRect[6] + ResourceLoader.layout[10] - 1) / ResourceLoader.layout[10]);
                ResourceLoader.viewRect[3] = (short)((ResourceLoader.clipRect[1] - ResourceLoader.viewRect[7]) / ResourceLoader.layout[11]);
                ResourceLoader.viewRect[5] = (short)((ResourceLoader.clipRect[3] - ResourceLoader.viewRect[7] + ResourceLoader.layout[11] - 1) / ResourceLoader.layout[11]);
                if (ResourceLoader.viewRect[2] < 0) {
                    ResourceLoader.viewRect[2] = 0;
                }
                if (ResourceLoader.viewRect[3] < 0) {
                    ResourceLoader.viewRect[3] = 0;
                }
                if (ResourceLoader.viewRect[5] > ResourceLoader.viewRect[11]) {
                    ResourceLoader.viewRect[5] = ResourceLoader.viewRect[11];
                }
                if (ResourceLoader.viewRect[4] > ResourceLoader.viewRect[10]) {
                    ResourceLoader.viewRect[4] = ResourceLoader.viewRect[10];
                }
            }
            else {
                ResourceLoader.viewRect[3] = 0;
                ResourceLoader.viewRect[2] = 0;
                ResourceLoader.viewRect[4] = ResourceLoader.viewRect[10];
                ResourceLoader.viewRect[5] = ResourceLoader.viewRect[11];
            }
            return true;
        }
        return false;
    }

    public static boolean requestAndPlay(final int chunkId, final int slot) {
        // Unloads UI chunk chunkId, queues slot in its place, and runs the loader to completion
        // with budget 1 and progress off. It always returns true.
        unloadUiChunk(chunkId, false);
        requestUiChunk(slot);
        startLoad((byte)1, -1);
        runLoader();
        return true;
    }

    public static void replaceCells(final int from, final int to, final int num) {
        // Each entry whose high-byte chunk lies in from..to, inclusive, gets chunk num after the
        // swap. For example, entry 0x0305 with from 2, to 4 and num 7 becomes 0x0705. Entries are
        // walked from the end, and the swap runs once per matching entry.
        for (int i = ResourceLoader.cellTable.length - 1; i >= 0; --i) {
            final int chunk = ResourceLoader.cellTable[i] >> 8 & 0xFF;
            final int cell = ResourceLoader.cellTable[i] & 0xFF;
            if (chunk >= from && chunk <= to && requestAndPlay(chunk, num)) {
                ResourceLoader.cellTable[i] = (short)(num << 8 | cell);
            }
        }
    }

    // Images of a bank share one PNG header (signature, IHDR, optional PLTE and tRNS) that is rebuilt here.
    private static boolean loadCellBitmaps(final int bank) {
        // Becomes true when the bank has any needed, missing cell. loadImages counts the bank only
        // then.
        boolean loaded = false;
        byte compressed = 0;
        short[] imageSizes = null;
        byte[] data = null;
        boolean opened = false;
        try {
            for (int i = 0; i < ResourceLoader.imageNeeded[bank].length; ++i) {
                if (ResourceLoader.imageNeeded[bank][i] > 0 && ResourceLoader.images[bank][i] == null) {
                    loaded = true;
                    if (!opened) {
                        opened = true;
                        try {
                            // The file, named by the bank index plus .ccp, starts with a flag
                            // byte: bit 0 means a palette follows and bit 1 means transparency
                            // follows. Next come one short size per image, then the palette, bit
                            // depth, colour type and transparency, then the images in order.
                            ResourceLoader.stream = new DataInputStream(openResource(bank + ".ccp"));
                            compressed = ResourceLoader.stream.readByte();
                            imageSizes = new short[ResourceLoader.imageNeeded[bank].length];
                            imageSizes = (short[])readArray(ResourceLoader.stream, imageSizes.length, 2);
                            // signature plus the IHDR chunk
                            int out = 33;
                            int palette_size = 0;
                            byte[] palette = null;
                            int alpha_size = 0;
                            byte[] alpha = null;
                            if ((compressed & 0x1) != 0x0) {
                                palette_size = ResourceLoader.stream.readInt();
                                palette = new byte[palette_size];
                                ResourceLoader.stream.read(palette);
                                // Each optional chunk adds 12 bytes of length, type and CRC around
                                // its data, so a 48-byte palette adds 60.
                                out += 12 + palette_size;
                                // A patch may overwrite the palette bytes before they are copied
                                // into the prefix.
                                applyPatch(bank, palette);
                            }
                            final byte bitDepth = ResourceLoader.stream.readByte();
                            final byte colorType = ResourceLoader.stream.readByte();
                            if ((compressed & 0x2) != 0x0) {
                                alpha_size = ResourceLoader.stream.readInt();
                                alpha = new byte[alpha_size];
                                ResourceLoader.stream.read(alpha);
                                out += 12 + alpha.length;
                            }
                            data = new byte[out];
                            // IHDR data begins at offset 16. Width and height take bytes 16 to 23,
                            // left for decodeImage, followed by bit depth, colour type and three
                            // zero bytes.
                            copyBytes(ResourceLoader.PNG_SIGNATURE, data, 0);
                            int position = ResourceLoader.PNG_SIGNATURE.length;
                            writeChunkBlock(ResourceLoader.IHDR_TYPE, 13, data, position);
                            position += 8;
                            // width and height are filled in per image
                            position += 8;
                            data[position++] = bitDepth;
                            data[position++] = colorType;
                            copyBytes(ResourceLoader.PAD_BYTES, data, position);
                            position += ResourceLoader.PAD_BYTES.length;
                            // room for the IHDR CRC, written per image
                            position += 4;
                            if ((compressed & 0x1) != 0x0) {
                                writeChunkBlock(ResourceLoader.PLTE_TYPE, palette_size, data, position);
                                position += 8;
                                copyBytes(palette, data, position);
                                position += palette.length;
                                // The CRC covers the chunk type and data, so it starts 4 bytes
                                // before the data and ends where the CRC is stored.
                                writeCrc(data, position - palette.length - 4, position);
                                position += 4;
                            }
                            if ((compressed & 0x2) != 0x0) {
                                writeChunkBlock(ResourceLoader.TRNS_TYPE, alpha_size, data, position);
                                position += 8;
                                copyBytes(alpha, data, position);
                                final int trns_end = position + alpha.length;
                                writeCrc(data, trns_end - alpha.length - 4, trns_end);
                            }
                            // The stream now sits at the first image, and the images before cell
                            // i, the first needed one, are skipped by their sizes. Later cells
                            // that are not needed are skipped by the else branch below, which runs
                            // only once the file is open.
                            for (int k = 0; k < i; ++k) {
                                ResourceLoader.stream.skipBytes(imageSizes[k]);
                            }
                        }
                        catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Cells are read in file order, so each needed cell is decoded at the current
                    // stream position.
                    ResourceLoader.images[bank][i] = decodeImage(ResourceLoader.stream, compressed, imageSizes[i], data);
                }
                else if (opened && i < ResourceLoader.imageNeeded[bank].length) {
                    ResourceLoader.stream.skipBytes(imageSizes[i]);
                }
            }
        }
        catch (final Exception ex2) {}
        finally {
            // Closes the bank file and clears the shared field, ignoring any failure.
            try {
                ResourceLoader.stream.close();
                ResourceLoader.stream = null;
            }
            catch (final Exception ex4) {}
        }
        return loaded;
    }

    // Completes the shared header with this image's size and appends its IDAT and IEND chunks.
    private static Image decodeImage(final DataInputStream compressedStream, final byte header, final short imgSize, final byte[] imgPrefix) {
        short w = 0;
        short h = 0;
        int position = imgPrefix.length;
        // Each image record is a short width, a short height and imgSize - 4 bytes of compressed
        // data, which become the IDAT chunk.
        final byte[] tempBytes = new byte[imgSize - 4];
        // The output is the prefix, the IDAT length and type (8), the data, the IDAT CRC (4) and
        // the fixed trailer. A 33-byte prefix and imgSize 104 give 33 + 8 + 100 + 4 + 12 = 157
        // bytes.
        final byte[] out = new byte[imgPrefix.length + 4 + 4 + tempBytes.length + 4 + ResourceLoader.IEND_TRAILER.length];
        try {
            w = compressedStream.readShort();
            h = compressedStream.readShort();
            compressedStream.read(tempBytes);
        }
        catch (final Exception ex) {}
        copyBytes(imgPrefix, out, 0);
        // Width goes at offset 16 and height at 20. Adding 9 more reaches the IHDR CRC at 29,
        // computed over bytes 12 to 28: the type and 13 data bytes.
        int ihdrPosition = ResourceLoader.PNG_SIGNATURE.length + 4 + 4;
        writeInt(w, out, ihdrPosition);
        ihdrPosition += 4;
        writeInt(h, out, ihdrPosition);
        ihdrPosition += 9;
        writeCrc(out, ihdrPosition - 13 - 4, ihdrPosition);
        writeChunkBlock(ResourceLoader.IDAT_TYPE, imgSize - 4, out, position);
        position += 8;
        copyBytes(tempBytes, out, position);
        position += tempBytes.length;
        writeCrc(out, position - tempBytes.length - 4, position);
        position += 4;
        copyBytes(ResourceLoader.IEND_TRAILER, out, position);
        // A decoding failure here propagates to loadCellBitmaps, whose outer catch ends that
        // bank's loop.
        return Image.createImage(out, 0, out.length);
    }

    private static void copyBytes(final byte[] source, final byte[] dest, final int offset) {
        System.arraycopy(source, 0, dest, offset, source.length);
    }

    private static void writeChunkBlock(final byte[] type, final int dataSize, final byte[] file, int position) {
        // Writes a chunk's 4-byte big-endian length, then its 4-byte type. Callers advance past
        // these 8 bytes themselves, since position is a local copy.
        writeInt(dataSize, file, position);
        position += 4;
        copyBytes(type, file, position);
    }

    private static void writeCrc(final byte[] file, final int compChunkStart, final int crcLoc) {
        // Computes the CRC of the bytes from compChunkStart up to crcLoc and stores it big-endian
        // at crcLoc.
        final int chunkLen = crcLoc - compChunkStart;
        final int crc = crc32(file, compChunkStart, chunkLen, 0);
        writeInt(crc, file, crcLoc);
    }

    private static void writeInt(final int data, final byte[] file, int position) {
        // Most significant byte first, so 0x0000010A becomes 0, 0, 1, 10.
        file[position++] = (byte)(data >> 24 & 0xFF);
        file[position++] = (byte)(data >> 16 & 0xFF);
        file[position++] = (byte)(data >> 8 & 0xFF);
        file[position++] = (byte)(data & 0xFF);
    }

    private static int crc32(final byte[] buf, int offset, int len, final int start) {
        // Table-driven CRC-32 over len bytes from offset. start is a previous CRC to continue
        // from, 0 for a fresh one, and it is inverted on entry and exit. crcTable must already be
        // filled by initCrcTable.
        int c = ~start;
        while (len-- != 0) {
            final int[] crcTable = ResourceLoader.crcTable;
            final int n = (c ^ buf[offset++]) & 0xFF;
            c = crcTable[n] ^ c >>> 8;
        }
        return ~c;
    }

    private static void initCrcTable() {
        // Fills the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320. Entry n is n
        // shifted right eight times, XORed with the polynomial after each shift that drops a 1
        // bit.
        for (int n = 0; n < 256; ++n) {
            int c = n;
            int k = 8;
            while (k > 0) {
                if ((c & 0x1) == 0x1) {
                    c = (c >>> 1 ^ 0xEDB88320);
                }
                else {
                    c >>>= 1;
                }
                --k;
            }
            ResourceLoader.crcTable[n] = c;
        }
    }

    public static final int min(final int a, final int b) {
        return (a < b) ? a : b;
    }

    public static final int max(final int a, final int b) {
        return (a > b) ? a : b;
    }

    private static void applyPatch(final int bank, final byte[] data) {
        // Searches patchList from the newest entry for one whose first short is the bank, and the
        // first match wins. A second short of -1 zeroes the palette. Otherwise it names a file set
        // whose bytes, element 1 of its vector, overwrite the palette, as many as the palette
        // holds.
        for (int i = ResourceLoader.patchList.size() - 1; i >= 0; --i) {
            if (((short[])ResourceLoader.patchList.elementAt(i))[0] == bank) {
                if (((short[])ResourceLoader.patchList.elementAt(i))[1] == -1) {
                    for (int j = data.length - 1; j >= 0; --j) {
                        data[j] = 0;
                    }
                }
                else {
                    System.arraycopy((byte[])ResourceLoader.fileSets[((short[])ResourceLoader.patchList.elementAt(i))[1]].elementAt(1), 0, data, 0, data.length);
                }
                break;
            }
        }
    }

    static {
        ResourceLoader.headerShort = 1000;
        ResourceLoader.drawCount = 0;
        ResourceLoader.imagePending = false;
        // Starting at 6 makes the first header load begin with the section tables.
        ResourceLoader.loadStep = 6;
        // Each row pairs a content type with a file extension and is selected by createPlayer's
        // first argument.
        audioTypes = new String[][] { { "audio/midi", ".mid" }, { "audio/x-wav", ".wav" }, { "audio/mpeg", ".mp3" } };
        ResourceLoader.uiDataPending = false;
        ResourceLoader.dataSetsPending = false;
        ResourceLoader.filesPending = false;
        // -1 means no group map is loaded, and unload sets it back to -1.
        ResourceLoader.currentGroup = -1;
        ResourceLoader.groupPending = false;
        // Allocated here but filled only by initCrcTable during the header load.
        ResourceLoader.crcTable = new int[256];
        PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        IHDR_TYPE = new byte[] { 73, 72, 68, 82 };
        PLTE_TYPE = new byte[] { 80, 76, 84, 69 };
        TRNS_TYPE = new byte[] { 116, 82, 78, 83 };
        IDAT_TYPE = new byte[] { 73, 68, 65, 84 };
        IEND_TYPE = new byte[] { 73, 69, 78, 68 };
        // Fills the three IHDR bytes that follow bit depth and colour type.
        PAD_BYTES = new byte[] { 0, 0, 0 };
        // decodeImage appends this unchanged after the IDAT chunk of every image.
        IEND_TRAILER = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    }
}
