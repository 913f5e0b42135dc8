/*
 * Extends GenericResponse with a list of Answer objects; no parser is defined here.
 */
package com.calreren.driverphase2.models;

import java.util.List;

public class InquiryResponse extends GenericResponse {
    public List<Answer> Answers;
}
