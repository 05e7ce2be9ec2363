/*
 * Checks FCUtils.hasMalformedQueryParams on absent, well-formed and badly percent-encoded query
 * strings.
 */
package org.lanvaren.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The query check behind the guard's built-in 400. */
class FCUtilsTest {

	@Test
	void wellFormedOrAbsentQueriesPass() {
		assertFalse(FCUtils.hasMalformedQueryParams(null));
		assertFalse(FCUtils.hasMalformedQueryParams(""));
		// Plus signs, encoded UTF-8 and a name without a value all pass.
		assertFalse(FCUtils.hasMalformedQueryParams("?q=a%20b+c&x=%C3%A9&flag"));
	}

	@Test
	void badPercentEncodingIsMalformed() {
		assertTrue(FCUtils.hasMalformedQueryParams("?q=%zz"));
		assertTrue(FCUtils.hasMalformedQueryParams("?q=%4"));
		// A bare trailing % counts as malformed too.
		assertTrue(FCUtils.hasMalformedQueryParams("?a=1&discount=50%"));
	}
}
