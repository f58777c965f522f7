/*
 * Builds and caches a word-search index over the cards of locally stored vocabulary bundles. load
 * restores the serialized object from dict.ser, rebuilds the transient trie from the stored
 * entries, then calls refresh. refresh reloads every card and rewrites the cache only when the
 * local vocabulary bundles or their timestamps differ from loadedVersions. search normalizes the
 * query and collects the entries under every index key that starts with it.
 */
package com.selrarel.boneup.android.data.dict;

import android.content.Context;
import android.util.Log;

import com.selrarel.boneup.android.data.BookItem;
import com.selrarel.boneup.android.data.BundleType;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.LibraryEntry;
import com.selrarel.boneup.android.data.LibraryMerger;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.util.AppUtils;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class Dictionary implements Serializable {
    /**
     * Not serialized; it maps normalized word keys of three or more letters to the entries that
     * contain them, and it is rebuilt after deserialization.
     */
    private transient Trie<List<DictionaryEntry>> index;
	private final List<DictionaryEntry> entries=new ArrayList<>();
    /**
     * Maps a library id to the bundle timestamp in milliseconds, for each vocabulary bundle whose
     * cards are in entries.
     */
    private final Map<String,Long> loadedVersions=new HashMap<>();

    private Dictionary() {}

    public static Dictionary load(Context context) {
        Dictionary data=null;
        try (InputStream file=context.openFileInput("dict.ser"); ObjectInputStream is=new ObjectInputStream(file)) {
            data=(Dictionary)is.readObject();
            // Must run before refresh, which treats a non-null index as a loaded cache worth
            // checking.
            data.rebuildIndex();
            Log.d(context.toString(),"dict data loaded");
        } catch(Exception e) {
            // no usable cache, a fresh dictionary is built below
        }
        if(data==null) {
            data=new Dictionary();
        }
        data.refresh(context);
        return data;
    }

    /**
     * Indexes the word and the meaning together: the text is lowercased, ё is folded to е and й to
     * и, then it is split on anything outside a-z and а-я. Each token of three or more letters
     * gets the entry appended, so "Кот" with "cat" yields keys кот and cat. An entry with no such
     * token is left out of entries too.
     */
    private void indexEntry(DictionaryEntry entry) {
        String text=entry.getWord()+' '+entry.getMeaning();
        boolean indexed=false;
        for(String wordKey:text.toLowerCase().replace('ё','е').replace('й','и').split("[^a-zа-я]")) {
            if(!AppUtils.isBlank(wordKey)) {
                String key=wordKey.trim();
                if(key.length()>=3) {
                    List<DictionaryEntry> matchList=index.get(key);
                    if(matchList==null) {
                        matchList=new ArrayList<>();
                        index.put(key,matchList);
                    }
                    matchList.add(entry);
                    indexed=true;
                }
            }
        }
        if(indexed) {
            entries.add(entry);
        }
    }

    private void rebuildIndex() {
        // entries is copied first because indexEntry appends each kept entry back to it.
        List<DictionaryEntry> sourceEntries = new ArrayList<>(entries);
        // Reset
        index = new Trie<>();
        entries.clear();
        for (DictionaryEntry entry : sourceEntries) {
            indexEntry(entry);
        }
    }

	@SneakyThrows
	private void refresh(Context context) {
        List<LibraryEntry> libs=LibraryMerger.loadLibraries(context);
        // A null index means no cache was loaded, so the change check is skipped and everything is
        // rebuilt.
        if(index!=null) {
            int libVocCount=0;
            boolean hasMoreVocs=false;
            for(LibraryEntry lib:libs) {
                if(lib.isLocal() && lib.getType()==BundleType.VOCABULARY) {
                    libVocCount++;
                    Long ts=loadedVersions.get(lib.getId());
                    if(ts==null || ts!=lib.getTimestamp().getTime()) {
                        hasMoreVocs=true;
                        break;
                    }
                }
            }
            // Up to date only when loadedVersions holds as many ids as there are local vocabulary
            // bundles and none of them has a missing or different timestamp.
            if(loadedVersions.size()==libVocCount && !hasMoreVocs) return;
        }
        entries.clear();
        loadedVersions.clear();
        index = new Trie<>();
        for(LibraryEntry lib:libs) {
            if(lib.isLocal() && lib.getType()==BundleType.VOCABULARY) {
                BookItem book=(BookItem)Storage.loadBundle(context,lib.getId());
                if(book==null) continue;
                for(Chapter chapter:book.getChapters()) {
                    for(Card card:Storage.loadCards(context,book.getId(),chapter.getId())) {
                        DictionaryEntry entry=new DictionaryEntry(book,chapter,card);
                        indexEntry(entry);
                    }
                }
                loadedVersions.put(lib.getId(),lib.getTimestamp().getTime());
            }
        }
        // Rewrites dict.ser after a rebuild; I/O failures propagate through @SneakyThrows to
        // load's caller.
        try (ObjectOutputStream os=new ObjectOutputStream(context.openFileOutput("dict.ser",Context.MODE_PRIVATE))) {
            os.writeObject(this);
        }
        Log.d(context.toString(),"dict data updated");
	}

    public boolean isIndexEmpty() {
        return index==null || index.isEmpty();
    }

	public List<DictionaryEntry> search(String query) {
        if(index==null || index.isEmpty()) return Collections.emptyList();
        if(AppUtils.isBlank(query)) return Collections.emptyList();
        query=query.trim();
        // Queries under three characters return nothing, matching the minimum key length.
        if(query.length()<3) return Collections.emptyList();
		query=query.trim().toLowerCase().replace('ё','е').replace('й','и');
        // visited holds searchKey values, so an entry reached through several keys, such as both
        // its word and its meaning, is returned once, in the order first met.
        Set<String> visited=new HashSet<>();
        List<DictionaryEntry> resultList=new ArrayList<>();
        for(Iterator<Hit<List<DictionaryEntry>>> iterator=index.prefixIterator(query);iterator.hasNext();) {
            Hit<List<DictionaryEntry>> r=iterator.next();
            List<DictionaryEntry> list=r.value;
            for(DictionaryEntry entry:list) {
                if(!visited.contains(entry.getSearchKey())) {
                    visited.add(entry.getSearchKey());
                    resultList.add(entry);
                }
            }
        }
		return resultList;
	}
}
