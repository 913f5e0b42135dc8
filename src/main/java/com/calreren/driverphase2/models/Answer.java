/*
 * Pairs an answer's id string with its text. init reads both from JSON and leaves either one null
 * when its key is missing.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import static com.calreren.driverphase2.services.JsonService.*;

public class Answer {

    public String AnswerGuid;
    public String AnswerText;

    public static Answer init(JsonObject jo) {
        Answer answer = new Answer();
        answer.AnswerGuid = asString(getProperty(jo, "AnswerGuid"), null);
        answer.AnswerText = asString(getProperty(jo, "AnswerText"), null);
        return answer;
    }

}
