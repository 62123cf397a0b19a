/*
 * Shared colour and layout settings, held as 0xRRGGBB ints and flags; they are static and
 * non-final, so any change applies to everything drawn afterwards.
 */
package Shadow;

public class Styles
{
    public static int COLOR_BG_HEADER = 0xf47022;
    public static int COLOR_BG_FOOTER = 0xf47022;
    public static int COLOR_BG_CANVAS = 0xffffff;
    public static int COLOR_TXT_HIGH = 0x000000;
    public static int COLOR_ZONE_BOUNDARY = 0x000000;
    public static int COLOR_MENU_BACK = 0x000000;
    public static int COLOR_MENU_bgColor = 0x333333;
    public static int COLOR_MENU_bgFocusedColor = 0xcccccc;
    public static int COLOR_MENU_foreColor = 0xffffff;
    public static int COLOR_MENU_foreFocusedColor = 0x000000;

    /**
     * MenuObject.vpaint draws type 0, 1 and 2 items with the HEADER_, MENU_ and ODP_ groups.
     */
    public static int HEADER_COLOR = 0x000000;
    public static int HEADER_BACK = 0xcccccc;
    public static int MENU_COLOR = 0xffffff;
    public static int MENU_COLOR_HI = 0x000000;
    public static int MENU_BACK = 0x000000;
    public static int MENU_BACK_HI = 0x257cff;
    public static int ODP_COLOR = 0xffffff;
    public static int ODP_COLOR_HI = 0x000000;
    public static int ODP_BACK = 0x000000;
    public static int ODP_BACK_HI = 0x257cff;
    public static int BG_COLOR = 0x000000;
    
    /**
     * True makes unfocused menu and option rows skip their background fill.
     */
    public static boolean BG_IMG_EXISTS = true;
    
    public static int LINE_COLOR = 0x20314b;
	/**
	 * Enables a separator line above each type 1 item.
	 */
	public static boolean IS_LINE_REQ = true;
	public static boolean isCustomFont = false;
	public static int LeftPadding = 3;
	
    public Styles() {
    }
}
