/*
 * Client-side proxy that forwards each UI-settings toggle across a binder. Every setter follows
 * the same steps: take a request parcel from the base class, write the boolean with ParcelUtils,
 * and pass it to transactVoid. The setters differ only in the transaction code they pass.
 */
package app.maps;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import maps.internal.model.BinderProxy;
import internal.ParcelUtils;

public final class UiSettingsDelegateProxy extends BinderProxy implements UiSettingsDelegate {

    /**
     * Package-private, so instances can only be made by code in app.maps.
     */
    UiSettingsDelegateProxy(IBinder binder){
        super(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");

    }

    @Override
    public final  void setMyLocationButtonEnabled(boolean z) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelUtils.writeBoolean(request, z);
        transactVoid(3, request);
    }

    @Override
    public final  void setCompassEnabled(boolean z) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelUtils.writeBoolean(request, z);
        transactVoid(2, request);
    }

    @Override
    public final  void setMapToolbarEnabled(boolean z) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelUtils.writeBoolean(request, z);
        transactVoid(18, request);
    }
    @Override
    public final  void setZoomControlsEnabled(boolean z) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelUtils.writeBoolean(request, z);
        transactVoid(1, request);
    }
}
