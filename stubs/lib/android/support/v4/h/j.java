// Stand-in for android.support.v4.util.SparseArrayCompat (obfuscated as j): the framework SparseArray.
package android.support.v4.h;

import android.util.SparseArray;

public class j<E> extends SparseArray<E> {
    /** put(key, value). */
    public void b(int key, E value) {
        put(key, value);
    }

    /** get(key), null when absent. */
    public E e(int key) {
        return get(key);
    }
}
