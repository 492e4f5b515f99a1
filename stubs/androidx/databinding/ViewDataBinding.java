// Stand-in for data binding's ViewDataBinding (not served): the screens only name binding types.
package androidx.databinding;

/**
 * Empty here, unlike data binding's class, which has getRoot and executePendingBindings.
 */
public abstract class ViewDataBinding {
}
