/*
 * Bound Android service that launches one-shot HTTP tasks and holds one reference per polling
 * thread type, each created with a listener. Clients bind, obtain the instance through
 * ConnectionBinder.getService, then call a register method to create the matching thread and its
 * unregister method to stop it. The task methods build a fresh task object per call. SendGet and
 * GetPhotoTask also receive the shared listenerList, which onBind creates. When rpcMode is true,
 * every register method except registerMieleEvents returns without creating anything, leaving the
 * thread field as it was.
 */
package cz.dratemex.ihcma.network;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cz.dratemex.ihcma.activity.FragItemMultimedia;
import cz.dratemex.ihcma.async.GetPhotoTask;
import cz.dratemex.ihcma.async.HTTPrequest;
import cz.dratemex.ihcma.async.JustSend;
import cz.dratemex.ihcma.async.SendGet;
import cz.dratemex.ihcma.listeners.CameraListener;
import cz.dratemex.ihcma.listeners.ClimmListener;
import cz.dratemex.ihcma.listeners.EpgListener;
import cz.dratemex.ihcma.listeners.EpsnetListener;
import cz.dratemex.ihcma.listeners.InfoListener;
import cz.dratemex.ihcma.listeners.MeteoListener;
import cz.dratemex.ihcma.listeners.MieleListener;
import cz.dratemex.ihcma.listeners.MultimediaControlListener;
import cz.dratemex.ihcma.listeners.PlaylistListener;
import cz.dratemex.ihcma.listeners.RFListener;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.PlayerMeta;
import cz.dratemex.ihcma.provider.ZoneMeta;
import cz.dratemex.ihcma.threads.BasicThread;
import cz.dratemex.ihcma.threads.GetAllOn;
import cz.dratemex.ihcma.threads.GetCamRecording;
import cz.dratemex.ihcma.threads.GetClimmState;
import cz.dratemex.ihcma.threads.GetEpg;
import cz.dratemex.ihcma.threads.GetEpsnet;
import cz.dratemex.ihcma.threads.GetInfo;
import cz.dratemex.ihcma.threads.GetMeteo;
import cz.dratemex.ihcma.threads.GetMiele;
import cz.dratemex.ihcma.threads.GetMultimediaControl;
import cz.dratemex.ihcma.threads.GetPlaylist;
import cz.dratemex.ihcma.threads.GetRF;

import java.util.ArrayList;

// background service responsible for threads and connections
public class ConnectionService extends Service {

	private final IBinder mBinder = new ConnectionBinder();
	/**
	 * Null until onBind runs, so registerSendGetEvents and the sendGet and getPhoto methods assume
	 * the service has been bound.
	 */
	private ArrayList<SendGetListener> listenerList;
	// all threads
	private GetRF rfThread;
	private GetEpsnet epsnetThread;
	private GetEpg epgThread;
	private GetInfo infoThread;
	private GetAllOn allOnThread;
	private GetMeteo meteoThread;
	/**
	 * Holds the GetMultimediaControl instance used by refreshMultimediaEvents and the multimedia
	 * unregister methods.
	 */
	private GetMultimediaControl srThread;
	private GetPlaylist playlistThread;
	private GetClimmState climmStateThread;
	private GetCamRecording camRecordingThread;
	private GetMiele mieleThread;
	/**
	 * When true, registration skips thread creation (except for Miele) and refreshMultimediaEvents
	 * does nothing.
	 */
	private boolean rpcMode;

	/**
	 * Returned from onBind so a client in the same process can cast the IBinder and call
	 * getService for direct method calls.
	 */
	public class ConnectionBinder extends Binder {
		public ConnectionService getService() {
			return ConnectionService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A fresh list on each onBind call, discarding any listeners registered before it.
		listenerList = new ArrayList<SendGetListener>();
		return mBinder;
	}

	///***********************************///
	///***HTTP TASKS*******///
	///***********************************///
	public void justSend(Object adress) {
		// Each overload builds a new JustSend and passes its arguments positionally, with no
		// listener; the overloads differ only in whether user, password and content are included.
		new JustSend().execute(adress);
	}

	public void justSend(Object adress, Object content) {

		new JustSend().execute(adress, content);
	}

	public void justSend(Object adress, Object user, Object passwd) {
		new JustSend().execute(adress, user, passwd);
	}

	public void justSend(Object adress, Object user, Object passwd, Object content) {
		new JustSend().execute(adress, user, passwd, content);

	}

	/**
	 * Each overload passes the shared listenerList to a new SendGet; arguments keep their
	 * positional order, and responseTypeCode is last wherever it appears.
	 */
	public void sendGet(Object adress, Object responseTypeCode) {
		new SendGet(listenerList).execute(adress, responseTypeCode);
	}
	
