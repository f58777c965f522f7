/*
 * Checks how AppUtils formats Russian counts, ratings, file sizes and hosts. It also checks how
 * TemplateEngine renders repeats, conditions, nested maps, includes and unknown tags.
 */
package com.selrarel.boneup.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selrarel.boneup.android.ruen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String cards(int n) {
        // The three resources hold the noun forms named after 1, 2 and 5.
        return AppUtils.formatCount(n, context, R.string.plurals_card_1, R.string.plurals_card_2, R.string.plurals_card_5);
    }

    @Test
    public void countsFollowRussianPluralForms() {
        // Form 1 is used for 1, 21 and 101, form 2 for 3 and 22, and form 5 for 0, 5, 11, 14 and
        // 111. The teens take form 5 whatever their last digit.
        assertEquals("1 карточка", cards(1));
        assertEquals("3 карточки", cards(3));
        assertEquals("5 карточек", cards(5));
        assertEquals("0 карточек", cards(0));
        assertEquals("11 карточек", cards(11));
        assertEquals("14 карточек", cards(14));
        assertEquals("21 карточка", cards(21));
        assertEquals("22 карточки", cards(22));
        assertEquals("111 карточек", cards(111));
        assertEquals("101 карточка", cards(101));
    }

    @Test
    public void ratingsFileSizesAndHostsAreFormatted() {
        // A score of 3.75 shows as 4- and 4.3 as 4+. Passing false gives letters instead, so 3.75
        // becomes B-. A score of 0.0 gives null.
        assertEquals("5", AppUtils.formatRating(5.0, true));
        assertEquals("4-", AppUtils.formatRating(3.75, true));
        assertEquals("4+", AppUtils.formatRating(4.3, true));
        assertEquals("B-", AppUtils.formatRating(3.75, false));
        assertNull(AppUtils.formatRating(0.0, true));

        assertEquals("500 Б", AppUtils.formatFileSize(context, 500));
        // 2876 bytes is about 2.8 KB but shows as 2, so sizes are cut down, not rounded. 3L << 20
        // and 2L << 30 are exactly 3 MB and 2 GB in steps of 1024.
        assertEquals("2 КБ", AppUtils.formatFileSize(context, 2876));
        assertEquals("3 МБ", AppUtils.formatFileSize(context, 3L << 20));
        assertEquals("2 ГБ", AppUtils.formatFileSize(context, 2L << 30));

        assertEquals("boneup.example", AppUtils.getHost("https://boneup.example/packs/x"));
        assertEquals("boneup.example", AppUtils.getHost("http://boneup.example"));
        // For mailto, the whole address after the scheme is kept.
        assertEquals("me@boneup.example", AppUtils.getHost("mailto:me@boneup.example"));
    }

    @Test
    public void templatesRepeatBranchDescendIncludeAndKeepUnknownTags() throws Exception {
        Map<String, String> templates = new HashMap<>();
        // ${index} counts from 0, and $[if:first] applies only to the first item. $[ifnot:last]
        // adds a comma to every item but the last. $[sub:owner] reads name from the owner map. An
        // unknown tag or a missing variable is left as written.
        templates.put("page", "$[repeat:items]${index}:${name}$[if:first]<first>$[if]$[ifnot:last],$[ifnot]$[repeat]"
                + "|$[sub:owner]${name}$[sub]|$[include:footer]|$[unknown:x]|${missing}");
        templates.put("footer", "by ${author}");
        // Templates are looked up by name on each render, so one added later, such as values
        // below, is still found.
        TemplateEngine engine = new TemplateEngine(name -> new StringReader(templates.get(name)));

        Map<String, Object> owner = new HashMap<>();
        owner.put("name", "Анна");
        Map<String, Object> data = new HashMap<>();
        List<Object> items = Arrays.asList(item("cat"), item("dog"), item("cow"));
        data.put("items", items);
        data.put("owner", owner);
        data.put("author", "BoneUp");
        assertEquals("0:cat<first>,1:dog,2:cow|Анна|by BoneUp|$[unknown:x]|${missing}", engine.render("page", data));

        // For plain list items, ${value} is the item itself and ${number} counts from 1, giving
        // a1b2.
        data.put("items", Arrays.asList("a", "b"));
        templates.put("values", "$[repeat:items]${value}${number}$[repeat]");
        assertEquals("a1b2", engine.render("values", data));
    }

    private static Map<String, Object> item(String name) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        return item;
    }
}
