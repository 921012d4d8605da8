/*
 * Collects system information from an iDRAC-managed Dell node by chaining asynchronous IPMI and
 * iDRAC requests, one per phase, and hands a filled NodeSysInfo or an error to the user callback.
 * issueCommand fills the fields known from the firmware version and system type, then sends the
 * first request. Each reply arrives in handleEvent, which stores its part, sets the next phase and
 * sends the next request with this same handler as the callback. The model name and management
 * console URL arrive in numbered chunks, tracked by a shared set selector and buffer fields.
 * Locations are read one per request from a queue. DCS systems then read PEC slot and chassis
 * data, "Server" types read the device size, and failures in those late phases still deliver the
 * data gathered so far.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.UnsupportedEncodingException;
import java.util.EnumSet;
import java.util.LinkedList;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracHandlerBase;
import ni.idraclib.IdracSystemType;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Its fields carry state between the successive handleEvent calls of one sequence; issueCommand
 * replaces nodeSysInfo and resets the chunk counters, so starting it again discards the previous
 * result.
 */
public class DellIdrac8GetSysInfoHandler extends IdracHandlerBase {

    /**
     * Supplies the BMC address used in every log message and the IPMI instance that reports the
     * firmware version.
     */
    VeldaNixImpl pluginInstance;
    /**
     * Result object, created afresh by issueCommand and filled phase by phase; it is what the
     * callback receives on full or partial success.
     */
    NodeSysInfo nodeSysInfo;
    /**
     * Current step; handleEvent uses it both to decide how to read the incoming data and to choose
     * how an exception is handled.
     */
    GetSysInfoPhase phase;

    // for custom model name
    byte setSelector = 0;
    /**
     * Total model name length, read from chunk 0; it is compared with setSelector to decide
     * whether another chunk must be requested.
     */
    int modelNameLen = 0;
    /**
     * Buffer sized to modelNameLen; chunk 0 fills indices 0 to 13, and chunk n, for n of 1 or
     * more, fills up to 16 bytes from index 14 + 16 * (n - 1).
     */
    byte[] modelNameByte = null;

    // for mng console URL
    int urlLength = 0;
    /**
     * Sized from the length byte of URL chunk 0; the text from all chunks is collected here until
     * urlByteIndex reaches urlLength.
     */
    byte[] urlByte = null;
    /**
     * Count of URL bytes copied so far across chunks; it is reset only when chunk 0 arrives.
     */
    int urlByteIndex = 0;

    // for location
    LocationInfo locationInfo;
    /**
     * Location being requested; when its reply arrives it is stored in the LocationInfo field that
     * matches this value.
     */
    IDRAC_LOCATION curLocation;
    /**
     * Locations still to request, built from every IDRAC_LOCATION constant and consumed with poll,
     * one per reply.
     */
    LinkedList<IDRAC_LOCATION> locations;

    public DellIdrac8GetSysInfoHandler(NodeCommEventHandler userCallback, IdracCommandExecutor executor, VeldaNixImpl pluginInstance) {
        super(userCallback, executor);
        this.pluginInstance = pluginInstance;
    }

