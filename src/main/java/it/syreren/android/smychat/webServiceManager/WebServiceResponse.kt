/*
 * Turns a JSON object from the web service into a typed response: a numeric code mapped to
 * ResponseCode, plus an optional message, optional exception text and an untyped extra payload.
 * initWithDictionary is the only shown code that assigns responseCode. An instance built with the
 * bare constructor throws from isSuccess because its lateinit code was never set.
 */
package it.syreren.android.smychat.webServiceManager

import org.json.JSONObject

class WebServiceResponse {

    lateinit var responseCode: ResponseCode
    var message: String? = null
    var exceptionMessage: String? = null
    var auxObject: Any? = null

    enum class ResponseCode(val value: Int) {

        Ok(0),
        Error(1),
        Conflict(2),
        Unauthorized(3);

        companion object {
            /**
             * A linear scan over the four codes. A null input, or a value with no match such as 7,
             * returns null, and initWithDictionary then turns the whole response into null.
             */
            fun init(value: Int?): ResponseCode? {
                for (responseValue in ResponseCode.values()) {
                    if (value != null && responseValue.value == value) {
                        return responseValue
                    }
                }
                return null
            }
        }

    }

    companion object {
        fun initWithDictionary(dataDictionary: JSONObject) : WebServiceResponse? {
            // A missing or non-Int responseCode makes the whole response null. An absent key, like
            // a JSON null that fails the casts, leaves its field null.
            val responseCode = ResponseCode.init(dataDictionary.opt("responseCode") as? Int) ?: return null

            val response = WebServiceResponse()
            response.responseCode = responseCode
            response.message = dataDictionary.opt("message") as? String
            response.exceptionMessage = dataDictionary.opt("exceptionMessage") as? String
            // Keeps whatever opt returns, such as a JSONObject, JSONArray or primitive, for the
            // caller to cast.
            response.auxObject = dataDictionary.opt("auxObject")

            return response
        }
    }

    fun isSuccess(): Boolean {
        return this.responseCode == ResponseCode.Ok
    }
}
