/* Stand-in for the Unity Ads SDK's MediationMetaData, for building and testing only. */
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData extends MetaData {
    public MediationMetaData(Context context) { super(context); }
}