	public void sendGet(Object adress, Object user, Object passwd) {
		new SendGet(listenerList).execute(adress, user, passwd);
	}

	public void sendGet(Object adress, Object user, Object passwd, Object responseTypeCode) {
		new SendGet(listenerList).execute(adress, user, passwd, responseTypeCode);
	}

	public void sendGet(Object adress, Object user, Object passwd, Object from, Object responseTypeCode) {
		new SendGet(listenerList).execute(adress, user, passwd, from, responseTypeCode);

	}

	public void sendGet(Object obj) {
		new SendGet(listenerList).execute(obj);
	}


	/**
	 * The source paths become the GetPhotoTask's execute arguments, while the dialog and
	 * listenerList go to its constructor.
	 */
	public void getPhoto(ProgressDialog pd, String[] src) {

		new GetPhotoTask(pd, listenerList).execute(src);
	}

	///***********************************///
	///***HTTP REQUEST TASK*******///
	///***********************************///
	public void fireHTTPrequest(String pageUrl, String user, String pass) {
		// A null pageUrl skips the request; note that HTTPrequest takes user and pass first and
		// the URL last.
		if (pageUrl != null) {
			new HTTPrequest().execute(user, pass, pageUrl);
		}
	}

	///***********************************///
	///***LISTENER REGISTRATION*******///
	///***********************************///
	
	public void registerRFEvents(RFListener listener, String[] addr) {
		if (!rpcMode) {
			this.startRFThread(listener, addr);
		}
	}

	public void unregistreRFEvents() {
		this.stopRFThread();
	}

	public void registerEpsnetEvents(EpsnetListener listener, String[] addr, String device) {
		if (!rpcMode) {
			this.startEpsnetThread(listener, addr, device);
		}
	}

	public void unregistreEspnetEvents() {
		stopThread(epsnetThread);
	}

	public void unregisterEpgEvents() {
		stopThread(epgThread);
	}
	
	public void sendEpsnet(String[] addr, String[] data) {
		// unregistreEspnetEvents does not clear epsnetThread, so this null check only covers the
		// case where Epsnet was never registered.
		if (epsnetThread != null) {
			epsnetThread.send(addr, data);
		}
	}
	
	//set new devices to listen for eps.net
	public void setEpsnetDevices(String[] devices) {
		if (epsnetThread != null) {
			// Forwards the new device list only if an Epsnet thread has been created; otherwise
			// the list is dropped.
			epsnetThread.setDevices(devices);
		}
	}
	
	//set new devices to listen for rf
	public void setRFDevices(String[] devices) {
		if (rfThread != null) {
			rfThread.setDevices(devices);
		}
	}
	
	
	//threads
	private void startEpsnetThread(EpsnetListener listener, String[] addr, String device) {
		// Only constructs and stores the GetEpsnet; as in every start method except startRFThread,
		// no startThread call is made here.
		epsnetThread = new GetEpsnet(listener, addr, device);
	}

	private void stopRFThread() {
		if (rfThread != null) {
			rfThread.stopThread();
		}
	}

	private void startRFThread(RFListener listener, String[] addr) {
		// Replaces rfThread and starts it; an earlier GetRF is not stopped here, so callers
		// unregister before registering again.
		rfThread = new GetRF(listener, addr);
		rfThread.startThread();
	}

	
	
	//epg tv
	public void epgChanged(String channel) {
		// Does nothing until registerEpgEvents has created epgThread.
		if (epgThread != null) {
			epgThread.valueChanged(channel);
		}
	}

	public void registerSendGetEvents(SendGetListener listener) {
		// Throws NullPointerException before onBind; adding the same listener twice keeps two
		// entries.
		listenerList.add(listener);
	}

	public void unregisterSendGetEvents(SendGetListener listener) {
		// ArrayList.remove drops only the first equal entry, so a listener added twice stays
		// registered once.
		listenerList.remove(listener);
	}

	public void infoValueChanged(PlayerMeta.Player[] player) {
		// No null check: registerInfoEvents must have run with rpcMode false, or infoThread is
		// null and this throws.
		infoThread.valueChanged(player);
	}

	//is running
	public boolean isInfoRunning() {
		// Since unregisterInfoEvents keeps the reference, a stopped thread is detected through
		// isAlive, not the null test.
		if (infoThread == null) {
			return false;
		} else {
			return infoThread.isAlive();
		}
	}

