/*
 * Central singleton model for a native web-shell app. It loads an XML config, using a downloaded
 * config.xml if one exists and a bundled raw resource otherwise, and exposes its URIs and settings
 * to the activity. It tracks a login state from WebView cookies, registers the Firebase push token
 * with a push backend, and logs Firebase Analytics events. The constructor loads the static
 * config, configures the push and gateway services, handles an app-version change, loads params
 * and then fetches the token. An automatic update runs updateResources, then the gateway lookup
 * callbacks, then configService.updateConfigData, then configDataUpdated, which reloads params and
 * calls delegate.resourcesUpdated.
 */
package com.teldefen.mdinativeshelllib.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.androidquery.util.XmlDom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.teldefen.mdimobilelib.IMdiDynamicConfigServiceDelegate;
import com.teldefen.mdimobilelib.ISgiMobileGatewayServiceDelegate;
import com.teldefen.mdimobilelib.ISgiPushNotificationServiceDelegate;
import com.teldefen.mdimobilelib.MdiDynamicConfigService;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;
import com.teldefen.mdimobilelib.SgiPushNotificationService;
import com.teldefen.mdinativeshelllib.NativeShellActivity;

import java.io.File;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.xml.sax.SAXException;

/**
 * Implements all three service delegate interfaces, so the config, gateway and push services call
 * back into this one object; each service is created in the constructor with this object as its
 * delegate.
 */
public class NativeShellAppModel implements IMdiDynamicConfigServiceDelegate, ISgiMobileGatewayServiceDelegate, ISgiPushNotificationServiceDelegate
{
    /**
     * Reported by getEnvironmentInfo under "SGI Native Shell Lib".
     */
    static public final String sgiNativeLibraryVersion = "1.0.20"; // keep this updated!

    /**
     * Set inside the constructor as well as in create, so getSharedInstance already returns this
     * object while the constructor is still running.
     */
    private static   NativeShellAppModel    _instance;
    private CallbackContext proximityCallbackContext;
    private CallbackContext monitorCallbackContext;

    /**
     * Written only by updateLoginStatus and null until that runs with a configured auth cookie
     * name.
     */
    public  Boolean         _loginStatus;
    /**
     * Static, and overwritten with the runtime class of the activity passed to the constructor.
     */
    public  static   Class<? extends Activity>  appClass;
    private Activity        _activity;
    /**
     * _state holds "loggedIn", "loggedOut" or the config's defaultState; the two _old fields are
     * snapshots taken at the start of each _loadParams for host comparison.
     */
    private String          _state,
                            _oldConfigUrlString,
                            _oldHomeUrlString,
                            _configUriSource;

    private MdiDynamicConfigService _configService;
    private XmlDom                  _staticXmlConfigData;
    private INativeShellAppModelDelegate _delegate;

    protected String    _homeUri,
                        _firstPageUri;
    private String      _authCookieName, _imagesFolderUri, _configUri;
    /**
     * Taken from splashScreenTimeout in the config, or 4000 when that element is absent.
     */
    private int         _splashScreenTimout;
	/**
	 * Seconds since the epoch of the last update attempt, or -1 when no update was ever attempted.
	 */
	private long        _lastUpdate;
	/**
	 * Expressed in minutes, and compared against seconds after multiplying by 60 in
	 * updateResources.
	 */
	private int         _minimumUpdateInterval;
    private XmlDom      _xmlData;

    private SgiMobileGatewayService _sgiGatewayService;
    private SgiPushNotificationService _sgiPushService;

    /**
     * True when the last _loadParams saw a different config or home host than before.
     */
    public  boolean     _forceReloadOnUpdate;
    /**
     * Once true, updateResources() returns at once, so only manual updates continue.
     */
    private Boolean     _isUsingManualConfig = false;
    /**
     * Either the stored id that the backend returned or the FCM token sent for registration;
     * getPushToken exposes it.
     */
    private String _devicePushToken;

    public boolean _fcmPushTokenReg;

    public String _ctLottertocUri;

    /**
     * Filled asynchronously by the instance-id listener and read later by _registerInBackground.
     */
    public String fcmPushToken;

    private FirebaseAnalytics mFirebaseAnalytics;

