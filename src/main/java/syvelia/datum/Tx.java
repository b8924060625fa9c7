package syvelia.datum;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A datum as JSON {"items":[...]}; the items are kept as given, numbers and key order included.
 */
public class Tx {
    private final JsonArray items;

    private Tx(JsonArray items) {
        this.items = items;
    }

    public static Tx fromJson(String json) {
        // Text that is not a JSON object, including empty text, throws IllegalStateException here
        // rather than the exception below.
        JsonElement items = JsonParser.parseString(json).getAsJsonObject().get("items");
        if (items == null || !items.isJsonArray()) {
            throw new IllegalArgumentException("Datum has no items array");
        }
        return new Tx(items.getAsJsonArray());
    }

    /** A new datum with the item appended; this one is left as it is. */
    public Tx withItem(JsonObject item) {
        // A deep copy, so the appended item never reaches this datum's array or any item inside
        // it.
        JsonArray copy = items.deepCopy();
        copy.add(item);
        return new Tx(copy);
    }

    public String toJson() {
        return toJson(false);
    }

    /**
     * HTML escaping is off so that base64 padding stays "=" rather than "\u003d".
     */
    public String toJson(boolean beautify) {
        JsonObject datum = new JsonObject();
        // The array itself is added, not a copy; serialising does not change it.
        datum.add("items", items);
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        return (beautify ? builder.setPrettyPrinting() : builder).create().toJson(datum);
    }
}
