/*
 * Two int constants, 1 for success and 0 for error, rather than an enum type.
 */
package it.syreren.android.smychat.webServiceManager;

public class WebServiceEnums
    {
    /**
     * Web service call result
     */
    public static final int kWebServiceCallResult_Success = 1;
    public static final int kWebServiceCallResult_Error     = 0;

    }
