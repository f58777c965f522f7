/*
 * Node of the compressed trie, where prefix is the edge label relative to the parent, so a full
 * key is the concatenation of prefixes from the top. insert grows or splits nodes to make room for
 * a key, and findNode looks up an exact key. find locates the node under which all keys share a
 * prefix. The parent, children and next links let the iterator walk the tree without recursion.
 */
package com.selrarel.boneup.android.data.dict;

import com.selrarel.boneup.android.util.AppUtils;

import java.io.Serializable;
import java.util.LinkedList;

class TrieNode<T> implements Serializable {
    String prefix;
    T value;
    TrieNode<T> parent;
    /**
     * Next sibling in the parent's children, or the next root; any code that appends a node must
     * link the former last node to it, because the iterator depends on this chain.
     */
    TrieNode<T> next;

    final LinkedList<TrieNode<T>> children=new LinkedList<>();

    // index of the last shared character, -1 when the strings share none
    private static int commonPrefixLength(String a,String b) {
        // For example, cart and care match at indexes 0 to 2, so the result is 2.
        int i;
        for(i=0;i<a.length() && i<b.length();i++) {
            if(a.charAt(i)!=b.charAt(i)) {
                break;
            }
        }
        return i-1;
    }

    /**
     * An exact prefix returns that node, and a longer key recurses into its children with the
     * rest. A key that is a start of the node's prefix returns that node. With roots car and dog,
     * find(ca) returns car, and find(cart) looks for t under car.
     */
    static <T> TrieNode<T> find(LinkedList<TrieNode<T>> nodes,String key) {
        if(AppUtils.isBlank(key)) return null;
        for(TrieNode<T> node:nodes) {
            if(key.startsWith(node.prefix)) {
                if(key.equals(node.prefix)) {
                    return node;
                }
                return find(node.children,key.substring(node.prefix.length()));
            } else if(node.prefix.startsWith(key)) {
                return node;
            }
        }
        return null;
    }

    TrieNode<T> findNode(String key) {
        if(key.equals(prefix)) {
            return this;
        }
        if(!key.startsWith(prefix)) {
            return null;
        }
        key=key.substring(prefix.length());
        for(TrieNode<T> child:children) {
            TrieNode<T> node=child.findNode(key);
            if(node!=null) {
                return node;
            }
        }
        return null;
    }

    String getFullKey() {
        StringBuilder builder=new StringBuilder();
        builder.append(prefix);
        TrieNode<T> node=parent;
        while(node!=null) {
            builder.insert(0,node.prefix);
            node=node.parent;
        }
        return builder.toString();
    }

    /**
     * Returns the node for tail within this subtree, or null when tail and prefix differ in their
     * first character, so the caller can try the next sibling.
     */
    TrieNode<T> insert(String tail) {
        if(tail.equals(prefix)) return this;
        int commonLen=commonPrefixLength(prefix,tail);
        if(commonLen==-1) {
            return null;
        }
        if(commonLen==prefix.length()-1) {
            // The prefix is fully shared, for example prefix car and tail cart: the rest, t, goes
            // to a matching child or to a new last child.
            String newTail=tail.substring(prefix.length());
            for(TrieNode<T> child:children) {
                TrieNode<T> node=child.insert(newTail);
                if(node!=null) {
                    return node;
                }
            }
            TrieNode<T> node=new TrieNode<>();
            node.prefix=newTail.intern();
            if(!children.isEmpty()) {
                children.getLast().next=node;
            }
            node.parent=this;
            children.add(node);
            return node;
        } else if(commonLen==tail.length()-1) {
            // tail is a start of prefix, for example prefix cart and tail car: this node becomes
            // car without a value, and one child t takes the old value and children.
            TrieNode<T> n1=new TrieNode<>();
            n1.prefix=prefix.substring(tail.length()).intern();
            n1.value=value;
            // shallow copy children
            n1.children.addAll(children);
            n1.parent=this;
            for(TrieNode<T> child:children) {
                child.parent=n1;
            }
            prefix=tail.intern();
            value=null;
            children.clear();
            children.add(n1);
            return this;
        } else {
            // The keys diverge inside prefix, for example cart and care: this becomes car, child t
            // keeps the old value and children, and a new child e is returned for the caller to
            // fill.
            TrieNode<T> n1=new TrieNode<>();
            n1.prefix=prefix.substring(commonLen+1).intern();
            n1.value=value;
            value=null;
            // shallow copy children
            n1.children.addAll(children);
            n1.parent=this;
            for(TrieNode<T> child:children) {
                child.parent=n1;
            }
            TrieNode<T> n2=new TrieNode<>();
            n2.prefix=tail.substring(commonLen+1).intern();
            prefix=prefix.substring(0,commonLen+1).intern();
            children.clear();
            children.add(n1);
            children.getLast().next=n2;
            n2.parent=this;
            children.add(n2);
            return n2;
        }
    }

    @Override
    public String toString() {
        return String.format("{Node: %s=%s (%s)}",prefix,value,children.size());
    }
}
