/*
 * Sends one POST request through MIDP's Generic Connection Framework, either over an
 * HttpConnection or over a raw socket where the HTTP/1.0 request line and headers are written as
 * text, and hands back the response stream. Calls go open, then send, whose first call writes the
 * headers, then receive. Int results are 0 on success, 2 on IOException and 4 on other exceptions,
 * with open also giving 1 for a null connection and 3 for SecurityException. Per-instance counters
 * and static totals track the traffic.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class NetworkChannel
{
		 static private boolean active = false;
		 private String host;
		 private StreamConnection connection;
		 private OutputStream output;
		 private InputStream input;
		 private boolean useSocket;
		 private String path;
		 /**
		  * Static, so shared by every channel: totalSent counts body bytes passed to send,
		  * totalReceived the HTTP-mode content-length values.
		  */
		 private static int totalSent = 0;
		 private static int totalReceived = 0;
		 /**
		  * bytesWritten counts every byte written, socket-mode headers included; bytesReceived
		  * adds header and body sizes seen in receive.
		  */
		 int bytesWritten;
		 int bytesReceived;
		 /**
		  * Cleared whenever openInput opens a fresh stream; socket-mode receive appends each
		  * header line.
		  */
		 private Vector headerLines = new Vector();
		 
	
		/**
		 * Splits at the first '/', so "h:80/p" gives host "h:80" and path "/p"; a URL without '/'
		 * throws StringIndexOutOfBoundsException.
		 */
		public NetworkChannel(String url, boolean useSocket)
		{
			host = url;
			this.useSocket = useSocket;
			int k = host.indexOf('/');
			path = host.substring(k);
			host = host.substring(0, k);
		}
		 
			    
		    public final int open()
		    {
		      // on an HTTP failure the connection is retried once over a plain socket
		      while (true)
		      {
		       // Earlier streams and connection are closed each in its own try, so a failure, or a
		       // null field on the first call, does not skip the rest.
		       try{
		        
		        try
		        {
		             output.close();
		        }
		             catch(Exception ex)
		            { }
		        try
		        {
		             input.close();
		        } 
		            catch(Exception exc)
		            { }
		        
		        try
		        {
		             connection.close();
		        }
		             catch(Exception exce)
		            { }

		        output = null;
		        input = null;
		        connection = null;
		        
		           if (useSocket)
		           {
		               connection = (StreamConnection) Connector.open(new StringBuffer("socket://").append(host).toString(), Connector.READ_WRITE, true);
		           }
		           else
		           {
		               connection = (HttpConnection) Connector.open(new StringBuffer("http://").append(host).append(path).toString(), Connector.READ_WRITE, true);
		               ((HttpConnection) connection).setRequestMethod("POST");
		            }   
		             if (((connection) == null))
		                 return 1;
		          return 0;
		      }
		         catch (IOException ioex)
		         {
		                // useSocket stays true afterwards, so a second IOException returns 2 and
		                // later open calls go straight to the socket.
		                if(!useSocket)
		                {
		                   this.useSocket = true;
		                   continue;
		                }
		                return 2;
		         }
		         catch (SecurityException s)
		         {
		                return 3;
		         }
		         catch(Exception c)
		         {
		                return 4;
		         }
		      }
		    }  
		    

		    /**
		     * In HTTP mode each entry becomes a request property and contentLen is not used; in
		     * socket mode the request line, Content-Length and entries are written as text. Both
		     * open the output stream that send writes the body to.
		     */
		    private int writeHeaders(Hashtable data, int contentLen)
		    {
		        
		        if (!useSocket)
		        {
		             System.out.println("HTTP");
		            if (data == null)
		            {
		                data = new Hashtable();
		            }
		                // The two enumerations are walked together, pairing the n-th key with the
		                // n-th element; a non-String value throws ClassCastException, which
		                // escapes this try and makes send return 4.
		                Enumeration keyData = data.keys();
		                Enumeration valueData = data.elements();
		        
		                try
		                {

		                while (keyData.hasMoreElements())
		                {
		                     Object key = keyData.nextElement();
		                     Object value = valueData.nextElement();
		                     ((HttpConnection) connection).setRequestProperty((String)key, (String)value);
		                     System.out.println(new StringBuffer("header: ").append((String)key).append(": ").append((String)value).toString());
		                }
		                 output = connection.openOutputStream();
		                 return 0;
		               }
		               catch(IOException c)
		               {
		                 return 2;
		               }
		        }
		          System.out.println("Socket");
		        StringBuffer msg = new StringBuffer();
		        msg.append("POST ").append(path).append(" HTTP/1.0").append("\r\n").append("Content-Length: ").append(contentLen).append("\r\n");

		           if (data != null)
		           {
		               Enumeration keyEnum = data.keys();
		               Enumeration valEnum = data.elements();

		               try
		               {
		                while (keyEnum.hasMoreElements())
		                {
		                       Object key = keyEnum.nextElement();
		                       Object val = valEnum.nextElement();
		                       msg.append(key).append(": ").append(val).append("\r\n");
		                }
		                 
		            }
		                catch (Exception d)
		                {
		                    
		                }
		       }

		        // The blank line ends the header block, so the body send writes next starts the
		        // entity.
		        msg.append("\r\n");
		        System.out.println(msg.toString());
		        try
		         {
		           output = connection.openOutputStream();
		           writeBytes(msg.toString().getBytes());
		           return 0;
		         }
		          catch(IOException o)
		         {
		            return 2;
		         }
		    }
		          
		             
		    private void writeBytes(byte[] data) throws IOException
		        {
		            System.out.println(new String(data));
		            output.write(data);
		            bytesWritten += data.length;
		        }    
		          
		        /**
		         * Headers are written only while output is null, that is on the first send after
		         * open; later calls append raw bytes. If writeHeaders returns 2, output is still
		         * null, writeBytes throws NullPointerException and this returns 4, as null data
		         * does.
		         */
		        public final int send(Hashtable hash, byte[] data)
		        
		        {
		           try{
		            
		            if (((output) == null))
		            {
		                writeHeaders(hash, data.length);
		            }
		            
		             writeBytes(data);
		             NetworkChannel.totalSent += data.length;
		             System.out.println(new StringBuffer("sent: ").append(NetworkChannel.totalSent).toString());
		             System.out.println(new String(data));
		            return 0;
		         
		           }
		             catch(IOException e)
		            {
		               return 2;
		            }
		             catch(Exception f)
		             {
		                 return 4;
		             }   
		             
		        }
		        
		        
		        public final InputStream receive()
		        {
		              boolean compressed = false;
		            
		            // Socket mode reads the status and header lines itself up to the first empty
		            // line, leaving the body unread in the stream.
		            if (this.useSocket)
		            {
		                 String rec;
		               try{ 
		                 while ((rec = this.readLine()).length() != 0)
		                {
		                     // Two bytes stand for the line end that readLine's trim removed.
		                     this.bytesReceived += rec.length() + 2;
		                    this.headerLines.addElement(rec);

		                    // Expects exactly "Content-Length: " before the number; the declared
		                    // length goes into bytesReceived but not totalReceived.
		                    if ((rec.length() > 13) && ("Content-Length".equalsIgnoreCase(rec.substring(0, 14))))
		                    {
		                         String cl = rec.substring(16);
		                         this.bytesReceived += Integer.parseInt(cl);
		                    }

		                    // Any line holding "gzip" past its first character marks the body as
		                    // compressed.
		                    if (rec.indexOf("gzip") > 0)
		                    {
		                        compressed = true;
		                    }
		                 }
		                  
		                 
		        
		           }
		              catch(Exception h)
		             {

		             }    
		          }
		            else 
		            {
		               
		                 if (this.openInput() != 0)
		                {
		                        throw new IllegalStateException();
		                 }
		                    
		                    
		                   try{   
		                        String rec = ((HttpConnection) this.connection).getHeaderField("content-length");
               
		                        int len = (rec != null) ? Integer.parseInt(rec) : 0;
		                        this.bytesReceived += len;
		                        NetworkChannel.totalReceived += len;
		                        System.out.println(new StringBuffer("rcvd: ").append(NetworkChannel.totalReceived).toString());
		                        int idx = 0;
		            
		        
		                   // Walks header keys from index 0 to the first null key; a key
		                   // containing "encod" with a value containing "gzip" marks compression,
		                   // and each pair adds key plus value plus 4.
		                   do {
		                         if ((((rec = ((HttpConnection) this.connection).getHeaderFieldKey(idx)) != null) && (rec.indexOf("encod") >= 0)) && (((HttpConnection) this.connection).getHeaderField(idx).indexOf("gzip") >= 0))
		                         {
		                            compressed = true;
		                         }
		                 
		        
		                         if (rec != null)
		                         {
		                            String val = ((HttpConnection) this.connection).getHeaderField(idx++);
		                            this.bytesReceived += (rec.length() + val.length()) + 4;
		                            System.out.println(new StringBuffer("header = ").append(rec).append(": ").append(val).toString());
		                         }
		                      }
		                           while (rec != null);

		                           this.bytesReceived += 19;
		                   }
		                   catch(Exception a)
		                   {
		                       
		                   }
		           }
		            
		            if (compressed)
		          {
		              try
		              {
		                  // If wrapping throws, the unwrapped stream is returned.
		                  this.input = new DeflateInputStream(this.input);
		              }
		                 catch(Exception p)
		                 {
		                      
		                 } 
		          }

		           return this.input;
		     }
		    
		    
		    /**
		     * Opens the response stream once per connection; later calls return 0 and leave it and
		     * headerLines alone.
		     */
		    private int openInput() {
                try {
                    if (this.input == null) {
                        this.headerLines.removeAllElements();
                        this.input = this.connection.openInputStream();
                    }

                    return 0;
                } catch (IOException e) {
                    return 2;
                } catch (Exception ex) {
                    return 4;
                }
            } 
		        
		    /**
		     * Throws IllegalStateException if the stream cannot be opened. Reads bytes up to and
		     * including '\n' or end of stream, casting each byte to a char, then trims whitespace
		     * such as '\r'. Read errors end the line early; end of stream gives "", which stops
		     * the header loop in receive.
		     */
		    private String readLine() {
		                 if (this.openInput() != 0) {
		                        throw new IllegalStateException();
		                 }

		                StringBuffer sb = new StringBuffer();

		                try {
		                      int c;
		                      do {
		                            if ((c = this.input.read()) == -1) {
		                               break;
		                              }

		                                    sb.append((char) c);
		                        } while (!(c == 10));
		                    } 
		                catch (Exception e) {
		                  }

		                return sb.toString().trim();
		      }   
		        
		    
}
