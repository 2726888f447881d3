/*
 * Base for a layer of Google Map content that an activity drives through lifecycle and map
 * callbacks. onResume registers the shared receiver for the actions a subclass names in
 * getActionListenerList(), and onPause unregisters it, so invalidateData only receives broadcasts
 * while the overlay is resumed. Subclasses supply the info-window, camera, click and data-refresh
 * behaviour. The circle and user managers are fetched once per overlay from the activity.
 */
package com.miritec.android.ui.map.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.utils.DisplayUtils;

public abstract class BaseMapOverlay
    implements GoogleMap.OnMarkerClickListener
{
  private static final String LOG_TAG = BaseMapOverlay.class.getSimpleName();
  public final FragmentActivity mActivity;
  protected final CircleManager mCirclesManager;
  protected final GoogleMap mMap;
  // Hands the broadcasts listed in getActionListenerList() to the overlay
  final BroadcastReceiver mReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      invalidateData(intent);
    }
  };
  protected final UserManager mUserManager;

  protected BaseMapOverlay(FragmentActivity activity, GoogleMap map)
  {
    this.mActivity = activity;
    this.mMap = map;
    this.mCirclesManager = CircleManager.getInstance(activity);
    this.mUserManager = UserManager.getInstance(activity);
  }

  protected abstract String[] getActionListenerList();

  public abstract View getInfoWindow(Marker marker);

  protected abstract void invalidateData(Intent intent);

  public abstract void onCameraChange(CameraPosition position);

  public void onCreate()
  {
  }

  public void onDestroy()
  {
  }

  public abstract boolean onInfoWindowClick(Marker marker);

  public abstract void onMapClick(LatLng point);

  public void onPause()
  {
    DisplayUtils.unregisterReceiver(this.mActivity, this.mReceiver);
  }

  public void onResume()
  {
    // The action list is read again on every resume, so a subclass may return different actions
    // each time. This registration is paired with the unregister in onPause.
    DisplayUtils.registerReceiver(this.mActivity, this.mReceiver, getActionListenerList());
  }

  /**
   * Renders a drawable at its intrinsic size into a new ARGB bitmap. Bitmap.createBitmap throws if
   * either intrinsic dimension is zero or negative, which is the case for drawables that have no
   * fixed size.
   */
  protected Bitmap pictureDrawableToBitmap(Drawable drawable)
  {
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }
}
