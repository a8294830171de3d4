package maps.internal.model;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import wrapper.WrappedObject;

/**
 * Each call builds a descriptor remotely and returns it wrapped, and any call can throw
 * RemoteException.
 */
public interface BitmapDescriptorFactoryDelegate extends IInterface {

    WrappedObject fromResource(int i) throws RemoteException;

    WrappedObject fromHue(float f) throws RemoteException;

    WrappedObject fromBitmap(Bitmap bitmap) throws RemoteException;
}
