/*
 * Shared integer codes and boolean flags as compile-time constants, which Java inlines into
 * callers, so callers must be recompiled after any change.
 */
package Shadow.constants;

public class Constants {
  public static final int codeOne = 1;
  public static final boolean enabled = true; /* Boolean Constants */
  public static final int codeMinusSix = -6;
  public static final int codeMinusSeven = -7;
  public static final int codeMinusOne = -1;
  /**
   * Same value as codeMinusOne, so a returned code cannot tell the two apart.
   */
  public static final int altCodeMinusOne = -1;
  public static final boolean disabled = false;
  public static final boolean flagOff = false;
}
