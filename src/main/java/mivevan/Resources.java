package mivevan;

/**
 * Shared tables.
 */
public final class Resources
{
   // The shared key codes that KeyMapper gives: up, down, left, right, fire, left soft, right soft.
   public static final int[] keyCodes = {-1, -2, -3, -4, -5, -6, -7};
}
