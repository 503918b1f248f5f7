/*
 * Keeps a per-device licence and trial state for the app in a process-wide singleton and persists
 * it as a record in one internal file and a hidden file on each external storage directory. init
 * builds the instance, whose constructor calls refresh: crypto set-up, then loading saved state,
 * falling back to tryOfflineActivation and then tryFetch, then filling defaults and reconciling a
 * changed device identifier. Every state change goes through saveState, which writes the same
 * record to all locations, encrypted with the shared cipher when one is available. For sync
 * licences a SyncThread is started whose SyncCallback later adopts the pending serial, updates the
 * licence and saves again.
 */
package com.fenlerel.msdict.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DeviceSerial
{	
	/** This interface is used to notify listeners of the fact the initialization
	 * is complete and the object ready to be used.
	 *
	 */
	public interface Listener {
		void onReady();
	}

	/**
	 * secretKey, cipher and dirSuffix are set by initCrypto and must exist before any readState,
	 * writeState or getNoMediaFile call.
	 */
	private SecretKeySpec secretKey;
	private Cipher cipher;
	private String serial;
	private String dirSuffix;
	private int licenseType;
	private String licenseKey;	
	private boolean registered;
	private int startDay;
	private int lastCheckDay;
	private int remainingDays;
	private int trialDays;
	private int activationDay;
	private boolean blocked;
	private int penaltyDays;
	private int appVersion;
	private int fileVersion = 3;
	private boolean pendingUpdate = false;
	/**
	 * Non-null only while a newly computed device identifier waits to be confirmed by a sync;
	 * getCurrentSerial and getActiveSerial depend on it.
	 */
	private String newSerial = null;
	private long lastSyncTime = 0;
	private String deviceId = null;
	private WeakReference<Context> contextRef;
	public static Listener listener;
	private int firstCode;
	private int secondCode;
	private int thirdCode;	
	
	private static DeviceSerial instance = null;
	
	/**
	 * Builds storage + "/" + dirSuffix + "/.nomedia", adding the slash only when missing; for
	 * example "/sdcard" gives "/sdcard/.<hash>/.nomedia", a dot-prefixed directory.
	 */
	private File getNoMediaFile(Context context, String storage)
	{
		String fullPath = storage.endsWith("/")
			? storage
			: storage + "/";
		
		return new File(fullPath + dirSuffix + "/.nomedia");
	}
		
	/**
	 * A sync runs only for a registered licence of type 2, and then only if a new serial awaits
	 * confirmation or more than a day has passed since the last sync.
	 */
	private void startSync(Context context) 
	{
		// start the sync thread
		boolean syncNeeded = 
			registered && 
			licenseType == 2 &&
			(newSerial != null || isSyncDue()); 

		if (syncNeeded) {
			SyncListener syncCallback = new SyncCallback();
			SyncThread syncThread = new SyncThread(
				context, 
				syncCallback, licenseKey, 
				getCurrentSerial(), 
				getActiveSerial(),
				getFirstCode(),
				getSecondCode(),				
				true);
			syncThread.start();
		}
	}
	
	/**
	 * Initializes the global singleton 
	 */
	public static void init(Context context, int minDays, short firstCode, short secondCode, short thirdCode)
	{
		// Only the first call builds the instance; later calls are ignored. The listener is
		// notified once, and only if it was set before this call.
		if (instance == null) {
			instance = new DeviceSerial(context.getApplicationContext(), minDays, firstCode, secondCode, thirdCode);
			
			if (listener != null) {
				listener.onReady();
			}
		}
	}
	
	/**
	 * Retrieves the singleton
	 */
	public static DeviceSerial getInstance()
	{	
		return instance;
	}

	private DeviceSerial(Context context, int trialDays, short firstCode, short secondCode, short thirdCode) 
	{
		// Held weakly, so every later use checks for null and skips saving if the context is gone.
		contextRef = new WeakReference<Context>(context);
		
		this.trialDays = trialDays;
		
		this.lastCheckDay = 0;
		this.remainingDays = trialDays;
		
		this.firstCode = firstCode;
		this.secondCode = secondCode;
		this.thirdCode = thirdCode;
		
		refresh(firstCode, secondCode, thirdCode);	
	}
	
	/**
	 * Guards the computed trial count against clock changes using the stored count and
	 * lastCheckDay. If the clock went backwards one day is charged. If the computed value exceeds
	 * the stored one, the stored count drops by the days elapsed: stored 14, last check 19674,
	 * today 19675, computed 15 gives 13. Otherwise the computed value is adopted.
	 */
	private synchronized int clampDays(int remainingDays)
	{
		int currentDay = currentDay();
		
		if (remainingDays > 0) {
			if (currentDay < lastCheckDay) {
				--this.remainingDays;
				remainingDays = this.remainingDays;
			}
			else if (remainingDays > this.remainingDays) {
				if (currentDay != lastCheckDay)
					this.remainingDays -= currentDay - lastCheckDay;
				remainingDays = this.remainingDays;
			}
			else {
				this.remainingDays = remainingDays;
			}
			
			lastCheckDay = currentDay;
			
			Context context = contextRef.get();			
			if (context != null)
				saveState(context);
		}
		else if (remainingDays < 0) {
			remainingDays = 0;
		}
		
		return remainingDays;
	}
	
	/**
	 * Fields must be read in exactly the order writeState writes them. Fields added in later file
	 * versions are read only when fileVersion allows, or inside their own try, so older, shorter
	 * records still load. Any failure in the mandatory part sets serial to null, which loadState
	 * treats as no state.
	 */
	private void readState(Context context, FileInputStream fin)
	{		
		Cipher myCipher = cipher;
		DataInputStream din = null;
		InputStream ins = fin;
			
		try {
			if (myCipher != null) {		
				try {
					// If the cipher cannot be initialised the plain stream is read instead.
					myCipher.init(Cipher.DECRYPT_MODE, secretKey);
					ins = new CipherInputStream(fin, myCipher);			
				}
				catch(Throwable err) {				
				}
			}
			
			din = new DataInputStream(ins);
			serial = din.readUTF();
			startDay = din.readInt();
			
			registered = din.readBoolean();
			licenseType = din.readInt();
			
			if (licenseType != 0) {
				licenseKey = din.readUTF();
			}

			boolean noAppVersion = false ;
			
			appVersion = 0;
			try {
				appVersion = din.readInt();
			}
			catch (Throwable err) {
				//expected to be able to intercept and ignore any trouble
				noAppVersion = true;
			}
			
			fileVersion = 0;
			if (!noAppVersion) {
				try {
					fileVersion = din.readInt();
				}
				catch (Throwable err) {
					// same remark about intercepting and ignoring
				}
			}
			
			if (fileVersion >= 1) {
				pendingUpdate = din.readBoolean();				
				lastSyncTime = din.readLong();
			}
			
			if (fileVersion >= 2) {
				deviceId = din.readUTF();
			}
			else {
				// Records older than version 2 carry no deviceId, so it is taken from
				// DeviceSettings.
				DeviceSettings settings = DeviceSettings.getInstance(context);				
				deviceId = (String)settings.value;
			}
			
			if (fileVersion >= 3) {
				blocked = din.readBoolean();
				penaltyDays = din.readInt();
			}
			
			try {
				activationDay = din.readInt();
			}
			catch (Exception err) {
				// intercept and ignore any trouble
			}
			
			try {
				lastCheckDay = din.readInt();
			}
			catch (Exception err) {
				// ignore problems
			}
			
			try {
				remainingDays = din.readInt();
			}
			catch (Exception err) {
				// ignore problems
			}
			
			// a trailing value, if present, replaces the file version
			try {
				fileVersion = din.readInt();
			}
			catch (Throwable err) {
			}
		}
		catch (Throwable err) {
			serial = null;		
		}
		finally {
			if (din != null) {
				try {
					din.close();
				} 
				catch (IOException e) {
				}
			}
			
			// Closes each layer that exists; errors on close are ignored.
			if (ins != fin && ins != null) {
				try {
					ins.close();
				}
				catch (IOException e) {
				}
			}
			
			if (fin != null) {
				try {
					fin.close();
				} 
				catch (IOException e)
				{
				}
			}
		}
	}
	
	/**
	 * Always writes the version 3 layout with the literal 3 as the file version. Closing the
	 * DataOutputStream also closes the CipherOutputStream, which writes the cipher's final block;
	 * without the close the encrypted record would be incomplete.
	 */
	private void writeState(FileOutputStream fout)
	{
		Cipher myCipher = cipher;
		DataOutputStream dout = null;
		OutputStream out = fout;
		
		try {
			if (myCipher != null) {
				try {
					myCipher.init(Cipher.ENCRYPT_MODE, secretKey);
					out = new CipherOutputStream(fout, myCipher);
				}
				catch (Throwable err) {					
				}
			}
					
			dout = new DataOutputStream(out);
			dout.writeUTF(serial);
			dout.writeInt(startDay);
			dout.writeBoolean(registered);
			dout.writeInt(licenseType);
			
			if (licenseType != 0) {
				dout.writeUTF(licenseKey);
			}
			
			dout.writeInt(appVersion);
			dout.writeInt(3);
			dout.writeBoolean(pendingUpdate);
			dout.writeLong(lastSyncTime);
			dout.writeUTF(deviceId);
			dout.writeBoolean(blocked);
			dout.writeInt(penaltyDays);
			dout.writeInt(activationDay);
			dout.writeInt(lastCheckDay);
			dout.writeInt(remainingDays);			
			dout.close();
		}
		catch (Throwable err) {
			if (dout != null) {
				try {
					dout.close();
				}
				catch (IOException err2) {
				}
			}
		}
	}
	
	/**
	 * Order matters: initCrypto must run before loadState, because reading needs the key and
	 * dirSuffix. Loading is tried first, then offline activation, then a fetch.
	 */
	private synchronized void refresh(short first, short second, short third) 
	{
		Context context = contextRef.get();
		if (context == null)
			return;
		
		initCrypto(context);	
		
		boolean ready = loadState(context);
		
		if (!ready) {
			ready = tryOfflineActivation(context);
		}
		
		if (!ready) {
			ready = tryFetch(context, first, second, third);
		}
		
		notifyState(ready);
		
		// update the APP version
		appVersion = VersionInfo.getVersionCode(contextRef.get());
				
		// look if the device has a serial
		if (!ready) {
			// No state could be obtained, so a fresh unregistered record starts with the trial
			// counted from today.
			serial = computeDeviceId(context);
			startDay = currentDay();
			lastCheckDay = currentDay();
			registered = false;
			blocked = false;
			licenseType = 0;
			licenseKey = null;
			fileVersion = 3;
			deviceId = (String) DeviceSettings.getInstance(context).value;
		}
		else {
			// readState can leave the load successful from another source while serial is null; a
			// new identifier is computed instead.
			if (serial == null) {
				// if an exception condition exists in the serializer
				// it is possible to kind of recover 
				serial = computeDeviceId(context);
				fileVersion = 3;
			}
			
			if (deviceId == null) {
				deviceId = (String)DeviceSettings.getInstance(context).value;
			}
		}
		
		if (lastCheckDay == 0)
			lastCheckDay = currentDay();
		
		// startDay is -1 once the trial has ended, in which case activation is set to today.
		if (activationDay == 0) {
			if (startDay != -1)
				activationDay = startDay;
			else
				activationDay = currentDay();
		}
		
		// Records from before version 1 get pendingUpdate set, forcing the identifier to be
		// recomputed below.
		markUpgradePending(context);
		
		if (pendingUpdate) {
			newSerial = computeDeviceId(context);
			
			// the same device id was generated again, so just 
			// remove the pending update
			if (newSerial.equals(serial)) {
				pendingUpdate = false;
				newSerial = null;
			}
			
			// a different device id: adopt it right away unless
			// a sync license has to confirm it first
			else {
				// For a registered type 2 licence the new serial stays in newSerial; its non-null
				// value makes startSync run so the sync can confirm it.
				if (!registered || licenseType != 2) {
					serial = newSerial;
					pendingUpdate = false;
					newSerial = null;
				}
			}
		}		
		
		saveState(context);
		
		startSync(context);
	}
	
	private void notifyState(boolean registered) 	
	{
		if (registered && !this.registered && !blocked) {
			if (contextRef != null) {
			}
		}
	}
	
	/**
	 * Returns false only when the settings are not ready. Otherwise the licence becomes type 3
	 * with the encoded result, or is cleared, and the trial restarts today.
	 */
	private boolean tryFetch(Context context, short first, short second, short third)
	{
		boolean ready = true;
		DeviceSettings settings = new DeviceSettings(context);
	
		settings.setKey(KeyEncoder.key, (short)trialDays);
		
		if (!settings.isReady()) {
			ready = false;
		}
		else {
			settings.connect(first, second, third);
			settings.sync();
			
			if (settings.hasResult()) {
				String key = KeyEncoder.encode(settings.getResult());				
				registered = true;
				licenseType = 3;
				licenseKey = key;
			}
			else {
				licenseType = 0;
				licenseKey = null;				
				registered = false;
			}
			
			startDay = currentDay();
			deviceId = settings.getSerial();
			settings.release();
		}	
		
		return ready;
	}
	
	/**
	 * True only for exactly 13 ASCII digits: "1234567890123" passes, "12345" or "12345678901a3"
	 * fail. A null key throws NullPointerException.
	 */
	public static boolean isValidKey(String licenseKey)
	{
		boolean result = false;
	
		// validate the key by length
		if (licenseKey.length() == 13) {
			for (int i = 0; i < 13; ++i) {
				char ch = licenseKey.charAt(i);
				
				if (ch < '0' || ch > '9')
					return result;
			}
			
			result = true;
		}
		
		return result;
	}
	
	public static int currentDay()
	{
		// Whole days since the Unix epoch in UTC; 1,700,000,000,000 ms / 86,400,000 gives 19675.
		return (int)(System.currentTimeMillis() / 86400000);
	}
	
	private void markUpgradePending(Context context)
	{
		if (fileVersion < 1)
			pendingUpdate = true;
	}
	
	/**
	 * SHA-1 of the ASCII bytes, URL-safe Base64 without line breaks; the 20-byte digest becomes 28
	 * characters including one padding character.
	 */
	private String sha1Base64(String src)
	{
		MessageDigest digest = null;
		
		try {
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException err) {
			// should not normally occur
			Log.e("MSDict", "Error initializing SHA1 message digest");
		}

		try {
			digest.update(src.getBytes("ASCII"));
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] data = digest.digest();
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}
	
	private void initCrypto(Context context)
	{
		String packageName = context.getPackageName();
		// A leading dot makes the external directory hidden, and the name depends on the package
		// name.
		dirSuffix = "." + sha1Base64(packageName);
		
		byte[] key = "YOUR_STATE_FILE_PASSPHRASE".getBytes();
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			// The passphrase is hashed with MD5 to give a 16-byte AES key; if hashing fails the
			// raw bytes are used.
			byte[] digested = md.digest(key);
			SecretKeySpec spec = new SecretKeySpec(digested, "AES");
			key = spec.getEncoded();
		}
		catch (Throwable err) {
		}

		secretKey = new SecretKeySpec(key, "AES");
		
		try {
			cipher = Cipher.getInstance("AES");
		}
		catch (NoSuchAlgorithmException e) {
		}
		catch (NoSuchPaddingException e) {
		}
	}
	
	/**
	 * Requires a connection and ready settings; succeeds as licence type 4 with an empty key.
	 */
	private boolean tryOfflineActivation(Context context)
	{
		boolean ready = true;
		if (ConnectivityChecker.isConnected(context)) {
			DeviceSettings settings = new DeviceSettings(context);
			
			settings.setKey(KeyEncoder.key, (short)trialDays);
			
			if (settings.isReady()) {
				registered = true;
				licenseType = 4;
				licenseKey = "";
			}
			else {
				ready = false;
			}			
		}
		else {
			ready = false;
		}
		
		return ready;
	}
	
	/**
	 * Tries IMEI, then MAC address, then hardware serial, then a random UUID, and returns the hash
	 * of the first non-null one. A random fallback differs on each call, so refresh would then see
	 * a new identifier every time.
	 */
	private String computeDeviceId(Context context)
	{
		String deviceId = imei(context);
		
		if (deviceId == null)
			deviceId = macAddress(context);
		
		if (deviceId == null)
			deviceId = hardwareSerial(context);
		
		if (deviceId == null)
			deviceId = randomId(context);
		
		Log.v("SerialNumber2", "Device Id found.");
		return sha1Base64(deviceId);
	}
	
	private String randomId(Context context)
	{
		return UUID.randomUUID().toString();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String hardwareSerial(Context context)
	{
		if (Build.VERSION.SDK_INT >= 9)
			return Build.SERIAL;
		else
			return null;
	}

	private String macAddress(Context context)
	{
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String macAddress = null;

		if (wifiManager != null) {
			try {
				Log.v("SerialNumber2", "Wifi manager found.");
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if (wifiInfo != null) {
					macAddress = wifiInfo.getMacAddress();
					Log.v("SerialNumber2", "Mac address read.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return macAddress;
	}
	
	private String imei(Context context)
	{
		String result = null;
		
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			// Devices with no phone radio are skipped; any exception, such as a missing
			// permission, leaves the result null.
			if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				Log.v("SerialNumber2", "Device type is " + tm.getPhoneType());
				result = tm.getDeviceId();
				Log.v("SerialNumber2", "Device id from phone read.");
			}
		}
		catch (Throwable err) {
			// catch and ignore
		}

		return result;
	}

	/**
	 * Internal storage takes priority; external files are read in the order StorageLocations
	 * returns them, stopping at the first that loads.
	 */
	private boolean loadState(Context context)
	{
		serial = null;
		
		// try internal storage first
		try {
			FileInputStream fin = context.openFileInput(".mssnDatabase2");
			readState(context, fin);
		}
		catch (FileNotFoundException err) {}
		
		// try external storages
		if (serial == null) {
			List<String> storages = StorageLocations.getDirs(context, false);
			for (String storage: storages) {
				File keyFile = getNoMediaFile(context, storage);
				
				if (keyFile.exists()) {
					try {
						FileInputStream ins = new FileInputStream(keyFile);
						readState(context, ins);
					}
					catch (FileNotFoundException err) {
					}
				}
				
				if (serial != null)
					break;
			}
		}
				
		return serial != null;
	}
	
	private void saveState(Context context) 
	{
		// Nothing is written until a serial exists.
		if (serial == null)
			return;
			
		// save to internal storage
		try {
			FileOutputStream fout = context.openFileOutput(".mssnDatabase2", Context.MODE_PRIVATE);
			writeState(fout);			
		}
		catch (FileNotFoundException e) {		
		}
		
		// save to external storages
		List<String> storages = StorageLocations.getDirs(context, false);
		for (String storage: storages) {
			File keyFile = getNoMediaFile(context, storage);
			keyFile.getParentFile().mkdirs();
			
			// The old file is deleted before rewriting and its parent directory created first, so
			// every location receives the current record.
			keyFile.delete();
			try {
				FileOutputStream fout = new FileOutputStream(keyFile);
				writeState(fout);				
			}
			catch (FileNotFoundException err){
			}
		}		
	}
	
	private boolean isSyncDue() 
	{
		// Absolute difference, so a clock set backwards by more than a day also makes a sync due;
		// lastSyncTime of 0 is always due.
		return Math.abs(System.currentTimeMillis() - lastSyncTime) > 86400000;
	}
	
	/**
	 * A 13-digit key is treated as a sync key (type 2), anything else as type 1; the licence is
	 * marked registered and saved.
	 */
	public synchronized void setLicenseKey(String licenseKey) 
	{		
		// store the new license key in the DeviceSerial object and in the 
		// state files
		this.licenseKey = licenseKey;
		
		// we may either be having a sync key, or an offline one
		if (isValidKey(licenseKey)) {
			// it looks like a sync key
			licenseType = 2;
		}
		else {
			// it looks like an offline key
			licenseType = 1;
		}
		
		registered = true;
		
		Context context = contextRef.get();
		if (context != null)
			saveState(context);
	}
	
	public boolean isBlocked()
	{
		return blocked;
	}
	
	public boolean isRegistered()
	{
		synchronized (this) {
			return registered;
		}
	}
	
	public int getActivationDay()
	{
		return activationDay;
	}
	
	public int getDaysSinceActivation()
	{
		// For example activation day 19660 and today 19675 give 15.
		return currentDay() - getActivationDay();
	}
	
	/**
	 * With a 30-day trial started on day 19660, day 19675 gives 15 before clampDays. When the
	 * count reaches 0, startDay is set to -1 and saved, so every later call computes 0.
	 */
	public synchronized int getRemainingDays()
	{
		int currentDay = currentDay();
		int days = startDay >= 0 && currentDay >= startDay
			? trialDays - (currentDay - startDay)
			: 0;
		
		if (days < 0)
			days = 0;
		
		if (days == 0 && startDay != -1) {
			startDay = -1;
			
			Context context = contextRef.get();			
			if (context != null)
				saveState(context);
		}
			
		return clampDays(days);
	}
	
	public synchronized boolean isTrialExpired()
	{
		if (!registered && getRemainingDays() == 0) {
			return true;
		}
		
		return false;
	}
	
	public synchronized String getCurrentSerial()
	{
		// Returns null while a new serial is pending, so the sync receives both the old value and
		// the new one separately.
		return newSerial != null ? null : serial;
	}
	
	public synchronized String getActiveSerial()
	{
		return newSerial != null ? newSerial : serial;
	}
	
	public int getFirstCode()
	{
		synchronized (this) {
			return firstCode;
		}
	}
	
	public int getSecondCode()
	{
		synchronized (this) {
			return secondCode;
		}
	}
	
	/**
	 * Reads exactly 13 digit characters from the classpath resource; any non-digit, or end of
	 * stream (read returns -1), before the 13th yields null. Anything after the 13th character is
	 * ignored.
	 */
	public String readKeyResource()
	{
		String result = null;
		
		InputStream in = null;
		
		try {
			in = getClass().getResourceAsStream("/Resources/key");
			if (in != null) {
				StringBuilder builder = new StringBuilder(13);
				int count = 0;
				
				while (count < 13) {
					int ch = in.read();
					if (ch >= '0' && ch <= '9') {
						builder.append((char)ch);
						++count; 
					}
					else {
						return result;
					}
				}
				
				if (builder.length() == 13) {
					result = builder.toString();
				}
			}
		}
		catch (Throwable err) {
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Throwable err2) {
				}
			}
		}
		
		return result;
	}
	
	public void block()
	{
		// Both values are persisted in every state file through saveState.
		blocked = true;
		penaltyDays = 6;
		
		Context context = contextRef.get();
		if (context != null)
			saveState(context);
	}
	
	/**
	 * Runs on the sync thread, so it locks the outer instance. The pending serial is adopted
	 * whatever the status; a non-zero status clears the licence. The sync time is recorded and the
	 * state saved.
	 */
	class SyncCallback implements SyncListener {
		@Override
		public void onSyncResult(int statusCode) {
			synchronized (DeviceSerial.this) {
				Context context = contextRef.get();
				
				if (context != null) {
					if (newSerial != null) {
						serial = newSerial;
						pendingUpdate = false;
						newSerial = null;
					}
					
					if (statusCode != 0) {
						licenseType = 0;
						licenseKey = null;
						registered = false;
					}
					
					lastSyncTime = System.currentTimeMillis();
					
					saveState(context);
				}
			}
		}

		/**
		 * Errors change nothing, so lastSyncTime stays old and the next refresh starts a sync
		 * again.
		 */
		@Override
		public void onSyncError(Throwable error) {
		}
	}
}
