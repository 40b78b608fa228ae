package com.cydero.coherentstorage;

/**
 * A key that is not in the cache while the storage is set to treat a miss as an error.
 */
public class CacheMissException extends RuntimeException {
}
