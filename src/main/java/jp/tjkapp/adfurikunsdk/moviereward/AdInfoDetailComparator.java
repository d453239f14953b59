package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The key must be a List for type 0 and a String region code otherwise. A key of the wrong kind
 * throws ClassCastException.
 */
public final class AdInfoDetailComparator implements Comparator {
    public final int type;
    public final Object key;

    public AdInfoDetailComparator(Object key, int type) {
        this.type = type;
        this.key = key;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        AdInfoDetail o1 = (AdInfoDetail) left;
        AdInfoDetail o2 = (AdInfoDetail) right;
        switch (type) {
            case 0:
                {
                    // orders by position of the ad network key in the list
                    List list = (List) key;
                    int index1 = list.indexOf(o1.getAdNetworkKey());
                    int index2 = list.indexOf(o2.getAdNetworkKey());
                    // A key absent from the list has index -1, so it sorts before every listed
                    // key.
                    if (index1 > index2) {
                        return 1;
                    }
                    return index1 == index2 ? 0 : -1;
                }
            default:
                {
                    // orders by weight for the region, highest first
                    String regionCode = (String) key;
                    HashMap<String, Integer> weight = o1.getWeight();
                    Integer num = weight != null ? weight.get(regionCode) : null;
                    HashMap<String, Integer> weight2 = o2.getWeight();
                    Integer num2 = weight2 != null ? weight2.get(regionCode) : null;
                    // A detail with a weight sorts before one without. Equal weights compare as 0.
                    return (num == null || num2 == null) ? num2 != null ? 1 : num != null ? -1 : 0 : num.equals(num2) ? 0 : num.intValue() <= num2.intValue() ? 1 : -1;
                }
        }
    }
}
