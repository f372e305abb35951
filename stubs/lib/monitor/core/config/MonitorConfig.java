// Stand-in for the debug monitor library lib.monitor.core.config.MonitorConfig (what MonitorConfigBuilder builds).
package lib.monitor.core.config;

import lib.monitor.core.Monitor;

public final class MonitorConfig {
    final boolean enabled;
    final Monitor.Presets preset;

    MonitorConfig(boolean enabled, Monitor.Presets preset) {
        this.enabled = enabled;
        this.preset = preset;
    }

    @Override
    public String toString() {
        return "MonitorConfig(enabled=" + enabled + ", preset=" + preset + ")";
    }
}
