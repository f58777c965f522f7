/*
 * Kinds of launcher rows, each carrying the drawable resource shown as its icon in lists.
 */
package com.selrarel.boneup.android;

import com.selrarel.boneup.android.ruen.R;

enum TopicType {
    VOCABULARY(R.drawable.ic_topic_vocabulary),
    DIALOG(R.drawable.ic_topic_dialog),
    STORY(R.drawable.ic_topic_story),
    CHAPTER(R.drawable.ic_topic_chapter);

    final int iconResId;

    TopicType(int iconResId) {
        this.iconResId = iconResId;
    }
}
