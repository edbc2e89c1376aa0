/*
 * Builds one game record from a ResourceLoader data set, with the type argument choosing which set
 * and which columns are read. Types 0 to 5 read set 5, including two slash-separated list cells,
 * and size three per-slot arrays from the row. Type 6 reads set 6, type 7 reads set 2 and type 8
 * reads set 0; any other type leaves every array null. applyStats pushes a run of eight values
 * into an Actor, and rollChance is a static chance test. save and load move values, stats,
 * targets, cooldowns and links through a stream in one fixed order, so each must keep the other's
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Unit
{
    /**
     * Index 0 holds the source row and index 1 the type, except that types 0 to 5 replace index 1
     * with values[1]. Length is 3, 2, 4 or 4 depending on the type branch.
     */
    public short[] stats;
    
    /**
     * For types 0 to 5, values[k] holds numeric column k, and indices 0 and 14 stay 0 because
     * those columns are read as text. Types 7 and 8 shift later columns down one slot past their
     * text column.
     */
    public short[] values;
    
    public String[] texts;
    
    /**
     * Column 9 of set 5 parsed by parseData and narrowed to bytes; null when the cell is empty.
     */
    public byte[] flags;
    
    /**
     * Column 10 of set 5 parsed by parseData and narrowed to shorts; null when the cell is empty.
     */
    public short[] table;
    
    /**
     * Has length values[15] + 1 and starts with every slot at -1, the same as targets and links;
     * for example, values[15] = 3 gives four slots.
     */
    public short[] cooldowns;
    
    public short[] targets;
    
    public short[] links;
    /**
     * Indexed by rollChance's difficulty, so only difficulties 0 to 9 are in range.
     */
    public static final byte[] CHANCE_TABLE;
    
    /**
     * unitEntry is the row read from the chosen data set; fields a branch does not assign stay
     * null or 0.
     */
    public Unit(final short unitEntry, final byte type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                this.stats = new short[3];
                this.values = new short[16];
                this.texts = new String[2];
                this.stats[2] = 0;
                // A null pack makes packedValue return the numeric cell, and the cast keeps only
                // its low 16 bits.
                this.values[1] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 1, 0, null, false);
                this.values[2] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 2, 0, null, false);
                this.values[3] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 3, 0, null, false);
                this.values[4] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 4, 0, null, false);
                this.values[5] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 5, 0, null, false);
                this.values[6] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 6, 0, null, false);
                this.values[7] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 7, 0, null, false);
                this.values[8] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 8, 0, null, false);
                this.values[9] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 9, 0, null, false);
                this.values[10] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 10, 0, null, false);
                this.values[11] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 11, 0, null, false);
                this.values[12] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 12, 0, null, false);
                this.values[13] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 13, 0, null, false);
                this.values[15] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 15, 0, null, false);
                // packedValue writes text results into pack[0], and the one array is reused for
                // each text column.
                final String[] pack = { "" };
                ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 0, 0, pack, false);
                this.texts[0] = pack[0];
                ResourceLoader.packedValue(ResourceLoader.dataSets[5], unitEntry, 14, 0, pack, false);
                this.texts[1] = pack[0];
                // Passing parseData's null through toBytes leaves flags null for an empty cell.
                this.flags = toBytes(parseData(5, unitEntry, 9));
                this.table = toShorts(parseData(5, unitEntry, 10));
                this.stats[0] = unitEntry;
                this.stats[1] = (short)type;
                // stats[1] ends up holding values[1], replacing the type stored on the line
                // before.
                this.stats[1] = this.values[1];
                // values[15] + 1 must not be negative, or the array allocation throws
                // NegativeArraySizeException.
                this.cooldowns = new short[this.values[15] + 1];
                this.targets = new short[this.values[15] + 1];
                this.links = new short[this.values[15] + 1];
                for (int i = 0; i < this.cooldowns.length; ++i) {
                    this.cooldowns[i] = -1;
                    this.targets[i] = -1;
                    this.links[i] = -1;
                }
                break;
            }
            case 6: {
                this.stats = new short[2];
                this.values = new short[2];
                this.texts = new String[2];
                // Columns 0 and 2 of set 6 are text, so the numeric columns 1 and 3 land in
                // values[0] and values[1].
                this.values[0] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[6], unitEntry, 1, 0, null, false);
                this.values[1] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[6], unitEntry, 3, 0, null, false);
                final String[] pack = { "" };
                ResourceLoader.packedValue(ResourceLoader.dataSets[6], unitEntry, 0, 0, pack, false);
                this.texts[0] = pack[0];
                ResourceLoader.packedValue(ResourceLoader.dataSets[6], unitEntry, 2, 0, pack, false);
                this.texts[1] = pack[0];
                this.stats[0] = unitEntry;
                this.stats[1] = (short)type;
                break;
            }
            case 7: {
                this.stats = new short[4];
                this.values = new short[6];
                this.texts = new String[6];
                // values[0] stays 0, and texts[1] to texts[4] stay null in this branch.
                this.values[1] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[2], unitEntry, 1, 0, null, false);
                this.values[2] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[2], unitEntry, 2, 0, null, false);
                this.values[3] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[2], unitEntry, 3, 0, null, false);
                this.values[4] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[2], unitEntry, 4, 0, null, false);
                // Column 5 is read as text, so column 6 fills values[5].
                this.values[5] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[2], unitEntry, 6, 0, null, false);
                final String[] pack = { "" };
                ResourceLoader.packedValue(ResourceLoader.dataSets[2], unitEntry, 0, 0, pack, false);
                this.texts[0] = pack[0];
                ResourceLoader.packedValue(ResourceLoader.dataSets[2], unitEntry, 5, 0, pack, false);
                this.texts[5] = pack[0];
                this.stats[0] = unitEntry;
                this.stats[1] = (short)type;
                break;
            }
            case 8: {
                this.stats = new short[4];
                this.values = new short[10];
                this.texts = new String[1];
                this.values[0] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 0, 0, null, false);
                this.values[1] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 1, 0, null, false);
                this.values[2] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 2, 0, null, false);
                this.values[3] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 3, 0, null, false);
                this.values[4] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 4, 0, null, false);
                this.values[5] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 5, 0, null, false);
                this.values[6] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 6, 0, null, false);
                this.values[7] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 7, 0, null, false);
                this.values[8] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 8, 0, null, false);
                // Column 9 is text, so column 10 fills values[9].
                this.values[9] = (short)ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 10, 0, null, false);
                final String[] pack = { "" };
                ResourceLoader.packedValue(ResourceLoader.dataSets[0], unitEntry, 9, 0, pack, false);
                this.texts[0] = pack[0];
                this.stats[0] = unitEntry;
                this.stats[1] = (short)type;
                break;
            }
            // An unknown type leaves every array null, and save or applyStats on such an instance
            // would throw.
            default: {
                break;
            }
        }
    }
    
    // Adds (or, when removing, subtracts) eight consecutive values of inst starting at base to the actor's stats.
    public void applyStats(final Actor actor, final Unit inst, final int base, final boolean removing) {
        // The eight entries data[base] to data[base + 7] must exist; with the 16-slot values of
        // types 0 to 5, base can be at most 8.
        final short[] data = inst.values;
        if (removing) {
            actor.speedBase -= data[base];
            actor.speedBonus -= data[base + 1];
            actor.hitStun -= data[base + 2];
            actor.baseAttack -= data[base + 3];
            actor.evasion -= data[base + 4];
            actor.attackPower -= data[base + 5];
            actor.stamina -= data[base + 6];
            actor.resist -= data[base + 7];
            // The first three values also go through addStat under ids 0 to 2 and are negated on
            // removal. An apply followed by a remove with the same base therefore cancels out.
            actor.addStat(0, -data[base]);
            actor.addStat(1, -data[base + 1]);
            actor.addStat(2, -data[base + 2]);
        }
        else {
            actor.speedBase += data[base];
            actor.speedBonus += data[base + 1];
            actor.hitStun += data[base + 2];
            actor.baseAttack += data[base + 3];
            actor.evasion += data[base + 4];
            actor.attackPower += data[base + 5];
            actor.stamina += data[base + 6];
            actor.resist += data[base + 7];
            actor.addStat(0, data[base]);
            actor.addStat(1, data[base + 1]);
            actor.addStat(2, data[base + 2]);
        }
        // Runs after either branch, so the derived maximum HP and defense follow the raw fields
        // just changed.
        actor.updateMaxHp();
        actor.updateDefense();
    }
    
    /**
     * Reads cell (r, c) of data set tbl as text, splits it on '/' and parses each piece as an int;
     * for example, "3/10/2" gives {3, 10, 2}.
     */
    public static int[] parseData(final int tbl, final int r, final int c) {
        final String[] pack = { "" };
        ResourceLoader.packedValue(ResourceLoader.dataSets[tbl], r, c, 0, pack, false);
        final String[] df = MonsterAi.splitString(pack[0], '/');
        if (0 == df.length) {
            System.out.println(new StringBuffer().append("item").append(r).append("'s param").append(c).append(" has no data").toString());
        }
        // A cell whose first piece is empty yields null, which toBytes and toShorts pass on
        // unchanged.
        if (df[0].equals("")) {
            return null;
        }
        final int[] result = new int[df.length];
        for (int j = 0; j < result.length; ++j) {
            // A piece that is not an integer throws NumberFormatException out of this method.
            result[j] = Integer.parseInt(df[j]);
        }
        return result;
    }
    
    public static byte[] toBytes(final int[] src) {
        if (null == src) {
            return null;
        }
        final byte[] result = new byte[src.length];
        for (int j = 0; j < result.length; ++j) {
            // The narrowing cast keeps the low 8 bits, so 200 becomes -56.
            result[j] = (byte)src[j];
        }
        return result;
    }
    
    public static short[] toShorts(final int[] src) {
        if (null == src) {
            return null;
        }
        final short[] result = new short[src.length];
        for (int j = 0; j < result.length; ++j) {
            // The narrowing cast keeps the low 16 bits, so 40000 becomes -25536.
            result[j] = (short)src[j];
        }
        return result;
    }
    
    public static boolean rollChance(final int difficulty) {
        // Any value other than -1 in the hero's equipped slot 2 makes every roll pass, whatever
        // the difficulty.
        if (GameScreen.hero.equipped[2] != -1) {
            return true;
        }
        // For difficulty 2, the table entry is 75, so the roll passes when nextRandom(100) returns
        // less than 75; a difficulty above 9 throws ArrayIndexOutOfBoundsException.
        if (SineTable.nextRandom(100) < Unit.CHANCE_TABLE[difficulty]) {
            return true;
        }
        return false;
    }
    
    protected void save(final DataOutputStream os) throws IOException {
        // texts, flags and table are not written, so after load they keep whatever this instance
        // already held.
        ResourceLoader.writeArray(os, this.values, 2);
        ResourceLoader.writeArray(os, this.stats, 2);
        ResourceLoader.writeArray(os, this.targets, 2);
        ResourceLoader.writeArray(os, this.cooldowns, 2);
        ResourceLoader.writeArray(os, this.links, 2);
    }
    
    protected void load(final DataInputStream is) throws IOException {
        // Reads in the order save writes, replacing each array with one whose length comes from
        // the stream.
        this.values = (short[])ResourceLoader.readArray(is, 0, 2);
        this.stats = (short[])ResourceLoader.readArray(is, 0, 2);
        this.targets = (short[])ResourceLoader.readArray(is, 0, 2);
        this.cooldowns = (short[])ResourceLoader.readArray(is, 0, 2);
        this.links = (short[])ResourceLoader.readArray(is, 0, 2);
    }
    
    static {
        CHANCE_TABLE = new byte[] { 0, 100, 75, 5, 5, 5, 5, 5, 5, 5 };
    }
}
