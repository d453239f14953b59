/* Stand-in for the AMoAd SDK's AMoAdLogger, for building and testing only. */
package com.amoad;

public final class AMoAdLogger {
    private static final AMoAdLogger INSTANCE = new AMoAdLogger();
    private boolean enabled;

    public static AMoAdLogger getInstance() { return INSTANCE; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        System.out.println("[stub] AMoAdLogger.setEnabled " + enabled);
    }
}
