/*
 * Builds a table, indexed by a LogLevel constant minus one, that gives SearchUtils.logAt its case
 * number (1 error, 2 warn, 3 info, 4 debug); entries left unset stay 0.
 */
package ch.alnono.commons.bitset;

final class LogLevelMap {
	static final int[] levelMap;

	static {
		levelMap = new int[LogLevel.values().length];
		try {
			levelMap[LogLevel.ERROR - 1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			levelMap[LogLevel.WARN - 1] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			levelMap[LogLevel.INFO - 1] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			levelMap[LogLevel.DEBUG - 1] = 4;
		} catch (NoSuchFieldError e) {
		}
	}
}
