// Stand-in for Fabric API's PayloadTypeRegistry: not Fabric; keeps the codec of each payload channel.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public interface PayloadTypeRegistry<B extends class_2540> {
    static PayloadTypeRegistry<class_9129> playC2S() {
        return Codecs.C2S;
    }

    static PayloadTypeRegistry<class_9129> playS2C() {
        return Codecs.S2C;
    }

    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

    /** The codec registered for this channel (stand-in's own lookup). */
    class_9139<? super B, ? extends class_8710> codec(class_2960 id);

    final class Codecs<B extends class_2540> implements PayloadTypeRegistry<B> {
        private static final Codecs<class_9129> C2S = new Codecs<>();
        private static final Codecs<class_9129> S2C = new Codecs<>();
        private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

        @Override
        public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
            // In this stub, registering an id again silently replaces its codec, whereas Fabric
            // rejects a duplicate registration with an IllegalArgumentException.
            codecs.put(id.id(), codec);
            return new class_8710.class_9155<>(id, codec);
        }

        @Override
        public class_9139<? super B, ? extends class_8710> codec(class_2960 id) {
            class_9139<? super B, ? extends class_8710> codec = codecs.get(id);
            if (codec == null) {
                throw new IllegalArgumentException("no payload type registered for " + id);
            }
            return codec;
        }
    }
}
