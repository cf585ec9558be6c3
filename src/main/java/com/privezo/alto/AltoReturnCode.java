/*
 * A result holder that pairs a Codes status with an optional payload object or HTTP status code.
 * Each constructor fills only the fields for its own case and leaves the rest null or 0. No
 * constructor takes message, so it is set directly on the field.
 */
package com.privezo.alto;

public class AltoReturnCode {
    public Codes returnCode;
    public String message;
    public Object object;
    /**
     * Stays 0 unless the object was built with the HTTP-code constructor.
     */
    public int httpReturnCode;

    public AltoReturnCode(Codes returnCode, Object object) {
        this.returnCode = returnCode;
        this.object = object;
    }

    public AltoReturnCode(Codes returnCode, int httpReturnCode) {
        this.returnCode = returnCode;
        this.httpReturnCode = httpReturnCode;
    }

    public AltoReturnCode(Codes returnCode) {
        this.returnCode = returnCode;
    }

    public enum Codes {
        WEB_SERVICE_MANAGER_OK,
        WEB_SERVICE_MANAGER_ERROR_GENERIC,
        WEB_SERVICE_MANAGER_ERROR_HTTP,
        WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE,
        WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER,
        WEB_SERVICE_MANAGER_ERROR_PARSING
    }

}
