package io.cloudx.adapter.cloudx;

/**
 * Stub class to allow referencing R class from within library module.
 */

public final class R {

    private R() {
    }
}
