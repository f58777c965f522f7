package com.selrarel.boneup.android.util;

import java.util.ArrayList;
import java.util.Collections;

class StringSimilarity {
    /**
     * Case-insensitive Dice coefficient over letter pairs taken inside words. Example: "night" vs
     * "nacht" share only HT out of 4+4 pairs, giving 2*1/8 = 0.25. Text with no pairs gives 0.
     */
    static double similarity(String s1, String s2) {
        ArrayList<String> pairs1 = wordBigrams(s1.toUpperCase());
        ArrayList<String> pairs2 = wordBigrams(s2.toUpperCase());
        int union = pairs1.size() + pairs2.size();
        int intersection = 0;
        for (int i = 0; i < pairs1.size(); i++) {
            String pair1 = pairs1.get(i);
            for (int j = 0; j < pairs2.size(); j++) {
                String pair2 = pairs2.get(j);
                if (pair1.equals(pair2)) {
                    intersection++;
                    // A matched pair is removed so repeated pairs match at most once each.
                    pairs2.remove(j);
                    break;
                }
            }
        }
        // Let J be sets A and B as the set of common English letter pairs contained in each of
        // A and B (taken as a multiset, i.e., it is possible for one pair of letters to appear
        // several times in each word) then
        // S = 2 * n (J) / (n(A) + n(B))
        return union == 0 ? 0 : 2.0 * intersection / union;
    }

    private static String[] bigrams(String str) {
        String[] array = new String[str.length() - 1];
        for (int i = 0; i < array.length; i++)
            array[i] = str.substring(i, i + 2);
        return array;
    }

    private static ArrayList<String> wordBigrams(String str) {
        ArrayList<String> pairs = new ArrayList<>();
        // Empty pieces between consecutive whitespace are skipped; bigrams of an empty string
        // would need an array of length -1. One-letter words yield no pairs.
        for (String w : str.split("\\s"))
            if (w.length() > 0)
                Collections.addAll(pairs, bigrams(w));
        return pairs;
    }
}
