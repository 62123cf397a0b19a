package Shadow.config;

/**
 * Every field is a compile-time constant that Java copies into the classes that use it, so
 * changing a value means recompiling those classes.
 */
public class Settings {
     public static final int LEVEL_TWO = 2;
    public static final boolean TRY_ENABLED = false;
    public static final int BYTE_OFFSET = -6;
    public static final int NEW_OFFSET = -7;
    public static final int FOR_SENTINEL = -1;
    public static final int DO_SENTINEL = -1;
    public static final boolean INT_ENABLED = true;
    public static final boolean ACTIVE = false;
}
