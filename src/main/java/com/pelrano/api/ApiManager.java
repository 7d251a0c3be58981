/*
 * Static registry that hands out one lazily built instance per API adapter type. Each getter
 * creates its adapter on first use and returns that same instance until reset() nulls every field.
 * After a reset, the next getter call builds a fresh instance. The getters do not depend on each
 * other and may be called in any order.
 */
package com.pelrano.api;

import com.pelrano.api.adapters.AccountApiAdapter;
import com.pelrano.api.adapters.BroadcastApiAdapter;
import com.pelrano.api.adapters.CloudsearchApiAdapter;
import com.pelrano.api.adapters.IncidentsApiAdapter;
import com.pelrano.api.adapters.MessengerApiAdapter;
import com.pelrano.api.adapters.ResourcesApiAdapter;
import com.pelrano.api.app_version.ConfigApiAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ApiManager {
    private static AccountApiAdapter sAccountApiAdapter;
    private static IncidentsApiAdapter sIncidentsApiAdapter;
    private static BroadcastApiAdapter sBroadcastsApiAdapter;
    private static ResourcesApiAdapter sResourcesApiAdapter;
    private static MessengerApiAdapter sMessengerApiAdapter;
    private static ConfigApiAdapter sConfigApiAdapter;
    private static CloudsearchApiAdapter sCloudsearchApiAdapter;

    /**
     * Clears all seven cached adapters. Callers that kept a reference from an earlier getter still
     * hold the old instance, since only these fields are dropped.
     */
    public static void reset() {
        sAccountApiAdapter = null;
        sIncidentsApiAdapter = null;
        sBroadcastsApiAdapter = null;
        sResourcesApiAdapter = null;
        sMessengerApiAdapter = null;
        sConfigApiAdapter = null;
        sCloudsearchApiAdapter = null;
    }

    /**
     * The first call constructs the adapter and every later call returns the cached object until
     * reset(). The other getters below follow the same pattern.
     */
    public static AccountApiAdapter getAccountAdapter() {
        if (sAccountApiAdapter == null) {
            sAccountApiAdapter = new AccountApiAdapter();
        }

        return sAccountApiAdapter;
    }

    public static IncidentsApiAdapter getIncidentsAdapter() {
        if (sIncidentsApiAdapter == null) {
            sIncidentsApiAdapter = new IncidentsApiAdapter();
        }

        return sIncidentsApiAdapter;
    }

    public static BroadcastApiAdapter getBroadcastsAdapter() {
        if (sBroadcastsApiAdapter == null) {
            sBroadcastsApiAdapter = new BroadcastApiAdapter();
        }

        return sBroadcastsApiAdapter;
    }

    public static ResourcesApiAdapter getResourcesAdapter() {
        if (sResourcesApiAdapter == null) {
            sResourcesApiAdapter = new ResourcesApiAdapter();
        }

        return sResourcesApiAdapter;
    }

    public static MessengerApiAdapter getMessengerApiAdapter() {
        if (sMessengerApiAdapter == null) {
            sMessengerApiAdapter = new MessengerApiAdapter();
        }

        return sMessengerApiAdapter;
    }

    public static ConfigApiAdapter getConfigApiAdapter() {
        if (sConfigApiAdapter == null) {
            sConfigApiAdapter = new ConfigApiAdapter();
        }

        return sConfigApiAdapter;
    }

    public static CloudsearchApiAdapter getCloudsearchApiAdapter(){
        if (sCloudsearchApiAdapter == null){
            sCloudsearchApiAdapter = new CloudsearchApiAdapter();
        }

        return sCloudsearchApiAdapter;
    }

    /**
     * SOURCE retention means the compiler discards the annotation, leaving only its int constants,
     * one distinct code per adapter kind. The getters above do not read them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdapterUniqueKey {
        int LOGIN_ADAPTER = 0x80;
        int INCIDENTS_ADAPTER = 0x81;
        int BROADCASTS_ADAPTER = 0x83;
        int RESOURCES_ADAPTER = 0x84;
        int MESSENGER_ADAPTER = 0x85;
        int CONFIG_ADAPTER = 0x86;
        int CLOUDSEARCH_ADAPTER = 0x87;
    }
}
