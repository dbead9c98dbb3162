package com.telvozo.pos.util;

import java.util.Locale;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * Colour names (French or CSS) to their hex code.
 */
public class ColorUtils {
    private static final Map<String, String> FRENCH = Map.ofEntries(Map.entry("rouge", "red"), Map.entry("bleu", "blue"),
            Map.entry("vert", "green"), Map.entry("jaune", "yellow"), Map.entry("noir", "black"), Map.entry("blanc", "white"),
            Map.entry("gris", "gray"), Map.entry("rose", "pink"), Map.entry("violet", "purple"),
            Map.entry("marron", "brown"));

    /**
     * @param name a colour name ("rouge", "red", "darkblue"...) or a hex code
     * @return its hex code "#rrggbb"; black for an unknown or missing name
     */
    public static String getColor(String name) {
        Color color = Color.BLACK;
        if (name != null) {
            String key = name.trim().toLowerCase(Locale.ROOT);
            try {
                color = Color.web(FRENCH.getOrDefault(key, key));
            } catch (IllegalArgumentException ex) {
                LogToFile.log("sever", "couleur inconnue : " + name, ex);
            }
        }
        return String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255));
    }
}
