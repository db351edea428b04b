// Stand-in for Minecraft 1.21.1: owns the channels of the sound library and runs work on them.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ChannelAccess {
    private final List<ChannelHandle> channels = new ArrayList<>();
    final Library library;
    final Executor executor;

    public ChannelAccess(Library library, Executor executor) {
        this.library = library;
        this.executor = executor;
    }

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        CompletableFuture<ChannelHandle> future = new CompletableFuture<>();
        executor.execute(() -> {
            Channel channel = library.acquireChannel(pool);
            if (channel == null) {
                future.complete(null);
                return;
            }
            ChannelHandle handle = new ChannelHandle(channel);
            channels.add(handle);
            future.complete(handle);
        });
        return future;
    }

    public void executeOnChannels(Consumer<Stream<Channel>> action) {
        executor.execute(() -> action.accept(channels.stream().filter(h -> h.channel != null).map(h -> h.channel)));
    }

    public void scheduleTick() {
        executor.execute(() -> channels.removeIf(h -> {
            if (h.channel != null && h.channel.stopped()) h.release();
            return h.channel == null;
        }));
    }

    public void clear() {
        channels.forEach(ChannelHandle::release);
        channels.clear();
    }

    public class ChannelHandle {
        Channel channel;
        boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void execute(Consumer<Channel> action) {
            executor.execute(() -> {
                if (channel != null) action.accept(channel);
            });
        }

        /**
         * Stops the channel itself and drops it without going through the library, unlike the
         * game, which hands the channel back to the library for release.
         */
        public void release() {
            stopped = true;
            if (channel != null) {
                channel.stop();
                channel = null;
            }
        }
    }
}
