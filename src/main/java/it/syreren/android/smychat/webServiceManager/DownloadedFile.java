/*
 * Holds two strings, a file URL and a local file path, which the constructor sets together.
 */
package it.syreren.android.smychat.webServiceManager;

public class DownloadedFile
{
    public String fileUrl;
    public String localFilePath;

    //******************************************************************************************************************
    // CONSTRUCTOR METHODS
    //******************************************************************************************************************

    public DownloadedFile(String fileUrl, String localFilePath)
    {
        super();
        // Both values are stored as given, without checks, so either may be null.
        this.fileUrl = fileUrl;
        this.localFilePath = localFilePath;
    }
}
