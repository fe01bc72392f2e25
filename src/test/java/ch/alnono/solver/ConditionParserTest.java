package ch.alnono.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;

/**
 * The condition line of the problems file ("StrategyConditions: ..."): operands joined by AND / OR,
 * NOT, brackets; "fm:" compares a side's free moves.
 */
class ConditionParserTest {

	/** A strategy with the given free moves of white and black. */
	private static Condition freeMoves(int white, int black) {
		// Only getCount is answered, argument 0 being white; any other call throws, so these
		// matches read nothing else of a strategy.
		return (Condition) Proxy.newProxyInstance(Condition.class.getClassLoader(), new Class<?>[] { Condition.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getCount")) {
						return (Integer) args[0] == 0 ? white : black;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	void evaluatesAndOrNotAsTheBracketsGroupThem() {
		StrategyConditions conditions = new ConditionParser().parse("fm:w>=2 AND NOT (fm:b=0 OR fm:b>3)", null, null);
		// Every group is printed in brackets, the whole line too.
		assertEquals("(fm:w>=2 AND NOT (fm:b=0 OR fm:b>3))", conditions.getRootNode().toString());
		assertTrue(conditions.matches(freeMoves(2, 1)));
		// Black's 3 is neither 0 nor above 3, so the NOT holds.
		assertTrue(conditions.matches(freeMoves(5, 3)));
		assertFalse(conditions.matches(freeMoves(1, 1)));
		assertFalse(conditions.matches(freeMoves(2, 0)));
		// Black's 4 is above 3, so the NOT fails though white has 2.
		assertFalse(conditions.matches(freeMoves(2, 4)));
		StrategyConditions negated = new ConditionParser().parse("NOT fm:w<=1", null, null);
		// Without brackets NOT takes only the operand after it.
		assertTrue(negated.matches(freeMoves(2, 0)));
		assertFalse(negated.matches(freeMoves(1, 0)));
		// no line: every strategy passes
		assertTrue(new ConditionParser().parse(null, null, null).matches(freeMoves(0, 0)));
	}

	@Test
	void rejectsLinesItCannotReadUnambiguously() {
		// AND and OR in one group need brackets
		assertEquals("Unexpected node when parsing user conditions",
				assertThrows(RuntimeException.class, () -> new ConditionParser().parse("fm:w>1 AND fm:b>1 OR fm:w=0", null, null)).getMessage());
		assertEquals("Unexpected node when parsing user conditions",
				assertThrows(RuntimeException.class, () -> new ConditionParser().parse("(fm:w>1) NOT", null, null)).getMessage());
		// An unclosed bracket is reported as a loop, not as a missing bracket.
		assertTrue(assertThrows(RuntimeException.class, () -> new ConditionParser().parse("(fm:w>1", null, null)).getMessage()
				.startsWith("Loop detected"));
		// "fm:" needs a comparison between the side and the number.
		assertEquals("Operator not found",
				assertThrows(RuntimeException.class, () -> new ConditionParser().parse("fm:w2", null, null)).getMessage());
	}
}