    /**
     * Starts a new sequence by building a fresh result, filling the fields known without a
     * request, resetting the chunk counters and sending the MAC address request; every later step
     * runs from handleEvent.
     */
    public void issueCommand() throws PluginIllegalArgumentException {
        this.nodeSysInfo = new NodeSysInfo();

        // firware version
        byte[] firmwareVersion = this.pluginInstance.nmCommands.getIpmiInstance().getFirmwareVersion();
        // Major byte, a dot, then the minor byte padded to two digits, so bytes 2 and 5 give
        // "2.05".
        this.nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." + String.format("%02d", firmwareVersion[1]);

        // based on the idrac system type
        // determine the node description, deviceModel model, device type, management firmware type
        switch (commandExecutor.getSystemType()){
            // Each listed system type sets the same five descriptive fields; deviceModel ends with
            // a space so the custom model name read later can be appended directly. Unlisted types
            // leave these fields unset here.
            case DELL_13G_MONOLITHIC:
                this.nodeSysInfo.nodeDesc = "iDRAC8 Monolithic server";
                this.nodeSysInfo.iDracType = "IDRAC8_Monolithic";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 13G monolithic ";
                this.nodeSysInfo.deviceType = "Server";
                this.nodeSysInfo.mngFirmwareType = "iDRAC8";
                break;
            case DELL_13G_BLADE:
                this.nodeSysInfo.nodeDesc = "iDRAC 8 Blade server";
                this.nodeSysInfo.iDracType = "IDRAC8_BLADE";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 13G blade ";
                this.nodeSysInfo.deviceType = "Blade";
                this.nodeSysInfo.mngFirmwareType = "iDRAC8";
                break;
            case DELL_13G_DCS:
                this.nodeSysInfo.nodeDesc = "iDRAC 8 DCS server";
                this.nodeSysInfo.iDracType = "IDRAC8_DCS";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 13G DCS ";
                this.nodeSysInfo.deviceType = "Blade";
                this.nodeSysInfo.mngFirmwareType = "iDRAC8";
                break;
            case DELL_14G_MONOLITHIC:
                this.nodeSysInfo.nodeDesc = "iDRAC9 Monolithic server";
                this.nodeSysInfo.iDracType = "IDRAC9_Monolithic";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 14G monolithic ";
                this.nodeSysInfo.deviceType = "Server";
                this.nodeSysInfo.mngFirmwareType = "iDRAC9";
                break;
            case DELL_14G_BLADE:
                this.nodeSysInfo.nodeDesc = "iDRAC9 Blade server";
                this.nodeSysInfo.iDracType = "IDRAC9_Blade";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 14G blade ";
                this.nodeSysInfo.deviceType = "Blade";
                this.nodeSysInfo.mngFirmwareType = "iDRAC9";
                break;
            case DELL_14G_DCS:
                this.nodeSysInfo.nodeDesc = "iDRAC 9 DCS server";
                this.nodeSysInfo.iDracType = "IDRAC9_DCS";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 14G DCS ";
                this.nodeSysInfo.deviceType = "Blade";
                this.nodeSysInfo.mngFirmwareType = "iDRAC9";
                break;
            case DELL_15G_MONOLITHIC:
                this.nodeSysInfo.nodeDesc = "iDRAC 9 Monolithic server";
                this.nodeSysInfo.iDracType = "IDRAC9_Monolithic";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 15G Monolithic ";
                this.nodeSysInfo.deviceType = "Server";
                this.nodeSysInfo.mngFirmwareType = "iDRAC9";
                break;
            case DELL_15G_BLADE:
                this.nodeSysInfo.nodeDesc = "iDRAC9 Blade server";
                this.nodeSysInfo.iDracType = "IDRAC9_Blade";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 15G blade ";
                this.nodeSysInfo.deviceType = "Blade";
                this.nodeSysInfo.mngFirmwareType = "iDRAC9";
                break;
            case DELL_15G_DCS:
                this.nodeSysInfo.nodeDesc = "iDRAC 9 DCS server";
                this.nodeSysInfo.iDracType = "IDRAC9_DCS";
                this.nodeSysInfo.deviceModel = "Dell iDRAC 15G DCS ";
                this.nodeSysInfo.deviceType = "Blade";
                this.nodeSysInfo.mngFirmwareType = "iDRAC9";
                break;
            default:
                break;
        }

        // The base model is registered now and set again once the custom model name has been
        // appended.
        commandExecutor.setModel(this.nodeSysInfo.deviceModel);

        // start with the mac address
        phase = GetSysInfoPhase.GET_MAC_ADDRESS;
        // The counters must start at zero because the model name and URL phases treat selector 0
        // as the chunk that carries the total length.
        setSelector = 0;
        modelNameLen = 0;
        urlLength = 0;
        // Only the first request is sent here; its reply is read in handleEvent under
        // GET_MAC_ADDRESS.
        commandExecutor.ipmi.getMacAddress(this);
        return;
    }

