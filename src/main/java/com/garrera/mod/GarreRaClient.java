/*
 * Client-side entry point that reports this client's installed mods and resource packs to servers
 * that register the client_state channel, and drives Discord rich presence. onInitializeClient
 * wires payload codecs, a receiver for server-sent presence settings, join and disconnect
 * handlers, and one end-of-tick handler that does the recurring work. That handler opens the
 * missing-mod and update prompts, updates presence, watches for a detached camera, and runs a
 * small state machine around the resource pack screen that sends a pack-change event only after
 * options.txt is rewritten. Most state lives in instance fields read and written by those
 * callbacks; the volatile ones are also written from the update-check thread or the payload
 * receiver.
 */
package com.garrera.mod;

import com.garrera.api.ApiJson;
import com.garrera.api.ClientEventType;
import com.garrera.api.ClientStateMessage;
import com.garrera.api.DiscordRpcSettingsMessage;
import com.garrera.api.GitHubReleaseChecker;
import com.garrera.api.ModInfo;
import com.garrera.api.Versioning;
import com.garrera.mod.mixin.DisconnectedScreenAccessor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_419;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_5375;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.class_9812;

/**
 * Single instance holds all per-session state, so the join, disconnect, tick and payload callbacks
 * registered in onInitializeClient share fields rather than passing values between each other.
 */
