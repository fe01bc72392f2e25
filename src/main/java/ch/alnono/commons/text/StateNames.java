package ch.alnono.commons.text;

/**
 * The sign written before a square of a path: "x" for a capture (vMt a piece index, or -2 for a
 * capture of a piece not known yet), "-" otherwise.
 */
public final class StateNames {

    private StateNames() {
    }

    public static String of(int vMt) {
        // Any other negative value, such as -1, gives "-".
        return vMt >= 0 || vMt == -2 ? "x" : "-";
    }
}
