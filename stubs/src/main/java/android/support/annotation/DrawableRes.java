/** Stand-in for the support library's @DrawableRes: marks a value that is a drawable resource id. */
package android.support.annotation;

public @interface DrawableRes {
}
