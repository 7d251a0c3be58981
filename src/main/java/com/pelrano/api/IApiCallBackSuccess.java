/*
 * Receives the parsed response body of type E when a request succeeds.
 */
package com.pelrano.api;

public interface IApiCallBackSuccess<E> {
    void onApiSuccess(E data);
}