	public void refreshMultimediaEvents(String value, String[] player) {
		if (!rpcMode) {

			if (srThread != null) {
				srThread.valueChanged(value);
			}
			if (playlistThread != null) {
				playlistThread.valueChanged(value);
			}
			// srThread and playlistThread are optional here, but infoThread is dereferenced
			// directly, so registerInfoEvents must precede this call.
			infoThread.valueChanged(player);
		}
	}
	
	public void unregisterMultimediaEvents() {
		// Stops the playlist, multimedia-control and info threads together; stopThread skips any
		// that were never created.
		stopThread(playlistThread);
		stopThread(srThread);
		stopThread(infoThread);
	}

	public void unregisterInfoEvents() {
		stopThread(infoThread);
	}
	
	public void unregisterAllOnEvents() {
		stopThread(allOnThread);
	}
	
	public void unregisterMeteoEvents() {
		stopThread(meteoThread);
	}
	
	public void unregisterMultimediaControlEvents() {
		stopThread(srThread);
	}
	
	//clima smart
	public void unregisterClimmEvents() {
		stopThread(climmStateThread);
	}
	
	public void unregisterCameraRecordingEvents() {
		stopThread(camRecordingThread);
	}
	
	public void unregisterMieleEvents() {
		stopThread(mieleThread);
	}
	
	public void unregisterPlaylistEvents() {
		stopThread(playlistThread);
	}
	
	//registration
	public void registerEpgEvents(EpgListener listener, String address, ZoneMeta.Zone a) {
		if (!rpcMode) {

			this.startEpgThread(listener, address, a);
		}
	}

	public void registerInfoEvents(InfoListener listener, PlayerMeta.Player[] player) {
		if (!rpcMode) {

			this.startInfoThread(listener, player);
		}
	}

	public void registerAllOnEvents(SendGetListener listener) {
		if (!rpcMode) {

			this.startAllOnThread(listener);

		}
	}

	public void registerMeteoEvents(MeteoListener listener) {
		if (!rpcMode) {
			this.startMeteoThread(listener);
		}
	}

	public void registerMultimediaControlEvents(MultimediaControlListener listener, String address, FragItemMultimedia.MultimediaType type) {
		if (!rpcMode) {
			this.startMultimediaControlThread(listener, address, type);
		}
	}

	public void registerPlaylistEvents(PlaylistListener listener, ZoneMeta.Zone a, FragItemMultimedia.MultimediaType type) {

		if (!rpcMode) {
			this.startPlaylistThread(listener, a, type);
		}
	}
	
	public void registerClimmEvents(ClimmListener listener, ClimmMeta.Climm[] a) {

		if (!rpcMode) {
			this.startClimmThread(listener, a);
		}
	}
	
	public void registerCameraRecordingEvents(CameraListener listener) {

		if (!rpcMode) {
			this.startCameraRecordingThread(listener);
		}
	}
	
	public void registerMieleEvents(MieleListener listener) {
		// The only register method that ignores rpcMode.
		this.startMieleThread(listener);
	}
	

	
	///***********************************///
	///***THREADS*******///
	///***********************************///
	private void startInfoThread(InfoListener listener, PlayerMeta.Player[] player) {
		// The start methods below construct the thread and overwrite the field, without stopping
		// an earlier instance.
		infoThread = new GetInfo(listener, player);
	}

	private void startAllOnThread(SendGetListener listener) {
		allOnThread = new GetAllOn(listener);
	}

	private void startMeteoThread(MeteoListener listener) {
		meteoThread = new GetMeteo(listener);
	}

	private void startMultimediaControlThread(MultimediaControlListener listener, String address, FragItemMultimedia.MultimediaType type) {
		srThread = new GetMultimediaControl(listener, address, type);
	}

	private void startPlaylistThread(PlaylistListener listener, ZoneMeta.Zone a, FragItemMultimedia.MultimediaType type) {
		playlistThread = new GetPlaylist(listener, a, type);
	}
	
	private void startClimmThread(ClimmListener listener, ClimmMeta.Climm[] a) {
		climmStateThread = new GetClimmState(listener, a);
	}
	
	private void startCameraRecordingThread(CameraListener listener) {
		camRecordingThread = new GetCamRecording(listener);
	}


	private void startEpgThread(EpgListener listener, String address, ZoneMeta.Zone a) {
		epgThread = new GetEpg(listener, address, a);

	}
	
	private void startMieleThread(MieleListener listener) {
		mieleThread = new GetMiele(listener);
	}

	//stop the given thread
	private void stopThread(BasicThread thread) {
		// The null check lets an unregister call run before the matching register without
		// throwing.
		if (thread != null) {
			thread.stopThread();
		}
	}

}
