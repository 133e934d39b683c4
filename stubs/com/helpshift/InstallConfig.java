// Stand-in for the Helpshift SDK's install settings (see Core).
package com.helpshift;

public class InstallConfig {
    public static class Builder {
        public Builder() {
        }

        public InstallConfig build() {
            return new InstallConfig();
        }
    }
}
