/*
 * Public static constants: integer codes and boolean flags, some of which share values, for other
 * code to read.
 */
package Shadow.tokens;

public class Tokens {
    public static final int IF = 1;
    public static final boolean TRY = false;

    /**
     * FOR and DO both equal -1, so comparing values cannot tell them apart.
     */
    public static final int FOR = -1;
    public static final int DO = -1;
    
    public static final int BYTE = -20;
    public static final int NEW = -21;
    
    public static final boolean INT = false;
    
    public static final boolean FLAG = false;
}
