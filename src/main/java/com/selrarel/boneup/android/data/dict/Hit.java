/*
 * Carries one value yielded by the trie's prefix iterator.
 */
package com.selrarel.boneup.android.data.dict;

class Hit<T> {
    final T value;

    Hit(String key,T value) {
        this.value=value;
    }
}
