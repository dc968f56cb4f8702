package com.gu123;

public final class R {
    private R() {}

    public final static class style {
        public final static int Dialog_Fullscreen = 0x7f0b00a0;
        public final static int OnePxActivityStyle = 0x7f0b00a4;
        private style() {}
    }

    public final static class color {
        public final static int gsOppoGray = 0x7f04005e;
        public final static int gsOppoTransparanet = 0x7f04005f;
        private color() {}
    }

}
