/* Stand-in for io.aether:fast-meta (the maker's library, not served here): one side of a
 * connection. Calls on remote APIs are written into its remote data; each call registers the
 * caller's future under a request id, and the reply frame for that id (command byte 0, the id, a
 * status, then the value, the declared error or a message) completes it. */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AbstractFuture;

import java.util.HashMap;
import java.util.Map;

public class FastFutureContext {
    private static final int DONE = 0;
    private static final int DECLARED_ERROR = 1;
    private static final int OTHER_ERROR = 2;

    private record Request(AbstractFuture future, FastMetaType<?> resultMeta, FastMetaType<?> errorMeta) {
    }

    private DataInOut remoteData = new DataInOut();
    private final Map<Integer, Request> requests = new HashMap<>();
    private int lastRequestId;

    public DataOut remoteData() {
        return remoteData;
    }

    /** The data written for the other side so far; the context starts anew. */
    public byte[] remoteDataToArray() {
        byte[] result = remoteData.toArray();
        remoteData = new DataInOut();
        return result;
    }

    /** resultMeta is null for a future without a value, errorMeta where no error type is declared. */
    public int regFuture(AbstractFuture future, FastMetaType<?> resultMeta, FastMetaType<? extends Throwable> errorMeta) {
        requests.put(++lastRequestId, new Request(future, resultMeta, errorMeta));
        return lastRequestId;
    }

    /** Once the local implementation's future ends, writes the reply frame for requestId. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendResult(int requestId, AbstractFuture future, FastMetaType<?> resultMeta,
                           Class<? extends Throwable> errorType, FastMetaType<? extends Throwable> errorMeta) {
        future.onComplete(() -> {
            remoteData.writeByte(0);
            remoteData.writeInt(requestId);
            Throwable error = future.getError();
            if (error == null) {
                remoteData.writeByte(DONE);
                if (resultMeta != null) {
                    Object value = future instanceof io.aether.utils.futures.ARFuture<?> f ? f.get() : null;
                    ((FastMetaType) resultMeta).serialize(this, value, remoteData);
                }
            } else if (errorType != null && errorType.isInstance(error)) {
                remoteData.writeByte(DECLARED_ERROR);
                ((FastMetaType) errorMeta).serialize(this, error, remoteData);
            } else {
                remoteData.writeByte(OTHER_ERROR);
                FastMeta.META_STRING.serialize(this, String.valueOf(error), remoteData);
            }
        });
    }

    /** Reads a reply frame after its command byte and ends the registered future. */
    public void readResult(DataIn in) {
        int requestId = in.readInt();
        Request request = requests.remove(requestId);
        if (request == null) throw new IllegalStateException("No request with id " + requestId);
        int status = in.readUByte();
        if (status == DONE) {
            request.future.complete(request.resultMeta == null ? null : request.resultMeta.deserialize(this, in), null);
        } else if (status == DECLARED_ERROR) {
            request.future.error((Throwable) request.errorMeta.deserialize(this, in));
        } else {
            request.future.error(new RuntimeException(FastMeta.META_STRING.deserialize(this, in)));
        }
    }
}
