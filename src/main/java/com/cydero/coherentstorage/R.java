package com.cydero.coherentstorage;

public final class R {
    private R() {
    }
}
