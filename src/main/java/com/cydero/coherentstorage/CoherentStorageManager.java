/*
 * Hands out one CoherentStorage per class from a process-wide singleton, creating each one on
 * first use. put, get and delete are routed to the storage chosen by a value's class. Deferred
 * disk writes returned by the storages run on a shared thread pool, while reads and deletes run on
 * the caller's thread. Bulk operations such as clearing or trimming loop over the storages created
 * so far.
 */
package com.cydero.coherentstorage;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class CoherentStorageManager {
	public static final String TAG = CoherentStorageManager.class.getName();

    public static final int DEFAULT_CACHE_SIZE = 60;
    private static CoherentStorageManager instance;
	private static Context mContext;
	private Map<Class<?>, CoherentStorage> coherentStorageMap;
    private ThreadPoolExecutor sExecutor;
	private List<Class<?>> excludedTypesList = new ArrayList<>();
	// Sets the number of core threads in the pool
	private static final int CORE_POOL_SIZE = 4;

	// Sets the maximum number of threads to allow in the pool
	private static final int MAXIMUM_POOL_SIZE = 20;

	// Sets the amount of time an idle thread waits before terminating
	private static final int KEEP_ALIVE = 10;

	private String salt;

    private CoherentStorageManager(Context context, String salt) {
		mContext = context;
        this.salt = salt;
		coherentStorageMap = new HashMap();
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue();
		// With an unbounded LinkedBlockingQueue the pool does not grow past its 4 core threads,
		// and allowCoreThreadTimeOut lets even those end after 10 idle seconds.
		sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, workQueue);
		sExecutor.allowCoreThreadTimeOut(true);
	}

    /**
     * Only the first call builds the instance; later calls return it and ignore their context and
     * salt.
     */
    public static CoherentStorageManager getInstance(Context context, String salt) {
		if (instance == null) {
            instance = new CoherentStorageManager(context, salt);
		}
		return instance;
	}

    /**
     * The storage is picked by the object's runtime class, so a subclass value lands in its own
     * storage and must be read back with that class.
     */
    public <T extends Serializable> void put(String key, T object) {
		addToWorkerQueue(getCoherentStorage(object.getClass()).put(key, object));
	}

    public <T extends Serializable> void put(long key, T object) {
		put(String.valueOf(key), object);
	}

    /**
     * Goes through the same storage put as put and queues its disk write too; only the
     * Serializable bound is absent.
     */
    public <T> void putInMemoryOnly(String key, T object) {
		addToWorkerQueue(getCoherentStorage(object.getClass()).put(key, object));
	}

    public <T> void putInMemoryOnly(long key, T object) {
		putInMemoryOnly(String.valueOf(key), object);
	}

    /**
     * The storage is chosen from the class of the first value found, so all values are filed under
     * it; an empty map queues nothing.
     */
    public <T extends Serializable> void putAll(Map<String, T> map) {
		Iterator<T> it = map.values().iterator();
		if (it.hasNext()) {
			addToWorkerQueue(this.<T>getCoherentStorage(it.next().getClass()).putAll(map));
		}
	}

	public <T> T get(long key, Class<T> tClass) {
		return get(Long.toString(key), tClass);
	}

	/**
	 * A checksum mismatch is logged and turned into null, so callers cannot tell it apart from a
	 * missing key.
	 */
	public <T> T get(String key, Class<T> tClass) {
		T ret = null;
		CoherentStorage coherentStorage = getCoherentStorage(tClass);
		try {
			ret = (T) coherentStorage.get(key);
		} catch (ChecksumMismatchException e) {
			Timber.e(e, "Checksum Mismatch Exception");
		}
		return ret;
	}

	public <T> List<T> getAll(Class<T> tClass) {
		CoherentStorage coherentStorage = getCoherentStorage(tClass);
		List<T> result = coherentStorage.getAll();
		if (result == null) {
			result = new ArrayList();
		}
		return result;
	}

	public <T> void delete(String key, Class<T> tClass) {
		CoherentStorage coherentStorage = getCoherentStorage(tClass);
		coherentStorage.delete(key);
	}

	public <T> void delete(long key, Class<T> tClass) {
		delete(Long.toString(key), tClass);
	}

	void addToWorkerQueue(Runnable work) {
		sExecutor.execute(work);
	}

	/**
	 * Affects only storages already created; ones made later start with the flag off.
	 */
	public void setErrorIfCacheMiss(boolean isCacheMissError) {
		for (Class<?> ci : coherentStorageMap.keySet()) {
			coherentStorageMap.get(ci).setErrorIfCacheMiss(isCacheMissError);
		}
	}

    public void clearAllCaches() {
        for (Class<?> ci : coherentStorageMap.keySet()) {
            coherentStorageMap.get(ci).clearCache();
        }
    }

    /**
     * Like the other bulk methods, reaches only classes whose storage has been created since the
     * instance was built.
     */
    public void clearAllData() {
        for (Class<?> ci : coherentStorageMap.keySet()) {
            coherentStorageMap.get(ci).clearAll();
        }
    }

	/**
	 * Creates the storage if needed, so it also clears the file of a class not yet used in this
	 * process.
	 */
	public <T> void clearData(Class<T> clazz) {
		getCoherentStorage(clazz).clearAll();
	}

    /**
     * Trims each existing cache to 5 entries.
     */
    public void onLowMemory() {
        for (Class<?> ci : coherentStorageMap.keySet()) {
            coherentStorageMap.get(ci).trim();
        }
    }

    public void clearAllDiskData() {
		for (Class<?> ci : coherentStorageMap.keySet()) {
			coherentStorageMap.get(ci).clearDisk();
		}
	}

	/**
	 * The namespace is the simple class name, so same-named classes in different packages share
	 * one file. setExcludedTypes applies only to storages created after it (none is excluded
	 * before it is called). Excluded types are stored without a checksum.
	 */
	private <T> CoherentStorage<T> getCoherentStorage(Class<?> tClass) {
		CoherentStorage<T> coherentSharedPreferences = coherentStorageMap.get(tClass);
		if (coherentSharedPreferences == null) {
			boolean isCheckSumOn = !excludedTypesList.contains(tClass);
			coherentSharedPreferences = new CoherentStorage<T>(mContext, tClass.getSimpleName(), DEFAULT_CACHE_SIZE, salt, isCheckSumOn);
			coherentStorageMap.put(tClass, coherentSharedPreferences);
		}
		return coherentSharedPreferences;
	}

	/**
	 * Keeps the given list itself, so later changes to it affect storages created after those
	 * changes.
	 */
	public void setExcludedTypes(List<Class<?>> types) {
		excludedTypesList = types;
	}
}
