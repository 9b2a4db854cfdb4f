// Stand-in for the caller-ID SDK's generated data-binding mapper com.calldorado.android.DataBinderMapperImpl
// (the SDK is not served). The app's own mapper lists it as a dependency; like the data-binding library's
// own mapper stand-in, it binds no layouts.
package com.calldorado.android;

public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
