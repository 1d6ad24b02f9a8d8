/*
 * Adapts the generic Android audio device manager to a desk phone with an RJ9 headset jack, a
 * cradle that holds a wired or Bluetooth handset, and wired or USB headsets. Routing works by
 * writing "voice_device=<name>" through AudioManager.setParameters and reading the result back
 * from the "active_device" parameter, with two switch tables mapping between AudioDevice types and
 * those names. Cradle and handset events arrive as broadcasts in onReceiveEvent, while wired and
 * USB headset plug events arrive through an AudioDeviceCallback. Both paths update the shared
 * cradle-type, wireless-handset and USB-headset fields, then call updateDevices, or setSafeState
 * when the active device is the one that went away. The constructor registers the receivers and
 * the callback, and shutdown unregisters the callback before the base shutdown.
 */
package com.jaltatia.clientservices.media;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the RJ9 headset, the cradle handsets and USB headsets to the base manager's devices, and
 * routes audio through platform parameter strings instead of the standard routing calls.
 */
@TargetApi(Build.VERSION_CODES.M)
class VantageDeviceManager extends AndroidDeviceManager
{
    /**
     * Holds one of the CRADLE_TYPE_* values, or -1 if a cradle broadcast had no extra. It is read
     * from a system property at construction and replaced on each cradle broadcast, and getDevices
     * uses it to decide whether either handset is listed.
     */
    private int mVantageCradleType = CRADLE_TYPE_NONE;

    /**
     * Bluetooth handset seen as connected, or null. It is set by didBluetoothDeviceChange and the
     * handset connection broadcast, and cleared on disconnect, on loss of the headset profile and
     * in clearActiveBluetoothDevice.
     */
    private AudioDevice mCurrentWirelessHandset = null;

    /**
     * Built by getDevices from the first USB sink it sees, then reused so that the same object is
     * listed and matched on later calls. A USB sink removal sets it back to null, so the next
     * getDevices builds it again from the new sink's id.
     */
    private AudioDevice mCurrentUsbHeadset = null;

    /**
     * Shared RJ9 headset object: the starting active and requested device, the safe device, and
     * the result of getVantageActiveDevice when the reported name cannot be matched to a known
     * device.
     */
    private static final AudioDevice mRJ9Headset = new AudioDevice(AudioDevice.Type.RJ9_HEADSET, "", "RJ9 Headset");

    private static final AudioDevice mWirelessHandset = new AudioDevice(AudioDevice.Type.WIRELESS_HANDSET, "", "J100");

    /** Property name to use to retrieve the cradle type. */
    private static final String PROPERTY_CRADLE_TYPE = "jaltatia.audio.cradle.type";
    /** Property name to use to retrieve the BT Handset state. */
    private static final String PROPERTY_BT_HANDSET_STATE = "jaltatia.audio.bt.handset.state";
    /** Intent for cradle insertion/removal events. */
    private static final String CRADLE_DETECT_INTENT = "com.jaltatia.endpoint.platform.CRADLE_DETECT";
    /** Extra for cradle insertion/removal event intents. */
    private static final String CRADLE_TYPE_EXTRA = "com.jaltatia.endpoint.platform.extra.CRADLE_TYPE";
    /** No cradle inserted. */
    private static final int CRADLE_TYPE_NONE = 0;
    /** Wired handset cradle inserted. */
    private static final int CRADLE_TYPE_WIRED_HS = 1;
    /** Wireless handset cradle inserted. */
    private static final int CRADLE_TYPE_BT_HS = 2;

    /**
     * Subclass that findUsbAudioInfo requires, together with the audio class, before it looks at a
     * device's or interface's endpoints.
     */
    private static final int USB_AUDIO_INTERFACE_SUBCLASS_STREAMING = 2;

    private static final String JALTATIA_HANDSET_NAME = "Jaltatia J100";

    /** Intent for bluetooth handset connection events. */
    private static final String BT_HANDSET_CONNECTION_STATE = "com.jaltatia.endpoint.platform.BT_HANDSET_CONNECTION_STATE";

