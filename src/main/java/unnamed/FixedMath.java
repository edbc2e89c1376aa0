/*
 * Signed fixed-point arithmetic on ints with 13 fractional bits: conversions, multiply, divide,
 * square root, and polynomial sine, arcsine and arctangent with two quadrant helpers. The
 * arithmetic strips signs, works on magnitudes and negates the result when the signs differed.
 * sqrtFixed repeats divFixed, atanFixed passes divFixed and sqrtFixed results into asinFixed, and
 * angleOf and atan2Fixed build on atanFixed. No method writes a field, so calls share no changing
 * state.
 */
package unnamed;

/**
 * Fixed-point arithmetic helpers using 13 fractional bits (1.0 == 8192).
 */
public abstract class FixedMath
{
    public static final int ZERO = toFixed(0);
    private static final int[] SIN_COEFFS = new int[]{ 62, 1360 };
    private static final int[] COS_COEFFS = new int[]{ -154, 608, 1737, 12867 };
    private static int TWO_PI_SCALE = 11818;
    private static final int[] RECIP_TABLE = new int[]{ 5461, 3276, 2340, 1820, 1489, 1254, 1212 };
    private static final int[] ANGLE_TABLE = new int[]{ 1365, -23, 0, -1, 0 };
    /**
     * Half-width of the band around zero, 65/8192 or just under 0.008, inside which angleOf treats
     * x as zero.
     */
    private static int EPSILON = 65;

    public static int toFixed(int value )
    {
        return value < 0 ? -(-value << 13) : value << 13;
    }

    public static int toInt(int value )
    {
        // Shifting the magnitude rounds toward zero: -12288 (-1.5) gives -1, where an arithmetic
        // shift of the signed value would give -2.
        return value < 0 ? -(-value >> 13) : value >> 13;
    }

    /**
     * Keeps at most five fraction digits and truncates the rest. Trace of "-2.5": the whole part
     * is 2, the fraction "5" is padded to 50000, and 50000 * 8192 / 100000 = 4096, so the result
     * is -(16384 + 4096) = -20480. An empty string fails at charAt(0).
     */
    public static int parseFixed( String str )
    {
        boolean negative = false;
        String fractionPart = null;
        if( str.charAt( 0 ) == '-' )
        {
            negative = true;
            str = str.substring( 1, str.length() );
        }
        // 46 is the character code of '.'.
        int decimalPoint = str.indexOf( 46 );
        int integerPart;
        if( decimalPoint < 0 )
        {
            integerPart = Integer.parseInt( str );
        }
        else if( decimalPoint == 0 )
        {
            integerPart = 0;
            fractionPart = str.substring( 1, str.length() );
        }
        else if( decimalPoint == str.length() - 1 )
        {
            integerPart = Integer.parseInt( str.substring( 0, decimalPoint ) );
        }
        else
        {
            integerPart = Integer.parseInt( str.substring( 0, decimalPoint ) );
            fractionPart = str.substring( decimalPoint + 1, str.length() );
        }
        int fractionalValue = 0;
        if( fractionPart != null )
        {
            if( fractionPart.length() > 5 )
            {
                fractionPart = fractionPart.substring( 0, 5 );
            }
            if( fractionPart.length() > 0 )
            {
                fractionalValue = Integer.parseInt( fractionPart );
                for( int i = 0; i < 5 - fractionPart.length(); i++ )
                {
                    fractionalValue *= 10;
                }
            }
        }
        fractionalValue = fractionalValue * 8192 / 100000;
        int result = (integerPart << 13) + fractionalValue;
        if( negative )
        {
            result = -result;
        }
        return result;
    }

    public static int absFixed( int value )
    {
        return value < 0 ? -value : value;
    }

    /**
     * Splits a = ai*8192 + af and b = bi*8192 + bf, so (a*b)/8192 = ai*bi*8192 + af*bi + ai*bf +
     * af*bf/8192. Example: 1.5 (12288) times 2.0 (16384) has ai=1, af=4096, bi=2, bf=0, giving
     * 16384 + 8192 + 0 + 0 = 24576, which is 3.0.
     */
    public static int mulFixed( int a, int b )
    {
        if( a == 0 || b == 0 )
        {
            return 0;
        }
        boolean isessign = false;
        boolean rhssign = false;
        if( a < 0 )
        {
            isessign = true;
            a = -a;
        }
        if( b < 0 )
        {
            rhssign = true;
            b = -b;
        }
        int integer = (a >> 13) * (b >> 13) << 13;
        int fraction1 = (a & 8191) * (b >> 13);
        int fraction2 = (a >> 13) * (b & 8191);
        int product = (a & 8191) * (b & 8191) >> 13;

        int result = integer + fraction1 + fraction2 + product;
        if( isessign ^ rhssign )
        {
            result = -result;
        }
        return result;
    }

    /**
     * Normalises both operands so that one int division yields the quotient already scaled by
     * 8192. A zero dividend returns 0 before the divisor is checked, and a zero divisor saturates
     * to the largest magnitude with the dividend's sign.
     */
    public static int divFixed( int dividend, int divisor )
    {
        if( dividend == 0 )
        {
            return 0;
        }
        if( divisor == 0 )
        {
            return dividend < 0 ? -2147483647 : Integer.MAX_VALUE;
        }
        boolean negResult = false;
        boolean negDivisor = false;
        if( dividend < 0 )
        {
            negResult = true;
            dividend = -dividend;
        }
        if( divisor < 0 )
        {
            negDivisor = true;
            divisor = -divisor;
        }
        int dividendShift = 0;
        int divisorShift = 0;
        while( (dividend & 1 << 30 - dividendShift) == 0 )
        {
            dividendShift++;
        }
        while( (divisor & 1 << divisorShift) == 0 )
        {
            divisorShift++;
        }
        // The shifted quotient already carries 2^(dividendShift + divisorShift), so only the rest
        // of the 2^13 is applied here. For 1.0/2.0, 8192 gives dividendShift 17 and 16384 gives
        // divisorShift 14, so shiftCount is -18 and (2^30 / 1) >> 18 = 4096, which is 0.5.
        int shiftCount = 13 - (dividendShift + divisorShift);
        dividend <<= dividendShift;
        divisor >>= divisorShift;
        int result = dividend / divisor;
        if( shiftCount > 0 )
        {
            result <<= shiftCount;
        }
        else
        {
            result >>= -shiftCount;
        }
        if( negResult ^ negDivisor )
        {
            result = -result;
        }
        return result;
    }

