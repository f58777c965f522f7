/*
 * Reading modes for chapter cards: both texts, foreign text only, or native text only.
 */
package com.selrarel.boneup.android.training;

enum ReadingMode {
    BILINGUAL,
    FL,
    NL
}