    /**
     * Makes the RJ9 headset both requested and active, registers for cradle and handset
     * broadcasts, reads the starting cradle type, and starts listening for audio device plug
     * events.
     */
    VantageDeviceManager(Context context, AudioDeviceManagerListener dmListener)
    {
        super(context, dmListener);

        // Vantage specific default
        mRequestedDevice = mActiveDevice = mRJ9Headset;

        // Both actions are ones that onReceiveEvent below checks for, so one receiver is
        // registered with a separate filter for each.
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(CRADLE_DETECT_INTENT));
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BT_HANDSET_CONNECTION_STATE));
        // A missing property reads as 0, which is CRADLE_TYPE_NONE, so the manager starts out
        // assuming no cradle.
        mVantageCradleType = getIntProperty(PROPERTY_CRADLE_TYPE);

        // A null handler delivers the callbacks on the main looper. Registration needs API 23,
        // hence @TargetApi(Build.VERSION_CODES.M).
        mAudioManager.registerAudioDeviceCallback(deviceCallback, null);
    }

    /**
     * Drops the audio device callback registered in the constructor, then returns whatever the
     * base shutdown returns.
     */
    boolean shutdown()
    {
        mAudioManager.unregisterAudioDeviceCallback(deviceCallback);

        return super.shutdown();
    }

    /**
     * Starts SCO when the phone begins ringing with a connected wireless handset and no Bluetooth
     * headset, so the ring can reach the handset. When the mode actually changes, the requested
     * device is applied again, since a mode change may reset the platform's routing.
     */
    @Override
    void setMode(AudioMode audioMode)
    {
        // If there is an attached Bluetooth handset, start Bluetooth
        // service so that Vantage can route audio through the handset.
        if ((audioMode == AudioMode.RINGING) && (mCurrentWirelessHandset != null) && (mCurrentBluetoothHeadset == null))
        {
            logI( "starting SCO");
            mAudioManager.startBluetoothSco();
        }

        // Worked before super.setMode, because the comparison needs the mode held before this
        // call: RINGING after NORMAL gives true and re-routes, while RINGING twice in a row gives
        // false and leaves routing alone.
        Boolean reset = !audioMode.equals(mAudioMode);
        super.setMode(audioMode);

        // Re-apply the requested device after a mode change
        if (reset)
        {
            setActiveDevice(mRequestedDevice);
        }

        logI("mode = " + mAudioMode.toString() + ", mCurrentWirelessHandset = '" + mCurrentWirelessHandset + "', reset = " + reset);
    }

    /**
     * Builds a fresh list on each call. The RJ9 headset and speaker are always first, then wired
     * and USB sinks found by AudioManager, then the wired handset, a Bluetooth headset and the
     * wireless handset. A connected wireless handset is listed only while the cradle type is
     * CRADLE_TYPE_BT_HS, and the wired handset only while it is CRADLE_TYPE_WIRED_HS.
     */
    @Override
    List<AudioDevice> getDevices()
    {
        List<AudioDevice> audioDevices = new ArrayList<>();
        audioDevices.add(mRJ9Headset);
        audioDevices.add(mSpeaker);

        // First, check the wired and USB headsets
        AudioDeviceInfo[] deviceList = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo device : deviceList)
        {
            if (device.isSink())
            {
                switch (device.getType())
                {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        audioDevices.add(mWiredHeadset);
                        break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        // The cached object is reused once built, so its id stays that of the
                        // first USB sink seen until a removal clears it.
                        if (mCurrentUsbHeadset == null)
                        {
                            mCurrentUsbHeadset = new AudioDevice(   AudioDevice          .Type.USB_HEADSET,
                                                      Integer.toString(device.getId()),
                                                                       device.getProductName().toString());
                        }
                        audioDevices.add(mCurrentUsbHeadset);
                        break;
                }
            }
        }

        // If attached, the wired handset is added to the list.
        if (mVantageCradleType == CRADLE_TYPE_WIRED_HS)
        {
            audioDevices.add(mHandset);
        }

        // If there are connected Bluetooth headsets, they will be added to the list.
        if (mCurrentBluetoothHeadset != null)
        {
            audioDevices.add(mCurrentBluetoothHeadset);
        }

        // If there are connected Bluetooth handset, they will be added to the list.
        if ((mCurrentWirelessHandset != null) && (mVantageCradleType == CRADLE_TYPE_BT_HS))
        {
            audioDevices.add(mCurrentWirelessHandset);
        }

        logI("= '" + TextUtils.join("', '", audioDevices) + "'");
        return audioDevices;
    }

    /**
     * Asks the platform which device carries audio and maps the name back to a device object. A
     * reply such as "active_device=Speaker" splits on "=" into "active_device" and "Speaker" and
     * yields the speaker. A reply without "=" keeps the current active device. Any other name, or
     * a Bluetooth, wireless-handset or USB name whose device is not held, gives the RJ9 headset.
     */
    private AudioDevice getVantageActiveDevice()
    {
        AudioDevice activeDevice = mActiveDevice;

        String params = mAudioManager.getParameters("active_device");
        String deviceString[] = params.split("=");

        if (deviceString.length > 1)
        {
            logI("active_device = '" + deviceString[1] + "'");
            // Set before the switch so that unmatched names and the null-device branches below all
            // end on the RJ9 headset.
            activeDevice = mRJ9Headset;     // default per Vantage

            switch (deviceString[1])
            {
                case "WiredHandset":    activeDevice = mHandset;         break;
                case "WiredHeadset":    activeDevice = mWiredHeadset;    break;
                case "Speaker":         activeDevice = mSpeaker;         break;
                case "RJ9Headset":      activeDevice = mRJ9Headset;      break;

                case "BluetoothHeadset":
                    if (mCurrentBluetoothHeadset != null)
                        activeDevice = mCurrentBluetoothHeadset;
                    else
                        logW("No active BluetoothHeadset, so returning 'RJ9Headset'");
                    break;
                case "WirelessHandset":
                    if (mCurrentWirelessHandset != null)
                        activeDevice = mCurrentWirelessHandset;
                    else
                        logW("No active WirelessHandset, so returning 'RJ9Headset'");
                    break;
                case "UsbHeadset":
                    if (mCurrentUsbHeadset != null)
                        activeDevice = mCurrentUsbHeadset;
                    else
                        logW("No  active UsbHeadset, so returning '" + mActiveDevice.getName() + "'");
                    break;

                default:
                    logE(" invalid String (" + deviceString[1] + ")");
                    break;
            }
        }
        else
            logE(" getParamenters did not return valid value (" + params + ")");

        return activeDevice;
    }

    /**
     * Reads the platform's active device and caches it. If it no longer equals the cached device,
     * routing was changed outside this class, and setSafeState(true) is called in response.
     */
    @Override
    AudioDevice getActiveDevice()
    {
        AudioDevice oldDevice = mActiveDevice;
        mActiveDevice = getVantageActiveDevice();

        if (!mActiveDevice.equals(oldDevice))
        {
            logW("Someone changed from '" + oldDevice + "' to '" + mActiveDevice + "' !!!");
            setSafeState(true);
        }

        logI("= '" + mActiveDevice + "'");
        return mActiveDevice;
    }

    /**
     * Inverse of the switch in getVantageActiveDevice: gives the platform name for a device type,
     * with RJ9_HEADSET and any type not listed mapping to "RJ9Headset".
     */
    private String vantageDeviceString(AudioDevice.Type deviceType)
    {
        String device;

        switch (deviceType)
        {
            case HANDSET:           device = "WiredHandset";         break;
            case WIRED_HEADSET:     device = "WiredHeadset";         break;
            case SPEAKER:           device = "Speaker";              break;
            case BLUETOOTH_HEADSET: device = "BluetoothHeadset";     break;
            case WIRELESS_HANDSET:  device = "WirelessHandset";      break;
            case USB_HEADSET:       device = "UsbHeadset";           break;

            case RJ9_HEADSET:
            default:                device = "RJ9Headset";           break;
        }

        return device;
    }

    /**
     * Routes audio by writing the platform name of the selected type, then reads back what the
     * platform actually chose and stores that as the active device. The listener hears only of a
     * real change. The method returns true in every case, so callers learn the outcome only from
     * the active device.
     */
    @Override
    protected boolean setActiveDevice(AudioDevice selectedDevice)
    {
        AudioDevice oldDevice = mActiveDevice;
        logI( "from '" + oldDevice + "' to '" + selectedDevice + "'");

        logI("pre audio_mode    = " + AudioMode.fromInt(mAudioManager.getMode()));
        logI("pre active_device = '" + mAudioManager.getParameters("active_device") + "'");
        logI("pre voice_device  = '" + mAudioManager.getParameters("voice_device") + "'");

        // Audio manager service in the framework can configure the audio routing directly
        // via a call to setParameters("voice_device=xxx");
        String set_string = "voice_device=" + vantageDeviceString(selectedDevice.getType());
        logI("setParameters('" + set_string + "')");
        mAudioManager.setParameters(set_string);

        // if successful, it will be the same as what we asked for
        mActiveDevice = getVantageActiveDevice();

        if (!mActiveDevice.equals(oldDevice) && mListener != null)
        {
            mListener.onActiveDeviceChanged(mActiveDevice);
        }

        logI("post audio_mode    = " + AudioMode.fromInt(mAudioManager.getMode()));
        logI("post active_device = '" + mAudioManager.getParameters("active_device") + "'");
        logI("post voice_device  = '" + mAudioManager.getParameters("voice_device") + "'");
        return true;
    }

    /**
     * RJ9 headset used as the fallback target when the active device disappears.
     */
    protected AudioDevice getSafeDevice()
    {
        return mRJ9Headset;
    }

    /**
     * Adds wireless handset tracking to the base Bluetooth check and reports a change if either
     * the base result or the handset field changed. The handset comes from
     * getConnectedBTHandsetDevice, looked up by reflection on the headset profile proxy because it
     * is not part of the standard BluetoothHeadset API.
     */
    @Override
    protected boolean didBluetoothDeviceChange()
    {
        boolean result = super.didBluetoothDeviceChange();

        // Check if bluetooth handset has changed.
        AudioDevice previousHandset = mCurrentWirelessHandset;
        // Cleared first, so a missing method, a failed call or a null result all leave no handset.
        mCurrentWirelessHandset = null;

        if (mBluetoothHeadset != null)
        {
            try
            {
                final Class<?> clazz = mBluetoothHeadset.getClass();
                final Method getHandsetMethod = clazz.getMethod("getConnectedBTHandsetDevice");
                final BluetoothDevice handsetDevice = (BluetoothDevice) getHandsetMethod.invoke(mBluetoothHeadset);

                // Both the proxy and the system property must agree: a returned device with a
                // property other than STATE_CONNECTED is not recorded.
                if (handsetDevice != null && getIntProperty(PROPERTY_BT_HANDSET_STATE) == BluetoothProfile.STATE_CONNECTED)
                {
                    mCurrentWirelessHandset = new AudioDevice(AudioDevice.Type.WIRELESS_HANDSET, handsetDevice.getAddress(), handsetDevice.getName());
                }
            }
            catch (final Exception ex)
            {
                logE("Exception calling getConnectedBTHandsetDevice " + ex.getMessage());
            }
        }

        if (previousHandset != mCurrentWirelessHandset)
        {
            result = true;
        }

        return result;
    }

    /**
     * Tells the platform whether the call codec is wideband or narrowband through the same
     * setParameters channel used for routing.
     */
    void onCodecTypeChanged(boolean wb)
    {
        logI("Wideband codec = " + wb);
        if (wb)
        {
            mAudioManager.setParameters("AudioCodecType=Wideband");
        }
        else
        {
            mAudioManager.setParameters("AudioCodecType=Narrowband");
        }
    }

    @Override
    protected void onReceiveEvent(Intent intent)
    {
        String action = intent.getAction();
        logI("Action: " + action);
        if (CRADLE_DETECT_INTENT.equals(action))
        {
            // A broadcast without the extra yields -1, which is stored as the cradle type and
            // matches none of the CRADLE_TYPE_* values.
            int cradleType = intent.getIntExtra(CRADLE_TYPE_EXTRA, -1);

            // Only leaving the wired-handset cradle needs action here. The check needs the
            // previous type; the new one is stored first so the device list sent below is current.
            int previousCradleType = mVantageCradleType;
            mVantageCradleType = cradleType;
            // For example, going from 1 (wired handset) to 0 (none) acts, while 0 to 2 only stores
            // the new type until the next device list is built.
            if ((cradleType == CRADLE_TYPE_NONE) && (previousCradleType == CRADLE_TYPE_WIRED_HS))
            {
                // If the handset that left was carrying audio, audio moves to the safe device;
                // otherwise only the device list is refreshed.
                if (mActiveDevice.getType().equals(AudioDevice.Type.HANDSET))
                {
                    // Old active device is the handset, switch to the safe device.
                    setSafeState(false);
                }
                else
                {
                    updateDevices();
                }
            }
        }
        else if (BT_HANDSET_CONNECTION_STATE.equals(action))
        {
            // Connection events for the cradle's Bluetooth handset, kept apart from the base
            // class's headset handling.
            onBluetoothHandsetConnectionStateChanged(intent);
        }
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
        {
            // SCO state updates are ignored here
        }
        else
        {
            // Every other action goes to the base handler.
            super.onReceiveEvent(intent);
        }
    }

    /**
     * The wireless handset was found through the headset profile proxy, so losing that profile
     * also drops the handset.
     */
    @Override
    public void onServiceDisconnected(int profile)
    {
        if (profile == BluetoothProfile.HEADSET)
        {
            mCurrentWirelessHandset = null;
        }

        super.onServiceDisconnected(profile);
    }

    /**
     * Counts the wireless handset as a Bluetooth device in use, in addition to what the base class
     * checks.
     */
    @Override
    protected boolean isUsingBluetoothDevice()
    {
        return super.isUsingBluetoothDevice() || mActiveDevice.equals(mCurrentWirelessHandset);
    }

    /**
     * Clears the wireless handset along with the base class's Bluetooth state.
     */
    @Override
    protected void clearActiveBluetoothDevice()
    {
        super.clearActiveBluetoothDevice();
        mCurrentWirelessHandset = null;
    }

    /**
     * Records or forgets the wireless handset from the connection broadcast. Missing state extras
     * read as -1 and fall to the default branch. The device extra must be present, since its name
     * is logged before the switch.
     */
    private void onBluetoothHandsetConnectionStateChanged(Intent intent)
    {
        int new_state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        int old_state = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        logI(" (" + device.getName() + ") from " + bluetoothAdapterConnectionStateString(old_state) + " to " + bluetoothAdapterConnectionStateString(new_state));

        switch (new_state)
        {
            case BluetoothAdapter.STATE_CONNECTED:
                mCurrentWirelessHandset = new AudioDevice(AudioDevice.Type.WIRELESS_HANDSET, device.getAddress(), device.getName());
                // The list is refreshed only when the BT cradle is in, because getDevices does not
                // list the handset otherwise.
                if (mVantageCradleType == CRADLE_TYPE_BT_HS)
                {
                    updateDevices();
                }
                break;
            // In both branches the handset is cleared before setSafeState or updateDevices runs,
            // so any device list built by them no longer holds it.
            case BluetoothAdapter.STATE_DISCONNECTED:
                if (mActiveDevice.equals(mCurrentWirelessHandset))
                {
                    // removed active wireless handset
                    mCurrentWirelessHandset = null;
                    setSafeState(false);
                }
                else
                {
                    // removed wireless handset that was not activedevice
                    mCurrentWirelessHandset = null;
                    updateDevices();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether a USB device is a headset: some audio-class interface with the streaming
     * subclass must have both an isochronous IN endpoint (input) and an isochronous OUT endpoint
     * (output). A device whose class is set per interface is searched across all configurations;
     * an audio-class device is searched through its interfaces; any other class is rejected. A
     * device with only an isochronous OUT endpoint gives output without input, so null is
     * returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AudioDevice findUsbAudioInfo(UsbDevice usbDevice)
    {
        boolean bInput = false;
        boolean bOutput = false;

        if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE)
        {
            logI("USB Device has a class per interface");
            for (int cnf = 0; cnf < usbDevice.getConfigurationCount(); cnf++)
            {
                UsbConfiguration config = usbDevice.getConfiguration(cnf);
                for (int ifc = 0; ifc<config.getInterfaceCount(); ifc++)
                {
                    UsbInterface iface = config.getInterface(ifc);
                    if ((iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) && (iface.getInterfaceSubclass() == USB_AUDIO_INTERFACE_SUBCLASS_STREAMING))
                    {
                        logI("Audio class interface found - " + iface);
                        for (int ep = 0; ep < iface.getEndpointCount(); ep++)
                        {
                            if (iface.getEndpoint(ep).getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC)
                            {
                                if (iface.getEndpoint(ep).getDirection() == UsbConstants.USB_DIR_IN)
                                {
                                    bInput = true;
                                }
                                else
                                {
                                    bOutput= true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            switch (usbDevice.getDeviceClass())
            {

                case UsbConstants.USB_CLASS_AUDIO:
                    logI("Audio class device connected (" + usbDevice.getDeviceSubclass() + ")");
                    if (usbDevice.getDeviceSubclass() == USB_AUDIO_INTERFACE_SUBCLASS_STREAMING)
                    {

                        for (int ifc = 0; ifc < usbDevice.getInterfaceCount(); ifc++)
                        {
                            UsbInterface iface = usbDevice.getInterface(ifc);
                            if ((iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) && (iface.getInterfaceSubclass() == USB_AUDIO_INTERFACE_SUBCLASS_STREAMING))
                            {
                                for (int ep = 0; ep < iface.getEndpointCount(); ep++)
                                {
                                    if (iface.getEndpoint(ep).getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC)
                                    {
                                        if (iface.getEndpoint(ep).getDirection() == UsbConstants.USB_DIR_IN)
                                        {
                                            bInput = true;
                                        }
                                        else
                                        {
                                            bOutput= true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                case UsbConstants.USB_CLASS_HID:
                case UsbConstants.USB_CLASS_COMM:
                default:
                    logI("Attacted USB device is not a headset");
                    break;
            }
        }

        if (bInput && bOutput)
        {
            // The id is built from the vendor id, product id and serial number, and the name is
            // the USB product name.
            return new AudioDevice(AudioDevice.Type.USB_HEADSET, usbDevice.getVendorId() + usbDevice.getProductId() + usbDevice.getSerialNumber(), usbDevice.getProductName());
        }

        return null;
    }

    // Reads an integer system property; 0 if it is missing or not a number.
    private int getIntProperty(String property)
    {
        // Starts at 0, the value returned whenever the lookup, the call or the number parse
        // throws.
        int ret = 0;
        try
        {
            // SystemProperties is a hidden platform class, so its get(String) method is reached
            // through reflection.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Class[] paramTypes = {String.class};
            Method get = SystemProperties.getMethod("get", paramTypes);
            Object[] params = {property};
            String retString = (String)get.invoke(SystemProperties, params);
            ret = Integer.parseInt(retString);
        }
        catch(Exception e) {}

        return ret;
    }

    /**
     * Keeps the device list in step with wired and USB headset plug events; the removal handler
     * also moves audio to the safe device when the removed type is the active one.
     */
    AudioDeviceCallback deviceCallback = new AudioDeviceCallback()
    {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
        {
            // Each matching sink in the batch calls updateDevices, so a batch with two matching
            // devices refreshes twice; sources and other sink types are ignored.
            for (AudioDeviceInfo device: addedDevices)
            {
                if (device.isSink())
                {
                    switch (device.getType())
                    {
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                            updateDevices();
                            break;
                    }
                }
            }
        }

        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
        {
            // Handles each removed entry on its own; entries that are not sinks do nothing.
            for (AudioDeviceInfo device: removedDevices)
            {
                boolean bDeviceWasActive = false;
                logI("type: " + device.getType());
                if (device.isSink())
                {
                    switch (device.getType())
                    {
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                            // The match is by type only, so any wired-headset removal counts as
                            // active while a wired headset carries audio.
                            bDeviceWasActive = mActiveDevice.getType() == AudioDevice.Type.WIRED_HEADSET;
                            logD("removed wired headset" + (bDeviceWasActive ? ", wasActive" : ""));
                            break;

                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                            // Cleared so that the next getDevices builds a new object from
                            // whichever USB sink remains.
                            mCurrentUsbHeadset = null;
                            bDeviceWasActive = mActiveDevice.getType() == AudioDevice.Type.USB_HEADSET;
                            logD("removed USB headset" + (bDeviceWasActive ? ", wasActive" : ""));
                            break;

                        default:
                            logD("unknown device type: " + mActiveDevice.getType());
                            break;
                    }

                    // Sinks of other types also reach this check with the flag false, so they too
                    // trigger a list refresh.
                    if (bDeviceWasActive)
                    {
                        // Old active device is going away, switch to the safe device.
                        setSafeState(false);
                    }
                    else
                    {
                        updateDevices();
                    }
                }
            }
        }
    };
}
