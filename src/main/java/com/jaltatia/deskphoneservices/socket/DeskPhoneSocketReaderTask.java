package com.jaltatia.deskphoneservices.socket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatia.deskphoneservices.DeskPhoneSettingsFileParser;
import com.jaltatia.deskphoneservices.Log;
import com.jaltatia.deskphoneservices.PlatformSocketDataListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class DeskPhoneSocketReaderTask extends AsyncTask<Void, Void, String>
{
    public static final String SOCKET_ADDRESS = "/data/cp/config_sock";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONFIG_REQUEST_STRING = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<GetConfigFileRequest " +
            "xmlns=\"http://xml.jaltatia.com/endpointAPI\">" +
            "</GetConfigFileRequest>";
    public static final String CREDENTIALS_REQUEST_STRING = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<GetCredentialsFileRequest " +
            "xmlns=\"http://xml.jaltatia.com/endpointAPI\">" +
            "</GetCredentialsFileRequest>";
    private static final AtomicInteger threadCount = new AtomicInteger( 1 );
    @NonNull
    private final DeskPhoneSocketAction socketAction;
    @NonNull
    private final PlatformSocketDataListener listener;
    private final LocalSocketAddress localSocketAddress = new
            LocalSocketAddress( SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM );

    /**
     * Constructor
     *
     * @param socketAction - desk phone socket action
     * @param listener     - platform socket data listener
     */
    public DeskPhoneSocketReaderTask( @NonNull final DeskPhoneSocketAction socketAction,
                                      @NonNull final PlatformSocketDataListener listener )
    {
        this.socketAction = socketAction;
        this.listener = listener;
    }

    @Override
    @Nullable
    protected String doInBackground( final Void... params )
    {
        Thread.currentThread().setName( "DeskPhoneSocketReaderTask #" + threadCount.getAndIncrement() );
        return handleSocket();
    }

    @Override
    protected void onPostExecute( @Nullable final String result )
    {
        // Check the result validity
        if ( result == null || result.isEmpty() )
        {
            Log.w( socketAction.name() + " result is empty!" );
            return;
        }

        switch ( socketAction )
        {
            case READ_CONFIGURATION:
                listener.onPlatformSocketDataAvailable( socketAction, result );
                break;
            case READ_CREDENTIALS:
                listener.onPlatformSocketDataAvailable( socketAction, result );
                break;
            default:
                Log.w( "Unexpected action requested: " + socketAction.name() );
                break;
        }
    }

    /**
     * Socket handler method
     * Read the desk phone response according to the action
     *
     * @return response string
     */
    @Nullable
    private String handleSocket()
    {
        LocalSocket localSocket = new LocalSocket();
        BufferedWriter bufferedWriter = null;
        BufferedReader bufferedReader = null;

        try
        {
            // Create and connect to the socket
            localSocket.connect( localSocketAddress );

            // Create the read/write socket objects
            bufferedWriter = new BufferedWriter( new OutputStreamWriter( localSocket.getOutputStream(), "UTF8" ) );
            bufferedReader = new BufferedReader( new InputStreamReader( localSocket.getInputStream() ) );

            // Process the request
            return processConnection( bufferedWriter, bufferedReader );
        }
        catch ( final IOException e )
        {
            Log.w( "Failed reading from socket: " + e.getMessage() );
        }
        finally
        {
            try
            {
                // Close the socket and all its dependents
                if ( bufferedWriter != null )
                {
                    bufferedWriter.close();
                }
                if ( bufferedReader != null )
                {
                    bufferedReader.close();
                }
                localSocket.close();
            }
            catch ( IOException ignore )
            {
            }
        }

        return null;
    }

    /**
     * Process the socket connection according to the action type and returns the response
     *
     * @param bufferedWriter - buffered writer
     * @param bufferedReader - buffered reader
     * @return response string
     * @throws IOException
     */
    @Nullable
    private String processConnection( @NonNull final BufferedWriter bufferedWriter,
                                      @NonNull final BufferedReader bufferedReader ) throws IOException
    {
        // Write the requested string into the socket
        bufferedWriter.append( ( socketAction == DeskPhoneSocketAction.READ_CONFIGURATION ) ?
                CONFIG_REQUEST_STRING : CREDENTIALS_REQUEST_STRING );
        bufferedWriter.append( "\u0000" );
        bufferedWriter.flush();
        Log.d( "Handshake sent." );

        // Get the message length or return empty
        final int messageLength = getMessageLengthFromBufferedReader( bufferedReader );
        if ( messageLength <= 0 )
        {
            Log.w( "Received an empty message!" );
            return null;
        }
        Log.d( "Message length = " + messageLength );

        // Read the whole message
        char[] messageData = new char[messageLength];
        int readLength = 0;
        for ( int count; readLength < messageLength
                && ( count = bufferedReader.read( messageData, readLength, messageLength - readLength ) ) > 0; )
        {
            readLength += count;
        }
        return new String( messageData, 0, readLength );
    }

    /**
     * Read the message length from the buffered reader
     *
     * @param bufferedReader - buffered reader
     * @return message length
     * @throws IOException
     */
    private static int getMessageLengthFromBufferedReader( @NonNull final BufferedReader bufferedReader )
            throws IOException
    {
        // Read the first line comprising the message header
        final String lengthLine = bufferedReader.readLine();
        if ( lengthLine == null )
        {
            return 0;
        }

        // Split the header string to get the length
        final String[] headerArray = lengthLine.split( ":" );
        if ( headerArray.length == 2 && CONTENT_LENGTH.equals( headerArray[0] ) )
        {
            return Integer.parseInt( headerArray[1] );
        }

        return 0;
    }

    /**
     * Parse the configuration
     *
     * @param configString - configuration string
     * @return settings map
     */
    @NonNull
    private Map<String, String> parseConfiguration( @NonNull final String configString )
    {
        // Initialize settings parser and parse the configuration
        final DeskPhoneSettingsFileParser settingsFileParser = new DeskPhoneSettingsFileParser();
        try
        {
            settingsFileParser.parseStream( new ByteArrayInputStream( configString.getBytes( "UTF-8" ) ) );
        }
        catch ( final IOException e )
        {
            Log.w( "Error parsing configuration: " + e.getMessage() );
        }

        return settingsFileParser.getSettingsMap();
    }
}
