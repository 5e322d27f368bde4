package com.d2002.misc.swing2.jProgressReport;

/**
 * Lets a task report progress to the user and ask questions. Each displayQuestion and displayTree
 * variant returns the user's answer as a String.
 */
public interface IProgressReport {

    /**
     * Display progress report
     * @param comment
     * @param percent
     */
    public abstract void displayProgressReport(String comment, int percent);

    /**
     * Display Information
     * @param comment
     */
    public abstract void displayInformation(String comment);

    /**
     * Display Exclamation
     * @param comment
     */
    public abstract void displayExclamation(String comment);

    /**
     * Display Question
     * @param comment
     * @return
     */
    public abstract String displayQuestion(String comment);

    /**
     * Display Question
     * @param comment
     * @param preselect
     * @return
     */
    public abstract String displayQuestion(String comment, String preselect);

    /**
     * Display Question
     * @param comment
     * @param choices
     * @return
     */
    public abstract String displayQuestion(String comment, String[] choices);

    /**
     * Display Tree
     * @param comment
     * @param items
     * @return
     */
    public abstract String displayTree(String comment, String[] items);

}
