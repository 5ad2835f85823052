/*
 * Contract for adding a listener described by a source, a type name and a method name, getting
 * back an Observer, and later removing that Observer.
 */
package com.mirimex.geoflyer3dmaps;

import java.util.Observer;

interface ObserverHandlerInterface
{
    Observer AddListener(Object inSource, String inTypeName, String inMethodName);
    boolean RemoveListener(Observer inObserver);
}
