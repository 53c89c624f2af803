/** Stand-in for the support library's @StringRes: marks a value that is a string resource id. */
package android.support.annotation;

public @interface StringRes {
}
