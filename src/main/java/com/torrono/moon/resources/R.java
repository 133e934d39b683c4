package com.torrono.moon.resources;

public final class R {

    private R() {
    }

    public static final class xml {

        private xml() {
        }

        public static final int file_paths = 0x7f0f0000;
        public static final int network_security_config = 0x7f0f0001;
    }
}
