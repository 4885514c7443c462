/*
 * Checks FixedNumber's trigonometry and square root by scaling each result by 1000 and rounding
 * it, so the text compared is a whole number of thousandths, such as 500 for the sine of 30
 * degrees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The chains that fill Car.speedTable and measure the distance between cars. */
public class FixedNumberTest {

	static String scaled( FixedNumber n ) {
		return FixedNumber.round( n.multiply( 1000L ) ).toString();
	}

	static FixedNumber degrees( int d ) {
		return FixedNumber.toRadians( new FixedNumber( d ) );
	}

	@Test
	public void sinCosRoundAndSqrtGiveTheGamesWholeNumbers() {
		assertEquals( "500", scaled( FixedNumber.sin( degrees( 30 ) ) ) );
		assertEquals( "-500", scaled( FixedNumber.sin( degrees( -30 ) ) ) );
		assertEquals( "0", scaled( FixedNumber.cos( degrees( 90 ) ) ) );
		assertEquals( "707", scaled( FixedNumber.cos( degrees( 45 ) ) ) );
		assertEquals( "921", scaled( FixedNumber.cos( degrees( 23 ) ) ) );
		assertEquals( "-1000", scaled( FixedNumber.cos( degrees( 180 ) ) ) );
		assertEquals( 5L, FixedNumber.sqrt( new FixedNumber( 25 ) ).toLong() );
		// toLong truncates toward zero, so the root of 1000, about 31.62, gives 31.
		assertEquals( 31L, FixedNumber.sqrt( new FixedNumber( 1000 ) ).toLong() );
	}
}
