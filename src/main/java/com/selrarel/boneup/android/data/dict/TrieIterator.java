/*
 * Walks the subtree under one trie node in depth-first preorder, yielding a Hit for each node that
 * holds a value; the starting node itself comes first when it has one.
 */
package com.selrarel.boneup.android.data.dict;

import java.util.Iterator;
import java.util.NoSuchElementException;

class TrieIterator<T> implements Iterator<Hit<T>> {
    private final TrieNode<T> root;
    private TrieNode<T> current;

    TrieIterator(TrieNode<T> root) {
        this.root=root;
    }

    private TrieNode<T> advanceToValued(TrieNode<T> node) {
        do {
            node=nextChild(node);
        } while(node!=null && node.value==null);
        return node;
    }

    /**
     * Returns the next node in preorder: the first child, else the next sibling, else the next
     * sibling of the nearest ancestor below root. It never steps to root's own siblings, which
     * keeps the walk inside root's subtree.
     */
    private TrieNode<T> nextChild(TrieNode<T> node) {
        if(!node.children.isEmpty()) {
            return node.children.getFirst();
        }
        if(node==root) {
            return null;
        }
        if(node.next!=null) {
            return node.next;
        }
        node=node.parent;
        while(node!=root) {
            if(node.next!=null) {
                return node.next;
            }
            node=node.parent;
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        // Only looks ahead and leaves current unchanged, so repeated calls do not advance the
        // walk.
        if(current!=null) {
            return advanceToValued(current)!=null;
        }
        if(root==null) {
            return false;
        } else if(root.value!=null) {
            return true;
        } else {
            return advanceToValued(root)!=null;
        }
    }

    @Override
    public Hit<T> next() {
        // A null root, or a subtree without values, ends in NoSuchElementException on the first
        // call.
        if(current == null) {
            if(root==null) {
                current=null;
            } else if(root.value==null) {
                current=advanceToValued(root);
            } else {
                current=root;
            }
        } else {
            current=advanceToValued(current);
        }
        if(current==null) {
            throw new NoSuchElementException();
        }
        return new Hit<>(current.getFullKey(),current.value);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