    private NativeShellAppModel(Activity activity, INativeShellAppModelDelegate delegate)
	{
		// Assigned first so that any code reached during construction can get this object from
		// getSharedInstance.
		_instance       = this;
		_activity       = activity;

        // passed in from client app:
        _delegate       = delegate;

        // -1 makes updateResources skip the interval check on its first call.
        _lastUpdate     = -1; // == never
		_minimumUpdateInterval = 0; // 0 == no minimum

		appClass        = _activity.getClass();

		// init dyanmic update service
		_configService  = new MdiDynamicConfigService(_activity, this);
        // Label shown in getEnvironmentInfo; the gateway callbacks and manual updates replace it.
        _configUriSource = "Local (from current config xml)";

        // init SGI push service
        _sgiGatewayService  = new SgiMobileGatewayService(_activity, this);
        _sgiPushService     = new SgiPushNotificationService(_activity, this);

        // The static config is the raw resource named by the delegate (default static_config);
        // only it feeds the push and gateway settings, and the downloaded config never does.
        _staticXmlConfigData = _loadStaticParams();
        _sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));

        _sgiGatewayService.configure(_extractSgiGatewayParams(_staticXmlConfigData));


        // _isAppNewlyUpdated compares the version code stored in preferences with the installed
        // one; on first install nothing is stored, so the default Integer.MIN_VALUE differs and
        // this branch runs too.
        if (_isAppNewlyUpdated())
        {
            // Drops the active downloaded config so that _loadParams below falls back to the
            // bundled raw config for the new app version, and the stored push id so that the
            // token listener registers the device again.
            _appWasNewlyUpdated();
        }

        // Store cur app version
        _storeAppId();

            // _storeAppId has already run, so later version checks, including the one in
            // _getRegistrationId from the token listener, return false; _configUri is still null
            // here, so no host comparison happens.
            _loadParams();

		// Starts false whatever the first load computed.
		_forceReloadOnUpdate        = false;

        //FCM
        initFirebaseAnalytics();
        // initFirebaseAnalytics must come first because sendFATrackingEvent uses
        // mFirebaseAnalytics without a check.
        sendFATrackingEvent("General", "App_Launched", "Launched");

        // Only success is handled; until this listener fires, fcmPushToken stays null.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        fcmPushToken = instanceIdResult.getToken();
                        Log.d("debug","FCM newToken =="+fcmPushToken);


                        // Empty means nothing is stored or the stored id was reset, so the token
                        // goes to the push backend; otherwise the stored id, which is the one the
                        // backend returned in registerDeviceSucceeded, is reused.
                        String regId     = _getRegistrationId();
                        if ( regId.isEmpty() )
                        {
                            MdiUtils.log("push: regId is empty - registering... ");
                            _registerInBackground();
                        }
                        else
                        {
                            _devicePushToken = regId;
                            MdiUtils.log("push: FCM regId already in use, no need to register (push token) = " + regId);
                        }

                    }
                });




    }

    private void initFirebaseAnalytics() {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(_activity);

        // Enables analytics collection
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Uses "None" as the screen name.
     */
    public void sendFATrackingEvent(String category_name, String event_name, String item_name)
    {
        sendFATrackingEvent(category_name,event_name,item_name,"None");
    }

    /**
     * The category becomes the Firebase event name and the event name becomes the single bundle
     * key, with the item name as its value; for example ("Push", "Push_Token_Registration_Failed",
     * "Failed") logs event "Push" with Push_Token_Registration_Failed=Failed, after setting the
     * current screen.
     */
    public void sendFATrackingEvent(String category_name, String event_name, String item_name, String screen_name)
    {
        Log.d("debug", "category==" + category_name + " action event==" + event_name + "  label=" + item_name);

        Bundle params = new Bundle();
        params.putString(event_name, item_name);
        mFirebaseAnalytics.setCurrentScreen(_activity, screen_name, null /* class override */);

        mFirebaseAnalytics.logEvent(category_name, params);


    }

    /**
     * Throws ClassCastException if the activity given to create is not a NativeShellActivity.
     */
    public NativeShellActivity getActivity() {
        return (NativeShellActivity) _activity;
    }


    /**
     * This overload and the two other service overloads all return getUserAgentString().
     */
    @Override
    public String getUserAgentString(MdiDynamicConfigService service) {
        return this.getUserAgentString();
    }

    @Override
    public void configUpdateInitiated() {
        this.sendFATrackingEvent("DynamicConfig", "Config_Update_Check_Initiated", "Initiated");
    }

    @Override
    public void configUpdateFailed() {
        this.sendFATrackingEvent("DynamicConfig", "Config_Update_Check_Failed", "Failed");
    }


    @Override
    public String getUserAgentString(SgiPushNotificationService service) {
        return this.getUserAgentString();
    }

    @Override
    public String getUserAgentString(SgiMobileGatewayService service) {
        return this.getUserAgentString();
    }

    /**
     * Keeps the delegate's base string up to the first " Mdi Native Shell" and then appends the
     * custom part, so a base that already carries the marker is not extended twice; for example
     * "Mozilla/5.0 X Mdi Native Shell old" becomes "Mozilla/5.0 X" followed by " pkg v1.2 Mdi
     * Native Shell".
     */
    public String getUserAgentString() {
        String base = _delegate.getUserAgentBase(this);
        String otherString = base.split(" Mdi Native Shell")[0];
        String appSpecific = getCustomUserAgentAppendString();
        return otherString + appSpecific;
    }

    /**
     * Needs _xmlData to be loaded because it reads it without a null check; if the package lookup
     * fails, the middle part stays "Mdi Native Shell" with no name or version.
     */
    public String getCustomUserAgentAppendString() {
        String appPrefix = "", appSuffix = "", packageName = "Mdi Native Shell";
        try {
            String appVersion = _activity.getBaseContext().getPackageManager().getPackageInfo(_activity.getBaseContext().getPackageName(), 0).versionName;
            packageName = _activity.getBaseContext().getPackageName() + " v" + appVersion + " Mdi Native Shell";
        }  catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        XmlDom userAgentPieces = _xmlData.child("customUserAgent");
        if (userAgentPieces != null) {
            String s = userAgentPieces.text("prefix");
            if (s != null) {
                appPrefix = s;
            }
            s = userAgentPieces.text("suffix");
            if (s != null) {
                appSuffix = s;
            }
        }
        // With prefix "A" and suffix "B", the result is " A pkg v2 Mdi Native Shell B"; without a
        // prefix it still starts with one space, so it joins cleanly onto the base string.
        if (!appSuffix.equals("")) {
            appSuffix = " " + appSuffix;
        }
        if (!appPrefix.equals("")) {
            appPrefix = " " + appPrefix + " ";
        } else {
            appPrefix = " ";
        }

        return appPrefix + packageName + appSuffix;
    }

    /**
     * Clears the downloaded config and stores an empty push id together with the current version.
     */
    private void _appWasNewlyUpdated()
    {
        MdiUtils.log("NativeShellAppModel._appWasNewlyUpdated");
        _configService.removeActiveConfig();
        resetPushRegistrationId();
    }
	
	// factory method to generate instance (which is singleton), or use sharedInstance method to fetch instance
	public  static  NativeShellAppModel create(Activity activity, INativeShellAppModelDelegate delegate)
	{
		// Only the first call builds the instance; later calls ignore their arguments and return
		// the existing one.
		if (_instance == null)
		{
			// init singleton instance
			_instance = new NativeShellAppModel(activity, delegate);
		}
		return _instance;
	}

	/**
	 * Returns null until create has run.
	 */
	public  static  NativeShellAppModel getSharedInstance()
	{
		return _instance;
	}

	public  String     getState()
	{
		return _state;
	}
	
	/**
	 * On a change, logs the new state and notifies the delegate through stateChanged.
	 */
	public  void     setState(String state)
	{
        if (_state == state) {
            return;
        }
		MdiUtils.log("NativeShellAppModel.setState");
		_state = state;
		MdiUtils.log("new state is " + _state);

		// let activity know:
		_delegate.stateChanged(this);
	}

    /**
     * Never null; returns "" when no token is known yet.
     */
    public String getPushToken()
    {
        return (_devicePushToken != null) ? _devicePushToken:"";
    }

    /**
     * Reloads from the bundled raw config after removing the downloaded one; _loadParams has
     * already reloaded the static config used to reconfigure push, and the cleared id makes the
     * next _getRegistrationId return "".
     */
    public void resetConfig()
    {
        _configService.removeActiveConfig();
        _loadParams();

        // need to update SGI push service the same way as in constructor:
        _sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));
        resetPushRegistrationId();

        // force UI update:
        _delegate.resourcesUpdated(this);
    }

    /**
     * Rereads the current config, with no download, and asks the delegate to refresh.
     */
    public void updateFromConfig()
    {
        _loadParams();
        _delegate.resourcesUpdated(this);
    }

	/**
	 * Downloaded config.xml wins over the raw resource; _loadConfigData must return non-null or
	 * the log call below throws.
	 */
	private void     _loadParams()
	{
        _oldConfigUrlString = _configUri;
        _oldHomeUrlString = _homeUri;
        _xmlData = _loadConfigData();
        MdiUtils.log( _xmlData.toString() );
        _configUri = _xmlData.text("configUri");
		_imagesFolderUri = _xmlData.text("imagesFolderUri");
		_homeUri = _xmlData.text("homeUri");
        _firstPageUri = _xmlData.text("firstPageUri");
        _ctLottertocUri= _xmlData.text("tocUri");

        // Only fills a missing state, so a login state set earlier survives config reloads.
        if (_state == null)
        {
            _state = _xmlData.text("defaultState");
            if (_state == null)
            {
                _state = "loggedOut";
            }
        }

        // A non-numeric value makes parseInt throw NumberFormatException.
        if (_xmlData.text("minimumUpdateInterval") == null)
        {
            _minimumUpdateInterval = 0;
        }
        else
        {
            _minimumUpdateInterval = Integer.parseInt(_xmlData.text("minimumUpdateInterval"));
        }

        _authCookieName = _xmlData.text("authCookieName");
        // Refreshes the static config but does not reconfigure the gateway or push services; only
        // resetConfig reconfigures push.
        _staticXmlConfigData = _loadStaticParams();
        _gatherAuthCredentialsForWebServices();

		// detect whether the config and / or home uri's have changed, so we can force the webview to load the new page as necessary
		if (_oldConfigUrlString != null && _oldHomeUrlString != null)
		{
			try
			{
				URL oldConfigUrl = new URL(_oldConfigUrlString),
					newConfigUrl = new URL(_configUri),
					oldHomeUrl   = new URL(_oldHomeUrlString),
					newHomeUrl   = new URL(_homeUri);
				_forceReloadOnUpdate = (!oldConfigUrl.getHost().equalsIgnoreCase(newConfigUrl.getHost()) ||
										!oldHomeUrl.getHost().equalsIgnoreCase(newHomeUrl.getHost()));
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		}

        if(_xmlData.text("splashScreenTimeout") != null) {
            _splashScreenTimout = Integer.parseInt(_xmlData.text("splashScreenTimeout"));
        } else {
            _splashScreenTimout = 4000;
        }

	}
    public int getSplashScreenTimout() {
        return _splashScreenTimout;
    }

    /**
     * The domain entries go to the config and push services as credentials; the gateway service
     * does not receive them.
     */
    private void _gatherAuthCredentialsForWebServices()
    {
        List<XmlDom> domains = _xmlData.tags("domain");
        _configService.setAuthCredentials(domains);
        _sgiPushService.setAuthCredentials(domains);
    }

	public  void    updateResources(String configUri, List<XmlDom> domains) // as passed in from javascript
	{
		MdiUtils.log("Updating config resources...");
		// Stamps the attempt time, goes straight to the download without a gateway lookup, and
		// sets the manual flag so updateResources() stops automatic updates.
		_lastUpdate = (int)(System.currentTimeMillis() / 1000);
		_configService.updateConfigData(configUri, domains);
        _configUriSource = "Manually Entered (All future auto updates are now disabled)";
        _isUsingManualConfig = true;
	}

	/**
	 * Automatic update path: it throttles, then asks the gateway for the config URI, and the
	 * result arrives in getNativeShellConfigUriSucceeded or getNativeShellConfigUriFailed.
	 */
	public  void    updateResources()
	{
		MdiUtils.log("NativeShellAppModel.updateResources");
		if (_isUsingManualConfig)
		{
			return;
		}
		if (_lastUpdate != -1)
		{
			// make sure we have waited long enough since last update
			long timeSinceLastUpdate = System.currentTimeMillis() / 1000 - _lastUpdate;
			// With an interval of 5, the limit is 300 seconds; if the last attempt was 200 seconds
			// ago, the update is skipped.
			if (_minimumUpdateInterval > 0)
			{
				if (timeSinceLastUpdate < _minimumUpdateInterval * 60)
				{
					MdiUtils.log("MinimumUpdateInterval is " + _minimumUpdateInterval + ", skipping update for now.");
					return;
				}
			}
		}

		MdiUtils.log("Updating config resources...");
		// Stamped before the request, so failed attempts also count toward the throttle.
		_lastUpdate = (int)(System.currentTimeMillis() / 1000);

        _sgiGatewayService.getNativeShellConfigUri();

	}

    /**
     * Falls back to downloading from the current config's configUri; errorCode 0 puts the
     * service's message in the status, and any other code a generic failure note.
     */
    @Override
    public void getNativeShellConfigUriFailed(int errorCode, String message)
    {
        _configService.updateConfigData(_configUri, _xmlData.tags("domain"));
        _configUriSource = "Local (from current config xml)";

        if (errorCode == 0)
        {
            _configService.status = "Idle (" + message + ")";
        }
        else
        {
            _configService.status = "Idle (last attempt failed - see log output for details)";
        }
    }


    /**
     * The gateway URI is used for this download, but the next _loadParams replaces _configUri with
     * the downloaded config's own configUri.
     */
    @Override
    public void getNativeShellConfigUriSucceeded(String configUri)
    {
        _configUri = configUri;
        _configUriSource = "SGI Gateway";
        _configService.updateConfigData(_configUri, _xmlData.tags("domain"));
    }


    public Boolean isConfigDataDownloaded(){
        return  _configService.isConfigDataReady();
    }
    public Boolean isConfigUpdating() {return _configService.isUpdating(); }

    // delegate callback for above:
    @Override
    public void     configDataUpdated()
	{
		// Called by the config service after new data is ready; _loadParams now reads the
		// downloaded config.xml.
		MdiUtils.log("configDataUpdated");
		_loadParams();
		_delegate.resourcesUpdated(this);
        this.sendFATrackingEvent("DynamicConfig", "Config_Update_Check_Succeeded", "Succeeded");
	}
	
	public  void    updateLoginStatus()
	{
		MdiUtils.log("NativeShellAppModel.updateLoginStatus");
		
		// Without authCookieName in the config, login tracking is off and the state is left alone.
		if (_authCookieName == null)
		{
			// nothing to do
			return;
		}

		MdiUtils.log("_authCookieName is " + _authCookieName);

		// only update while the state is "loggedIn" or "loggedOut"
		if (!_state.equals("loggedIn") && !_state.equals("loggedOut"))
			return;

		// Syncs the cookie store before reading the cookies for the home URI.
		CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager.getInstance().sync();
		String cookie = cookieManager.getCookie(_homeUri);
		MdiUtils.log("cookie " + cookie);

        // No cookies means the state stays unchanged rather than switching to logged out.
        if (cookie == null) return;

        // Splits the cookie header at ';', parses each pair alone, takes its first cookie, and
        // stops at the first name equal to the auth cookie name.
        Pattern p            = Pattern.compile(";");
        String[] pairs       = p.split(cookie, 0);
        HttpCookie authCookie = null;   // found cookie object
        for ( int i = 0; i < pairs.length; i++ )
        {
			List<HttpCookie> cookies = HttpCookie.parse(pairs[i]);
			HttpCookie cookie1 = cookies.get(0);
			MdiUtils.log(cookie1.getName());
            if (cookie1.getName().equals(_authCookieName))
            {
                authCookie = cookie1;
                break;
            }
        }

		// A missing or expired auth cookie means logged out.
		if (authCookie == null || authCookie.hasExpired())
        {
            _loginStatus = false;
        }
		else
        {
            _loginStatus = true;
        }
		
		// setState notifies the delegate only on a change.
		setState(_loginStatus ? "loggedIn" : "loggedOut");
	}
	
	public  void    set_delegate(INativeShellAppModelDelegate delegate)
	{
		_delegate = delegate;
	}
	
	public  INativeShellAppModelDelegate get_delegate()
	{
		return _delegate;
	}

    /**
     * A missing sgiWebGateway section gives an empty map; missing child elements are stored as
     * null values.
     */
    private HashMap<String,String> _extractSgiGatewayParams(XmlDom xmlData) {
        XmlDom xmlParams = xmlData.tag("sgiWebGateway");
        HashMap<String,String> params = new HashMap<String,String>();
        if (xmlParams == null) {
            return params;
        }
        params.put("baseUri", xmlParams.text("baseUri"));
        params.put("appId",xmlParams.text("appId"));
        params.put("lotteryId", xmlParams.text("lotteryId"));
        params.put("sharedKey",xmlParams.text("sharedKey"));
        params.put("saveBucketName", xmlParams.text("saveBucketName"));
        params.put("useConfigUriRouting", xmlParams.text("useConfigUriRouting"));
        return(params);
    }

    /**
     * Same pattern as the gateway params, for the sgiPushService section.
     */
    private HashMap<String,String> _extractSgiPushParams(XmlDom xmlData) {
        XmlDom xmlParams = xmlData.tag("sgiPushService");
        HashMap<String,String> params = new HashMap<String,String>();
        if (xmlParams == null) {
            return params;
        }
        params.put("baseUri", xmlParams.text("baseUri"));
        params.put("registerVerb",xmlParams.text("registerVerb"));
        return(params);
    }

    /**
     * Returns null when there is no gateway service.
     */
    public HashMap<String, String> getSgiGatewayInfo() {
        if (_sgiGatewayService != null) {
            return _sgiGatewayService.getDeviceInfo();
        }
        return null;
    }

    /**
     * The delegate must return a non-null name, and "" selects static_config; any failure to find
     * or parse the resource returns null.
     */
    private XmlDom _loadStaticParams() {
        XmlDom staticXmlData = null;
        String staticConfigName = _delegate.willLoadStaticConfigData(this);
        if (staticConfigName.equals("")) staticConfigName = "static_config";
        try {
            int configId  = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", staticConfigName);
            staticXmlData = new XmlDom(_activity.getResources().openRawResource(configId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return staticXmlData;

    }

    /**
     * An unparsable downloaded file falls back to the raw resource named by the delegate, or to
     * "config" when that name is ""; null comes back only if both fail.
     */
    private XmlDom  _loadConfigData()
	{
        XmlDom xmlData    = null;
        String configFilename = _delegate.willLoadConfigData(this);
        if ( configFilename.equals("") )
		{
			configFilename = "config";
		}


        File   configFile = _configService.getDownloadedFile("config.xml");

        if (configFile != null)
        {
            try {
                return new XmlDom(MdiUtils.readFileText(configFile));
            } catch (SAXException e) {
                e.printStackTrace();
            }

        }
        try {
            int configId  = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", configFilename);
            xmlData = new XmlDom(_activity.getResources().openRawResource(configId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlData;
    }

	/**
	 * Pausing and destroying both cancel an in-flight config download.
	 */
	public  void    onAppPause()
	{
		_configService.cancelUpdate();
	}

	public  void    onAppDestroy()
	{
		_configService.cancelUpdate();
	}

    public  XmlDom getData()
    {
        return _xmlData;
    }

    /**
     * Returns the named child of the current config.
     */
    public  XmlDom getData(String dataName)
    {
        return _xmlData.child(dataName);
    }

	public  String  getImagesFolderUri()
	{
		return _imagesFolderUri;
	}

    public  String  getHomeUri()
    {
        return _homeUri;
    }

    /**
     * Returns parallel arrays "urls" and "titles" plus "curConfigUrlIndex"; without an
     * environments section there is one entry holding _configUri, titled "DEFAULT".
     */
    public HashMap<String, Object> getConfigEnviros()
    {
        HashMap<String, Object> map = new HashMap<String, Object>();

        XmlDom configEnviros =  _xmlData.child("environments");

        if (configEnviros == null)
        {
            map.put("urls", new String[] { _configUri });
            map.put("titles", new String[] { "DEFAULT" });
            map.put ("curConfigUrlIndex", 0);
            return map;
        }

        List<XmlDom> domList = configEnviros.children("configUri");
        int count=0;
        String[] urls    = new String[domList.size()];
        String[] titles    = new String[domList.size()];
        Integer   curConfigUrlIndex = 0;

        for (XmlDom node : domList)
        {
            urls[count]=node.text();
            // A configUri element without a title attribute uses its URL as the title.
            if (node.attr("title") != null)
            {
                titles[count] = node.attr("title").toString();
            }
            else
            {
                titles[count] = urls[count];
            }

            // Needs _configUri to be non-null; the loop never breaks, so for entries [a, b, a]
            // with current a the index is 2, and with no match it stays 0.
            if ( urls[count].trim().equals(_configUri.trim()))
            {
                curConfigUrlIndex=count;
            }
            count++;
        }

        map.put("urls", urls);
        map.put("titles", titles);
        map.put ("curConfigUrlIndex", curConfigUrlIndex);

        return map;

    }


    public String getFirstPageUri()
    {
        return _firstPageUri;
    }

    /**
     * Returns the platform ANDROID_ID setting.
     */
    @Override
    public String getDeviceUdid()
    {
        String deviceUDID = Settings.Secure.getString(_activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return deviceUDID;
    }

    /**
     * Only copies a stored id into _devicePushToken; it never registers.
     */
    public void initPush() {
        MdiUtils.log("NativeShellAppModel._initPush");
        String regId     = _getRegistrationId();
        if ( regId.isEmpty() )
        {
            MdiUtils.log("push: regId is empty - registering... ");
        }
        else
        {
            _devicePushToken = regId;
            MdiUtils.log("push: GCM regId already in use, no need to register (push token) = " + regId);
        }
    }
    ////////////////////////// push stuff
    // errors and regId stuff

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Preference key for the push id that the backend returned.
     */
    public  static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key for the version code, shared by the update check and the push id storage.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    // if we showed this dialog, don't show it again
    private static boolean      googlePlayDialogDisplayed = false;

    /**
     * True only when Play Services is available; the static flag allows at most one dialog per
     * process, and after that the method returns false without checking.
     */
    public boolean checkPlayServices() {
        MdiUtils.log(this, "checkPlayServices");
        if ( googlePlayDialogDisplayed )
        {
            MdiUtils.log(this, "GooglePlayDialogDisplayed is now true - skipping dialog.");
            return false;
        }

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity.getBaseContext());
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                // Set before showing the dialog, so a dialog that fails to show still counts as
                // displayed.
                googlePlayDialogDisplayed = true;
                try
                {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                catch (Error e)
                {
                    MdiUtils.log(this, "checkPlayServices error..." + e);
                }
            }
            else
            {
                MdiUtils.log("Push on this device is not supported.");
            }
            return false;
        }
        return true;
    }


    /**
     * Writes the id and the current version together; commit writes synchronously.
     */
    private void _storeRegistrationId(String regId) {
        final SharedPreferences prefs = getPreferences();
        int appVersion = _getAppVersion();
        MdiUtils.log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns "" when nothing is stored or the app version changed since the last store.
     */
    private   String    _getRegistrationId() {
        final SharedPreferences prefs = getPreferences();
        String regId = prefs.getString(PROPERTY_REG_ID, "");
        if (regId.isEmpty()) {
            MdiUtils.log("Registration not found.");
            return "";
        }

        // if the app was updated, the stored registration ID is treated as missing
        if (_isAppNewlyUpdated()) return "";

        return regId;
    }

    /**
     * When no version is stored, the default Integer.MIN_VALUE never matches, so a first run
     * counts as an update.
     */
    private Boolean _isAppNewlyUpdated()
        {
        SharedPreferences prefs = getPreferences();
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion    = _getAppVersion();
        if (registeredVersion != currentVersion) {
            MdiUtils.log("App version changed. App has been updated.");
            return true;
        }

        return false;
    }

    /**
     * Uses the same preferences file as getPreferences.
     */
    private void _storeAppId() {
        int appVersion = _getAppVersion();
        SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
        MdiUtils.log("Saving app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    //FCM
    private void _registerInBackground() {
        // Sends whatever fcmPushToken holds when the task runs, off the main thread; the backend
        // answers through registerDeviceSucceeded or registerDeviceFailed.
        final NativeShellAppModel me = this;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "Push: Device registered, registration ID=" + fcmPushToken;
                me._devicePushToken = fcmPushToken;
                me._sendRegistrationIdToBackend(fcmPushToken);
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MdiUtils.log(this, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Uses versionCode, not versionName; a failed lookup is rethrown as RuntimeException.
     */
    private int _getAppVersion() {
        final Context context = _activity.getBaseContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Named by the delegate's app name; this one file holds the push id, the version and the
     * first-page flag.
     */
    public SharedPreferences getPreferences() {
        return _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
    }

    // end regId stuff


    // send reg to my backend
    public void _sendRegistrationIdToBackend(String token) {
        // The push service reports the result through registerDeviceSucceeded or
        // registerDeviceFailed.
        _sgiPushService.registerDevice(token);
    }

    @Override
    public String getDeviceUdid(SgiPushNotificationService service) {
        String deviceUDID = Settings.Secure.getString(_activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return deviceUDID;
    }

    /**
     * Returns the home URI cookies as a map, or an empty map when there are none.
     */
    @Override
    public HashMap<String, String> getExtraParams(SgiPushNotificationService service) {
        HashMap<String,String> extras = new HashMap<String,String>();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(_homeUri);
        if (cookie == null) return extras;
        Pattern p            = Pattern.compile(";"),
                p2           = Pattern.compile("=");
        String[] pairs       = p.split(cookie, 0);
        for ( int i = 0; i < pairs.length; i++ ) {
            // Splits each pair at its first "=" with the ';' separators already removed. Keys keep
            // the space that followed the ';'. For example, "a=1; b=2" gives {"a":"1", " b":"2"},
            // and a pair without a value gives "".
            String[] vals = p2.split(pairs[i], 2);
            extras.put(vals[0], vals.length > 1 ? vals[1] : "");
        }
        return extras;
    }

    /**
     * Raw cookie header for the home URI; it may be null.
     */
    @Override
    public String getCookies(SgiPushNotificationService service) {
        CookieManager cookieManager = CookieManager.getInstance();
        return(cookieManager.getCookie(_homeUri));
    }

    /**
     * Stores nothing, so the next token callback tries to register again.
     */
    @Override
    public void registerDeviceFailed(SgiPushNotificationService service, int errorCode, String description) {
        MdiUtils.log(this, "registerDeviceFailed: " + description);
        Log.d("debug","Push_Token_Registration_Failed");
        this.sendFATrackingEvent("Push", "Push_Token_Registration_Failed", "Failed");

    }

    /**
     * Stores the id the backend returned, with the current version, so later launches reuse it
     * instead of registering again.
     */
    @Override
    public void registerDeviceSucceeded(SgiPushNotificationService service, String regId) {
        MdiUtils.log(this, "registerDeviceSucceeded - storing id");
        Log.d("debug","Push_Token_Registration_Succeeded");
        _storeRegistrationId(regId);
        this.sendFATrackingEvent("Push", "Push_Token_Registration_Succeeded", "Succeeded");

    }

    /**
     * Stores "" with the current version, so _getRegistrationId returns "" and the device
     * registers again.
     */
    public void resetPushRegistrationId() {
        _storeRegistrationId("");
    }


    /**
     * Insertion-ordered for display; it comes back empty if there is no activity or the package
     * lookup fails.
     */
    public Map<String,String> getEnvironmentInfo() {
        Map<String,String> envInfo = new LinkedHashMap<String,String>();
        PackageInfo pinfo;

        if (_activity == null) {
            return envInfo;
        }
        try {
            pinfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MdiUtils.log("NativeShellAppModel: Unable to populate environment info!");
            return envInfo;
        }

        envInfo.put("App Name",pinfo.packageName);
        envInfo.put("App Version",pinfo.versionName);
        envInfo.put("SGI Native Shell Lib", sgiNativeLibraryVersion);
        envInfo.put("MDI Mobile API Lib", "1.0.29");
        envInfo.put("Current Home Page", _homeUri);
        envInfo.put("Dynamic Config Status", _configService.status);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // _lastUpdate is in seconds, so it is multiplied by 1000 for Date; "---" shows when no
        // attempt was made.
        String dateString = _lastUpdate > 0 ? df.format(new Date(_lastUpdate * 1000)) : "---";
        envInfo.put("Last Config Update Attempt", dateString);
        envInfo.put("Config URL",_configUri);
        envInfo.put("Config URI was retrieved from", _configUriSource);
        envInfo.put("Push Token",getPushToken());
        envInfo.put("UDID",getDeviceUdid());
        HashMap<String,String> sgiInfo =getSgiGatewayInfo();
        envInfo.put("SGI Gateway Device ID", (sgiInfo != null && sgiInfo.containsKey("deviceRegId")) ? sgiInfo.get("deviceRegId") : "");
        return envInfo;
    }

    protected String _getAppName(){
        return "";
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public boolean getHasFirstPageBeenDisplayed(){
        boolean hasFirstPageBeenDisplayed = false;
        SharedPreferences settings = _activity.getSharedPreferences(_delegate.getAppName(this), 0);
        hasFirstPageBeenDisplayed = settings.getBoolean("FIRST_PAGE_DISPLAYED", false);
        return hasFirstPageBeenDisplayed;
    }

    /**
     * Writes the flag only the first time a page is shown.
     */
    public void pageWasDisplayed() {
        boolean hasFirstPageBeenDisplayed  = getHasFirstPageBeenDisplayed();
        if (!hasFirstPageBeenDisplayed){
            this.firstPageWasDisplayed();
        }
    }

    public void firstPageWasDisplayed(){
        SharedPreferences settings = _activity.getSharedPreferences(_delegate.getAppName(this), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FIRST_PAGE_DISPLAYED", true);
        editor.commit();

    }

    public void scanStarted(){
        this.sendFATrackingEvent("Scanner", "Scanning_Initiated", "Initiated", "Scanner");
    }

    /**
     * The cancel format is checked first, then empty contents as failure; everything else, null
     * contents included, counts as success.
     */
    public void scanResultReceived(String contents, String format){
        if (format != null && format.equals("USER_CANCELLED")) {
            this.sendFATrackingEvent("Scanner", "Scanning_Canceled", "Canceled", "Scanner");
        }else if(contents != null && contents.equals("")) {
            this.sendFATrackingEvent("Scanner", "Scanning_Failure", "Failure", "Scanner");
        }else{
            this.sendFATrackingEvent("Scanner", "Scanning_Success", "Success", "Scanner");
        }

    }

    /**
     * Only logs an analytics event.
     */
    public void autoAuthLoggedInUser(){
        //Autoauth functionality
        this.sendFATrackingEvent("Auto Auth", "Auto_AuthSuccess", "Success");
    }


}
