/*
 * Folds three pools' counts into one pool name and checks the lists JavaXDBConPoolFold sends: one
 * entry per detail key in insertion order (two, unknown, one). A max or state of -1 must come out
 * as null.
 */
package valvadex.agent.control.ds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.NullValue;
import valvadex.util.StringKeyLinkedMap;

public class JavaXDBConPoolFoldTest {
	@Test
	public void sumsPoolsOfOneNameAndSendsUnknownMaxAndStateAsNull() {
		// These switches are static, so they are saved here and restored in finally.
		boolean max = ConfPool.dbcon_pool_max_enabled, state = ConfPool.dbcon_pool_state_enabled;
		ConfPool.dbcon_pool_max_enabled = ConfPool.dbcon_pool_state_enabled = true;
		try {
			StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>();
			CNT two = new CNT();
			// The arguments line up with the act, idle and max.k lists, so two sums to 2+1 active
			// and 1+3 idle, with max 5.
			two.add(2, 1, 5);
			two.add(1, 3, -1); // unknown max does not lower the sum
			two.setState(1);
			CNT unknown = new CNT();
			unknown.add(0, 4, -1);
			// A -1 state, like a -1 max, must come out as null.
			unknown.setState(-1);
			CNT one = new CNT();
			one.add(1, 1, 3);
			one.setState(0);
			detail.put("two", two);
			detail.put("unknown", unknown);
			detail.put("one", one);
			// Called first so the pack holds only this pool's lists.
			JavaXDBConPoolFold.sendAndReset();
			DBPoolClassUtil.poolDetail("TestPool", detail);
			assertList("[3,0,1]", "act");
			assertList("[4,4,1]", "idle");
			// Each total is active plus idle: 3+4, 0+4 and 1+1.
			assertList("[7,4,2]", "tot");
			assertList("[5,null,3]", "max.k");
			// two pools under one name have no single state
			assertList("[null,null,0]", "state.k");
			// The null in the text is a NullValue element, not a missing one.
			assertEquals(NullValue.value, ((ListValue) JavaXDBConPoolFold.pack.fields.get("max.k")).get(1));
		} finally {
			JavaXDBConPoolFold.sendAndReset();
			ConfPool.dbcon_pool_max_enabled = max;
			ConfPool.dbcon_pool_state_enabled = state;
		}
	}

	private static void assertList(String expected, String field) {
		assertEquals(field, expected, String.valueOf(JavaXDBConPoolFold.pack.fields.get(field)));
	}
}
