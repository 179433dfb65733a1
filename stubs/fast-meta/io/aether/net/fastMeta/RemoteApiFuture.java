/* Stand-in for io.aether:fast-meta (the maker's library, not served here): calls on a remote API
 * recorded before a context exists. executeAll makes the remote in the context, replays the calls
 * into its remote data, and then completes sendFuture. */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;

import java.util.ArrayList;
import java.util.List;

public class RemoteApiFuture<T> {
    private final FastMetaApi<?, T> meta;
    private final List<AConsumer<T>> calls = new ArrayList<>();

    public RemoteApiFuture(FastMetaApi<?, T> meta) {
        this.meta = meta;
    }

    public void run(AConsumer<T> call) {
        calls.add(call);
    }

    public void executeAll(FastFutureContext context, AFuture sendFuture) {
        T remote = meta.makeRemote(context);
        calls.forEach(call -> call.accept(remote));
        calls.clear();
        sendFuture.done();
    }
}
