package com.garrera.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/** The JSON of the messages between the mod and the GarreRa server. */
public final class ApiJson {
    private static final Gson GSON = new Gson();

    private ApiJson() {
    }

    public static String toJson(ClientStateMessage message) {
        return GSON.toJson(message);
    }

    public static String toJson(DiscordRpcSettingsMessage settings) {
        return GSON.toJson(settings);
    }

    /** Settings from the server's JSON, or null when the text is not a JSON object. */
    public static DiscordRpcSettingsMessage fromDiscordRpcJson(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? GSON.fromJson(element, DiscordRpcSettingsMessage.class) : null;
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            return null;
        }
    }
}
