package com.ds.base.wa;

import com.ds.base.wa.cache.WaOperStrategyInterface;
import com.ds.base.wa.cache.WaSystemDataRegistry;

import java.util.HashMap;

/**
 * What a stat is recorded with: the protocol fields of its lines and the data for the stat's keys.
 */
public interface IWaItem extends WaOperStrategyInterface {

    void onFillProtocolBodyData(IWaProtocolHelper helper, HashMap<String, String> protoMap, String assignedLt);

    public static interface IWaProtocolHelper {
        void buildAssigned(HashMap<String, String> protoMap, String assignedLt);

        void buildPv(HashMap<String, String> protoMap);

        void buildSt(HashMap<String, String> protoMap);

        void buildEv(HashMap<String, String> protoMap);
    }

    /**
     * Items by log type; a category's assigned lt takes precedence over the type. Their data for a
     * key comes from the registered system data.
     */
    public static class WaItemFactory {
        public static final int TYPE_EV = 1;
        public static final int TYPE_PV = 2;
        public static final int TYPE_ST = 3;

        public static IWaItem create(final int type) {
            return new IWaItem() {
                @Override
                public String getData(String key) {
                    return WaSystemDataRegistry.getData(key);
                }

                @Override
                public void onFillProtocolBodyData(IWaProtocolHelper helper, HashMap<String, String> protoMap,
                        String assignedLt) {
                    if (assignedLt != null) {
                        helper.buildAssigned(protoMap, assignedLt);
                    } else if (type == TYPE_EV) {
                        helper.buildEv(protoMap);
                    } else if (type == TYPE_PV) {
                        helper.buildPv(protoMap);
                    } else {
                        helper.buildSt(protoMap);
                    }
                }
            };
        }
    }

    public static class WaDefaultItemFactory {
        public static IWaItem create() {
            return WaItemFactory.create(WaItemFactory.TYPE_ST);
        }
    }
}
