/*
 * Decides whether a user id is selected by an upgrade strategy of a given type. The list overload
 * picks the strategy, and the single-strategy overload applies its blacklist and then its policy.
 * The policy can be an explicit set, id ranges, a modulo sample, or everyone.
 */
package cn.belvatix.android.thermometer.user.storage;

import java.util.List;

public class GrayUpgradeStrategyDao
{
    public static boolean needUpgrade(int userId, GrayUpgradeStrategy.Type type, List<GrayUpgradeStrategy> grayUpgradeStrategyList){
        // With no strategy list at all, the server type defaults to not selected and every other
        // type defaults to selected.
        if(grayUpgradeStrategyList == null){
            if(type == GrayUpgradeStrategy.Type.server){
                return false;
            } else {
                return true;
            }
        }
        // Only the first strategy whose type matches is evaluated; when no strategy matches, the
        // user is not selected.
        for (GrayUpgradeStrategy grayUpgradeStrategy : grayUpgradeStrategyList) {
            if(grayUpgradeStrategy.getType() == type){
                return needUpgrade(userId, grayUpgradeStrategy);
            }
        }
        return false;
    }

    public static boolean needUpgrade(int userId, GrayUpgradeStrategy grayUpgradeStrategy){
        // check black list.
        List<Integer> blackList = grayUpgradeStrategy.getBlacklist();
        // The blacklist wins over every policy, including all.
        if(blackList!= null && blackList.contains(userId)) {
            return false;
        }
        // Any exception counts as not selected, for example a null set or a sample divisor of
        // zero.
        try {
            switch (grayUpgradeStrategy.getPolicy()) {
            case set: {
                return grayUpgradeStrategy.getSet().contains(userId);
            }
            case range: {
                List<List<Integer>> allRangeList = grayUpgradeStrategy.getRange();
                if (allRangeList == null) {
                    return false;
                }
                for (List<Integer> rangeList : allRangeList) {
                    if (rangeList.size() != 2) {
                        continue;
                    }
                    // Each pair is start and length, inclusive at both ends: [100, 50] selects ids
                    // 100 to 150.
                    if (userId >= rangeList.get(0) && userId <= rangeList.get(0) + rangeList.get(1)) {
                        return true;
                    }
                }
                return false;
            }
            case sample: {
                List<Integer> sampleList = grayUpgradeStrategy.getSample();
                if (sampleList == null) {
                    return false;
                }
                if (sampleList.size() != 2) {
                    return false;
                }
                // The pair is divisor and remainder: [10, 3] selects ids 3, 13, 23 and so on.
                return (userId % sampleList.get(0) == sampleList.get(1));
            }
            case all: {
                return true;
            }
            default:
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
