// Stand-in for the MoPub SDK (com.mopub.nativeads.ViewBinder): which views of a native ad layout
// hold its parts.
package com.mopub.nativeads;

public class ViewBinder {

    public static class Builder {
        private final int mLayoutId;
        private int mTitleId;
        private int mTextId;
        private int mCallToActionId;
        private int mMainImageId;
        private int mIconImageId;

        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public Builder titleId(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            mTextId = textId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            mCallToActionId = callToActionId;
            return this;
        }

        public Builder mainImageId(int mainImageId) {
            mMainImageId = mainImageId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            mIconImageId = iconImageId;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }

    final int layoutId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int mainImageId;
    final int iconImageId;

    private ViewBinder(Builder builder) {
        layoutId = builder.mLayoutId;
        titleId = builder.mTitleId;
        textId = builder.mTextId;
        callToActionId = builder.mCallToActionId;
        mainImageId = builder.mMainImageId;
        iconImageId = builder.mIconImageId;
    }
}
