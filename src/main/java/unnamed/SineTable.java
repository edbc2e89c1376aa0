/*
 * Static helpers over shared state: a 512-entry sine table filled by buildSineTable and read by
 * sin and cos, a Random that seedRandom must create before nextRandom, range or offset is used,
 * and a strict rectangle overlap test.
 */
package unnamed;

import java.util.Random;

/**
 * Holds a trigonometric lookup table, random number helpers and a
 * rectangle overlap test.
 */
public final class SineTable
{

    public static Random random;

    private static int[] sineTable;
    private static int quarterPeriod;
    private static int tableMask;

    public static void seedRandom()
    {
        random = new Random();
        random.setSeed( System.currentTimeMillis() );
    }

    /**
     * Takes the absolute value of the next int. For max > 0 the value is reduced modulo max; max 0
     * or less returns it unreduced.
     */
    public static int nextRandom( int max )
    {
        int value = Math.abs( random.nextInt() );
        if( max > 0 )
        {
            value = value % max;
        }
        return value;
    }

    public static int range( int a, int b )
    {
        // Both ends are included, in either order: range( 30, -30 ) gives -30 to 30.
        if( a > b )
        {
            int swap = a;
            a = b;
            b = swap;
        }
        return a + nextRandom( b - a + 1 );
    }

    public static int offset( int c )
    {
        // A value from -c to c. 0 gives 0 without drawing, so nextRandom never sees 0.
        if( c == 0 )
        {
            return 0;
        }
        return range( -c, c );
    }

    /**
     * Always returns true, because 4096 masked with 0xffffffc is 4096 and not 0.
     */
    public static boolean buildSineTable()
    {
        clearTable();
        int numbits = 12;
        int precision = 1 << numbits;
        if( (precision & 0xffffffc) == 0 )
        {
            System.out.println( " Table Invalid " );
            return false;
        }
        int tableSize = 512;
        tableMask = tableSize - 1;
        quarterPeriod = tableSize / 4;
        int fullPeriod = quarterPeriod << 1;
        int pi = 12867;
        // Integer division: 12867 / 256 gives 50 series units between entries.
        int stepAngle = pi / fullPeriod;
        sineTable = new int[tableSize];

        for( int i = 0; i < quarterPeriod; i++ )
        {
            sineTable[i] = taylorTerm( (long) i * stepAngle, precision );
        }

        // The first 128 entries come from the series, and these copies derive the other three
        // quarters from them.
        for( int i = 0; i < quarterPeriod; i++ )
        {
            sineTable[quarterPeriod + i] = -sineTable[quarterPeriod - i];
            sineTable[fullPeriod + i] = -sineTable[i];
            sineTable[fullPeriod + quarterPeriod + i] = sineTable[quarterPeriod - i];
        }
        return true;
    }

    public static void clearTable()
    {
        sineTable = null;
    }

    public static int sin( int index )
    {
        // Masking with 511 wraps any index, negatives included: -1 & 511 is 511. Before
        // buildSineTable, or after clearTable, the table is null.
        return sineTable[index & tableMask];
    }

    public static int cos( int index )
    {
        return sineTable[(index + quarterPeriod) & tableMask];
    }

    // Cosine series 1 - x^2/2 + x^4/24, scaled by precision.
    private static int taylorTerm( long x, long precision )
    {
        long firstTerm = precision;
        long secondTerm = (x * x) / (2 * precision);
        long fourthTerm = ((x * x / precision) * x / precision) * x / (24 * precision);
        return (int) (firstTerm - secondTerm + fourthTerm);
    }

    public static boolean rectsOverlap( short[] rectA, short[] rectB )
    {
        // Positions 0 and 1 hold the lower bounds and 2 and 3 the matching upper bounds. The tests
        // are strict, so [0,0,10,10] and [10,0,20,10] do not overlap.
        return (rectA[0] < rectB[2]) && (rectA[2] > rectB[0]) && (rectA[1] < rectB[3]) && (rectA[3] > rectB[1]);
    }
}
