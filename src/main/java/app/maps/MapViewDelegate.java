/*
 * Calls that drive a remote map view: forwarding of the view's lifecycle events (create through
 * destroy, low memory, state saving), view creation, initialization with a wrapped context and
 * GoogleMapOptions, and delivery of the map through an OnMapReadyCallback.
 */
package app.maps;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import util.ObjectWrapper;

public interface MapViewDelegate extends IInterface {

    void    getMapAsync(OnMapReadyCallback onMapReadyCallback) throws RemoteException;

    void    onStart() throws RemoteException;

    void    onResume() throws RemoteException;

    void    onPause() throws RemoteException;

    void    onStop() throws RemoteException;

    void    onDestroy() throws RemoteException;

    void    onCreate(Bundle savedInstanceState) throws RemoteException;

    void    onDestroyView() throws RemoteException;

    void    onLowMemory() throws RemoteException;

    void    onSaveInstanceState(Bundle outState) throws RemoteException;

    /**
     * The inflater, the parent group and the returned view all cross as ObjectWrapper handles
     * rather than as Android view types.
     */
    ObjectWrapper onCreateView(ObjectWrapper layoutInflater, ObjectWrapper viewGroup, Bundle savedInstanceState) throws RemoteException;

    void    initialize(ObjectWrapper context, GoogleMapOptions options, Bundle savedInstanceState) throws RemoteException;




}
