package com.mivorio.dev628627.app632119;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the text values and items read for one entry of a {@link ConfigGroup}.
 */
final class NetworkConfig {
    final ConfigGroup owner;
    String name, url, icon, description;
    List items;

    /**
     * Text fields start as empty strings and items as an empty list, so none is null after
     * construction.
     */
    private NetworkConfig(ConfigGroup owner) {
        this.owner = owner;
        name = "";
        url = "";
        icon = "";
        description = "";
        items = new ArrayList();
    }

    /**
     * The byte argument is ignored.
     */
    NetworkConfig(ConfigGroup owner, byte unused) {
        this(owner);
    }
}
