package unnamed;

/**
 * A signed fixed-point number: a long holding the value times 2^16. It carries the trigonometry
 * and square root the game needs without floating point.
 */
public final class FixedNumber {

	private static final int	SHIFT	= 16;
	private static final long	ONE		= 1L << SHIFT;
	private static final long	PI		= 205887L;			// pi times 2^16
	private static final long	HALF_PI	= PI >> 1;

	private long				value;

	/**
	 * A whole part plus a fraction given in 1/65536ths.
	 */
	public FixedNumber( long whole, long fraction ) {
		value = ( whole << SHIFT ) + fraction;
	}

	public FixedNumber( long whole ) {
		this( whole, 0L );
	}

	private static FixedNumber raw( long value ) {
		FixedNumber n = new FixedNumber( 0L );
		n.value = value;
		return n;
	}

	public static FixedNumber toRadians( FixedNumber degrees ) {
		return raw( degrees.value * PI / ( 180L << SHIFT ) );
	}

	/**
	 * Brings the angle into -pi/2..pi/2 (sin(pi - x) = sin x), then sums the Taylor series.
	 */
	public static FixedNumber sin( FixedNumber angle ) {
		long x = angle.value % ( PI << 1 );
		if (x > PI) {
			x -= PI << 1;
		} else if (x < -PI) {
			x += PI << 1;
		}
		if (x > HALF_PI) {
			x = PI - x;
		} else if (x < -HALF_PI) {
			x = -PI - x;
		}
		long squared = ( x * x ) >> SHIFT;
		long term = x;
		long sum = x;
		for (int k = 1; k < 7; k++) {
			term = -( ( term * squared ) >> SHIFT ) / ( ( 2 * k ) * ( 2 * k + 1 ) );
			sum += term;
		}
		return raw( sum );
	}

	public static FixedNumber cos( FixedNumber angle ) {
		return sin( raw( angle.value + HALF_PI ) );
	}

	/**
	 * The nearest whole number, halves away from zero.
	 */
	public static FixedNumber round( FixedNumber n ) {
		long half = ONE >> 1;
		return new FixedNumber( n.value >= 0 ? ( n.value + half ) >> SHIFT : -( ( half - n.value ) >> SHIFT ) );
	}

	/**
	 * Newton's method on the integer square root of value * 2^16, which is the root times 2^16.
	 */
	public static FixedNumber sqrt( FixedNumber n ) {
		long target = n.value << SHIFT;
		if (target <= 0) {
			return raw( 0L );
		}
		long root = target;
		long next = ( root + 1 ) >> 1;
		while (next < root) {
			root = next;
			next = ( root + target / root ) >> 1;
		}
		return raw( root );
	}

	public FixedNumber multiply( long factor ) {
		return raw( value * factor );
	}

	/**
	 * The whole part, truncated toward zero.
	 */
	public long toLong() {
		return value >= 0 ? value >> SHIFT : -( -value >> SHIFT );
	}

	/**
	 * A whole value prints as its signed digits alone; otherwise four decimals follow.
	 */
	public String toString() {
		long fraction = ( value >= 0 ? value : -value ) & ( ONE - 1 );
		if (fraction == 0) {
			return "" + toLong();
		}
		String digits = "" + ( 10000L + ( ( fraction * 10000L ) >> SHIFT ) );
		return ( value < 0 ? "-" : "" ) + ( value >= 0 ? toLong() : -toLong() ) + "." + digits.substring( 1 );
	}
}
