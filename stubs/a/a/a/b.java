package a.a.a;

/**
 * Stand-in for the rate library's dialog options.
 */
public final class b {

    /**
     * Message of the rate dialog (a string resource id).
     */
    public int g_3;
}
