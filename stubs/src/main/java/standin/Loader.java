// Stand-in for Fabric Loader: not Fabric. Finds mods the way Fabric does (a fabric.mod.json on the classpath,
// every jar in <gameDir>/mods, the jars in a mod's "jars" list as mods contained in it) and calls their
// client entrypoints.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class Loader implements FabricLoader {
    public static Loader instance;
    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final ClassLoader classLoader;

    public Loader(Path gameDir) throws IOException {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        // Fixed version numbers here; Fabric reports the versions of the game and loader actually
        // running.
        mods.add(new Mod("minecraft", "1.21.4", ModOrigin.Kind.UNKNOWN, List.of(), null, List.of()));
        mods.add(new Mod("java", System.getProperty("java.specification.version"), ModOrigin.Kind.UNKNOWN, List.of(), null, List.of()));
        mods.add(new Mod("fabricloader", "0.16.10", ModOrigin.Kind.UNKNOWN, List.of(), null, List.of()));
        for (URL url : Collections.list(Loader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try {
                URL root = url.getProtocol().equals("jar") ? ((JarURLConnection) url.openConnection()).getJarFileURL() : new URL(url, ".");
                scan(Path.of(root.toURI()), null);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        List<URL> jars = new ArrayList<>();
        Path modsDir = this.gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir).filter(file -> file.toString().endsWith(".jar")).sorted()) {
                for (Path jar : files.toList()) {
                    scan(jar, null);
                    jars.add(jar.toUri().toURL());
                }
            }
        }
        classLoader = new URLClassLoader(jars.toArray(URL[]::new), Loader.class.getClassLoader());
        instance = this;
    }

    private void scan(Path source, Mod parent) throws IOException {
        if (Files.isDirectory(source)) {
            scan(source, source, parent);
        } else {
            try (FileSystem jar = FileSystems.newFileSystem(source)) {
                scan(source, jar.getPath("/"), parent);
            }
        }
    }

    private void scan(Path source, Path root, Mod parent) throws IOException {
        Path metadata = root.resolve("fabric.mod.json");
        if (!Files.exists(metadata)) {
            return;
        }
        JsonObject json = JsonParser.parseString(Files.readString(metadata)).getAsJsonObject();
        List<String> clientEntrypoints = new ArrayList<>();
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("client")) {
            // Only plain string entries are read; Fabric also accepts objects with an adapter and
            // a value, which make getAsString throw here.
            entrypoints.getAsJsonArray("client").forEach(entry -> clientEntrypoints.add(entry.getAsString()));
        }
        Mod mod = new Mod(json.get("id").getAsString(), json.get("version").getAsString(),
                parent == null ? ModOrigin.Kind.PATH : ModOrigin.Kind.NESTED, List.of(source), parent, clientEntrypoints);
        mods.add(mod);
        if (json.has("jars")) {
            for (JsonElement nested : json.getAsJsonArray("jars")) {
                String file = nested.getAsJsonObject().get("file").getAsString();
                Path extracted = gameDir.resolve(".fabric/processedMods").resolve(Path.of(file).getFileName().toString());
                Files.createDirectories(extracted.getParent());
                Files.copy(root.resolve(file), extracted, StandardCopyOption.REPLACE_EXISTING);
                // The extracted jar is not added to the class loader, while Fabric puts nested
                // mods on the classpath.
                scan(extracted, mod);
            }
        }
    }

    /** Creates each mod's client entrypoints and calls onInitializeClient, as Fabric does at start. */
    public void initializeClients() {
        // Only client entrypoints run; Fabric runs every mod's main entrypoints before the client
        // ones.
        for (ModContainer container : mods) {
            for (String className : ((Mod) container).clientEntrypoints()) {
                try {
                    ((ClientModInitializer) classLoader.loadClass(className).getDeclaredConstructor().newInstance()).onInitializeClient();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create entrypoint " + className, e);
                }
            }
        }
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        // Duplicate ids are kept and the first wins; Fabric refuses to start when two mods share
        // an id.
        return mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods);
    }

    private record Mod(String id, String version, ModOrigin.Kind kind, List<Path> paths, Mod parent, List<String> clientEntrypoints)
            implements ModContainer, ModMetadata, Version, ModOrigin {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Optional<ModContainer> getContainingMod() {
            return Optional.ofNullable(parent);
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }

        @Override
        public Kind getKind() {
            return kind;
        }

        @Override
        public List<Path> getPaths() {
            return paths;
        }
    }
}
