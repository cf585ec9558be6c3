/*
 * Holds two constant base URLs for the web service, one for production and one for development.
 */
package it.syreren.android.smychat.syreren;

public class WebServiceUrls {
	public static final String WEB_SERVICE_URL_PRODUCTION 	= "https://sso-ws.chat-backend.example";
	public static final String WEB_SERVICE_URL_DEVELOP 		= "https://sso-ws-dev.chat-backend.example";
}
