/*
 * A trie node that holds one code point, an end-of-word flag and a list of children that is
 * created only when the first child is added. Child lookup scans the siblings one by one and
 * compares code points, so its cost grows with the number of siblings. getOrAddChild reuses a
 * child that matches and can set that child's end-of-word flag but never clears it.
 */
package com.quavenia.im.chat.common.textfilter;

import java.util.LinkedList;
import java.util.List;

/**
 * Trie节点类
 */
public final class TrieNode {
    private int codePoint; // 当前节点存储的Unicode
    private List<TrieNode> children; // 当前节点的子节点(使用链表)
    private boolean endOfWord; // 当前节点是否是一个单词的结尾

    // 构造函数，子节点列表在添加第一个子节点时创建
    public TrieNode(int val, boolean endOfWord) {
        this.codePoint = val;
        this.endOfWord = endOfWord;
    }

    // 添加一个子节点
    private TrieNode addChild(TrieNode child) {
        if (this.children == null) {
            this.children = new LinkedList<TrieNode>();
        }
        children.add(child);
        return child;
    }

    // 查找是否存在子节点，存在则返回子节点，否则返回null
    public final TrieNode findChild(int val) {
        if (children == null) {
            return null;
        }
        for (TrieNode child : children) {
            if (child.codePoint == val) return child;
        }
        return null;
    }

    // 得到或添加子节点
    public final TrieNode getOrAddChild(int val, boolean endOfWord) {
        TrieNode child;
        if (children == null) {
            child = new TrieNode(val, endOfWord);
            return addChild(child);
        }

        for (TrieNode c : children) {
            if (c.codePoint == val) {
                // A shorter word that ends here keeps its flag when a longer word passes through,
                // and the reverse also holds, so both words stay matchable.
                if (!c.isEndOfWord() && endOfWord) {
                    c.markEndOfWord();
                }
                return c;
            }
        }

        child = new TrieNode(val, endOfWord);
        return addChild(child);
    }

    public final boolean isEndOfWord() {
        return this.endOfWord;
    }

    public final void markEndOfWord() {
        this.endOfWord = true;
    }

    @Override
    public final int hashCode() {
        // The hash uses only the code point; equals is not overridden, so two nodes are still
        // equal only when they are the same object.
        return codePoint;
    }
}
