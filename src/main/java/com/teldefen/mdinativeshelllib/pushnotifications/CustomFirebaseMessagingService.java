/*
 * Turns each incoming push message into a system notification. onMessageReceived first records the
 * package name and the three package flags, parses the message data into JSON, reports a tracking
 * event through the shared app model when one exists, then picks between a custom-layout
 * notification for two of the flagged packages and a big-text notification for all others. Both
 * send methods call addingNotificationChannel to create the shared builder before using it, draw a
 * random id into randomNumber, and build the tap action with getPendingIntent, which reads
 * packageName, urlData and randomNumber from the fields set earlier.
 */
package com.teldefen.mdinativeshelllib.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.R;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CustomFirebaseMessagingService class responsible for processing incoming RemoteMessage instances.
 * 
 * @see com.google.firebase.messaging.RemoteMessage
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * Replaced by addingNotificationChannel for every notification, so each send method must call
	 * that method before touching this field.
	 */
	NotificationCompat.Builder builder;
	String packageName;
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Set by getAppPackageName, which onMessageReceived calls before it reads them, so the branch
	 * never unboxes a null.
	 */
	public Boolean isARLottery, isNCLottery, isMELottery;
	/**
	 * Web address from a message whose "sgi" type is "url". It is passed to the opened activity
	 * under the extra key held in pushNotificationWebUrl.
	 */
	String urlData;
	String className = "",pushNotificationWebUrl="pushNotificationWebUrl";
	public static NativeShellAppModel appModel;
	/**
	 * Serves as both the notification id and the request code of its PendingIntent.
	 */
	int randomNumber;
	private static int value;

	/**
	 * Default Constructor
	 * 
	 * @see FirebaseMessagingService#FirebaseMessagingService()
	 */
	public CustomFirebaseMessagingService()
	{
		super();
	}

	/**
	 * Processes incoming remote messages. for incoming messages, parses JSON content, json content has to contain 'msg' object which has 'aps' (apple push message seribalization)
	 * objects as mandatory.
	 * 
	 * @param message incoming remote message.
	 * 
	 * @see RemoteMessage
	 * @see JSONObject
	 */
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);
		JSONObject json=null;
		// Must run before the branch below, because it sets packageName and the flags that choose
		// the path.
		getAppPackageName();
		if(message.getData().size() > 0){

		}
		try{
			// Parses the string form of the data map. If that text is not valid JSON, json stays
			// null and both send methods return without posting anything.
			json = new JSONObject(message.getData().toString());
			Log.d("NCEL JSON 1 OBJECT=", json.toString());
		}catch(JSONException e){
			e.printStackTrace();
		}
		appModel = NativeShellAppModel.getSharedInstance();
		if(appModel!=null)
		{
			appModel.sendFATrackingEvent("Push","Push_Notification_Received","Received");
			Log.d("debug", "sendFATrackingEvent Push_Notification_Received");
		}
		if(isNCLottery || isARLottery) {
			_NCELAndARPushNotification(json);
		}
		else {
			_sendNotification(json);
		}
	}
	private void _NCELAndARPushNotification(JSONObject json)
	{
		Log.d("debug","FCM Messagin Service _NCELsendNotification");
		// Gives an id from 1000 to 9998, so separate messages get separate notifications.
		randomNumber = new Random().nextInt(8999) + 1000;
		if (json == null)
			return;
		Context context = getApplicationContext();
		String appName = context.getString(MdiUtils.getResourceIdByName(getPackageName(),"string","app_name"));
		String alert = null, title = null , body = null;
		urlData = null;
		try{
			// A missing "msg", "aps" or "alert" throws and is caught below, leaving every text
			// null while the notification is still posted.
			if(json.getJSONObject("msg").getJSONObject("aps").get("alert").getClass().equals(String.class)){
				// A plain string alert is shown as the body only
				alert = (String) json.getJSONObject("msg").getJSONObject("aps").get("alert");
				Log.d("debug","If of Notification Title="+alert);
			}
			else{
				JSONObject alertJson = json.getJSONObject("msg").getJSONObject("aps").getJSONObject("alert");
				// JSONObject.NULL equals null, so an explicit JSON null is skipped. A missing key
				// throws instead, which also skips the fields read after it.
				if(!alertJson.get("title").equals(null)) {
					title = (String) alertJson.get("title");
					Log.d("debug", "Else of Notification Title=" + title);
				}
				if(!alertJson.get("body").equals(null)) {
					body = (String)alertJson.get("body");
					Log.d("debug","Else of Notification body="+body);
				}
				// Only one flagged package reads a link. Its message needs an "sgi" object, or the
				// exception leaves urlData null.
				if(isARLottery && !(json.getJSONObject("msg").getJSONObject("sgi").get("type").equals(null))
						&& ((String) json.getJSONObject("msg").getJSONObject("sgi").get("type")).equals("url")){
					urlData = (String) json.getJSONObject("msg").getJSONObject("sgi").get("data");
					Log.d("debug","Notification WebUrl="+urlData);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try{
			RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.customnotification_new);
			addingNotificationChannel(notificationManager);

				// builder was just created for the channel by the line above.
				builder.setSmallIcon(R.drawable.ic_stat_gcm)
						.setAutoCancel(true)
						.setContentIntent(getPendingIntent(json))
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
						.setContent(contentView);

				contentView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
				if(alert!=null){
					contentView.setViewVisibility(R.id.title, View.GONE);
					contentView.setTextViewText(R.id.body, alert);
				}else {
					contentView.setViewVisibility(R.id.title, View.VISIBLE);
					contentView.setTextViewText(R.id.title, title);
					contentView.setTextViewText(R.id.body, body);
				}

			Notification notif = builder.build();
			// Posting under the random id adds a new notification instead of replacing the last
			// one.
			notificationManager.notify(randomNumber, notif);
			MdiUtils.log("CustomFirebaseMessagingService._sendNotification completed");
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private void _sendNotification(JSONObject json)
	{
		MdiUtils.log("CustomFirebaseMessagingService._sendNotification");
		if (json == null)
			return;
		String alert = null;
		try
		{
			// "alert" is either a plain string or an object, whose "body" is shown.
			Object apsAlert = json.getJSONObject("msg").getJSONObject("aps").get("alert");
			// optString yields null when the object has no "body". A missing "alert" throws
			// instead, and both cases end at the null check below.
			alert = apsAlert instanceof JSONObject ? ((JSONObject) apsAlert).optString("body", null) : (String) apsAlert;
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (alert == null)
			return;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Creates the channel and the builder before any builder call.
		addingNotificationChannel(notificationManager);
		try
		{
			MdiUtils.log("Creating notification. app_name) is " + getPackageManager().getPackageInfo(getPackageName(), 0).packageName);
			Context context = getApplicationContext();
			String appName = context.getString(
					MdiUtils.getResourceIdByName(getPackageName(),"string","app_name"));
			int icon = MdiUtils.getResourceIdByName(getPackageName(),"drawable","ic_stat_gcm");
			builder.setSmallIcon(icon)
					.setContentTitle(appName);

			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.setContentText(alert);

			// Gives an id from 1000 to 9998, so separate messages don't overwrite each other. It is
			// also the request code of the message's intent.
			randomNumber = new Random().nextInt(8999) + 1000;
			builder.setContentIntent(getPendingIntent(json));
			notificationManager.notify(randomNumber, builder.build());
			MdiUtils.log("CustomFirebaseMessagingService._sendNotification completed");
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	private PendingIntent getPendingIntent(JSONObject json)
	{
		PackageManager packageManager = getApplicationContext().getPackageManager();
		// Relies on packageName having been set by getAppPackageName earlier in the same message.
		Intent launcher = packageManager.getLaunchIntentForPackage(packageName);
		ComponentName componentName = launcher.getComponent();
		className = componentName.getClassName();
		MdiUtils.log("Creating payload intent. appClass is " + className);
		Intent appIntent = null;
		try {
			if (isARLottery) {
				// One package opens the class named packageName plus ".MainActivity". The others
				// open the class of their launcher activity.
				appIntent = new Intent(this, Class.forName(packageName + ".MainActivity"));
			} else {
				appIntent = new Intent(getApplicationContext(), Class.forName(className));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		appIntent.putExtra("payload", json.toString());
		appIntent.putExtra(pushNotificationWebUrl, urlData);
		// If the target activity is already running, CLEAR_TOP finishes the activities above it,
		// and SINGLE_TOP hands it this intent instead of starting a new instance.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		appIntent.setAction(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// A distinct request code keeps each message's PendingIntent, and so its extras, apart
		// from the others.
		return PendingIntent.getActivity(getApplicationContext(), randomNumber, appIntent, 0);
	}
	private void addingNotificationChannel(NotificationManager notificationManager){
		// Notification channels exist from API 26 on. Creating one that already has this id does
		// not add a second channel. The package name serves as the channel id.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = packageName;
			String appName = getResources().getString(R.string.app_name);
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, appName,
					NotificationManager.IMPORTANCE_HIGH);

			// Configure the notification channel
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			notificationChannel.setLightColor(Color.BLUE);

			notificationManager
					.createNotificationChannel(notificationChannel);
			builder = new NotificationCompat.Builder(
					getApplicationContext(), NOTIFICATION_CHANNEL_ID);

		} else {
			// Older versions build without a channel id.
			builder = new NotificationCompat.Builder(this);
		}
	}
	/**
	 * Sets packageName and each of the three flags. A flag is true only when the package name
	 * matches its own fixed name, ignoring case.
	 */
	public void getAppPackageName()
	{
		packageName = getApplicationContext().getPackageName();

		if (packageName.equalsIgnoreCase("com.teldefen.ncel")) {
			isNCLottery = true;
		} else {
			isNCLottery = false;
		}
		if (packageName.equalsIgnoreCase("com.teldefen.menativeapp")) {
			isMELottery = true;
		} else {
			isMELottery = false;
		}
		if (packageName.equalsIgnoreCase("com.teldefen.arlottery")) {
			isARLottery = true;
		} else {
			isARLottery = false;
		}
	}
}
