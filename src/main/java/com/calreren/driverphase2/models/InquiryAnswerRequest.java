/*
 * Holds one answer identifier, set by the constructor or left null by the no-argument one.
 */
package com.calreren.driverphase2.models;

public class InquiryAnswerRequest {
    public String AnswerGuid;

    public InquiryAnswerRequest() {

    }

    public InquiryAnswerRequest(String answerGuid) {
        AnswerGuid = answerGuid;
    }
}
