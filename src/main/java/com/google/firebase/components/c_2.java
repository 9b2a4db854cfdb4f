package com.google.firebase.components;

/**
 * Factory that passes its stored value and the container to Component.access$8900, then returns
 * that same value.
 */
public final class c_2 implements ComponentFactory {
  public final Object a;

  public c_2(Object value) {
    this.a = value;
  }

  @Override
  public final Object create(ComponentContainer container) {
    Object value = a;
    Component.access$8900(value, container);
    return value;
  }
}
