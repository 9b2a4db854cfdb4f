package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class a implements ObjectEncoder {

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final a a = new a();

  private a() {}

  @Override
  public final void encode(Object o, Object ctx) throws IOException {
    // ctx must be an ObjectEncoderContext, or the cast throws ClassCastException.
    JsonDataEncoderBuilder.access$8700(o, (ObjectEncoderContext) ctx);
    // only reached if the call above returns normally
    throw null;
  }
}
