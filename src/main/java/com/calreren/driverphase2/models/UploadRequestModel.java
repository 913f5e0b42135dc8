/*
 * Upload model whose only member, getFile, returns null.
 */
package com.calreren.driverphase2.models;

import java.io.File;

public class UploadRequestModel {
    public File getFile()
    {
        return null;
    }
}
