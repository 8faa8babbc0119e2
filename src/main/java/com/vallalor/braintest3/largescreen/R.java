package com.vallalor.braintest3.largescreen;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bt3_side_wood = 2131231079;

        private drawable() {
        }
    }
}
