// Stand-in for Minecraft's GameOptions (intermediary class_315): not the game; reads and rewrites options.txt.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_315 {
    private static final Gson GSON = new Gson();
    public String field_1883;
    public List<String> field_1887;
    public List<String> field_1846;
    private final Path file;
    private final Map<String, String> lines = new LinkedHashMap<>();

    class_315(Path gameDir) {
        file = gameDir.resolve("options.txt");
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        lines.put(line.substring(0, colon), line.substring(colon + 1));
                    }
                }
            }
        } catch (IOException e) {
            // A failed read throws here, unlike Minecraft, which logs the failure and keeps the
            // default options.
            throw new UncheckedIOException(e);
        }
        field_1883 = lines.getOrDefault("lang", "en_us");
        field_1887 = readList("resourcePacks", "[\"vanilla\",\"fabric\"]");
        field_1846 = readList("incompatibleResourcePacks", "[]");
    }

    private List<String> readList(String key, String fallback) {
        return new ArrayList<>(GSON.fromJson(lines.getOrDefault(key, fallback), new TypeToken<List<String>>() { }.getType()));
    }

    /** Saves the options to options.txt, as the game does when a pack screen is confirmed. */
    public void write() {
        lines.put("lang", field_1883);
        lines.put("resourcePacks", GSON.toJson(field_1887));
        lines.put("incompatibleResourcePacks", GSON.toJson(field_1846));
        StringBuilder out = new StringBuilder();
        lines.forEach((key, value) -> out.append(key).append(':').append(value).append('\n'));
        try {
            Files.writeString(file, out);
        } catch (IOException e) {
            // A failed save throws here, unlike Minecraft, which logs it and carries on.
            throw new UncheckedIOException(e);
        }
    }
}
