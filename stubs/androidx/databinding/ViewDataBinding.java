// Stand-in for the data-binding runtime (androidx.databinding, not served): the base of bindings.
package androidx.databinding;

public abstract class ViewDataBinding {
}
