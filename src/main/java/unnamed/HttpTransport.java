package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

/**
 * Client transport over HTTP or HTTPS.
 */
public final class HttpTransport {
	
	/** User agent string */
    private static String userAgent;
    
    /** Target URL */
    public String url = null;
    /**
     * Opened lazily by open() and set back to null by closeStreams().
     */
    public HttpConnection connection = null;

    /** Response stream */
    public InputStream input = null;
    
    /** Request stream */
    public OutputStream output = null;
    
    /** HTTP format response code */
    public int responseCode = -1;
    
    /** HTTP method */
    public String method = HttpConnection.POST;
    
    /** HTTP content type */
    public String contentType = "text/x-example-ota-activation; charset=utf-8";
    
    /** The HTTP headers */
    public Hashtable headers = null;
    
    /** When set, a 403 response is accepted; when cleared, redirect responses are followed */
    public boolean followRedirects = true;
    
	/**
	 * Build the user agent from the "microedition.profiles" and
	 * "microedition.configuration" system properties and the build number.
     */
	 static {
        // A missing property is null and is appended as the text "null".
        String profile = System.getProperty("microedition.profiles");
        String configuration = System.getProperty("microedition.configuration");
		// The build number comes from the VistoBuildNumber application property.
		String version = Visto.getInstance().getAppProperty("VistoBuildNumber"); 
        userAgent = new StringBuffer()
        	.append("VMTC ")
        	.append(version)
        	.append(" (JAV; Profile/")
        	.append(profile)
        	.append(" Configuration/")
        	.append(configuration)
        	.append(" )")
        	.toString();        	
		}
	
	/** Use an HttpsConnection */
    public boolean secure = false;

    /**
     * @param settings Not used.
     */
    public HttpTransport(SyncSettings settings) {
    	// Leave all fields blank; will have transaction-specific values set before Send.
    }
    
    /**
     * Set up the transport for a software upgrade request.
     */
    public final void setUpgradeRequest() {
        contentType = "text/x-example-ota-upgrade; charset=utf-8";
        // When cleared, receive() follows redirects itself and treats a 403 as an error.
        followRedirects = false;
        method = HttpConnection.GET;
    }

	/**
     * Set the URL on this transport.
     * @param url The full URL to send to.
     */
    public final void setUrl(String url) {
        // setUrl never sets secure back to false, so once it is on it stays on for later URLs.
        this.url = url;
        // If https, use secure connection.
		if (this.url.startsWith("https")) {
			secure = true;
		}
    }
    
    /**
     * Open the encapsulated connection if it is not open yet.
     * @throws IOException
     */
    private void open() throws IOException {
        // If the connection is null, open a new one.
        if (connection == null) {
            if (secure) {
                // Method and headers are applied only when a connection is opened. Changing these
                // fields later does not affect a connection that is already open.
                connection = (HttpsConnection)Connector.open(url, Connector.READ_WRITE, true);
            } else {
                connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            }
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Connection", "close");
        }
    }
    
    /**
     * Send the specified bytes to the server.
     *
     * @param outData The outgoing bytes.
     *
     * @return <code>true</code> if the bytes were written.
     */
    public final boolean send(byte[] outData, int length) throws AlertException {
        try {
            // Open the connection
            open();

            // Send the bytes
            Integer contentLength = new Integer(length);
			contentLength.toString();
			output = connection.openOutputStream();
			output.write(outData, 0, length);
            // Closed and cleared here so that closeStreams does not close it again.
            output.close();
            output = null;
            return true;
        } catch (SecurityException se) {
            // Failures map to alerts: SecurityException gives 162, ConnectionNotFoundException
            // gives 163, anything else gives 108. The method never returns false.
            throw new AlertException(162, se.getMessage());
        } catch (ConnectionNotFoundException cnfe) {
            throw new AlertException(163, cnfe.getMessage());            
        } catch (Exception e) {
            throw new AlertException(108, e.getMessage());
        }
    }

