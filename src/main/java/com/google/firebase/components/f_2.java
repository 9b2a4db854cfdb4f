package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Provider that runs ComponentRuntime.access$8700 with the registrar on every get and then returns
 * that same registrar.
 */
public final class f_2 implements Provider {
  public final ComponentRegistrar a;

  public f_2(ComponentRegistrar registrar) {
    this.a = registrar;
  }

  @Override
  public final Object get() {
    ComponentRegistrar registrar = a;
    ComponentRuntime.access$8700(registrar);
    return registrar;
  }
}
