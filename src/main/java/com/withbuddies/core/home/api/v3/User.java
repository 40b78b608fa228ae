package com.withbuddies.core.home.api.v3;

import java.io.Serializable;

/**
 * A player as the legacy app stored it in CoherentStorage.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String displayName;

    public User(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
