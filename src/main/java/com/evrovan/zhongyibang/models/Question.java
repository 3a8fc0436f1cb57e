/*
 * Holds one questionnaire item: a title and an answer type that picks one of two fixed five-choice
 * scales, plus an optional alternate title and type that backup swaps in, dropping the first pair.
 */
package com.evrovan.zhongyibang.models;

public class Question {
    /**
     * Frequency scale, from never to always.
     */
    public static final String[] Q1 = {"没有", "很少", "有时", "经常", "总是"};
    /**
     * Degree scale, from not at all to extremely.
     */
    public static final String[] Q2 = {"根本不", "有一点", "有些", "相当", "非常"};
    private String backuptitle;
    private int backuptype;
    private String title;
    private int type;

    public Question(String title, int type) {
        this(title, type, null, 0);
    }

    public Question(String title, int type, String backuptitle, int backuptype) {
        this.title = title;
        this.type = type;
        this.backuptitle = backuptitle;
        this.backuptype = backuptype;
    }

    /**
     * For questions built with the two-argument constructor, this sets title to null and type to
     * 0, so getAnswers then returns null.
     */
    public void backup() {
        this.title = this.backuptitle;
        this.type = this.backuptype;
    }

    public String getBackuptitle() {
        return this.backuptitle;
    }

    /**
     * Returns the shared static arrays themselves, so changing an element changes the answers of
     * every question; types other than 1 and 2 give null.
     */
    public String[] getAnswers() {
        switch (this.type) {
            default:
                return null;
            case 1:
                return Q1;
            // Case 2 leaves the switch and reaches the return of Q2 below.
            case 2:
        }
        return Q2;
    }

    public String getTitle() {
        return this.title;
    }

    public int getType() {
        return this.type;
    }
}
