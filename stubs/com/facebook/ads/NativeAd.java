// Stand-in for Meta Audience Network (com.facebook.ads, not served): a native ad (type only;
// the app's own files hold it in fields and call none of its members).
package com.facebook.ads;

public class NativeAd {
}
