/** Stand-in for the support library's @NonNull: marks a value that is never null. */
package android.support.annotation;

public @interface NonNull {
}
