/*
 * Gathers app, device and advertising identifiers into a URL-encoded query string and posts it to
 * a tracking server from background threads. The entry points init, event and the broadcast-driven
 * installReceiver each start an AsyncTask that calls buildQuery and then sends one POST request,
 * reading the response but discarding it. buildQuery caches the advertising ID in static fields
 * after the first good lookup; that lookup binds to the Play services identifier service, so it
 * has to run off the main thread. OpenUdid keeps a second identifier in static state and shared
 * preferences, created on first use from the Wi-Fi MAC, ANDROID_ID or a random UUID.
 */
package act;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralrolia.blinddate.constants.BDConstants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackingReceiver extends BroadcastReceiver
{    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every received broadcast goes to installReceiver, so the network work runs in an
		// AsyncTask instead of in onReceive itself.
		TrackingReceiver.installReceiver(context, intent);
	}

	/**
	 * Static cache shared by all tasks for the life of the process; it is set only once a fetched
	 * ad ID longer than 10 characters is stored, and while it stays false every buildQuery call
	 * retries the service lookup.
	 */
	private static boolean adIdLoaded = false;
	private static String adId = null;
	private static boolean limitAdTracking = false;

    /**
     * Immutable pair read from the advertising ID service during a single bind.
     */
    private static final class AdIdInfo
    {
        private final boolean limitAdTracking;
        private final String adId;

        AdIdInfo(String adId, boolean limitAdTracking)
        {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getAdId()
        {
            return this.adId;
        }

        public boolean isLimitAdTracking()
        {
            return this.limitAdTracking;
        }
    }

    /**
     * Passes the binder from onServiceConnected, which is delivered on the main thread, to the
     * worker thread blocked in takeBinder; the queue holds at most one binder.
     */
    private static final class AdIdConnection implements ServiceConnection
    {
        private final LinkedBlockingQueue<IBinder> binderQueue;
        boolean connected;

        private AdIdConnection()
        {
            this.connected = false;
            this.binderQueue = new LinkedBlockingQueue(1);
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // put would block if a binder were already queued; an interrupt drops the binder
                // without any report.
                this.binderQueue.put(service);
            }
            catch (InterruptedException e)
            {
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
        }

        /**
         * Single use: a second call throws IllegalStateException, since each bind yields one
         * binder, and take() blocks until onServiceConnected has delivered it.
         */
        public IBinder takeBinder()
                throws InterruptedException
        {
            if (this.connected) {
                throw new IllegalStateException();
            }
            this.connected = true;
            return this.binderQueue.take();
        }
    }

    /**
     * Hand-written Binder proxy that writes the interface token, calls transaction code 1 or 2 on
     * the remote service, and lets readException rethrow any remote failure before the result is
     * read.
     */
    private static final class AdIdBinder implements IInterface
    {
        private IBinder remote;

        public AdIdBinder(IBinder remote)
        {
            this.remote = remote;
        }

        public IBinder asBinder()
        {
            return this.remote;
        }

        public String getAdId()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * The default is sent as the int 1 or 0, and any nonzero int in the reply means tracking
         * is limited; both parcels are recycled in finally, even when transact throws.
         */
        public boolean isAdTrackingLimited(boolean defaultValue)
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(defaultValue ? 1 : 0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }
    }

	/**
	 * takeBinder waits for a callback that arrives on the main thread, so calling this there would
	 * block forever; hence the check. The caller receives any failure as an exception and treats
	 * it as no ad ID for this call.
	 */
	private static AdIdInfo fetchAdInfo(Context context) throws Exception
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try
        {
			// Throws NameNotFoundException when the Play Store package is not installed, which
			// ends the lookup before any bind.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
        }
        catch (Exception e)
        {
            throw e;
        }
        AdIdConnection connection = new AdIdConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        }
        try
        {
            AdIdBinder binder = new AdIdBinder(connection.takeBinder());
            return new AdIdInfo(binder.getAdId(), binder.isAdTrackingLimited(true));
        }
        catch (Exception e)
        {
            throw e;
        }
        finally {
            // Unbinds in finally, so the connection is released whether both reads succeed or one
            // throws.
            context.unbindService(connection);
        }
    }

    /**
     * Each parameter starts with "&", e.g. "&version=1.0&pkg=...&api_level=23&make=...", and an
     * empty string comes back if the package lookup fails. Optional fields have their own try so a
     * failure drops only that field; a failure in the remaining steps, such as ANDROID_ID or
     * openudid, ends the build and returns what was built so far.
     */
    private static String buildQuery(Context context)
	{
		String q = "";
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			q = q + "&version=" + URLEncoder.encode(packageInfo.versionName, "UTF-8") + "&pkg=" + URLEncoder.encode(packageInfo.packageName, "UTF-8");
			q = q + "&api_level=" + Integer.toString(Build.VERSION.SDK_INT);
			q = q + "&make=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8") + "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8");

			try {
				// Without ACCESS_WIFI_STATE the wifi parameter is left out rather than sent as
				// false.
				if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
				{
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					q = q + "&wifi=" + Boolean.toString(wifiManager != null && wifiManager.isWifiEnabled());
				}
			}
			catch (Exception wifiEx) { }
			
			try {
				if (!adIdLoaded) {
					// Don't call this from the main thread!
					AdIdInfo adInfo = fetchAdInfo(context);
					String adIdTmp = adInfo.getAdId();

					// IDs of 10 characters or fewer are not cached, so the next call tries again;
					// a null ID throws here and lands in the catch below.
					if (adIdTmp.length() > 10)
					{
						adIdLoaded = true;
						adId = adInfo.getAdId();
						limitAdTracking = adInfo.isLimitAdTracking();
					}
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			
			// Both values come from the cache, so they are sent even when this call's lookup
			// failed, provided an earlier one succeeded.
			if (adIdLoaded) {
				q += "&adid=" + URLEncoder.encode(adId, "UTF-8");
				q += "&adidl=" + URLEncoder.encode(Boolean.toString(limitAdTracking), "UTF-8");
			}

			q += "&aid=" + URLEncoder.encode(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),"UTF-8");
			
			try // Requires READ_PHONE_STATE Permission
			{
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String did = telephonyManager != null ? telephonyManager.getDeviceId() : null;
				if (did != null)
				{
					// Empty, "0" and the all-zero 15-digit value count as no ID; did then becomes
					// null, the encode call throws, and the catch leaves did out of the query.
					if (did.length() == 0 || did.equals("0") || did.equals("000000000000000"))
					{
						did = null;
					}
				}
				q += "&did=" + URLEncoder.encode(did, "UTF-8");
			}
			catch (Exception telEx) { }
			
			// Only the first call in a process resolves the ID; later calls reuse the static
			// value.
			OpenUdid.loadOrCreate(context);
			q += "&openudid=" + URLEncoder.encode(OpenUdid.getOpenUdid(),"UTF-8");

			try { // Requires WIFI Permission
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null)
				{ 
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// Any non-null MAC string is sent here, including the placeholder that
					// OpenUdid.readWifiMac skips.
					String macAddress= wifiInfo.getMacAddress();
					if (macAddress != null) {
						q += "&mac=" + URLEncoder.encode(macAddress, "UTF-8");
					}
				}
			}
			catch (Exception macEx) { }
			
			try
			{
				Locale locale = Locale.getDefault();
				if (locale != null) {
					q += "&country=" + URLEncoder.encode(locale.getCountry(), "UTF-8");
					q += "&language=" + URLEncoder.encode(locale.getLanguage(), "UTF-8");
				}
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return q;
	}

	/**
	 * Fire and forget: each call starts a new task, failures are only logged, nothing is retried
	 * and the task result is true in every case.
	 */
	public static void event(Context ctx, String eventName)
	{
		class SendEventTask extends AsyncTask<Void, Void, Boolean>
		{
			Context context;
			String eventName;

			public SendEventTask(Context context, String eventName)
			{
				this.context = context;
				this.eventName = eventName;
			}

			@Override
			protected Boolean doInBackground(Void... paarms)
			{
				HttpURLConnection connection = null;
				try
				{									
					Thread.sleep(1000);

					String q = TrackingReceiver.buildQuery(this.context);
					// A null eventName makes encode throw, so that event is not sent at all.
					q += "&event_name=" + URLEncoder.encode(this.eventName, "UTF-8");
					
					// For events the query travels both in the URL and, below, as the POST body.
					URL url = new URL(BDConstants.TRACKING_URL + "s2s/sdk/event?"+q);
					
					Log.i("Tracking", "event(" + this.eventName + ")");

					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					connection.setDoInput(true);
					connection.setDoOutput(true);

					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
					wr.writeBytes(q);
					wr.flush();
					wr.close();
						
					// A non-2xx status makes getInputStream throw an IOException, which is caught
					// and logged; the collected body, lines joined with '\r', is never used.
					InputStream is = connection.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					String line;
					StringBuffer response = new StringBuffer();
					while((line = rd.readLine()) != null) {
						response.append(line);
						response.append('\r');
					}
					rd.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					if (connection != null) {
						connection.disconnect();
					}
				}

				return true;
			}
		}
		
		new SendEventTask(ctx, eventName).execute();
	}

	/**
	 * Same request as event, including the one-second wait and the query in both URL and body, but
	 * sent to s2s/sdk/init with no event name.
	 */
	public static void init(Context ctx)
	{
		class InitTask extends AsyncTask<Void, Void, Boolean>
		{
			Context context;

			public InitTask(Context context)
			{
				this.context = context;
			}

			@Override
			protected Boolean doInBackground(Void... paarms)
			{
				HttpURLConnection connection = null;
				try
				{									
					Thread.sleep(1000);

					String q = TrackingReceiver.buildQuery(this.context);

					URL url = new URL(BDConstants.TRACKING_URL + "s2s/sdk/init?"+q);
					
					Log.i("Tracking", "init");

					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					connection.setDoInput(true);
					connection.setDoOutput(true);

					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
					wr.writeBytes(q);
					wr.flush();
					wr.close();
						
					InputStream is = connection.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					String line;
					StringBuffer response = new StringBuffer();
					while((line = rd.readLine()) != null) {
						response.append(line);
						response.append('\r');
					}
					rd.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					if (connection != null) {
						connection.disconnect();
					}
				}

				return true;
			}
		}
		
		new InitTask(ctx).execute();
	}

	/**
	 * Appends every String-valued extra of the broadcast as an encoded key/value pair after the
	 * device fields and skips other types; unlike init and event it does not wait first and sends
	 * the parameters only in the POST body.
	 */
	public static void installReceiver(Context ctx, Intent intent)
	{
		class InstallTask extends AsyncTask<Void, Void, Boolean>
		{
			Context context;
			Intent intent;

			public InstallTask(Context ctx, Intent i)
			{
				this.context = ctx;
				this.intent = i;
			}

			@Override
			protected Boolean doInBackground(Void... paarms)
			{
				HttpURLConnection connection = null;
				try
				{
					String q = TrackingReceiver.buildQuery(this.context);

					// An intent without extras makes getExtras() return null, so the loop throws
					// and no request is made.
					for (String key : this.intent.getExtras().keySet())
					{
						if (this.intent.getExtras().get(key) instanceof String)
						{
							q += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(this.intent.getExtras().getString(key), "UTF-8");
						}
					}
					
					URL url = new URL(BDConstants.TRACKING_URL + "s2s/sdk/install");
					
					Log.i("Tracking", "install");

					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setUseCaches(false);
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					connection.setDoInput(true);
					connection.setDoOutput(true);

					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
					wr.writeBytes(q);
					wr.flush();
					wr.close();
						
					InputStream is = connection.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					String line;
					StringBuffer response = new StringBuffer();
					while((line = rd.readLine()) != null) {
						response.append(line);
						response.append('\r');
					}
					rd.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					if (connection != null) {
						connection.disconnect();
					}
				}
				
				return true;
			}
		}

		new InstallTask(ctx, intent).execute();
	}

    /**
     * Resolves the ID in this order: the stored preference, then the Wi-Fi MAC, then ANDROID_ID,
     * then a random UUID hash; once set, the static value is returned for the rest of the process.
     */
    private static class OpenUdid {
        private static String openUdid = null;

        public static String getOpenUdid() {
            return OpenUdid.openUdid;
        }

        public static void loadOrCreate(Context ctx) {
            if (OpenUdid.openUdid == null) {
                // Falls back to the caller's context when the provider package is missing
                Context providerCtx = ctx;
                try {
                    providerCtx = ctx.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) { }

                // The preference file is opened through whichever context was obtained above, so
                // the stored ID lives with the provider package when it exists and with this app
                // otherwise.
                SharedPreferences prefs = providerCtx.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
                String udid = prefs.getString("openudid", null);

                // On first run initFromSettings fills the static ID, and commit writes it
                // synchronously so later runs take the else branch.
                if (udid == null) {
                    initFromSettings(providerCtx);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("openudid", OpenUdid.openUdid);
                    editor.commit();
                } else {
                    OpenUdid.openUdid = udid;
                }
            }
        }

        private static void debugLog(String msg) { }

        /**
         * Returns 32 uppercase hex digits, or null when MD5 is unavailable; bytes of 15 or less
         * get a leading "0" so each byte yields two digits, e.g. 0x0A gives "0A".
         */
        private static String md5(String s) {
            String digest = null;
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                if (digester == null) {
                    digest = null;
                } else {
                    digester.update(s.getBytes(), 0, s.length());
                    byte[] bytes = digester.digest();
                    String output = new String();
                    for (int i = 0; i < bytes.length; ++i) {
                        int b = bytes[i] & 255;
                        if (b <= 15) output = output + "0";

                        output = output + Integer.toHexString(b);
                    }
                    digest = output.toUpperCase();
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return digest;
        }

        /**
         * The UUID text is hashed, so the stored ID has the same 32-hex-digit form as any other
         * md5 output here.
         */
        private static void generateRandomId() {
            UUID uid = UUID.randomUUID();
            OpenUdid.openUdid = md5(uid.toString());
        }

        /**
         * A usable MAC wins, because readWifiMac runs first and ANDROID_ID is read only while the
         * ID is still null. A lowercased ANDROID_ID that is null, 14 characters or fewer, or equal
         * to the one listed value falls back to a random ID; a 16-character value v gives
         * "ANDROID:" + v.
         */
        private static void initFromSettings(Context context) {
            readWifiMac(context);
            if (OpenUdid.openUdid == null) {
                String androidUdid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                if (androidUdid != null) {
                    androidUdid = androidUdid.toLowerCase();
                }
                if ((androidUdid == null) || (androidUdid.length() <= 14) || (androidUdid.equals("9774d56d682e549c"))) {
                    generateRandomId();
                    debugLog(OpenUdid.openUdid);
                    debugLog("done");
                } else {
                    OpenUdid.openUdid = ("ANDROID:" + androidUdid);
                }
            }
        }

        /**
         * Any exception, including a missing permission, leaves the ID unchanged so
         * initFromSettings moves on to ANDROID_ID.
         */
        private static void readWifiMac(Context context) {
            try {
                @SuppressWarnings("static-access")
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm == null) {
                    return;
                }
                WifiInfo info = wm.getConnectionInfo();
                debugLog(String.format("%s", new Object[]{info.getMacAddress()}));
                String wifiMac = info.getMacAddress();
                // Android 6 and later answer every app with the same placeholder address.
                if (wifiMac != null && !wifiMac.equals("02:00:00:00:00:00"))
                    OpenUdid.openUdid = ("WIFIMAC:" + wifiMac);
            } catch (Exception wifiEx) {
            }
        }
    }

}
