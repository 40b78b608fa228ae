/*
 * Keeps values of one type in an in-memory LRU cache backed by a private SharedPreferences file.
 * Reads are served from the cache first and filled from disk on a miss. Values are Java-serialized
 * and Base64-encoded. When the checksum flag is on, a salted SHA-1 of the encoded string is stored
 * in front, so get can detect altered entries. Writes update the cache at once but return a
 * Runnable that performs the disk write, which the caller must run; deletes and clears act on both
 * layers immediately.
 */
package com.cydero.coherentstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Process;
import android.util.Base64;
import android.util.LruCache;

import com.cydero.functional.FP;
import com.cydero.functional.Function;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import timber.log.Timber;

public class CoherentStorage<T> {
	private static final int TRIMMED_MINIMUM_SIZE = 5;
	private Context mContext;
	private LruCache<String, T> lruCache;
	private boolean errorIfCacheMiss;
	private String sharedPrefFileName = "SharedPreferences";
	private String salt;
	private final boolean isCheckSumOn;
	/**
	 * Turns a value into its stored string. A serialization failure yields an empty payload rather
	 * than an exception. With checksums on, the payload is Base64-encoded a second time (DEFAULT
	 * flags) after the checksum prefix, and get undoes that outer layer before verifying.
	 */
	private final Function<T, String> serializationFunction = new Function<T, String>() {
		public String evaluate(T object) {
			String checkSum = "";
			String serializedObject;
			try {
				serializedObject = objectToBase64String(object);
			} catch (IOException e) {
				serializedObject = "";
				Timber.d("Caught Exception computing checksum for object %s during put, IOException", object.toString());
			}
			if (!isCheckSumOn) {
				return serializedObject;
			}
			try {
				// If the digest cannot be computed, checkSum stays empty and is padded to 32
				// spaces, the same value get produces when its own digest fails.
				checkSum = getCheckSum(serializedObject.concat(CoherentStorage.this.salt));
			} catch (UnsupportedEncodingException e) {
				Timber.d(e, "Caught Exception computing checksum during put, UnsupportedEncodingException");
			} catch (NoSuchAlgorithmException e) {
				Timber.d(e, "Caught Exception computing checksum during put, NoSuchAlgorithmException");
			}
			// Stored form: checksum padded to 32 chars, followed by the Base64-encoded payload
			checkSum = String.format(Locale.US, "%32s", checkSum);
			return checkSum + Base64.encodeToString(serializedObject.getBytes(), Base64.DEFAULT);
		}

		private String objectToBase64String(T object) throws IOException {
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			ObjectOutputStream objectOS = new ObjectOutputStream(byteArrayOS);
			objectOS.writeObject(object);
			objectOS.close();
			// The string has no line breaks.
			return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
		}
	};

	/**
	 * The namespace is appended to a fixed prefix, e.g. namespace "Note" gives the preferences
	 * file "SharedPreferencesNote". cacheSize counts entries, because this LruCache does not
	 * override sizeOf.
	 */
	public CoherentStorage(Context context, String namespace, int cacheSize, String salt, boolean isCheckSumOn) {
		this.mContext = context;
		sharedPrefFileName = sharedPrefFileName.concat(namespace);
		this.isCheckSumOn = isCheckSumOn;
		this.salt = salt;
		lruCache = new LruCache(cacheSize);
	}

