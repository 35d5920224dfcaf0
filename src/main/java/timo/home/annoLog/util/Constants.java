/*
 * Holds a table of opaque colours that other classes read by index.
 */
package timo.home.annoLog.util;

public class Constants {

    // ARGB colours; AnnoService colours its notification with index 5.
    public static final int[] colours = {
            0xFFE53935, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA, 0xFFFB8C00, 0xFF1E88E5
    };
}
