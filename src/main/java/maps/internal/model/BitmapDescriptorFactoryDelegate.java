/*
 * Binder interface whose three calls each turn a resource id, a hue or a bitmap into an
 * IObjectWrapper.
 */
package maps.internal.model;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {

    IObjectWrapper fromResource(int i) throws RemoteException;

    IObjectWrapper fromHue(float f) throws RemoteException;

    IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException;
}
