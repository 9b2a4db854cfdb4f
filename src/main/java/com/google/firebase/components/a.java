package com.google.firebase.components;

/**
 * Factory that passes its stored value and the container to Component.access$8700, then returns
 * that same value.
 */
public final class a implements ComponentFactory {
  public final Object a;

  public a(Object value) {
    this.a = value;
  }

  @Override
  public final Object create(ComponentContainer container) {
    Object value = a;
    Component.access$8700(value, container);
    return value;
  }
}
