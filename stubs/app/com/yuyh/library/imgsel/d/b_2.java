// Stand-in for the image selector library, which no registry serves: only what the app calls.
// This stand-in lists and picks; it takes no photos and does not crop, so the builder's camera
// and crop settings are taken and ignored.
package com.yuyh.library.imgsel.d;

import java.io.Serializable;

/**
 * The selector's settings, made by its builder.
 */
public class b_2 implements Serializable {
    public String title = "";
    public int titleColor;
    public int titleBgColor;

    public static class a_2 {
        private b_2 config = new b_2();

        /** Multi-select. */
        public a_2 b(boolean multiSelect) {
            return this;
        }

        /** Remember the last selection. */
        public a_2 c(boolean rememberSelected) {
            return this;
        }

        /** Button background colour. */
        public a_2 g(int color) {
            return this;
        }

        /** Button text colour. */
        public a_2 f(int color) {
            return this;
        }

        /** Status bar colour. */
        public a_2 b(int color) {
            return this;
        }

        /** Back icon. */
        public a_2 c(int resId) {
            return this;
        }

        public a_2 a(String title) {
            config.title = title;
            return this;
        }

        public a_2 d(int titleColor) {
            config.titleColor = titleColor;
            return this;
        }

        public a_2 e(int titleBgColor) {
            config.titleBgColor = titleBgColor;
            return this;
        }

        /** Crop aspect and output size. */
        public a_2 a(int aspectX, int aspectY, int outputX, int outputY) {
            return this;
        }

        /** Crop. */
        public a_2 a(boolean needCrop) {
            return this;
        }

        /** Camera. */
        public a_2 d(boolean needCamera) {
            return this;
        }

        /** Label of the all-images folder. */
        public a_2 b(String allImagesText) {
            return this;
        }

        /** Most images to pick; this stand-in returns one. */
        public a_2 a(int maxNum) {
            return this;
        }

        public b_2 a() {
            return config;
        }
    }
}
