package com.ds.base.wa.config;

import com.ds.base.wa.WaEntry;
import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.file.WaFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * A category's config (related category, assigned lt, dir type, hit attributes by ev_ct/ev_ac
 * pattern), and the registry and rules that WaEntry reads.
 */
public class WaCategoryConfig {
    /** Dir types: forced data is uploaded even when only forced data may go; then high before normal. */
    public static final int DIR_FORCED = 1;
    public static final int DIR_HIGH = 2;
    public static final int DIR_NORMAL = 3;
    public static final int[] dirTypes = {DIR_FORCED, DIR_HIGH, DIR_NORMAL};

    private static final HashMap<String, WaCategoryConfig> configs = new HashMap<String, WaCategoryConfig>();
    private static final WaCategoryConfig DEFAULT = new WaCategoryConfig();
    private static final HashMap<String, HitAttribute> hitAttributes = new HashMap<String, HitAttribute>();
    private static volatile String appName;
    private static volatile WaEntry.IWaTester tester;
    private static volatile WaEntry.IWaTester.IUploadingStateProvider uploadingStateProvider;

    static {
        // the internal upload stats
        configs.put("forced", new WaCategoryConfig().setDirType(DIR_FORCED));
    }

    private static class HitRule {
        Pattern ct;
        Pattern ac;
        HitAttribute attribute;
    }

    private String relatedCategory;
    private String assignedLt;
    private int dirType = DIR_NORMAL;
    private final ArrayList<HitRule> hitRules = new ArrayList<HitRule>();

    /** The category whose data this one's goes with; set up first. */
    public WaCategoryConfig setRelatedCategory(String relatedCategory) {
        this.relatedCategory = relatedCategory;
        return this;
    }

    public String getRelatedCategory() {
        return relatedCategory;
    }

    /** The lt every line of the category gets, in place of the item's. */
    public WaCategoryConfig setAssignedLt(String assignedLt) {
        this.assignedLt = assignedLt;
        return this;
    }

    public String getAssignedLt() {
        return assignedLt;
    }

    public WaCategoryConfig setDirType(int dirType) {
        this.dirType = dirType;
        return this;
    }

    public int getDirType() {
        return dirType;
    }

    /** Adds a hit attribute for bodies whose ev_ct and ev_ac match these regular expressions. */
    public WaCategoryConfig addHitAttribute(String ctPattern, String acPattern, HitAttribute attribute) {
        HitRule rule = new HitRule();
        rule.ct = Pattern.compile(ctPattern);
        rule.ac = Pattern.compile(acPattern);
        rule.attribute = attribute;
        hitRules.add(rule);
        return this;
    }

    public HitAttribute matchHitAttribute(String ct, String ac) {
        for (HitRule rule : hitRules) {
            if (rule.ct.matcher(ct == null ? "" : ct).matches() && rule.ac.matcher(ac == null ? "" : ac).matches()) {
                return rule.attribute;
            }
        }
        return null;
    }

    /** The category's config, made and kept if it has none. */
    public static synchronized WaCategoryConfig obtainConfig(String category) {
        WaCategoryConfig config = configs.get(category);
        if (config == null) {
            config = new WaCategoryConfig();
            configs.put(category, config);
        }
        return config;
    }

    /** The category's config, or the default one. */
    public static synchronized WaCategoryConfig getConfig(String category) {
        WaCategoryConfig config = configs.get(category);
        return config != null ? config : DEFAULT;
    }

    public static synchronized void setConfig(String category, WaCategoryConfig config) {
        configs.put(category, config);
    }

    /** The hit attribute for exactly this ev_ct and ev_ac in the category. */
    public static synchronized void setHitAttribute(String category, String ct, String ac, HitAttribute attribute) {
        hitAttributes.put(category + '\n' + ct + '\n' + ac, attribute);
    }

    public static synchronized HitAttribute getHitAttribute(String category, String ct, String ac) {
        return hitAttributes.get(category + '\n' + ct + '\n' + ac);
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setTester(WaEntry.IWaTester waTester) {
        tester = waTester;
    }

    public static WaEntry.IWaTester getTester() {
        return tester;
    }

    public static void setUploadingStateProvider(WaEntry.IWaTester.IUploadingStateProvider provider) {
        uploadingStateProvider = provider;
    }

    public static WaEntry.IWaTester.IUploadingStateProvider getUploadingStateProvider() {
        return uploadingStateProvider;
    }

    public static boolean isDisabled() {
        return ParamConfig.isDisabled();
    }

    public static boolean isInternalStatDisabled() {
        return ParamConfig.isInternalStatDisabled();
    }

    /** The upload interval of the current network: the mobile one on mobile. */
    public static long getUploadInterval() {
        return WaApplication.getInstance().isDebugMode() ? WaSetting.getMobileUploadInterval()
                : WaSetting.getUploadInterval();
    }

    /** The mobile quota earned in an interval: the max quota per mobile upload interval. */
    public static long getQuotaForInterval(long interval) {
        return interval <= 0 ? 0 : interval * WaSetting.getMaxQuota() / WaSetting.getMobileUploadInterval();
    }

    /** The time it takes to earn back an overage. */
    public static long getDelayForOverQuota(long overQuota) {
        return overQuota * WaSetting.getMobileUploadInterval() / WaSetting.getMaxQuota();
    }

    public static long getMaxUploadSize(long quota) {
        return Math.min(quota, WaSetting.getWifiMaxUploadSize());
    }

    public static String getUploadedPath() {
        return WaFileUtil.getUploadedPath();
    }
}
