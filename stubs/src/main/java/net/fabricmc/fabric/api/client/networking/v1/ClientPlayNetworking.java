// Stand-in for Fabric API's ClientPlayNetworking: not Fabric; payloads go through the registered codecs to
// and from the stand-in server of the current connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2535;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        // In this stub a second registration for the same id replaces the first and still returns
        // true, unlike Fabric, which keeps the first handler and returns false.
        RECEIVERS.put(type.id(), handler);
        return true;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        class_634 handler = class_310.instance().method_1562();
        return handler != null && handler.method_48296().channels.contains(type.id());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        if (!canSend(payload.method_56479())) {
            throw new IllegalStateException("the server does not take " + id);
        }
        class_9129 buf = new class_9129();
        ((class_9139) PayloadTypeRegistry.playC2S().codec(id)).encode(buf, payload);
        class_2535 connection = class_310.instance().method_1562().method_48296();
        connection.server.receive(id, buf);
    }

    /** A payload from the server: decoded through the registered codec and handed to its receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_2960 id, class_9129 buf) {
        class_8710 payload = (class_8710) PayloadTypeRegistry.playS2C().codec(id).decode(buf);
        PlayPayloadHandler handler = RECEIVERS.get(id);
        if (handler != null) {
            handler.receive(payload, () -> class_310.instance());
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
