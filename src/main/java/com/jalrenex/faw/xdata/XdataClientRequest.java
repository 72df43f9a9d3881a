/*
 * Client for a remote "xdata" HTTP service. Every public call builds an endpoint URL under baseUrl
 * and, for most calls, POSTs a form-encoded body, with the session cookie where a session is
 * needed. It then requires HTTP 200 and reads back exactly one Java-serialized object through a
 * class filter. signOn returns the cookie string that later calls take as sessionId. process
 * returns a response ID, which open, getOutputColumns, isEof, getNext and close use to page
 * through result rows, and generateXML chains those calls into SAX events. Each call stores its
 * connection and object stream in instance fields and releases them in its own finally block, and
 * every failure surfaces as a GenException with a numeric code.
 */
package com.jalrenex.faw.xdata;

import com.jalrenex.faw.common.LogManager;
import com.jalrenex.faw.intref2.IDF_Data;
import com.jalrenex.faw.util.GenEncrypt;
import com.jalrenex.faw.util.GenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.StringTokenizer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XdataClientRequest
{
	/**
	 * A value that can be passed as signOn's authType; it is then sent as "AuthType=channel".
	 */
	public static final String CHANNEL_AUTH_TYPE = "channel";

	/**
	 * Object stream over the current response body. It is shared by all calls on this instance and
	 * closed in each call's finally block, so one instance carries one request at a time.
	 */
	private ObjectInputStream in = null;
	/**
	 * Connection of the call in progress. Each method replaces it, so a second call running at
	 * once on the same instance would swap out the connection the first call is using. The finally
	 * blocks disconnect it unless processExtended has set it to null.
	 */
	private HttpURLConnection requestConnection = null;
	/**
	 * Target URL of the last signOn, signOff, getProperty or setProperty call; the other calls
	 * build their URL in a local variable instead.
	 */
	URL requestUrl = null;

	/**
	 * Deserialization filter pattern: classes in com.jalrenex.faw and its subpackages, and in java
	 * and its subpackages, are allowed, and "!*" rejects every other class. A rejected class makes
	 * readObject throw InvalidClassException, which the callers' generic catch turns into error
	 * -4010.
	 */
	private static final ObjectInputFilter RESPONSE_FILTER = ObjectInputFilter.Config.createFilter("com.jalrenex.faw.**;java.**;!*");

	/**
	 * Wraps a response body in an ObjectInputStream with RESPONSE_FILTER installed before any
	 * readObject call, so the filter applies to the first object read and to everything nested
	 * inside it.
	 */
	private static ObjectInputStream openResponseStream(InputStream stream) throws IOException
	{
		ObjectInputStream ois = new ObjectInputStream(stream);
		ois.setObjectInputFilter(RESPONSE_FILTER);
		return ois;
	}
	
	/**
	 * Posts credentials to xdata/OpenSession and returns the session cookie taken from the
	 * response headers, but only when the returned XdataClientSession reports success. The
	 * returned string (for example "JSESSIONID=abc") is what the other methods expect as
	 * sessionId; it is null if no matching cookie was set.
	 */
	public String signOn(String baseUrl, String userId, String password, String region, String appName, String authType) throws GenException
	{		
		String ret = "";
		
		try
		{		
			// userId, password and baseUrl are mandatory; a null or empty value fails with -4002
			// before any network traffic. region, appName and authType are optional.
			if(baseUrl == null || baseUrl.length() < 1 || userId == null || userId.length() < 1 || password == null || password.length() < 1)
				throw new GenException(-4002, "Invalid base URL / user ID / password !");
			
			StringBuffer paramBuf = new StringBuffer();
			
			// Values are URL-encoded as UTF-8, so userId "a b" and password "p&q" become
			// "UserName=a+b&Password=p%26q" and cannot break the form syntax.
			paramBuf.append("UserName=" + URLEncoder.encode(userId, StandardCharsets.UTF_8) + "&Password=" +  URLEncoder.encode(password, StandardCharsets.UTF_8));
				
			// Each optional parameter is appended only when non-null and non-empty, so the server
			// never sees an empty Region, AppName or AuthType field.
			if(region != null && region.length() > 0)
			{	paramBuf.append("&Region=" + URLEncoder.encode(region, StandardCharsets.UTF_8)); }
			if(appName != null && appName.length() > 0)
			{	paramBuf.append("&AppName=" + URLEncoder.encode(appName, StandardCharsets.UTF_8)); }
			if(authType != null && authType.length() > 0)
			{ paramBuf.append("&AuthType=" + URLEncoder.encode(authType, StandardCharsets.UTF_8)); }
		
			if(baseUrl.endsWith("/"))
				requestUrl = new URL(baseUrl + "xdata/OpenSession?");
			else
				requestUrl = new URL(baseUrl + "/xdata/OpenSession?");
			
			// Opening the connection sends nothing yet; the request goes out when the output
			// stream is written or the response code is read.
			requestConnection = (HttpURLConnection) requestUrl.openConnection();
			requestConnection.setUseCaches(false);
			// Enabling output makes HttpURLConnection send the body as a POST instead of a GET.
			requestConnection.setDoOutput(true);

			// The body is built in memory first so its exact byte length is known before the
			// Content-Length header is set.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);

			pw.print(paramBuf.toString());
			pw.flush();
			pw.close();
			
			// buffer.size() counts bytes, not characters, so the header matches what writeTo sends
			// even if the default charset encodes some characters in several bytes.
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size() ) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			// getResponseCode sends the request and blocks for the status line; anything other
			// than 200 becomes -4007 carrying the code, and the body is never deserialized.
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());
			
			// Headers are read before the body, and the cookie is kept only until the session
			// status below confirms success.
			ret = readCookie(requestConnection);
			Object generic = null;
			
			in = openResponseStream(requestConnection.getInputStream());
			
			// The server answers with one serialized object: an XdataClientSession on normal
			// completion, or an exception object describing a server-side failure.
			generic = in.readObject();
			if(generic instanceof XdataClientSession)
			{
				XdataClientSession session = (XdataClientSession) generic;
				if(session.getStatus())
					return ret;
				else
					throw new GenException(-4008, "SignOn Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				// Any other object is treated as an exception. A non-exception object fails the
				// cast, and a null fails on getMessage; both land in the generic catch as -4010.
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}		
		}
		catch (GenException x)
		{
			// Rethrown unchanged so that codes such as -4002, -4007, -4008 or a server-sent
			// GenException are not wrapped into -4010 by the next catch.
			throw (x);
		}
		catch (Exception e)
		{
			// I/O errors, malformed URLs, filter rejections and cast failures all collapse into
			// -4010 with the original message.
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			// Cleanup errors are swallowed so they cannot hide the result or the exception already
			// leaving the try block.
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}		

	/**
	 * Ends the session named by sessionId via xdata/CloseSession. No body is written and output is
	 * not enabled, so the request goes out as a GET carrying only the cookie.
	 */
	public void signOff(String baseUrl, String sessionId) throws GenException
	{
		try
		{								
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1)
				throw new GenException(-4002, "Invalid base URL / session ID !");
									
			Object generic = null;
			
			if(baseUrl.endsWith("/"))
				requestUrl = new URL(baseUrl + "xdata/CloseSession");
			else
				requestUrl = new URL(baseUrl + "/xdata/CloseSession");
			
			requestConnection = (HttpURLConnection) requestUrl.openConnection();
			// sessionId is sent verbatim as the Cookie header, so it must already be in
			// "name=value" form, as returned by signOn.
			requestConnection.setRequestProperty("Cookie", sessionId);
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());			
			
			in = openResponseStream(requestConnection.getInputStream());
			generic = in.readObject();
			if(generic instanceof XdataClientSession)
			{
				XdataClientSession session = (XdataClientSession) generic;
				if(session.getStatus())
				    return; 
				else
					throw new GenException(-4008, "SignOff Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}

/**
 * Asks xdata/GetProperty for one named property of the session and returns it from the returned
 * session's parameters under the same key.
 */
public String getProperty(String baseUrl, String sessionId, String key) throws GenException
	{
		try
		{
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || key == null || key.length() < 1)
				throw new GenException(-4002, "Invalid base URL / session ID / key !");

			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("PropertyName=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
			if(baseUrl.endsWith("/"))
				requestUrl = new URL(baseUrl + "xdata/GetProperty?");
			else
				requestUrl = new URL(baseUrl + "/xdata/GetProperty?");
			
			requestConnection = (HttpURLConnection) requestUrl.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);
			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();
		
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size())) ;
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			Object generic = null;

			in = openResponseStream(requestConnection.getInputStream());			
			generic = in.readObject();
			
			if(generic instanceof XdataClientSession)
			{
				XdataClientSession session = (XdataClientSession) generic;
				// The parameter is cast to String, so a non-String value fails the cast and
				// surfaces as -4010; a missing key returns whatever getSessionParam yields for it.
				if(session.getStatus())
				    return (String) session.getSessionParam(key);
				else
					throw new GenException(-4008, "GetProperty Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}

	/**
	 * Sends a property name and value to xdata/SetProperty. All four arguments must be non-empty,
	 * so an empty string cannot be stored through this call.
	 */
	public String setProperty(String baseUrl, String sessionId, String key, String value) throws GenException
	{
		try
		{				
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 
					|| key == null || key.length() < 1 || value == null || value.length() < 1)
				throw new GenException(-4002, "Invalid base URL / session ID / key / value!");
				
			StringBuffer paramBuf = new StringBuffer();	
			
			// Both name and value are UTF-8 URL-encoded; key "a=b" and value "1&2" go out as
			// "PropertyName=a%3Db&PropertyValue=1%262".
			paramBuf.append("PropertyName=" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "&PropertyValue=" +  URLEncoder.encode(value, StandardCharsets.UTF_8));
			if(baseUrl.endsWith("/"))
				requestUrl = new URL(baseUrl + "xdata/SetProperty?");
			else
				requestUrl = new URL(baseUrl + "/xdata/SetProperty?");
			
			requestConnection = (HttpURLConnection) requestUrl.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);
			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();
		
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();			
			
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			Object generic = null;
			
			in = openResponseStream(requestConnection.getInputStream());
			
			generic = in.readObject();
			if(generic instanceof XdataClientSession)
			{
				XdataClientSession session = (XdataClientSession) generic;
				// Returns the value the server's session now holds for key, not the argument, so
				// the caller sees what was actually stored.
				if(session.getStatus())
				    return (String) session.getSessionParam(key);
				else
					throw new GenException(-4008, "SetProperty Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}

	/**
	 * Checks with xdata/IsActive whether the session is still alive. Unlike the other calls, a
	 * false status returns false instead of throwing -4008; only transport, server-exception or
	 * format failures throw.
	 */
	public boolean isSessionValid(String baseUrl, String sessionId) throws GenException
	{
		try
		{
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1)
				throw new GenException(-4002, "Invalid base URL / session ID !");
			
			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/IsActive");
			else
				url = new URL(baseUrl + "/xdata/IsActive");

			// A plain GET with the cookie; output is not enabled because no body is sent.
			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);
			requestConnection.setUseCaches(false);					
			
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			Object generic = null;

			in = openResponseStream(requestConnection.getInputStream());
			generic = in.readObject();
			
			if(generic instanceof XdataClientSession)
			{
				XdataClientSession session = (XdataClientSession) generic;
				// Both branches amount to returning the status, so the result is exactly
				// session.getStatus().
				if(session.getStatus())
				    return session.getStatus();
				else
					return false;
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}

	/*****************************
	 * Part of the execution API *
	 *****************************/
	
	public int process(String baseUrl, String sessionId, String paramsString) throws GenException
	{
		// Posts a caller-built parameter string to xdata/Process and returns the response ID the
		// server assigns, which the row-reading calls below take as responseId.
		try
		{
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || paramsString == null || paramsString.length() < 1)
				throw new GenException(-4002, "Invalid base URL / session ID / params string !");
										
			Object generic = null;
										
			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/Process?");
			else
				url = new URL(baseUrl + "/xdata/Process?");

			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);
			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			// paramsString is written as-is, with no URL-encoding here, so the caller must pass an
			// already form-encoded string such as "a=1&b=x%26y".
			pw.print(paramsString);
			pw.flush();

			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			in = openResponseStream(requestConnection.getInputStream());
			generic = in.readObject();
			if(generic instanceof XdataClientResponse)
			{
				XdataClientResponse response = (XdataClientResponse) generic;
				// The response ID is returned only on a true status; a false status is -4008
				// rather than a zero or negative ID.
				if(response.getStatus())
				    return response.getResponseID();
				else
					throw new GenException(-4008, "Process Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}
	
	/**
	 * Same request as process, but sent to xdata/ProcessExtended, and the raw response body is
	 * returned instead of a deserialized object.
	 */
	public InputStream processExtended(String baseUrl, String sessionId, String paramsString) throws GenException
	{
		try
		{										
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || paramsString == null || paramsString.length() < 1)
				throw new GenException(-4002, "Invalid base URL / session ID / params string !");

			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/ProcessExtended?");
			else
				url = new URL(baseUrl + "/xdata/ProcessExtended?");

			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);			
			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramsString);
			pw.flush();

			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());
			// The body is handed back unread, with no ObjectInputStream around it, so the caller
			// decides how to parse it and must close it. The finally block skips disconnect
			// because requestConnection is set to null just below.
			InputStream stream = requestConnection.getInputStream();
			requestConnection = null; // kept open for the caller, who reads the stream and closes it
			return stream;
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}

	/**
	 * Posts a response ID to xdata/Open so the server prepares its rows for getNext, and returns
	 * the ID the server echoes. IDs of zero or below are rejected locally with -4002.
	 */
	public int open(String baseUrl, String sessionId, int responseId) throws GenException
	{		
		try
		{			
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || responseId <= 0)
				throw new GenException(-4002, "Invalid base URL / session ID / response ID !");
									
			StringBuffer paramBuf = new StringBuffer();
			// The numeric ID is not sent in clear; it goes through GenEncrypt.encodeId, and the
			// same encoding is used by every ID-based call in this class.
			paramBuf.append("ResponseId=" + GenEncrypt.encodeId(responseId));

			Object generic = null;

			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/Open?");
			else
				url = new URL(baseUrl + "/xdata/Open?");

			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);
			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();

			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			in = openResponseStream(requestConnection.getInputStream());
			generic = in.readObject();
			if(generic instanceof XdataClientResponse)
			{
				XdataClientResponse response = (XdataClientResponse) generic;
				if(response.getStatus())
				    return response.getResponseID();
				else
					throw new GenException(-4008, "Open Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}

	/**
	 * Fetches the column descriptions for a response from xdata/GetOutputColumnAttributes.
	 * generateXML relies on their order to name the cells of each row.
	 */
	public XdataClientOutputColumn[] getOutputColumns(String baseUrl, String sessionId, int responseId) throws GenException
	{
		try
		{										
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || responseId <= 0)
				throw new GenException(-4002, "Invalid base URL / session ID / response ID !");
									
			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("ResponseId=" + GenEncrypt.encodeId(responseId));

			Object generic = null;

			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/GetOutputColumnAttributes?");
			else
				url = new URL(baseUrl + "/xdata/GetOutputColumnAttributes?");
			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);
			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();
		
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			in = openResponseStream(requestConnection.getInputStream());
			
			generic = in.readObject();
			if(generic instanceof XdataClientResponse)
			{
				XdataClientResponse response = (XdataClientResponse) generic;
				if(response.getStatus())
				    return response.getOutputColumns();
				else
					throw new GenException(-4008, "Open Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}
	
	/**
	 * Posts to xdata/Close to release the server-side result for responseId. It returns normally
	 * only when the server reports success.
	 */
	public void close(String baseUrl, String sessionId, int responseId) throws GenException
	{
		try
		{						
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || responseId <= 0)
				throw new GenException(-4002, "Invalid base URL / session ID / response ID !");
									
			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("ResponseId=" + GenEncrypt.encodeId(responseId));
			
			Object generic = null;
			
			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/Close?");
			else
				url = new URL(baseUrl + "/xdata/Close?");

			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);

			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();
			
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			in = openResponseStream(requestConnection.getInputStream());
			
			generic = in.readObject();
			if(generic instanceof XdataClientResponse)
			{
				XdataClientResponse response = (XdataClientResponse) generic;
				if(response.getStatus())
				    return; 
				else
					throw new GenException(-4008, "Close Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
	
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}

	/**
	 * Fetches up to numRows further rows of a response from xdata/GetNext. Both responseId and
	 * numRows must be positive, or the call fails with -4002 before connecting.
	 */
	public Object[][] getNext(String baseUrl, String sessionId, int responseId, int numRows) throws GenException
	{
		try
		{									
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || responseId <= 0 || numRows <= 0)
				throw new GenException(-4002, "Invalid base URL / session ID / response ID / num rows!");
									
			StringBuffer paramBuf = new StringBuffer();
			// With responseId 7 and numRows 250, the body is "ResponseId=" followed by
			// encodeId(7), then "&NoRows=250"; the row count is sent as a plain decimal.
			paramBuf.append("ResponseId=" + GenEncrypt.encodeId(responseId) + "&NoRows=" + String.valueOf(numRows));

			Object generic = null;

			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/GetNext?");
			else
				url = new URL(baseUrl + "/xdata/GetNext?");

			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);

			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();
			
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			in = openResponseStream(requestConnection.getInputStream());
			
			generic = in.readObject();
			if(generic instanceof XdataClientResponse)
			{
				XdataClientResponse response = (XdataClientResponse) generic;
				// Each inner array is one row, with its cells in output-column order as
				// generateXML reads them.
				if(response.getStatus())
				    return response.getResultSet();
				else
					throw new GenException(-4008, "GetNext Failed!");
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}
	
	/**
	 * Asks xdata/IsEof whether the response has no more rows. generateXML keeps calling getNext
	 * while this returns false.
	 */
	public boolean isEof(String baseUrl, String sessionId, int responseId) throws GenException
	{	
		try
		{					
			if(baseUrl == null || baseUrl.length() < 1 || sessionId == null || sessionId.length() < 1 || responseId <= 0)
				throw new GenException(-4002, "Invalid base URL / session ID / response ID !");
					
			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("ResponseId=" + GenEncrypt.encodeId(responseId));

			Object generic = null;

			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/IsEof?");
			else
				url = new URL(baseUrl + "/xdata/IsEof?");

			requestConnection = (HttpURLConnection) url.openConnection();
			requestConnection.setRequestProperty("Cookie", sessionId);

			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();
			
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();
			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			in = openResponseStream(requestConnection.getInputStream());
			generic = in.readObject();
			if(generic instanceof XdataClientResponse)
			{
				XdataClientResponse response = (XdataClientResponse) generic;
				// The status itself is the answer here, so a false status is a normal result
				// rather than a -4008 failure.
				return response.getStatus();
			}
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}								
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
		
	}

	/**
	 * Fetches an IDF_Data object from xdata/getIDFData, either by request number without a session
	 * or by response ID within a session.
	 */
	public IDF_Data getIDFData(String baseUrl, int requestNum, String sessionId, int responseId) throws GenException
	{
		// Set only on the response-ID path; it decides whether the Cookie header is sent.
		boolean sessionValid = false;									
		
		try
		{								
			// At least one selector must be positive: requestNum 0 with responseId 0 fails with
			// -4002, while requestNum 3 with responseId 0 passes.
			if(baseUrl == null || baseUrl.length() < 1 || (requestNum <= 0 && responseId <= 0))
				throw new GenException(-4002, "Invalid base URL / request Number / response ID !");
					
			StringBuffer paramBuf = new StringBuffer();
			// A positive requestNum wins: only "RequestNum=3" is sent, and sessionId is neither
			// checked nor sent as a cookie.
			if(requestNum > 0)
				paramBuf.append("RequestNum=" + requestNum);
			else
			{
				// The response-ID path needs a session, so an empty sessionId fails here even
				// though baseUrl and responseId passed the first check.
				if(sessionId == null || sessionId.length() < 1 )
					throw new GenException(-4002, "Invalid sessionID !");
				paramBuf.append("ResponseId=" + GenEncrypt.encodeId(responseId));
				sessionValid = true;
			}
	
			Object generic = null;
			URL url;
			if(baseUrl.endsWith("/"))
				url = new URL(baseUrl + "xdata/getIDFData?");
			else
				url = new URL(baseUrl + "/xdata/getIDFData?");

			requestConnection = (HttpURLConnection) url.openConnection();
			if(sessionValid)
				requestConnection.setRequestProperty("Cookie", sessionId);

			requestConnection.setUseCaches(false);
			requestConnection.setDoOutput(true);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(buffer, true);
			pw.print(paramBuf.toString());
			pw.flush();
			
			requestConnection.setRequestProperty("Content-Length", String.valueOf(buffer.size()) );
			requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );					
			buffer.writeTo(requestConnection.getOutputStream());
			buffer.close();

			if ( requestConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new GenException(-4007, "HTTP Error Number is : " + requestConnection.getResponseCode());

			in = openResponseStream(requestConnection.getInputStream());
			generic = in.readObject();
			// The server returns the IDF_Data object itself rather than a status wrapper, so no
			// status check applies.
			if(generic instanceof IDF_Data)
				return (IDF_Data) generic;
			else if(generic instanceof GenException)
			{
				throw (GenException) generic;				
			}
			else
			{
				Exception e = (Exception) generic;
				throw new GenException(-4010, e.getMessage());				
			}
		}
		catch (GenException x)
		{
			throw (x);
		}
		catch (Exception e)
		{
			throw new GenException(-4010, e.getMessage());
		}
		finally 
		{
			try
			{
				if(in != null)
					in.close();
				if(requestConnection != null)
					requestConnection.disconnect();
			}
			catch (Exception e2) {		}
		}
	}
	
	/**
	 * Returns the session cookie ("sesessionid=" or "JSESSIONID=") from the Set-Cookie headers, or null.
	 */
	private String readCookie(HttpURLConnection con) throws IOException
	{              
		// Walks headers by index until getHeaderField returns null, which marks the end of the
		// header list.
		String headerValue = null;
		for (int i=0; (headerValue = con.getHeaderField(i)) != null; i++) 
		{
			// Index 0 is usually the status line, whose key is null; the null checks skip it.
			String headerKey = con.getHeaderFieldKey(i);
			 // Header names are compared in lower case, so "Set-Cookie" and "set-cookie" both
			 // match.
			 if (headerKey != null) headerKey = headerKey.toLowerCase();
				if (headerKey != null && headerKey.equals("set-cookie"))
				{
					// Splits one Set-Cookie value on ";" and returns the first matching token
					// whole. For "JSESSIONID=abc; Path=/" the first token "JSESSIONID=abc" matches
					// and is returned, ready to be sent back as a Cookie header.
					StringTokenizer elements = new StringTokenizer(headerValue, ";");
					while (elements.hasMoreTokens()) 
					{
						String element = elements.nextToken();
						if ( element.startsWith("sesessionid=") || element.startsWith("JSESSIONID="))
						{
			    			return element;
				        }
					}
				}
			}
			// Reached when no Set-Cookie header holds a matching token; signOn then returns null
			// even on a successful sign-on.
			return null;
	}
	
  	/**
  	 * Generate xml for the process / open request
  	 */
  	public void generateXML(String baseUrl, String sessionId, int responseId, ContentHandler out) throws GenException, SAXException
  	{
		// Records whether the "rows" element was opened, so the error path knows whether to close
		// it or to start the document itself.
		boolean rowsStarted = false;
		// open and getOutputColumns run inside this try, so their failures also produce an error
		// document instead of escaping directly.
		try
		{
  			// Open this response ID for getNext calls...
  			open(baseUrl, sessionId, responseId);
	  		
  			// Retrieve out put columns...
  			XdataClientOutputColumn outputColumns[] = getOutputColumns(baseUrl, sessionId, responseId);

  			AttributesImpl tmpAtt = null;
	  		String elementName = null;
			Object[][] records;
			
			// Document shape: xdata (with created_by and created_at) containing rows, with one row
			// element per record and one child per cell named after its column.
			out.startDocument();
			tmpAtt = new AttributesImpl();
			tmpAtt.addAttribute("", "", "created_by", "", "OSA");
			tmpAtt.addAttribute("", "", "created_at", "", new Date().toString());
			out.startElement("", "", "xdata", tmpAtt);
    		out.startElement("", "", "rows", new AttributesImpl());
    		// Set right after "rows" is opened; from here on the error path must close rows
    		// instead of starting a new document.
    		rowsStarted = true;
    		
			// One empty attribute set is shared by every row and cell element.
			tmpAtt = new AttributesImpl();				
			
    		// Process all the records...
    		while(!isEof(baseUrl, sessionId, responseId))
    		{
    			// Rows are pulled in batches of 250 until isEof reports true; a batch may hold
    			// fewer rows.
    			records = getNext(baseUrl, sessionId, responseId, 250);
    			
    			for(int i = 0, ilimit = records.length; i < ilimit; i++)
    			{
    				out.startElement("", "", "row", tmpAtt);
    					
    				for(int j = 0, jlimit = records[i].length; j < jlimit; j++)
    				{
    					// Cell j is named by column j, so a row with more cells than there are
    					// columns throws an index error that ends in the error path.
    					elementName = outputColumns[j].getName();
    					out.startElement("", "", elementName, tmpAtt);					
    					try
    					{
		    				// A null cell throws NullPointerException on toString; the empty catch
		    				// below keeps the element but leaves it without text.
		    				char[] values = records[i][j].toString().toCharArray();	
    						out.characters(values, 0, values.length);
    					}
    					catch (Exception z)
    					{}
    				
    					out.endElement("", "", elementName);
    				}
    					
    				out.endElement("", "", "row");
    			}
    		
    		}
		  		
			// Close the rows and document elements
    		out.endElement("", "", "rows");
    		out.endElement("", "", "xdata");
    		out.endDocument();  		

  		}
	  	catch (Exception e)
  		{
  			LogManager.logException(e);
	  		// Write an error document instead, or end the rows already written with the error...
	  			
  			AttributesImpl tmpAtt = new AttributesImpl();
  			// If rows were already streamed, the error element follows them inside xdata after
  			// "rows" is closed. If the failure came before any output, a fresh document holding
  			// only the error is started.
  			if(rowsStarted)
  				out.endElement("", "", "rows");
  			else
  			{
  				out.startDocument();
  				tmpAtt.addAttribute("", "", "created_by", "", "OSA");
  				tmpAtt.addAttribute("", "", "created_at", "", new Date().toString());
  				out.startElement("", "", "xdata", tmpAtt);
  			}
  			tmpAtt = new AttributesImpl();
  			try {
  				// Only a GenException carries a number. For other exceptions the cast fails, the
  				// empty catch swallows it, and the error element gets only the message.
  				tmpAtt.addAttribute("", "", "number", "", String.valueOf(((GenException)e).getErrNum()));
  			} catch (Exception z) {}
  			tmpAtt.addAttribute("", "", "message", "", e.getMessage());
  			out.startElement("", "", "error", tmpAtt);
  			out.endElement("", "", "error");
  			out.endElement("", "", "xdata");  			
  			out.endDocument();
	  	}
		finally
		{
			// close runs after both the normal and the error document, so the server-side response
			// is released either way; if close itself fails, its GenException leaves this method
			// after the document has ended.
			close(baseUrl, sessionId, responseId);
		}
  	}	
}
