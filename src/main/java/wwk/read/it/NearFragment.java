/*
 * Shows a 2D AMap map of nearby users fetched from the server and, when the user allows it, the
 * device's own location. onCreate starts the user-list request. onHttpResponsed parses the JSON
 * and posts the array to WeakHandler, whose handleMessage adds one marker per user. As the
 * LocationSource, the map drives activate and deactivate. onLocationChanged passes each good fix
 * to the map and submits the first fix after each setLocate call through
 * RequestManager.submitLocation. The right navigation button toggles the saved enableLocate
 * setting, and turning it off submits 0, 0. MapView lifecycle calls are forwarded from the
 * fragment's own.
 */
package wwk.read.it;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.lang.ref.WeakReference;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class NearFragment extends BaseSupportFragment implements HttpResponseInterface, LocationSource, AMapLocationListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener
{
    /**
     * Holds the pending nearby-user request; it is set to null when the response arrives and
     * cancelled in onDestroy if still set.
     */
    private HttpEngine httpEngine;

    /**
     * Built with the fragment instance, so it is bound to the looper of the constructing thread;
     * its weak target is set in onCreate.
     */
    private WeakHandler handler = new WeakHandler();

    private MapView mapView;
    private AMap aMap;

    /**
     * Map callback received in activate and set to null in deactivate; while it is null, fixes are
     * not drawn and their coordinates are not read.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mLocationClient;

    private NavigationBar navigationBar;

    private Button rightButton;

    /**
     * Tells whether the first fix since the last setLocate call was already submitted; setLocate
     * resets it so that enabling location sends a fresh position.
     */
    private boolean submitLocation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 定义弱引用
        handler.setObjWeakRef(NearFragment.this);

        TheApplication theApp = (TheApplication) getActivity().getApplication();
        // Started before any view exists; the result comes back through onHttpResponsed.
        httpEngine = RequestManager.requestSurroundingUserList(theApp, theApp.appData, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = onCustomCreateView(inflater, container, R.layout.near);

        final Activity activity = getActivity();
        final TheApplication theApp = (TheApplication) activity.getApplication();

        navigationBar = (NavigationBar) view.findViewById(R.id.navBar);
        navigationBar.setTitle(getString(R.string.theNearProgs));
        navigationBar.setBackButton(R.layout.common_nav_back_button, activity);

        rightButton = (Button) navigationBar.addRightButton(R.layout.common_button);
        setRightButton(rightButton, theApp);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchEnableLocate();
            }
        });

        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs its own onCreate with the saved state before getMap. onResume, onPause,
        // onSaveInstanceState and onDestroy are forwarded below for the same reason.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        // Starts one step above the widest zoom, e.g. a minimum of 3 gives 4; the first submitted
        // fix later zooms in much further.
        float zoom = aMap.getMinZoomLevel();
        aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom + 1));

        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapClickListener(this);

        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示，非必需设置。
        // The map calls activate and deactivate on this source as setMyLocationEnabled turns its
        // location layer on and off.
        aMap.setLocationSource(this);// 设置定位监听

        // 判断用户是否允许应用程序使用定位信息
        if (theApp.setting.enableLocate)
        {
            // Location is already allowed, so only the layer is turned on and the saved setting
            // stays as it is.
            setLocate(theApp.setting.enableLocate);
        }
        else
        {
            // Otherwise the user is asked after 100 ms on the main looper. A yes goes through
            // switchEnableLocate, which saves true, relabels the button and turns the layer on. A
            // no leaves the map without a location layer.
            new Handler(activity.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run()
                {
                    String title = activity.getString(R.string.queryEnableLocate);
                    String content = activity.getString(R.string.queryEnableLocateMessage);
                    boolean enableLocate = CustomDialog.showQueryDialog(activity, title, content);
                    if (enableLocate == true)
                    {
                        switchEnableLocate();
                    }
                }
            }, 100);
        }

        setSkinColor();

        return view;
    }

    // 以弱引用持有Fragment，避免泄漏
    private static class WeakHandler extends Handler
    {
        /**
         * Weak target, so a queued message does not keep a closed fragment alive; setObjWeakRef
         * must run before any message is handled, because getObjWeakRef dereferences this field
         * directly.
         */
        private WeakReference<Object> mObjWeakRef;

        public void setObjWeakRef(Object objRef)
        {
            mObjWeakRef = new WeakReference<Object>(objRef);
        }

        public Object getObjWeakRef()
        {
            return mObjWeakRef.get();
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            NearFragment fragment = (NearFragment) getObjWeakRef();
            // The fragment may already have been collected by the time the request finishes, and
            // then the result is dropped.
            if (fragment == null)
            {
                return;
            }

            // what 0 is the only message used; its obj is the JSONArray from onHttpResponsed.
            if (msg.what == 0)
            {
                // Both icons are built once per message and shared by every marker.
                BitmapDescriptor bmpPink = BitmapDescriptorFactory.fromResource(R.drawable.pin_pink);
                BitmapDescriptor bmpAzure = BitmapDescriptorFactory.fromResource(R.drawable.pin_azure);

                JSONArray dataArray = (JSONArray) msg.obj;

                // 反序添加标注
                for (int i = dataArray.length() - 1; i >= 0; i--)
                {
                    // Counting down from the last index means the first user in the array is added
                    // last.
                    JSONObject jsonObject = JsonUtil.getJsonObject(dataArray, i);

                    // A missing coordinate defaults to 0.0, so such a user is placed at latitude
                    // or longitude 0.
                    double latitude = JsonUtil.getDouble(jsonObject, "latitude", 0.0);
                    double longitude = JsonUtil.getDouble(jsonObject, "longitude", 0.0);

                    String username = JsonUtil.getString(jsonObject, "username");
                    int sex = JsonUtil.getInt(jsonObject, "sex", 0);
                    String email = JsonUtil.getString(jsonObject, "email");
                    String introduction = JsonUtil.getString(jsonObject, "introduction");

                    LatLng latLng = new LatLng(latitude, longitude);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    // A sex of 0, including a missing value, gets the pink pin, and any other
                    // value gets the azure pin.
                    markerOptions.icon((sex == 0) ? bmpPink : bmpAzure);
                    markerOptions.title(username);
                    // Title and snippet feed the default info window, because both
                    // InfoWindowAdapter methods return null; email and introduction sit on
                    // separate lines.
                    markerOptions.snippet(String.format("%s\n%s", email, introduction));

                    fragment.aMap.addMarker(markerOptions);
                }
            }
        }
    }

    /**
     * Flips and saves the setting first, because both setRightButton and setLocate read or use the
     * new value.
     */
    private void switchEnableLocate()
    {
        Activity activity = getActivity();

        TheApplication theApp = (TheApplication) activity.getApplication();
        theApp.setting.enableLocate = !theApp.setting.enableLocate;
        theApp.setting.save(activity);

        setRightButton(rightButton, theApp);

        setLocate(theApp.setting.enableLocate);
    }

    private void setLocate(boolean enableLocate)
    {
        aMap.setMyLocationEnabled(enableLocate);  // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false。

        // Reset so that the next fix is submitted, whichever way the setting changed.
        submitLocation = false;

        if (enableLocate == false)
        {
            // Turning location off submits 0, 0 as this user's position, then redraws the map.
            TheApplication theApp = (TheApplication) getActivity().getApplication();
            RequestManager.submitLocation(theApp, theApp.appData, 0, 0, null);

            aMap.invalidate();
        }
    }

    private void setRightButton(Button button, TheApplication theApp)
    {
        // The label names the action a tap will take: removeLocation while enabled, enableLocate
        // while disabled.
        int resId = theApp.setting.enableLocate ? R.string.removeLocation : R.string.enableLocate;
        button.setText(getString(resId));
    }

    @Override
    protected void setSkinColor()
    {
        super.setSkinColor();

        int navBgColor = SkinManager.getColor("navBgColor");
        navigationBar.setBackgroundColor(navBgColor);
    }

    @Override
    protected void onSkinChanged()
    {
        setSkinColor();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        mapView.onPause();
        // Stops, destroys and drops the location client. The next activate builds a new one.
        deactivate();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Only the map view resumes here; a location client is built again only when the map calls
        // activate.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        mapView.onDestroy();

        // A request still pending at destroy is cancelled so that its response is not delivered
        // afterwards.
        if (httpEngine != null)
        {
            httpEngine.clearAndCancel();
        }

        super.onDestroy();
    }

    // HttpResponseInterface

    @Override
    public void onHttpResponsed(HttpEngine engine, HttpResponseData data)
    {
        // Set to null first, so onDestroy does not cancel a request that has already finished.
        httpEngine = null;

        String dataString = data.getString();
        // A null body, a success field that is false or missing, or a missing dataArray each leave
        // the map without markers.
        if (dataString != null)
        {
            JSONObject rootJson = JsonUtil.createJsonObject(dataString);

            boolean success = JsonUtil.getBoolean(rootJson, "success", false);
            if (success == true)
            {
                JSONArray dataArray = JsonUtil.getJsonArray(rootJson, "dataArray");
                if (dataArray != null)
                {
                    // The array goes to the handler instead of being used here, so markers are
                    // added on the handler's looper and only while the fragment is still
                    // reachable.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = dataArray;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    // LocationSource ----------------------------------------------------------
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener)
    {
        mListener = listener;
        // The listener is replaced on every call, but a client is built and started only when none
        // exists, so repeated activations never run two clients.
        if (mLocationClient == null)
        {
            mLocationClient = new AMapLocationClient(getActivity());

            AMapLocationClientOption locationOption = new AMapLocationClientOption();

            // 设置定位监听
            mLocationClient.setLocationListener(this);

            // High accuracy mode may combine GPS and network positioning.
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            // 设置定位参数
            mLocationClient.setLocationOption(locationOption);

            // Fixes are delivered to onLocationChanged on this fragment.
            mLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate()
    {
        mListener = null;
        if (mLocationClient != null)
        {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        // Set to null even when no client existed, so the next activate always builds a new one.
        mLocationClient = null;
    }

    // AMapLocationListener ----------------------------------------------------------
    @Override
    public void onLocationChanged(AMapLocation amapLocation)
    {
        // A failed fix (error code not 0) has no position: it is neither shown nor submitted, and
        // the next fix is awaited.
        if (amapLocation != null && amapLocation.getErrorCode() != 0)
        {
            return;
        }

        double lat = 0;
        double lng = 0;

        // With no map listener or a null fix, lat and lng stay 0, and the submission below can
        // send 0, 0.
        if (mListener != null && amapLocation != null)
        {
            mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
            lat = amapLocation.getLatitude();
            lng = amapLocation.getLongitude();
        }

        // Only the first fix after setLocate is submitted and zooms the map; later fixes only move
        // the location dot.
        if (submitLocation == false)
        {
            submitLocation = true;

            // 提交我的位置到服务器
            TheApplication theApp = (TheApplication) getActivity().getApplication();
            RequestManager.submitLocation(theApp, theApp.appData, lat, lng, null);

            // Five steps below the widest-in zoom, e.g. a maximum of 19 gives 14.
            float zoom = aMap.getMaxZoomLevel();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom - 5));
        }
    }

    // OnMarkerClickListener ----------------------------------------------------------
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Remembers the tapped marker for onMapClick; returning false keeps the map's default
        // handling, which opens the info window.
        currentMarKer = marker;

        return false;
    }

    // OnInfoWindowClickListener
    @Override
    public void onInfoWindowClick(Marker marker)
    {
        currentMarKer = marker;
    }

    // InfoWindowAdapter ----------------------------------------------------------
    @Override
    public View getInfoWindow(Marker marker)
    {
        // null here makes the map fall back to getInfoContents, and null there keeps the default
        // window frame and content.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        // Also records the marker, because the map asks for contents each time it opens a window,
        // even if no tap was reported.
        currentMarKer = marker;

        return null;
    }

    public void render(Marker marker, View view)
    {
    }

    // OnMapClickListener ----------------------------------------------------------
    private Marker currentMarKer;

    @Override
    public void onMapClick(LatLng latLng)
    {
        // Tapping the map closes the last marker's window; before any marker was tapped, a map tap
        // does nothing.
        if (currentMarKer != null)
        {
            currentMarKer.hideInfoWindow();
        }
    }
}
