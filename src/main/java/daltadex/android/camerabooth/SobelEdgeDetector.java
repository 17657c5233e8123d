/*
 * Declares SobelEdgeDetector, a public class with no members.
 */
package daltadex.android.camerabooth;

public class SobelEdgeDetector {
}
