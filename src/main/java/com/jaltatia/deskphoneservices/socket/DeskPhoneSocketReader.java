package com.jaltatia.deskphoneservices.socket;

import androidx.annotation.NonNull;

import com.jaltatia.deskphoneservices.PlatformSocketDataListener;

public final class DeskPhoneSocketReader
{
    private DeskPhoneSocketReader()
    {
    }

    /**
     * Read desk phone configuration
     *
     * @param listener - platform socket data listener
     */
    public static void readConfiguration( @NonNull final PlatformSocketDataListener listener )
    {
        executeSocket( listener, DeskPhoneSocketAction.READ_CONFIGURATION );
    }

    /**
     * Read desk phone credentials
     *
     * @param listener platform socket data listener
     */
    public static void readCredentials( @NonNull final PlatformSocketDataListener listener )
    {
        executeSocket( listener, DeskPhoneSocketAction.READ_CREDENTIALS );
    }

    /**
     * Execute the socket
     *
     * @param listener        - platform socket data listener
     * @param deskPhoneAction - desk phone socket action
     */
    private static void executeSocket( @NonNull final PlatformSocketDataListener listener,
                                       @NonNull final DeskPhoneSocketAction deskPhoneAction )
    {
        DeskPhoneSocketReaderTask socketReaderTask = new DeskPhoneSocketReaderTask( deskPhoneAction, listener );
        socketReaderTask.execute();
    }
}
