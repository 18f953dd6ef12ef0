/*
 * Wraps a server's link REST endpoint, using one set of basic-auth credentials for both calls.
 * createLink builds a JSON link, POSTs it and returns the Location header, or null on failure.
 * deleteLink sends DELETE to such a URL and reports success as a boolean. Errors are printed to
 * stdout, not thrown.
 */
package com.cisco.jabberguest;

import com.eclipsesource.json.JsonObject;
import com.github.kevinsawicki.http.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to make the Jabber Guest REST API HTTP calls for creating and deleting call links
 * 
 */
public class LinkManager {
	private String server;
	private String accountName;
	private String accountPassword;
	private String linksUrl;
	
	public LinkManager(String server, String accountName, String accountPassword) {
		this.server = server;
		this.accountName = accountName;
		this.accountPassword = accountPassword;
		// The server value sits between the scheme and the fixed path, so it should hold only a
		// host.
		this.linksUrl = "https://" + this.server + "/cjg-api/rest/links";
	}
	
	public String createLink(String destination, String callerName, String displayName, String requestPath, Date validAfter, Date validBefore) {
		// A null display name or request path falls back to the destination.
		if( displayName == null) displayName = destination;
		if( requestPath == null) requestPath = destination;
		
		JsonObject linkObject = new JsonObject()
			.add("isEnabled", true)
			.add("destination", destination)
			.add("displayName", displayName)
			.add("callerName", callerName)
			.add("requestPath", requestPath);
		
		if(validAfter != null) linkObject.add("validAfter", dateToJSON(validAfter));
		if(validBefore != null) linkObject.add("validBefore", dateToJSON(validBefore));		
		try {				
			HttpRequest r = HttpRequest.post(this.linksUrl)
					.contentType("application/json")
					.accept("application/json")
					.basic(accountName, accountPassword)
					.send(linkObject.toString());			
			
			// Only 201 counts as success; the Location header it returns is the link's REST URL,
			// which deleteLink later takes.
			if( r.code() == 201) {
				return r.header("Location");
			} else {
				System.out.println("Error creating link: " + r.code());				
			}				
		} catch(Exception e) {
			// Any exception yields null, as a non-201 status does.
			System.out.println("Exception creating link: " + e.getMessage());
		}
		return null;
	}
	
	public boolean deleteLink(String url) {
		try {				
			HttpRequest r = HttpRequest.delete(url)
					.basic(accountName, accountPassword);
			
			int response = r.code();
			
			// Only 204 counts as success; any other status returns false.
			if( response == 204) {
				System.out.println("Link deleted successfully.");
				return true;
			} else {
				System.out.println("Error deleting link: " + response);				
			}				
		} catch(Exception e) {
			System.out.println("Exception deleting link: " + e.getMessage());
		}
		return false;
	}
	
	private static String dateToJSON(Date d) {
		  // Formats in UTC with a literal Z, so 10:00 in UTC+2 becomes 08:00:00.000Z.
		  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		  df.setTimeZone(TimeZone.getTimeZone("UTC"));

		  return df.format(d);
	}
	
	/**
	 * main method for local testing only
	 */
	public static void main(String[] args) {		
		LinkManager linkManager = new LinkManager(args[0], args[1], args[2]);
		
		// The link expires 600 seconds, or ten minutes, after now.
		String linkUrl = linkManager.createLink("121212","jsmith","Another link","zzz106", new Date(), new Date(new Date().getTime() + 600 * 1000));
		System.out.println("Url: " + linkUrl);	
	}

	public String getServer() {
		return this.server;
	}

}