    /**
     * Get the response as an array of bytes.
     *
     * @return A <code>byte[]</code> containing the result.
     *
     * @throws AlertException
     */
    public final byte[] receive() throws AlertException {
        
        int c = 0;
        long length = 0;
        byte[] body = null;
        
        try {
            // Open the connection.
            open();

            // Get the headers
        	headers = new Hashtable();            
            // The response stream is opened before the length and response code are read.
            input = connection.openInputStream();            
            length = connection.getLength();
        	responseCode = connection.getResponseCode();
            
        	// Handle the return codes; a 403 counts as success while followRedirects is set
			if (responseCode != HttpConnection.HTTP_OK
					&& (responseCode != HttpConnection.HTTP_FORBIDDEN || !followRedirects)) {
			switch(responseCode) {
			// With followRedirects set, a redirect falls through to the 400 case and ends in error
			// 603.
			case HttpConnection.HTTP_MOVED_PERM:
			case HttpConnection.HTTP_MOVED_TEMP:
			case HttpConnection.HTTP_SEE_OTHER:
			case HttpConnection.HTTP_TEMP_REDIRECT:
			{
				if (!followRedirects) {
					// Use the "Location" header value instead of the initial url value.
					url = connection.getHeaderField("Location");  
					// A relative "Location" value starting with "/" is turned into
					// an absolute URL on the current host and port
					StringBuffer sb = new StringBuffer();
					if (url != null && url.startsWith("/")) { 
						if (secure) {
							sb.append("https://");
						} else {
							sb.append("http://");
						}
						sb.append(connection.getHost()).append(':');
						sb.append(connection.getPort()).append(url);
					}
					// Close this connection; send() opens one to the new URL
					closeStreams();
					// set the URL to the new URL ...
					if (sb.length() > 0) url = sb.toString();
					this.setUrl(url);
					
					// send an empty request body ...
					String requestBody = "";
					byte[] outData = requestBody.getBytes("UTF-8");
					// Each redirect sends an empty body and calls receive() again, adding one
					// level of recursion.
					send(outData, outData.length);							
					// receive the response
					return receive();
				}
			}			
			case HttpConnection.HTTP_BAD_REQUEST: {  
				closeStreams();
				throw new AlertException(603);
			}        	
        	case HttpConnection.HTTP_UNAVAILABLE: {
				closeStreams();
				throw new AlertException(604);
			}
        	case HttpConnection.HTTP_INTERNAL_ERROR: {
        		closeStreams();
        		throw new AlertException(605);        		
			}	
			default: {
				closeStreams();
				throw new AlertException(606);
			}        		
        	}
			}
				
            // A length of -1 means unknown and is accepted. A length of 0, or anything below -1,
            // is rejected.
            if ( (length == 0)  ||  (length < -1) ) {
            	// Invalid server response 
            	closeStreams();
            	throw new AlertException(602);
            }
            
            // Get the bytes
            ByteArrayOutputStream outData  = new ByteArrayOutputStream();
            while ((c = input.read()) != -1) outData.write(c);
            body = outData.toByteArray();
            int bytesRead = body.length;
            String key = null;
            String value = null;
            int index = 0;
            // Get the headers
            while((value = connection.getHeaderField(index)) != null) {
                key = connection.getHeaderFieldKey(index);
                headers.put(key, value);
                index++;
            }
            outData.close();
            // When the server gave a length, the body must match it exactly.
            if ( (length != -1) && (bytesRead != length) ) {
            	// Invalid server response
            	throw new AlertException(602);
            }
            // Close the connection
            closeStreams();
            return body;
        } catch (IOException ioe) {
            // Any IOException raised while receiving becomes alert 601.
            throw new AlertException(601, ioe.getMessage());
        }
    }

    /**
     * Close the streams and the connection.
     * @throws IOException
     */
    private void closeStreams() throws IOException {    	
	    // Closes in order: output, input, then connection. Each is nulled, so repeated calls do
	    // nothing. An exception from one close leaves the later ones open.
	    if (output != null) {
	    	output.close();
	    	output = null;
	    }
	    
	    if (input != null) {
	    	input.close();
	    	input = null;
	    }	    
	    
	    if (connection != null) {
	    	connection.close();
	    	connection = null;
	    }
    }
    
    /**
     * Close the streams and the connection, ignoring errors.
     */
    public final void closeQuietly() {
        // Use this where a close failure must not stop the caller.
        try {
            closeStreams();
        } catch (IOException e) {
        	/* ignore */
        }
    }
}
