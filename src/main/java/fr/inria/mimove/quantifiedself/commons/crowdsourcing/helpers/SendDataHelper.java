/*
 * Wraps measurements, activities, experiments and opt-in choices in crowdsourcing payloads located
 * at one shared station, and sends them through GoFlowPushTask instances. Each send returns the
 * request id, or 0 on failure. The single instance comes from getInstance, and initCrowdsourcing
 * must run first because it creates the station and initializes the factory singleton.
 * connectCrowdsourcing, sendMeasurementToServer and disconnectCrowdsourcing share the static
 * counter cptBufferingSend, so most measurements are only buffered. sendContinuousSendTask uploads
 * a backlog through a task that is kept until stopContinuousSendTask.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowPushTask;
import com.google.android.gms.maps.model.LatLng;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.ActivityData;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSActivityData;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSExperiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSOptIn;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.DataTransferOptIn;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Station;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

import java.util.HashMap;
import java.util.List;

public class SendDataHelper {

    /**
     * Number of sends before a send is forced
     */
    static final int SEND_BUFFERING_MAX = 10;

    private static final String Tag = "SendDataHelper";
	private CrowdsourcingMonitor _monitor = null;
    private Context context;
	private static SendDataHelper _instance;
	/**
	 * initCrowdsourcing builds this with id "_station" at 0.0, 0.0. Every payload uses it as its
	 * location and every task is keyed by its id, so the send methods depend on initialization
	 * having run.
	 */
	private Station _station;

	private GoFlowPushTask<CSActivityData> _pushTaskActivity;
	private GoFlowPushTask<CSMeasurement> _pushTaskMeasurment;
	private GoFlowPushTask<CSExperiment> _pushTaskExperiment;
	private GoFlowPushTask<CSOptIn> _pushTaskOptIn;
	/**
	 * Unlike the other tasks, this one is reused across sendContinuousSendTask calls and is
	 * cleared only by stopContinuousSendTask.
	 */
	private GoFlowPushTask<CSMeasurement> _pushTaskMeasurmentContinuous = null;
	/** The callback of _pushTaskMeasurmentContinuous, which maps its request ids */
	private CSMeasurementPushCallback _pushCallbackMeasurmentContinuous = null;


	/**
	 * Only connectCrowdsourcing increments this; sendMeasurementToServer and
	 * disconnectCrowdsourcing read it. All three must therefore see the same value within one
	 * send, in the order increment, connect, send, disconnect.
	 */
	static int cptBufferingSend = 0;
	
	private SendDataHelper(){
		super();
		
	}

	/**
	 * Returns the request id from the activity task, or 0 when that task is null or when building
	 * or sending throws. Exceptions here are dropped without logging.
	 */
	public long sendActivityToServer(ActivityData data){
		long result = 0;
		try {
			CSActivityData csData = new CSActivityData();
			csData.setCrowdSourcedValue(data);
			csData.setCrowdSourcedLocation(_station);
			if(_pushTaskActivity!=null) {
				result =  _pushTaskActivity.sendData(csData);
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	public long sendMeasurementToServer(Measurement data){
		long result = 0;

		try{
			CSMeasurementPushCallback callback = new CSMeasurementPushCallback();
            // Each call builds a fresh task and callback that replace the previous ones. If
            // construction fails, the old task stays in place, and the null check below retries
            // only when no task was ever built.
            _pushTaskMeasurment = new GoFlowPushTask<CSMeasurement>(_station.getId(), CSMeasurement.class, callback);
			callback.setTask(_pushTaskMeasurment);
		}
		catch(GoFlowException ex){
			Log.d(Tag, "unable to create push task "+ ex.getMessage());
		 
		}
		
		try {
			CSMeasurement csData = new CSMeasurement();
			csData.setCrowdSourcedValue(data);
			//keep station with no address
			_station.setAddress(null);
			csData.setCrowdSourcedLocation(_station);

			//try to recreate if null
			if(_pushTaskMeasurment==null){
				try{
					CSMeasurementPushCallback callback = new CSMeasurementPushCallback();
					 _pushTaskMeasurment = new GoFlowPushTask<CSMeasurement>(_station.getId(), CSMeasurement.class, callback);
					callback.setTask(_pushTaskMeasurment);
				}
				catch(GoFlowException ex){
					Log.d(Tag, "unable to create push task "+ ex.getMessage());
				}
			}

			
			if(_pushTaskMeasurment!=null){
                //buffersend
                if(cptBufferingSend%SEND_BUFFERING_MAX==1){
                    result =  _pushTaskMeasurment.sendData(csData);
                }
                else{
                    result =  _pushTaskMeasurment.bufferData(csData);
                }
			}
			else{
				Log.d(Tag, "sendMeasurementToServer failed CS not yet initialized");
	        	
			}
			
		} catch (Exception e) {
			 Log.d(Tag, "sendMeasurementToServer failed "+ e.getMessage());
		}
		return result;
	}

	/**
	 * Follows the same steps as sendMeasurementToServer and shares its task field, but always
	 * calls sendData whatever the buffering counter holds.
	 */
	public long sendTohuBahutMeasurement(Measurement data){
		long result = 0;

		try{
			CSMeasurementPushCallback callback = new CSMeasurementPushCallback();
			_pushTaskMeasurment = new GoFlowPushTask<CSMeasurement>(_station.getId(), CSMeasurement.class, callback);
			callback.setTask(_pushTaskMeasurment);
		}
		catch(GoFlowException ex){
			Log.d(Tag, "unable to create push task "+ ex.getMessage());

		}

		try {
			CSMeasurement csData = new CSMeasurement();
			csData.setCrowdSourcedValue(data);
			//keep station with no address
			_station.setAddress(null);
			csData.setCrowdSourcedLocation(_station);

			//try to recreate if null
			if(_pushTaskMeasurment==null){
				try{
					CSMeasurementPushCallback callback = new CSMeasurementPushCallback();
					_pushTaskMeasurment = new GoFlowPushTask<CSMeasurement>(_station.getId(), CSMeasurement.class, callback);
					callback.setTask(_pushTaskMeasurment);
				}
				catch(GoFlowException ex){
					Log.d(Tag, "unable to create push task "+ ex.getMessage());
				}
			}


			if(_pushTaskMeasurment!=null){
				result =  _pushTaskMeasurment.sendData(csData);
			}
			else{
				Log.d(Tag, "sendMeasurementToServer failed CS not yet initialized");

			}

		} catch (Exception e) {
			Log.d(Tag, "sendMeasurementToServer failed "+ e.getMessage());
		}
		return result;
	}

	public long sendExperimentToServer(Experiment data){
		long result = 0;
		try{
            // The callback gets the context so it can show a dialog when the push fails or is
            // delayed.
            CSExperimentPushCallback callback = new CSExperimentPushCallback(context);;
            _pushTaskExperiment = new GoFlowPushTask<CSExperiment>(_station.getId(), CSExperiment.class, callback);
			callback.setTask(_pushTaskExperiment);
		}
		catch(GoFlowException ex){
			Log.d(Tag, "unable to create push task "+ ex.getMessage());
		
		}
		
		try {
			CSExperiment csExp = new CSExperiment();
			csExp.setCrowdSourcedValue(data);
			//keep station with no address
			_station.setAddress(null);
			csExp.setCrowdSourcedLocation(_station);
			if(_pushTaskExperiment==null){
				try{
                    CSExperimentPushCallback callback = new CSExperimentPushCallback(context);;
                    _pushTaskExperiment = new GoFlowPushTask<CSExperiment>(_station.getId(), CSExperiment.class, callback);
					callback.setTask(_pushTaskExperiment);
				}
				catch(GoFlowException ex){
					Log.d(Tag, "unable to create push task "+ ex.getMessage());
				}
			}
			if(_pushTaskExperiment!=null) {
				result =  _pushTaskExperiment.sendData(csExp);
			}
			else{
				Log.d(Tag, "_pushTaskExperiemnt failed CS not yet initialized");
			}
		} catch (Exception e) {
			Log.d(Tag, "_pushTaskExperiemnt failed "+ e.getMessage());
		}
		return result;
	}


	/**
	 * The callback terminates this task after the first success or failure. The opt-in carries the
	 * device UID from the factory singleton along with the accepted flag.
	 */
	public long snedOptInToServer( boolean acceptTransfer){
		long result = 0;
		try{
			CSOptInCallback callback = new CSOptInCallback();
			_pushTaskOptIn = new GoFlowPushTask<CSOptIn>(_station.getId(), CSOptIn.class, callback);
			callback.setTask(_pushTaskOptIn);
		}
		catch(GoFlowException ex){
			Log.d(Tag, "unable to create push task "+ ex.getMessage());

		}

		try {
			CSOptIn csdata = new CSOptIn();
			DataTransferOptIn optin = new DataTransferOptIn(GoFlowFactory.getSingleton().getDeviceInfo().getDeviceUID().toString(), acceptTransfer);
			csdata.setCrowdSourcedValue(optin);
			_station.setAddress(null);
			csdata.setCrowdSourcedLocation(_station);


			if(_pushTaskOptIn!=null) {
				result =  _pushTaskOptIn.sendData(csdata);
			}
			else{
				Log.d(Tag, "_pushTaskExperiemnt failed CS not yet initialized");
			}
		} catch (Exception e) {
			Log.d(Tag, "_pushTaskExperiemnt failed "+ e.getMessage());
		}
		return result;
	}
	/**
	 * Creates the one instance on the first call and returns that same object afterwards.
	 */
	public static SendDataHelper getInstance(){
		if(_instance==null){
			_instance = new SendDataHelper();
		} 
			return _instance;
	}

	public void stopContinuousSendTask(){
		// Cleared, so that the next sendContinuousSendTask makes a new task.
		if(_pushTaskMeasurmentContinuous!=null){
			_pushTaskMeasurmentContinuous.terminate();
			_pushTaskMeasurmentContinuous = null;
		}
	}

	/**
	 * Blocks the calling thread for at least 7 seconds of sleeps, plus the time the sends take. It
	 * connects, waits, pushes each listed measurement through the continuous task, marks it
	 * uploaded and reports progress, then waits and disconnects.
	 */
	public void sendContinuousSendTask(List<Measurement> nonSentMeasurementList, ContinuousProgressCallback progressCallback){

		// A new callback is made on every call, but it is kept only when the continuous task is
		// created here. If the task already exists, the earlier callback keeps receiving results
		// and id mappings.
		CSMeasurementPushCallback callback = new CSMeasurementPushCallback();

		try {
			GoFlowFactory.getSingleton().connect();


			//delay to let the network startup;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			CSMeasurement csData = new CSMeasurement();
			// One payload object is reused for every measurement, and each iteration overwrites
			// its value and timestamp before sending.
			csData.setCrowdSourcedLocation(_station);

			//try to recreate if null

			if(_pushTaskMeasurmentContinuous==null){
				try{
					_pushTaskMeasurmentContinuous = new GoFlowPushTask<CSMeasurement>(_station.getId(), CSMeasurement.class, callback);
					_pushCallbackMeasurmentContinuous = callback;
				}
				catch(GoFlowException ex){
					Log.d(Tag, "unable to create push task "+ ex.getMessage());
				}
			}
			

            int crounter = 0;
			for(Measurement expmeasurement : nonSentMeasurementList){
                expmeasurement.setSensors(null);
				// The pushed value is the pending copy loaded from MeasurementManager. The list
				// item supplies only the lookup ids and the id whose upload status is updated.
				Measurement mes = MeasurementManager.getInstance().getPendingMeasurementById(expmeasurement.getExperimentId(), expmeasurement.get_id());
                Log.d(Tag, "Got pending json for measurement"+expmeasurement.get_id() + " compare the exp ids "+ expmeasurement.getExperimentId()+" "+mes.getExperimentId());
				csData.setCrowdSourcedValue(mes);
				try {
					long actualMEasurementTimestamp = DateUtils.parseDateInDBFormat(mes.get_startTime()).getTime();
					csData.setClientTimestamp(actualMEasurementTimestamp);
					try {
						int sign = 1;
						// The offset is read at fixed positions of the start time. Index 19 is the
						// sign ('-' gives -1, any other character +1), 20-21 are the hours and
						// 22-23 the minutes. For "-0230" there, the result is ((2*3600 + 30*60) *
						// -1) * 1000 = -9000000 ms.
						if (mes.get_startTime().charAt(19) == '-')
							sign = -1;

						int hour = Integer.parseInt(mes.get_startTime().substring(20,22));
						int minute = Integer.parseInt(mes.get_startTime().substring(22, 24));

						int timeDiff = (((hour * 3600) + (minute * 60)) * sign) * 1000;

						csData.setClient_tz(timeDiff);//timezone
					}catch(Exception e){}
				}
				catch(Exception ex){

				}
                _station.setAddress(null);

				if(_pushTaskMeasurmentContinuous!=null){
				
                    long reqId =  _pushTaskMeasurmentContinuous.sendData(csData);
                    // This lets successPush log which measurement a request id belonged to.
                    _pushCallbackMeasurmentContinuous.setIdMap(reqId,csData.getCrowdSourcedValue().get_id());
                    ExperimentHelper.getInstance().updateUploadStatusForExpMeasurement(expmeasurement.get_id());

                    progressCallback.processed(crounter++);
				}
				else{
					Log.d(Tag, "sendMeasurementToServer failed CS not yet initialized");

				}
			}

			//delay the disconnect to let the last items get in the buffer.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			GoFlowFactory.getSingleton().disconnect();



		} catch (Exception e) {
			// Any exception, for example from a null pending measurement, lands here. It ends the
			// loop, so the remaining items are neither sent nor marked, and the disconnect is
			// skipped.
			Log.d(Tag, "sendMeasurementToServer failed "+ e.getMessage());
		}
	}


	/**
	 * Increments the shared counter, then connects when continuous is true or the counter is 1,
	 * 11, 21 and so on. It must come before the matching sendMeasurementToServer and
	 * disconnectCrowdsourcing.
	 */
	public void connectCrowdsourcing(boolean continuous){

		SendDataHelper.cptBufferingSend++;
		if(continuous || SendDataHelper.cptBufferingSend%SendDataHelper.SEND_BUFFERING_MAX==1) {
			GoFlowFactory.getSingleton().connect();
		}

	}

	/**
	 * Uses the same test as connectCrowdsourcing without incrementing, so it disconnects on
	 * exactly the calls that connected, after blocking the caller for one second.
	 */
	public void disconnectCrowdsourcing(boolean continuous){

		if(continuous || SendDataHelper.cptBufferingSend%SendDataHelper.SEND_BUFFERING_MAX==1) {
			//short delay before disconnecting
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			GoFlowFactory.getSingleton().disconnect();

		}

	}
	/**
	 * Must run before any send. It stores the context used for experiment dialogs, creates the
	 * station and a new monitor, and initializes the factory with heartbeats set to 0.
	 */
	public void initCrowdsourcing(Context context){
		this.context = context;

		try {
			_station = new Station("_station", 0.0, 0.0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		_monitor = new CrowdsourcingMonitor();

        this.context = context;
		geocode = null;
		
		try{
			GoFlowFactory.getSingleton().setHeartbeats(0);
			// The factory receives the context and the monitor packed into one Object array, in
			// that order.
			Object[] args_context_delegate = new Object[2];
			args_context_delegate[0] = context;
			args_context_delegate[1] = _monitor;
			GoFlowFactory.getSingleton().initCrowdsourcing(args_context_delegate,false);
			Log.d(Tag, "goflow initialized");
		}
		catch(Exception ex){
			Log.e(Tag, "unable to init goflow "+ ex.getMessage());
			ex.printStackTrace();
		}
		
	}
	
	public void terminateCrowdsourcing(){
		
		// Runs on a new thread so the caller returns at once. Termination comes after a 2 second
		// sleep and still happens if that sleep is interrupted.
		Thread terminateTask = new Thread(){
			public void run(){
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				GoFlowFactory.getSingleton().terminateCrowdsourcing();

			}
		};
		terminateTask.start();
	}
	

	
	//utils
	Geocoder geocode = null;

	HashMap<LatLng,Address> geocodingMap = new HashMap<LatLng,Address>();
	
	
	/**
	 * Receives the zero-based count of each measurement handed to the continuous task.
	 */
	public interface ContinuousProgressCallback{
		public void processed(int position);
	}
	
}
