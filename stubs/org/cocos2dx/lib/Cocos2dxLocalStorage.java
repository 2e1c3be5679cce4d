package org.cocos2dx.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cocos engine's local storage (the engine is not rebuilt here): the game's
 * cc.sys.localStorage, kept in memory for the life of the process. setItem is the engine's side.
 */
public class Cocos2dxLocalStorage {
    private static final Map<String, String> items = new HashMap<>();

    public static synchronized String getItem(String key) {
        return items.get(key);
    }

    public static synchronized void setItem(String key, String value) {
        items.put(key, value);
    }
}
