/*
 * Collects string key-value pairs through Builder and snapshots them into a Properties whose map
 * keeps insertion order.
 */
package co.garvalor.app.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String properties of one event, in the order they were put.
 */
public class Properties {
    private final Map<String, String> map;

    private Properties(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        /**
         * Putting a key again replaces its value but keeps the key's first position.
         */
        private final Map<String, String> map = new LinkedHashMap<>();

        public Builder put(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Properties build() {
            // The copy means later put calls on the same Builder do not reach a Properties already
            // built.
            return new Properties(new LinkedHashMap<>(map));
        }
    }
}
