/*
 * Finds dictionary words in text using a trie keyed by normalized chars, where normalizing turns
 * fullwidth forms halfwidth and ASCII capitals lower case. loadWords rebuilds the root map and a
 * bit set of first chars from a set of words. matchWords then tries each start position, uses the
 * bit set as a quick filter before the map lookup, and walks down the children while skipping
 * punctuation held in a static ignored-char set shared by all instances. initIgnoredChars fills
 * that set once, and punctuation is skipped only after it has run.
 */
package com.quavenia.im.chat.common.textfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WordMatcher implements Serializable {
    /**
     * Makes initIgnoredChars fill the shared set only once for all instances.
     */
    private static boolean initialized;
    /**
     * The chars are stored normalized, so the fullwidth '！' and the halfwidth '!' both end up as
     * the same entry.
     */
    private static final Set<Integer> ignoredChars = new HashSet<Integer>(); // 存放要忽略的字符
    private final Map<Integer, TrieNode> rootNodes; // 树的根节点
    private boolean emptyDictionary; // 字典是否为空
    private CharBitSet firstCharBits; // 所有单词首字符编码的位集
    private String label;

    private long sentinel = -1;

    /**
     * Fullwidth 'Ａ' (0xFF21) first becomes 'A' (0x41) and then 'a'; the result always fits in a
     * char, which the bit set needs.
     */
    private static int normalizeChar(char ch) {
        ch = (char) CharWidthNormalizer.toHalfWidth(ch);
        if (ch >= 'A' && ch <= 'Z') {
            ch += 'a' - 'A'; // Convert upper case to lower case
        }
        return ch;
    }

    public WordMatcher() {
        emptyDictionary = false;
        firstCharBits = new CharBitSet();
        // A capacity of 1024 with a load factor of 1 lets up to 1024 distinct first chars fit
        // before the map resizes.
        rootNodes = new HashMap<Integer, TrieNode>(1024, 1);
        label = "";
    }

    public static synchronized void initIgnoredChars() {
        if (initialized) return;

        addIgnoredChars("!");
        addIgnoredChars(".");
        addIgnoredChars(",");
        addIgnoredChars("#");
        addIgnoredChars("$");
        addIgnoredChars("%");
        addIgnoredChars("&");
        addIgnoredChars("*");
        addIgnoredChars("(");
        addIgnoredChars(")");
        addIgnoredChars("|");
        addIgnoredChars("?");
        addIgnoredChars("/");
        addIgnoredChars("@");
        addIgnoredChars("\"");
        addIgnoredChars("'");
        addIgnoredChars(";");
        addIgnoredChars("[");
        addIgnoredChars("]");
        addIgnoredChars("{");
        addIgnoredChars("}");
        addIgnoredChars("+");
        addIgnoredChars("~");
        addIgnoredChars("-");
        addIgnoredChars("_");
        addIgnoredChars("=");
        addIgnoredChars("^");
        addIgnoredChars("<");
        addIgnoredChars(">");
        addIgnoredChars("！");
        addIgnoredChars("。");
        addIgnoredChars("，");
        addIgnoredChars("￥");
        addIgnoredChars("（");
        addIgnoredChars("）");
        addIgnoredChars("？");
        addIgnoredChars("、");
        addIgnoredChars("“");
        addIgnoredChars("‘");
        addIgnoredChars("；");
        addIgnoredChars("【");
        addIgnoredChars("】");
        // Each char of a multi-char string is added, and the set drops the repeat, so '——' adds
        // one entry.
        addIgnoredChars("——");
        addIgnoredChars("……");
        addIgnoredChars("《");
        addIgnoredChars("》");

        initialized = true;
    }

    private static void addIgnoredChars(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            ignoredChars.add(normalizeChar(chars[i]));
        }
    }

    /**
     * 查找文本中出现的词库单词，匹配时跳过忽略字符，取最长匹配
     */
    public final List<String> matchWords(String text) {
        List<String> wordList = new ArrayList<String>();
        // A new matcher has this flag false and an empty bit set, so it still scans the text but
        // finds nothing.
        if (this.emptyDictionary) return wordList;

        char[] textCharArr = text.toCharArray();
        int textLength = textCharArr.length;

        for (int startIndex = 0; startIndex < textLength; startIndex++) {
            int chCode = normalizeChar(textCharArr[startIndex]);
            // The bit test rejects most chars without hashing; the map lookup runs only when the
            // bit is set.
            if (this.firstCharBits.contains(chCode)) {
                TrieNode treeNode = this.rootNodes.get(chCode);
                if (treeNode == null) {
                    continue;
                }

                boolean foundWord = false;
                // Holds the offset of the last char of the longest word found so far from
                // startIndex; -1 means no word has been found.
                int wordLength = -1; // the length of the word - 1

                // Match the first character
                if (treeNode.isEndOfWord()) {
                    wordLength = 0;
                    foundWord = true;
                }

                // The walk goes on after a word ends so that the longer word wins: with 'ab' and
                // 'abc' loaded, the text 'abcd' yields 'abc'. Ignored chars are stepped over
                // without moving in the trie, so 'a.b' still matches 'ab'.
                for (int i = startIndex + 1; i < textLength; i++) {
                    chCode = normalizeChar(textCharArr[i]);
                    if (ignoredChars.contains(chCode)) {
                        continue;
                    }
                    treeNode = treeNode.findChild(chCode);
                    if (treeNode == null) {
                        break; // Not match
                    }
                    if (treeNode.isEndOfWord()) {
                        wordLength = i - startIndex;
                        foundWord = true;
                    }
                }

                // The word reported is the raw slice of the text, with ignored chars and the
                // original width and case kept, for example 'A.b' for 'ab'. Adding wordLength to
                // startIndex, plus the loop's own increment, resumes the scan after the match, so
                // matches never overlap.
                if (foundWord) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= wordLength; i++) {
                        sb.append(textCharArr[startIndex + i]);
                    }
                    wordList.add(sb.toString());
                    startIndex += wordLength;
                }
            }
        } // end for

        return wordList;
    }

    // 载入词库
    public final void loadWords(Set<String> words) {
        // The previous dictionary is replaced, not merged.
        rootNodes.clear();
        this.firstCharBits = new CharBitSet();

        if (words.isEmpty()) {
            this.emptyDictionary = true;
            return;
        }
        this.emptyDictionary = false;

        for (String word : words) {
            char[] wordCharArr = word.toCharArray();

            // An empty string in the set throws ArrayIndexOutOfBoundsException here.
            int chCode = normalizeChar(wordCharArr[0]);
            TrieNode treeNode = null;
            // For the first char
            if (this.firstCharBits.contains(chCode)) {
                treeNode = this.rootNodes.get(chCode);
                if (!treeNode.isEndOfWord() && wordCharArr.length == 1) {
                    treeNode.markEndOfWord();
                }
            } else {
                // Add to bit set and the first level
                this.firstCharBits.set(chCode);
                treeNode = new TrieNode(chCode, wordCharArr.length == 1);
                this.rootNodes.put(chCode, treeNode);
            }

            // For other chars
            int lastIndex = wordCharArr.length - 1;
            // getOrAddChild shares the prefix with words loaded earlier and flags the node for the
            // last char.
            for (int i = 1; i < wordCharArr.length; i++) {
                chCode = normalizeChar(wordCharArr[i]);
                treeNode = treeNode.getOrAddChild(chCode, i == lastIndex);
            }
        }
    }
}
