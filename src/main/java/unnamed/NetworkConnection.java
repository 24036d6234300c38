/*
 * Sends a POST body to a "host/path" target and returns the response. It uses either the
 * platform's HttpConnection or a raw socket carrying a hand-built HTTP/1.0 request. connect opens
 * the channel, send writes the headers once and then the body, and getResponseStream handles the
 * response headers and returns the stream. Byte counters add up across requests and estimate
 * traffic in both directions, header bytes included. A failure to open in HTTP mode switches the
 * object to socket mode from then on.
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
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public class NetworkConnection {

    private String 			host;
    private StreamConnection connection;
    private OutputStream	outputStream;
    private InputStream 	inputStream;
    private boolean			useSocket;
    private String			path;
    int 					bytesSent;
    int 					bytesReceived;
    /**
     * When true, send flushes after each body write.
     */
    public static boolean	flushEachWrite = false;
    /**
     * Raw response header lines from the socket path; they are cleared whenever a new input stream
     * opens.
     */
    private Vector 			headerLines = new Vector();

    public NetworkConnection(String hostAndPath, boolean socket)
    {
        host = hostAndPath;
        useSocket = socket;
        // The path keeps its leading '/'. A target without any '/' makes substring(-1) throw here.
        int pathPos = host.indexOf('/');
        path = host.substring(pathPos);
        host = host.substring(0, pathPos);
    }

    public int connect()
    {
        try {
            // Drops any earlier connection and its streams, so each connect starts a fresh
            // request.
            closeStreams();
            if ( useSocket ) {
                connection = (StreamConnection)Connector.open("socket://"+host, Connector.READ_WRITE, true);
            } else {
                connection = (StreamConnection)Connector.open("http://"+host+path, Connector.READ_WRITE, true);
                ((HttpConnection)connection).setRequestMethod(HttpConnection.POST);
            }
            // Returns 0 on success, 1 if no connection came back, 2 on an I/O failure, 3 on a
            // security refusal and 4 on anything else.
            return connection == null ? 1 : 0;

        } catch ( IOException e ) {
            // An HTTP open failure retries once in socket mode, and useSocket stays true for later
            // requests.
            if ( !useSocket ) {
                useSocket = true;
                return connect();
            }
            e.printStackTrace();
            return 2;
        } catch ( SecurityException e ) {
            e.printStackTrace();
            return 3;
        } catch ( Exception e ) {
            e.printStackTrace();
            return 4;
        }
    }

    public void closeStreams()
    {
        try {
            outputStream.close();
        } catch ( Exception e ) {
        }
        try {
            inputStream.close();
        } catch ( Exception e ) {
        }
        try {
            connection.close();
        } catch ( Exception e ) {
        }
        outputStream = null;
        inputStream = null;
        connection = null;
    }

    private int sendHeaders(Hashtable headers, int contentLength)
    {
        if ( !useSocket ) {
            System.out.println("HTTP");
            if ( headers == null ) {
                headers = new Hashtable();
            }
            // Relies on Hashtable's keys() and elements() walking the entries in the same order,
            // so each key pairs with its own value.
            Enumeration keys = headers.keys();
            Enumeration values = headers.elements();
            try {
                while (keys.hasMoreElements()) {
                    ((HttpConnection)connection).setRequestProperty((String)keys.nextElement(), (String)values.nextElement());
                }
                outputStream = ((HttpConnection)connection).openOutputStream();
            } catch ( IOException e ) {
                return 2;
            }
            return 0;
        }
        System.out.println("Socket");
        StringBuffer sb = new StringBuffer();
        // Content-Length comes from the first body passed to send; bodies sent later on the same
        // stream are not counted in it.
        sb.append("POST ").append(path).append(" HTTP/1.0\r\n");
        sb.append("Content-Length: ").append(contentLength).append("\r\n");
        if ( headers != null ) {
            Enumeration keys = headers.keys();
            Enumeration values = headers.elements();
            try {
                while( keys.hasMoreElements() ) {
                    sb.append(keys.nextElement()).append(": ").append(values.nextElement()).append("\r\n");
                }
            } catch ( Exception e ) {}
        }
        // The blank line ends the header block.
        sb.append("\r\n");
        try {
            outputStream = ((OutputConnection)connection).openOutputStream();
            writeBytes(sb.toString().getBytes());
        } catch ( IOException e ) {
            return 2;
        }
        return 0;
    }

    private void writeBytes(byte[] buf) throws IOException
    {
        // Echoes the raw bytes to standard output before writing them.
        System.out.println(new String(buf));
        outputStream.write(buf);
        bytesSent += buf.length;
    }

    public int getBytesSent()
    {
        return bytesSent;
    }

    public int getBytesReceived()
    {
        return bytesReceived;
    }

    public int send(Hashtable headers, byte[] content)
    {
        try {
            // Headers go out only with the first chunk. If the header step fails, outputStream
            // stays null, the write below throws, and send returns 4.
            if ( outputStream == null ) {
                sendHeaders(headers, content.length);
            }
            writeBytes(content);
            if ( flushEachWrite ) {
                outputStream.flush();
            }
        } catch ( IOException e ) {
            e.printStackTrace();
            return 2;
        } catch ( Exception e ) {
            e.printStackTrace();
            return 4;
        }
        return 0;
    }

    public InputStream getResponseStream()
    {
        if ( !useSocket ) {
            // Opening the input stream completes the HTTP exchange; a failure here surfaces as
            // IllegalStateException.
            int status = ensureInputOpen();
            if ( status != 0 ) {
                throw new IllegalStateException();
            }
            try {
                String contentLength = ((HttpConnection)connection).getHeaderField("content-length");
                // The received count is an estimate: the body length from Content-Length, plus
                // each header's key and value plus 4, plus a fixed 19.
                bytesReceived += (contentLength != null) ? Integer.parseInt(contentLength) : 0;
                int i = 0;
                String key = null;
                do {
                    key = ((HttpConnection)connection).getHeaderFieldKey(i);
                    if ( key != null ) {
                        // i advances only when a key is found, so the loop stops at the first
                        // index that has no key.
                        bytesReceived += key.length() + ((HttpConnection)connection).getHeaderField(i++).length() + 4;
                    }
                } while ( key != null );
                bytesReceived += 19;
            } catch ( Exception e ) {
            }
        } else { /// skip response headers
            try {
                String st = null;
                do {
                    // readLine trims its result, so the blank line that ends the headers, or the
                    // end of the stream, comes back empty and stops the loop.
                    st = readLine();
                    if ( st.length() != 0 ) {
                        // Adds 2 for the line's CR LF, and then the body length when the line is
                        // Content-Length.
                        bytesReceived += st.length() + 2;
                        headerLines.addElement(st);
                        if ( st.length() > 13
                                && "Content-Length".equalsIgnoreCase( st.substring(0, 14) ) ) {
                            // Assumes "Content-Length: " with a single space, so the number starts
                            // at index 16.
                            st = st.substring(16);
                            int len = Integer.parseInt(st);
                            bytesReceived += len;
                        }
                    }
                } while ( st.length() != 0 );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        // In socket mode the stream is left at the first body byte.
        return inputStream;
    }

    private int ensureInputOpen()
    {
        try {
            // The input stream is opened once per connection, and opening it clears the saved
            // header lines.
            if ( inputStream == null ) {
                headerLines.removeAllElements();
                inputStream = ((InputConnection)connection).openInputStream();
            }
        } catch ( IOException e ) {
            return 2;
        } catch ( Exception e ) {
            e.printStackTrace();
            return 4;
        }
        return 0;
    }

    private String readLine()
    {
        int status = ensureInputOpen();
        if ( status != 0 ) {
            throw new IllegalStateException();
        }
        StringBuffer sb = new StringBuffer();
        int b = 0;
        try {
            // Reads one byte at a time up to and including '\n' or the end of the stream. Each
            // byte is cast to char, so only single-byte text comes through intact.
            while ((b=inputStream.read()) != -1) {
                sb.append((char)b);
                if ( b == '\n' ) {
                    break;
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return sb.toString().trim();
    }
}
