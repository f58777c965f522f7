/*
 * Compressed prefix tree whose top-level nodes are kept in roots and chained by their next links.
 * put finds or creates the node for a key, splitting nodes as needed, and prefixIterator walks
 * every valued node under a prefix.
 */
package com.selrarel.boneup.android.data.dict;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

class Trie<T> implements Serializable {
    private final LinkedList<TrieNode<T>> roots=new LinkedList<>();
    private int size;

    public T get(String key) {
        for(TrieNode<T> root:roots) {
            TrieNode<T> node=root.findNode(key);
            if(node!=null) {
                return node.value;
            }
        }
        return null;
    }

    /**
     * Each root's insert returns null when the key shares no first character with that root, and
     * only then is a new root appended. size grows only when a node first receives a value.
     */
    public T put(String key,T value) {
        if(key==null) throw new NullPointerException("key");
        if(value==null) throw new NullPointerException("value");
        TrieNode<T> node=null;
        for(TrieNode<T> root:roots) {
            node=root.insert(key);
            if(node!=null) {
                break;
            }
        }
        if(node==null) {
            node=new TrieNode<>();
            node.prefix=key;
            if(!roots.isEmpty()) {
                roots.getLast().next=node;
            }
            roots.add(node);
        }
        T oldValue=node.value;
        if(oldValue==null) {
            size++;
        }
        node.value=value;
        return oldValue;
    }

    public boolean isEmpty() {
        return size==0;
    }

    public Iterator<Hit<T>> prefixIterator(String prefix) {
        TrieNode<T> match=TrieNode.find(roots,prefix);
        return new TrieIterator<>(match);
    }
}
