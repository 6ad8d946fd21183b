package com.ryanharter.hashnote;

/**
 * Tag colours. A name always maps to the same palette slot, so a tag has one colour everywhere:
 * the darker shade on the light note cards and in the editor, the lighter one in the dark drawer.
 */
public class Theme {

    private static final int[] COLORS = {
            0xFFC62828, // red
            0xFFAD1457, // pink
            0xFF6A1B9A, // purple
            0xFF4527A0, // deep purple
            0xFF283593, // indigo
            0xFF1565C0, // blue
            0xFF00838F, // cyan
            0xFF00695C, // teal
            0xFF2E7D32, // green
            0xFF558B2F, // light green
            0xFFEF6C00, // orange
            0xFF6D4C41, // brown
    };

    private static final int[] LIGHT_COLORS = {
            0xFFEF9A9A,
            0xFFF48FB1,
            0xFFCE93D8,
            0xFFB39DDB,
            0xFF9FA8DA,
            0xFF90CAF9,
            0xFF80DEEA,
            0xFF80CBC4,
            0xFFA5D6A7,
            0xFFC5E1A5,
            0xFFFFCC80,
            0xFFBCAAA4,
    };

    private Theme() {}

    public static int colorForString(String s) {
        return COLORS[indexForString(s)];
    }

    public static int lightColorForString(String s) {
        return LIGHT_COLORS[indexForString(s)];
    }

    /**
     * String.hashCode is fixed by the language, so the slot is the same on every run. A null
     * name takes the first slot.
     */
    private static int indexForString(String s) {
        int hash = (s == null) ? 0 : s.hashCode();
        return (hash & 0x7fffffff) % COLORS.length;
    }
}
