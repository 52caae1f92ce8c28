/*
 * Holds a question's id, reason and content, with no behavior.
 */
package com.ixvoro.dating.apps.crush.ui.profile.model;

public class QuestionModel{
    public int id;
    public String reason;
    public String content;
}
