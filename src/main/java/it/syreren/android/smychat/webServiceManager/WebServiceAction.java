package it.syreren.android.smychat.webServiceManager;

import android.os.AsyncTask;

import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("JavaDoc")
public class WebServiceAction extends AsyncTask<Void, Float, Void>
    {
    public URL url;
    public String inputXML;
    public Object inputJSON;
    public String outputXML;
    public String soapAction;
    public JSONObject outputJSON;
    public HttpURLConnection urlConn;
    public WebServiceActionType actionType;
    public WebServiceActionResponseType expectedResponseType;
    public AltoReturnCode result;
    public Runnable parseTask;
    public Runnable postExecuteTask;
    public Runnable progressTask;
    public Runnable customizeConnectionTask;
    public float progress;
    public Object auxObject;
    public Long downloadStartOffset;
    public Long downloadFileExpectedSize;
    public int connectionTimeoutMS;
    public int readTimeoutMS;
    public String downloadLocalFilePath;
    private String cookie;
    public String formDataBoundary;
    public byte [] outputBytes;
    public String responseString;
    public HashMap<String, String> multipartParameters;
    public ArrayList<MultipartFile> outputFiles;
    private byte [] responseData;
    public String outputString;
    /**
     * 50 KB (51,200 bytes) is used as the chunk length for chunked streaming.
     */
    private final int DATA_CHUNK_SIZE = 50 * 1024;          // Size of data chunk to transfer between server and client.
    private final int READ_BUFFER_SIZE = 8 * 1024;          // Input/output read buffer size.

    private final int WRITE_BUFFER_SIZE = 8 * 1024;         // Input/output write buffer size.

    private WeakReference<WebServiceActionDelegate> delegate;

    //******************************************************************************************************************
    // WEB COMMUNICATION METHODS
    //******************************************************************************************************************

    /**
     * The delegate interface
     * @param action The Web Service action to be performed
     * @param progress Float value (between 0 and 1) to indicate the current progress of background operation.
     */
    public interface WebServiceActionDelegate 
    {
        void didProgress(WebServiceAction action, float progress);
    }

    /**
     * Delegate Setter method
     * @param delegate Object notified about the progress of the Web Service Action
     */
    public void setDelegate(WebServiceActionDelegate delegate)
    {
        // Passing null clears the delegate. A delegate is held weakly, so the caller must keep its
        // own reference.
        if (delegate != null)
            this.delegate = new WeakReference<>(delegate);
        else
            this.delegate = null;
    }

    /**
     * Web Service Action Type enum
     * Contains a list of supported Web Service Action types
     */

    public enum WebServiceActionType {
        WEB_SERVICE_ACTION_REST_POST
        , WEB_SERVICE_ACTION_REST_DELETE
        , WEB_SERVICE_ACTION_REST_POST_STREAM
        , WEB_SERVICE_ACTION_REST_GET
        , WEB_SERVICE_ACTION_DOWNLOAD
        , WEB_SERVICE_ACTION_SOAP
        , WEB_SERVICE_ACTION_REST_POST_FORM_URL_ENCODED
        , WEB_SERVICE_ACTION_REST_POST_FORM_DATA
    }

    /**
     * Web Service Action Response Type enum
     * Contains a list of supported Web Service Action response types
     */
    public enum WebServiceActionResponseType {
        WEB_SERVICE_ACTION_RESPONSE_TEXT
        , WEB_SERVICE_ACTION_RESPONSE_JSON
        , WEB_SERVICE_ACTION_RESPONSE_XML
        , WEB_SERVICE_ACTION_RESPONSE_HTML
    }

    /**
     * Background process to handle Web Service operations
     * @param voids Contains input parameters of the operation
     * @return Nothing
     */
    @Override 
    protected Void doInBackground(Void... voids) 
        {

        // Execute web data transfer
        result = postRequestData();
        // JSON, XML and text parsing are chosen by expected response type. The download branch is
        // reached only when the response type is none of those three.
        if (result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
            {

            //manage response data depending on expected action response type.
            if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON)
                result = parseJsonResponseData();
            else if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_XML)
                result = parseXmlResponseData();
            else if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT)
                result = parseTextResponseData();
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD)
                result = parseDownloadResponseData();
            }

        // Run eventual Background Task
        if (parseTask != null && result.returnCode == AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK)
            parseTask.run();

        // No return parameters
        return null;
        }

    /**
     * Invoked when the Web Service call has been completed.
     * Runs the post execute task.
     * @param param Unused parameter
     */
    @Override
    protected void onPostExecute(Void param) 
        {

        // Managed Web operation termination
        postExecuteTask.run();
        }

    /**
     * Invoked when a progress update has been published.
     * Calls delegate didProgress method and the progress task to update bar progress.
     * @param params Float object to indicate the current progress status --> f range from 0 to 1.
     */
    @Override
    protected void onProgressUpdate(Float... params)
        {
        super.onProgressUpdate(params);

        if (delegate != null)
            {
            // The delegate is weakly referenced and may already be gone
            WebServiceActionDelegate listener = delegate.get();
            if (listener != null)
                listener.didProgress(this, params[0]);
            }

        if (progressTask != null)
            progressTask.run();

        }

    //******************************************************************************************************************
    // HTTP OPERATION METHODS
    //******************************************************************************************************************

    /**
     * Method responsible for posting any type of data to the remote web server thru the Web Service call.
     * If successful, it reads the response from the server.
     * Implements HTTP GET, HTTP POST, HTTP DELETE, HTTP POST with form data in stream mode
     * @return An AltoReturnCode object to signal result and additional information
     */
    private AltoReturnCode postRequestData() 
        {

        try 
        {

            // Open HTTP Connection
            urlConn = (HttpURLConnection) url.openConnection();

            // Customize Connection if needed
            if (customizeConnectionTask != null)
                customizeConnectionTask.run();

            //
            // Implement Http Get Operation
            //

            if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_GET)
                {

                // Set connection options and parameters

                urlConn.setDoInput (true);
                urlConn.setUseCaches (false);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
                urlConn.setChunkedStreamingMode(DATA_CHUNK_SIZE);
                urlConn.setRequestMethod("GET");

                // If set, add cookie to HTTP header
                if (cookie != null)
                    urlConn.setRequestProperty ("Cookie", cookie);

                }

            //
            // Implement Http POST Operation
            //
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST)
                {

                // Set connection options and parameters;
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
                urlConn.setRequestMethod("POST");

                // If Request is JSON Data , format string properly
                if (outputJSON != null)
                    {

                    urlConn.setRequestProperty ("Content-Type", "application/json");
                    // The length counts UTF-8 bytes, not characters. A body of "é" is 1 character
                    // but 2 bytes.
                    urlConn.setRequestProperty ("Content-Length", Integer.toString(outputJSON.toString().getBytes("UTF-8").length));

                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(wr, outputJSON.toString());

                    wr.flush ();
                    wr.close (); 
                    }

                }

            //
            // Implement Http DELETE Operation
            //
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_DELETE)
                {

                // Set connection options and parameters
                urlConn.setDoInput (true);
                urlConn.setDoOutput (true);
                urlConn.setUseCaches (false);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
                urlConn.setChunkedStreamingMode(DATA_CHUNK_SIZE);
                urlConn.setRequestMethod("DELETE");

                // If Request is JSON Data , format string properly
                if (outputJSON != null) 
                    {

                    urlConn.setRequestProperty ("Content-Type", "application/json");
                    // The length counts UTF-8 bytes, not characters, matching what
                    // writeOutputStream sends.
                    urlConn.setRequestProperty ("Content-Length", Integer.toString(outputJSON.toString().getBytes("UTF-8").length));

                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(wr, outputJSON.toString());

                    wr.flush ();
                    wr.close ();
                    }

                }

            //
            // Implement Http POST Operation with stream Data
            //
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_STREAM)
                {

                // Set connection options and parameters
                urlConn.setDoInput (true);
                urlConn.setDoOutput (true);
                urlConn.setUseCaches (false);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
                urlConn.setChunkedStreamingMode(DATA_CHUNK_SIZE);
                urlConn.setRequestMethod("POST");

                // If Request is valid
                if (outputBytes.length > 0) 
                    {

                    urlConn.setRequestProperty("Content-Type", "application/octet-stream");

                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(wr, outputBytes);

                    wr.flush ();
                    wr.close (); 
                    }
                }

            //
            // Implement Http Download Operation for a file.
            //
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD) 
                {

                // Set connection options and parameters;
                urlConn.setDoInput (true);
                // No request method is set, so the connection's default GET is used. Caching is
                // enabled only for downloads.
                urlConn.setUseCaches (true);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);

                }

            //
            // Implement Http POST Operation of SOAP Request
            //
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_SOAP)
                {

                // Set connection options and parameters
                urlConn.setDoInput(true);
                urlConn.setDoOutput (true);
                urlConn.setUseCaches (false);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
                urlConn.setChunkedStreamingMode(DATA_CHUNK_SIZE);
                urlConn.setRequestMethod("POST");

                // If XML Request is ok
                if (outputXML != null)
                    {

                    urlConn.setRequestProperty ("Content-Type", "text/xml; charset=utf-8");
                    urlConn.setRequestProperty ("SOAPAction", soapAction);

                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(wr, outputXML);

                    wr.flush ();
                    wr.close (); 
                    }

                }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_URL_ENCODED)
                {

                // Set connection options and parameters;
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches (false);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
                urlConn.setChunkedStreamingMode(DATA_CHUNK_SIZE);
                urlConn.setRequestMethod("POST");

                // If url encoded form data is set, write it to connection
                if (outputString != null)
                    {

                    urlConn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
                    // The length counts UTF-8 bytes of the encoded form string.
                    urlConn.setRequestProperty("Content-Length", Integer.toString(outputString.getBytes("UTF-8").length));

                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(wr, outputString);

                    wr.flush ();
                    wr.close ();
                    }

                }
            else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA)
                {

                // Set connection options and parameters;
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches (false);
                urlConn.setConnectTimeout(connectionTimeoutMS);
                urlConn.setReadTimeout(readTimeoutMS);
                urlConn.setChunkedStreamingMode(DATA_CHUNK_SIZE);
                urlConn.setRequestMethod("POST");

                // Set connection headers
                formDataBoundary = "Boundary-" + UUID.randomUUID().toString();

                urlConn.setRequestProperty("Connection", "Keep-Alive");
                urlConn.setRequestProperty("Charset", "UTF-8");
                urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + formDataBoundary);

                // Format form data
                StringBuilder sb = new StringBuilder();
                if (multipartParameters != null)
                    {
                    // HashMap iteration order is unspecified, so the order of parameters in the
                    // body may vary.
                    for (String key : multipartParameters.keySet())
                    {
                        // Write a parameter name
                        sb.append("--").append(formDataBoundary).append("\r\n");
                        sb.append("Content-Disposition: form-data; name=\"" + key + "\"");
                        sb.append("\r\n").append("\r\n");
                        sb.append(multipartParameters.get(key)).append("\r\n");
                    }
                }

                // outputString is replaced by the formatted body, so any earlier value is lost.
                outputString = sb.toString();

                // Write form data to connection (writeOutputStream closes the stream)
                DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                writeOutputStream(wr, outputString);

                }

            // Get HTTP Web Response Code
            int responseCode;
            try
                {
                // Failure to read a status code is reported as an HTTP error with code 0.
                responseCode = urlConn.getResponseCode();
                }
            catch (IOException e)
                {
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, 0);
                }

            // If HTTP Response Code is OK, try to read Web Response.
            // Execute read operation depending on action type.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)
                {
                int dataLength = 0;

                // Get data length
                dataLength = urlConn.getContentLength();

                // Get Server Readable input stream
                InputStream webInputStream = urlConn.getInputStream ();

                // Transform input stream to byte
                if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD) 
                    {

                    boolean resume = false;

                    // downloadStartOffset is unboxed, so it must be non-null for downloads. The
                    // file is appended only when an offset exists and the server answers 206. A
                    // 200 reply rewrites the file from the start.
                    if (downloadStartOffset > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL)
                        resume = true;

                    try 
                        {
                        downloadInputStream(webInputStream, dataLength, resume);
                        } 
                    catch (Exception e)
                        {
                        // A download failure gives a generic error without a response code.
                        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_GENERIC);
                        }

                    }
                // A read cut short by cancel gives no data, so it is not reported as OK.
                else if ((responseData = readInputStream(webInputStream, dataLength)) == null)
                    return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_GENERIC);

                } 
            else // HTTP Response not ok, return HTTP error with response code
                {
                return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, responseCode);
                }

            } 
        catch (Exception e)
            {
            // Any other exception, including a null url or unset fields, ends in a generic error
            // with code 0.
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_GENERIC, 0);
            }

        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);

        }

    /**
     * Method responsible for parsing JSON data found in the remote web server response to the Web Service call
     * @return An AltoReturnCode object to signal result and additional information
     */
    private AltoReturnCode parseJsonResponseData() 
        {

        if (responseData.length == 0)
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);

        responseString = new String(responseData);

        // A body that is exactly the quoted literal "true" or "false" becomes the plain String
        // "true" or "false", not a JSON value.
        if (responseString.equalsIgnoreCase("\"true\""))
            inputJSON = "true";
        else if (responseString.equalsIgnoreCase("\"false\""))
            inputJSON = "false";
        else
            {
            Boolean failed = true;
            try
                {
                inputJSON = new JSONArray(new String(responseData, Charset.forName("UTF-8")));
                }
            catch (JSONException ex)
                {
                failed = false;
                }

            // The JSONObject fallback runs only while inputJSON is still null, so inputJSON must
            // be null when the task starts.
            if (inputJSON == null)
                {
                try
                    {
                    inputJSON = new JSONObject(new String(responseData, Charset.forName("UTF-8")));
                    }
                catch (JSONException ex2)
                    {
                    return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);

                    }
                }
            }

        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);

        }

    /**
     * Method responsible for parsing XML data found in the remote web server response to the Web Service call
     * @return An AltoReturnCode object to signal result and additional information
     */
    private AltoReturnCode parseXmlResponseData() 
        {

        if (responseData.length == 0)
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);

        else if ((responseString = new String(responseData)).startsWith("<?xml"))
            inputXML = responseString;
        else
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);

        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK);

        }

    /**
     * Method responsible for parsing plain text data found in the remote web server response to the Web Service call
     * @return An AltoReturnCode object to signal result and additional information
     */
    private AltoReturnCode parseTextResponseData() 
        {

        if (responseData.length == 0) 
            return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);

        responseString = new String(responseData);

        // The text is returned inside the return code as well as stored in responseString.
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, responseString);

        }

    /**
     * Method responsible for parsing binary data found in the remote web server response to the Web Service call
     * @return An AltoReturnCode object to signal result and additional information
     */
    private AltoReturnCode parseDownloadResponseData() 
        {
        // No data is parsed; the downloaded file is at downloadLocalFilePath.
        return new AltoReturnCode(AltoReturnCode.Codes.WEB_SERVICE_MANAGER_OK, null);
        }

    /**
     * Method responsible for reading the input stream.
     * Transform the input stream to a byte array
     * Handle progress bar index update if data length is known
     * @param is Input stream, dataLength data content length
     * @return The input stream data converted to a byte array
     */
    private byte [] readInputStream(InputStream is, int dataLength) throws IOException
        {

        ByteArrayOutputStream data = new ByteArrayOutputStream();

        byte[] chunk = new byte[READ_BUFFER_SIZE];
        int totalBytesRead = 0;
        int bytesRead;
        float prevProgress = 0;

        while ((bytesRead = is.read(chunk)) != -1)
            {

            data.write(chunk, 0, bytesRead);
            totalBytesRead += bytesRead;

            // Handle Progress update if > 1%.
            if (dataLength > 0) 
                {
                progress = (float) totalBytesRead / dataLength;
                // Updates fire only after more than 1% of progress, or on completion. With
                // 1,000,000 bytes and 8 KB reads (about 0.82% each), that is about every second
                // read.
                if (((progress - prevProgress) > 0.01f) || progress == 1.0f)
                    {
                    // Update UI progress bar
                    publishProgress(progress);
                    // Store last progress
                    prevProgress = progress;
                    }
                }

            // Handle user abort
            if (isCancelled())
                return null;

            }   

        // Close the read stream
        data.close();

        return data.toByteArray();

        }

    /**
     * Method responsible for reading and streaming the input stream directly to local download path
     * Handle progress bar index update if data length is known
     * @param is Input stream, dataLength data content length
     * @return The local file path
     */
    private String downloadInputStream(InputStream is, int dataLength, boolean resumeDownload) throws Exception
        {

        AltoUtil.Companion.createFolderForFile(downloadLocalFilePath);

        // Create new local file stream
        File localFile = new File(downloadLocalFilePath);
        // In resume mode the file is opened for appending, so the new bytes follow those already
        // on disk.
        FileOutputStream fos = new FileOutputStream(localFile, resumeDownload);

        byte[] chunk = new byte[READ_BUFFER_SIZE];
        int totalBytesRead = 0;
        int bytesRead;
        float prevProgress = 0;

        while ((bytesRead = is.read(chunk)) != -1)
            {
            // Write to output file
            fos.write(chunk, 0, bytesRead);

            totalBytesRead += bytesRead;

            // Handle Progress update if > 1%.
            if (dataLength > 0)
                {
                if (resumeDownload)
                    progress = (float)(totalBytesRead + downloadStartOffset) / downloadFileExpectedSize;
                else
                    progress = (float) totalBytesRead / dataLength;

                if (((progress - prevProgress) > 0.01f) || progress == 1.0f)
                    {
                    // Update UI progress bar
                    publishProgress(progress);
                    // Store last progress
                    prevProgress = progress;
                    }
                }

            // Handle user abort
            if (isCancelled()) 
                {
                fos.close();
                return null;
                }

            }

        fos.flush();
        // Syncing before closing makes sure the file is on disk before the result is reported.
        fos.getFD().sync(); // Force the data to be written to disk.

        fos.close(); // Close the write stream

        return downloadLocalFilePath;

        }

    /**
     * Method responsible for writing the string data, followed by any output files, to the output stream.
     * Handle progress bar index update if data length is known
     * @param os Output stream, stringData data to write
     */
    private void writeOutputStream(DataOutputStream os, String stringData) throws IOException 
        {

        // Set strings input stream
        InputStream is = new ByteArrayInputStream(stringData.getBytes("UTF-8"));

        // Retrieve content
        int dataLength = stringData.length();

        if (outputFiles != null) 
            {
            for (MultipartFile file : outputFiles)
                dataLength += (file.file.length() - file.getFileOffset());
            }

        byte[] chunk = new byte[WRITE_BUFFER_SIZE];
        long totalBytesWrite = 0;
        int bytesWritten;
        float prevProgress = 0;

        // Read / Write Strings
        while ((bytesWritten = is.read(chunk)) != -1) 
            {

            os.write(chunk, 0, bytesWritten);
            totalBytesWrite += bytesWritten;

            // Handle Progress update if > 1%.
            if (dataLength > 0)
                {
                progress = (float) totalBytesWrite / dataLength;
                if (((progress - prevProgress) > 0.01f) || progress == 1.0f)
                    {
                    // Update UI progress bar
                    publishProgress(progress);
                    // Store last progress
                    prevProgress = progress;
                    }
                }

            }

        // If File(s) are present, write them to connection
        if (outputFiles != null) 
            {
            // The running byte count is passed through each file in turn, so progress keeps
            // growing across files.
            for (MultipartFile file : outputFiles)
                totalBytesWrite = writeOutputFile(os, file, dataLength, totalBytesWrite);
            }

        // If form data is used, add closing boundary
        if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA) 
            {

            // The closing boundary is written only for form data, after all parameters and files.
            String finalBoundary = "--" + formDataBoundary + "--\r\n";
            InputStream bis = new ByteArrayInputStream(finalBoundary.getBytes("UTF-8"));

            while ((bytesWritten = bis.read(chunk)) != -1) 
                os.write(chunk, 0, bytesWritten);

            }

        // Close the write stream
        os.close();    

        }

    private long writeOutputFile(DataOutputStream os, MultipartFile file, long dataLength, long bytesAlreadyWritten) throws IOException 
        {

        byte[] chunk = new byte[WRITE_BUFFER_SIZE];
        long totalBytesWrite = 0;
        int bytesWritten;
        float prevProgress = 0;

        // The count starts from bytes already written, so progress continues from the string data
        // and earlier files.
        totalBytesWrite = bytesAlreadyWritten;

        String boundary = formDataBoundary;
        String crlf = "\r\n";

        // Set HTTP Form Data Header Parameters
        String contentDisposition = "Content-Disposition: form-data; name=\"" + file.formFileName + "\"; filename=\"" + file.file.getName() + "\"";
        String formDataHeader = "--" + boundary + crlf +
            contentDisposition + crlf +
            "Content-Transfer-Encoding: binary" + crlf + crlf;

        // Write HTTP Form Data Header
        InputStream ibh = new ByteArrayInputStream(formDataHeader.getBytes("UTF-8"));

        while ((bytesWritten = ibh.read(chunk)) != -1)
            {
            os.write(chunk, 0, bytesWritten);
            totalBytesWrite += bytesWritten;
            }

        // Set input and output file stream
        FileInputStream fis = new FileInputStream(file.file);
        Long fileOffset = file.getFileOffset();

        // Skip data chunks previously sent
        if (fileOffset > 0)
            fis.getChannel().position(fileOffset);

        // Read / Write file
        while ((bytesWritten = fis.read(chunk)) != -1)
            {

            os.write(chunk, 0, bytesWritten);
            totalBytesWrite += bytesWritten;

            // Handle Progress update if > 1%.
            if (dataLength > 0)
                {
                // The offset is added to both sides so a resumed upload shows overall progress;
                // dataLength already excludes the offset. With dataLength 1000, offset 500 and 500
                // bytes written, progress is (500 + 500) / (1000 + 500) ≈ 0.67.
                progress = (float) (fileOffset + totalBytesWrite) / (dataLength + fileOffset);
                if (((progress - prevProgress) > 0.01f) || progress == 1.0f)
                    {
                    // Update UI progress bar
                    publishProgress(progress);
                    // Store last progress
                    prevProgress = progress;
                    }
                }

            // Handle user abort
            if (isCancelled()) 
                {
                fis.close();
                return totalBytesWrite;
                }

            }

        fis.close();

        // Write Closing HTTP Form Data Header
        String closingBoundary = crlf;
        InputStream cbh = new ByteArrayInputStream(closingBoundary.getBytes("UTF-8"));

        while ((bytesWritten = cbh.read(chunk)) != -1)
            {
            os.write(chunk, 0, bytesWritten);
            totalBytesWrite += bytesWritten;
            }

        return totalBytesWrite;
        }

    private void writeOutputStream(DataOutputStream os, byte[] binaryData) throws IOException 
        {

        // Set strings input stream
        InputStream is = new ByteArrayInputStream(binaryData);

        // Retrieve content
        int dataLength = binaryData.length;

        byte[] chunk = new byte[WRITE_BUFFER_SIZE];
        int totalBytesWrite = 0;
        int bytesWritten;
        float prevProgress = 0;

        // Read / Write Strings
        while ((bytesWritten = is.read(chunk)) != -1) 
            {

            os.write(chunk, 0, bytesWritten);

            // Bytes are counted only when the length is positive, and that always holds inside
            // this loop.
            if (dataLength > 0)
                {
                totalBytesWrite += bytesWritten;
                progress = (float) totalBytesWrite / dataLength;
                if (((progress - prevProgress) > 0.01f) || progress == 1.0f) 
                    {
                    // Update UI progress bar
                    publishProgress(progress);
                    // Store last progress
                    prevProgress = progress;
                    }
                }

            }

        // Close the write stream
        os.close();    

        }

    public void setCookie(String _cookie) 
        {
        cookie = _cookie;
        }

    //******************************************************************************************************************
    // WEB SERVICE ABORT METHODS
    //******************************************************************************************************************

    @Override
    protected void onCancelled(Void param)
        {
        super.onCancelled(param);
        handleCancel();
        }

    @Override
    protected void onCancelled()
        {
        super.onCancelled();
        handleCancel();
        }

    private void handleCancel()
        {
        // Dropping the delegate stops further didProgress calls after cancellation.
        delegate = null;
        }

    //******************************************************************************************************************
    // WEB COMMUNICATION MANAGER METHODS
    //******************************************************************************************************************
    public void start() 
        {
        // Runs on the shared thread pool, so several actions can run in parallel instead of one
        // after another.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
