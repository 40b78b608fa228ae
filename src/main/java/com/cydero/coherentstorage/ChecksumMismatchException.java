package com.cydero.coherentstorage;

/**
 * A stored value whose checksum does not match its payload under the storage's salt.
 */
public class ChecksumMismatchException extends Exception {
}
