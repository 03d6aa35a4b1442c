/*
 * Runs token provisioning exchanges with a server over HTTP on a MIDP device. Each request method
 * stores the caller's authentication string and device ID on one shared CtkipClient, posts that
 * client's first message inside a SOAP envelope, passes the reply back to build a second message,
 * posts that, and lets the client process the final reply. The getters read what the CtkipClient
 * holds after those steps, so they belong after a request method has returned normally. Transport
 * failures surface as CTKIPException.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.toolkit.common.CTKIPException;
import com.rsa.securidlib.SecurIDLib;
import com.rsa.ctkip.toolkit.client.Trace;
import com.rsa.securidlib.CtkipClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public class CTKIPSoapClient
{
    public CTKIPSoapClient()
    {
    }

    /**
     * Makes two round trips, both posted with SOAPAction "processClientMessage". Each reply is fed
     * into handleResponse, so the three clientO calls must run in this order.
     */
    public void startNewTokenRequest(String URLstring, String authenticationInfo, String deviceID) throws CTKIPException {        
        // start a new session
        String body1, body2;
        Trace dLog = new Trace(false);
        // Set before any message is built; the same authentication string also goes out as the
        // Authorization header of both posts.
        this.clientO.authenticationInfo = authenticationInfo;
        this.clientO.deviceID = deviceID;

        // first exchange
        body1 = this.clientO.buildClientHello();
        body1 = this.sendPduAndGetResponse(URLstring, authenticationInfo, "processClientMessage", body1);
        try {
            // second exchange, built from the first response
            body2 = this.clientO.handleResponse(body1);
            body2 = this.sendPduAndGetResponse(URLstring, authenticationInfo, "processClientMessage", body2);
            // process the final response
            this.clientO.handleResponse(body2);
        } catch(CTKIPException ee) {
            throw ee;
        }
    }
    
    /**
     * Has the same two-round-trip shape as a new token request. Here the first message comes from
     * start with the caller's challenge and response bytes, and the two posts use the SOAPAction
     * values "startService" and "finishService".
     */
    public void startRegenerateTokenRequest(String URLstring, String authenticationInfo, String deviceID, 
                                                byte[] challenge, byte[] response) throws CTKIPException {     
        // start a regen token request        
        String body1, body2;
        this.clientO.authenticationInfo = authenticationInfo;
        this.clientO.deviceID = deviceID;
        
        // first exchange
        body1 = this.clientO.start(challenge, response);
        body1 = this.sendPduAndGetResponse(URLstring, authenticationInfo, "startService", body1);
                
        try {
            // second exchange, built from the first response
            body2 = this.clientO.handleResponse(body1);
            body2 = this.sendPduAndGetResponse(URLstring, authenticationInfo, "finishService", body2);
            
            // process the final response
            this.clientO.handleResponse(body2);            
        } catch(CTKIPException ee) {
            throw ee;
        }
    }
    
    /**
     * Returns the array field held by the client itself, so changes to it are seen by the client.
     */
    public byte[] getTokenKey() throws CTKIPException  {
        return  this.clientO.sharedKey;                
    }
    
    public String getKeyExpiryDate() throws CTKIPException  {
        return this.clientO.get_key_expiry_date();
    }
    
    public String getKeyID() throws CTKIPException  {
        return this.clientO.get_key_id();
    }
    
    public String getOtpFormat() throws CTKIPException  {
        return this.clientO.getOtpFormat();
    }
    
    public int getOtpLength() throws CTKIPException {
        return this.clientO.getOtpLength();
    }
    
    public String getOtpMode() throws CTKIPException  {
        return this.clientO.getTokenInterval();
    }
    
    public String getServiceID() throws CTKIPException  {
        return this.clientO.getServiceId();
    }
    
    public String getTokenID() throws CTKIPException  {
        return this.clientO.getTokenId();
    }
    
    public String getUserID() throws CTKIPException  {
        return this.clientO.getUserId();
    }
    
    /**
     * Joins the four strings with newlines into one ALARM alert shown on SecurIDLib.display with a
     * 2000 ms timeout, then blocks the calling thread for 1000 ms; an interrupt ends the wait
     * early.
     */
    private void dispAlert(String str1, String str2, String str3, String str4) {
        str1 = str1 + "\n" + str2 + "\n" +  str3 + "\n" + str4;
        Alert alert = new Alert("Trace Alert", str1, null, AlertType.ALARM);
        alert.setTimeout(2000);     
        SecurIDLib.display.setCurrent(alert);
        try {                
            Thread.sleep(1000);
        } catch(InterruptedException ee) {
            return;
        }
    }

    /**
     * Places the body between a fixed SOAP Envelope/Body opening and closing, without escaping the
     * text.
     */
    private String wrapSOAP(String text)
	{
		String header = new String("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> <soapenv:Body> ");
		String footer = new String("</soapenv:Body></soapenv:Envelope>");
		return header + text + footer;
	}

	/**
	 * Posts one wrapped message and returns the whole reply body as a string. A ClassCastException
	 * or IOException during the exchange, including a status other than 200, becomes a
	 * CTKIPException, so callers only handle that type.
	 */
	private String sendPduAndGetResponse(String URI, String authenticationInfo, String method, String SOAPbody) throws CTKIPException
	{
		HttpConnection uReq = null; ;
		InputStream dIn = null;
		OutputStream xmlOut = null;
		int rc;
		String response = new String("");
                // Tracing is off here, so the trace calls below print nothing.
                Trace dblog = new Trace(false);
                
                dblog.trace("> sendPDU");
                dblog.traceln();
                dblog.trace(URI);
                dblog.traceln();
  	        String SOAP;
		SOAP = wrapSOAP(SOAPbody);
                dblog.traceln(SOAP);

		String responseHTString = new String("");

		try {
			// The cast fails when the URL does not yield an HTTP connection, which is reported
			// below as an illegal argument.
			uReq = (HttpConnection) Connector.open(URI);
			uReq.setRequestMethod(HttpConnection.POST);			
			uReq.setRequestProperty("SOAPAction", method);
			uReq.setRequestProperty("Content-Type",	"application/vnd.otps.ct-kip");
			uReq.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/xml");
			uReq.setRequestProperty("Authorization", authenticationInfo);
			xmlOut = uReq.openOutputStream();
			xmlOut.write(SOAP.getBytes());				
			rc = uReq.getResponseCode();
									
            // For example, a 404 reply throws here and reaches the caller as "IOException: HTTP
            // response code: 404".
            if (rc != HttpConnection.HTTP_OK)	{
				throw new IOException("HTTP response code: " + rc);
			}

			// Get the ResponseText from the connection (InputStream)
			dIn = ((InputConnection) uReq).openInputStream();
			// getLength gives -1 when the server sends no length, which selects the byte-by-byte
			// branch below.
			int contentLength = (int)((ContentConnection)uReq).getLength();

			if (contentLength > 0) {
				int bytesRead = 0;
				int bytesLeft = contentLength;
				byte[] responseBuffer;
				responseBuffer = new byte[contentLength];

                int chunk = 0;
				// A read may return fewer bytes than requested, so the loop continues until the
				// buffer is full.
				while ((bytesRead != contentLength) && (chunk != -1))
				{
					chunk = dIn.read(responseBuffer, bytesRead, bytesLeft);
					bytesRead += chunk;
					bytesLeft = contentLength - bytesRead;
				}

				response += new String(responseBuffer);
			} else {
				// Each byte becomes one char, so multibyte characters are not combined in this
				// branch.
				int ch;
				while ((ch = dIn.read()) != -1) {
					response += (char)ch;
				}
			}
		} catch (ClassCastException e) {
            dblog.trace("class cast exception: Not an HTTP URL");
			throw new CTKIPException("Illegal argument: Not an HTTP URL");
		} catch (IOException e) {
            dblog.trace("io exception: " + e.getMessage());
            dblog.traceln();
			throw new CTKIPException("IOException: " + e.getMessage());
		} finally {
            // Streams close before the connection. A failure while closing throws from the finally
            // block, and that exception replaces any exception already leaving the try.
            try {
                if (dIn != null)
                    dIn.close();
                if (xmlOut != null)
                    xmlOut.close();
                if (uReq != null)
                    uReq.close();
            } catch(IOException e) {
                dblog.trace("io exception 2: " + e.getMessage());
                dblog.traceln();
                throw new CTKIPException("IOException2: " + e.getMessage());
            }
        }
      dblog.trace("< sendPDU");
		return response;
	}    

    /**
     * One instance per SOAP client; it holds session state across both round trips and is read by
     * every getter.
     */
    private CtkipClient clientO = new CtkipClient();
}
