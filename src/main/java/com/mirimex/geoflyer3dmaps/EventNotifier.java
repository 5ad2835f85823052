/*
 * Routes named events to plain objects by reflection. Each event name maps to one Observable.
 * AddListener wraps a target object and one of its public no-argument methods in a ListenerObject,
 * so each notification of that Observable invokes the method. An Observable must be registered
 * with AddObservable before listeners can attach, and RemoveListener takes the Observer that
 * AddListener returned.
 */
package com.mirimex.geoflyer3dmaps;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

public class EventNotifier implements ObserverHandlerInterface, ObservableHandlerInterface
{
    private TreeMap<String, Observable> mObservableMap = new TreeMap<String, Observable>();

    // -------------------------------------------------------

    public void AddObservable(String inEventName, Observable inItem)
    {
	// Reusing a name replaces the map entry; observers already on the old Observable stay attached
	// to it.
	mObservableMap.put(inEventName, inItem);
    }

    // -------------------------------------------------------

    public Observable GetObservable(String inEventName)
    {
	return mObservableMap.get(inEventName);
    }

    // -------------------------------------------------------

    public Observer AddListener(Object inListener, String inEventName, String inMethodName )
    {
	// The result is null when no Observable has this name, or when getMethod finds no public
	// method with that name and no parameters.
	Observable ob = mObservableMap.get( inEventName );
	ListenerObject listn = null;
	if( ob == null )
	    listn = null;
	else
	{
	    try
	    {
		
		listn = new ListenerObject();
		listn.mListener = inListener;
		listn.mEventName = inEventName;
		listn.mMethod = inListener.getClass().getMethod( inMethodName );
		ob.addObserver( listn );
	    }
	    catch (Exception ex)
	    {
		listn = null;
	    }
	}

	return listn;
    }

    // -------------------------------------------------------

    public boolean RemoveListener( Observer inListenerObj )
    {
	boolean retval = false;

	if( (inListenerObj != null) )
	{
	    ListenerObject inputObj = (ListenerObject)inListenerObj;

	    if( inputObj != null )
	    {
		String inEventName = inputObj.mEventName;
		Observable ob = mObservableMap.get( inEventName );
		if( ob != null )
		{
		    // Returns true whenever the event's Observable exists, even if this observer was never
		    // attached to it.
		    ob.deleteObserver( inListenerObj );
		    retval = true;
		}
	    }
	}

	return retval;
    }

    // -------------------------------------------------------

    public class ListenerObject implements Observer
    {
        public Object mListener;
        public String mEventName;
        public Method mMethod;

	@Override
	public void update(Observable inOb, Object data)
	{
	    try
	    {
		// The Observable and data arguments are ignored; an exception thrown by the target
		// surfaces as an unchecked exception carrying the original cause.
		mMethod.invoke( mListener );
	    }
	    catch (InvocationTargetException ex)
	    {
		throw new RuntimeException(ex.getCause());
	    }
	    catch (Exception ex)
	    {
		Log.e("ListenerObject", "Method not found");
	    }
	}
    };

};