    public static int sqrtFixed( int value )
    {
        // Newton iteration starting from (value + 1.0) / 2. For 4.0 (32768) the start is 20480,
        // the next guess is (20480 + 13107) >> 1 = 16793, and it settles near 16384.
        int guess = value + 8192 >> 1;
        for( int i = 0; i < 8; i++ )
        {
            guess = guess + divFixed( value, guess ) >> 1;
        }
        return guess;
    }

    /**
     * The angle is reduced modulo 51470 and then folded with a sign into [0, 12867], so the
     * polynomial only sees that range.
     */
    public static int sinFixed( int angle )
    {
        int sign = 1;
        int pi = 51470;
        int halfPi = pi >> 1;
        int quarterPi = pi >> 2;
        int threeQuarterPi = halfPi + quarterPi;
        // Java's % keeps the dividend's sign, so -100 stays -100 here and becomes 51370 below.
        angle %= pi;
        if( angle < 0 )
        {
            angle = pi + angle;
        }
        if( angle > quarterPi && angle <= halfPi )
        {
            angle = halfPi - angle;
        }
        else if( angle > halfPi && angle <= threeQuarterPi )
        {
            angle -= halfPi;
            sign = -1;
        }
        else if( angle > threeQuarterPi )
        {
            angle = pi - angle;
            sign = -1;
        }
        // Horner form of x * (1 + x^2 * (SIN_COEFFS[0]*x^2 - SIN_COEFFS[1])), in which adding 8192
        // supplies the 1.0 term.
        int squared = mulFixed( angle, angle );
        int result = mulFixed( mulFixed( SIN_COEFFS[0], squared ) - SIN_COEFFS[1], squared );
        result += 8192;
        result = mulFixed( result, angle );
        return sign * result;
    }

    public static int cosFixed( int angle )
    {
        int quarterPi = 51470 >> 2;
        return sinFixed( quarterPi - angle );
    }

    public static int asinFixed( int value )
    {
        boolean negative = false;
        if( value < 0 )
        {
            negative = true;
            value = -value;
        }
        int oneFixed = 8192;
        int piOver2 = 51470 >> 2;
        int term1 = mulFixed( COS_COEFFS[0], value );
        int term2 = mulFixed( term1 + COS_COEFFS[1], value ) - COS_COEFFS[2];
        int term3 = mulFixed( term2, value ) + COS_COEFFS[3];
        int polynomial = mulFixed( term3, sqrtFixed( oneFixed - value ) );
        int result = piOver2 - polynomial;
        if( negative )
        {
            result = -result;
        }
        return result;
    }

    public static int atanFixed( int quotient )
    {
        int oneFixed = 8192;
        // Above 1.0 it uses atan(q) = pi/2 - atan(1/q), because q*q would overflow 32 bits for
        // q of about 512 and more.
        if( quotient > oneFixed )
        {
            return (51470 >> 2) - atanFixed( divFixed( oneFixed, quotient ) );
        }
        // For q up to 1.0 this uses atan(q) = asin(q / sqrt(1 + q^2)).
        int quotientSquared = mulFixed( quotient, quotient );
        int sqrtPart = sqrtFixed( oneFixed + quotientSquared );
        int argument = divFixed( quotient, sqrtPart );
        return asinFixed( argument );
    }

    public static int angleOf( int y, int x )
    {
        int piOver2 = 51470 >> 2;
        if( y == 0 )
        {
            if( x >= 0 )
            {
                return 0;
            }
            if( x < 0 )
            {
                return 51470 >> 1;
            }
        }
        else if( x < -EPSILON || x > EPSILON )
        {
            int ratio = absFixed( divFixed( y, x ) );
            int angle = atanFixed( ratio );
            if( x > 0 )
            {
                return y > 0 ? angle : -angle;
            }
            return y > 0 ? (51470 >> 1) - angle : angle - (51470 >> 1);
        }
        return y > 0 ? piOver2 : -piOver2;
    }

    public static int fromCoarse( int value )
    {
        int scale = 142;
        return mulFixed( value, scale );
    }

    public static int fromFine( int value )
    {
        int scale = 469376;
        return mulFixed( value, scale );
    }

    public static int atan2Fixed( int y, int x )
    {
        int angle = 0;
        // The axis tests read only the whole part, so a magnitude under 1.0 counts as zero: y =
        // 4096 (0.5) with x = 16384 returns 0.
        if( toInt( y ) == 0 )
        {
            if( x < 0 )
            {
                return 180;
            }
            return 0;
        }
        if( toInt( x ) == 0 )
        {
            if( y < 0 )
            {
                return -90;
            }
            return 90;
        }
        int ratio = divFixed( Math.abs( y ), Math.abs( x ) );
        angle = toInt( fromFine( atanFixed( ratio ) ) );
        if( y > 0 && x < 0 )
        {
            angle = 180 - angle;
        }
        if( y < 0 )
        {
            if( x > 0 )
            {
                angle = -angle;
            }
            else
            {
                angle -= 180;
            }
        }
        return angle;
    }
}
