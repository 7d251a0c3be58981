/*
 * Fetches information resources through ResourcesApiService. Unlike the other adapters, the
 * request is not encrypted: it is just {"intellicode": stored value}. The response is typed as
 * ResourcesListDataWrapper and is routed by the base checkResponse.
 */
package com.pelrano.api.adapters;

import android.util.Log;

import com.google.gson.JsonObject;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.services.ResourcesApiService;
import com.pelrano.db.DBHelper;
import com.pelrano.models.data_wrappers.ResourcesListDataWrapper;
import com.pelrano.models.data_wrappers.StopitResponse;

public class ResourcesApiAdapter extends StopitApiAdapter<ResourcesApiService>{

    @Override
    Class<ResourcesApiService> provideServiceClass() {
        return ResourcesApiService.class;
    }

    public void getInformationResources(final IApiCallBackSuccess<StopitResponse<ResourcesListDataWrapper>> callBack,
                                    final  IApiCallBackError errorCallBack){

        errorCallBack.showApiInProgressView();

        final String intellicode = DBHelper.getIntellicode();

        // Same object that getParamsWithIntellicode in the base class builds.
        JsonObject params = new JsonObject();
        params.addProperty("intellicode", intellicode);
        Log.d("ResourcesApiAdapter", "params: " + params);
        getService()
                .getInformationResources(params)
                .enqueue(checkResponse(callBack, errorCallBack));

    }


}
