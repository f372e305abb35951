// Stand-in for the debug monitor library lib.monitor.core (Galileo-like in-app debug monitor), not served by Maven
// Central: creating it does nothing but log that it would run.
package lib.monitor.core;

import android.app.Application;
import android.util.Log;

import lib.monitor.core.config.MonitorConfig;

public final class Monitor {

    public Monitor(Application application, MonitorConfig config) {
        Log.d("Monitor", "debug monitor stand-in: " + config);
    }

    public static final class Presets {
        private final String name;

        private Presets(String name) {
            this.name = name;
        }

        public static Presets standard() {
            return new Presets("standard");
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
