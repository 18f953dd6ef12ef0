package com.cisco.jabberguest;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to handle link creation (HTTP Post) and deletion (HTTP Delete)
 * This servlet will call the Link Manager, which will call the Jabber Guest REST API.
 * 
 *
 */
public class LinkServlet extends HttpServlet {
	
	private static final long serialVersionUID = -2731127960690900498L;
	
	private LinkManager linkManager;
	
	/**
	 * HTTP POST handler (to create a Jabber Guest link)
	 * Reads the "destination", "callerName" and "displayName" request parameters.
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		String destination = request.getParameter("destination");
	    String requestPath = UUID.randomUUID().toString(); //random identifier used as the call URL path
	    String callerName = request.getParameter("callerName");
	    
	    if( callerName == null || callerName.equals("")) {
	    	callerName = request.getUserPrincipal().getName(); //fall back to authenticated principal name
	    } 

	    String displayName = request.getParameter("displayName");
	    if( displayName == null || displayName.equals("")) {
	    	displayName = "(name not available)";
	    } 
	    
	    Date validBefore = new Date(new Date().getTime() + 600 * 1000);
	    Date validAfter = null;
	    
	    String linkUrl = linkManager.createLink(destination, callerName, displayName, requestPath, validAfter, validBefore);    
	    
	    PrintWriter out = response.getWriter();
	    
	    if( linkUrl != null) {
	      System.out.println("Created url: " + linkUrl);    
	      request.getSession().setAttribute("linkUrl", linkUrl);
	      response.setContentType( "text/javascript" );
	      JsonObject linkObject = new JsonObject()
	          .add("restUrl", linkUrl)
	          .add("callUrl", "https://" + linkManager.getServer() + "/call/" + requestPath);	      
	      out.println(linkObject.toString());
	    } else {
	      out.println("Error creating link");
	      response.setStatus(500);
	    }	    	    
	    out.flush();
	    out.close();
	}
	
	/**
	 * HTTP DELETE handler (to delete a Jabber Guest link)
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String linkUrl = (String) req.getSession().getAttribute("linkUrl");
		if(linkUrl != null) {
			linkManager.deleteLink(linkUrl);
		}
	}

	/**
	 *  Servlet init method
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		String server = config.getInitParameter("server");
		String username = config.getInitParameter("username");
		String password = config.getInitParameter("password");
		
		if( server != null && username != null && password != null) {
			linkManager = new LinkManager(server, username, password);
		} else {
			System.out.println("Please specify server, username, and password properties in servlet init");
		}
		
		super.init(config);
	}

}
