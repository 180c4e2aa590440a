package c.b.d.a.a;

import java.util.concurrent.Future;

/**
 * Represents the result of an asynchronous operation.
 *
 * @param <V> the expected return type.
 */
public interface a_2<V> extends Future<V> {
}
