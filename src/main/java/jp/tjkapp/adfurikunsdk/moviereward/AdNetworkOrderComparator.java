/*
 * Orders ad network workers by where their key appears in a given list, so sorting follows that
 * list's order. The mediator builds each worker's key from its ad network key and user ad id, and
 * the key's position is found with indexOf.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 渡された広告ネットワークの順番の通りの優先順になる
 */
public final class AdNetworkOrderComparator implements Comparator {
    /**
     * Both branches of compare run identical code, so the mode value does not change the ordering.
     */
    public final int mode;
    public final ArrayList order;
    public final MediatorCommon mediator;
    public AdNetworkOrderComparator(ArrayList order, MediatorCommon mediator, int mode) {
        this.mode = mode;
        this.order = order;
        this.mediator = mediator;
    }
    @Override
    public int compare(Object o1, Object o2) {
        // Elements must be AdNetworkWorkerCommon instances; any other type throws
        // ClassCastException at these casts.
        AdNetworkWorkerCommon movieWorkerLeft = (AdNetworkWorkerCommon)o1;
        AdNetworkWorkerCommon movieWorkerRight = (AdNetworkWorkerCommon)o2;
        //noinspection ConstantConditions
        switch (this.mode) {
            case 0: {
                String keyLeft = this.mediator.convertMultipleAdNetworkKey$sdk_release(movieWorkerLeft.getAdNetworkKey(), movieWorkerLeft.getMUserAdId());
                // indexOf returns -1 for a key that is not in the list, so unlisted workers sort
                // before every listed one; for example, indices 2, -1 and 0 sort as -1, 0, 2.
                int indexLeft = this.order.indexOf(keyLeft);
                String keyRight = this.mediator.convertMultipleAdNetworkKey$sdk_release(movieWorkerRight.getAdNetworkKey(), movieWorkerRight.getMUserAdId());
                int indexRight = this.order.indexOf(keyRight);
                // Returns 1, 0 or -1 from the two indices; equal indices, including two unlisted
                // workers, compare as equal.
                return indexLeft > indexRight ? 1 : (indexLeft == indexRight ? 0 : -1);
            }
            default: {
                String keyLeft = this.mediator.convertMultipleAdNetworkKey$sdk_release(movieWorkerLeft.getAdNetworkKey(), movieWorkerLeft.getMUserAdId());
                int indexLeft = this.order.indexOf(keyLeft);
                String keyRight = this.mediator.convertMultipleAdNetworkKey$sdk_release(movieWorkerRight.getAdNetworkKey(), movieWorkerRight.getMUserAdId());
                int indexRight = this.order.indexOf(keyRight);
                return indexLeft > indexRight ? 1 : (indexLeft == indexRight ? 0 : -1);
            }
        }
    }
}
