/*
 * Loads the bundle and progress store for a chapter id and builds the matching training page.
 * Conversation chapters get a ConversationPage over the loaded entries, vocabulary chapters of a
 * BookItem or BookBundle get a VocabularyListLoader, and story chapters of a BookBundle get a
 * ChapterPage. Errors, including a missing bundle, become an error Result.
 */
package com.selrarel.boneup.android.training;

import android.content.Context;
import android.os.Bundle;

import com.selrarel.boneup.android.data.BookBundle;
import com.selrarel.boneup.android.data.BookItem;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.Contributor;
import com.selrarel.boneup.android.data.ConversationBundle;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.data.Unit;
import com.selrarel.boneup.android.util.Result;
import com.selrarel.boneup.android.util.ResultLoader;

import java.util.List;

public class PageLoader extends ResultLoader<ContentPage> {

    private final String bundleId;
    private final String topicId;

    public PageLoader(Context context, Bundle args) {
        super(context);
        bundleId = args.getString("bundleId");
        topicId = args.getString("topicId");
    }

    @Override
    public Result<ContentPage> loadInBackground() {
        try {
            LibraryItem item = Storage.loadBundle(getContext(), bundleId);
            // Checked here because the final exception reads item.getType().
            if (item == null) {
                throw new Exception("language bundle not found for ID " + bundleId);
            }
            TrackStore trackStore = Storage.loadTrackStore(getContext(), bundleId);

            if (item instanceof ConversationBundle) {
                // Entries are loaded before the chapter is located; a ConversationBundle with no
                // matching chapter falls through to the unsupported-type exception below.
                List<Contributor> people = Storage.loadEntries(getContext(), bundleId, topicId);
                for (Chapter group : ((ConversationBundle) item).getChapters()) {
                    if (topicId.equals(group.getId())) {
                        return new Result<>(new ConversationPage(trackStore, group, people));
                    }
                }
            } else {
                List<Card> cards = Storage.loadCards(getContext(), bundleId, topicId);
                if (item instanceof BookItem) {
                    for (Chapter group : ((BookItem) item).getChapters()) {
                        if (topicId.equals(group.getId())) {
                            return new Result<>(new VocabularyListLoader(trackStore, group, cards));
                        }
                    }
                } else if (item instanceof BookBundle) {
                    BookBundle bundle = (BookBundle) item;
                    for (Chapter group : bundle.getVocabulary()) {
                        if (topicId.equals(group.getId())) {
                            return new Result<>(new VocabularyListLoader(trackStore, group, cards));
                        }
                    }
                    // Vocabulary is searched before stories, so an id present in both gets the
                    // vocabulary page.
                    for (Unit story : bundle.getStories()) {
                        for (Chapter group : story.getChapters()) {
                            if (topicId.equals(group.getId())) {
                                return new Result<>(new ChapterPage(trackStore, group, cards));
                            }
                        }
                    }
                }
            }
            // Reached whenever no chapter matched, so the message names the bundle type even when
            // that type is handled above.
            throw new Exception("fatal error - unsupported bundle type " + item.getType().name());
        } catch (Exception e) {
            return new Result<>(e);
        }
    }
}
