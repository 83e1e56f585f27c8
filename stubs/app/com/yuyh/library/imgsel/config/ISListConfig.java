// Stand-in for the image selector library, which no registry serves: only what the app calls.
// This stand-in lists and picks; it takes no photos and does not crop, so the builder's camera
// and crop settings are taken and ignored.
package com.yuyh.library.imgsel.config;

import java.io.Serializable;

/**
 * The selector's settings, made by its builder.
 */
public class ISListConfig implements Serializable {
    public String title = "";
    public int titleColor;
    public int titleBgColor;

    public static class Builder {
        private ISListConfig config = new ISListConfig();

        public Builder multiSelect(boolean multiSelect) {
            return this;
        }

        public Builder rememberSelected(boolean rememberSelected) {
            return this;
        }

        public Builder btnBgColor(int color) {
            return this;
        }

        public Builder btnTextColor(int color) {
            return this;
        }

        public Builder statusBarColor(int color) {
            return this;
        }

        public Builder backResId(int resId) {
            return this;
        }

        public Builder title(String title) {
            config.title = title;
            return this;
        }

        public Builder titleColor(int titleColor) {
            config.titleColor = titleColor;
            return this;
        }

        public Builder titleBgColor(int titleBgColor) {
            config.titleBgColor = titleBgColor;
            return this;
        }

        public Builder cropSize(int aspectX, int aspectY, int outputX, int outputY) {
            return this;
        }

        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public Builder needCamera(boolean needCamera) {
            return this;
        }

        public Builder allImagesText(String allImagesText) {
            return this;
        }

        /** Most images to pick; this stand-in returns one. */
        public Builder maxNum(int maxNum) {
            return this;
        }

        public ISListConfig build() {
            return config;
        }
    }
}
