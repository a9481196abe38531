/*
 * Loads three words and checks that matches come back in input order as their original spans,
 * taking the longest word, across ignored punctuation and a full-width letter, and inside a longer
 * word.
 */
package com.quavenia.im.chat.common.textfilter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class WordMatcherTest {

    @Test
    public void findsLongestWordsAcrossIgnoredCharsAndFullWidth() {
        WordMatcher.initIgnoredChars();
        WordMatcher matcher = new WordMatcher();
        matcher.loadWords(new HashSet<>(Arrays.asList("bad", "badword", "赌博")));

        assertEquals(Arrays.asList("Ｂ.a,d-word", "赌。博", "bad"),
                matcher.matchWords("a Ｂ.a,d-word 赌。博 badly"));
    }
}
