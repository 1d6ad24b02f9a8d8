/*
 * Runs a local stream-socket server at the filesystem path that DeskPhoneSocketReaderTask connects
 * to, serving one client at a time. Each client sends one of the reader task's two XML request
 * strings ending in a NUL. A known request is answered with text fetched over HTTP, framed as a
 * "Content-Length:<n>" line and then the body, which is the format the reader task parses. run
 * blocks in the accept loop and returns only when an exception escapes it, such as accept failing;
 * the server socket is then closed.
 */
package com.jaltatia.deskphoneservices.socket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import androidx.annotation.NonNull;

import com.jaltatia.deskphoneservices.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class DeskPhoneSocketServerListener
        implements Runnable
{
    /**
     * Ends the length header line, which the client's readLine accepts, and also joins body lines
     * fetched from the URL.
     */
    private static final String END_LINE = "\r\n";

    @Override
    public void run()
    {
        LocalServerSocket localServerSocket = null;
        try
        {
            // Bound in the filesystem namespace, where DeskPhoneSocketReaderTask connects
            final LocalSocket boundSocket = new LocalSocket( LocalSocket.SOCKET_STREAM );
            // Binding by hand puts the socket in the FILESYSTEM namespace; the
            // LocalServerSocket(String) constructor would use the abstract namespace, where the
            // client would not find it.
            boundSocket.bind( new LocalSocketAddress( DeskPhoneSocketReaderTask.SOCKET_ADDRESS,
                    LocalSocketAddress.Namespace.FILESYSTEM ) );
            localServerSocket = new LocalServerSocket( boundSocket.getFileDescriptor() );
            Log.i( "run: created server: " + DeskPhoneSocketReaderTask.SOCKET_ADDRESS );

            startBlockingReadLoop( localServerSocket );

        }
        catch ( final IOException e )
        {
            Log.e( "Error reading from socket: " + e.getMessage() );
        }
        finally
        {
            try
            {
                if ( localServerSocket != null )
                {
                    localServerSocket.close();
                }
            }
            catch ( final IOException ignore )
            {

            }
        }
    }

    private static void startBlockingReadLoop( final LocalServerSocket localServerSocket )
            throws IOException
    {
        // Declared outside the loop so the finally block can close whatever client connection is
        // open when an exception escapes.
        LocalSocket receiver = null;
        BufferedReader br = null;
        OutputStreamWriter osw = null;

        try
        {
            String messageStr;
            while ( true )
            {
                // This is a blocking function, this loop will only continue once
                // the program accepts the client
                receiver = localServerSocket.accept();
                try
                {
                    Log.d( "Accepted the client: " + receiver.toString() );
                    osw = new OutputStreamWriter( receiver.getOutputStream() );
                    br = new BufferedReader( new InputStreamReader( receiver.getInputStream(), "UTF8" ) );

                    // Read the message sent by the client side, which ends with a NUL character
                    final StringBuilder request = new StringBuilder();
                    // Stops on 0 (the NUL terminator) or -1 (end of stream), so the NUL is never
                    // part of the request, and a client that closes early yields a partial or
                    // empty string.
                    for ( int c; ( c = br.read() ) > 0; )
                    {
                        request.append( (char) c );
                    }
                    messageStr = request.toString();

                    // Verify which action was requested according to the read message
                    final DeskPhoneSocketAction action = getSocketAction( messageStr );
                    Log.d( "Action: " + action.name() );

                    // If needed, write back a response into the socket
                    if ( action != DeskPhoneSocketAction.UNSPECIFIED )
                    {
                        // Unknown requests get no reply; the client's readLine then sees end of
                        // stream and treats the length as 0.
                        writeSocket( action, osw );
                    }

                    // client is done
                    receiver.close();
                    // Nulling each reference after closing keeps the finally block from closing it
                    // a second time.
                    receiver = null;
                    osw.close();
                    osw = null;
                    br.close();
                    br = null;
                }
                catch ( final IOException e )
                {
                    // A failure with one client ends only that client's connection, not the
                    // server. Closing the socket releases its reader and writer as well.
                    Log.e( "Error serving the client: " + e.getMessage() );
                    if ( receiver != null )
                    {
                        receiver.close();
                        receiver = null;
                    }
                    // The writer and reader are dropped rather than closed, since closing the
                    // socket already released them.
                    osw = null;
                    br = null;
                }
            }
        }
        finally
        {
            if ( receiver != null )
            {
                receiver.close();
            }
            if ( osw != null )
            {
                osw.close();
            }
            if ( br != null )
            {
                br.close();
            }
        }
    }

    @NonNull
    private static DeskPhoneSocketAction getSocketAction( final String messageStr )
    {
        // The client may disconnect without sending anything
        if ( messageStr == null )
        {
            return DeskPhoneSocketAction.UNSPECIFIED;
        }

        // Matching uses String.equals, so a request must equal a constant exactly; any extra
        // whitespace gives UNSPECIFIED.
        switch ( messageStr )
        {
            case DeskPhoneSocketReaderTask.CONFIG_REQUEST_STRING:
                return DeskPhoneSocketAction.READ_CONFIGURATION;
            case DeskPhoneSocketReaderTask.CREDENTIALS_REQUEST_STRING:
                return DeskPhoneSocketAction.READ_CREDENTIALS;
            default:
                return DeskPhoneSocketAction.UNSPECIFIED;
        }
    }

    /**
     * Writes nothing for UNSPECIFIED, so the client is closed with no response.
     */
    public static void writeSocket( @NonNull final DeskPhoneSocketAction socketAction,
                                    final OutputStreamWriter osw ) throws IOException
    {
        switch ( socketAction )
        {
            case READ_CONFIGURATION:
                writeConfigIntoSocket( "https://provisioning.example/device/settings", osw );
                break;
            case READ_CREDENTIALS:
                writeConfigIntoSocket( "https://provisioning.example/device/credentials", osw );
                break;
            default:
                Log.e( "Unspecified query!" );
        }
    }

    private static void writeConfigIntoSocket( final String uri, final OutputStreamWriter osw )
            throws IOException
    {
        final String config = getConfigFromUrlString( uri );
        // The length counts UTF-16 chars, matching the client's char-based read, not bytes; e.g.
        // body "ab\r\ncd" sends "Content-Length:6\r\n" and then six chars.
        osw.write( DeskPhoneSocketReaderTask.CONTENT_LENGTH + ":" + config.length() + END_LINE );
        osw.write( config );
        osw.flush();
    }

    private static String getConfigFromUrlString( final String uri )
    {
        try
        {
            final URL url = new URL( uri );
            try ( final BufferedReader in = new BufferedReader(
                    new InputStreamReader( url.openStream() ) ) )
            {
                final StringBuilder configString = new StringBuilder();
                String inputLine;

                // The first line is appended without a separator and each later one is prefixed by
                // END_LINE, so lines "a" and "b" give "a\r\nb" and a trailing newline is dropped.
                if ( ( inputLine = in.readLine() ) != null )
                {
                    configString.append( inputLine );
                }
                while ( ( inputLine = in.readLine() ) != null )
                {
                    configString.append( END_LINE );
                    configString.append( inputLine );
                }

                return configString.toString();
            }
        }
        catch ( final MalformedURLException e )
        {
            Log.e( "getConfigFromUrlString: invalid URL string: " + uri + ". error: " + e.getMessage() );
        }
        catch ( final IOException e )
        {
            Log.e( "getConfigFromUrlString: error: " + uri );
        }

        // On failure the empty string leads to "Content-Length:0" with no body, which the client
        // treats as an empty message and turns into null.
        return "";
    }
}
