/*
 * Stand-in for android.support.v4.app.Fragment of the Android Support Library v4 (not the library
 * itself): the platform's android.app.Fragment under the support name, so that the platform
 * inflater can build the <fragment> tags of the layouts.
 */
package android.support.v4.app;

/**
 * Unlike the library, whose Fragment does not extend the platform Fragment.
 */
public class Fragment extends android.app.Fragment {
}
