/*
 * Polls device RF states over XML-RPC on a background thread and hands each received map to an
 * RFListener. The constructor names the thread and starts it. run builds one client from the
 * current address, then loops while this thread is still the runner, calling downloadData and
 * passing its fault flag to sleepByFault. stopThread clears runner and interrupts the thread,
 * which ends the loop; setDevices swaps the device list that the next call sends.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.RFListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetRF extends BasicThread{

	private RFListener listener;
	
	/**
	 * XMLRPC METHODS 
	 */
	private static final String GET_RF_STATES = "RFgetStates";

	private String[] devices;
	
	
	public GetRF(RFListener listener, String[] devices){
		super();
		this.listener = listener;
		this.devices = devices;
		setName("RF");
		startThread();
	}
	
	public synchronized void setDevices(String[] devices){
		this.devices = devices;
	}
	
	@Override
	public synchronized void startThread(){
		if(runner == null){
			runner = this;
			this.start();
		}
	}
	
	@Override
	public synchronized void stopThread(){
		if(runner != null){
			Thread moribund = runner;
			runner = null;
			moribund.interrupt();

		}
	}
	
	@Override 
	public void run(){
		XMLRPCClient rpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
		// The loop compares identity with runner, so when stopThread sets runner to null the loop
		// exits after the current pass.
		while(Thread.currentThread() == runner){
			fault = downloadData(rpcClient, listener);
			sleepByFault(fault, 100L);
		}
	}

	/**
	 * Returns true if the call failed, otherwise passes the received map to listener.onRFReceived.
	 * @param client
	 * @param listener
	 */
	private boolean downloadData(XMLRPCClient client, RFListener listener) {
		
		HashMap map = null;
		try {
			map = (HashMap) client.call(GET_RF_STATES, devices);
		} catch (XMLRPCException e) {
			e.printStackTrace();
			listener.onConnectionError("RF");
			return true;
		}
		 
		// A null reply is not treated as a fault: the listener is skipped but false is still
		// returned.
		if(map != null){
			listener.onRFReceived(map);
		}
		
		return false;
	}
	
}
