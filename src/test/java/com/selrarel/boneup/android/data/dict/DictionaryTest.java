/*
 * Checks Dictionary search over an installed pack, and the Trie with its prefix iterator. The two
 * helpers collect what a search or a prefix walk yields.
 */
package com.selrarel.boneup.android.data.dict;

import static com.selrarel.boneup.android.TestPacks.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    private static List<String> words(Dictionary dictionary, String query) {
        List<String> words = new ArrayList<>();
        for (DictionaryEntry entry : dictionary.search(query)) {
            words.add(entry.getWord());
        }
        return words;
    }

    private static List<String> prefixed(Trie<String> trie, String prefix) {
        List<String> values = new ArrayList<>();
        for (Iterator<Hit<String>> it = trie.prefixIterator(prefix); it.hasNext(); ) {
            values.add(it.next().value);
        }
        return values;
    }

    @Test
    public void searchFindsByPrefixFoldsYoAndShortYAndNeedsThreeLetters() throws Exception {
        install("vocabulary-basic");
        Dictionary dictionary = Dictionary.load(RuntimeEnvironment.getApplication());
        // Кор finds cow by prefix regardless of case, and синий, with its й, matches as a whole
        // word. ко has only two letters and finds nothing.
        assertEquals(List.of("cow"), words(dictionary, "Кор"));
        assertEquals(List.of("green"), words(dictionary, "зеле"));
        assertEquals(List.of("blue"), words(dictionary, "синий"));
        assertEquals(List.of("cat"), words(dictionary, "cat"));
        assertTrue(words(dictionary, "ко").isEmpty());
        assertTrue(words(dictionary, "xyz").isEmpty());

        // The second load, named cached, still folds ё, so жёлт finds yellow.
        Dictionary cached = Dictionary.load(RuntimeEnvironment.getApplication());
        assertEquals(List.of("yellow"), words(cached, "жёлт"));
    }

    @Test
    public void trieSplitsSharedPrefixesAndIteratesUnderAPrefix() {
        Trie<String> trie = new Trie<>();
        assertTrue(trie.isEmpty());
        for (String key : new String[] {"cart", "car", "cat", "dog"}) {
            trie.put(key, key);
        }
        assertEquals("car", trie.get("car"));
        // ca is only a shared prefix, not a key, so get returns null. The prefix walk under ca
        // still finds cart, car and cat.
        assertNull(trie.get("ca"));
        assertEquals(3, prefixed(trie, "ca").size());
        assertTrue(prefixed(trie, "car").containsAll(List.of("car", "cart")));
        assertEquals(2, prefixed(trie, "car").size());
        assertEquals(List.of("dog"), prefixed(trie, "d"));
        assertFalse(prefixed(trie, "cx").iterator().hasNext());
        // put returns the value it replaced.
        assertEquals("cat", trie.put("cat", "cat2"));
    }
}
