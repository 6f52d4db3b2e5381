/*
 * Keeps the app's configured cameras and the selected one as a singleton, and saves them to a
 * private file as a sequence of serialized HashMaps. The constructor registers the manager as the
 * library's search and lookup delegate. Search callbacks then update a configured camera's local
 * address or a separate list of found, unconfigured cameras. That list is only added to or removed
 * from on the UI thread, after which searchDelegate is notified. initP2pSdk starts the P2P
 * library, the search and cloud reconnection on a background thread, and uninitP2pSdK reverses
 * these steps. Adding or removing a camera always rewrites the file.
 */
package com.fenroro.myivsion;

import android.util.Log;

import com.dorvivel.camlib.CamSearchedInfo;
import com.dorvivel.camlib.CameraSearchTask;
import com.dorvivel.camlib.Ipcamera;
import com.dorvivel.camlib.P2PLibWrapper;
import com.rendalor.CalromexDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class CameraManager implements CalromexDelegate
{
    private final static String TAG = "CameraManager";
    /**
     * Read by loadCameras and overwritten by saveCameras in the app's private files directory.
     */
    private final String configFileName = "camconfig.txt";

    /**
     * Created lazily by sharedInstance; deleteInstance drops it so that the next call builds a new
     * one.
     */
    private static CameraManager instance = null;

    /**
     * 1000 * 4 = 4000, passed to Ipcamera.startSearch.
     */
    private static final int SearchInterval = 1000 * 4;
    /**
     * Static, so the cameras outlive deleteInstance and a new instance sees the same list.
     */
    private static List<Camera> cameraList = Collections.synchronizedList(new ArrayList<Camera>());
    /**
     * Must be set before the search reports an unknown camera, since foundCamerasUpdated is called
     * on it without a null check.
     */
    public SearchDelegate searchDelegate = null;

    /**
     * Index into cameraList; -1 means no camera is selected.
     */
    private int selectedCameraIndex = -1;

    private CameraManager() {
        // Receive search and camera lookup callbacks from the camera library
        Ipcamera.delegate = this;
        CameraSearchTask.delegate = this;
    }

    public static CameraManager sharedInstance() {
        if (instance == null)
            instance = new CameraManager();
        return instance;
    }

    public static void deleteInstance() {
        instance = null;
    }

    /**
     * Duplicates are matched by MAC address. If any stored camera has a null MAC, isMac turns
     * false and nothing is added, though the list is still saved. For example, with stored cameras
     * with MAC "x" and null, adding one with MAC "y" adds nothing.
     */
    public void addCamera(Camera camera) {
        boolean isExist = false;
        boolean isMac = true;
        for (int i = 0; i < cameraList.size(); i++){
            Camera cam = cameraList.get(i);
            String macAddress = cam.getMacAddress();
            if (macAddress != null) {
                if (macAddress.equals(camera.getMacAddress())) {
                    isExist = true;
                }
            }
            else
                isMac = false;
        }
        if (!isExist && isMac) {
            cameraList.add(camera);
            // When nothing was selected, index 0 is selected, which is the new camera if the list
            // was empty.
            if (selectedCameraIndex < 0)
                selectCamera(0);
            MainActivity.tabViewPager.setCurrentItem(MainActivity.VIEW_PAGER_MANAGE_SCREEN);
        }
        saveCameras();
    }

    public Camera selectedCamera() {
        // Returns null only for -1; any other index is trusted to be in range.
        return (selectedCameraIndex >= 0) ? cameraList.get(selectedCameraIndex) : null;
    }

    /**
     * cameraIndex must be a valid list index, because the new camera is used without a null check.
     * Selecting the current index does nothing, so delegates are not rebound.
     */
    public void selectCamera(int cameraIndex) {
        if (selectedCameraIndex != cameraIndex) {
            //	unbind previous camera
            Camera curCam = selectedCamera();
            if (curCam != null) {
                curCam.cameraViewDelegate = null;
                curCam.removeAllListeners();
            }

            selectedCameraIndex = cameraIndex;
            Camera newCam = selectedCamera();
            newCam.cameraViewDelegate = Helper.sharedInstance().getMainActivity();
        }
    }

    public int numberOfCameras() {
        return cameraList.size();
    }

    /**
     * index must be in range, or List.remove throws. Example: cameras [A,B,C] with C (2) selected;
     * removing 0 gives [B,C] with index 1, still C. Removing the selected one sets -1, and the
     * first remaining camera is then chosen.
     */
    public void removeCamera(int index) {
        cameraList.remove(index);
        // Keeps the selection on the same camera; when that one was removed, the first camera left
        // is selected, as addCamera does.
        if (index < selectedCameraIndex)
            selectedCameraIndex--;
        else if (index == selectedCameraIndex)
            selectedCameraIndex = -1;
        if (selectedCameraIndex < 0 && cameraList.size() > 0)
            selectCamera(0);
        saveCameras();
    }

    /**
     * Returns the live shared list, so a caller's changes affect the manager directly but are not
     * saved.
     */
    public List<Camera> getCameraList(){

        return  cameraList;
    }

    /**
     * Cameras reported by the search that are not configured; each loop below holds this list's
     * lock while it walks it.
     */
    public List<FoundCamera> foundCameraList = Collections.synchronizedList(new ArrayList<FoundCamera>());
    /**
     * Compares exact names with equals and scans the whole list instead of stopping at the first
     * match.
     */
    public boolean cameraExists(String cameraName) {
        boolean cameraExists = false;
        for (int i = 0; i < cameraList.size(); i++) {
            Camera camera = cameraList.get(i);
            if ( camera != null && camera.getCameraName().equals(cameraName) )
                cameraExists = true;
        }
        return cameraExists;
    }
    /**
     * Matches the search id against each camera's MAC address, so a camera with a null MAC never
     * matches.
     */
    private boolean cameraExistsInConfiguration(String cameraId) {
        boolean cameraExists = false;
        for (int i = 0; i < cameraList.size(); i++) {
            Camera camera = cameraList.get(i);
            if ( camera != null && cameraId.equals(camera.getMacAddress()) )
                cameraExists = true;
        }
        return cameraExists;
    }
    /**
     * Entries with a null cameraInfo are skipped rather than compared.
     */
    private boolean cameraExistsInFoundList(String cameraId) {
        boolean cameraExists = false;
        synchronized (foundCameraList) {
            for (int i = 0; i < foundCameraList.size(); i++) {
                FoundCamera fc = foundCameraList.get(i);
                if ( fc.cameraInfo != null && fc.cameraInfo != null && fc.cameraInfo.id.equals(cameraId) )
                    cameraExists = true;
            }
        }
        return cameraExists;
    }

    /**
     * Replaces cameraList with the file's records and restores the selection from each record's
     * "selected" flag. A missing file leaves the list untouched. IO and class errors are logged
     * and swallowed, keeping whatever cameras were read before the failure.
     */
    public void loadCameras() {
        synchronized (this) {
            try {
                File f = MainActivity.ctx.getFileStreamPath(configFileName);
                if (f != null && f.exists()) {
                    Log.i("DS file", f.length() + " long");
                    // Both streams are closed however the reading ends.
                    try (FileInputStream fis = MainActivity.ctx.openFileInput(configFileName);
                         ObjectInputStream is = new ObjectInputStream(fis)) {
                        HashMap configMap = new HashMap();

                        // The index is reset with the clear because selectCamera reads the old
                        // selection first. Left at, say, 2 with an emptied list, selectedCamera()
                        // would call get(2) and throw.
                        cameraList.clear();
                        selectedCameraIndex = -1;
                        int c = 0;
                        // Records are read until the file stream reports no more bytes; each
                        // record holds the keys saveCameras writes.
                        while (fis.available() > 0) {
                            configMap = (HashMap) is.readObject();

                            Ipcamera ipcamera = new Ipcamera(
                                    (String)configMap.get("id"),
                                    (String)configMap.get("alias"),
                                    (String)configMap.get("host"),
                                    (Integer)configMap.get("port"),
                                    (String)configMap.get("user"),
                                    (String)configMap.get("pwd"),
                                    (String)configMap.get("p2pId"),
                                    (Integer)configMap.get("ppcn_enabled")
                            );
                            cameraList.add(new Camera(ipcamera));

                            if (((Boolean)configMap.get("selected"))) {
                                selectCamera(c);
                            }
                            // c is the index of the camera just added, so selectCamera(c) above
                            // pointed at it.
                            ++c;
                        }
                        // A list saved with no camera marked selected starts on the first one.
                        if (selectedCameraIndex < 0 && cameraList.size() > 0)
                            selectCamera(0);
                        fis.close();
                    }
                }
                else{
                    Log.i("DS file", "does not exist");
                }
            } catch (IOException ex) {
                Log.i("ds load", "IO ex");
                ex.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.i("ds load", "Class not found");
                e.printStackTrace();
            }
        }
    }
    /**
     * Overwrites the file with one HashMap per camera, in list order, using the keys loadCameras
     * reads. Only the selected index is flagged true, so at most one record is marked. Errors are
     * printed and not reported to the caller.
     */
    public void saveCameras() {
        synchronized (this) {
            // Both streams are closed however the writing ends.
            try (FileOutputStream fos = MainActivity.ctx.openFileOutput(configFileName, MainActivity.ctx.MODE_PRIVATE);
                 ObjectOutputStream os = new ObjectOutputStream(fos)) {

                for (int c = 0; c < cameraList.size(); ++c) {
                    HashMap configMap = new HashMap();
                    Camera camera = cameraList.get(c);
                    configMap.put("id", camera.getMacAddress());
                    configMap.put("alias", camera.getCameraName());
                    configMap.put("host", camera.getHostName());
                    configMap.put("port", camera.getPortNumber());
                    configMap.put("user", camera.getUserName());
                    configMap.put("pwd", camera.getPassword());
                    configMap.put("p2pId", camera.getCloudId());
                    // Always written as 1, whatever the camera's own setting.
                    configMap.put("ppcn_enabled", 1);

                    configMap.put("selected", selectedCameraIndex == c);

                    os.writeObject(configMap);
                }
                os.flush();
                os.close();

                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once. The thread first starts the library, then the local search, then cloud
     * reconnection, since the later steps rely on the library being started.
     */
    public void initP2pSdk() {
        new Thread(){
            public void run() {
                // Initialize the P2P SDK.
                P2PLibWrapper.sharedInstance().initP2PLib("YOUR_P2P_INIT_STRING", "203.0.113.10", 18118, 30000);
                // Start search for local cameras.
                Ipcamera.startSearch(SearchInterval);

                //	reconnect cameras
                reconnectCameras();
            }
        }.start();
    }


    /**
     * Steps run in reverse of initP2pSdk. The list is cleared only in memory; the file is not
     * rewritten, so loadCameras can restore it.
     */
    public void uninitP2pSdK() {
        // Stop calling the search method.
        Ipcamera.stopSearch();
        // Disconnect from the threads started by the connect() method.
        stopConnections();
        // Clear the camera list.
        sharedInstance().cameraList.clear();
        selectedCameraIndex = -1;
        // Uninitialize the P2P SDK.
        P2PLibWrapper.sharedInstance().deinitIpcamLib();
    }

    private void connectLocally(Camera camera){
            // A LAN connection is attempted only when some network is available.
            if (MainActivity.netStatus != MainActivity.NETWORK_NONE) {
                Log.i(TAG, "*** connectLocally: Connect camera " + camera.getMacAddress() + " via lan");

                camera.connectLocally();
            }
    }

    /**
     * Each camera is disconnected before connecting via the cloud, so no earlier connection is
     * left open.
     */
    public void reconnectCameras(){
        for (Camera camera: cameraList){
            Log.i(TAG, "*** reconnectCameras: Reconnect camera " + camera.getMacAddress() + " via p2p");
            camera.disconnect();
            camera.connectViaCloud();
        }
    }

    protected void stopConnections() {
        for (Camera camera: cameraList){
            camera.disconnect();
        }
    }


    /**
     * A known id, either configured or already found, is updated in place. Configured cameras get
     * the search fields, reconnect settings and the found LAN address. An unknown id becomes a new
     * FoundCamera, added on the UI thread. For the selected camera, previousIp must not be null,
     * since equals is called on it.
     */
    public void cameraAppeared(CamSearchedInfo searchedInfo) {
        if( cameraExistsInConfiguration(searchedInfo.id) == true || cameraExistsInFoundList(searchedInfo.id) == true ){

            // update the cameras in this app
            for( Camera camera: cameraList ){
                Ipcamera ipcamera = camera.getIpcamera();
                Assert.assertNotNull(ipcamera);
                if( searchedInfo.id.equals(ipcamera.id) ){
                    ipcamera.ppcn_enabled = searchedInfo.ppcn_enabled;
                    ipcamera.p2pId = searchedInfo.p2pId;
                    ipcamera.mode = searchedInfo.id_type;
                    ipcamera.ssl = searchedInfo.https_flag;

                    ipcamera.wifi_info = searchedInfo;
                    ipcamera.reconnectable = 1;
                    ipcamera.recon_interval = Camera.RECONNECT_INTERVAL;
                    // NET_LAN points the camera at the LAN address found by the search.
                    // cameraDisappeared resets it with NET_NONE.
                    ipcamera.set_camera_local_ip(Ipcamera.NET_LAN, searchedInfo.currect_ip, searchedInfo.port);

                    // Only the selected camera is told its address moved; previousIp is then
                    // updated, so a repeat report of the same address triggers nothing.
                    if( camera == selectedCamera() && camera.previousIp.equals( searchedInfo.currect_ip ) == false ){
                        camera.ipAddressChanged();
                    }
                    camera.previousIp = searchedInfo.currect_ip;
                }
            }

            // update the foundcameralist in case it was already a member of that
            synchronized (foundCameraList) {
                for (FoundCamera foundCamera: foundCameraList){
                    if( foundCamera.cameraInfo.id.equals( searchedInfo.id ) ){
                        foundCamera.cameraInfo = searchedInfo;
                    }
                }
            }
            return;
        }

        // Final because it is captured by the UI-thread Runnable below.
        final FoundCamera foundCamera = new FoundCamera(searchedInfo);

        Helper.sharedInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                foundCameraList.add(foundCamera);
                searchDelegate.foundCamerasUpdated();
            }
        });
    }

    /**
     * Clears the first configured camera with this id back to NET_NONE on its stored host and
     * port. It then removes the matching found entry, if any, on the UI thread.
     */
    public void cameraDisappeared(CamSearchedInfo searchedInfo){
        for( Camera camera: cameraList ){
            Ipcamera ipcamera = camera.getIpcamera();
            Assert.assertNotNull(ipcamera);
            if( searchedInfo.id.equals(ipcamera.id) ){
                ipcamera.wifi_info = null;
                ipcamera.set_camera_local_ip(Ipcamera.NET_NONE, ipcamera.host, ipcamera.port);
                break;
            }
        }

        // remove from foundcameralist
        synchronized (foundCameraList) {
            for (final FoundCamera foundCamera: foundCameraList){
                if( foundCamera.cameraInfo.id.equals( searchedInfo.id ) ){
                    // Removed and redrawn on the UI thread, as cameraAppeared adds there.
                    Helper.sharedInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            foundCameraList.remove(foundCamera);
                            searchDelegate.foundCamerasUpdated();
                        }
                    });
                    // The loop only schedules the removal, so the list is not changed while being
                    // walked; break stops at the first match.
                    break;
                }
            }
        }
    }

    /**
     * A configured camera takes precedence: after the first match the method returns, so a found
     * entry with the same id is not updated. Updating a found entry does not notify
     * searchDelegate.
     */
    public void cameraModified(CamSearchedInfo searchedInfo) {
        for( Camera camera: cameraList ){
            Ipcamera ipcamera = camera.getIpcamera();
            Assert.assertNotNull(ipcamera);
            if( searchedInfo.id.equals(ipcamera.id) ) {
                camera.updateWithCameraSearchInfo(searchedInfo);
                return;
            }
        }

        // update in found channel list
        synchronized (foundCameraList) {
            for( FoundCamera foundCamera: foundCameraList ){
                if( foundCamera.cameraInfo.id.equals( searchedInfo.id )){
                    foundCamera.cameraInfo = searchedInfo;
                    return;
                }
            }
        }
    }

    @Override
    public Ipcamera getIpCameraByUid( String uid ){
        if( cameraList != null ){
            Iterator<Camera> ipcameraIterator = cameraList.iterator();
            if( ipcameraIterator != null ){
                while( ipcameraIterator.hasNext()){
                    Camera camera = ipcameraIterator.next();
                    if( camera != null && camera.getCloudId() != null ){
                        if( camera.getCloudId().equals( uid ) == true ){
                            return camera.getIpcamera();
                        }
                    }
                }
            }
        }
        return null;
    }
}
