/*
 * Lists three bundle kinds. Each constant ties a JSON key to a factory for its LibraryItem
 * subclass and to an icon and a name resource. fromKey maps a stored key back to its constant, and
 * createBundle then builds the matching item from the bundle JSON.
 */
package com.selrarel.boneup.android.data;

import com.selrarel.boneup.android.ruen.R;

import org.json.JSONException;
import org.json.JSONObject;

public enum BundleType {
    VOCABULARY {
        @Override
        protected String getKey() {
            return "vocabulary";
        }

        @Override
        protected LibraryItem createBundle(JSONObject json) throws JSONException {
            // Vocabulary bundles are built as BookItem.
            return new BookItem(json);
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_bundle_vocabulary;
        }

        @Override
        public int getNameRes() {
            return R.string.bundle_type_vocabulary_name;
        }
    },
    CONVERSATIONS {
        @Override
        protected String getKey() {
            return "conversations";
        }

        @Override
        protected LibraryItem createBundle(JSONObject json) throws JSONException {
            return new ConversationBundle(json);
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_bundle_conversations;
        }

        @Override
        public int getNameRes() {
            return R.string.bundle_type_conversations_name;
        }
    },
    BOOK {
        @Override
        protected String getKey() {
            return "book";
        }

        @Override
        protected LibraryItem createBundle(JSONObject json) throws JSONException {
            return new BookBundle(json);
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_bundle_book;
        }

        @Override
        public int getNameRes() {
            return R.string.bundle_type_book_name;
        }
    };

    /**
     * The key is also written as "type" by VocabularyPack and ConversationPack, so it must stay
     * equal to the value fromKey compares against.
     */
    protected abstract String getKey();

    protected abstract LibraryItem createBundle(JSONObject json) throws JSONException;

    public abstract int getIconRes();
    public abstract int getNameRes();

    public static BundleType fromKey(String key) {
        for (BundleType value : BundleType.values()) {
            // Calling equals on the constant's key means a null key matches nothing instead of
            // throwing NullPointerException. It then reaches the exception below, e.g. "unknown
            // bundle type null".
            if (value.getKey().equals(key)) {
                return value;
            }
        }
        throw new IllegalArgumentException("unknown bundle type " + key);
    }
}
