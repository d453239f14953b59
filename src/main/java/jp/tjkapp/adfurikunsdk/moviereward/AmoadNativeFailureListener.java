/*
 * Implements the AMoAd native failure listener interface with an empty body.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.amoad.AMoAdNativeFailureListener;

public final class AmoadNativeFailureListener implements AMoAdNativeFailureListener {}