    /**
     * Called once per reply with either data or an exception; it stores the result for the current
     * phase and either sends the next request or ends the sequence through scheduleUserCallback.
     */
    @Override
    public int handleEvent(Object data, Throwable e) {
        // Handling depends on the phase: the location, PEC, chassis serial and device size phases
        // keep the partial result, while an exception in any earlier phase goes to the callback
        // with no result.
        if (e != null) {
            PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + e.toString());
            // for some locations, it doesn't support them, but we should return the rest of the information to the poller
            if (phase == GetSysInfoPhase.GET_LOCATION_INFO) {
                // if everything goes wrong, we return the constructed location string
                this.nodeSysInfo.idracLocation = locationInfo.getLocationString();

                // A failed location lookup abandons the locations still queued; the string built
                // from those already read is kept, and the sequence goes on to the device size for
                // "Server" types or ends, so DCS systems skip the PEC step on this path.
                if (this.nodeSysInfo.deviceType.equalsIgnoreCase("Server")){
                    phase = GetSysInfoPhase.GET_DEVICE_SIZE;
                    try {
                        commandExecutor.getDeviceSize(this);
                    }catch(PluginIllegalArgumentException ex){
                        PluginLogger.error("Get device size failed with exception: " + ex.toString());
                        // Device size is the last step, so failing to send it still delivers what
                        // was gathered.
                        scheduleUserCallback(userCallback, nodeSysInfo, null);
                        return 0;
                    }
                } else {
                    scheduleUserCallback(userCallback, nodeSysInfo, null);
                }
            } else if (phase == GetSysInfoPhase.GET_PEC_INFO ||
                    phase == GetSysInfoPhase.GET_CHASSIS_SERIAL){
                // if this PEC request fails, we don't return error, but just return the result just gathered
                scheduleUserCallback(userCallback, nodeSysInfo, null);
                return 0;
            } else if (phase == GetSysInfoPhase.GET_DEVICE_SIZE) {
                // Device size is optional: its failure is logged and the gathered data is
                // delivered without it.
                PluginLogger.error("Get device size info failed with exception: " + e.toString());
                scheduleUserCallback(userCallback, nodeSysInfo, null);
            } else {
                // in all cases, the exception will be returned in callback, just let the call back handle the exception
                scheduleUserCallback(userCallback, null, e);
            }
            return 0;
        } else if (data == null) {
            // A reply with neither data nor exception fails the whole sequence, whatever the
            // phase.
            PluginOperationFailedException ex = new PluginOperationFailedException("Invalid response data for idrac command");
            PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + ex.toString());
            scheduleUserCallback(userCallback, null, ex);
            return 0;
        }

        // Each phase casts data to what its request returns here: String for the MAC, user tag,
        // GUID, locations, chassis serial and device size, IpmiPayloadResponse for service tag,
        // model name, URL and asset tag, and byte[] for PEC slot info.
        switch (this.phase) {
            case GET_MAC_ADDRESS:
                // process the mac address response, and get the user define tag
                this.nodeSysInfo.nodeMacAddress = (String)data;

                // The phase is set before the request goes out so that its reply is read as the
                // user defined tag.
                this.phase = GetSysInfoPhase.GET_USER_DEFINED_TAG;
                commandExecutor.ipmi.getFruProductAssetTag(this);
                break;
            case GET_USER_DEFINED_TAG:
                // process the get user define tag response and get system guid
                this.nodeSysInfo.userDefinedTag = (String)data;

                this.phase = GetSysInfoPhase.GET_SYSTEM_GUID;
                commandExecutor.ipmi.getSystemGuid(this);
                break;
            case GET_SYSTEM_GUID:
                // process the system guid response and get the system serial tag
                String guid = (String)data;
                // A null or empty GUID leaves systemGuid untouched.
                if (guid != null && guid.length() > 0)
                    this.nodeSysInfo.systemGuid = guid;
                try {
                    // The phase is updated before sending so that the reply is read as a service
                    // tag response.
                    this.phase = GetSysInfoPhase.GET_SERVICETAG;
                    commandExecutor.getSystemServiceTag(this);
                }catch(Exception ex){
                    PluginLogger.error("Get node system info failed with exception: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
                break;
            case GET_SERVICETAG:
                // process the response for getSystemServiceTag command and get the platform model name
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) data;
                byte[] addData = ipmiPayloadRes.getAddData();
                // The first additional byte must be 0x11 and the second holds the tag length; the
                // tag text starts at index 2.
                if (addData == null || addData[0] != 0x11) {
                    PluginOperationFailedException ex  = new PluginOperationFailedException("Invalid response data for service tag command");
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
                // Both fields default to empty strings so a zero length tag still leaves them
                // non-null.
                this.nodeSysInfo.nodePlatformId = "";
                this.nodeSysInfo.assetTag = "";
                try {
                    if (addData[1] > 0) {
                        byte[] serviceTagBytes = new byte[addData[1]];
                        ByteArrayUtil.copyByteArrayToArray(addData, 2, serviceTagBytes, 0, addData[1] & 0xff);
                        int validLen;
                        // The tag is cut at the first NUL byte: length 7 with bytes 'A', 'B', 'C',
                        // 0, 0, 0, 0 gives "ABC".
                        for (validLen = 0; validLen < serviceTagBytes.length; validLen++) {
                            if (serviceTagBytes[validLen] == '\0')
                                break;
                        }
                        this.nodeSysInfo.nodePlatformId = new String(serviceTagBytes, 0, validLen, "US-ASCII");
                        // The service tag is also used as the asset tag.
                        this.nodeSysInfo.assetTag = this.nodeSysInfo.nodePlatformId;
                    }
                    this.phase = GetSysInfoPhase.GET_PLATFORM_MODEL_NAME;

                    // setSelector is still 0 here, so the first model name chunk is requested.
                    commandExecutor.getPlatformModelName(setSelector, this);
                } catch (Exception ex) {
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }

                break;
            case GET_PLATFORM_MODEL_NAME:
                // process the response for getting the customized model name
                IpmiPayloadResponse getModelNameRes = (IpmiPayloadResponse) data;
                byte[] modelData = getModelNameRes.getAddData();
                // Byte 1 of every chunk echoes the selector that was requested; a mismatch means
                // the chunks are out of step and ends the sequence with an error.
                if (setSelector != modelData[1]) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("the set selector is not expected, expected set selector:" + setSelector
                    + ", gotten set selector:" + modelData[1]);
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
                try {
                    if (setSelector == 0) {
                        // we figure out the total length of the model name
                        modelNameLen = modelData[3] & 0xff;
                        modelNameByte = new byte[modelNameLen];
                        // first 14 is for the first set selector
                        for (int i = 0; i < 14 && i < modelNameLen; i ++)
                            modelNameByte[i + 16 * setSelector] = modelData[i + 4];
                    } else {
                        // Later chunks carry up to 16 name bytes from byte 2, placed after the 14
                        // bytes of chunk 0 and 16 bytes from each chunk in between.
                        for (int i= 0; i < 16 && i < modelNameLen - 16 * (setSelector - 1) - 14; i ++ )
                            modelNameByte[i + 16 * (setSelector - 1) + 14] = modelData[i + 2];
                    }
                    // first try is 14 bytes, and each following is at most 16, so if modelNameLen <= setSelector * 16 + 14 we managed to get the max
                    if (modelNameLen <= setSelector * 16 + 14) {
                        // A zero length leaves deviceModel as the base model chosen in
                        // issueCommand.
                        if (modelNameLen > 0) {
                            String modelName = new String(modelNameByte, 0, modelNameLen, "US-ASCII");
                            // The trimmed name is appended to the base model, and the executor is
                            // updated with the combined string.
                            this.nodeSysInfo.deviceModel += modelName.trim();
                            commandExecutor.setModel(this.nodeSysInfo.deviceModel);
                        }
                        // Reset because the URL phase reuses setSelector and expects chunk 0
                        // first.
                        setSelector = 0;
                        this.phase = GetSysInfoPhase.GET_MNG_CONSOLE_URL;
                        commandExecutor.getMngConsoleURL(setSelector, this);
                        return 0;
                    } else {
                        setSelector ++ ;
                        commandExecutor.getPlatformModelName(setSelector, this);
                    }
                }catch(Exception ex){
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
                break;
            case GET_MNG_CONSOLE_URL:
                // get the url response
                IpmiPayloadResponse getURLRes = (IpmiPayloadResponse) data;
                byte[] urlData = getURLRes.getAddData();
                // Same selector echo check as for the model name chunks.
                if (setSelector != urlData[1]) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("the set selector is not expected, expected set selector:" + setSelector
                    + ", gotten set selector:" + urlData[1]);
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
                if (setSelector == 0) {
                    // we figure out the total length of the url
                    byte encoding = (byte)(urlData[2] & 0x0F);
                    if (encoding != 0) {
                        PluginOperationFailedException ex = new PluginOperationFailedException("current encoding is not supported: " + encoding);
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        return 0;
                    }
                    // the first 2 bytes after the set selector are encoding and length
                    urlLength = urlData[3] & 0xff;
                    urlByte = new byte[urlLength];
                    urlByteIndex = 0;
                    while (urlByteIndex < urlData.length - 4 && urlByteIndex < urlLength) {
                        urlByte[urlByteIndex] = urlData[urlByteIndex + 4];
                        urlByteIndex ++;
                    }
                } else {
                    // read from the 3rd byte till the end
                    // or till the URL's length is filled
                    for (int i = 2; i < urlData.length && urlByteIndex < urlLength; i ++) {
                        urlByte[urlByteIndex] = urlData[i];
                        urlByteIndex ++;
                    }
                }
                // With urlLength 30 and a 20-byte first reply, chunk 0 copies 16 bytes, 16 < 30
                // requests chunk 1, and chunk 1 supplies the remaining 14 from index 2 onwards.
                if (urlByteIndex < urlLength) {
                    setSelector ++;
                    try {
                        commandExecutor.getMngConsoleURL(setSelector, this);
                    } catch (PluginIllegalArgumentException ex) {
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        return 0;
                    }
                } else {
                    // A zero length leaves mngConsoleURL unset and goes straight on to the asset
                    // tag.
                    if (urlLength > 0) {
                        try {
                            int validLen;
                            // The URL is cut at the first NUL byte within urlLength.
                            for (validLen = 0; validLen < urlLength; validLen++) {
                                if (urlByte[validLen] == '\0')
                                    break;
                            }
                            String urlStr = new String(urlByte, 0, validLen, "US-ASCII");
                            if(urlStr != null && urlStr.trim().startsWith("https://0.0.0.0")){
                                scheduleUserCallback(userCallback, null, new Exception("Bad url exception: " + urlStr));
                                return 0;
                            }
                            this.nodeSysInfo.mngConsoleURL = urlStr;
                        } catch (UnsupportedEncodingException ex) {
                            PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                            scheduleUserCallback(userCallback, null, ex);
                            return 0;
                        }
                    }
                    // The phase is switched only after the last URL chunk, so earlier chunk
                    // replies keep arriving under GET_MNG_CONSOLE_URL.
                    this.phase = GetSysInfoPhase.GET_ASSET_TAG;
                    try{
                        commandExecutor.getSystemAssertTag(this);
                    }catch(PluginIllegalArgumentException ex){
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        return 0;
                    }
                }
                break;
            case GET_ASSET_TAG:
                // process the response for getSystemAssertTag command and get the system tag
                IpmiPayloadResponse ipmiPayloadResForTag = (IpmiPayloadResponse) data;
                byte[] addDataForTag = ipmiPayloadResForTag.getAddData();
                // Same layout as the service tag reply: the 0x11 marker, a length byte, then text
                // cut at the first NUL; the result goes to iDracTag.
                if (addDataForTag == null || addDataForTag[0] != 0x11) {
                    PluginOperationFailedException ex  = new PluginOperationFailedException("Invalid response data for service tag command");
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
                try {
                    if (addDataForTag[1] > 0) {
                        byte[] assertTagBytes = new byte[addDataForTag[1]];
                        ByteArrayUtil.copyByteArrayToArray(addDataForTag, 2, assertTagBytes, 0, addDataForTag[1] & 0xff);
                        int validLen = 0;
                        for (validLen = 0; validLen < assertTagBytes.length; validLen++) {
                            if (assertTagBytes[validLen] == '\0')
                                break;
                        }
                        this.nodeSysInfo.iDracTag = new String(assertTagBytes, 0, validLen, "US-ASCII");
                    }
                } catch (Exception ex) {
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
                // The location queue and LocationInfo are rebuilt for every sequence, so each
                // location is requested once, in enum declaration order as EnumSet iterates it.
                this.phase = GetSysInfoPhase.GET_LOCATION_INFO;
                // prepare for getting the locations
                locations = new LinkedList<IDRAC_LOCATION>(EnumSet.allOf(IDRAC_LOCATION.class));
                locationInfo = new LocationInfo();
                curLocation = locations.poll();
                // An empty queue would end the sequence here with the data gathered so far.
                if (curLocation != null) {
                    try {
                        commandExecutor.getLocationInfo(curLocation.getIndicator(), this);
                    }catch(PluginIllegalArgumentException ex){
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        return 0;
                    }
                } else {
                    // there is no location to be gotten, end the command
                    scheduleUserCallback(userCallback, nodeSysInfo, null);
                    return 0;
                }

                break;
            case GET_LOCATION_INFO:
                // get one location is done
                String locStr;
                // curLocation still names the location this reply answers, because it is replaced
                // only after the value is stored.
                switch (curLocation) {
                    case DC:
                        locationInfo.dataCenterName = (String)data;
                        break;
                    case Chassis:
                        locationInfo.chassisName = (String)data;
                        break;
                    case RackSlot:
                        locStr = (String)data;
                        // An empty rack slot reply leaves rackSlot as it was; any other text is
                        // parsed as a decimal integer.
                        if (!locStr.isEmpty()) {
                            locationInfo.rackSlot = Integer.parseInt(locStr);
                        }
                        break;
                    case Room:
                        locationInfo.roomName = (String)data;
                        break;
                    case Rack:
                        locationInfo.rackName = (String)data;
                        break;
                    case Aisle:
                        locationInfo.aisleName = (String)data;
                        break;
                    default:
                        break;
                }
                // The next location is taken only after the current reply is stored; a null from
                // poll means every location has been read.
                curLocation = locations.poll();
                if (curLocation != null) {
                    try{
                        commandExecutor.getLocationInfo(curLocation.getIndicator(), this);
                    }catch(PluginIllegalArgumentException ex){
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        return 0;
                    }
                } else {
                    // get location info is done
                    this.nodeSysInfo.idracLocation = locationInfo.getLocationString();

                    // if the model is for DCS system, we force to get the PEC info
                    if(commandExecutor.getSystemType() == IdracSystemType.DELL_13G_DCS ||
                            commandExecutor.getSystemType() == IdracSystemType.DELL_14G_DCS ||
                            commandExecutor.getSystemType() == IdracSystemType.DELL_15G_DCS) {

                        // DCS systems of every listed generation read PEC slot info, passing the
                        // full model name; failures in this step and the chassis serial step still
                        // deliver the partial result.
                        this.phase = GetSysInfoPhase.GET_PEC_INFO;
                        commandExecutor.ipmi.getPECSlotInfo(this.nodeSysInfo.deviceModel, this);
                    }
                    // not a DCS system, we can go ahead to get the device size
                    else if (this.nodeSysInfo.deviceType.equalsIgnoreCase("Server")){
                        // Non-DCS systems of type "Server" finish by reading the device size; any
                        // other type ends the sequence here.
                        this.phase = GetSysInfoPhase.GET_DEVICE_SIZE;
                        try{
                            commandExecutor.getDeviceSize(this);
                        }catch(PluginIllegalArgumentException ex){
                            PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                            scheduleUserCallback(userCallback, null, ex);
                            return 0;
                        }
                    }
                    // it is not "Server" type, we can give value to callback
                    else {
                        scheduleUserCallback(userCallback, nodeSysInfo, null);
                    }
                }

                break;
            case GET_PEC_INFO:
                byte[] pecSlotInfo = (byte[])data;
                // Byte 0 is a completion code; any non-zero value is logged as a warning and the
                // data gathered so far is delivered without slot information.
                if (pecSlotInfo[0] != 0){
                    PluginLogger.warn("Fail to get slot info for model:" + this.nodeSysInfo.deviceModel + ", with completion code:" + pecSlotInfo[0]);
                    scheduleUserCallback(userCallback, nodeSysInfo, null);
                } else{
                    // Byte 10 of the reply is stored as the blade slot number.
                    nodeSysInfo.bladeSlotNumber = pecSlotInfo[10];

                    // once we get the slot number, we will get the chassis service tag
                    // note that this step is optional, it we failed, we just don't set the service tag
                    this.phase = GetSysInfoPhase.GET_CHASSIS_SERIAL;
                    // The chassis service tag is optional; if its request cannot be sent, the
                    // result is delivered without it.
                    try {
                        commandExecutor.getPECChassisServiceTag(this);
                    }catch(PluginIllegalArgumentException ex){
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, nodeSysInfo, null);
                    }
                }
                break;
            case GET_CHASSIS_SERIAL:
                // For DCS systems the chassis service tag is the last field, so storing it ends
                // the sequence.
                nodeSysInfo.bladeChassisServiceTag = (String)data;
                scheduleUserCallback(userCallback, nodeSysInfo, null);
                break;
            case GET_DEVICE_SIZE:
                // For "Server" types the device size is the last field, so storing it ends the
                // sequence.
                this.nodeSysInfo.deviceSize = (String)data;
                scheduleUserCallback(userCallback, nodeSysInfo, null);
                break;
        }

        // Every path returns 0; progress is signalled only through the next request or through the
        // callback.
        return 0;
    }
}
