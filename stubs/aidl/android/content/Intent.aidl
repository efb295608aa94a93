// Stand-in for the platform's own declaration (framework.aidl is not served here): lets aidl
// compile the app's interfaces that pass android.content.Intent.
package android.content;

parcelable Intent;
