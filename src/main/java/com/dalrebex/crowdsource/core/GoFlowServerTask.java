package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * GoFlow server task enforcing the use of a specific Class of points and derivative classes
 * 
 * @param <D>  Type of the data to consume, must extend points defined by {@link GoFlowData} 
 */
public abstract class GoFlowServerTask<D extends GoFlowData>
{
	/**
	 * Class of data to be retrieved by this task 
	 */
	private Class<D> clazz;
	
	/**
	 * The location id of the data to retrieve
	 */
	String locationId = null;
	
	/**
	 * Max age of data to be accepted in seconds 
	 */
	int freshness = -1;
	
	/**
	 * GoFlow server task for retrieving a set of data points
	 * 
	 * @param classReq  The class of the data to pull
	 * @param locationId  Location details to target
	 */
	public GoFlowServerTask(Class<D> classReq, String locationId)
	{
		clazz = classReq;				
		this.locationId = locationId;
	}
	
	/**
	 * GoFlow server task for retrieving a set of data points
	 * 
	 * @param classReq  The class of the data to pull
	 * @param locationId  Location details to target
	 * @param freshnessSec  Age of data to accept (in seconds)          
	 */
	public GoFlowServerTask(Class<D> classReq, String locationId, int freshnessSec)
	{
		clazz = classReq;		
		this.locationId = locationId;
		freshness = freshnessSec;
	}

	/**
	 * Get the data from the infrastructure
	 * 
	 * @return  The array of data points retrieved
	 * @throws GoFlowException
	 */
	public D[] execute() throws GoFlowException
	{
		@SuppressWarnings("unchecked")
		D[] items = (D[])(GoFlowFactory.getSingleton().getMonitoredData(locationId, false, freshness, clazz));

		return items;
	}

	public void executeAsync(GoFlowServerCallback callback)
	{
		try
		{
			// A GoFlowException is reported through failedServer instead of being thrown to the
			// caller.
			GoFlowFactory.getSingleton().getMonitoredDataAsync(locationId, false, freshness, clazz, callback);
		}
		catch (GoFlowException e)
		{
			callback.failedServer();
		}
	}
}
