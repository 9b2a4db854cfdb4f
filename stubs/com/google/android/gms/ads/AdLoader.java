// Stand-in for Google Mobile Ads (play-services-ads, not served): loads answer, on the main
// thread, with one plain ad of short texts (no network, no icon, no video).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Collections;
import java.util.List;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (builder.nativeListener != null) {
                builder.nativeListener.onNativeAdLoaded(plainNativeAd());
            } else if (builder.appInstallListener != null) {
                builder.appInstallListener.onAppInstallAdLoaded(plainAppInstallAd());
            } else if (builder.contentListener != null) {
                builder.contentListener.onContentAdLoaded(plainContentAd());
            }
        });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withNativeAdOptions(com.google.android.gms.ads.formats.NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private static final String HEADLINE = "Test ad";
    private static final String BODY = "A plain stand-in ad";
    private static final String CALL_TO_ACTION = "Open";

    private static NativeAd plainNativeAd() {
        return new NativeAd() {
            private final MediaContent media = new MediaContent() {
            };

            @Override
            public String getHeadline() {
                return HEADLINE;
            }

            @Override
            public String getBody() {
                return BODY;
            }

            @Override
            public String getCallToAction() {
                return CALL_TO_ACTION;
            }

            @Override
            public Image getIcon() {
                return null;
            }

            @Override
            public MediaContent getMediaContent() {
                return media;
            }

            @Override
            public void destroy() {
            }
        };
    }

    private static com.google.android.gms.ads.formats.NativeAd.Image plainImage() {
        return new com.google.android.gms.ads.formats.NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(0xFF607D8B);
            }
        };
    }

    private static NativeAppInstallAd plainAppInstallAd() {
        return new NativeAppInstallAd() {
            private final VideoController videoController = new VideoController();

            @Override
            public CharSequence getHeadline() {
                return HEADLINE;
            }

            @Override
            public CharSequence getBody() {
                return BODY;
            }

            @Override
            public CharSequence getCallToAction() {
                return CALL_TO_ACTION;
            }

            @Override
            public Image getIcon() {
                return plainImage();
            }

            @Override
            public List<Image> getImages() {
                return Collections.singletonList(plainImage());
            }

            @Override
            public Double getStarRating() {
                return null;
            }

            @Override
            public VideoController getVideoController() {
                return videoController;
            }

            @Override
            public void destroy() {
            }
        };
    }

    private static NativeContentAd plainContentAd() {
        return new NativeContentAd() {
            @Override
            public CharSequence getHeadline() {
                return HEADLINE;
            }

            @Override
            public CharSequence getBody() {
                return BODY;
            }

            @Override
            public CharSequence getCallToAction() {
                return CALL_TO_ACTION;
            }

            @Override
            public CharSequence getAdvertiser() {
                return "Advertiser";
            }

            @Override
            public List<Image> getImages() {
                return Collections.singletonList(plainImage());
            }

            @Override
            public Image getLogo() {
                return null;
            }

            @Override
            public void destroy() {
            }
        };
    }
}
