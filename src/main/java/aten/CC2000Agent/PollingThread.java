package aten.CC2000Agent;

import aten.CC2000Agent.sync.SignalWaiterThread;

/**
 * Background thread that periodically asks the ClientManager to select a device.
 */
public class PollingThread extends SignalWaiterThread
{
	private int pollIntervalMs = 200;
	private DeviceEntry pendingRequest = null;

	public boolean paused = false;
	public boolean stopped = false;

	/**
	 * Creates thread with default poll interval (200ms)
	 */
	public PollingThread()
	{
		super();
	}

	/**
	 * Creates thread with specified poll interval
	 *
	 * @param pollIntervalMs polling period in milliseconds
	 */
	public PollingThread(int pollIntervalMs)
	{
		super();
		this.pollIntervalMs = pollIntervalMs;
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				// ready is inherited; the thread sleeps here until it is set and the monitor is
				// notified.
				while (!ready)
				{
					try
					{
						wait();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			try
			{
				synchronized (this)
				{
					if (ready && !stopped)
					{
						// The returned value becomes the next request, so a request is passed
						// again on each poll until selectDevice returns something else.
						pendingRequest = ClientManager.getInstance().selectDevice(pendingRequest);
					}
					// Waiting rather than sleeping releases the monitor, and a notify ends the
					// interval early. stopped only suppresses the call; the loop keeps running.
					wait(pollIntervalMs);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void setPendingRequest(DeviceEntry request)
	{
		this.pendingRequest = request;
	}

	public DeviceEntry getPendingRequest()
	{
		return pendingRequest;
	}

	/**
	 * Sets the poll interval
	 * 
	 * @param pollIntervalMs
	 *            the new interval in milliseconds
	 **/
	public void setPollIntervalMs(int pollIntervalMs)
	{
		this.pollIntervalMs = pollIntervalMs;
	}
}
