/*
 * Immutable rating setup: a hint, an int type code and a list of options. Each option pairs
 * display text with an int value.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

/** 满意度评价：提示语、类型（3 为不显示分值文字）和选项 */
public class JXSatisfication {

    /** 评价选项 */
    public static class Option {
        private final String text;
        private final int value;

        public Option(String text, int value) {
            this.text = text;
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }
    }

    private final String hint;
    private final int satisficationType;
    /**
     * Kept by reference, so later edits to the caller's list show through getOptions.
     */
    private final List<Option> options;

    public JXSatisfication(String hint, int satisficationType, List<Option> options) {
        this.hint = hint;
        this.satisficationType = satisficationType;
        this.options = options;
    }

    public String getHint() {
        return hint;
    }

    public int getSatisficationType() {
        return satisficationType;
    }

    public List<Option> getOptions() {
        return options;
    }
}
