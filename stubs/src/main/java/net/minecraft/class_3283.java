// Stand-in for Minecraft's ResourcePackManager (intermediary class_3283): not the game; the built-in packs
// and each zip or folder with a pack.mcmeta in <gameDir>/resourcepacks.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class class_3283 {
    private final Path folder;
    private final Map<String, class_3288> profiles = new LinkedHashMap<>();
    private List<class_3288> enabled = List.of();

    class_3283(Path gameDir) {
        folder = gameDir.resolve("resourcepacks");
        method_14445();
    }

    public void method_14445() {
        // A rescan here leaves the enabled list holding the old profile objects, unlike Minecraft,
        // whose rescan rebuilds that list from the new profiles.
        profiles.clear();
        profiles.put("vanilla", new class_3288("vanilla", "Default", "The default look of Minecraft"));
        profiles.put("fabric", new class_3288("fabric", "Fabric Mods", "Resources for Fabric mods"));
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(folder).sorted()) {
            for (Path pack : files.toList()) {
                String description = readDescription(pack);
                if (description != null) {
                    String id = "file/" + pack.getFileName();
                    profiles.put(id, new class_3288(id, pack.getFileName().toString(), description));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readDescription(Path pack) throws IOException {
        if (Files.isDirectory(pack)) {
            return readDescription(pack.resolve("pack.mcmeta"), pack);
        }
        if (!pack.toString().endsWith(".zip")) {
            return null;
        }
        try (FileSystem zip = FileSystems.newFileSystem(pack)) {
            return readDescription(zip.getPath("pack.mcmeta"), pack);
        }
    }

    private static String readDescription(Path mcmeta, Path pack) throws IOException {
        if (!Files.exists(mcmeta)) {
            return null;
        }
        // Invalid JSON or a missing pack object throws out of the whole scan, unlike Minecraft,
        // which skips that pack.
        JsonElement description = JsonParser.parseString(Files.readString(mcmeta)).getAsJsonObject()
                .getAsJsonObject("pack").get("description");
        return description == null ? "" : description.isJsonPrimitive() ? description.getAsString() : description.toString();
    }

    public Collection<class_3288> method_14441() {
        return profiles.values();
    }

    public Collection<class_3288> method_14444() {
        return enabled;
    }

    /** Enables the listed packs, as the game does when options are applied. */
    void apply(List<String> ids) {
        enabled = ids.stream().map(profiles::get).filter(Objects::nonNull).toList();
    }
}