public class GarreRaClient implements ClientModInitializer {
    /**
     * Outbound channel: every snapshot built by sendSnapshot is wrapped in ClientStatePayload and
     * sent under this identifier, and canSend on it decides whether the server counts as one that
     * speaks this protocol.
     */
    private static final class_2960 CHANNEL = class_2960.method_60655("garrera", "client_state");
    /**
     * Inbound channel for DiscordRpcSettingsPayload; the receiver registered in onInitializeClient
     * parses its JSON body into presence settings.
     */
    private static final class_2960 RPC_CHANNEL = class_2960.method_60655("garrera", "discord_rpc");
    /**
     * Matches a section sign followed by one formatting character, case-insensitively, so
     * sanitizePackLabel can drop codes such as a colour or reset code from pack names and
     * descriptions.
     */
    private static final Pattern LEGACY_COLOR_CODES = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    private static final String UPDATE_GITHUB_OWNER = "example-owner";
    private static final String UPDATE_GITHUB_REPO = "garrera";
    /**
     * Tried first when looking up the latest release; the shorter prefix below is used only when
     * this one finds nothing.
     */
    private static final String UPDATE_MOD_TAG_PREFIX = "GarreRa-Mod-v";
    private static final String UPDATE_MOD_TAG_PREFIX_FALLBACK = "GarreRa-Mod-";
    /**
     * Captures from the scheme up to the first whitespace, so punctuation right after the address,
     * such as a closing period, stays part of the match.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(https?://\\S+)");
    /**
     * Finds the first "online / max" pair in a label; group 2 is the maximum, so "7 / 20" yields
     * "20" and spaces around the slash are allowed.
     */
    private static final Pattern PLAYER_COUNT_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)");
    /**
     * The "{version}" token is replaced with the game version before use, both for the missing-mod
     * prompt and for the update prompt's link.
     */
    private static final String FALLBACK_DOWNLOAD_URL = "https://modrinth.com/mod/garrera-mod?version={version}";

    /**
     * Holds the pack lists of the most recent snapshot sent or committed; sendSnapshot overwrites
     * it on every send.
     */
    private ResourcePackSnapshot lastPackSnapshot = ResourcePackSnapshot.empty();
    /**
     * True from the first tick a pack-flow screen is seen until the exit grace period has run out;
     * isResourcePackFlowScreen also reads it so confirm dialogs only count while a flow is open.
     */
    private boolean wasInResourcePackFlow = false;
    /* Snapshot of packs captured right when the user opens the pack screen.
       Compared against the final state when they leave the screen to decide
       whether the pack list changed. */
    private ResourcePackSnapshot resourcePackFlowBaseline = ResourcePackSnapshot.empty();
    /* options.txt modified time when the pack screen opened. Must change
       before resource_packs_changed payload (avoids Apply-without-Done false events). */
    private long resourcePackFlowOptionsMtime = 0L;
    /* Highest options.txt mtime seen at join or at a confirmed pack-screen close. */
    private long lastCommittedOptionsMtime = 0L;
    /* Counts ticks without the pack screen after it was open; commit after grace period
       so options.txt can flush before we sample lastModified. */
    private int ticksOutsideResourcePackFlow = -1;
    /**
     * With the counter starting at 0 on the first tick outside, the commit runs on the fourth such
     * tick: 0, then 1 and 2 return early, and 3 reaches this limit. Returning to the pack screen
     * in between resets the counter to -1.
     */
    private static final int RESOURCE_PACK_FLOW_EXIT_GRACE_TICKS = 3;

    /**
     * Written from the update-check future's thread and read on the client tick, hence volatile;
     * stays none until the check completes.
     */
    private volatile UpdateNotice updateNotice = UpdateNotice.none();
    /**
     * Never reset, so the update prompt opens at most once per client run.
     */
    private volatile boolean updatePromptOpened = false;
    /**
     * Reset on join and disconnect, so the missing-mod prompt can show once per connection
     * attempt.
     */
    private volatile boolean missingModPromptOpened = false;
    /**
     * Filled at disconnect from the connection's reason and consumed on the next tick, where it
     * takes precedence over scanning the current screen.
     */
    private volatile MissingModNotice pendingMissingModNotice = MissingModNotice.none();
    /**
     * False until a JOIN snapshot actually goes out; the tick handler keeps retrying while it is
     * false and the channel is sendable.
     */
    private boolean joinSnapshotSent = false;
    /**
     * Last camera state reported to the server; only changes of this value produce start and stop
     * events.
     */
    private boolean freecamActive = false;
    private int freecamPositionTicker = 0;
    /**
     * With an interval of 1 the ticker reaches the limit on every tick, so a position event is
     * sent each tick while the camera stays detached.
     */
    private static final int FREECAM_POSITION_INTERVAL_TICKS = 1;

    /**
     * Receives every presence update built here and is terminated both on client stop and by the
     * JVM shutdown hook.
     */
    private final DiscordRpcBridge discordRpcBridge = new DiscordRpcBridge();
    /**
     * Starts as the built-in defaults, may be replaced by the on-disk cache during init, and is
     * replaced by each settings payload from the server.
     */
    private volatile DiscordRpcSettingsMessage discordRpcSettings = defaultDiscordRpcSettings();
    /**
     * Zero means "not started"; presence methods set it lazily to the current time. Join and
     * settings payloads restart it, disconnect clears it, and so does every tick without
     * field_1724, so the elapsed time counts per session in a world.
     */
    private long rpcSessionStartMillis = 0L;
    /**
     * Start time for menu presence; unlike the session start it is set once at construction and
     * only re-set if it somehow becomes zero or negative.
     */
    private long rpcClientSessionStartMillis = System.currentTimeMillis();
    /**
     * Counts calls to consumeRpcForceFlag; handlers set it to the interval so the very next call
     * returns true and forces a presence push.
     */
    private int rpcUpdateTicker = 0;
    private static final int RPC_UPDATE_INTERVAL_TICKS = 20; // ~1 second
    /**
     * Stored in the game directory; holds the JSON of the last server-supplied settings with a
     * non-blank application id.
     */
    private static final String RPC_CACHE_FILE = ".garrera-rpc-cache.json";
    private static final String OFFLINE_RPC_APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID";
    private static final String OFFLINE_RPC_LARGE_IMAGE_KEY = "logo";
    /**
     * Only the payload receiver sets this, so settings loaded from the cache alone never satisfy
     * isUsableServerRpcSettings.
     */
    private volatile boolean receivedServerRpcSettings = false;

    @Override
    public void onInitializeClient() {
        // The shutdown hook and the cache load run before any handler is registered, so presence
        // settings are in place before the first tick can use them.
        registerRpcShutdownHook();
        loadCachedDiscordRpcSettings();
        startUpdateCheck();
        // Codecs must be registered for both directions before the receiver and any send on these
        // identifiers.
        PayloadTypeRegistry.playC2S().register(ClientStatePayload.ID, ClientStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DiscordRpcSettingsPayload.ID, DiscordRpcSettingsPayload.CODEC);
        // Terminates the presence bridge on normal client stop; the shutdown hook covers exits
        // that skip this event.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> discordRpcBridge.terminate());

        // Parsing and normalising happen in the receiver callback; the field writes, cache save
        // and presence update are handed to the client thread via execute so they do not race the
        // tick handler. A body that fails to parse is dropped and leaves the current settings in
        // place.
        ClientPlayNetworking.registerGlobalReceiver(DiscordRpcSettingsPayload.ID, (payload, context) -> {
            DiscordRpcSettingsMessage parsed = ApiJson.fromDiscordRpcJson(payload.json());
            if (parsed == null) return;
            DiscordRpcSettingsMessage normalized = normalizeDiscordRpcSettings(parsed);
            context.client().execute(() -> {
                discordRpcSettings = normalized;
                receivedServerRpcSettings = true;
                saveCachedDiscordRpcSettings(normalized);
                // Restarts the session clock and primes the ticker so the next tick also forces an
                // update, on top of the immediate forced update below.
                rpcSessionStartMillis = System.currentTimeMillis();
                rpcUpdateTicker = RPC_UPDATE_INTERVAL_TICKS;
                updateDiscordPresence(context.client(), true);
            });
        });

        // Clears every per-connection flag first, then tries the JOIN snapshot; if the server has
        // not registered the channel yet, sendSnapshot returns false and the tick handler retries.
        // The options.txt mtime taken here serves as the committed baseline for later pack
        // changes.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            missingModPromptOpened = false;
            pendingMissingModNotice = MissingModNotice.none();
            joinSnapshotSent = false;
            freecamActive = false;
            freecamPositionTicker = 0;
            receivedServerRpcSettings = false;
            rpcSessionStartMillis = System.currentTimeMillis();
            rpcUpdateTicker = RPC_UPDATE_INTERVAL_TICKS;
            joinSnapshotSent = sendSnapshot(client, ClientEventType.JOIN);
            lastCommittedOptionsMtime = getOptionsLastModifiedMillis();
            updateDiscordPresence(client, true);
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Reads the disconnect reason from the connection before it is gone; the notice is
            // only acted on by maybeOpenMissingModPrompt on a later tick.
            pendingMissingModNotice = extractMissingModNotice(handler);
            missingModPromptOpened = false;
            joinSnapshotSent = false;
            freecamActive = false;
            freecamPositionTicker = 0;
            receivedServerRpcSettings = false;
            rpcSessionStartMillis = 0L;
            rpcUpdateTicker = RPC_UPDATE_INTERVAL_TICKS;
        });

        // Both prompts are checked before anything else, so they can open even while not in a
        // world.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            maybeOpenMissingModPrompt(client);
            maybeOpenUpdatePrompt(client);
            // Without field_1724 the client is in menus: the session clock is cleared and menu
            // presence is pushed, forced once every 20 ticks.
            if (client.field_1724 == null) {
                rpcSessionStartMillis = 0L;
                tickOfflineDiscordPresence(client, consumeRpcForceFlag());
                return;
            }

            // Only true once the connected server has registered the client_state channel, which
            // is what separates servers that take snapshots from any other server.
            boolean hasGarreRaServer = ClientPlayNetworking.canSend(ClientStatePayload.ID);
            if (hasGarreRaServer && !joinSnapshotSent) {
                // Retry join event until server finishes registering the payload channel.
                joinSnapshotSent = sendSnapshot(client, ClientEventType.JOIN);
            }
            if (hasGarreRaServer) {
                tickDiscordPresence(client);
                monitorFreecamState(client);
                // Three transitions matter: entering the flow records a baseline, staying inside
                // keeps the exit counter disarmed, and leaving starts the grace countdown before
                // comparing.
                boolean inResourcePackFlow = isResourcePackFlowScreen(client.field_1755);
                if (inResourcePackFlow && !wasInResourcePackFlow) {
                    // Capture the pre-open snapshot and the options.txt mtime at open time.
                    resourcePackFlowBaseline = collectResourcePackSnapshot(client);
                    // Taken at open time so that only a write to options.txt after the screen
                    // opened can count as a confirmation.
                    resourcePackFlowOptionsMtime = getOptionsLastModifiedMillis();
                    wasInResourcePackFlow = true;
                    ticksOutsideResourcePackFlow = -1;
                } else if (inResourcePackFlow && wasInResourcePackFlow) {
                    ticksOutsideResourcePackFlow = -1;
                } else if (!inResourcePackFlow && wasInResourcePackFlow) {
                    // Debounce screen transitions before committing the pack flow.
                    if (ticksOutsideResourcePackFlow < 0) {
                        ticksOutsideResourcePackFlow = 0;
                        return;
                    }
                    ticksOutsideResourcePackFlow++;
                    if (ticksOutsideResourcePackFlow < RESOURCE_PACK_FLOW_EXIT_GRACE_TICKS) {
                        return;
                    }

                    // Cleared before the comparison so a later reopen starts a fresh baseline
                    // whatever the result.
                    wasInResourcePackFlow = false;
                    ticksOutsideResourcePackFlow = -1;

                    // Only compare after the pack screen has closed and options.txt
                    // has had time to flush.
                    ResourcePackSnapshot afterCloseSnapshot = collectResourcePackSnapshot(client);
                    long currentOptionsMtime = getOptionsLastModifiedMillis();
                    // A newer options.txt mtime means the pack screen was confirmed with "Done".
                    boolean confirmedWithDone = currentOptionsMtime > resourcePackFlowOptionsMtime;
                    if (confirmedWithDone) {
                        lastCommittedOptionsMtime = Math.max(lastCommittedOptionsMtime, currentOptionsMtime);
                    }

                    // Both a confirmed write and a real difference in the sorted pack lists are
                    // required; toggling packs and toggling back still sends nothing.
                    if (confirmedWithDone && !afterCloseSnapshot.equals(resourcePackFlowBaseline)) {
                        lastPackSnapshot = afterCloseSnapshot;
                        sendSnapshot(client, ClientEventType.RESOURCE_PACKS_CHANGED);
                    }
                } else if (inResourcePackFlow) {
                    // Inside the pack screen: no tracking needed. We only act on clean close/open transitions.
                }
            } else {
                // Servers without the channel, and singleplayer, get presence built entirely from
                // local data.
                tickGenericInWorldPresence(client);
            }
        });
    }

    /**
     * Called every tick on a snapshot-capable server. It reads the pose of method_1560, falling
     * back to field_1724 when that is null, and sends FREECAM_STARTED with the pose on the tick
     * the camera detaches, FREECAM_STOPPED with all pose fields null on the tick it reattaches,
     * and FREECAM_POSITION at the interval in between. Each transition returns early, so a start
     * tick never also sends a position.
     */
    private void monitorFreecamState(class_310 client) {
        if (client == null || client.field_1724 == null || !ClientPlayNetworking.canSend(ClientStatePayload.ID)) {
            return;
        }

        class_1297 camera = client.method_1560();
        double cameraX = camera == null ? client.field_1724.method_23317() : camera.method_23317();
        double cameraY = camera == null ? client.field_1724.method_23318() : camera.method_23318();
        double cameraZ = camera == null ? client.field_1724.method_23321() : camera.method_23321();
        float cameraYaw = camera == null ? client.field_1724.method_36454() : camera.method_36454();
        float cameraPitch = camera == null ? client.field_1724.method_36455() : camera.method_36455();

        boolean currentlyActive = isFreecamActive(client, camera);
        // The pose is captured before this check so the start event carries the pose of the very
        // tick on which detachment was seen.
        if (currentlyActive && !freecamActive) {
            freecamActive = true;
            freecamPositionTicker = 0;
            sendSnapshot(
                    client,
                    ClientEventType.FREECAM_STARTED,
                    true,
                    cameraX,
                    cameraY,
                    cameraZ,
                    cameraYaw,
                    cameraPitch
            );
            return;
        }

        if (!currentlyActive && freecamActive) {
            freecamActive = false;
            freecamPositionTicker = 0;
            sendSnapshot(client, ClientEventType.FREECAM_STOPPED, false, null, null, null, null, null);
            return;
        }

        if (!freecamActive) {
            return;
        }

        // Example with the interval at 1: the ticker goes 0 to 1, meets the limit, is reset to 0
        // and one position event is sent, every tick.
        freecamPositionTicker++;
        if (freecamPositionTicker >= FREECAM_POSITION_INTERVAL_TICKS) {
            freecamPositionTicker = 0;
            sendSnapshot(
                    client,
                    ClientEventType.FREECAM_POSITION,
                    true,
                    cameraX,
                    cameraY,
                    cameraZ,
                    cameraYaw,
                    cameraPitch
            );
        }
    }

    /**
     * Detachment is decided by reference identity: any camera object other than field_1724 itself
     * counts, unless the method_7325 check below returns true. A null camera means not active.
     */
    private boolean isFreecamActive(class_310 client, class_1297 camera) {
        if (client == null || client.field_1724 == null || camera == null) {
            return false;
        }

        // Spectators can view through other entities, so a detached camera there is not freecam.
        if (client.field_1724.method_7325()) {
            return false;
        }

        return camera != client.field_1724;
    }

    /**
     * Runs every tick. A notice captured at disconnect is used first; otherwise the current screen
     * is scanned, which only yields something when it is a class_419. Once a prompt opens, the
     * flag blocks further prompts until the next join or disconnect, and the pending notice is
     * cleared so it cannot be shown twice.
     */
    private void maybeOpenMissingModPrompt(class_310 client) {
        if (client == null || client.field_1755 instanceof MissingModRequiredScreen || missingModPromptOpened) {
            return;
        }

        MissingModNotice notice = pendingMissingModNotice.showPrompt() ? pendingMissingModNotice : extractMissingModNotice(client.field_1755);
        if (!notice.showPrompt()) {
            return;
        }

        pendingMissingModNotice = MissingModNotice.none();
        missingModPromptOpened = true;
        // The prompt needs a parent screen; with no current screen a fresh class_442 is used.
        class_437 parent = client.field_1755 == null ? new class_442() : client.field_1755;
        client.method_1507(new MissingModRequiredScreen(parent, notice));
    }

    /**
     * Path used at disconnect: handler, then its method_48296 connection, then the reason text;
     * any null along the way gives an empty notice that never prompts.
     */
    private MissingModNotice extractMissingModNotice(class_634 handler) {
        if (handler == null) {
            return MissingModNotice.none();
        }
        Object connection = handler.method_48296();
        if (connection == null) {
            return MissingModNotice.none();
        }
        class_2561 reason = readDisconnectReasonFromConnection(connection);
        if (reason == null) {
            return MissingModNotice.none();
        }

        return buildMissingModNotice(reason);
    }

    /**
     * Looks the accessors up by name with reflection, so only public zero-argument methods are
     * found. The first succeeds only if it returns a class_9812, whose comp_2853 text is returned;
     * the second only if it returns text directly. Anything else falls through to null.
     */
    private class_2561 readDisconnectReasonFromConnection(Object connection) {
        if (connection == null) {
            return null;
        }

        try {
            Object info = connection.getClass().getMethod("getDisconnectionInfo").invoke(connection);
            if (info instanceof class_9812 disconnectionInfo) {
                return disconnectionInfo.comp_2853();
            }
        } catch (ReflectiveOperationException ignored) {
            // Try the other accessor shape.
        }

        try {
            Object text = connection.getClass().getMethod("getDisconnectReason").invoke(connection);
            if (text instanceof class_2561 reason) {
                return reason;
            }
        } catch (ReflectiveOperationException ignored) {
            // No reason available from the connection.
        }

        return null;
    }

    /**
     * Path used on tick: only a class_419 screen is examined, so any other screen returns an empty
     * notice at once.
     */
    private MissingModNotice extractMissingModNotice(class_437 currentScreen) {
        if (!(currentScreen instanceof class_419 disconnectedScreen)) {
            return MissingModNotice.none();
        }

        class_2561 reason = readDisconnectReason(disconnectedScreen);
        if (reason == null) {
            return MissingModNotice.none();
        }
        return buildMissingModNotice(reason);
    }

    /**
     * Turns a reason into a prompt only when isMissingModReason accepts its plain string. The
     * download link comes from the text's click events or a URL in the text, and if neither exists
     * from the fallback template filled with the game version.
     */
    private MissingModNotice buildMissingModNotice(class_2561 reason) {
        if (reason == null) {
            return MissingModNotice.none();
        }

        String message = reason.getString();
        if (!isMissingModReason(message)) {
            return MissingModNotice.none();
        }

        String downloadUrl = extractOpenUrl(reason);
        if (downloadUrl.isBlank()) {
            downloadUrl = FALLBACK_DOWNLOAD_URL.replace("{version}", resolveGameVersion());
        }
        return new MissingModNotice(true, message, downloadUrl);
    }

    /**
     * Tries four sources in order and returns the first hit: the mixin accessor's class_9812, then
     * named text methods, then a getDisconnectionInfo method, then a scan of every field. The
     * named-method and field results must pass isUsefulDisconnectReason; the accessor and
     * getDisconnectionInfo results are returned without that check.
     */
    private class_2561 readDisconnectReason(class_419 screen) {
        if (screen == null) {
            return null;
        }

        if (screen instanceof DisconnectedScreenAccessor accessor) {
            class_9812 info = accessor.garrera$getInfo();
            if (info != null && info.comp_2853() != null) {
                return info.comp_2853();
            }
        }

        class_2561 byMethod = invokeTextMethod(screen, "getReason", "reason", "getDisconnectReason");
        if (isUsefulDisconnectReason(byMethod)) {
            return byMethod;
        }

        try {
            Object info = screen.getClass().getMethod("getDisconnectionInfo").invoke(screen);
            if (info instanceof class_9812 disconnectionInfo) {
                return disconnectionInfo.comp_2853();
            }
        } catch (ReflectiveOperationException ignored) {
            // Fall back to raw screen fields.
        }

        class_2561 byFields = readDisconnectReasonFromFields(screen, screen.getClass());
        if (isUsefulDisconnectReason(byFields)) {
            return byFields;
        }
        return null;
    }

    /**
     * Walks from the given type up through every superclass until Object has been scanned,
     * checking each declared field of the target in turn. For each value it tries, in order: a
     * class_9812, useful text, a nested object with a text accessor, and a nested object whose
     * string accessor contains a missing-mod keyword. The first match wins; a field that throws
     * during access is skipped.
     */
    private class_2561 readDisconnectReasonFromFields(Object target, Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    // Needed for private fields; if access is refused the exception lands in the
                    // catch below and the scan moves on to the next field.
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value instanceof class_9812 info) {
                        return info.comp_2853();
                    }
                    if (value instanceof class_2561 text && isUsefulDisconnectReason(text)) {
                        return text;
                    }
                    // Some mappings keep a nested reason object instead of Text directly.
                    class_2561 nestedText = invokeTextMethod(value, "getReason", "reason", "getMessage", "message");
                    if (isUsefulDisconnectReason(nestedText)) {
                        return nestedText;
                    }
                    String nested = invokeStringMethod(value, "getString", "asString", "string");
                    if (isMissingModReason(nested)) {
                        // Only reached for strings that pass the keyword check, so ordinary string
                        // fields are not wrapped into text.
                        return class_2561.method_43470(nested);
                    }
                } catch (Throwable ignored) {
                    // Ignore reflection errors and continue scanning.
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Tries each name as a public zero-argument method in the given order. A method that exists
     * but returns something other than class_2561 is skipped like a missing one, and the next name
     * is tried. Returns null when no name yields text.
     */
    private class_2561 invokeTextMethod(Object target, String... methodNames) {
        if (target == null) {
            return null;
        }
        for (String methodName : methodNames) {
            try {
                Method method = target.getClass().getMethod(methodName);
                Object value = method.invoke(target);
                if (value instanceof class_2561 text) {
                    return text;
                }
            } catch (ReflectiveOperationException ignored) {
                // Continue with the next candidate method when mappings differ.
            }
        }
        return null;
    }

    /**
     * Same lookup as invokeTextMethod, but any non-null result is accepted and converted with
     * toString. Returns an empty string, not null, when nothing matches, so callers can pass the
     * result straight to isMissingModReason.
     */
    private String invokeStringMethod(Object target, String... methodNames) {
        if (target == null) {
            return "";
        }
        for (String methodName : methodNames) {
            try {
                Method method = target.getClass().getMethod(methodName);
                Object value = method.invoke(target);
                if (value != null) {
                    return value.toString();
                }
            } catch (ReflectiveOperationException ignored) {
                // Continue with the next candidate method when mappings differ.
            }
        }
        return "";
    }

    /**
     * Rejects null, blank and the generic "connection lost" message, compared after trimming and
     * lowercasing, so a scan keeps looking past a placeholder reason to a more specific one.
     */
    private boolean isUsefulDisconnectReason(class_2561 text) {
        if (text == null) {
            return false;
        }
        String normalized = text.getString().trim().toLowerCase(Locale.ROOT);
        return !normalized.isEmpty() && !normalized.equals("connection lost");
    }

    /**
     * Plain substring tests on the lowercased message: the mod's name, two English phrases and two
     * Arabic phrases. Because the name alone is enough, any reason that mentions it triggers the
     * prompt.
     */
    private boolean isMissingModReason(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("garrera")
                || normalized.contains("requires mod")
                || normalized.contains("missing mod")
                || normalized.contains("يتطلب مود")
                || normalized.contains("ثبت مود");
    }

    /**
     * Prefers a link attached as a click event anywhere in the text tree; only if none exists does
     * it search the flattened string with URL_PATTERN. Both results are trimmed, and an empty
     * string means no link was found.
     */
    private String extractOpenUrl(class_2561 reason) {
        String fromStyle = findFirstOpenUrl(reason);
        if (fromStyle != null && !fromStyle.isBlank()) {
            return fromStyle.trim();
        }

        String plain = reason.getString();
        if (plain == null || plain.isBlank()) {
            return "";
        }

        Matcher matcher = URL_PATTERN.matcher(plain);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }

        return "";
    }

    /**
     * Depth-first: the node's own style is checked before its siblings, and each sibling is
     * searched recursively in list order. A click event counts only when its action is field_11749
     * and its value parses as an http or https URI, so other actions and non-web schemes are
     * passed over.
     */
    private String findFirstOpenUrl(class_2561 text) {
        if (text == null) {
            return "";
        }

        class_2558 clickEvent = text.method_10866().method_10970();
        if (clickEvent != null && clickEvent.method_10845() == class_2558.class_2559.field_11749) {
            String resolved = resolveClickEventUrl(clickEvent).trim();
            if (!resolved.isBlank() && isWebUrl(resolved)) {
                return resolved;
            }
        }

        for (class_2561 sibling : text.method_10855()) {
            String nested = findFirstOpenUrl(sibling);
            if (nested != null && !nested.isBlank()) {
                return nested;
            }
        }

        return "";
    }

    /**
     * The scheme check ignores case; a relative reference has no scheme and a string that fails to
     * parse throws, and both give false.
     */
    private boolean isWebUrl(String value) {
        try {
            String scheme = new URI(value).getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Reads the click event's value through the first public accessor that exists, trying
     * getValue, then value, then uri. A null result from either of the first two moves on to the
     * next name; the last one maps null or a missing method to an empty string.
     */
    private String resolveClickEventUrl(class_2558 clickEvent) {
        if (clickEvent == null) {
            return "";
        }

        try {
            Object value = clickEvent.getClass().getMethod("getValue").invoke(clickEvent);
            if (value != null) {
                return value.toString();
            }
        } catch (ReflectiveOperationException ignored) {
            // Try the next accessor name.
        }

        try {
            Object value = clickEvent.getClass().getMethod("value").invoke(clickEvent);
            if (value != null) {
                return value.toString();
            }
        } catch (ReflectiveOperationException ignored) {
            // Try the next accessor name.
        }

        try {
            Object value = clickEvent.getClass().getMethod("uri").invoke(clickEvent);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Resets the notice, then runs fetchUpdateNotice on the common fork-join pool and stores the
     * result when it completes. Because fetchUpdateNotice catches its own exceptions, the future
     * completes normally and updateNotice always receives a value.
     */
    private void startUpdateCheck() {
        updateNotice = UpdateNotice.none();
        if (UPDATE_GITHUB_OWNER.isBlank() || UPDATE_GITHUB_REPO.isBlank()) {
            System.out.println("[GarreRa] Update check is disabled: set UPDATE_GITHUB_OWNER and UPDATE_GITHUB_REPO in GarreRaClient.");
            return;
        }

        CompletableFuture
                .supplyAsync(this::fetchUpdateNotice)
                .thenAccept(notice -> updateNotice = notice);
    }

    /**
     * Compares the running mod version against the latest release found under either tag prefix.
     * The version is normalised first; if normalising gives a blank string, the raw version string
     * is used instead. The link offered to the user comes from the fallback template with the game
     * version filled in, not from the release itself. Any failure, including no release under
     * either prefix, gives an empty notice.
     */
    private UpdateNotice fetchUpdateNotice() {
        String current = Versioning.normalize(resolveModVersion());
        if (current.isBlank()) {
            // Fall back to the raw version when it cannot be normalized.
            current = resolveModVersion();
        }

        try {
            Optional<GitHubReleaseChecker.ReleaseInfo> release = GitHubReleaseChecker.fetchLatestRelease(
                    UPDATE_GITHUB_OWNER,
                    UPDATE_GITHUB_REPO,
                    UPDATE_MOD_TAG_PREFIX
            );
            if (release.isEmpty()) {
                release = GitHubReleaseChecker.fetchLatestRelease(
                        UPDATE_GITHUB_OWNER,
                        UPDATE_GITHUB_REPO,
                        UPDATE_MOD_TAG_PREFIX_FALLBACK
                );
            }

            if (release.isEmpty()) {
                return UpdateNotice.none();
            }

            GitHubReleaseChecker.ReleaseInfo latest = release.get();
            boolean updateAvailable = Versioning.isNewer(latest.version(), current);
            String updateUrl = FALLBACK_DOWNLOAD_URL.replace("{version}", resolveGameVersion());

            return new UpdateNotice(true, updateAvailable, current, latest.version(), updateUrl);
        } catch (Exception ignored) {
            return UpdateNotice.none();
        }
    }

    /**
     * Waits for the tick on which the current screen is a class_442 and the background check has
     * reported a newer version. While the check is still running the notice is empty, so later
     * ticks simply try again.
     */
    private void maybeOpenUpdatePrompt(class_310 client) {
        if (client == null || updatePromptOpened) {
            return;
        }

        if (!(client.field_1755 instanceof class_442)) {
            return;
        }

        UpdateNotice notice = updateNotice;
        if (!notice.updateAvailable()) {
            return;
        }

        updatePromptOpened = true;
        client.method_1507(new UpdatePromptScreen(client.field_1755, notice));
    }

    /**
     * Decides whether the current screen belongs to the pack flow. A class_5375 always does; a
     * class_410, or a class whose name contains "confirmscreen", counts only while a flow is
     * already open. Any class whose lowercased name contains "packscreen" or "resourcepack" counts
     * too.
     */
    private boolean isResourcePackFlowScreen(class_437 screen) {
        if (screen == null) {
            return false;
        }

        if (screen instanceof class_5375) {
            return true;
        }

        // Confirm dialogs opened from the pack screen still count as part of the same flow.
        if (wasInResourcePackFlow && screen instanceof class_410) {
            return true;
        }

        String className = screen.getClass().getName().toLowerCase(Locale.ROOT);
        if (className.contains("packscreen") || className.contains("resourcepack")) {
            return true;
        }

        return wasInResourcePackFlow && className.contains("confirmscreen");
    }

    /**
     * Returns 0 when the file is missing or unreadable; the pack flow relies on that value to
     * treat such cases as never confirmed.
     */
    private long getOptionsLastModifiedMillis() {
        Path optionsPath = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        try {
            return Files.getLastModifiedTime(optionsPath).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * Enabled with templates ready, but isUsableServerRpcSettings also needs
     * receivedServerRpcSettings, so these defaults are not used for server presence until a
     * payload arrives.
     */
    private DiscordRpcSettingsMessage defaultDiscordRpcSettings() {
        return new DiscordRpcSettingsMessage(
                true,
                "YOUR_DISCORD_APPLICATION_ID",
                "Playing on {server_name}",
                "IP: {server_ip} | {online}/{max} | {time_played}",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "playing",
                System.currentTimeMillis()
        );
    }

    /**
     * Builds a copy in which every string is trimmed and null becomes an empty string, and the
     * activity type is limited to three allowed values. The enabled flag and timestamp are copied
     * unchanged.
     */
    private DiscordRpcSettingsMessage normalizeDiscordRpcSettings(DiscordRpcSettingsMessage input) {
        return new DiscordRpcSettingsMessage(
                input.enabled(),
                safeTrim(input.applicationId()),
                safeTrim(input.details()),
                safeTrim(input.state()),
                safeTrim(input.largeImageKey()),
                safeTrim(input.largeImageText()),
                safeTrim(input.smallImageKey()),
                safeTrim(input.smallImageText()),
                safeTrim(input.button1Label()),
                safeTrim(input.button1Url()),
                safeTrim(input.button2Label()),
                safeTrim(input.button2Url()),
                normalizeActivityType(input.activityType()),
                input.timestampMillis()
        );
    }

    /**
     * Example: " Watching " becomes "watching"; "streaming", blank or null all become "playing".
     */
    private String normalizeActivityType(String raw) {
        String value = safeTrim(raw).toLowerCase(Locale.ROOT);
        if (value.equals("watching") || value.equals("listening") || value.equals("playing")) {
            return value;
        }
        return "playing";
    }

    private String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Best-effort restore at startup: it stops quietly when the file is absent, blank, unparsable
     * or has a blank application id. It only replaces discordRpcSettings and leaves
     * receivedServerRpcSettings false.
     */
    private void loadCachedDiscordRpcSettings() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(RPC_CACHE_FILE);
        if (!Files.exists(path)) {
            return;
        }
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            if (json == null || json.isBlank()) {
                return;
            }
            DiscordRpcSettingsMessage parsed = ApiJson.fromDiscordRpcJson(json);
            if (parsed == null) {
                return;
            }
            DiscordRpcSettingsMessage normalized = normalizeDiscordRpcSettings(parsed);
            if (normalized.applicationId().isBlank()) {
                return;
            }
            discordRpcSettings = normalized;
        } catch (Exception ignored) {
            // Cache is best-effort and must never break client startup.
        }
    }

    /**
     * Overwrites the whole cache file with the given settings; settings without an application id
     * are never written, so the cache cannot be replaced by an unusable entry.
     */
    private void saveCachedDiscordRpcSettings(DiscordRpcSettingsMessage settings) {
        if (settings == null || settings.applicationId() == null || settings.applicationId().isBlank()) {
            return;
        }
        Path path = FabricLoader.getInstance().getGameDir().resolve(RPC_CACHE_FILE);
        try {
            Files.writeString(path, ApiJson.toJson(settings), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Cache is best-effort and must never break client flow.
        }
    }

    /**
     * Used on snapshot-capable servers; it advances the force counter exactly once per tick, then
     * delegates.
     */
    private void tickDiscordPresence(class_310 client) {
        if (client == null) {
            return;
        }

        boolean force = consumeRpcForceFlag();
        updateDiscordPresence(client, force);
    }

    /**
     * Used on servers without the channel and in singleplayer; it advances the force counter
     * exactly once per tick, then picks the local presence builder.
     */
    private void tickGenericInWorldPresence(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        boolean force = consumeRpcForceFlag();

        if (isSingleplayerWorld(client)) {
            updateSingleplayerPresence(client, force);
            return;
        }

        updateMultiplayerFallbackPresence(client, force);
    }

    /**
     * Increments before comparing, so from 0 the first 19 calls return false and the 20th returns
     * true and resets to 0. When a handler primes the counter to 20, the next call sees 21 and
     * returns true at once.
     */
    private boolean consumeRpcForceFlag() {
        rpcUpdateTicker++;
        boolean force = rpcUpdateTicker >= RPC_UPDATE_INTERVAL_TICKS;
        if (force) {
            rpcUpdateTicker = 0;
        }
        return force;
    }

    /**
     * Menu presence: details carry the game version and state describes the current screen. The
     * timestamp is the client-wide start, so the elapsed time keeps running across menu changes.
     */
    private void tickOfflineDiscordPresence(class_310 client, boolean force) {
        if (client == null) {
            return;
        }

        if (rpcClientSessionStartMillis <= 0L) {
            rpcClientSessionStartMillis = System.currentTimeMillis();
        }

        String details = "Playing Minecraft " + resolveGameVersion();
        String state = describeOfflineActivity(client);
        DiscordRpcSettingsMessage offlineSettings = buildOfflineRpcSettings(client);

        discordRpcBridge.updatePresence(
                offlineSettings,
                details,
                state,
                rpcClientSessionStartMillis,
                force
        );
    }

    /**
     * Server-driven presence. Settings that are not usable send this call to the local multiplayer
     * builder instead. Otherwise it gathers server name and address from method_1558, an online
     * count and a max-player label, and renders the server's details and state templates with the
     * placeholder map.
     */
    private void updateDiscordPresence(class_310 client, boolean force) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        DiscordRpcSettingsMessage settings = discordRpcSettings;
        if (!isUsableServerRpcSettings(settings)) {
            updateMultiplayerFallbackPresence(client, force);
            return;
        }

        if (rpcSessionStartMillis <= 0L) {
            rpcSessionStartMillis = System.currentTimeMillis();
        }

        String playerName = client.field_1724.method_5477().getString();
        String serverName = "Minecraft Server";
        String serverIp = "unknown";
        String serverPort = "?";
        if (client.method_1558() != null) {
            if (client.method_1558().field_3752 != null && !client.method_1558().field_3752.isBlank()) {
                serverName = client.method_1558().field_3752;
            }
            if (client.method_1558().field_3761 != null && !client.method_1558().field_3761.isBlank()) {
                ServerAddressParts addressParts = parseServerAddress(client.method_1558().field_3761);
                serverIp = addressParts.host();
                serverPort = addressParts.port();
            }
        }
        // The size of the method_45732 collection on method_1562 is clamped to at least 1, and 1
        // is used when method_1562 is null, so presence never shows zero players while in a world.
        int online = client.method_1562() == null ? 1 : Math.max(1, client.method_1562().method_45732().size());
        String maxPlayers = resolveMaxPlayers(client);
        String elapsed = formatElapsed(System.currentTimeMillis() - rpcSessionStartMillis);
        Map<String, String> placeholders = buildRpcPlaceholders(client, playerName, serverName, serverIp, serverPort, online, maxPlayers, elapsed);

        String details = applyPlaceholders(settings.details(), placeholders);
        String state = applyPlaceholders(settings.state(), placeholders);

        discordRpcBridge.updatePresence(settings, details, state, rpcSessionStartMillis, force);
    }

    /**
     * Usable only when a payload has arrived this connection, the settings are enabled and the
     * application id is not blank.
     */
    private boolean isUsableServerRpcSettings(DiscordRpcSettingsMessage settings) {
        if (settings == null || !receivedServerRpcSettings) {
            return false;
        }
        if (!settings.enabled()) {
            return false;
        }
        return !safeTrim(settings.applicationId()).isBlank();
    }

    /**
     * Any throwable from method_1542 is caught; the fallback then treats "no method_1558 entry" as
     * singleplayer.
     */
    private boolean isSingleplayerWorld(class_310 client) {
        if (client == null) {
            return false;
        }
        try {
            return client.method_1542();
        } catch (Throwable ignored) {
            return client.method_1558() == null;
        }
    }

    /**
     * Server fields are fixed values for a local world; only world, position and other player data
     * vary. Example state: world "overworld" at 10, 64, -3 renders "overworld | x10, y64, z-3".
     */
    private void updateSingleplayerPresence(class_310 client, boolean force) {
        if (rpcSessionStartMillis <= 0L) {
            rpcSessionStartMillis = System.currentTimeMillis();
        }

        String elapsed = formatElapsed(System.currentTimeMillis() - rpcSessionStartMillis);
        Map<String, String> placeholders = buildRpcPlaceholders(
                client,
                client.field_1724.method_5477().getString(),
                "Singleplayer",
                "localhost",
                "singleplayer",
                1,
                "1",
                elapsed
        );
        DiscordRpcSettingsMessage localSettings = buildOfflineRpcSettings(client);

        String details = "Playing Singleplayer";
        String state = applyPlaceholders("{world} | {xyz}", placeholders);

        discordRpcBridge.updatePresence(localSettings, details, state, rpcSessionStartMillis, force);
    }

    /**
     * Same data gathering as updateDiscordPresence, but with fixed local text. Example state:
     * server name "Lobby", 3 online and an unknown max renders "Lobby | 3/?".
     */
    private void updateMultiplayerFallbackPresence(class_310 client, boolean force) {
        if (rpcSessionStartMillis <= 0L) {
            rpcSessionStartMillis = System.currentTimeMillis();
        }

        String playerName = client.field_1724.method_5477().getString();
        String serverName = "Multiplayer Server";
        String serverIp = "unknown";
        String serverPort = "?";
        if (client.method_1558() != null) {
            if (client.method_1558().field_3752 != null && !client.method_1558().field_3752.isBlank()) {
                serverName = client.method_1558().field_3752;
            }
            if (client.method_1558().field_3761 != null && !client.method_1558().field_3761.isBlank()) {
                ServerAddressParts addressParts = parseServerAddress(client.method_1558().field_3761);
                serverIp = addressParts.host();
                serverPort = addressParts.port();
            }
        }
        int online = client.method_1562() == null ? 1 : Math.max(1, client.method_1562().method_45732().size());
        String maxPlayers = resolveMaxPlayers(client);
        String elapsed = formatElapsed(System.currentTimeMillis() - rpcSessionStartMillis);
        Map<String, String> placeholders = buildRpcPlaceholders(
                client,
                playerName,
                serverName,
                serverIp,
                serverPort,
                online,
                maxPlayers,
                elapsed
        );
        DiscordRpcSettingsMessage localSettings = buildOfflineRpcSettings(client);

        String details = "Playing Multiplayer";
        String state = applyPlaceholders("{server_name} | {online}/{max}", placeholders);

        discordRpcBridge.updatePresence(localSettings, details, state, rpcSessionStartMillis, force);
    }

    /**
     * Local settings for the built-in application. The small image is an avatar service URL keyed,
     * in order of preference, by the account UUID, then by the account name unless it is the
     * "Minecraft Player" fallback, then by method_5845 of field_1724. If none of these exist there
     * is no small image. The account name becomes the small-image text.
     */
    private DiscordRpcSettingsMessage buildOfflineRpcSettings(class_310 client) {
        String accountName = resolveClientAccountName(client);
        String accountUuid = resolveClientAccountUuid(client);
        String smallImageKey;
        if (!accountUuid.isBlank()) {
            smallImageKey = "https://mc-heads.net/avatar/" + accountUuid + "/512";
        } else if (!accountName.isBlank() && !"Minecraft Player".equalsIgnoreCase(accountName)) {
            smallImageKey = "https://mc-heads.net/avatar/" + accountName + "/512";
        } else if (client != null && client.field_1724 != null && client.field_1724.method_5845() != null && !client.field_1724.method_5845().isBlank()) {
            smallImageKey = "https://mc-heads.net/avatar/" + client.field_1724.method_5845() + "/512";
        } else {
            smallImageKey = "";
        }
        return new DiscordRpcSettingsMessage(
                true,
                OFFLINE_RPC_APPLICATION_ID,
                "",
                "",
                OFFLINE_RPC_LARGE_IMAGE_KEY,
                "",
                smallImageKey,
                accountName,
                "",
                "",
                "",
                "",
                "playing",
                System.currentTimeMillis()
        );
    }

    /**
     * Falls back to "Minecraft Player" when method_1548 is null, the name is blank or reading it
     * throws; buildOfflineRpcSettings checks for exactly that string.
     */
    private String resolveClientAccountName(class_310 client) {
        try {
            if (client == null || client.method_1548() == null) {
                return "Minecraft Player";
            }
            String username = client.method_1548().method_1676();
            if (username == null || username.isBlank()) {
                return "Minecraft Player";
            }
            return username.trim();
        } catch (Throwable ignored) {
            return "Minecraft Player";
        }
    }

    /**
     * Tries getUuidOrNull then getUuid on the method_1548 object by reflection, and returns the
     * first non-blank string form. Returns an empty string when no session exists or neither name
     * yields a value.
     */
    private String resolveClientAccountUuid(class_310 client) {
        if (client == null || client.method_1548() == null) {
            return "";
        }
        Object session = client.method_1548();
        for (String methodName : List.of("getUuidOrNull", "getUuid")) {
            try {
                Method method = session.getClass().getMethod(methodName);
                Object value = method.invoke(session);
                if (value == null) {
                    continue;
                }
                String raw = value.toString().trim();
                if (!raw.isBlank()) {
                    return raw;
                }
            } catch (Exception ignored) {
                // Continue to next mapping name.
            }
        }
        return "";
    }

    /**
     * No screen and class_442 both read as the main menu. Otherwise the screen title is used, and
     * a blank or missing title gives a generic menu phrase.
     */
    private String describeOfflineActivity(class_310 client) {
        if (client == null || client.field_1755 == null) {
            return "Looking at main menu";
        }
        if (client.field_1755 instanceof class_442) {
            return "Looking at main menu";
        }
        String title = client.field_1755.method_25440() == null ? "" : client.field_1755.method_25440().getString();
        if (title == null || title.isBlank()) {
            return "Browsing menus";
        }
        return "Looking at " + title.trim();
    }

    /**
     * The hook thread terminates the bridge on JVM exit; adding it fails if shutdown has already
     * begun or a security manager refuses, and that failure is ignored.
     */
    private void registerRpcShutdownHook() {
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(discordRpcBridge::terminate, "garrera-discord-rpc-shutdown"));
        } catch (IllegalStateException | SecurityException ignored) {
            // Runtime shutdown or strict security managers may reject hooks.
        }
    }

    /**
     * Plain literal replacement for each key in the map's insertion order; tokens with no matching
     * key are left as written. Example: "{online}/{max}" with online 3 and max "?" gives "3/?". A
     * null template renders as an empty string.
     */
    private String applyPlaceholders(String template, Map<String, String> placeholders) {
        String rendered = Objects.requireNonNullElse(template, "");
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            rendered = rendered.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return rendered;
    }

    /**
     * Builds a fresh ordered map each call, so every template sees current values. Values that
     * depend on field_1724 fall back to "unknown" or zero when it is null.
     */
    private Map<String, String> buildRpcPlaceholders(class_310 client, String playerName, String serverName, String serverIp, String serverPort, int online, String maxPlayers, String elapsed) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("player", playerName);
        out.put("player_uuid", client.field_1724 == null ? "unknown" : client.field_1724.method_5845());
        out.put("server_name", serverName);
        out.put("server_ip", serverIp);
        out.put("server_port", serverPort);
        out.put("server_address", serverIp + ":" + serverPort);
        out.put("online", String.valueOf(online));
        out.put("max", maxPlayers);
        out.put("time_played", elapsed);
        out.put("game_version", resolveGameVersion());
        out.put("mod_version", resolveModVersion());
        out.put("dimension", resolveDimensionId(client));
        out.put("world", resolveWorldName(client));
        out.put("biome", resolveBiomeId(client));
        out.put("x", formatCoordinate(client, CoordinateAxis.X));
        out.put("y", formatCoordinate(client, CoordinateAxis.Y));
        out.put("z", formatCoordinate(client, CoordinateAxis.Z));
        // Built from the three entries already inserted above, so x 10, y 64, z -3 gives "x10,
        // y64, z-3"; it must stay after them.
        out.put("xyz", "x" + out.get("x") + ", y" + out.get("y") + ", z" + out.get("z"));
        out.put("health", formatOneDecimal(client.field_1724 == null ? 0.0 : client.field_1724.method_6032()));
        out.put("max_health", formatOneDecimal(client.field_1724 == null ? 0.0 : client.field_1724.method_6063()));
        out.put("hunger", String.valueOf(client.field_1724 == null ? 0 : client.field_1724.method_7344().method_7586()));
        out.put("level", String.valueOf(client.field_1724 == null ? 0 : client.field_1724.field_7520));
        out.put("ping", resolvePing(client));
        out.put("fps", resolveFps(client));
        out.put("gamemode", resolveGameMode(client));
        return out;
    }

    /**
     * Uses the string form of the world key's method_29177, for example a namespaced id with a
     * colon. A null world or key, or any exception, gives "unknown".
     */
    private String resolveDimensionId(class_310 client) {
        try {
            if (client == null || client.field_1687 == null || client.field_1687.method_27983() == null) {
                return "unknown";
            }
            return client.field_1687.method_27983().method_29177().toString();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Keeps the text after the last colon: "minecraft:the_nether" gives "the_nether". Without a
     * colon, or with nothing after it, the whole id is returned, so "unknown" stays "unknown".
     */
    private String resolveWorldName(class_310 client) {
        String dimension = resolveDimensionId(client);
        int idx = dimension.lastIndexOf(':');
        return idx >= 0 && idx + 1 < dimension.length() ? dimension.substring(idx + 1) : dimension;
    }

    /**
     * Looks up the biome at field_1724's method_24515 position and takes its key id if present; an
     * absent key, null inputs or an exception give "unknown".
     */
    private String resolveBiomeId(class_310 client) {
        try {
            if (client == null || client.field_1687 == null || client.field_1724 == null) {
                return "unknown";
            }
            return client.field_1687.method_23753(client.field_1724.method_24515())
                    .method_40230()
                    .map(key -> key.method_29177().toString())
                    .orElse("unknown");
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Looks up this player's entry in method_1562 by method_5667 and reports method_2959 clamped
     * at 0; a missing connection or entry gives "?".
     */
    private String resolvePing(class_310 client) {
        try {
            if (client == null || client.field_1724 == null || client.method_1562() == null) {
                return "?";
            }
            class_640 entry = client.method_1562().method_2871(client.field_1724.method_5667());
            if (entry == null) {
                return "?";
            }
            return String.valueOf(Math.max(0, entry.method_2959()));
        } catch (Exception ignored) {
            return "?";
        }
    }

    /**
     * Catches Throwable so a null client or an unavailable counter gives "?" instead of failing
     * the presence update.
     */
    private String resolveFps(class_310 client) {
        try {
            return String.valueOf(Math.max(0, client.method_47599()));
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Checks are ordered: method_7325 first, then method_7337, then method_7294 separates the last
     * two modes.
     */
    private String resolveGameMode(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return "unknown";
        }
        if (client.field_1724.method_7325()) {
            return "spectator";
        }
        if (client.field_1724.method_7337()) {
            return "creative";
        }
        return client.field_1724.method_7294() ? "survival" : "adventure";
    }

    /**
     * Uses floor, not a cast alone, so -0.5 reports -1 rather than 0, matching block coordinates
     * for negative positions.
     */
    private String formatCoordinate(class_310 client, CoordinateAxis axis) {
        if (client == null || client.field_1724 == null) {
            return "0";
        }
        return switch (axis) {
            case X -> String.valueOf((int) Math.floor(client.field_1724.method_23317()));
            case Y -> String.valueOf((int) Math.floor(client.field_1724.method_23318()));
            case Z -> String.valueOf((int) Math.floor(client.field_1724.method_23321()));
        };
    }

    /**
     * Locale.ROOT keeps a period as the decimal separator whatever the system locale; 18.0 renders
     * as "18.0".
     */
    private String formatOneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private enum CoordinateAxis {
        X,
        Y,
        Z
    }

    /**
     * Splits an address into host and port for the placeholders. The port defaults to "25565" and
     * is kept only when it is all digits. Examples: "[::1]:25570" gives "::1" and "25570";
     * "myhost:abc" gives "myhost" and "25565". An unbracketed input with several colons is kept
     * whole as the host.
     */
    private ServerAddressParts parseServerAddress(String rawAddress) {
        String input = rawAddress == null ? "" : rawAddress.trim();
        if (input.isEmpty()) {
            return new ServerAddressParts("unknown", "?");
        }

        // A bracketed host must be handled before the colon count, since its own colons would
        // otherwise make the input look like several separators.
        if (input.startsWith("[") && input.contains("]")) {
            int end = input.indexOf(']');
            String host = input.substring(1, end).trim();
            String remainder = input.substring(end + 1).trim();
            String port = "25565";
            if (remainder.startsWith(":")) {
                String candidate = remainder.substring(1).trim();
                if (!candidate.isEmpty() && candidate.chars().allMatch(Character::isDigit)) {
                    port = candidate;
                }
            }
            return new ServerAddressParts(host.isEmpty() ? "unknown" : host, port);
        }

        int firstColon = input.indexOf(':');
        int lastColon = input.lastIndexOf(':');
        // Exactly one colon: host before it, port after it. An empty host becomes "unknown" and an
        // empty port the default.
        if (firstColon >= 0 && firstColon == lastColon) {
            String host = input.substring(0, firstColon).trim();
            String candidatePort = input.substring(firstColon + 1).trim();
            String port = candidatePort.chars().allMatch(Character::isDigit) && !candidatePort.isEmpty() ? candidatePort : "25565";
            return new ServerAddressParts(host.isEmpty() ? "unknown" : host, port);
        }

        return new ServerAddressParts(input, "25565");
    }

    private record ServerAddressParts(String host, String port) {}

    /**
     * Example: 3,723,000 ms is 3,723 s, which gives "01:02:03"; 65,000 ms gives "01:05" because
     * hours are shown only when non-zero. Negative input clamps to "00:00".
     */
    private String formatElapsed(long elapsedMillis) {
        long totalSeconds = Math.max(0L, elapsedMillis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    /**
     * Tries a field named playerCountLabel, then a method getPlayerCountLabel, on the method_1558
     * entry. "?" is the sentinel for no result at every step.
     */
    private String resolveMaxPlayers(class_310 client) {
        if (client == null || client.method_1558() == null) {
            return "?";
        }

        Object serverEntry = client.method_1558();
        String fromText = extractMaxPlayersFromMember(serverEntry, "playerCountLabel");
        if (!fromText.equals("?")) {
            return fromText;
        }

        fromText = extractMaxPlayersFromAccessor(serverEntry, "getPlayerCountLabel");
        if (!fromText.equals("?")) {
            return fromText;
        }

        return "?";
    }

    private String extractMaxPlayersFromMember(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank()) {
            return "?";
        }
        try {
            // getDeclaredField only looks at the runtime class itself, not at its superclasses; a
            // missing field throws and gives "?".
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(target);
            if (value instanceof class_2561 text) {
                return parseMaxPlayersFromText(text.getString());
            }
            if (value == null) {
                return "?";
            }
            return parseMaxPlayersFromText(String.valueOf(value));
        } catch (Exception ignored) {
            return "?";
        }
    }

    /**
     * getMethod finds public methods, inherited ones included; any reflective failure gives "?".
     */
    private String extractMaxPlayersFromAccessor(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return "?";
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            if (value instanceof class_2561 text) {
                return parseMaxPlayersFromText(text.getString());
            }
            if (value == null) {
                return "?";
            }
            return parseMaxPlayersFromText(String.valueOf(value));
        } catch (Exception ignored) {
            return "?";
        }
    }

    /**
     * Only the first "n / m" pair is read, so a label holding several counts reports the first
     * pair's maximum.
     */
    private String parseMaxPlayersFromText(String input) {
        if (input == null || input.isBlank()) {
            return "?";
        }
        Matcher matcher = PLAYER_COUNT_PATTERN.matcher(input);
        if (matcher.find()) {
            String max = matcher.group(2);
            return max == null || max.isBlank() ? "?" : max;
        }
        return "?";
    }

    /**
     * Event without camera data: every freecam field is sent as null.
     */
    private boolean sendSnapshot(class_310 client, ClientEventType eventType) {
        return sendSnapshot(client, eventType, null, null, null, null, null, null);
    }

    /**
     * Builds and sends one full state message: identity, game version, event type, current time,
     * the installed mod list, the enabled and disabled packs, and optional camera data. It returns
     * false without sending when field_1724 is null or the channel is not yet sendable; callers
     * such as the join retry rely on that result. Each call also rescans the packs and records
     * them in lastPackSnapshot.
     */
    private boolean sendSnapshot(
            class_310 client,
            ClientEventType eventType,
            Boolean freecamActive,
            Double freecamX,
            Double freecamY,
            Double freecamZ,
            Float freecamYaw,
            Float freecamPitch
    ) {
        if (client.field_1724 == null || !ClientPlayNetworking.canSend(ClientStatePayload.ID)) {
            return false;
        }

        List<ModInfo> mods = collectInstalledModsOnly();
        ResourcePackSnapshot packs = collectResourcePackSnapshot(client);
        lastPackSnapshot = packs;

        ClientStateMessage payload = new ClientStateMessage(
                client.field_1724.method_5667(),
                client.field_1724.method_5477().getString(),
                resolveGameVersion(),
                eventType,
                System.currentTimeMillis(),
                mods,
                packs.enabled(),
                packs.disabled(),
                freecamActive,
                freecamX,
                freecamY,
                freecamZ,
                freecamYaw,
                freecamPitch
        );

        String json = ApiJson.toJson(payload);
        ClientPlayNetworking.send(new ClientStatePayload(json));
        return true;
    }

    /**
     * Produces sorted display labels of packs that come from the resourcepacks folder. Candidates
     * are all profiles the manager knows, keyed by lowercase file name. They count as enabled when
     * listed in field_1887 or field_1846 of the options or enabled at runtime, and every remaining
     * candidate counts as disabled. Packs not found in the folder are left out of both lists.
     */
    private ResourcePackSnapshot collectResourcePackSnapshot(class_310 client) {
        class_3283 manager = client.method_1520();
        class_315 options = client.field_1690;
        if (manager == null || options == null) {
            return ResourcePackSnapshot.empty();
        }

        // Refresh available profiles from disk before reading enabled list.
        manager.method_14445();

        Set<String> userResourcePackNames = collectUserResourcePackNames();
        Map<String, String> allProfiles = new LinkedHashMap<>();
        for (class_3288 profile : manager.method_14441()) {
            String id = profile.method_14463();
            if (!isFromUserResourcePacksFolder(id, userResourcePackNames)) {
                continue;
            }
            String canonicalId = canonicalPackId(id);
            String label = profileLabel(profile);
            allProfiles.putIfAbsent(canonicalId, label);
        }

        // Only user-facing pack options belong to "enables/disables" list.
        LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
        // A LinkedHashSet drops ids that appear in both option lists while keeping first-seen
        // order.
        selectedIds.addAll(filterUserFolderPackIds(options.field_1887, userResourcePackNames));
        selectedIds.addAll(filterUserFolderPackIds(options.field_1846, userResourcePackNames));

        Map<String, String> enabledProfiles = new LinkedHashMap<>();
        for (String id : selectedIds) {
            String canonicalId = canonicalPackId(id);
            // An id missing from the profile map, for example a file removed from disk, is still
            // reported under a name derived from the id itself.
            enabledProfiles.put(canonicalId, allProfiles.getOrDefault(canonicalId, displayNameFromPackId(id)));
        }

        // Also include currently enabled runtime packs (filtered to user-folder only).
        Collection<class_3288> runtimeEnabledProfiles = manager.method_14444();
        for (class_3288 profile : runtimeEnabledProfiles) {
            String id = profile.method_14463();
            String canonicalId = canonicalPackId(id);
            String label = profileLabel(profile);
            if (isFromUserResourcePacksFolder(id, userResourcePackNames)) {
                // putIfAbsent keeps any label already set from the options, and adds runtime-only
                // packs to the candidate map so they are never reported as disabled.
                enabledProfiles.putIfAbsent(canonicalId, label);
                allProfiles.putIfAbsent(canonicalId, label);
            }
        }

        List<String> enabled = enabledProfiles.values().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        List<String> disabled = new ArrayList<>();
        for (Map.Entry<String, String> entry : allProfiles.entrySet()) {
            if (!enabledProfiles.containsKey(entry.getKey())) {
                disabled.add(entry.getValue());
            }
        }
        disabled.sort(String.CASE_INSENSITIVE_ORDER);

        return new ResourcePackSnapshot(enabled, disabled);
    }

    /**
     * Label format is "name (description)", with "[renamed from: display]" appended when the file
     * name and the pack's own title differ ignoring case. Example: file "mypack.zip", title "My
     * Pack", description "Blue UI" gives "mypack.zip (Blue UI) [renamed from: My Pack]". The name
     * falls back to the title, then the raw id; a missing description shows as "no description".
     */
    private String profileLabel(class_3288 profile) {
        String fileName = sanitizePackLabel(displayNameFromPackId(profile.method_14463()));
        String display = sanitizePackLabel(profile.method_14457().getString());
        String description = profileDescription(profile);

        String baseName = !fileName.isEmpty()
                ? fileName
                : (!display.isEmpty() ? display : sanitizePackLabel(profile.method_14463()));
        String details = !description.isEmpty() ? description : "no description";

        StringBuilder label = new StringBuilder(baseName.length() + details.length() + 8);
        label.append(baseName).append(" (").append(details).append(")");
        if (!fileName.isEmpty()
                && !display.isEmpty()
                && !fileName.equalsIgnoreCase(display)) {
            label.append(" [renamed from: ").append(display).append("]");
        }
        return label.toString();
    }

    private String profileDescription(class_3288 profile) {
        if (profile == null) {
            return "";
        }
        class_2561 description = profile.method_14459();
        if (description == null) {
            return "";
        }
        return sanitizePackLabel(description.getString());
    }

    /**
     * Lists only the top level of the resourcepacks folder. Each entry contributes its lowercased
     * name and, for zip files, the name without ".zip". A missing folder or a listing error gives
     * an empty set, which isFromUserResourcePacksFolder treats as "nothing belongs".
     */
    private Set<String> collectUserResourcePackNames() {
        Path resourcePacksDir = FabricLoader.getInstance()
                .getGameDir()
                .resolve("resourcepacks")
                .toAbsolutePath()
                .normalize();
        if (!Files.isDirectory(resourcePacksDir)) {
            return Collections.emptySet();
        }

        try (Stream<Path> stream = Files.list(resourcePacksDir)) {
            return stream
                    .map(path -> normalizePackToken(path.getFileName().toString()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toCollection(HashSet::new));
        } catch (IOException ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * Keeps order and duplicates of the given list; a null or empty list gives an empty one.
     */
    private List<String> filterUserFolderPackIds(List<String> ids, Set<String> userResourcePackNames) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }

        List<String> filtered = new ArrayList<>();
        for (String id : ids) {
            if (isFromUserResourcePacksFolder(id, userResourcePackNames)) {
                filtered.add(id);
            }
        }
        return filtered;
    }

    /**
     * Matches on the canonical file name, either exactly or with a trailing ".zip" removed.
     * "file/Pack.zip" therefore matches a folder entry "pack.zip" and also one named "pack".
     */
    private boolean isFromUserResourcePacksFolder(String packId, Set<String> userResourcePackNames) {
        if (packId == null || packId.isBlank() || userResourcePackNames.isEmpty()) {
            return false;
        }

        String canonical = canonicalPackId(packId);
        return userResourcePackNames.contains(canonical)
                || (canonical.endsWith(".zip") && userResourcePackNames.contains(canonical.substring(0, canonical.length() - 4)));
    }

    /**
     * Both the keys of the snapshot maps and the folder tokens are compared in this lowercased,
     * trimmed, decoded form, so case differences never split one pack into two entries.
     */
    private String canonicalPackId(String packId) {
        if (packId == null) {
            return "";
        }
        return displayNameFromPackId(packId).toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Strips a "file/" prefix, keeps the last path segment and URL-decodes it, so
     * "file/My%20Pack.zip" gives "My Pack.zip". Decoding also turns '+' into a space. A malformed
     * percent escape makes decode throw, and the undecoded segment is kept.
     */
    private String displayNameFromPackId(String packId) {
        if (packId == null) {
            return "";
        }
        String normalizedId = packId.trim().replace('\\', '/');
        String candidate = normalizedId.startsWith("file/") ? normalizedId.substring("file/".length()) : normalizedId;
        int slash = candidate.lastIndexOf('/');
        String fileName = slash >= 0 ? candidate.substring(slash + 1) : candidate;

        try {
            return URLDecoder.decode(fileName, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return fileName;
        }
    }

    /**
     * Example: "Pack.ZIP" gives {"pack.zip", "pack"}; a name that is exactly ".zip" only yields
     * itself because of the length check.
     */
    private Set<String> normalizePackToken(String rawName) {
        String cleaned = rawName == null ? "" : rawName.trim().toLowerCase(Locale.ROOT);
        if (cleaned.isEmpty()) {
            return Set.of();
        }

        Set<String> tokens = new HashSet<>();
        tokens.add(cleaned);
        if (cleaned.endsWith(".zip") && cleaned.length() > 4) {
            tokens.add(cleaned.substring(0, cleaned.length() - 4));
        }
        return tokens;
    }

    /**
     * Removes colour codes, replaces triple backticks with triple quotes and line breaks with
     * spaces, then trims. A value that is only "..." becomes empty, so profileLabel falls back to
     * another name or to "no description".
     */
    private String sanitizePackLabel(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = LEGACY_COLOR_CODES.matcher(value).replaceAll("");
        cleaned = cleaned.replace("```", "'''").replace('\n', ' ').replace('\r', ' ').trim();
        if (cleaned.equals("...")) {
            return "";
        }
        return cleaned;
    }

    /**
     * Returns id and version of each mod that passes isUserInstalledTopLevelMod, sorted by id
     * ignoring case, so equal mod sets always serialise in the same order.
     */
    private List<ModInfo> collectInstalledModsOnly() {
        Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods").toAbsolutePath().normalize();

        return FabricLoader.getInstance()
                .getAllMods()
                .stream()
                .filter(container -> isUserInstalledTopLevelMod(container, modsDir))
                .map(container -> new ModInfo(container.getMetadata().getId(), container.getMetadata().getVersion().getFriendlyString()))
                .sorted((a, b) -> a.id().compareToIgnoreCase(b.id()))
                .toList();
    }

    /**
     * Excludes three built-in ids, any mod nested inside another, and any mod not loaded from a
     * plain path. A remaining mod counts only if one of its origin paths sits directly in the mods
     * folder; files in subfolders of it do not count.
     */
    private boolean isUserInstalledTopLevelMod(ModContainer container, Path modsDir) {
        String id = container.getMetadata().getId();
        if ("minecraft".equals(id) || "java".equals(id) || "fabricloader".equals(id)) {
            return false;
        }

        if (container.getContainingMod().isPresent()) {
            return false;
        }

        ModOrigin origin = container.getOrigin();
        if (origin.getKind() != ModOrigin.Kind.PATH) {
            return false;
        }

        for (Path path : origin.getPaths()) {
            Path normalized = path.toAbsolutePath().normalize();
            Path parent = normalized.getParent();
            if (parent != null && parent.equals(modsDir)) {
                return true;
            }
        }

        return false;
    }

    /**
     * "unknown" when no container with id "minecraft" is loaded; it is used in snapshots, presence
     * text and download links.
     */
    private String resolveGameVersion() {
        return FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * "unknown" when the "garrera" container is absent; fetchUpdateNotice normalises this value
     * before comparing.
     */
    private String resolveModVersion() {
        return FabricLoader.getInstance()
                .getModContainer("garrera")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    private enum UiLang {
        AR,
        EN
    }

    /**
     * Record equality compares both lists element by element and in order, which the pack flow
     * uses to detect a change; since both lists are sorted, a mere reordering of the same packs
     * reads as equal.
     */
    private record ResourcePackSnapshot(List<String> enabled, List<String> disabled) {
        private static ResourcePackSnapshot empty() {
            return new ResourcePackSnapshot(List.of(), List.of());
        }
    }

    /**
     * checked is true once a lookup found a release, even when no update is available; only
     * updateAvailable opens the prompt.
     */
    private record UpdateNotice(
            boolean checked,
            boolean updateAvailable,
            String currentVersion,
            String latestVersion,
            String releaseUrl
    ) {
        private static UpdateNotice none() {
            return new UpdateNotice(false, false, "", "", "");
        }
    }

    /**
     * showPrompt is false for none(), which is how every extraction path reports "no prompt".
     */
    private record MissingModNotice(
            boolean showPrompt,
            String message,
            String downloadUrl
    ) {
        private static MissingModNotice none() {
            return new MissingModNotice(false, "", "");
        }
    }

    /**
     * Modal notice with two buttons: open the download link, or leave for class_500 over a fresh
     * class_442. Texts switch between Arabic and English based on the client language.
     */
    private static final class MissingModRequiredScreen extends class_437 {
        private final class_437 parent;
        private final MissingModNotice notice;

        private MissingModRequiredScreen(class_437 parent, MissingModNotice notice) {
            super(class_2561.method_43470("GarreRa Required"));
            this.parent = parent;
            this.notice = notice;
        }

        @Override
        protected void method_25426() {
            UiLang lang = UpdatePromptScreen.resolveUiLang(this.field_22787);
            int panelWidth = 520;
            int panelX = (this.field_22789 - panelWidth) / 2;
            int buttonY = this.field_22790 / 2 + 56;
            int gap = 12;
            int buttonWidth = 190;
            // Centres the pair of buttons in the panel: 2 x 190 + 12 = 392 px, leaving (520 - 392)
            // / 2 = 64 px on each side.
            int startX = panelX + (panelWidth - ((buttonWidth * 2) + gap)) / 2;

            this.method_37063(class_4185.method_46430(
                    text(lang, "تحميل المود", "Download Mod"),
                    button -> {
                        String url = notice.downloadUrl();
                        if (url != null && !url.isBlank()) {
                            // Only a non-blank link is handed to method_670; the screen stays open
                            // so the user can still choose Exit.
                            class_156.method_668().method_670(url);
                        }
                    }
            ).method_46434(startX, buttonY, buttonWidth, 20).method_46431());

            this.method_37063(class_4185.method_46430(
                    text(lang, "الخروج من السيرفر", "Exit Server"),
                    button -> {
                        if (this.field_22787 != null) {
                            // Replaces the prompt with class_500 over a fresh class_442 rather
                            // than returning to the stored parent.
                            this.field_22787.method_1507(new class_500(new class_442()));
                        }
                    }
            ).method_46434(startX + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431());
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            UiLang lang = UpdatePromptScreen.resolveUiLang(this.field_22787);
            // Dims the whole screen before drawing the panel; fill colours are ARGB, so the
            // leading byte sets opacity.
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB4000000);

            int panelWidth = 520;
            int panelHeight = 192;
            int panelX = (this.field_22789 - panelWidth) / 2;
            // Panel is centred vertically and then raised 18 px so the buttons, placed relative to
            // the screen centre, fall near its lower edge.
            int panelY = (this.field_22790 - panelHeight) / 2 - 18;

            context.method_25294(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, 0xAA170A0A);
            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF0261515);
            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + 4, 0xFFFF5874);
            context.method_25294(panelX, panelY + 4, panelX + panelWidth, panelY + 5, 0xFFFF8A8A);
            context.method_25294(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, 0x22000000);

            context.method_27534(
                    this.field_22793,
                    text(lang, "هذا السيرفر يتطلب مود GarreRa", "This Server Requires GarreRa"),
                    this.field_22789 / 2,
                    panelY + 18,
                    0xFFFFFFFF
            );
            context.method_27534(
                    this.field_22793,
                    text(lang, "لا يمكنك الدخول بدون تثبيت المود", "You cannot join without installing the mod"),
                    this.field_22789 / 2,
                    panelY + 38,
                    0xFFE6D1D1
            );

            String reason = notice.message() == null ? "" : notice.message().trim();
            // Example: a 120-character reason is cut to its first 93 characters plus "...", giving
            // 96 in all.
            if (reason.length() > 96) {
                reason = reason.substring(0, 93) + "...";
            }
            if (!reason.isEmpty()) {
                context.method_27534(
                        this.field_22793,
                        class_2561.method_43470((lang == UiLang.AR ? "السبب: " : "Reason: ") + reason),
                        this.field_22789 / 2,
                        panelY + 66,
                        0xFFC8B6B6
                );
            }

            String url = notice.downloadUrl() == null ? "" : notice.downloadUrl();
            // Same rule with a 64-character limit: 61 characters plus "...".
            String compactUrl = url.length() > 64 ? url.substring(0, 61) + "..." : url;
            context.method_27534(
                    this.field_22793,
                    class_2561.method_43470((lang == UiLang.AR ? "رابط التحميل: " : "Download Link: ") + compactUrl),
                    this.field_22789 / 2,
                    panelY + 88,
                    0xFFFFB1B1
            );
            context.method_27534(
                    this.field_22793,
                    text(lang, "اضغط تحميل المود ثم أعد تشغيل اللعبة", "Click Download Mod then restart your game"),
                    this.field_22789 / 2,
                    panelY + 110,
                    0xFFFFD8D8
            );

            super.method_25394(context, mouseX, mouseY, delta);
        }

        @Override
        public boolean method_25422() {
            // Always false, overriding the base class result for this check.
            return false;
        }

        private static class_2561 text(UiLang lang, String ar, String en) {
            return class_2561.method_43470(lang == UiLang.AR ? ar : en);
        }
    }

    /**
     * Update notice with three buttons: open the link and then call method_1592 on field_22787,
     * copy the link with a short confirmation, or go back to the screen it replaced. Texts switch
     * between Arabic and English based on the client language.
     */
    private static final class UpdatePromptScreen extends class_437 {
        private final class_437 parent;
        private final UpdateNotice notice;
        private long copyFeedbackUntilMillis = 0L;

        private UpdatePromptScreen(class_437 parent, UpdateNotice notice) {
            super(class_2561.method_43470("تحديث مود GarreRa"));
            this.parent = parent;
            this.notice = notice;
        }

        @Override
        protected void method_25426() {
            UiLang lang = resolveUiLang(this.field_22787);
            int panelWidth = 520;
            int panelX = (this.field_22789 - panelWidth) / 2;
            int buttonY = this.field_22790 / 2 + 58;
            int gap = 10;
            int buttonWidth = 156;
            // Three buttons of 156 px with two 10 px gaps take 488 px, so they start (520 - 488) /
            // 2 = 16 px inside the panel.
            int startX = panelX + (panelWidth - ((buttonWidth * 3) + (gap * 2))) / 2;

            this.method_37063(class_4185.method_46430(
                    text(lang, "فتح صفحة التحديث", "Open Update Page"),
                    button -> {
                        String url = notice.releaseUrl();
                        if (url != null && !url.isBlank()) {
                            class_156.method_668().method_670(url);
                        }
                        if (this.field_22787 != null) {
                            // Called right after the link is handed over, whether or not the link
                            // was blank.
                            this.field_22787.method_1592();
                        }
                    }
            ).method_46434(startX, buttonY, buttonWidth, 20).method_46431());

            this.method_37063(class_4185.method_46430(
                    text(lang, "نسخ رابط الإصدار", "Copy Release Link"),
                    button -> {
                        String url = notice.releaseUrl();
                        if (this.field_22787 != null && url != null && !url.isBlank()) {
                            this.field_22787.field_1774.method_1455(url);
                            // Shows the confirmation for 2,200 ms; render compares the current
                            // time against this deadline on each frame.
                            copyFeedbackUntilMillis = System.currentTimeMillis() + 2200L;
                        }
                    }
            ).method_46434(startX + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431());

            this.method_37063(class_4185.method_46430(
                    text(lang, "متابعة بدون تحديث", "Continue Without Update"),
                    button -> {
                        if (this.field_22787 != null) {
                            // Restores the screen that was current when the prompt opened, which
                            // maybeOpenUpdatePrompt only allows to be a class_442.
                            this.field_22787.method_1507(this.parent);
                        }
                    }
            ).method_46434(startX + ((buttonWidth + gap) * 2), buttonY, buttonWidth, 20).method_46431());
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            UiLang lang = resolveUiLang(this.field_22787);
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB4000000);

            int panelWidth = 520;
            int panelHeight = 188;
            int panelX = (this.field_22789 - panelWidth) / 2;
            int panelY = (this.field_22790 - panelHeight) / 2 - 18;

            context.method_25294(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, 0xAA0A1017);
            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF0151C28);
            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + 4, 0xFF4AA8FF);
            context.method_25294(panelX, panelY + 4, panelX + panelWidth, panelY + 5, 0xFF89CBFF);
            context.method_25294(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, 0x22000000);

            context.method_27534(
                    this.field_22793,
                    text(lang, "تحديث جديد متاح", "New Update Available"),
                    this.field_22789 / 2,
                    panelY + 16,
                    0xFFFFFFFF
            );
            context.method_27534(
                    this.field_22793,
                    text(lang, "عميل GarreRa", "GarreRa Client"),
                    this.field_22789 / 2,
                    panelY + 31,
                    0xFFBFD6EF
            );

            String versions = lang == UiLang.AR
                    ? "الإصدار الحالي: " + notice.currentVersion() + "  ->  الإصدار الأحدث: " + notice.latestVersion()
                    : "Current Version: " + notice.currentVersion() + "  ->  Latest Version: " + notice.latestVersion();
            context.method_27534(
                    this.field_22793,
                    class_2561.method_43470(versions),
                    this.field_22789 / 2,
                    panelY + 58,
                    0xFFE6F0FC
            );
            context.method_27534(
                    this.field_22793,
                    text(lang, "التحديث يوصى به الآن لتحسين الاستقرار والتوافق.", "Updating now is recommended for better stability and compatibility."),
                    this.field_22789 / 2,
                    panelY + 76,
                    0xFFB6C4F7
            );
            String releaseUrl = notice.releaseUrl() == null ? "" : notice.releaseUrl();
            String compactUrl = releaseUrl.length() > 64 ? releaseUrl.substring(0, 61) + "..." : releaseUrl;
            context.method_27534(
                    this.field_22793,
                    class_2561.method_43470((lang == UiLang.AR ? "الرابط: " : "Link: ") + compactUrl),
                    this.field_22789 / 2,
                    panelY + 94,
                    0xFF8CB8A2
            );

            // Inclusive comparison; the line disappears on the first frame after the deadline, and
            // never shows while the deadline is 0.
            if (System.currentTimeMillis() <= copyFeedbackUntilMillis) {
                context.method_27534(
                        this.field_22793,
                        text(lang, "تم نسخ رابط التحديث إلى الحافظة", "Release link copied to clipboard"),
                        this.field_22789 / 2,
                        panelY + 112,
                        0xFF76E1A9
                );
            }

            super.method_25394(context, mouseX, mouseY, delta);
        }

        @Override
        public boolean method_25422() {
            return false;
        }

        private static class_2561 text(UiLang lang, String ar, String en) {
            return class_2561.method_43470(lang == UiLang.AR ? ar : en);
        }

        /**
         * Arabic when the language code in field_1883 is "ar" or starts with "ar-" or "ar_", so
         * "ar_sa" gives AR and "en_us" gives EN. Missing options or a missing code give EN.
         */
        private static UiLang resolveUiLang(class_310 client) {
            if (client == null || client.field_1690 == null || client.field_1690.field_1883 == null) {
                return UiLang.EN;
            }
            String code = client.field_1690.field_1883.trim().toLowerCase(Locale.ROOT);
            if (code.equals("ar") || code.startsWith("ar-") || code.startsWith("ar_")) {
                return UiLang.AR;
            }
            return UiLang.EN;
        }
    }

    /**
     * Carries the server's settings JSON as raw UTF-8 bytes. Reading consumes every readable byte,
     * so the JSON must fill the whole body; writing a null json sends zero bytes.
     */
    public record DiscordRpcSettingsPayload(String json) implements class_8710 {
        public static final class_8710.class_9154<DiscordRpcSettingsPayload> ID = new class_8710.class_9154<>(RPC_CHANNEL);
        public static final class_9139<class_2540, DiscordRpcSettingsPayload> CODEC = class_8710.method_56484(
                (payload, buf) -> payload.write(buf),
                buf -> new DiscordRpcSettingsPayload(buf)
        );

        private DiscordRpcSettingsPayload(class_2540 buf) {
            this(readAllAsUtf8(buf));
        }

        private void write(class_2540 buf) {
            // A null json becomes an empty body, which reads back as an empty string that
            // fromDiscordRpcJson must reject or handle.
            byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            buf.method_52983(bytes);
        }

        private static String readAllAsUtf8(class_2540 buf) {
            // Sized from readableBytes so the whole remaining buffer becomes the string; nothing
            // after it can be read from this payload.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.method_52979(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Carries the snapshot JSON from sendSnapshot. Its string is written with method_10814 and
     * read with method_19772, a different body layout from the raw bytes of
     * DiscordRpcSettingsPayload, so the receiving side must decode it with the matching string
     * read.
     */
    public record ClientStatePayload(String json) implements class_8710 {
        public static final class_8710.class_9154<ClientStatePayload> ID = new class_8710.class_9154<>(CHANNEL);
        public static final class_9139<class_2540, ClientStatePayload> CODEC = class_8710.method_56484(
                (payload, buf) -> payload.write(buf),
                buf -> new ClientStatePayload(buf)
        );

        private ClientStatePayload(class_2540 buf) {
            this(buf.method_19772());
        }

        private void write(class_2540 buf) {
            buf.method_10814(json);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
