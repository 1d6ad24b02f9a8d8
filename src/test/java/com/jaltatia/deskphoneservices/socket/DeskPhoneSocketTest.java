package com.jaltatia.deskphoneservices.socket;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.await;
import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.jaltatia.deskphoneservices.DeskPhonePlatform;
import com.jaltatia.deskphoneservices.PlatformSocketDataListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.ShadowLocalServerSocket;
import platform.ShadowLocalSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class})
public class DeskPhoneSocketTest {
    @Rule
    public final DeskPhonePlatform platform = new DeskPhonePlatform();

    @Test
    public void readerGetsConfigurationAndCredentialsFromTheServer() {
        platform.provisioning.files.put("/device/settings", "SET SIPDOMAIN example.com\nSET SIP_CONTROLLER_LIST sip.example.com:5061;transport=tls\n");
        platform.provisioning.files.put("/device/credentials", "SET SIPUSERNAME 1234");
        List<String> received = new ArrayList<>();
        PlatformSocketDataListener listener = (action, data) -> received.add(action + "|" + data);

        DeskPhoneSocketReader.readConfiguration(listener);
        await(() -> received.size() == 1);
        DeskPhoneSocketReader.readCredentials(listener);
        await(() -> received.size() == 2);

        assertEquals(Arrays.asList(
                "READ_CONFIGURATION|SET SIPDOMAIN example.com\r\nSET SIP_CONTROLLER_LIST sip.example.com:5061;transport=tls",
                "READ_CREDENTIALS|SET SIPUSERNAME 1234"), received);
    }

    @Test
    public void aConfigurationLongerThanTheReadersBufferArrivesWhole() {
        StringBuilder settings = new StringBuilder("SET SIPDOMAIN example.com");
        for (int line = 0; line < 500; line++) { // about 15,000 characters
            settings.append("\r\nSET PHNLDLMCODE").append(line).append(" 100-200-300");
        }
        platform.provisioning.files.put("/device/settings", settings.toString());
        List<String> received = new ArrayList<>();

        DeskPhoneSocketReader.readConfiguration((action, data) -> received.add(data));
        await(() -> received.size() == 1);

        assertEquals(settings.toString(), received.get(0));
    }

    @Test
    public void serverAnswersNothingToAnUnknownRequest() throws Exception {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(DeskPhoneSocketReaderTask.SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM));
        socket.getOutputStream().write((DeskPhoneSocketReaderTask.CONFIG_REQUEST_STRING + "\n\u0000").getBytes(StandardCharsets.UTF_8));
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test
    public void aClientThatLeavesBeforeItsAnswerDoesNotStopTheServer() throws Exception {
        platform.provisioning.files.put("/device/settings", "SET SIPDOMAIN example.com");
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(DeskPhoneSocketReaderTask.SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM));
        socket.getOutputStream().write((DeskPhoneSocketReaderTask.CONFIG_REQUEST_STRING + "\u0000").getBytes(StandardCharsets.UTF_8));
        socket.close();
        List<String> received = new ArrayList<>();

        DeskPhoneSocketReader.readConfiguration((action, data) -> received.add(data));
        await(() -> received.size() == 1);

        assertEquals("SET SIPDOMAIN example.com", received.get(0));
    }
}
