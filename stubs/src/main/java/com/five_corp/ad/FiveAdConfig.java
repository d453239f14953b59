/* Stand-in for the Five SDK's FiveAdConfig, for building and testing only. */
package com.five_corp.ad;

public class FiveAdConfig {
    public boolean isTest;
}
