package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Provider that runs ComponentRuntime.Builder.access$8700 with the registrar on every get and then
 * returns that same registrar.
 */
public final class g_2 implements Provider {
  public final ComponentRegistrar a;

  public g_2(ComponentRegistrar registrar) {
    this.a = registrar;
  }

  @Override
  public final Object get() {
    ComponentRegistrar registrar = a;
    ComponentRuntime.Builder.access$8700(registrar);
    return registrar;
  }
}
