/*
 * Contract for registering an Observable under a type-name string and looking it up by that name.
 */
package com.mirimex.geoflyer3dmaps;

import java.util.Observable;

interface ObservableHandlerInterface
{
    void AddObservable(String inTypeName, Observable inObservable);
    Observable GetObservable(String inTypeName);
}
