package com.ds.base.wa.config;

import com.ds.base.wa.WaEntry;

/**
 * The system data keys: head keys go into each upload's head, body keys into each line when the
 * stat is recorded, agg body keys into each line when its aggregation ends (AggTmCfg.END).
 */
public class ConfigLoader {
    private static final String[] NONE = new String[0];
    private static volatile String[] systemHead = NONE;
    private static volatile String[] systemBody = NONE;
    private static volatile String[] systemAggBody = NONE;
    private static volatile WaEntry.AggTmCfg aggTmCfg = WaEntry.AggTmCfg.DISABLE;

    public static void setAutoSystemConfig(String[] head, String[] body, WaEntry.AggTmCfg aggCfg, String[] aggBody) {
        systemHead = head != null ? head : NONE;
        systemBody = body != null ? body : NONE;
        aggTmCfg = aggCfg != null ? aggCfg : WaEntry.AggTmCfg.DISABLE;
        systemAggBody = aggBody != null ? aggBody : NONE;
    }

    public static String[] getSystemHead() {
        return systemHead;
    }

    public static String[] getSystemBody() {
        return systemBody;
    }

    public static String[] getSystemAggBody() {
        return systemAggBody;
    }

    public static WaEntry.AggTmCfg getAggTmCfg() {
        return aggTmCfg;
    }
}
