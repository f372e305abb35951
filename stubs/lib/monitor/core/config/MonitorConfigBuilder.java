// Stand-in for the debug monitor library lib.monitor.core.config.MonitorConfigBuilder.
package lib.monitor.core.config;

import lib.monitor.core.Monitor;

public final class MonitorConfigBuilder {
    private boolean enabled;
    private Monitor.Presets preset;

    public MonitorConfigBuilder enable() {
        enabled = true;
        return this;
    }

    public MonitorConfigBuilder preset(Monitor.Presets preset) {
        this.preset = preset;
        return this;
    }

    public MonitorConfig build() {
        return new MonitorConfig(enabled, preset);
    }
}
