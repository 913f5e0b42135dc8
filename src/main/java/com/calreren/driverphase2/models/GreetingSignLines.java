/*
 * Describes one line of text on a greeting sign with its font, colour, style flags and position
 * index, read from JSON by init.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class GreetingSignLines implements Serializable {

    /**
     * FontSize is kept as a string, not a number.
     */
    public String FontSize;
    public String FontStyle;
    /**
     * Kept as a plain int read with 0 as default; no conversion happens here.
     */
    public int FontColor;
    public boolean IsBold;
    public boolean IsItalic;
    public boolean IsUnderlined;
    public long LineIndex;
    public String Text;

    public static GreetingSignLines init(JsonObject json) {
        GreetingSignLines lines = new GreetingSignLines();
        lines.FontSize = JsonService.asString(JsonService.getProperty(json, "FontSize"), null);
        lines.FontStyle = JsonService.asString(JsonService.getProperty(json, "FontStyle"), null);
        lines.FontColor = JsonService.asInt(JsonService.getProperty(json, "FontColor"), 0);
        lines.IsBold = JsonService.asBoolean(JsonService.getProperty(json, "IsBold"), false);
        lines.IsItalic = JsonService.asBoolean(JsonService.getProperty(json, "IsItalic"), false);
        lines.IsUnderlined = JsonService.asBoolean(JsonService.getProperty(json, "IsUnderlined"), false);
        // Read with asInt and widened to the long field, so it holds an int-sized value.
        lines.LineIndex = JsonService.asInt(JsonService.getProperty(json, "LineIndex"), 0);
        lines.Text = JsonService.asString(JsonService.getProperty(json, "Text"), null);
        return lines;
    }
}
