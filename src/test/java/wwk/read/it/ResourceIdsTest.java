/*
 * Pins five string resource ids to exact int values, so a resource rebuild that renumbers them
 * fails this test before any code comparing raw ids silently stops matching.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MoreFragment matches its rows by these string ids as numbers. */
public class ResourceIdsTest {

	@Test
	public void theMoreRowsStringsKeepTheIdsTheCodeNames() {
		assertEquals(2131689511, R.string.about);
		assertEquals(2131689594, R.string.progoods);
		assertEquals(2131689603, R.string.qrcode);
		assertEquals(2131689627, R.string.setting);
		assertEquals(2131689633, R.string.theNear);
	}
}
