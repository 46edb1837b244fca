/*
 * Checks the static escape and unescape helpers and the ordering and equality of Argument rows
 * directly, with no platform started.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentsCollaborationSectionPart.escape;
import static com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentsCollaborationSectionPart.unescape;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.common.collab.ui.topic.arguments.Argument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The launch settings' rules: how a value is written into a touchpoint action, and how rows are ordered. */
class ArgumentRulesTest {

	/**
	 * Builds a program-argument row whose action text is addProgramArg(programArg:value); rows
	 * built here differ only in value, scope and order.
	 */
	private static Argument argument(String value, String scope, int order) {
		Argument a = new Argument("addProgramArg(programArg:" + value + ")", "configure", "Program Argument", scope, true);
		a.setOrder(order);
		return a;
	}

	@Test
	void theCharactersThatActionsUseAreEscapedAndRestored() {
		// Each dollar sign, brace, colon, comma and semicolon becomes a ${#...} token, and
		// unescape turns the result back; a value with none of them passes through both unchanged.
		assertEquals("-Dp=${#36}${#123}a${#125}${#58}b${#44}c${#59}d", escape("-Dp=${a}:b,c;d"));
		assertEquals("-Dp=${a}:b,c;d", unescape(escape("-Dp=${a}:b,c;d")));
		assertEquals("-clean", escape("-clean"));
		assertEquals("-clean", unescape("-clean"));
	}

	@Test
	void onlyAPairOfDoubleQuotesAroundTheValueIsDropped() {
		// Only a double quote at both ends is stripped; single quotes and a lone opening double
		// quote stay, and the inner space is not escaped.
		assertEquals("/opt/my jdk", escape("\"/opt/my jdk\""));
		assertEquals("'/opt/my jdk'", escape("'/opt/my jdk'"));
		assertEquals("\"/opt", escape("\"/opt"));
	}

	@Test
	void argumentsSortByTheirOrderWithUnorderedOnesFirst() {
		Argument unordered = new Argument("addProgramArg(programArg:-c)", "configure", "Program Argument", "PERSONAL", false);
		List<Argument> rows = new ArrayList<Argument>(Arrays.asList(argument("-b", "PERSONAL", 2), unordered,
				argument("-a", "SHARED", 0)));
		Collections.sort(rows);
		// The row built with false and no order comes first, then order 0 before order 2, whatever
		// the scope.
		assertEquals("[addProgramArg(programArg:-c), addProgramArg(programArg:-a), addProgramArg(programArg:-b)]", rows.toString());
	}

	@Test
	void theSameActionIsOneRowPerScopeWhateverItsOrder() {
		Set<Argument> bucket = new HashSet<Argument>(Arrays.asList(argument("-a", "PERSONAL", 0), argument("-a", "PERSONAL", 3),
				argument("-a", "SHARED", 0)));
		// The two PERSONAL rows with orders 0 and 3 count as one element and the SHARED row as
		// another, so the set holds 2.
		assertEquals(2, bucket.size());
	}
}
