// Stand-in for TaCZ: the display part of a gun or attachment index entry: its name (a translation key) and hidden flag.
package com.tacz.guns.resource.index;

import com.google.gson.JsonObject;

public final class IndexPojo {
    private final String name;
    private final boolean hidden;

    IndexPojo(JsonObject json) {
        this.name = json.get("name").getAsString();
        this.hidden = json.has("hidden") && json.get("hidden").getAsBoolean();
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }
}