	/**
	 * Returns the cached value if present; otherwise it reads from disk, unless errorIfCacheMiss
	 * forces a CacheMissException. Absent keys, undecodable Base64 and failed deserialization all
	 * give null, while a checksum mismatch throws; only non-null results are put into the cache.
	 */
	public T get(String key) throws ChecksumMismatchException {
		T ret = null;
		if (lruCache.get(key) != null) {
			return lruCache.get(key);
		}
		if (errorIfCacheMiss) {
			throw new CacheMissException();
		}
		String checkSum = "";
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE);
		String serializedObj = sharedPreferences.getString(key, "");
		String objectAsBase64String = "";
		if (serializedObj.equals("")) {
			return null;
		}
		if (isCheckSumOn) {
			// The first 32 characters are the padded checksum; e.g. a SHA-1 digest is 20 bytes,
			// which is 28 Base64 characters, so it carries 4 leading spaces.
			objectAsBase64String = serializedObj.substring(32);
		} else {
			objectAsBase64String = serializedObj;
		}
		try {
			if (isCheckSumOn) {
				// Removes the outer encoding added at write time, leaving the inner Base64 string
				// that the checksum covers and that base64StringToObject decodes.
				objectAsBase64String = new String(Base64.decode(objectAsBase64String, Base64.NO_WRAP));
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (isCheckSumOn) {
			try {
				checkSum = getCheckSum(objectAsBase64String.concat(salt));
			} catch (UnsupportedEncodingException e) {
				Timber.d(e, "Caught Exception computing checksum during get, UnsupportedEncodingException");
			} catch (NoSuchAlgorithmException e) {
				Timber.d(e, "Caught Exception computing checksum during get, NoSuchAlgorithmException");
			}
			String storedCheckSum = serializedObj.substring(0, 32);
			// Padding the recomputed value the same way as at write time lets the two 32-character
			// strings compare directly.
			checkSum = String.format(Locale.US, "%32s", checkSum);
			if (!storedCheckSum.equals(checkSum)) {
				Timber.d("Had checksum (%s) got checksum (%s)", storedCheckSum, checkSum);
				throw new ChecksumMismatchException();
			}
		}
		try {
			ret = base64StringToObject(objectAsBase64String);
		} catch (IOException e) {
			Timber.d(e, "IO exception while converting key to object: %s", key);
		} catch (ClassNotFoundException e) {
			Timber.d(e, "ClassNotFound exception while converting key to object: %s", key);
		} catch (Exception e) {
			Timber.d(e, "Exception reading object for key: %s", key);
		}
		if (ret != null) {
			lruCache.put(key, ret);
		}
		return ret;
	}

	/**
	 * Collects every value on disk through get, which also warms the cache, then appends cached
	 * values not already in the list (by equals), such as those whose disk write has not run yet.
	 * Only checksum mismatches are caught per key, so when errorIfCacheMiss is set, a key that is
	 * not cached makes get throw CacheMissException out of the whole call.
	 */
	public List<T> getAll() {
		List<T> ret = new ArrayList();
		Map<String, ?> allPrefs = mContext.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE).getAll();
		if (allPrefs != null) {
			for (String key : allPrefs.keySet()) {
				try {
					T value = get(key);
					if (value != null) {
						ret.add(value);
					}
				} catch (ChecksumMismatchException e) {
					Timber.d(e, "CheckSumMismatchException in getAll for key: %s", key);
				}
			}
		}
		Map<String, T> snapshot = lruCache.snapshot();
		for (String key : lruCache.snapshot().keySet()) {
			T value = snapshot.get(key);
			if (!ret.contains(value)) {
				ret.add(value);
			}
		}
		return ret;
	}

	/**
	 * The value is readable from the cache as soon as this returns, but nothing reaches disk until
	 * the returned Runnable runs. That Runnable lowers the priority of whichever thread runs it
	 * and logs instead of throwing on failure.
	 */
	public Runnable put(final String key, final T value) {
		lruCache.put(key, value);
		return new Runnable() {
			public void run() {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					String serializedObject = serializationFunction.evaluate(value);
					Editor editor = mContext.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE).edit();
					editor.putString(key, serializedObject);
					editor.apply();
				} catch (Exception e) {
					Timber.d(e, String.format("Failed to serialize and write for file %s and key %s", sharedPrefFileName, key));
				}
			}
		};
	}

	/**
	 * Caches every entry now and defers writing all of them through one editor to the returned
	 * Runnable.
	 */
	public Runnable putAll(final Map<String, T> map) {
		for (Entry<String, T> entry : map.entrySet()) {
			lruCache.put(entry.getKey(), entry.getValue());
		}
		return new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Map<String, String> serializedMap = FP.applyCosliceMorphism(serializationFunction, map);
				Editor editor = mContext.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE).edit();
				for (Entry<String, String> entry : serializedMap.entrySet()) {
					editor.putString(entry.getKey(), entry.getValue());
				}
				editor.apply();
			}
		};
	}

	/**
	 * Unlike the puts, removal from both cache and disk starts right away on the calling thread;
	 * apply writes the file asynchronously.
	 */
	public void delete(String key) {
		lruCache.remove(key);
		SharedPreferences sp = mContext.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove(key);
		editor.apply();
	}

	void clearCache() {
		lruCache.evictAll();
	}

	void clearDisk() {
		Editor editor = mContext.getSharedPreferences(sharedPrefFileName, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.apply();
	}

	void clearAll() {
		clearCache();
		clearDisk();
	}

	/**
	 * Shrinks the cache to at most 5 entries, dropping the least recently used; disk data is
	 * untouched.
	 */
	void trim() {
		lruCache.trimToSize(TRIMMED_MINIMUM_SIZE);
	}

	public void setErrorIfCacheMiss(boolean errorIfCacheMiss) {
		this.errorIfCacheMiss = errorIfCacheMiss;
	}

	/**
	 * Hashes the platform-default bytes of the input, salt included by the callers, with SHA-1 and
	 * returns the 28-character Base64 form of the 20-byte digest.
	 */
	private String getCheckSum(String objectAsBase64String) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] data = objectAsBase64String.getBytes();
		digest.update(data, 0, data.length);
		return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
	}

	/**
	 * Inverse of objectToBase64String: decodes the inner Base64 string and reads one serialized
	 * object, cast unchecked to T.
	 */
	private T base64StringToObject(String objectAsBase64String) throws IOException, ClassNotFoundException {
		byte[] bytesObject = Base64.decode(objectAsBase64String, Base64.NO_WRAP);
		ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytesObject));
		T ret = (T) objectInputStream.readObject();
		objectInputStream.close();
		return ret;
	}
}
